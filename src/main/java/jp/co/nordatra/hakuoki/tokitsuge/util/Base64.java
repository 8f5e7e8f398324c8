/*
 * Encodes bytes with java.util.Base64's basic encoder and returns the text; the class has no
 * instances.
 */
package jp.co.nordatra.hakuoki.tokitsuge.util;

/**
 * 標準の Base64 (パディングあり、改行なし)
 */
public final class Base64
{
	public static String encode( byte[] data )
	{
		return java.util.Base64.getEncoder().encodeToString( data );
	}

	private Base64() {}
}
