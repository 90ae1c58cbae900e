/*
 * Broadcast receiver that sends the stored device MAC id as one UDP datagram. A "test" action only
 * shows a toast. Any other action loads wirelessMacId from the Aqua_Logs preferences into
 * ConstantUtil.MAC_ID and, when it is non-empty, passes it to datagramsendPacket, which sends it
 * from an AsyncTask off the main thread. The default port 3214 is the port that DataGramListener
 * binds.
 */
package com.lanretro.aquasmart.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.lanretro.aquasmart.utility.ConstantUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class DataGramBroadcastReceiver extends BroadcastReceiver {
    private Context mContext;
    private AsyncTask<Void, Void, Void> async_cient;
    /**
     * Written on the background thread with the text being sent.
     */
    public String Message;

    public void onReceive(Context context, final Intent intent) {
        mContext = context;

        if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("test")) {
            Toast.makeText(mContext, "test fired", Toast.LENGTH_LONG).show();
        } else {
            // MAC_ID is overwritten even when the preference is empty, so an empty stored value
            // clears it.
            ConstantUtil.MAC_ID = context.getSharedPreferences("Aqua_Logs", Context.MODE_PRIVATE).getString("wirelessMacId", "");
            if(!ConstantUtil.MAC_ID.equalsIgnoreCase("") ){
                Toast.makeText(mContext, "fired", Toast.LENGTH_LONG).show();
                datagramsendPacket( ConstantUtil.MAC_ID);
            }
        }
    }

    public void datagramsendPacket(final String macId) {

        async_cient = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... param) {
                DatagramSocket ds = null;
                try {
                    ds = new DatagramSocket();
                    Message = macId ;

                    WifiManager wim = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

                    InetAddress serverAddr = null;
                    // The property holds host:port and defaults to the broadcast address on port
                    // 3214; a value without ':' makes address[1] throw, and the catch below ends
                    // the task without sending.
                    String[] address = System.getProperty("aquasmart.udp.address", "255.255.255.255:3214").split(":");
                    serverAddr = InetAddress.getByName(address[0]);

                    DatagramPacket dp;
                    dp = new DatagramPacket(Message.getBytes(), Message.length(), serverAddr, Integer.parseInt(address[1]));
                    // Required before sending to a broadcast address.
                    ds.setBroadcast(true);
                    ds.send(dp);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether or not the send succeeded, releasing the socket.
                    if (ds != null) {
                        ds.close();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void avoid) {
                super.onPostExecute(avoid);
            }
        };

        // From Honeycomb on, the thread pool executor lets this task run alongside other
        // AsyncTasks instead of waiting in the serial queue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            async_cient.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        else
            async_cient.execute((Void[]) null);

    }
}
