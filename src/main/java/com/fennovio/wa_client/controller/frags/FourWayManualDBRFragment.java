package com.fennovio.wa_client.controller.frags;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fennovio.wa_client.BluetoothActivity;
import com.fennovio.wa_client.R;
import com.fennovio.wa_client.controller.SlidePickerUIntAttributeController;
import com.fennovio.wa_client.fcu.bluetooth.RBLService;
import com.fennovio.wa_client.fcu.model.AbstractStatefulFCUAttribute;
import com.fennovio.wa_client.fcu.model.EE_LOC;
import com.fennovio.wa_client.fcu.model.HB_UInt16_Attribute;
import com.fennovio.wa_client.fcu.model.HB_UInt8_Attribute;
import com.fennovio.wa_client.fcu.model.RemoteStateful;
import com.fennovio.wa_client.fcu.model.UIntAttribute;
import com.fennovio.wa_client.fcu.model.UnknownStateException;
import com.fennovio.wa_client.fcu.model.WAProtocol;
import com.fennovio.wa_client.view.SlaveSeekBarToTextView;
import com.fennovio.wa_client.view.SlidePicker;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Screen for dwell plus up to four burst/rate pairs. Controllers exist only between onResume and
 * onPause. Pickers and slaves come from onCreateView, and bA from onActivityCreated.
 */
public class FourWayManualDBRFragment extends Fragment {
	private static final String TAG = FourWayManualDBRFragment.class.getSimpleName();
	
	// set in onActivityCreated
	private BluetoothActivity bA;

	private SlidePicker dwell_picker;
	private SlidePicker burst_1_picker;
	private SlidePicker rof_1_picker;
	private SlidePicker burst_2_picker;
	private SlidePicker rof_2_picker;
	private SlidePicker burst_3_picker;
	private SlidePicker rof_3_picker;
	private SlidePicker burst_4_picker;
	private SlidePicker rof_4_picker;
	private Button lockdown_button;

	private HB_UInt16_Attribute burst_1_attribute;
	private HB_UInt8_Attribute rof_1_attribute;
	private HB_UInt16_Attribute burst_2_attribute;
	private HB_UInt8_Attribute rof_2_attribute;
	private HB_UInt16_Attribute burst_3_attribute;
	private HB_UInt8_Attribute rof_3_attribute;
	private HB_UInt16_Attribute burst_4_attribute;
	private HB_UInt8_Attribute rof_4_attribute;

	// TODO: move this somewhere common?
	private SlaveSeekBarToTextView.SeekBarToTextViewMap burst_seek_to_tv_map = new SlaveSeekBarToTextView.SeekBarToTextViewMap() {
		// here we can define some handy meanings
		private static final int semi = 1;
		// "auto" maps to 0xFFFF (65535), "semi" to 1 and "safe" to 0. Any other text must be
		// decimal digits, or Integer.parseInt throws NumberFormatException.
		private static final int full_auto = 0xFFFF;

		@Override
		public int mapStringToPosition(String s) {
			if ("auto".equals(s)) {
				return full_auto;
			} else if ("semi".equals(s)) {
				return semi;
			} else if ("safe".equals(s)) {
				return 0;
			} else {
				return Integer.parseInt(s);
			}
		}

		@Override
		public String mapPositionToString(int position) {
			// 21 is the top of the 1..21 burst seek range set in createBurstPickerView, so the end
			// stop reads "auto" rather than a count.
			if (position == 21) {
				return "auto";
			} else if (position == 1) {
				return "semi";
			} else if (position == 0) {
				return "safe";
			} else {
				return String.valueOf(position);
			}
		}
	};

	private SlidePickerUIntAttributeController.UIntAttrToStringMap burst_attr_to_string_map = new SlidePickerUIntAttributeController.UIntAttrToStringMap() {
		// here we can define some handy meanings
		private static final long semi = 1;// 1 is for semi select mode
		private static final long full_auto = 0xFFFF;// Max UINT_16 for auto setting

		@Override
		public long mapStringToUInt(String s) {
            Log.v(TAG, "mapping burst string to int :" + s);
			// anything else should just be coerced to an integer...
			if ("auto".equals(s)) {
				return full_auto;
			} else if ("semi".equals(s)) {
				return semi;
			} else {
                // Radix 10 is explicit. Text that is neither a token nor decimal digits throws
                // NumberFormatException.
                return Long.parseLong(s, 10);
			}
		}

		@Override
		public String mapUIntToString(long i) {
            Log.v(TAG, "mapping int to burst string");
			// now here the meanings are simply defined as what their string sources are
			// essentially tokens are tokens.
			if (i == full_auto) {
				return "auto";
			} else if (i == semi) {
				return "semi";
			} else if (i == 0) {
				return "safe";
			} else {
                // otherwise handle the general numeric case
				return Long.toString(i, 10);
			}
		}
	};

