package com.fennovio.wa_client.controller;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.fennovio.wa_client.fcu.model.RemoteStateful;
import com.fennovio.wa_client.fcu.model.UIntAttribute;
import com.fennovio.wa_client.fcu.model.UnknownStateException;
import com.fennovio.wa_client.view.SlaveSeekBarToTextView;
import com.fennovio.wa_client.view.SlidePicker;

import java.io.UnsupportedEncodingException;

/**
 * This class is responsible for managing the state of a SlidePicker object
 * that is bound to some UIntAttribute. Changes to the UIntAttribute state
 * will cause the picker state to be set according to the UI Attribute state.
 * 
 * Changes to the picker location via the SlidePicker's SlaveSeekBarToTextView
 * have two effects:
 * 
 * 1. The picker is set to an updating state
 * 2. The picker's EditText is changed to contain text that the controller
 *    will then map to a new UIntAttribute value.
 *    
 * Changes to the picker text via its EditText will cause the ui attribute
 * state to change.
 * 
 * setIncrement + setDecrement allow clicking the low and high textviews
 * to adjust the value of the slidepicker.
 */

public class SlidePickerUIntAttributeController implements RemoteStateful.ChangeListener {
	public String TAG = SlidePickerUIntAttributeController.class.getSimpleName()+ " " + this.hashCode();
	public static final int DEFAULT_DISPLAY_RADIX = 10;

	private final SlidePicker picker;
	private final SlaveSeekBarToTextView slave;
	private final UIntAttribute uint_attr;

	private TextWatcher edit_text_watcher;
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;
	/**
	 * Set only while stateChanged writes the attribute's value into the text, so afterTextChanged
	 * does not send that same value back through setUInt.
	 */
	private boolean reflecting_external_state_change = false;
	private UIntAttrToStringMap map = null;

	public interface UIntAttrToStringMap {
		public long mapStringToUInt(String str);
		public String mapUIntToString(long value);
	}

