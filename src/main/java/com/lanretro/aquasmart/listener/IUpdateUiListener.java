/*
 * UI listener receiving packet strings; AlarmReceiver only checks whether any are registered.
 */
package com.lanretro.aquasmart.listener;

public interface IUpdateUiListener extends BaseUIListener {

    void onPacketReceived(String packets);

}
