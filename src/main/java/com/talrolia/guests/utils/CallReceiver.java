/*
 * Reacts to phone call events passed down from PhonecallReceiver, but only outgoing calls do
 * anything: their start is logged, and their end is logged and clears the stored CALL_ACTIVE flag
 * through SettingsData. Incoming, answered and missed calls are ignored.
 */
package com.talrolia.guests.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.Date;

public class CallReceiver extends PhonecallReceiver {

    View view;
    @Override
    protected void onIncomingCallReceived(Context ctx, String number, Date start) {
    }



    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        Log.e("tag","phonecallbegin"+number);
    }

    @Override
    protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {}

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
        Log.e("tag","phonecallEnd"+number);
        // Only an outgoing call's end resets the flag to false; no method in this class ever sets
        // it to true.
        SettingsData.CALL_ACTIVE.setValue(ctx, false);

    }

    @Override
    protected void onMissedCall(Context context, String number, Date start) {}

    @Override
    protected void onIncomingCallAnswered(Context context, String number, Date start) {}
}
