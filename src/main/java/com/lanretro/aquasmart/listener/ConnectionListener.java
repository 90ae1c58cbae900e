/*
 * UI listener callbacks for no available connection and for true/false USB and Wi-Fi connect
 * status.
 */
package com.lanretro.aquasmart.listener;

public interface ConnectionListener extends BaseUIListener{
    public void onConnectionNotAvailable();
    public void onUsbConnectStatus(boolean isConnect);
    public void onWifiConnectStatus(boolean isConnect);
}
