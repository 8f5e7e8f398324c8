/*
 * decryption ignores its input and always throws UnsupportedOperationException, so no call returns
 * bytes; the class has no instances.
 */
package jp.co.nordatra.hakuoki.tokitsuge.util;

/**
 * 隠しアセットの復号。その暗号はこのソースに含まれないため、復号は行わない。
 * 平文のデータは .json のまま置けば、このクラスを通らずに読まれる。
 */
public final class Cipher
{
	public static byte[] decryption( byte[] data )
	{
		throw new UnsupportedOperationException( "the cipher of hidden assets is not part of this source" );
	}

	private Cipher() {}
}
