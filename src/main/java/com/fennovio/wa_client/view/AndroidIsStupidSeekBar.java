package com.fennovio.wa_client.view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

/**
 * A normal off-the-shelf SeekBar, except that it reports no saved instance state.
 */
public class AndroidIsStupidSeekBar extends SeekBar
{
	private static final String TAG = AndroidIsStupidSeekBar.class.getSimpleName();


	/**
	 * Constructor required to use tool.
	 * @param context
	 */
	public AndroidIsStupidSeekBar(Context context) {
		super(context);
	}

	/**
	 * Constructor required to use tool.
	 * @param context
	 * @param attrs
	 */
	public AndroidIsStupidSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Constructor required to use tool.
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public AndroidIsStupidSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Calls super but discards its result, so no state is saved.
	 * @return null
	 */
	@Override
	public Parcelable onSaveInstanceState()
	{
		// View requires overrides to reach super.onSaveInstanceState() and throws if they don't,
		// so the call stays even though its result is dropped.
		super.onSaveInstanceState();
		// Null stores no entry for this view, so after recreation the bar keeps the progress given
		// by layout or code.
		return null;
	}

	/**
	 * Logs a warning and passes the state on to super.
	 * @param state The state
	 *              bundle
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		Log.w(TAG, "Not restoring instance state because Android is terrible");
		View.BaseSavedState bss = (View.BaseSavedState) state;
		// View also requires overrides to reach super here.
		super.onRestoreInstanceState(state);

	}
}
