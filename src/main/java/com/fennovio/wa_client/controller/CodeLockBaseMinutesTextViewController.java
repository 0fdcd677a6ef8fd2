/*
 * Shows a code-lock duration in whole minutes, read from an unsigned attribute holding seconds,
 * and refreshes the text each time the attribute reports a change. activateController must run
 * before deactivateController, because it stores the attribute that deactivation unregisters from.
 */
package com.fennovio.wa_client.controller;

import android.util.Log;
import android.widget.TextView;

import com.fennovio.wa_client.fcu.model.RemoteStateful;
import com.fennovio.wa_client.fcu.model.UIntAttribute;
import com.fennovio.wa_client.fcu.model.UnknownStateException;

import java.io.UnsupportedEncodingException;

public class CodeLockBaseMinutesTextViewController implements RemoteStateful.ChangeListener {

    private TextView minutes_display;
    private UIntAttribute base_time_seconds_attribute;
    private static final String TAG = CodeLockBaseMinutesTextViewController.class.getSimpleName();
    public void activateController(TextView tv, UIntAttribute attr) {
        attr.addStateChangeListener(this);
        base_time_seconds_attribute = attr;
        minutes_display = tv;
        // Fills the view at once instead of waiting for the first change notification.
        setText();
    }

    public void deactivateController() {
        base_time_seconds_attribute.removeStateChangeListener(this);
    }

    @Override
    public void stateChanged(RemoteStateful r) {
        setText();
    }

    private void setText() {
        try {
            Log.v(TAG, "Trying to get the code lock start seconds...");
            long seconds = base_time_seconds_attribute.getUInt();
            // Integer division rounds down: 150 seconds shows as 2 minutes, and anything under 60
            // shows 0.
            minutes_display.setText("Code lock will lock for about " + ((seconds / 60)) + " minutes.");
        } catch (UnknownStateException e) {

        } catch (UnsupportedEncodingException e) {
        }
    }
}
