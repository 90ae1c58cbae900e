/*
 * Sends one string over USB on a background thread: the constructor stores the data, and run
 * passes it to USBBroadcastReceiver.write once the thread is started.
 */
package com.lanretro.aquasmart.threadController;

import android.content.Context;

import com.lanretro.aquasmart.receiver.USBBroadcastReceiver;

public class SharedThreadAquaSmart extends Thread {
    private String mData;
    private Context context;

    public SharedThreadAquaSmart(String data) {
        mData = data;
    }

    @Override
    public void run() {
        super.run();
        USBBroadcastReceiver.write(mData);
    }
}
