package com.fennovio.wa_client.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennovio.wa_client.R;
import com.fennovio.wa_client.fcu.model.RemoteStateful;

/**
 * A slide picker: a seek bar with a text field, a label and min/max labels.
 *
 * Components:
 *  - seekbar
 *  - text field
 *  - label for top of field
 *  - label for maximum of seekbar
 *  - label for minimum of seekbar
 *
 * The seekbar is called "seek"
 */
public class SlidePicker extends RelativeLayout
{
	/**
	 * An instance field that includes the hash code, so log lines from several pickers can be told
	 * apart.
	 */
	public final String TAG = SlidePicker.class.getSimpleName() + " " + this.hashCode();

	/**
	 * View for editing and displaying seek bar
	 */
	TextView textView;

	/**
	 * The seekbar within this slidepicker
	 */
	SeekBar seek;

	/**
	 * For more mildly pleasing interface to the seek
	 */
	SeekBarWrapper seek_wrapper;

	/**
	 * Label for the max value
	 */
	protected TextView tv_max;

	/**
	 * Label for the min value
	 */
	protected TextView tv_min;

	/**
	 * Label for the top of the box
	 */
	protected TextView label;

	private int prechange_color = 0x00000000;


	public SlidePicker(Context context)
	{
		super(context);

		// This constructor has no attributes, so the label keeps whatever the layout gives it.
		finishConstruction(context);
	}

	public SlidePicker(Context context, AttributeSet attr_set)
	{
		super(context, attr_set);

		// Must run before initAttrs, because setLabel needs the inflated label view.
		finishConstruction(context);

		initAttrs(context, attr_set);
	}

	public SlidePicker(Context context, AttributeSet attr_set, int defStyle)
	{
		super(context, attr_set, defStyle);

		finishConstruction(context);

		initAttrs(context, attr_set);
	}

	private void finishConstruction(Context context)
	{
		// Init
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout's children to this RelativeLayout, so
		// the findViewById calls below find them.
		li.inflate(R.layout.slide_picker, this);

		// Grab important views
		textView = (TextView) findViewById(R.id.textview);
		seek = (SeekBar) findViewById(R.id.seek);
		tv_max = (TextView) findViewById(R.id.max_value);
		tv_min = (TextView) findViewById(R.id.min_value);
		label = (TextView) findViewById(R.id.label);

		// Shows the raw progress, because no range has been set on the wrapper yet.
		textView.setText(String.valueOf(seek.getProgress()));

		// Init default params
		seek_wrapper = new SeekBarWrapper(seek);
	}

	private void initAttrs(Context context, AttributeSet attr_set)
	{
		TypedArray a = context.obtainStyledAttributes(attr_set, R.styleable.SlidePicker);

		String label_text = a.getString(R.styleable.SlidePicker_label);
		setLabel(label_text);
	}

	public void setLabel(String text)
	{
		label.setText(text);
	}

	public void setMaxLabel(String label)
	{
		tv_max.setText(label);
	}

	public void setMinLabel(String label)
	{
		tv_min.setText(label);
	}

	public TextView getTextView()
	{
		return textView;
	}

	public SeekBarWrapper getSeekBarWrapper()
	{
		return seek_wrapper;
	}

	public TextView getMinLabel()
	{
		return tv_min;
	}

	public TextView getMaxLabel()
	{
		return tv_max;
	}

	/**
	 * Set the text color and enabled state based on the remote state of the value.
	 * Uses standard colors to show whether a value is current, in an error state,
	 * unknown, or updating.
	 * @param state The remote state of the value
	 */
	public void setColorAndEnabledBasedOnState(RemoteStateful.State state)
	{
		Log.v(TAG, "setting color and enabled state for SlidePicker based on " + state);
		// A state matching none of these branches leaves color and enabled state unchanged.
		if ( state == RemoteStateful.State.CURRENT ) {
			textView.setTextColor(Color.parseColor("#009900"));
			setEnabled(true);
		}
		else if ( state == RemoteStateful.State.ERROR ) {
			setEnabled(true);
			textView.setTextColor(Color.parseColor("#FF0000"));
		}
		else if ( state == RemoteStateful.State.UNKNOWN ) {
			// Only UNKNOWN disables the picker.
			setEnabled(false);
			textView.setTextColor(Color.parseColor("#888888"));
		}
		else if ( state == RemoteStateful.State.UPDATING ) {
			textView.setTextColor(Color.parseColor("#aa9900"));
			setEnabled(true);
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Enabling a layout does not cascade to its children, so the seek bar is set explicitly.
		// The text view's enabled state is not touched.
		seek.setEnabled(enabled);
	}
}
