/*
 * Broadcast receiver that, when Wi-Fi is connected, starts a background UDP listener on port 3214
 * that learns the device MAC id from incoming datagrams. While no id is stored, a datagram's text
 * becomes ConstantUtil.MAC_ID and is saved upper-cased as wirelessMacId in Aqua_Logs. Once an id
 * is stored, the stored id wins. After every datagram a "mac" broadcast is sent, and a "mac"
 * intent reaching this receiver toasts the current MAC_ID.
 */
package com.lanretro.aquasmart.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.utility.ConstantUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class DataGramListener extends BroadcastReceiver {
    private AsyncTask<Void, Void, Void> async;
    /**
     * Private and only assigned here, so the receive loop ends only when an exception leaves it.
     */
    private boolean Server_aktiv = true;
    private Context mContext;
    /**
     * Shared with the background task, which creates it and closes it on failure.
     */
    DatagramSocket ds;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        if (intent != null) {
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("mac")) {
                Toast.makeText(mContext, ConstantUtil.MAC_ID, Toast.LENGTH_LONG).show();
            }
        }

        ConnectivityManager cm = (ConnectivityManager) AquasmartApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            runUdpServer();
        }

    }

    public void runUdpServer() {
        async = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                byte[] lMsg = new byte[256];
                DatagramPacket dp = new DatagramPacket(lMsg, lMsg.length);

                try {
                    // Binding fails while another socket holds port 3214, such as a listener
                    // started by an earlier broadcast, and the task then returns without
                    // listening.
                    ds = new DatagramSocket(3214);
                } catch (Exception e) {
                    return null;
                }

                try {
                    while (Server_aktiv) {
                        ds.receive(dp);

                        // only the bytes actually received belong to the message
                        String message = new String(dp.getData(), 0, dp.getLength());
                        // Re-read on every datagram so an id stored by an earlier packet prevents
                        // overwriting.
                        ConstantUtil.MAC_ID = mContext.getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE).getString("wirelessMacId", "");
                        if (ConstantUtil.MAC_ID.equalsIgnoreCase("")) {
                            Log.i("hello", message.trim());
                            ConstantUtil.MAC_ID = message;
                            SharedPreferences sharedPref = mContext.getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("wirelessMacId", message.toUpperCase());
                            editor.commit();
                        }

                        // Sent for every datagram, including when the stored id was kept.
                        Intent intent = new Intent("mac");
                        mContext.sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in the loop ends it and releases the port.
                    ds.close();
                }
                return null;
            }
        };

        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

    }
}
