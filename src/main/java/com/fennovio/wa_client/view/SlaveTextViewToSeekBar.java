package com.fennovio.wa_client.view;

import android.util.Log;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.Vector;

/**
 * Keeps a TextView updated with a seekbar.
 * <p/>
 * Adjusts displayed text when seekbar position is changed (from within SeekBar's onProgressChanged callback).
 * <p/>
 * Displays a decimal representation of the seekbar's position by default.
 * <p/>
 * Takes care of all SeekBar callbacks internally. Allows you to subscribe additional callbacks.
 * <p/>
 * See {@link SlaveSeekBarToTextView} for a two-way version of this functionality.
 */
public class SlaveTextViewToSeekBar
{
	public final static String TAG = SlaveTextViewToSeekBar.class.getSimpleName();

	/**
	 * Tracking-touch flag reported by isTrackingTouch(), true while the bar is dragged.
	 */
	protected boolean true_while_tracking_touch = false;

	/**
	 * My seekbar wrapper.
	 */
	private SeekBarWrapper seekBarWrapper = null;

	/**
	 * My seekbar change listener.
	 */
	private OnSeekBarChangeListener seekBarChangeListener;

	/**
	 * Listeners that seekbar events are forwarded to.
	 */
	private Vector<OnSeekBarChangeListener> deputy_sbc_listeners = new Vector<OnSeekBarChangeListener>();

	/**
	 * View text.
	 */
	private TextView text_view = null;

	/**
	 * The default map is decimal. The field is read on every progress change, so a replacement map
	 * takes effect from the next change.
	 */
	private TextViewToSeekBarMap map = new TextViewToSeekBarMap()
	{
		private static final int DEFAULT_RADIX = 10;

		@Override
		public String mapPositionToString(int position)
		{
			return Integer.toString(position, DEFAULT_RADIX);
		}
	};

	/**
	 * For formatting the contents shown in the textview when mapping the seekbar positin to
	 * a textfield.
	 */
	public interface TextViewToSeekBarMap
	{
		/**
		 * Map from position to position string to set text.
		 *
		 * @param position Position in seekbar to map from
		 * @return The text to display
		 */
		abstract String mapPositionToString(int position);


	}

	/**
	 * Keep a TextView showing the position of a seekbar wrapper.
	 *
	 * @param text          The textview to mirror seek bar's changes
	 * @param seekBarWrapper The seekbar from which to get values
	 */
	public SlaveTextViewToSeekBar(TextView text, SeekBarWrapper seekBarWrapper)
	{

		// The wrapper is dereferenced here, so it must not be null.
		Log.v(TAG, "in constructor with seekbar " + seekBarWrapper.getPosition() + " seekbarwrapper " + seekBarWrapper);
		this.seekBarWrapper = seekBarWrapper;
		text_view = text;

		// Create listener that updates the text from the seekbar. Add it to our real SeekBar thusly.
		seekBarChangeListener = new OnSeekBarChangeListener()
		{
			private int start_position = 0;

			@Override
			public synchronized void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{

				// Uses the wrapper position rather than the raw progress, so a nonzero min is
				// reflected in the text.
				int adjusted_pos = seekBarWrapper.getPosition();

				String position_string = map.mapPositionToString(adjusted_pos);

				Log.v(TAG, "Setting text to ..." + "Adjusted pos = " + adjusted_pos + " pos_str = " + position_string + " " + seekBar.hashCode());

				// Always set, with no loop guard. This class attaches no text watcher, so setting
				// text cannot feed back into the bar.
				text_view.setText(position_string);

				Log.v(TAG, "...and notifying deputy listeners of progress change " + progress + " in seekbar " + seekBar.hashCode());

				// ok, now notify deputies
				for (OnSeekBarChangeListener deputy_scl : deputy_sbc_listeners) {
					// Deputies run after the text is set, so they can read the updated text.
					deputy_scl.onProgressChanged(seekBar, progress, fromUser);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				true_while_tracking_touch = true;
				start_position = seekBarWrapper.getPosition();
				for (OnSeekBarChangeListener scl : deputy_sbc_listeners) {
					scl.onStartTrackingTouch(seekBar);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				true_while_tracking_touch = false;

				// Re-set the current text if the drag moved the position.
				if (seekBarWrapper.getPosition() != start_position) {
					// Re-setting the same text gives the view's text watchers one notification
					// after a drag that changed the position.
					text_view.setTextKeepState(text_view.getText());
				}

				for (OnSeekBarChangeListener scl : deputy_sbc_listeners) {
					scl.onStopTrackingTouch(seekBar);
				}
			}
		};
		// A SeekBar holds a single change listener, so this replaces any set earlier. Others must
		// go through addOnSeekBarChangeListener.
		this.seekBarWrapper.getSeekBar().setOnSeekBarChangeListener(seekBarChangeListener);
	}

	/**
	 * Convenience constructor that wraps a plain SeekBar.
	 * @param text Text view to keep synchronized
	 * @param sb Seekbar for positions of which to concern ourselves
	 */
	public SlaveTextViewToSeekBar(TextView text, SeekBar sb)
	{
		// A fresh wrapper has min 0, so positions equal raw progress until setRange is called.
		this(text, new SeekBarWrapper(sb));
	}


	/**
	 * Add a listener for OnSeekBarChange events. These will be forwarded from the underlying
	 * SeekBar.
	 *
	 * @param scl The OnSeekBarChangeListener to add.
	 */
	public void addOnSeekBarChangeListener(OnSeekBarChangeListener scl)
	{
		deputy_sbc_listeners.add(scl);
	}

	/**
	 * Remove a listener from my list.
	 *
	 * @param scl The listener to remove.
	 */
	public void removeOnSeekBarChangeListener(OnSeekBarChangeListener scl)
	{
		deputy_sbc_listeners.remove(scl);
	}

	/**
	 * Returns true_while_tracking_touch.
	 *
	 * @return The tracking-touch flag.
	 */
	public boolean isTrackingTouch()
	{
		return true_while_tracking_touch;
	}


	/**
	 * Specify a new scheme for converting positions to strings
	 */
	public void setSeekBarToTextViewMap(TextViewToSeekBarMap map)
	{
		// The text is not refreshed now. The new map applies on the next progress change.
		this.map = map;
	}
}
