package com.example.wifi.Network;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One host found on the Wi-Fi subnet: its address, its name and its MAC from the ARP table.
 * Names and MAC are "" when unknown, never null.
 */
public class HostBean implements Parcelable {

    public String ipAddress = "";
    public String hostname = "";
    public String hardwareAddress = "";

    public HostBean() {
    }

    protected HostBean(Parcel in) {
        ipAddress = in.readString();
        hostname = in.readString();
        hardwareAddress = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ipAddress);
        dest.writeString(hostname);
        dest.writeString(hardwareAddress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HostBean> CREATOR = new Creator<HostBean>() {
        @Override
        public HostBean createFromParcel(Parcel in) {
            return new HostBean(in);
        }

        @Override
        public HostBean[] newArray(int size) {
            return new HostBean[size];
        }
    };

    @Override
    public String toString() {
        return ipAddress + "  " + hostname + "  " + hardwareAddress;
    }
}
