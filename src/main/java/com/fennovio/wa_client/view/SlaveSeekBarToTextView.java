package com.fennovio.wa_client.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.Vector;

/**
 * Keeps a TextView and a SeekBarWrapper synchronized in both directions.
 * <p/>
 * Moving the SeekBar updates the text; editing the text moves the SeekBar,
 * clamping values outside the SeekBar's range to its min or max.
 * <p/>
 * Exposes addOnSeekBarChangeListener, which will notify
 * subscribers of events propagated from the underlying SeekBar.
 * <p/>
 * See {@link SlaveTextViewToSeekBar} for a one-way version of this functionality.
 */
public class SlaveSeekBarToTextView
{
	public final static String TAG = SlaveSeekBarToTextView.class.getSimpleName();

	/**
	 * Set in onProgress changed callbacks to stop them from setting the textView,
	 * and from this callback from setting the SeekBar, from creating an infinite notification loop.
	 */
	protected boolean inOnProgressChanged = false;

	/**
	 * Set when editing the text in afterTextChanged so that the progress won't be updated
	 * during the editing frenzy (which in turn would change the text, a bad situation).
	 */
	protected boolean inAfterTextChanged = false;

	/**
	 * Set to tru while dragging
	 */
	protected boolean true_while_tracking_touch = false;

	/**
	 * Seek bar manager
	 */
	private SeekBarWrapper seek_bar_mgr = null;

	/**
	 * My seek bar change listener.
	 */
	private OnSeekBarChangeListener seekBarChangeListener;

	/**
	 * Text watcher for identifying changes (after they occur) to the text view.
	 */
	private TextWatcher text_watcher;

	/**
	 * Vector of OnSeekBarChangeListeners to notify (keeps track of callbacks since the seekbar wrapper
	 * doesn't provide an interface like the seekbar).
	 */
	private Vector<OnSeekBarChangeListener> deputy_sbc_listeners = new Vector<OnSeekBarChangeListener>();

	/**
	 * android.widget view that I wrap.
	 */
	private TextView text_view = null;

	/**
	 * Map between strings and positions.
	 * To display a plain integer as a hexadecimal string, specify a new SeekBarToTextViewMap like:
	 * <p/>
	 * private static final int DEFAULT_RADIX = 16;
	 * public int mapStringToPosition(String text) {
	 * return Integer.parseInt(text, DEFAULT_RADIX);
	 * }
	 * public String mapPositionToString(int position) {
	 * return Integer.toString(position, DEFAULT_RADIX);
	 * }
	 * <p/>
	 * The two-argument constructor uses a decimal map.
	 */
	private final SeekBarToTextViewMap map;

	/**
	 * For formatting the contents shown in the textview when mapping the seekbar positin to
	 * a textfield.
	 */
	public interface SeekBarToTextViewMap
	{
		/**
		 * Map from position to position string to set text.
		 *
		 * @param position Position in seekbar to map from
		 * @return The text to display
		 */
		abstract String mapPositionToString(int position);

		/**
		 * Parse position from string
		 *
		 * @param text Text
		 * @return The integer represented by the text
		 */
		abstract int mapStringToPosition(String text);
	}


	/**
	 * Keep a seekbar wrapper synchronized to a TextView.
	 * Adjusts progress in SeekBar to value in the text when it is changed,
	 * and adjusts value of the text when seekbar progresses.
	 * Default seekBarToTextViewMap is decimal. For other base/orientation, use
	 * the three-argument constructor.
	 *
	 * @param text          The text to keep synchronized.
	 * @param seekBarWrapper The seekbar to keep synchronized.
	 */
	public SlaveSeekBarToTextView(TextView text, SeekBarWrapper seekBarWrapper)
	{
		// The decimal map throws NumberFormatException for text that is not a decimal int,
		// including values beyond the int range. afterTextChanged catches it.
		this(text, seekBarWrapper, new SeekBarToTextViewMap()
		{
			private static final int DEFAULT_RADIX = 10;

			@Override
			public int mapStringToPosition(String text)
			{
				return Integer.parseInt(text, DEFAULT_RADIX);
			}

			@Override
			public String mapPositionToString(int position)
			{
				return Integer.toString(position, DEFAULT_RADIX);
			}
		});
	}

