package com.lanretro.aquasmart.listener;

public interface INetwork extends BaseUIListener {
    void checkStationIp(String ip,String mac);
    void getStationIp(String mac);
    void getMobileDataOn();
}
