/*
 * Broadcast receiver whose onReceive does nothing with the context or intent.
 */
package com.lanretro.aquasmart.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmVoiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
