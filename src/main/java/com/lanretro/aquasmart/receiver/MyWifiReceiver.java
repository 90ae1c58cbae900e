/*
 * Keeps one TCP link from the app to the device over Wi-Fi and routes what comes back on it.
 * Network broadcasts in onReceive and the checks in isWifiConnected decide whether to start
 * connectUsingSocket. They base this on the current SSID, the configured station name and IP, and
 * the static flags. connectUsingSocket opens the socket on a new thread and then reads from it in
 * a loop there. Each chunk read is either cut to a short packet or gathered until it forms JSON;
 * its command is then removed from the pending-request map and updateOnUi hands it to
 * IUpdateUiListener instances. write records each request as pending and sends it on another
 * thread, and after a connect the oldest pending request is resent.
 */
package com.lanretro.aquasmart.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lanretro.aquasmart.AquaSmartPreference;
import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.constants.CommandUtil;
import com.lanretro.aquasmart.dao.SQLiteHelper;
import com.lanretro.aquasmart.listener.INetwork;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.service.ConnectionManager;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.JsonUtil;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every receiver instance the system creates shares one socket, one set of
 * streams, one partial-reply buffer and one pending-request map with the reader and writer
 * threads.
 */
public class MyWifiReceiver extends BroadcastReceiver{

    public static boolean deviceAttached = false;
    /**
     * Writable database handle shared by both threads. The reader refreshes it before parsing each
     * chunk and write refreshes it before logging a request, and updateOnUi stores responses
     * through it.
     */
    public static SQLiteDatabase sqLiteDbObj;

