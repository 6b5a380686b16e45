/*
 * Stand-in for Samsung KNOX's com.sec.enterprise.knox.container.ContainerConfigurationPolicy.
 * Not the real SDK: values are kept in the container's StandInDevice.Space.settings as
 * "ContainerConfigurationPolicy.<name>"; defaults: external storage off, NFC and Bluetooth on.
 */
package com.sec.enterprise.knox.container;

import android.app.enterprise.StandInDevice;
import android.content.pm.Signature;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Nothing here acts on a real container the way KNOX does: the setters only store values, and the
 * signatures passed to addPackageToExternalStorageWhiteList and the Bundle options of enableNFC
 * and enableBluetooth go unused.
 */
public class ContainerConfigurationPolicy {

    private static final String WHITE_LIST = "ContainerConfigurationPolicy.externalStorageWhiteList";

    private final StandInDevice.Space space;

    ContainerConfigurationPolicy(StandInDevice.Space space) {
        this.space = space;
    }

    @SuppressWarnings("unchecked")
    private List<String> whiteList() {
        synchronized (space.settings) {
            List<String> list = (List<String>) space.settings.get(WHITE_LIST);
            if (list == null) {
                list = new ArrayList<String>();
                space.settings.put(WHITE_LIST, list);
            }
            return list;
        }
    }

    public boolean setUseSecureKeypad(boolean enable) { return space.set("ContainerConfigurationPolicy.setUseSecureKeypad", enable); }

    public boolean isExternalStorageEnabled() { return space.getBoolean("ContainerConfigurationPolicy.externalStorage", false); }
    public boolean enableExternalStorage(boolean enable) { return space.set("ContainerConfigurationPolicy.externalStorage", enable); }

    public List<String> getPackagesFromExternalStorageWhiteList() {
        List<String> list = whiteList();
        synchronized (list) {
            return new ArrayList<String>(list);
        }
    }

    public boolean addPackageToExternalStorageWhiteList(String pkg, Signature[] signatures) {
        List<String> list = whiteList();
        synchronized (list) {
            if (pkg == null) {
                return false;
            }
            if (!list.contains(pkg)) {
                list.add(pkg);
            }
            return true;
        }
    }

    public boolean removePackageFromExternalStorageWhiteList(String pkg) {
        List<String> list = whiteList();
        synchronized (list) {
            return list.remove(pkg);
        }
    }

    public boolean clearPackagesFromExternalStorageWhiteList() {
        List<String> list = whiteList();
        synchronized (list) {
            list.clear();
        }
        return true;
    }

    public boolean isNFCEnabled() { return space.getBoolean("ContainerConfigurationPolicy.nfc", true); }
    public boolean enableNFC(boolean enable, Bundle options) { return space.set("ContainerConfigurationPolicy.nfc", enable); }
    public boolean isBluetoothEnabled() { return space.getBoolean("ContainerConfigurationPolicy.bluetooth", true); }
    public boolean enableBluetooth(boolean enable, Bundle options) { return space.set("ContainerConfigurationPolicy.bluetooth", enable); }

    /** Recorded, not performed. */
    public boolean resetContainerPassword() {
        space.device.record("container resetContainerPassword");
        return true;
    }
}
