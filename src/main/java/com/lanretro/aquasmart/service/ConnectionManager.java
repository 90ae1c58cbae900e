/*
 * Singleton that tracks whether USB and Wifi links are up and tells the UI which one is active.
 * Each setter stores its flag and then calls makeConnectionType. That method derives a single
 * connection type, preferring USB, and calls back every ConnectionListener that
 * AquasmartApplication returns. Callers change state only through the two setters, so the derived
 * type and the listeners never lag behind the flags.
 */
package com.lanretro.aquasmart.service;

import com.lanretro.aquasmart.AquasmartApplication;
import com.lanretro.aquasmart.listener.ConnectionListener;
import com.lanretro.aquasmart.utility.ConstantUtil;

/**
 * ConnectionManager: for notifying the UIs for the USB Connection Status
 */

public class ConnectionManager {

    /**
     * Created eagerly when the class loads, so get_instance never returns null and needs no lock.
     */
    private static ConnectionManager _instance = new ConnectionManager();
    // 0 = none, 1 = USB (preferred when both are connected), 2 = Wifi
    private int connectionType = 0;
    private boolean isConnectedUSB;
    private boolean isConnectedWifi;


    public static ConnectionManager get_instance() {
        return _instance;
    }

    /**
     * Returns the current connection type.
     */
    public int getConnectionType() {
        return connectionType;
    }

    /**
     * Example: USB true and Wifi true gives USB_TYPE, so listeners hear only
     * onUsbConnectStatus(true) and are not told Wifi is up. USB false and Wifi true gives
     * WIFI_TYPE.
     */
    private void makeConnectionType() {
        if (isConnectedUSB && isConnectedWifi)
            connectionType = ConstantUtil.USB_TYPE;
        else if (isConnectedUSB)
            connectionType = ConstantUtil.USB_TYPE;
        else if (isConnectedWifi)
            connectionType = ConstantUtil.WIFI_TYPE;
        else
            connectionType = 0;

        for (ConnectionListener listener : AquasmartApplication.getInstance().getUIListeners(ConnectionListener.class)) {
            // The case labels must be compile-time constants different from 0, or the switch will
            // not compile. Only case 0 reports both links down along with
            // onConnectionNotAvailable.
            switch (connectionType) {
                case 0:
                    listener.onConnectionNotAvailable();
                    listener.onUsbConnectStatus(false);
                    listener.onWifiConnectStatus(false);
                    break;
                case ConstantUtil.USB_TYPE:
                    listener.onUsbConnectStatus(true);
                    break;
                case ConstantUtil.WIFI_TYPE:
                    listener.onWifiConnectStatus(true);
                    break;
            }
        }
    }

    public boolean isConnectedUSB() {
        return isConnectedUSB;
    }

    /**
     * Listeners are notified on every call, even when the value has not changed.
     */
    public void setIsConnectedUSB(boolean isConnectedUSB) {
        this.isConnectedUSB = isConnectedUSB;
        makeConnectionType();
    }

    public boolean isConnectedWifi() {
        return isConnectedWifi;
    }

    public void setIsConnectedWifi(boolean isConnectedWifi) {
        // Like the USB setter, this recomputes the type at once, so a Wifi change while USB is up
        // still reports USB.
        this.isConnectedWifi = isConnectedWifi;
        makeConnectionType();
    }
}
