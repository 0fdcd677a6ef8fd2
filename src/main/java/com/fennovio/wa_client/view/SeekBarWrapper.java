package com.fennovio.wa_client.view;

import android.util.Log;
import android.widget.SeekBar;

/**
 * Wraps a SeekBar to give it a settable minimum, via setRange(min, max).
 * Positions outside the range are ignored rather than clamped.
 */
public class SeekBarWrapper
{
	public final static String TAG = SeekBarWrapper.class.getSimpleName();

	/**
	 * My min. Note the min of the wrapped SeekBar is always zero.
	 */
	private int min = 0;

	/**
	 * The wrapped seekbar.
	 */
	private SeekBar seekbar;

	/**
	 * Constructor
	 * @param seekbar The seekbar to wrap.
	 */
	public SeekBarWrapper(SeekBar seekbar)
	{
		this.seekbar = seekbar;
	}

	/**
	 * Set the range.
	 * @param min Minimum.
	 * @param max Maximum.
	 */
	public void setRange(int min, int max)
	{
		Log.v(TAG, "Setting range for seekbar (" + seekbar.hashCode() + "): " + min + " " + max);
		// An empty or inverted range is rejected and the previous min and max stay in effect.
		if ( min >= max ) {
			Log.e(TAG, "Trying to set invalid min and max for SeekBar");
			return;
		}

		// The span must fit in an int. Example: setRange(-10, 30) sets the inner max to 40, and
		// position 0 becomes progress 10.
		int range = (max - min);
		// Min is stored before setMax, so any progress callback fired by setMax reads positions
		// with the new offset.
		this.min = min;
		seekbar.setMax(range);
	}

	/**
	 * Set the current position for the seekbar.
	 * @param position The position to set it to.
	 */
	public void setPosition(int position)
	{
		Log.v(TAG, "In setSeekPosition(" + position + ") with min " + min + " and max " + getMax() + " and current pos " + getPosition() + " and seekbar id " + seekbar.hashCode());
		// Both bounds are inclusive and use the current min. Out-of-range values leave the
		// progress unchanged.
		if ( position < getMin() || position > getMax() ) {
			Log.w(TAG, "ignoring set position " + position + " because it's out of range.");
			return;
		}
		// The inner progress is the offset from min.
		seekbar.setProgress(position - min);
	}

	/**
	 * Retrieve the min.
	 * @return The min
	 */
	public int getMin()
	{
		return min;
	}

	/**
	 * Retrieve the max.
	 * @return The max.
	 */
	public int getMax()
	{
		return seekbar.getMax() + min;
	}

	/**
	 * Retrieve the position.
	 */
	public int getPosition()
	{
		return seekbar.getProgress() + min;
	}

	/**
	 * Retrieve the wrapped seekbar.
	 * @return The wrapped seekbar.
	 */
	public SeekBar getSeekBar()
	{
		return seekbar;
	}
}
