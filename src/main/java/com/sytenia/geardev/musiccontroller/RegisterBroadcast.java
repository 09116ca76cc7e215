package com.sytenia.geardev.musiccontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

/**
 * Listens to the phone's call state: a ringing or taken call pauses the music, the phone idle
 * again lets AppController resume what the call paused.
 */
public class RegisterBroadcast extends BroadcastReceiver {

    public RegisterBroadcast(Context context) {
        context.registerReceiver(this, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            AppController.getInstance(context).handleCalling(true);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            AppController.getInstance(context).handleCalling(false);
        }
    }

    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(this);
    }
}