	/**
	 * Keep a seekbar wrapper synchronized to a TextView. Adjusts progress in SeekBar to value in the text
	 * when it is changed, and adjusts value of the text when seekbar progresses.
	 *
	 * @param text               The text to keep synchronized.
	 * @param seekBarWrapper     The seekbar to keep synchronized.
	 * @param seekBarToTextViewMap Custom map between position and text view represetations.
	 */
	public SlaveSeekBarToTextView(TextView text, SeekBarWrapper seekBarWrapper, SeekBarToTextViewMap seekBarToTextViewMap)
	{

		seek_bar_mgr = seekBarWrapper;
		text_view = text;
		map = seekBarToTextViewMap;

		// Create listener that updates the text from the seekbar. Add it to our real SeekBar thusly.
		seekBarChangeListener = new OnSeekBarChangeListener()
		{
			// Each synchronizer has its own listener, so start positions are never shared between
			// bars.
			private int start_position = 0;

			@Override
			public synchronized void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				Log.v(TAG, "in onProgressChanged with new i " + progress + " which is really " + seek_bar_mgr.getPosition());

				// Deputies are notified before the loop guard, so they see every progress change,
				// including those caused by text edits.
				for (OnSeekBarChangeListener scl : deputy_sbc_listeners) {
					scl.onProgressChanged(seekBar, progress, fromUser);
				}

				// these flags mean this call is spawned from my own afterTextChanged,
				// which will take care of the textview itself
				if (inOnProgressChanged || inAfterTextChanged) {
					inOnProgressChanged = false;
					return;
				}

				Log.v(TAG, "This is the first time we've entered this call not from within afterTextChanged.");

				// Set before setTextKeepState, because that fires afterTextChanged synchronously.
				// The watcher sees the flag and does not move the bar back.
				inOnProgressChanged = true;

				// Uses the wrapper position rather than the raw progress. With min -10, progress 0
				// shows "-10".
				int adjusted_pos = seek_bar_mgr.getPosition();

				String position_string = map.mapPositionToString(adjusted_pos);

				// Only update if it's different.
				if (!text_view.getText().toString().equals(position_string)) {
					text_view.setTextKeepState(position_string);
				}

				inOnProgressChanged = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				true_while_tracking_touch = true;
				// Compared in onStopTrackingTouch to tell whether the drag actually moved the bar.
				start_position = seek_bar_mgr.getPosition();
				for (OnSeekBarChangeListener scl : deputy_sbc_listeners) {
					scl.onStartTrackingTouch(seekBar);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				true_while_tracking_touch = false;

				// Re-set the current text if the drag moved the position.
				if (seek_bar_mgr.getPosition() != start_position) {
					// Re-setting the same text notifies every text watcher once after the drag.
					// This class's own watcher maps it back to the same position.
					text_view.setTextKeepState(text_view.getText());
				}

				for (OnSeekBarChangeListener scl : deputy_sbc_listeners) {
					scl.onStopTrackingTouch(seekBar);
				}
			}
		};

		// Attach the listener to the wrapped SeekBar.
		seek_bar_mgr.getSeekBar().setOnSeekBarChangeListener(seekBarChangeListener);

		// Create a text watcher that moves the seekbar when the text changes.
		// Changes made from onProgressChanged are skipped to avoid a notification loop.
		text_watcher = new TextWatcher()
		{
			// Methods required but unused
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

			// The method of interest for setting change callbacks is afterTextChanged.
			@Override
			public void afterTextChanged(Editable editable)
			{
				Log.v(TAG, "afterTextChanged");
				// Changes written by onProgressChanged are skipped, otherwise text and bar would
				// keep updating each other.
				if (!inOnProgressChanged) {
					// Makes the nested onProgressChanged from setPosition leave the text alone.
					// With range 0..100, typing "150" moves the bar to 100 while the text stays
					// "150".
					inAfterTextChanged = true;
					String new_text = text_view.getText().toString();
					Log.v(TAG, "Text changed to " + new_text);

					// A cleared field leaves the bar where it is.
					if (new_text.equals(""))
						Log.w(TAG, "Empty string. doing nothing...");
					else {
						try {
							// Partial input such as "-" throws here and is caught below, so the
							// bar stays put while typing continues.
							int future_position = map.mapStringToPosition(new_text);
							Log.v(TAG, "Display pos from text " + new_text + " is " + future_position);

							// Clamp out-of-range values to the seekbar's min or max.
							if (future_position >= seek_bar_mgr.getMin() && future_position <= seek_bar_mgr.getMax()) {
								Log.v(TAG, "Setting progress bar to reflect new text value " + future_position);
								seek_bar_mgr.setPosition(future_position);
							} else if (future_position < seek_bar_mgr.getMin()) {
								Log.d(TAG, "Setting progress bar to minimum for: " + new_text);
								seek_bar_mgr.setPosition(seek_bar_mgr.getMin());
							} else {
								Log.d(TAG, "Setting progress bar to maximum for: " + new_text);
								seek_bar_mgr.setPosition(seek_bar_mgr.getMax());
							}
						} catch ( NumberFormatException nfex ) {
							Log.e(TAG, "Couldn't map string to position!", nfex);
						}
					}
					// The flag is reset on every path, including after a caught parse failure,
					// since the catch is inside this block.
					inAfterTextChanged = false;
				}
			}
		};

		// The watcher is added, not set, so other text watchers on the view keep working.
		text_view.addTextChangedListener(text_watcher);
	}

	/**
	 * Add a listener for OnSeekBarChange events. These will be forwarded from the underlying
	 * SeekBar.
	 *
	 * @param scl The OnSeekBarChangeListener to add.
	 */
	public void addOnSeekBarChangeListener(OnSeekBarChangeListener scl)
	{
		// Listeners are called in the order added. Adding one twice makes it fire twice.
		deputy_sbc_listeners.add(scl);
	}

	/**
	 * Remove a listener from my list.
	 * @param scl The listener to remove.
	 */
	public void removeOnSeekBarChangeListener(OnSeekBarChangeListener scl)
	{
		// Removes only the first occurrence of a listener added more than once.
		deputy_sbc_listeners.remove(scl);
	}

	/**
	 * Returns true if true_while_tracking_touch
	 * @return Whether or not we're currently trying to move the SeekBar.
	 */
	public boolean isTrackingTouch()
	{
		return true_while_tracking_touch;
	}

}
