/*
 * Receives USB attach, detach and permission broadcasts, opens a serial port on the attached
 * device, and routes what the device sends to the app's UI listeners and packet log. All
 * connection state lives in static fields, so the receiver instance handling a broadcast, the
 * static write method and initiateAlreadyConnectedDevice all read and change the same device,
 * manager, connection and flags. A device becomes usable only after attach and permission; then
 * initializePortBetweenSmartPhoneAndDeviceConnectedThroughOTG configures the port and registers
 * the read callback. Incoming chunks are sorted by length and markers, longer JSON fragments are
 * joined in a buffer until complete, and complete JSON is stored as a Response row before
 * listeners hear of it. Outgoing strings go through write, which sends on a background thread and
 * stores a Request row, or falls back to MyWifiReceiver in the Logger.isE4 case.
 */
package com.lanretro.aquasmart.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.R;
import com.lanretro.aquasmart.dao.SQLiteHelper;
import com.lanretro.aquasmart.listener.IUpdateUiListener;
import com.lanretro.aquasmart.service.ConnectionManager;
import com.lanretro.aquasmart.utility.ConstantUtil;
import com.lanretro.aquasmart.utility.JsonUtil;
import com.lanretro.aquasmart.utility.Logger;
import com.lanretro.aquasmart.utility.Util;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class USBBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = USBBroadcastReceiver.class.getSimpleName();
    /**
     * Set true on attach and by initiateAlreadyConnectedDevice, false on detach; one of the three
     * flags isDeviceConnected requires.
     */
    public static boolean deviceAttached = false;
    /**
     * Set true before a port is opened, then reset to false by the port setup if the serial device
     * cannot be created or opened, so its final value reflects the port.
     */
    public static boolean connectionCreated = false;
    /**
     * Set when permission is already held on attach or granted by the permission reply; the third
     * flag isDeviceConnected checks.
     */
    public static boolean permissionForConnection = false;
    /**
     * Holds the granted extra of the last permission reply; isDeviceConnected does not read it.
     */
    public static boolean permissionGranted = false;
    /**
     * The open serial port shared by every instance and by the static write; closed on detach and
     * before a new one replaces it.
     */
    public static UsbSerialDevice usbSerialDevice;
    public static UsbDevice usbDevice;
    public static UsbManager usbManager;
    public static UsbDeviceConnection usbDeviceConnection;
    /**
     * Permission action string for the current build flags; compared with incoming actions to
     * recognise the permission reply.
     */
    static String intentRequestPermission = null;
    static String activePackage = null;
    private static StringBuffer partialString = new StringBuffer("");
    /**
     * Last context handed to onReceive or initiateAlreadyConnectedDevice, used later by helpers
     * that take no context parameter.
     */
    public static Context context;
    /**
     * Set true after a port opens or after an already attached device is asked for permission.
     */
    public static boolean startSyncing;

    /**
     * Database handle fetched again before each insert, on both the read path and the write
     * thread.
     */
    public static SQLiteDatabase sqLiteDbObj;
    /**
     * Per-instance accumulator for JSON split across several USB reads; 2048 is only the starting
     * capacity, and StringBuffer grows past it as needed.
     */
    StringBuffer buffer = new StringBuffer(2048);

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        // The context is stored before the check so static helpers see the latest one; while
        // ConstantUtil.isStopCalledUsbReceiver is set, every broadcast is ignored.
        context = receiverContext;
        if (context == null || ConstantUtil.isStopCalledUsbReceiver) {
            return;
        }
        // Device, connection and manager are cleared on every broadcast, so each branch below has
        // to fetch the manager again.
        usbDevice = null;
        usbDeviceConnection = null;
        usbManager = null;
        final String action = intent.getAction();

        // The four branches cover every combination of the two Logger flags, so an action string
        // is always chosen here.
        intentRequestPermission = null;
        if (Logger.isE4 && !Logger.isE3) {
            intentRequestPermission = context.getString(R.string.usb_permissionE4);
            activePackage = "com.lanretro.aquasmartwifi";
        } else if (!Logger.isE4 && !Logger.isE3) {
            intentRequestPermission = context.getString(R.string.usb_permissionE2);
            activePackage = "com.lanretro.aquasmart";
        } else if (Logger.isE3 && !Logger.isE4) {
            intentRequestPermission = context.getString(R.string.usb_permissionE3Usb);
            activePackage = "com.lanretro.aquasmarte3usb";
        } else if (Logger.isE3 && Logger.isE4) {
            intentRequestPermission = context.getString(R.string.usb_permissionE3Wifi);
            activePackage = "com.lanretro.aquasmarte3wifi";
        }

        context.getPackageName().toString();
        intent.getComponent().getPackageName();

        // Attach, detach and permission-result broadcasts all carry UsbManager.EXTRA_DEVICE, so
        // the permission branch below gets its device from here.
        usbDevice = intent.getExtras().getParcelable(UsbManager.EXTRA_DEVICE);
        // Attach: without permission a request is sent whose reply comes back later as the
        // permission branch; with permission the port is opened at once.
        if (action.equalsIgnoreCase(context.getString(R.string.action_usb_attached))) {
            deviceAttached = true;
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (!usbManager.hasPermission(usbDevice)) {

                Log.d(TAG, usbDevice.toString());
                // The reply is delivered as a broadcast with intentRequestPermission as its
                // action, which the third branch of onReceive matches.
                PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(intentRequestPermission), 0);
                usbManager.requestPermission(usbDevice, mPendingIntent);

            } else {
                permissionForConnection = true;
                connectionCreated = true;
                // The port setup after openDevice may set connectionCreated back to false, and
                // that final value is what ConnectionManager receives.
                usbDeviceConnection = usbManager.openDevice(usbDevice);
                initializePortBetweenSmartPhoneAndDeviceConnectedThroughOTG(usbDevice, usbDeviceConnection);
                ConnectionManager.get_instance().setIsConnectedUSB(connectionCreated);
                Toast.makeText(context, context.getString(R.string.device_attached), Toast.LENGTH_SHORT).show();
            }
        } else if (action.equalsIgnoreCase(context.getString(R.string.action_usb_detached))) {

            // Clearing these flags makes isDeviceConnected false, so write stops taking the USB
            // path right away.
            deviceAttached = false;
            connectionCreated = false;
            deviceAttached = false;
            if (usbSerialDevice != null) usbSerialDevice.close();

            // In the Logger.isE4 case, a detach while MyWifiReceiver.isWifiConnectedWithoutSSID
            // reports Wi-Fi shows a message asking to restart the app.
            if (Logger.isE4) {
                boolean isWifiAlreadyConnected = false;
                if (MyWifiReceiver.isWifiConnectedWithoutSSID()) {
                    isWifiAlreadyConnected = true;
                } else if (MyWifiReceiver.isWifiConnected(context.getApplicationContext())) {
                    isWifiAlreadyConnected = false;
                }

                if (isWifiAlreadyConnected) {

                    // restart Application
                    showDialogToRestartApp();

                }
            }

            Toast.makeText(context, context.getString(R.string.device_detached), Toast.LENGTH_SHORT).show();
            ConnectionManager.get_instance().setIsConnectedUSB(false);
        } else if (intent.getAction().equals(intentRequestPermission)) {
            boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);

            permissionGranted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
            try {
                // Only a granted reply that also carries a device opens the port.
                if (granted && usbDevice != null) {
                    permissionForConnection = true;
                    connectionCreated = true;
                    if (usbManager != null) {
                        usbDeviceConnection = usbManager.openDevice(usbDevice);
                    } else {
                        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        usbDeviceConnection = usbManager.openDevice(usbDevice);
                    }
                    initializePortBetweenSmartPhoneAndDeviceConnectedThroughOTG(usbDevice, usbDeviceConnection);

                    ConnectionManager.get_instance().setIsConnectedUSB(connectionCreated);
                } else {
                    System.exit(0);
                    permissionForConnection = false;
                }

            } catch (Exception e) {
                // Any failure while opening or configuring the port marks the connection as not
                // created.
                e.printStackTrace();
                connectionCreated = false;
            }
            // Runs after the try on every permission reply, so ConnectionManager gets the final
            // connectionCreated even after an exception.
            ConnectionManager.get_instance().setIsConnectedUSB(connectionCreated);
        }
    }

    /**
     * Shows the restart message only as a short toast; no dialog is opened.
     */
    private void showDialogToRestartApp() {
        String msg = context.getString(R.string.restartAppWifiUsb);
        Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
    }

    /**
     * Registered by the port setup; each read chunk is trimmed and sorted as a 6-character packet
     * without braces, an 8-character status packet with ~ and ^, or JSON that may need joining
     * with earlier chunks.
     */
    private UsbSerialInterface.UsbReadCallback usbReadCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] response) {
            try {
                String packet = new String(response);
                packet = packet.trim();

                // Fetched here so writeResponseToCloud, reached through updateOnUi, inserts with a
                // current handle.
                sqLiteDbObj = SQLiteHelper.getInstance().getWritableDatabase();
                Logger.wrtOnFil("USBBroadcastReceiver", "Receiving   " + packet + " pkt size : " + packet.length() + "\n\n", DateFormat.getDateTimeInstance().format(new Date()));
                if (packet.length() == 6 && (!packet.contains("{") && !packet.contains("}"))) {
                    // update on UI
                    updateOnUi(packet);
                } else if (packet.length() == 8 && (!packet.contains("{") || !packet.contains("}"))
                        && packet.contains("~") && packet.contains("^")) {
                    // Snder Packak Status received
                    updateOnUi(packet);
                } else {
                    if (packet.length() != 0) {
                        // A chunk holding a sid 9000 object that is not preceded by a comma starts
                        // a new message, so any partial text in buffer is dropped.
                        if(packet.contains("{\"sid\":\"9000\"") && !packet.contains(",{\"sid\":\"9000\"")){
                            buffer = new StringBuffer(2048);
                        }
                        // Chunks longer than 64 characters or not valid JSON alone are
                        // accumulated, while shorter valid JSON is delivered directly; a
                        // 40-character valid object goes straight out, but two 80-character halves
                        // of one object are joined before delivery.
                        if (packet.length() > 64 || !JsonUtil.isJSONValid(packet)) {
                            buffer.append(packet);
                            // A buffer wrapped in {{ and }} is delivered even if it does not
                            // parse; otherwise delivery waits until the whole buffer is valid
                            // JSON.
                            if (buffer.toString().startsWith("{{") && buffer.toString().endsWith("}}")) {
                                updateOnUi(buffer.toString());
                                buffer = new StringBuffer(2048);
                            } else if (JsonUtil.isJSONValid(buffer.toString())) {
                                updateOnUi(buffer.toString());
                                buffer = new StringBuffer(2048);
                            }
                        } else {
                            // update on UI
                            updateOnUi(packet);
                            buffer = new StringBuffer(2048);
                        }
                    }
                }
            } catch (Exception e) {
                // The chunk is dropped after printing, while buffer keeps whatever was appended
                // before the failure.
                e.printStackTrace();
            }
        }
    };

    /**
     * Re-checks the short packet shapes so 6- and 8-character packets reach listeners without
     * being stored; anything else is logged, saved as a Response row, then passed to every
     * registered IUpdateUiListener.
     */
    private void updateOnUi(String packet) {

        if (packet.length() == 6 && (!packet.contains("{") || !packet.contains("}"))) {
            for (final IUpdateUiListener listener : AquasmartApplication.getInstance().getUIListeners(IUpdateUiListener.class)) {
                listener.onPacketReceived(packet);
            }
        } else if (packet.length() == 8 && (!packet.contains("{") || !packet.contains("}"))
                && packet.contains("~") && packet.contains("^")) {
            // Snder Packak Status received
            for (final IUpdateUiListener listener : AquasmartApplication.getInstance().getUIListeners(IUpdateUiListener.class)) {
                listener.onPacketReceived(packet);
            }
        } else {

            Logger.wrtOnFil("USBBroadcastReceiver", "Receiving Complete packet" + packet + "\n\n", DateFormat.getDateTimeInstance().format(new Date()));
            writeResponseToCloud(packet);
            for (final IUpdateUiListener listener : AquasmartApplication.getInstance().getUIListeners(IUpdateUiListener.class)) {
                listener.onPacketReceived(packet);
            }
        }

    }

    /**
     * Saves the device reply with its cmd field as a Response row, using the sqLiteDbObj the read
     * callback set just before.
     */
    private void writeResponseToCloud(String dataFromDevice) {
        String cmd = Util.getJsonDataByField("cmd", dataFromDevice);
        Util.getJsonDataByField("data", dataFromDevice);

        SQLiteHelper.getInstance().insertPacketsInDB(sqLiteDbObj, dataFromDevice, "Response", Util.formatDate(new Date()), cmd);

    }

    /**
     * True only when attached, connected and permitted all hold; write uses it to choose the USB
     * path.
     */
    public static boolean isDeviceConnected() {
        boolean isUsbDeviceConnectedAndPermissionApproved = (deviceAttached && connectionCreated && permissionForConnection);
        return isUsbDeviceConnectedAndPermissionApproved;
    }

    /**
     * If a serial device can be created and opened, it is set to ConstantUtil.BAUD_RATE, 8 data
     * bits, 1 stop bit, no parity and no flow control before reads begin; any failure leaves
     * connectionCreated false.
     */
    public void initializePortBetweenSmartPhoneAndDeviceConnectedThroughOTG(UsbDevice deviceConnected, UsbDeviceConnection usbConnection) {
        // a port opened by an earlier attach or permission reply is closed before it is replaced
        if (usbSerialDevice != null) usbSerialDevice.close();
        usbSerialDevice = UsbSerialDevice.createUsbSerialDevice(deviceConnected, usbConnection);
        if (usbSerialDevice != null) {
            // Reset so partial text from a previous port cannot join data from the new one.
            buffer = new StringBuffer(2048);
            if (usbSerialDevice != null && usbSerialDevice.open()) {
                usbSerialDevice.setBaudRate(ConstantUtil.BAUD_RATE);
                usbSerialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
                usbSerialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
                usbSerialDevice.setParity(UsbSerialInterface.PARITY_NONE);
                usbSerialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                // From here on incoming data reaches usbReadCallback; startSyncing is raised only
                // after this succeeds.
                usbSerialDevice.read(usbReadCallback);
                connectionCreated = true;
                startSyncing = true;
            } else {
                connectionCreated = false;
            }
        } else {
            connectionCreated = false;
        }
    }

    /**
     * Returns true once a USB send is handed to a thread, not once the bytes are written; every
     * other path, the Wi-Fi one included, returns false.
     */
    public static boolean write(final String str) {
        boolean isWriteDone = true;
        if (Logger.isE4) {
            try {
                if (isDeviceConnected() && usbSerialDevice != null) {
                    // Sending and logging run on a new thread so the caller does not wait; each
                    // send is stored as a Request row with its cmd field.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            usbSerialDevice.write(str.getBytes());
                            sqLiteDbObj = SQLiteHelper.getInstance().getWritableDatabase();


                            String cmd = Util.getJsonDataByField("cmd", str);

                            SQLiteHelper.getInstance().insertPacketsInDB(sqLiteDbObj, str, "Request", Util.formatDate(new Date()), cmd);

                            Logger.wrtOnFil("USBBroadcastReceiver", "SendingDATA via USB  " + str + "\n\n", DateFormat.getDateTimeInstance().format(new Date()));
                        }
                    }).start();
                    return isWriteDone;
                } else {
                    // In the Logger.isE4 case without USB, the string goes to MyWifiReceiver when
                    // it has a connection; status packets with ~ and ^ and no full brace pair go
                    // with an empty cmd.
                    if (MyWifiReceiver.connectionCreated) {
                        String cmd = "";
                        if (str.contains("~") && str.contains("^") && ((!str.contains("{")) || (!str.contains("}")))) {
                            // Snder Packak Status received
                        } else {
                            cmd = Util.getJsonDataByField("cmd", str);
                        }
                        MyWifiReceiver.write(str, cmd);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            try {
                // Both cases return false; an exception from getConnectionType is printed and the
                // method ends at the final return false.
                switch (ConnectionManager.get_instance().getConnectionType()) {
                    case 0:
                        return false;
                    default:
                        return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Without the E4 flag there is no Wi-Fi fallback, so when USB is not ready the
                // result is false.
                if (isDeviceConnected() && usbSerialDevice != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            usbSerialDevice.write(str.getBytes());
                            sqLiteDbObj = SQLiteHelper.getInstance().getWritableDatabase();

                            String cmd = Util.getJsonDataByField("cmd", str);

                            SQLiteHelper.getInstance().insertPacketsInDB(sqLiteDbObj, str, "Request", Util.formatDate(new Date()), cmd);

                            Logger.wrtOnFil("USBBroadcastReceiver", "SendingDATA via USB  " + str + "\n\n", DateFormat.getDateTimeInstance().format(new Date()));

                        }
                    }).start();
                    return isWriteDone;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            try {
                switch (ConnectionManager.get_instance().getConnectionType()) {
                    case 0:
                        return false;
                    default:
                        return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    /**
     * For a device already plugged in, where no attach broadcast arrives: the first listed device
     * is marked attached and permission is requested, and the port opens only when the reply
     * reaches onReceive.
     */
    public static void initiateAlreadyConnectedDevice(Context contextApp) {
        context = contextApp;

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Returns without touching the device fields when there is no manager or no device.
        if (usbManager == null || usbManager.getDeviceList().size() == 0)
            return;
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        if (usbDevices.size() == 0)
            return;
        // only the first attached device is used
        Iterator<Map.Entry<String, UsbDevice>> iterator = usbDevices.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<String, UsbDevice> entry = iterator.next();
            deviceAttached = true;
            usbDevice = entry.getValue();
            // Uses the same flag-to-action mapping as onReceive so the reply matches its
            // permission branch; activePackage is not set here.
            intentRequestPermission = null;
            if (Logger.isE4 && !Logger.isE3) {
                intentRequestPermission = context.getString(R.string.usb_permissionE4);
            } else if (!Logger.isE4 && !Logger.isE3) {
                intentRequestPermission = context.getString(R.string.usb_permissionE2);
            } else if (Logger.isE3 && !Logger.isE4) {
                intentRequestPermission = context.getString(R.string.usb_permissionE3Usb);
            } else if (Logger.isE3 && Logger.isE4) {
                intentRequestPermission = context.getString(R.string.usb_permissionE3Wifi);
            }

            PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(intentRequestPermission), 0);
            usbManager.requestPermission(usbDevice, mPendingIntent);
            // Raised when permission is requested, before any port is open, unlike the port setup,
            // which raises it only after opening.
            startSyncing = true;
        }
    }

}