    /**
     * True once a socket is open and reports connected. Cleared on every link failure path, on a
     * non-device network and on disconnect broadcasts. The connect logic in onReceive and
     * isWifiConnected branches on it.
     */
    public static boolean connectionCreated=false;
    /**
     * Set when a connect attempt starts. Only failure paths clear it again, so after a good
     * connect it stays true alongside connectionCreated.
     */
    public static boolean connecting=false;
    /**
     * Set by a failed send in write and cleared at the start of each write, so isWifiConnected can
     * reconnect even in its branches where connectionCreated is still true.
     */
    public static boolean socketExceptionDuringWrite=false;
    /**
     * The reader's current stream, kept static so the failure paths in the reader and in write can
     * close it.
     */
    public static InputStream inputStream=null;
    public static String TAG=MyWifiReceiver.class.getSimpleName();
    /**
     * Context from the most recent onReceive; the MAC id handling in the reader uses it for
     * preferences, and nothing else sets it.
     */
    private static Context mcontext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mcontext=context;
        // A broadcast without this extra counts as disconnected and takes the else branch at the
        // end.
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if(networkInfo != null && networkInfo.isConnected()) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifi=wm.getConnectionInfo();
            // WifiManager reports the name wrapped in double quotes when it is UTF-8, which is why
            // every match below uses contains rather than equals.
            String ssid=wifi.getSSID();
            // On a mobile network the only action is getMobileDataOn on each INetwork listener; no
            // socket work is done.
            if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                Iterator<INetwork> iteratorNetwork = AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
                while (iteratorNetwork.hasNext()) {
                    INetwork listener = null;
                    listener = iteratorNetwork.next();
                    Log.e("listener", listener.toString());
                    listener.getMobileDataOn();
                }
            }else{
                // Not the device's own network: a connect is possible only when this is the
                // configured station network and its IP is already known.
                if(!ssid.contains(ConstantUtil.SSID)) {
                    if (ConstantUtil.stationModeSsid!="") {
                        if (ssid.trim().contains(ConstantUtil.stationModeSsid)) {
                            if (ConstantUtil.stationModeIP!="") {
                                // Here connectUsingSocket runs without first checking
                                // connectionCreated or connecting; the worker thread itself skips
                                // opening a socket when connectionCreated is already true.
                                connectUsingSocket();
                                Iterator<INetwork> iteratorNetwork = AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
                                while (iteratorNetwork.hasNext()) {
                                    INetwork listener = null;
                                    listener = iteratorNetwork.next();
                                    Log.e("listener", listener.toString());
                                    listener.getStationIp(ssid);
                                }
                            }
                            else {
                                // Station network but no IP stored yet: listeners get the SSID
                                // through getStationIp and no connection is tried.
                                Iterator<INetwork> iteratorNetwork = AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
                                while (iteratorNetwork.hasNext()) {
                                    INetwork listener = null;
                                    listener = iteratorNetwork.next();
                                    Log.e("listener", listener.toString());
                                    listener.getStationIp(ssid);
                                }
                            }
                        }else {
                            // Some other network entirely: the link is reported down to
                            // ConnectionManager, but a socket that is still open is not closed
                            // here.
                            connectionCreated=false;
                            ConnectionManager.get_instance().setIsConnectedWifi(connectionCreated);
                        }
                    }
                    else{
                        // No station network configured: listeners are asked for the station IP
                        // with the current SSID.
                        Iterator<INetwork> iteratorNetwork=AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
                        while(iteratorNetwork.hasNext())
                        {
                            INetwork listener = null;
                            listener=iteratorNetwork.next();
                            Log.e("listener",listener.toString());
                            listener.getStationIp(ssid);
                        }
                    }
                }
                // Device network with no link and no attempt running. The branch below handles the
                // case where an attempt is already marked as running, using the same steps.
                if(ssid.contains(ConstantUtil.SSID) && connectionCreated==false && connecting==false) {
                    // AP mode always connects to the fixed AP address, overwriting any station IP.
                    // connectUsingSocket later compares against that address to set
                    // CONNECTED_NETWORK_MODE.
                    if(ssid.trim().contains(ConstantUtil.IBuildConstant.AP_MODE_SSID_CONTAINS)){
                        ConstantUtil.stationModeIP=ConstantUtil.IBuildConstant.IP;
                        connectUsingSocket();
                    }else {
                        // Device network in station mode: a connect starts only if a station IP is
                        // stored; listeners are told the SSID either way.
                        if (!ConstantUtil.stationModeIP.equalsIgnoreCase("")) {
                            connectUsingSocket();
                            Iterator<INetwork> iteratorNetwork = AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
                            while (iteratorNetwork.hasNext()) {
                                INetwork listener = null;
                                listener = iteratorNetwork.next();
                                Log.e("listener", listener.toString());
                                listener.getStationIp(ssid);
                            }
                        } else {
                            Iterator<INetwork> iteratorNetwork = AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
                            while (iteratorNetwork.hasNext()) {
                                INetwork listener = null;
                                listener = iteratorNetwork.next();
                                Log.e("listener", listener.toString());
                                listener.getStationIp(ssid);
                            }
                        }
                    }
                }else if(ssid.contains(ConstantUtil.SSID) && connectionCreated==false){
                    // Reached when connecting is already true but no link exists. The steps match
                    // the branch above, so a pending attempt does not stop another from starting.
                    if(ssid.trim().contains(ConstantUtil.IBuildConstant.AP_MODE_SSID_CONTAINS)){
                        ConstantUtil.stationModeIP=ConstantUtil.IBuildConstant.IP;
                        connectUsingSocket();
                    }else {
                        if (!ConstantUtil.stationModeIP.equalsIgnoreCase("")) {
                            connectUsingSocket();
                            Iterator<INetwork> iteratorNetwork = AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
                            while (iteratorNetwork.hasNext()) {
                                INetwork listener = null;
                                listener = iteratorNetwork.next();
                                Log.e("listener", listener.toString());
                                listener.getStationIp(ssid);
                            }
                        } else {
                            Iterator<INetwork> iteratorNetwork = AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
                            while (iteratorNetwork.hasNext()) {
                                INetwork listener = null;
                                listener = iteratorNetwork.next();
                                Log.e("listener", listener.toString());
                                listener.getStationIp(ssid);
                            }
                        }
                    }
                }
                else if(!ssid.contains(ConstantUtil.SSID)) {
                }
            }
        } else {
            // Disconnected or unknown state: the status flag and ConnectionManager are set to not
            // connected.
            connectionCreated=false;
            ConnectionManager.get_instance().setIsConnectedWifi(connectionCreated);
        }
    }

    /**
     * Checks the current network through the application's services and, as side effects, starts
     * connectUsingSocket or notifies INetwork listeners. Returns true on the device network. On
     * the station network it returns true when it starts a connect there or the link is already
     * up. The reconnect paths call it with null from worker threads, so listener callbacks made
     * here can run off the main thread.
     */
    public static boolean isWifiConnected(Context context){

        boolean isWifiConnect = false;
        ConnectivityManager cm = (ConnectivityManager)AquasmartApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // For 3G check
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Mobile data is checked first: when it is connected the result is false, even if Wi-Fi is
        // also up.
        if (netInfo != null && netInfo.isConnected()) {
            isWifiConnect = false;
            Iterator<INetwork> iteratorNetwork=AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
            while(iteratorNetwork.hasNext()) {
                INetwork listener = null;
                listener = iteratorNetwork.next();
                Log.e("listener", listener.toString());
                listener.getMobileDataOn();
            }

        }
        else {
            // For WiFi Check
            netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A missing or disconnected Wi-Fi network returns false with no listener calls.
            if (netInfo != null && netInfo.isConnected()) {
                WifiManager wifiManager = (WifiManager) AquasmartApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo ();
                String ssid = wifiInfo.getSSID();
                // Device network: one of the three branches below always applies, since together
                // they cover every combination of the two flags.
                if(ssid.trim().contains(ConstantUtil.SSID)) {
                    // No link and no attempt running: start a connect, as in the AP and station
                    // logic of onReceive.
                    if(ssid.contains(ConstantUtil.SSID) && connectionCreated==false && connecting==false){
                        isWifiConnect=true;
                        if(ssid.contains(ConstantUtil.IBuildConstant.AP_MODE_SSID_CONTAINS)){
                            ConstantUtil.stationModeIP=ConstantUtil.IBuildConstant.IP;
                            connectUsingSocket();
                        }else {
                            if (!ConstantUtil.stationModeIP.equalsIgnoreCase("")) {
                                connectUsingSocket();
                                Iterator<INetwork> iteratorNetwork = AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
                                while (iteratorNetwork.hasNext()) {
                                    INetwork listener = null;
                                    listener = iteratorNetwork.next();
                                    Log.e("listener", listener.toString());
                                    listener.getStationIp(ssid);
                                }
                            } else {
                                Iterator<INetwork> iteratorNetwork = AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
                                while (iteratorNetwork.hasNext()) {
                                    INetwork listener = null;
                                    listener = iteratorNetwork.next();
                                    Log.e("listener", listener.toString());
                                    listener.getStationIp(ssid);
                                }
                            }
                        }

                    }
                    else if(ssid.contains(ConstantUtil.SSID) && connectionCreated==true)
                    {
                        // Link already up: a new connect starts only when the last write failed,
                        // using the same AP or station choice as a fresh connect.
                        isWifiConnect=true;
                        if(socketExceptionDuringWrite) {
                            if (ssid.trim().contains(ConstantUtil.IBuildConstant.AP_MODE_SSID_CONTAINS)) {
                                ConstantUtil.stationModeIP = ConstantUtil.IBuildConstant.IP;
                                connectUsingSocket();
                            } else {
                                if (!ConstantUtil.stationModeIP.equalsIgnoreCase("")) {
                                    connectUsingSocket();
                                    Iterator<INetwork> iteratorNetwork = AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
                                    while (iteratorNetwork.hasNext()) {
                                        INetwork listener = null;
                                        listener = iteratorNetwork.next();
                                        Log.e("listener", listener.toString());
                                        listener.getStationIp(ssid);
                                    }
                                } else {
                                    Iterator<INetwork> iteratorNetwork = AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
                                    while (iteratorNetwork.hasNext()) {
                                        INetwork listener = null;
                                        listener = iteratorNetwork.next();
                                        Log.e("listener", listener.toString());
                                        listener.getStationIp(ssid);
                                    }
                                }
                            }
                        }
                    }
                    else if(ssid.contains(ConstantUtil.SSID) && connectionCreated==false && connecting==true){
                        // An attempt is marked as running but no link exists: a further connect
                        // starts anyway. Whichever socket finishes opening second sees
                        // connectionCreated already true and closes itself.
                        isWifiConnect=true;
                        if(ssid.trim().contains(ConstantUtil.IBuildConstant.AP_MODE_SSID_CONTAINS)){
                            ConstantUtil.stationModeIP=ConstantUtil.IBuildConstant.IP;
                            connectUsingSocket();
                        }else {
                            if (!ConstantUtil.stationModeIP.equalsIgnoreCase("")) {
                                connectUsingSocket();
                                Iterator<INetwork> iteratorNetwork = AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
                                while (iteratorNetwork.hasNext()) {
                                    INetwork listener = null;
                                    listener = iteratorNetwork.next();
                                    Log.e("listener", listener.toString());
                                    listener.getStationIp(ssid);
                                }
                            } else {
                                Iterator<INetwork> iteratorNetwork = AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
                                while (iteratorNetwork.hasNext()) {
                                    INetwork listener = null;
                                    listener = iteratorNetwork.next();
                                    Log.e("listener", listener.toString());
                                    listener.getStationIp(ssid);
                                }
                            }
                        }
                    }
                    else {
                        isWifiConnect=false;
                    }
                }
                else {
                    // Not the device network: only the configured station network can lead to a
                    // connect or a true result.
                    if(ConstantUtil.stationModeSsid!="") {
                        if (ssid.trim().contains(ConstantUtil.stationModeSsid)) {
                            // Station network with no link and no attempt: connect if the IP is
                            // known.
                            if(connectionCreated==false && connecting==false){
                                if(ConstantUtil.stationModeIP!="") {
                                    isWifiConnect=true;
                                    connectUsingSocket();
                                    Iterator<INetwork> iteratorNetwork=AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
                                    while(iteratorNetwork.hasNext())
                                    {
                                        INetwork listener = null;
                                        listener=iteratorNetwork.next();
                                        Log.e("listener",listener.toString());
                                        listener.getStationIp(ssid);
                                    }
                                }
                                else {
                                    // No station IP yet: listeners are asked for it, and the
                                    // result stays false.
                                    Iterator<INetwork> iteratorNetwork = AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
                                    while (iteratorNetwork.hasNext()) {
                                        INetwork listener = null;
                                        listener = iteratorNetwork.next();
                                        Log.e("listener", listener.toString());
                                        listener.getStationIp(ssid);
                                    }
                                }

                            }
                            else if(connectionCreated==true){
                                // Link already up on the station network: reconnect only after a
                                // failed write. If an attempt is running with no link yet, nothing
                                // happens and false is returned.
                                isWifiConnect=true;
                                if(socketExceptionDuringWrite){
                                    connectUsingSocket();
                                }
                            }
                        }else {
                            // Wi-Fi is on some other network: listeners get the SSID and the
                            // result is false.
                            Iterator<INetwork> iteratorNetwork = AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
                            while (iteratorNetwork.hasNext()) {
                                INetwork listener = null;
                                listener = iteratorNetwork.next();
                                Log.e("listener", listener.toString());
                                listener.getStationIp(ssid);
                            }
                        }
                    }else {
                        // No station network configured: listeners are asked and the result is
                        // false.
                        Iterator<INetwork> iteratorNetwork = AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
                        while (iteratorNetwork.hasNext()) {
                            INetwork listener = null;
                            listener = iteratorNetwork.next();
                            Log.e("listener", listener.toString());
                            listener.getStationIp(ssid);
                        }
                    }
                }
            }
        }

        return isWifiConnect;
    }
    /**
     * Shared by the reader thread and write. It is replaced on each successful connect and closed
     * by the failure paths.
     */
    public static Socket clientSocket=null;
    /**
     * Created right after a connect succeeds; write checks it for null before trying to send.
     */
    public static DataOutputStream dataOutputStream=null;

    /**
     * Same mobile-first check as isWifiConnected, but it starts no connection. On Wi-Fi, the
     * result depends only on ConstantUtil.SSID and not on the network actually joined.
     */
    public static boolean isWifiConnectedWithoutSSID(){
        boolean isWifiConnect = false;
        ConnectivityManager cm = (ConnectivityManager)AquasmartApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // For 3G check
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (netInfo != null && netInfo.isConnected()) {
            isWifiConnect = false;
            Iterator<INetwork> iteratorNetwork = AquasmartApplication.getInstance().getUIListeners(INetwork.class).iterator();
            while (iteratorNetwork.hasNext()) {
                INetwork listener = null;
                listener = iteratorNetwork.next();
                Log.e("listener", listener.toString());
                listener.getMobileDataOn();
            }
        }
        else {
            // For WiFi Check
            netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (netInfo != null && netInfo.isConnected()) {
                WifiManager wifiManager = (WifiManager) AquasmartApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo ();
                wifiInfo.getSSID();
                // Compares the configured constant with the literal text "SSID", ignoring case.
                if(ConstantUtil.SSID.equalsIgnoreCase("SSID")) {
                    isWifiConnect=true;
                }
                else {
                    isWifiConnect=false;
                }
            }
        }

        return isWifiConnect;
    }

    /**
     * Starts one worker thread per call. If no link exists, the worker opens a socket to
     * stationModeIP and PORT, then sets the mode and output stream and resends the oldest pending
     * request. After that it loops over reads until the link fails. On failure it closes
     * everything, waits three seconds and hands control back to isWifiConnected to reconnect.
     */
    public static void connectUsingSocket() {
        // Set on the caller's thread before the worker starts, so checks made while the socket is
        // still opening already see an attempt in progress.
        connecting=true;
        try {
            Thread thread=new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If a link already exists, the worker ends at once and connecting stays
                        // true.
                        if(connectionCreated==false) {
                            // This constructor resolves the host and blocks until connected,
                            // throwing if it cannot; the catch at the end of run handles that
                            // case.
                            Socket socket = new Socket(ConstantUtil.stationModeIP, ConstantUtil.IBuildConstant.PORT);//server ip and port
                            // A connect started while this one blocked may have got through
                            // first: its link is kept and this socket closed.
                            if (connectionCreated) { socket.close(); return; }
                            clientSocket = socket;
                            clientSocket.setKeepAlive(false);
                            // SOCKET_TIMEOUT is 9,000,000 ms, which is 2.5 hours. A read that waits
                            // longer throws SocketTimeoutException, and the catch below then
                            // closes the socket and reconnects.
                            clientSocket.setSoTimeout(ConstantUtil.SOCKET_TIMEOUT);
                            // A socket built by the host-and-port constructor is connected once it
                            // returns, so this normally sets true.
                            connectionCreated = clientSocket.isConnected();
                            Log.i("SocketCreated", "SocketCreated");
                            if (connectionCreated) {
                                // The AP branches copy IBuildConstant.IP into stationModeIP before
                                // connecting, so this comparison tells AP mode apart from station
                                // mode.
                                if (ConstantUtil.stationModeIP.equalsIgnoreCase(ConstantUtil.IBuildConstant.IP))
                                    ConstantUtil.CONNECTED_NETWORK_MODE = ConstantUtil.CONNECTED_NETWORK_AP_MODE;
                                else
                                    ConstantUtil.CONNECTED_NETWORK_MODE = ConstantUtil.CONNECTED_NETWORK_STATION_MODE;
                                // write needs this stream, so requests sent before this point take
                                // write's not-ready path and stay pending.
                                dataOutputStream = new DataOutputStream(clientSocket.getOutputStream());
                                ConnectionManager.get_instance().setIsConnectedWifi(connectionCreated);


                                //to check request hashmap when socket created successfully and retried to send
                                retryReqFromHashMap();
                            } else {
                                // If the socket reports not connected, the status is set false,
                                // and the read loop below then finds it unconnected and takes its
                                // reconnect branch.
                                connectionCreated = false;
                                ConnectionManager.get_instance().setIsConnectedWifi(connectionCreated);
                            }

                            // byteArrayOutputStream is reset at the top of each pass, so it only
                            // holds the current chunk of up to 2048 bytes. Replies spread over
                            // several chunks are joined in sBuffer instead.
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
                            byte[] buffer = new byte[2048];

                            try {
                                while (true) {
                                    byteArrayOutputStream.reset();
                                    // Fetched again on each pass and stored in the static field,
                                    // so the failure paths here and in write can close it.
                                    inputStream = clientSocket.getInputStream();
                                    if (inputStream != null) {
                                        if (clientSocket.isConnected() && !clientSocket.isInputShutdown()) {
                                            // A read returns whatever has arrived, so one reply
                                            // may come in several chunks, or several replies may
                                            // come in one chunk. The parsing below handles both
                                            // cases.
                                            int bytesRead = inputStream.read(buffer);
                                            // end of stream: close everything, reconnect and end
                                            // this reader, which the new link replaces
                                            if (bytesRead < 0) {
                                                connectionCreated=false;
                                                connecting=false;
                                                dataOutputStream.close();
                                                inputStream.close();
                                                clientSocket.close();
                                                Thread.sleep(3000);
                                                sBuffer=new StringBuffer(2048);
                                                isWifiConnected(null);
                                                return;
                                            }
                                            byteArrayOutputStream.write(buffer, 0, bytesRead);
                                            // Only this chunk is decoded; text from earlier chunks
                                            // is held in sBuffer.
                                            String response = byteArrayOutputStream.toString("UTF-8");

                                            if (response != null) {
                                                try {
                                                    String st=response;
                                                    st=st.trim();
                                                    // Fetched before parsing so that updateOnUi, which
                                                    // stores responses through this shared handle, has
                                                    // one ready on the reader thread.
                                                    sqLiteDbObj = SQLiteHelper.getInstance().getWritableDatabase();
                                                    Log.i("receive", st.toString());
                                                    // Each raw chunk goes to the log file with its
                                                    // trimmed length before any parsing.
                                                    Logger.wrtOnFil("USBBroadcastReceiver", "Receiving " + " " + " " + st + " pkt size : " + st.length() + "\n\n", DateFormat.getDateTimeInstance().format(new Date()));

                                                    // Text without braces is cut to a fixed-length
                                                    // packet. For example, "ABCDEFGH" (no ~) becomes
                                                    // "ABCDEF", and "~12345^9Z" becomes "~12345^9".
                                                    // Anything past those first 6 or 8 characters is
                                                    // dropped.
                                                    if ((st.length()>6 && !st.contains("{")&& !st.contains("}"))||(st.contains("~")&&st.contains("^")&&!st.contains("{")&&!st.contains("}"))) {
                                                        if(st.contains("~")&&st.contains("^")&&(!st.contains("{")||!st.contains("}"))){
                                                            // A shorter chunk such as "~^" makes substring
                                                            // throw; the catch at the end of this block logs it
                                                            // and the loop reads on.
                                                            st=st.substring(0,8);
                                                        }else {
                                                            st = st.substring(0, 6);
                                                        }
                                                    }

                                                    // Exactly six characters without any brace is a
                                                    // short packet. It is handed to listeners
                                                    // directly, skipping the JSON and request-tracking
                                                    // logic.
                                                    if (st.length()==6 && (!st.contains("{")&&!st.contains("}"))) {
                                                        updateOnUi(st);
                                                        continue;
                                                    }
                                                    // The same direct hand-off applies to
                                                    // eight-character packets that still contain ~ and ^
                                                    // after the cut above.
                                                    if (st.length()==8 && (!st.contains("{")||!st.contains("}")) && st.contains("~") && st.contains("^")) {
                                                        updateOnUi(st);
                                                        continue;
                                                    }

                                                    if (st.length() != 0) {

                                                        // A chunk that starts a new reply empties sBuffer,
                                                        // so leftovers from an unfinished reply are not
                                                        // joined to it. A "{\"sid\":\"9000\"" preceded by a
                                                        // comma, as inside a list, does not count as a
                                                        // start.
                                                        if ((st.contains("{\"sid\":\"9000\"") && !st.contains(",{\"sid\":\"9000\"") )) {
                                                            sBuffer = new StringBuffer(2048);
                                                        }
                                                        // A chunk of 200 characters or fewer that passes
                                                        // JsonUtil.isJSONValid is taken as one complete
                                                        // reply and handled without using sBuffer.
                                                        if(st.length()<=200 && JsonUtil.isJSONValid(st)) {
                                                            String cmd=Util.getJsonDataByField("cmd", st);
                                                            String data=Util.getJsonDataByField("data", st);
                                                            // A pump status reply clears both the pending
                                                            // pump-on and pump-off requests, whichever of them
                                                            // was sent.
                                                            if(cmd.equalsIgnoreCase(CommandUtil.cmd_pump_status_response)){
                                                                requestHashMap.remove(CommandUtil.cmd_pump_Off);
                                                                requestHashMap.remove(CommandUtil.cmd_pump_On);
                                                            }else if(cmd.equalsIgnoreCase(CommandUtil.cmd_pump_status_error_response8510)){
                                                                try {
                                                                    JSONObject jsonObject=new JSONObject(data);
                                                                    // Both pump requests stay pending when field "02" of
                                                                    // data is "1". getString throws JSONException when
                                                                    // "02" is missing, and the catch then leaves both
                                                                    // pending too.
                                                                    if(!jsonObject.getString("02").equalsIgnoreCase("1")){
                                                                        requestHashMap.remove(CommandUtil.cmd_pump_Off);
                                                                        requestHashMap.remove(CommandUtil.cmd_pump_On);
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            } else if(data.contains(CommandUtil.cmd_get_tank_schedulers)){
                                                                requestHashMap.remove(CommandUtil.cmd_get_tank_schedulers);
                                                            }else{
                                                                // Any other reply clears the entry whose key equals
                                                                // its cmd. If nothing is stored under that key,
                                                                // remove changes nothing.
                                                                requestHashMap.remove(cmd);
                                                            }

                                                            // The data is converted by DecimalToHex. The
                                                            // preference stores it in upper case, while
                                                            // ConstantUtil.MAC_ID stores it trimmed but with its
                                                            // case unchanged. Only this short-reply path stores
                                                            // the MAC id.
                                                            if(cmd.equalsIgnoreCase(CommandUtil.cmd_get_wireless_mac_id)){
                                                                String wireless_mac_id=Util.DecimalToHex(data);
                                                                AquaSmartPreference.getInstance(mcontext).setWirelessMacId(wireless_mac_id.toUpperCase());
                                                                ConstantUtil.MAC_ID=wireless_mac_id.trim();
                                                            }

                                                            updateOnUi(st);


                                                            // Emptied after the complete short reply is
                                                            // delivered, so any partial text gathered before it
                                                            // is dropped as well.
                                                            sBuffer = new StringBuffer(2048);

                                                        }
                                                        else{
                                                            // Long or not-yet-valid text is appended. For
                                                            // example, a 450-character reply read as 300 and
                                                            // then 150 characters fails the 200 limit on its
                                                            // first chunk and is buffered. It is handled once
                                                            // the second chunk completes it.
                                                            sBuffer.append(st);
                                                            Log.i("scheduleCheck",sBuffer.toString());
                                                            // A buffer that opens with "{{" and closes with "}}"
                                                            // is taken as complete without a JSON check. Pending
                                                            // requests are cleared as for short replies, except
                                                            // that the tank-scheduler test looks at the whole
                                                            // buffer instead of the data field.
                                                            if (sBuffer.toString().startsWith("{{") && sBuffer.toString().endsWith("}}")) {
                                                                String cmd=Util.getJsonDataByField("cmd", sBuffer.toString());
                                                                String data=Util.getJsonDataByField("data", sBuffer.toString());
                                                                if(cmd.equalsIgnoreCase(CommandUtil.cmd_pump_status_response)){
                                                                    requestHashMap.remove(CommandUtil.cmd_pump_Off);
                                                                    requestHashMap.remove(CommandUtil.cmd_pump_On);
                                                                }else if(cmd.equalsIgnoreCase(CommandUtil.cmd_pump_status_error_response8510)){
                                                                    try {
                                                                        JSONObject jsonObject=new JSONObject(data);
                                                                        if(!jsonObject.getString("02").equalsIgnoreCase("1")){
                                                                            requestHashMap.remove(CommandUtil.cmd_pump_Off);
                                                                            requestHashMap.remove(CommandUtil.cmd_pump_On);
                                                                        }
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else if(sBuffer.toString().contains(CommandUtil.cmd_get_tank_schedulers)){
                                                                    requestHashMap.remove(CommandUtil.cmd_get_tank_schedulers);
                                                                }else{
                                                                    requestHashMap.remove(cmd);
                                                                }
                                                                updateOnUi(sBuffer.toString());
                                                                sBuffer = new StringBuffer(2048);
                                                            } else if(JsonUtil.isJSONValid(sBuffer.toString())){
                                                                boolean b = JsonUtil.isJSONValid("{\"sid\":\"9000\",\"sad\":\"xx\",\"cmd\":\"8511\",\"data\":{\"01\":\"1\",\"02\":\"15\",\"03\":\"0\",\"04\":\"17-04-13-11-56-53\"}}{\"sid\":\"9000\",\"sad\":\"xx\",\"cmd\":\"8511\",\"data\":{\"01\":\"1\",\"02\":\"17\",\"03\":\"14\",\"04\":\"17-04-13-12-00-00\"}}{\"sid\":\"9000\",\"sad\":\"xx\",\"cmd\":\"8511\",\"data\":{\"01\":\"1\",\"02\":\"17\",\"03\":\"14\",\"04\":\"17-04-13-12-04-00\"}}{\"sid\":\"9000\",\"sad\":\"xx\",\"cmd\":\"8511\",\"data\":{\"01\":\"1\",\"02\":\" ");
                                                                Logger.d("Packets", "Final : .Valid JSON => " + sBuffer + " " + b);
                                                                String cmd=Util.getJsonDataByField("cmd", sBuffer.toString());

                                                                if(cmd.equalsIgnoreCase(CommandUtil.cmd_pump_status_response)){
                                                                    requestHashMap.remove(CommandUtil.cmd_pump_Off);
                                                                    requestHashMap.remove(CommandUtil.cmd_pump_On);
                                                                }else if(cmd.equalsIgnoreCase(CommandUtil.cmd_pump_status_error_response8510)){
                                                                    try {
                                                                        // data is read again from the buffer here, because
                                                                        // this branch extracts only cmd above.
                                                                        JSONObject jsonObject=new JSONObject(Util.getJsonDataByField("data", sBuffer.toString()));
                                                                        if(!jsonObject.getString("02").equalsIgnoreCase("1")){
                                                                            requestHashMap.remove(CommandUtil.cmd_pump_Off);
                                                                            requestHashMap.remove(CommandUtil.cmd_pump_On);
                                                                        }
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else if(sBuffer.toString().contains(CommandUtil.cmd_get_tank_schedulers)){
                                                                    requestHashMap.remove(CommandUtil.cmd_get_tank_schedulers);
                                                                }else{
                                                                    requestHashMap.remove(cmd);
                                                                }
                                                                // Delivered, and sBuffer emptied, exactly as in the
                                                                // double-brace branch.
                                                                updateOnUi(sBuffer.toString());
                                                                sBuffer = new StringBuffer(2048);

                                                            }
                                                        }
                                                    }else{
                                                        // A chunk that trims to empty (whitespace or a
                                                        // line break alone) is skipped.
                                                        continue;
                                                    }
                                                } catch (Exception e) {
                                                    // A parse or database error for this chunk is only
                                                    // logged; the loop goes on reading and keeps
                                                    // whatever partial text sBuffer holds.
                                                    e.printStackTrace();
                                                }
                                            }
                                        }else{
                                            // Input shut down or socket not connected: the same
                                            // cleanup as at end of stream. It clears the flags,
                                            // closes the streams, waits three seconds, drops
                                            // partial text and calls isWifiConnected to reconnect.
                                            connectionCreated=false;
                                            connecting=false;
                                            dataOutputStream.close();
                                            inputStream.close();
                                            clientSocket.close();
                                            Thread.sleep(3000);
                                            sBuffer=new StringBuffer(2048);
                                            isWifiConnected(null);
                                        }

                                    } else {
                                        // getInputStream gave no stream: the same cleanup and
                                        // reconnect as above.
                                        connectionCreated=false;
                                        connecting=false;
                                        dataOutputStream.close();
                                        inputStream.close();
                                        clientSocket.close();
                                        Thread.sleep(3000);
                                        sBuffer=new StringBuffer(2048);
                                        isWifiConnected(null);
                                    }

                                }

                            } catch (Exception e) {
                                // Any exception from the read loop ends up here, including the
                                // SocketTimeoutException from the read timeout. After the cleanup
                                // and reconnect, this thread's run method returns.
                                e.printStackTrace();
                                connectionCreated=false;
                                connecting=false;
                                try {
                                    dataOutputStream.close();
                                    inputStream.close();
                                    clientSocket.close();
                                    Thread.sleep(3000);
                                    sBuffer=new StringBuffer(2048);
                                    isWifiConnected(null);
                                } catch (Exception e1) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    } catch (Exception eServer) {
                        // Opening the socket, or a step before the read loop, failed. The flags
                        // are cleared so that isWifiConnected, after three seconds, can start a
                        // fresh attempt.
                        Log.i("socketcreateprob",eServer.toString());
                        connectionCreated=false;
                        connecting=false;
                        try {
                            // on a first connect there are no streams or socket to close yet
                            if (dataOutputStream != null) dataOutputStream.close();
                            if (inputStream != null) inputStream.close();
                            if (clientSocket != null) clientSocket.close();
                            Thread.sleep(3000);
                            sBuffer=new StringBuffer(2048);
                            isWifiConnected(null);
                        } catch (Exception e) {
                            eServer.printStackTrace();
                        }

                    }
                }
            });
            // Returns at once. Connecting, resending and reading all happen on this new thread,
            // one per call.
            thread.start();
        } catch (Exception e) {
            // Catches only failures in creating or starting the thread; exceptions inside run are
            // handled there.
            e.printStackTrace();
            connectionCreated=false;
            connecting=false;
            try {
                dataOutputStream.close();
                inputStream.close();
                clientSocket.close();
                Thread.sleep(3000);
                sBuffer=new StringBuffer(2048);
                isWifiConnected(null);
            } catch (Exception eServer) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Joins reply chunks that are too long, or not yet valid JSON, on their own. It is emptied
     * after each delivered reply, when a chunk starts a new reply, and on the reconnect paths.
     */
    static StringBuffer sBuffer = new StringBuffer(2048);

    /**
     * Requests awaiting a reply, keyed by commandReq with the sent text as the value. Insertion
     * order is kept, so retryReqFromHashMap resends the oldest. A reply removes an entry by its
     * cmd, apart from the pump and tank-scheduler cases handled specially.
     */
    static LinkedHashMap<String, String> requestHashMap = new LinkedHashMap<String, String>();
    /**
     * Records the request as pending, then sends it on a new thread if the link is ready.
     * Otherwise it closes everything and calls isWifiConnected, leaving the entry in the map for a
     * resend after a later connect. Every path returns false, so the result says nothing about
     * whether the bytes were sent.
     */
    public static boolean write(final String data, final String commandReq) {
        try {
            String cmd="";
            // Cleared before each send, so only the most recent failed send can trigger
            // isWifiConnected's reconnect in the connected branches.
            socketExceptionDuringWrite=false;
            // A packet with both ~ and ^ and without both braces has no cmd field. For example,
            // "~AB12^" skips this step and cmd stays empty, while a JSON request has its cmd read
            // out.
            if(!data.contains("~")||!data.contains("^")||(data.contains("{")&&data.contains("}"))) {
                cmd = Util.getJsonDataByField("cmd", data);
            }
            // When ConstantUtil.isFromSplash is set, all earlier pending requests are dropped
            // before this one is added.
            if(ConstantUtil.isFromSplash){
                requestHashMap.clear();
            }
            // An empty commandReq means no reply is tracked, and pending-notification requests are
            // never tracked. Putting an existing key replaces its text but keeps its place in
            // LinkedHashMap order, so a resent request stays first.
            if(!commandReq.equalsIgnoreCase("") && !cmd.equalsIgnoreCase(CommandUtil.Cmd_Get_Pending_Notifications)) {
                requestHashMap.put(commandReq, data);
            }
            // The socket, stream and output side must all be usable. A request sent before the
            // first connect fails this check and takes the reconnect path below.
            if (clientSocket != null && clientSocket.isConnected() && dataOutputStream!=null && !clientSocket.isOutputShutdown()) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Both branches send the same bytes. Only JSON requests are also
                            // stored in the database as "Request" rows with their cmd.
                            if (data.contains("~") && data.contains("^") && (!data.contains("{") || !data.contains("}"))) {
                                dataOutputStream.write(data.getBytes());
                                dataOutputStream.flush();
                            } else {
                                dataOutputStream.write(data.getBytes());
                                dataOutputStream.flush();
                                sqLiteDbObj = SQLiteHelper.getInstance().getWritableDatabase();
                                String cmd = Util.getJsonDataByField("cmd", data);
                                SQLiteHelper.getInstance().insertPacketsInDB(sqLiteDbObj, data, "Request", Util.formatDate(new Date()), cmd);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "Error while Sending..........DATA" + e.getLocalizedMessage());
                            try {
                                // Marks the failed send so isWifiConnected reconnects even if it
                                // runs before the flags below are cleared.
                                socketExceptionDuringWrite = true;
                                connectionCreated = false;
                                connecting = false;
                                dataOutputStream.close();
                                inputStream.close();
                                clientSocket.close();
                                sBuffer = new StringBuffer(2048);
                                Thread.sleep(3000);
                            } catch (Exception excep) {
                                excep.printStackTrace();
                            } finally {
                                // The reconnect runs from finally, so it happens even when closing
                                // a null or already closed stream throws first.
                                isWifiConnected(null);
                            }
                        }
                        // Logged after both a successful and a failed send.
                        Logger.wrtOnFil("Wifi BroadCast", "SendingDATA  " + data + "\n\n", DateFormat.getDateTimeInstance().format(new Date()));
                    }
                });
                thread.start();
            }
            else {
                // Link not ready: if no connection was ever opened, these close calls throw
                // NullPointerException. The catch below then repeats the cleanup and still
                // reconnects from its finally. The three-second sleep here runs on the thread that
                // called write.
                connectionCreated=false;
                connecting=false;
                dataOutputStream.close();
                inputStream.close();
                clientSocket.close();
                Thread.sleep(3000);
                isWifiConnected(null);
                return false;
            }

        } catch (Exception e) {
            // Reached mainly from the not-ready path above. The sleep and the isWifiConnected call
            // in finally run on the caller's thread.
            e.printStackTrace();
            Log.e(TAG, "Error while Sending..........DATA" + e.getLocalizedMessage());
            try {
                connectionCreated=false;
                connecting=false;
                try {
                    dataOutputStream.close();
                    inputStream.close();
                    clientSocket.close();
                    Thread.sleep(3000);
                } catch (Exception eObj) {
                    e.printStackTrace();
                }
                return false;
            } catch (Exception excep) {
                return false;
            }finally {
                isWifiConnected(null);
            }
        }
        return false;
    }

    /**
     * Resends only the first, oldest pending request through write, which puts it back under the
     * same key without moving it. The other entries wait, and an empty map sends nothing. Called
     * on the reader thread after a connect, before reading starts.
     */
    static void retryReqFromHashMap() {
        Iterator<Map.Entry<String, String>> entries = requestHashMap.entrySet().iterator();
        if (entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            write(entry.getValue(), entry.getKey());
        }
    }
    /**
     * Delivers received text to the IUpdateUiListener instances registered with the application.
     * Replies joined in one string are split at each reply boundary, recursively, so each listener
     * call gets one reply. JSON replies are also stored in the database before delivery.
     */
    private static void updateOnUi(String st) {
        // Replies read together in one chunk go to the listeners one by one.
        int next = st.indexOf("}{\"sid\"");
        // A following reply that opens with a double brace is split in the same way.
        if (next < 0) next = st.indexOf("}{{\"sid\"");
        // For example, "{\"sid\":\"1\"}{\"sid\":\"2\"}" has its boundary at index 10. The first
        // call gets the first 11 characters, "{\"sid\":\"1\"}", and the second call gets the rest,
        // "{\"sid\":\"2\"}". A boundary at index 0 is not split.
        if (next > 0) {
            updateOnUi(st.substring(0, next + 1));
            updateOnUi(st.substring(next + 1));
            return;
        }
        // Six characters lacking at least one brace count as a short packet: logged and passed on
        // without being stored in the database.
        if ((st.length()==6&& (!st.contains("{")|| !st.contains("}")))) {
            Logger.wrtOnFil("USBBroadcastReceiver", "Receiving Complete packet" + st + "\n\n", DateFormat.getDateTimeInstance().format(new Date()));
            final Iterator<IUpdateUiListener> iteratorNetwork=AquasmartApplication.getInstance().getUIListeners(IUpdateUiListener.class).iterator();
            while(iteratorNetwork.hasNext()) {
                IUpdateUiListener listener = null;
                listener = iteratorNetwork.next();
                Log.e("listener", listener.toString());
                listener.onPacketReceived(st);
            }
        }else if((st.length()==8&& (!st.contains("{")|| !st.contains("}")))&&st.contains("~")&&st.contains("^")) {
            // Eight-character packets with ~ and ^ are likewise logged and passed on without
            // database storage.
            Logger.wrtOnFil("USBBroadcastReceiver", "Receiving Complete packet" + st + "\n\n", DateFormat.getDateTimeInstance().format(new Date()));
            final Iterator<IUpdateUiListener> iteratorNetwork=AquasmartApplication.getInstance().getUIListeners(IUpdateUiListener.class).iterator();
            while(iteratorNetwork.hasNext()) {
                IUpdateUiListener listener = null;
                listener = iteratorNetwork.next();
                Log.e("listener", listener.toString());
                listener.onPacketReceived(st);
            }
        }else{
            // Everything else is treated as a JSON reply. Its cmd is stored with it as a
            // "Response" row through sqLiteDbObj, which the reader set before parsing, then it is
            // logged and passed to each listener.
            String cmd=Util.getJsonDataByField("cmd",st);
            SQLiteHelper.getInstance().insertPacketsInDB(sqLiteDbObj, st, "Response", Util.formatDate(new Date()), cmd);
            Logger.wrtOnFil("USBBroadcastReceiver", "Receiving Complete packet" + st + "\n\n", DateFormat.getDateTimeInstance().format(new Date()));
            final Iterator<IUpdateUiListener> iteratorNetwork=AquasmartApplication.getInstance().getUIListeners(IUpdateUiListener.class).iterator();
            while(iteratorNetwork.hasNext()) {
                IUpdateUiListener listener = null;
                listener = iteratorNetwork.next();
                Log.e("listener", listener.toString());
                listener.onPacketReceived(st);
            }
        }
    }
}
