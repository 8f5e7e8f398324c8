/*
 * Shows a two-button alert dialog and reports the outcome to the hosting activity through
 * Callback. Builder collects the title resource id, message, button labels and request code into
 * one Bundle, sets it as the fragment's arguments and shows the fragment under its simple class
 * name. onCreateDialog reads the same keys back, so the values survive the fragment being
 * recreated. Either button calls onMyDialogSucceeded with the button's which value, and a cancel
 * calls onMyDialogCancelled; both pass the stored request code and a null extra. The activity must
 * implement Callback, or the cast throws ClassCastException.
 */
package jp.co.nordatra.hakuoki.tokitsuge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A dialog whose buttons and cancel are reported to the activity that shows it, which implements
 * Callback. Its values travel in the fragment's arguments.
 */
public class MyDialogFragment extends DialogFragment
{
	/**
	 * Bundle keys that Builder writes and the fragment reads back.
	 */
	private static final String ARG_TITLE			= "title";
	private static final String ARG_MESSAGE		= "message";
	private static final String ARG_REQUEST_CODE	= "request_code";
	private static final String ARG_POSITIVE		= "positive";
	private static final String ARG_NEGATIVE		= "negative";

	public interface Callback
	{
		void onMyDialogSucceeded( int requestCode, int which, Bundle extra );
		void onMyDialogCancelled( int requestCode, Bundle extra );
	}

	public static class Builder
	{
		private final FragmentActivity mActivity;
		private final Bundle mArgs = new Bundle();

		public Builder( FragmentActivity activity )
		{
			mActivity = activity;
		}

		public Builder title( int title )
		{
			mArgs.putInt( ARG_TITLE, title );
			return this;
		}

		public Builder message( String message )
		{
			mArgs.putString( ARG_MESSAGE, message );
			return this;
		}

		public Builder requestCode( int requestCode )
		{
			mArgs.putInt( ARG_REQUEST_CODE, requestCode );
			return this;
		}

		public Builder positive( String label )
		{
			mArgs.putString( ARG_POSITIVE, label );
			return this;
		}

		public Builder negative( String label )
		{
			mArgs.putString( ARG_NEGATIVE, label );
			return this;
		}

		public void show()
		{
			MyDialogFragment fragment = new MyDialogFragment();
			fragment.setArguments( mArgs );
			fragment.show( mActivity.getSupportFragmentManager(), MyDialogFragment.class.getSimpleName() );
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		Bundle args = requireArguments();
		return new AlertDialog.Builder( requireActivity() )
				.setTitle( args.getInt( ARG_TITLE ) )
				.setMessage( args.getString( ARG_MESSAGE ) )
				.setPositiveButton( args.getString( ARG_POSITIVE ), this::onClick )
				.setNegativeButton( args.getString( ARG_NEGATIVE ), this::onClick )
				.create();
	}

	/**
	 * Both buttons land here, and which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, so
	 * the activity tells them apart by it. A request code that was never set reads as 0, since
	 * Bundle.getInt defaults to 0.
	 */
	private void onClick( DialogInterface dialog, int which )
	{
		( (Callback) requireActivity() ).onMyDialogSucceeded( requireArguments().getInt( ARG_REQUEST_CODE ), which, null );
	}

	@Override
	public void onCancel( @NonNull DialogInterface dialog )
	{
		super.onCancel( dialog );
		( (Callback) requireActivity() ).onMyDialogCancelled( requireArguments().getInt( ARG_REQUEST_CODE ), null );
	}
}
