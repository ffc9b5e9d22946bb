/*
 * Holds one Bluetooth LE scan hit: the Android BluetoothDevice, the raw scan record bytes, the
 * signal strength and a timestamp, plus an optional name override and an alias. It can be passed
 * between components as a Parcelable. Only device, scanRecord, rssi and timestamp are written to
 * the parcel, so deviceName and alias come back null on the rebuilt copy.
 */
package com.fennetix.ble_sdk.ble.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class BleDevice implements Parcelable{

    public BluetoothDevice device;
    public byte[] scanRecord;
    public int rssi;
    public long timestamp;
    public String deviceName = null;
    public String alias;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp){
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.timestamp = timestamp;
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them. Changing one side without
     * the other shifts every later field.
     */
    public BleDevice(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        scanRecord = in.createByteArray();
        rssi = in.readInt();
        timestamp = in.readLong();
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeByteArray(scanRecord);
        dest.writeInt(rssi);
        dest.writeLong(timestamp);
    }

    /**
     * A name set through setDeviceName is returned first. Otherwise the device is asked and its
     * result is cached, so a non-null result is looked up only once. Returns null when there is no
     * device.
     */
    public String getDeviceName() {
        if (deviceName != null) return  deviceName;
        if (device != null) {
            deviceName = device.getName();
            return device.getName();
        }
        return null;
    }

    public String getAddress() {
        if (device != null) {
            return device.getAddress();
        }
        return null;
    }

    /**
     * Like getAddress, but returns an empty string instead of null when there is no device.
     */
    public String getSafeAddress() {
        return device == null ? "" : device.getAddress();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setDeviceName(String name) {
        deviceName = name;
    }
}