	// this is a map of slidepickers to the slaves
	private HashMap<SlidePicker, SlaveSeekBarToTextView> slidepicker_slaves = new HashMap<SlidePicker, SlaveSeekBarToTextView>();

	// this is a map of attributes to the controllers managing them
	private HashMap<AbstractStatefulFCUAttribute, SlidePickerUIntAttributeController> controller_map = new HashMap<AbstractStatefulFCUAttribute, SlidePickerUIntAttributeController>();

	// number of selector states listener
	private RemoteStateful.ChangeListener num_sel_states_listener = new RemoteStateful.ChangeListener() {
		@Override
		public void stateChanged(final RemoteStateful wAttribute) {
			// Pickers 3 and 4 follow the selector-count attribute, so each change re-runs the
			// visibility rules.
			updateVisibilityOfPickers();
		}
	};

	// RBLState listener
	private RBLService.RBLStateListener stateListener = new RBLService.RBLStateListener() {
		@Override
		public void onRBLStateChanged(final RBLService.State oldState, final RBLService.State newState) {
			// Only SERVICES_AVAILABLE counts as connected. Every other state disables the lockdown
			// button and all nine pickers.
			boolean connected = (newState == RBLService.State.SERVICES_AVAILABLE);
			Log.i(TAG, "processing onRBLStateChanged - " + connected);
			lockdown_button.setEnabled(connected);
			// Here we'll also do enable/disable based on the current connection status
			dwell_picker.setEnabled(connected);
			// burst and rate pickers
			burst_1_picker.setEnabled(connected);
			rof_1_picker.setEnabled(connected);
			burst_2_picker.setEnabled(connected);
			rof_2_picker.setEnabled(connected);
			burst_3_picker.setEnabled(connected);
			rof_3_picker.setEnabled(connected);
			burst_4_picker.setEnabled(connected);
			rof_4_picker.setEnabled(connected);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// create the burst and rate attributes
		burst_1_attribute = new HB_UInt16_Attribute(EE_LOC.SEL1_BURST);
		rof_1_attribute = new HB_UInt8_Attribute(EE_LOC.SEL1_ROF);
		burst_2_attribute = new HB_UInt16_Attribute(EE_LOC.SEL2_BURST);
		rof_2_attribute = new HB_UInt8_Attribute(EE_LOC.SEL2_ROF);
		burst_3_attribute = new HB_UInt16_Attribute(EE_LOC.SEL3_BURST);
		rof_3_attribute = new HB_UInt8_Attribute(EE_LOC.SEL3_ROF);
		burst_4_attribute = new HB_UInt16_Attribute(EE_LOC.SEL4_BURST);
		rof_4_attribute = new HB_UInt8_Attribute(EE_LOC.SEL4_ROF);

        Log.w(TAG, "Creating fragment");
	}

	/**
	 * Must run before resumeBurstController, which looks up this slave in slidepicker_slaves.
	 * Position 1 shows "semi" and 21 shows "auto" through burst_seek_to_tv_map.
	 */
	private void createBurstPickerView(SlidePicker burst_picker) {
		// this is mostly configuration...
		burst_picker.setMinLabel("semi");
		burst_picker.setMaxLabel("full auto");
		// normal case
		burst_picker.getSeekBarWrapper().setRange(1, 21);

		// Slave is added to map for chaining purposes
		slidepicker_slaves.put(burst_picker, new SlaveSeekBarToTextView(burst_picker.getTextView(), burst_picker.getSeekBarWrapper(), burst_seek_to_tv_map));
	}

	/**
	 * Same shape as the burst picker, with a plain numeric range of 1..50 and the default slave
	 * mapping.
	 */
	private void createRatePickerView(SlidePicker rate_picker) {
		rate_picker.setMinLabel("1");
		rate_picker.setMaxLabel("50");
		rate_picker.getSeekBarWrapper().setRange(1, 50);
		// Slave is added to map for chaining purposes
		slidepicker_slaves.put(rate_picker, new SlaveSeekBarToTextView(rate_picker.getTextView(), rate_picker.getSeekBarWrapper()));
	}

	/**
	 * Needs bA and the slave built in onCreateView. The message queue is attached before the
	 * controller exists, and the new controller replaces any earlier entry for this attribute key.
	 */
	private void resumeBurstController(final HB_UInt16_Attribute burst_attr, SlidePicker burst_picker) {
		// This puts the attribute and its controller into the map w/ the key being the attribute
		burst_attr.setMessageQueue(bA.getAsyncMessageQueue());
		controller_map.put(burst_attr, new SlidePickerUIntAttributeController(burst_picker, slidepicker_slaves.get(burst_picker), burst_attr, burst_attr_to_string_map));
		// Register the queryable state first
		bA.getQueryableStateManager().registerQueryableState(burst_attr);
		// Now we're ready to setup the long click listener
		burst_picker.getTextView().setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press asks the device for the current value. Returning true consumes the
				// event, so no ordinary click follows.
				burst_attr.requestStateQuery();
				return true;
			}
		});
	}

	/**
	 * Must follow resumeBurstController for the same attribute. Otherwise get returns null and
	 * tearDown throws NullPointerException.
	 */
	private void pauseBurstController(HB_UInt16_Attribute burst_attribute) {
		// teardown
		controller_map.get(burst_attribute).tearDown();// get the controller, tear it down
		controller_map.put(burst_attribute, null);// get rid of the reference no matter what
	}

	/**
	 * Same order as resumeBurstController: queue, controller, registration, then long press.
	 */
	private void resumeRateController(final HB_UInt8_Attribute rate_attribute, SlidePicker rate_picker) {
		rate_attribute.setMessageQueue(bA.getAsyncMessageQueue());
		controller_map.put(rate_attribute, new SlidePickerUIntAttributeController(rate_picker, slidepicker_slaves.get(rate_picker), rate_attribute));
		// Register the queryable state first
		bA.getQueryableStateManager().registerQueryableState(rate_attribute);
		// Now we're ready to setup the long click listener
		rate_picker.getTextView().setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				rate_attribute.requestStateQuery();
				return true;
			}
		});
	}

	/**
	 * Must follow resumeRateController for the same attribute. Otherwise get returns null and
	 * tearDown throws NullPointerException.
	 */
	private void pauseRateController(HB_UInt8_Attribute rate_attribute) {
		// teardown
		controller_map.get(rate_attribute).tearDown();// get the controller, tear it down
		controller_map.put(rate_attribute, null);// get rid of the reference no matter what
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the framework attaches the returned view to the container
		// itself.
		View v = inflater.inflate(R.layout.four_way_manual_dbr, container, false);
		dwell_picker = (SlidePicker) v.findViewById(R.id.dwell_picker);
		burst_1_picker = (SlidePicker) v.findViewById(R.id.burst_1_picker);
		rof_1_picker = (SlidePicker) v.findViewById(R.id.rof_1_picker);
		burst_2_picker = (SlidePicker) v.findViewById(R.id.burst_2_picker);
		rof_2_picker = (SlidePicker) v.findViewById(R.id.rof_2_picker);
		burst_3_picker = (SlidePicker) v.findViewById(R.id.burst_3_picker);
		rof_3_picker = (SlidePicker) v.findViewById(R.id.rof_3_picker);
		burst_4_picker = (SlidePicker) v.findViewById(R.id.burst_4_picker);
		rof_4_picker = (SlidePicker) v.findViewById(R.id.rof_4_picker);
		lockdown_button = (Button) v.findViewById(R.id.lockdown_button);

		// This is when we would set up our ranges
		dwell_picker.setMinLabel("3500");
		dwell_picker.setMaxLabel("12000");
		// Dwell spans 3500..12000. With the 100 step set in onResume, that is 85 steps and 86
		// values.
		dwell_picker.getSeekBarWrapper().setRange(3500, 12000);
		// Slave is added to map for chaining purposes
		slidepicker_slaves.put(dwell_picker, new SlaveSeekBarToTextView(dwell_picker.getTextView(), dwell_picker.getSeekBarWrapper()));

		// now lets create the burst pickers
		createBurstPickerView(burst_1_picker);
		createBurstPickerView(burst_2_picker);
		createBurstPickerView(burst_3_picker);
		createBurstPickerView(burst_4_picker);
		createRatePickerView(rof_1_picker);
		createRatePickerView(rof_2_picker);
		createRatePickerView(rof_3_picker);
		createRatePickerView(rof_4_picker);

		Log.w(TAG, "Creating fragment view...");
		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Assumes the host activity is a BluetoothActivity; any other host throws
		// ClassCastException.
		bA = (BluetoothActivity) getActivity();
		bA.getNumSelectorStatesAttribute().addStateChangeListener(num_sel_states_listener);
		// Applies the current count now instead of waiting for the next change.
		updateVisibilityOfPickers();
	}

	private void updateVisibilityOfPickers() {
		// by default only the 1st 2 display
		long num_sel_states = 2;
		// If the count can't be read, it stays at 2, so only pairs 1 and 2 show.
		try {
			num_sel_states = bA.getNumSelectorStatesAttribute().getUInt();
		} catch (UnknownStateException e) {
		} catch (UnsupportedEncodingException e) {
		}

		// Pair 3 shows for 3 or 4 states and pair 4 only for 4. A value above 4 hides both, the
		// same as 2 or fewer.
		if (num_sel_states > 2 && num_sel_states <= 4) {
			burst_3_picker.setVisibility(View.VISIBLE);
			rof_3_picker.setVisibility(View.VISIBLE);
		} else {
			burst_3_picker.setVisibility(View.GONE);
			rof_3_picker.setVisibility(View.GONE);
		}

		if (num_sel_states > 3 && num_sel_states <= 4) {
			burst_4_picker.setVisibility(View.VISIBLE);
			rof_4_picker.setVisibility(View.VISIBLE);
		} else {
			burst_4_picker.setVisibility(View.GONE);
			rof_4_picker.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		bA.getRblServiceConnectionManager().stateMgr.addListener(stateListener);
		// Runs the listener once so the enabled state matches the current connection. The listener
		// reads only newState.
		stateListener.onRBLStateChanged(RBLService.State.DISCONNECTED, bA.getRblServiceConnectionManager().getState());

		// Also register listener to state of number of selector states
		bA.getNumSelectorStatesAttribute().addStateChangeListener(num_sel_states_listener);
		updateVisibilityOfPickers();
	}

	@Override
	public void onResume() {
		super.onResume();

		// To the extreme, even setup the click listener for the lock down button here, for proper encapsulation
		lockdown_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				bA.lockdownBluetooth();
			}
		});

		// get the dwell controller
		// This puts the attribute and its controller into the map w/ the key being the attribute
		final AbstractStatefulFCUAttribute dwell_attr = bA.attrs().getAttribute(WAProtocol.GET_DWELL);
		// The cast assumes the 'd' attribute is a UIntAttribute.
		SlidePickerUIntAttributeController dwell_controller = new SlidePickerUIntAttributeController(dwell_picker, slidepicker_slaves.get(dwell_picker), (UIntAttribute) dwell_attr);
		// Each increment or decrement moves dwell by 100.
		dwell_controller.setIncrement(100);
		dwell_controller.setDecrement(100);
		controller_map.put(dwell_attr, dwell_controller);
		// Now we're ready to setup the long click listener
		dwell_picker.getTextView().setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				dwell_attr.requestStateQuery();
				return true;
			}
		});

		// Update the controllers
		resumeBurstController(burst_1_attribute, burst_1_picker);
		resumeBurstController(burst_2_attribute, burst_2_picker);
		resumeBurstController(burst_3_attribute, burst_3_picker);
		resumeBurstController(burst_4_attribute, burst_4_picker);
		resumeRateController(rof_1_attribute, rof_1_picker);
		resumeRateController(rof_2_attribute, rof_2_picker);
		resumeRateController(rof_3_attribute, rof_3_picker);
		resumeRateController(rof_4_attribute, rof_4_picker);
	}

	@Override
	public void onPause() {
		super.onPause();

		// tear down the controllers
		AbstractStatefulFCUAttribute dwell_attr = bA.attrs().getAttribute(WAProtocol.GET_DWELL);
		// Like pauseBurstController, this needs the controller that onResume stored for 'd'.
		controller_map.get(dwell_attr).tearDown();
		controller_map.put(dwell_attr, null);

		// Update the controllers
		pauseBurstController(burst_1_attribute);
		pauseBurstController(burst_2_attribute);
		pauseBurstController(burst_3_attribute);
		pauseBurstController(burst_4_attribute);
		pauseRateController(rof_1_attribute);
		pauseRateController(rof_2_attribute);
		pauseRateController(rof_3_attribute);
		pauseRateController(rof_4_attribute);
	}

	@Override
	public void onStop() {
		super.onStop();

		// dispose of our connection to the number of states
		bA.getNumSelectorStatesAttribute().removeStateChangeListener(num_sel_states_listener);

		// Removes the connection listener added in onStart.
		bA.getRblServiceConnectionManager().stateMgr.removeListener(stateListener);
	}
}
