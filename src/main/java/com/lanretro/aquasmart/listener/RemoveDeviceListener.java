/*
 * UI listener callback asked to remove the device given by name.
 */
package com.lanretro.aquasmart.listener;

public interface RemoveDeviceListener extends BaseUIListener {
    void onRemoveDevice(String name);
}
