package com.lanretro.aquasmart;

import android.app.Application;
import android.content.Intent;

import com.lanretro.aquasmart.listener.BaseUIListener;
import com.lanretro.aquasmart.service.VoiceService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The application: a registry of the screens' listeners by interface type, which the reader
 * threads walk while screens add and remove themselves, and the switch of the voice service.
 */
public class AquasmartApplication extends Application {

    private static AquasmartApplication instance;

    public String IOT_FIRMWARE_VERSION = "";

    private final ConcurrentHashMap<Class<?>, Set<BaseUIListener>> uiListeners = new ConcurrentHashMap<>();

    public static AquasmartApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Adding the same listener twice keeps one.
     */
    public <T extends BaseUIListener> void addUIListener(Class<T> type, T listener) {
        uiListeners.putIfAbsent(type, new CopyOnWriteArraySet<BaseUIListener>());
        uiListeners.get(type).add(listener);
    }

    public <T extends BaseUIListener> void removeUIListener(Class<T> type, T listener) {
        Set<BaseUIListener> listeners = uiListeners.get(type);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * A copy, so callers may iterate it while listeners come and go.
     */
    public <T extends BaseUIListener> Collection<T> getUIListeners(Class<T> type) {
        ArrayList<T> copy = new ArrayList<>();
        Set<BaseUIListener> listeners = uiListeners.get(type);
        if (listeners != null) {
            for (BaseUIListener listener : listeners) {
                copy.add(type.cast(listener));
            }
        }
        return copy;
    }

    public void startVoiceService() {
        startService(new Intent(this, VoiceService.class));
    }

    public void stopVoiceService() {
        stopService(new Intent(this, VoiceService.class));
    }
}
