/*
 * UI listener callbacks for station IP checks and lookups by SSID, and mobile data.
 */
package com.lanretro.aquasmart.listener;

public interface INetwork extends BaseUIListener {
    void checkStationIp(String ip,String ssid);
    void getStationIp(String ssid);
    void getMobileDataOn();
}
