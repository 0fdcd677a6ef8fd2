/*
 * Checks how the seek-bar wrapper maps a signed range onto the bar's zero-based progress. It also
 * checks two text slaves: one that turns typed text into clamped positions as well as showing
 * them, and one that only shows positions.
 */
package com.fennovio.wa_client.view;

import android.app.Activity;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SeekBarMappingTest {

	/**
	 * Serves only as a context for the views; the activity is built but never created.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	@Test
	public void theWrapperOffsetsTheBarByItsMinimumAndIgnoresPositionsOutOfRange() {
		SeekBarWrapper wrapper = new SeekBarWrapper(new SeekBar(activity));
		wrapper.setRange(-10, 30);
		// The bar runs from 0 to max minus min, so -10..30 gives 40, and position -10 is progress
		// 0.
		assertEquals(40, wrapper.getSeekBar().getMax());
		wrapper.setPosition(-10);
		assertEquals(0, wrapper.getSeekBar().getProgress());
		// A position outside the range is ignored, and so is a range whose ends are equal; both
		// leave the previous values.
		wrapper.setPosition(31);
		assertEquals(-10, wrapper.getPosition());
		wrapper.setRange(5, 5);
		assertEquals(30, wrapper.getMax());
	}

	@Test
	public void theTwoWaySlaveClampsTypedValuesAndShowsBarPositionsThroughItsMap() {
		EditText text = new EditText(activity);
		SeekBarWrapper wrapper = new SeekBarWrapper(new SeekBar(activity));
		wrapper.setRange(1, 21);
		new SlaveSeekBarToTextView(text, wrapper, new SlaveSeekBarToTextView.SeekBarToTextViewMap() {
			public String mapPositionToString(int position) {
				return position == 21 ? "auto" : String.valueOf(position);
			}

			public int mapStringToPosition(String s) {
				return "auto".equals(s) ? 65535 : Integer.parseInt(s);
			}
		});
		text.setText("7");
		assertEquals(7, wrapper.getPosition());
		// "auto" maps to 65535, which is clamped to the maximum, 21, and the text still reads
		// "auto".
		text.setText("auto");
		assertEquals(21, wrapper.getPosition());
		assertEquals("auto", text.getText().toString());
		// "0" clamps up to the minimum, 1. Unparsable text and empty text move nothing, and the
		// parse exception never reaches setText.
		text.setText("0");
		assertEquals(1, wrapper.getPosition());
		text.setText("x");
		text.setText("");
		assertEquals(1, wrapper.getPosition());
		wrapper.setPosition(21);
		assertEquals("auto", text.getText().toString());
		wrapper.setPosition(12);
		assertEquals("12", text.getText().toString());
	}

	@Test
	public void theOneWaySlaveShowsTheBarPositionInItsMap() {
		TextView text = new TextView(activity);
		SeekBarWrapper wrapper = new SeekBarWrapper(new SeekBar(activity));
		wrapper.setRange(30, 300);
		SlaveTextViewToSeekBar slave = new SlaveTextViewToSeekBar(text, wrapper);
		wrapper.setPosition(120);
		assertEquals("120", text.getText().toString());
		// A new map changes how later positions show, so 255 appears as "ff".
		slave.setSeekBarToTextViewMap(position -> Integer.toString(position, 16));
		wrapper.setPosition(255);
		assertEquals("ff", text.getText().toString());

		// The listener installed on the bar feeds the start and end of a drag into the slave's
		// tracking flag.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(wrapper.getSeekBar()).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(wrapper.getSeekBar());
		assertTrue(slave.isTrackingTouch());
		drag.onStopTrackingTouch(wrapper.getSeekBar());
		assertFalse(slave.isTrackingTouch());
	}
}