	private int decrement = 1;  // translate a click on the low end into this much change in value
	private View.OnClickListener decrementListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				final String sval = picker.getTextView().getText().toString();
				final long val = map.mapStringToUInt(sval);
				// A click that would go below the seekbar minimum is ignored; e.g. value 3,
				// decrement 5, min 0 gives -2, so the text stays. Changing the text sends the new
				// value through afterTextChanged.
				if (val-decrement >= picker.getSeekBarWrapper().getMin()) {
					picker.getTextView().setText(map.mapUIntToString(val-decrement));	
				}
			} catch (Exception pex) {
				Log.d(TAG, pex.getMessage());
			}
		}
	};

	private int increment = 1;  // translate a click on the high end into this much change in value
	private View.OnClickListener incrementListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				final String sval = picker.getTextView().getText().toString();
				final long val = map.mapStringToUInt(sval);
				// A click that would pass the seekbar maximum is ignored, the same way as the
				// decrement check.
				if (val+increment <= picker.getSeekBarWrapper().getMax()) {
					picker.getTextView().setText(map.mapUIntToString(val+increment));	
				}
			} catch (Exception pex) {
				Log.d(TAG, pex.getMessage());
			}
		}
	};

	public void setIncrement(int increment) {
		this.increment = increment;
	}

	public void setDecrement(int decrement) {
		this.decrement = decrement;
	}
	
	
	/* This is the main constructor. It takes the mapper between attribute values and displayed text */
	public SlidePickerUIntAttributeController(
			SlidePicker picker, 
			final SlaveSeekBarToTextView slave, 
			final UIntAttribute uint_attr,
			UIntAttrToStringMap translationMap) {

		this.picker = picker;
		this.slave = slave;
		this.uint_attr = uint_attr;
		this.map = translationMap; 
		
		// Adding the attribute's hash lets logs from several controllers on different attributes
		// be told apart.
		this.TAG += " uintattr: "+uint_attr.hashCode();
		
		Log.d(TAG, "Creating new controller for attr");
		
		this.edit_text_watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable editable) {
				// Locks the same object as stateChanged, so the flag check and setUInt cannot
				// interleave with an incoming state change.
				synchronized(uint_attr) {
					// Text changed while the seekbar is being dragged, or by stateChanged itself,
					// is not sent to the attribute.
					if (!slave.isTrackingTouch() && !reflecting_external_state_change) {
						Log.v(TAG, "EditText has been changed locally, and needs to be used...");
						try {
							String et_str = picker.getTextView().getText().toString();
							long valToSet = map.mapStringToUInt(et_str);
							Log.v(TAG, "Mapped "+et_str+" to "+valToSet);
							uint_attr.setUInt(valToSet);
						} catch (UnknownStateException usexc) {
							Log.w(TAG, usexc.getMessage());
						} catch (Exception exc) {
							Log.e(TAG, "Setting picker state to ERROR because something broke...", exc);
							picker.setColorAndEnabledBasedOnState(RemoteStateful.State.ERROR);
						}
					} 
					
				}
			}
		};

		/* this reflects pending seekbar moves in the picker state */
		this.onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
			// Kept from touch start, so dragging back to the starting position restores the
			// earlier state's look instead of UPDATING.
			private int start_position = 0;
			RemoteStateful.State start_state;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.v(TAG, "onStopTrackingTouch");				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				/* set the start position and the start state */
				this.start_position = picker.getSeekBarWrapper().getPosition();
				this.start_state = uint_attr.getState();
				Log.v(TAG, "onStartTrackingTouch position: "+this.start_position+" state: "+this.start_state);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
				Log.v(TAG, "onProgressChanged "+this.hashCode()+" seekBar "+seekBar.hashCode()+" pos: "+pos+" fromUser: "+fromUser);
				if (fromUser) {

					if (picker.getSeekBarWrapper().getPosition() != this.start_position) {
						/* The seekbar has changed position since we started tracking touch */
						Log.v(TAG, "onProgressChanged setting state to UPDATING.");
						picker.setColorAndEnabledBasedOnState(RemoteStateful.State.UPDATING);
					} else {
						picker.setColorAndEnabledBasedOnState(this.start_state);
					}	

				}
			}
		};

		/* this adds the controller's listeners to the relevant UI objects */
		this.slave.addOnSeekBarChangeListener(this.onSeekBarChangeListener);
		this.picker.getTextView().addTextChangedListener(this.edit_text_watcher);
		// Registered before the manual stateChanged call below, so no attribute change falls
		// between the two.
		this.uint_attr.addStateChangeListener(this);

		/* set up the click-to-increment low/high label widgets */
		this.picker.getMinLabel().setOnClickListener(decrementListener);
		this.picker.getMaxLabel().setOnClickListener(incrementListener);

		// have the attribute manually update the UI
		Log.v(TAG, "Manually calling stateChanged on controller");
		// Fills the picker with the attribute's current state and value now, rather than waiting
		// for its first change.
		this.stateChanged(uint_attr);
	}


	/* Uses a plain decimal mapping between attribute values and displayed text */
	public SlidePickerUIntAttributeController(
			SlidePicker picker, 
			final SlaveSeekBarToTextView slave,
			final UIntAttribute uint_attr) {
		// Long.parseLong throws on empty or non-digit text, so such text puts the picker in ERROR
		// when typed.
		this(picker,slave,uint_attr, 
				new UIntAttrToStringMap() {
					public long mapStringToUInt(String in) { return Long.parseLong(in,DEFAULT_DISPLAY_RADIX); }
					public String mapUIntToString(long in) { return Long.toString(in,DEFAULT_DISPLAY_RADIX); }
				});
	}



	/**
	 * removes listeners from UI Components and controlled attribute
	 */
	public void tearDown() {
		// Must be called before the controller is dropped, or the attribute keeps notifying it.
		Log.v(TAG, "Tearing down controller...");
		// remove listeners from ui components
		this.picker.getTextView().removeTextChangedListener(edit_text_watcher);
		this.slave.removeOnSeekBarChangeListener(this.onSeekBarChangeListener);
		
		// remove the state change listener from the controlled attribute
		this.uint_attr.removeStateChangeListener(this);
	}

	
	// I implement the RemoteStateful.ChangeListener Interface
	@Override
	public void stateChanged(RemoteStateful change_state) {
		assert change_state == this.uint_attr;
		assert change_state != null;
		Log.v(TAG, "State changed to "+change_state.getState());
		
		synchronized(this.uint_attr){
			// update button colors and enabled text based on the new state 
			picker.setColorAndEnabledBasedOnState(this.uint_attr.getState());

			// auto-update the display with the current value if it's usable
			if (this.uint_attr.getState() != RemoteStateful.State.UPDATING) {
				Log.v(TAG, "New state for "+change_state+" is usable so we're updating the display.");
				// The breaks leave this labeled try; the finally block still clears the flag.
				updateDisplay:
				try {
					/* update the text box */
					this.reflecting_external_state_change = true;
					long val = this.uint_attr.getUInt();
					picker.getTextView().setText(map.mapUIntToString(val)); // mapping result to text
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, e.getMessage(), e);
					break updateDisplay;
				} catch (UnknownStateException e) {
					Log.v(TAG, "State Unknown - can't set SlidePicker text to anything.");
					break updateDisplay;
				} catch (Exception e1) {
					Log.e(TAG, e1.getMessage(), e1);
				}finally{
					// Cleared in finally so a failed display update does not leave later local
					// edits ignored.
					this.reflecting_external_state_change = false;
				}
			}
		}
	}
}
