/*
 * Carries one progress report of a LAN device scan, including two device maps, and can travel
 * between processes. The constructor turns the gateway int into text and copies the device map.
 * writeToParcel and the Parcel constructor handle the scalar fields directly and the two maps
 * through writeDeviceMap and readDeviceMap, which keep null maps and null entries distinct from
 * empty ones. The nested DeviceInfo holds one device's addresses and names, picks a display name,
 * and for Apple devices asks a name-based category lookup.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sybelia.network.manager.WifiHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 局域网设备扫描进度
 * <p>
 * One report of a LAN device scan. mode is 0 while the scan runs, -1 for the last report of a
 * finished scan and -2 for a cancelled one. onlineDevices holds every device seen so far (by MAC),
 * offlineDevices only those new or changed since the previous report (null in the last report).
 * label is the SSID, total the number of reports of the whole scan, online this report's number
 * and offline the scan's refresh id (37 for a refresh asked by the devices screen).
 */
public class EventScanWifiDeviceUpdate implements Parcelable {

    public int mode;
    /**
     * The gateway address as text, e.g. "192.168.1.1".
     */
    public String ipString;
    public HashMap<String, DeviceInfo> onlineDevices;
    public HashMap<String, DeviceInfo> offlineDevices;
    public String label;
    public int total;
    public int online;
    public int offline;

    /**
     * The device map is copied, because the scanner keeps adding to its own map while the
     * subscribers read this one; the batch map is a fresh map per report and is kept as given.
     */
    public EventScanWifiDeviceUpdate(int mode, int gateway, HashMap<String, DeviceInfo> onlineDevices,
                                     HashMap<String, DeviceInfo> offlineDevices, String label,
                                     int total, int online, int offline) {
        this.mode = mode;
        // Only the text form of the gateway is kept, so the int that was passed in cannot be
        // recovered from the event.
        this.ipString = WifiHelper.ipToString(gateway);
        // The copy is shallow: the DeviceInfo objects are shared with the caller's map, so later
        // changes to one device are visible through this event.
        this.onlineDevices = onlineDevices == null ? null : new HashMap<>(onlineDevices);
        // A null batch map stays null and is later written as size -1.
        this.offlineDevices = offlineDevices;
        this.label = label;
        this.total = total;
        this.online = online;
        this.offline = offline;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format. The Parcel constructor reads the same eight items
        // in the same order, and any mismatch would misread everything after it.
        dest.writeInt(this.mode);
        dest.writeString(this.ipString);
        writeDeviceMap(dest, this.onlineDevices, flags);
        writeDeviceMap(dest, this.offlineDevices, flags);
        dest.writeString(this.label);
        dest.writeInt(this.total);
        dest.writeInt(this.online);
        dest.writeInt(this.offline);
    }

    protected EventScanWifiDeviceUpdate(Parcel in) {
        this.mode = in.readInt();
        this.ipString = in.readString();
        this.onlineDevices = readDeviceMap(in);
        this.offlineDevices = readDeviceMap(in);
        this.label = in.readString();
        this.total = in.readInt();
        this.online = in.readInt();
        this.offline = in.readInt();
    }

    /**
     * A null map is written as size -1, so it reads back as null.
     */
    private static void writeDeviceMap(Parcel dest, HashMap<String, DeviceInfo> map, int flags) {
        if (map == null) {
            dest.writeInt(-1);
            return;
        }
        // Layout per map: the size, then for each entry the key, a 0/1 presence flag and, when 1,
        // the eleven DeviceInfo fields. For example, a map {"aa": device} writes 1, "aa", 1, then
        // the device fields.
        dest.writeInt(map.size());
        for (Map.Entry<String, DeviceInfo> entry : map.entrySet()) {
            dest.writeString(entry.getKey());
            DeviceInfo info = entry.getValue();
            // Null values are allowed in the map; a flag of 0 tells the reader that no device
            // fields follow for that key.
            dest.writeInt(info == null ? 0 : 1);
            if (info != null) {
                info.writeToParcel(dest, flags);
            }
        }
    }

    /**
     * Inverse of writeDeviceMap: reads a size, then that many groups of key, flag and optional
     * device.
     */
    private static HashMap<String, DeviceInfo> readDeviceMap(Parcel in) {
        int size = in.readInt();
        // Any negative size, not just -1, is taken as a null map.
        if (size < 0) {
            return null;
        }
        HashMap<String, DeviceInfo> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            // The flag must be read before deciding whether to consume device fields; skipping it
            // would shift every later read by one int.
            DeviceInfo info = in.readInt() != 0 ? DeviceInfo.CREATOR.createFromParcel(in) : null;
            map.put(key, info);
        }
        return map;
    }

    public static final Creator<EventScanWifiDeviceUpdate> CREATOR = new Creator<EventScanWifiDeviceUpdate>() {
        @Override
        public EventScanWifiDeviceUpdate createFromParcel(Parcel source) {
            return new EventScanWifiDeviceUpdate(source);
        }

        @Override
        public EventScanWifiDeviceUpdate[] newArray(int size) {
            return new EventScanWifiDeviceUpdate[size];
        }
    };

    /**
     * 局域网设备
     */
    public static class DeviceInfo implements Parcelable {
        public String ip;
        public String macAddress;
        /**
         * NetBIOS name; "My Device" for this phone.
         */
        public String nickname;
        /**
         * Name from reverse DNS.
         */
        public String hostname;
        /**
         * Name from mDNS.
         */
        public String hostName;
        /**
         * Last NetBIOS name (the workgroup).
         */
        public String model;
        /**
         * Compared with exactly "Apple" by getCustomCategoryName, so any other spelling or letter
         * case skips the category lookup.
         */
        public String vendor;
        /**
         * Category from DeviceInfoQuerier.deviceClassify: 1 own device, 2/3 Apple, 4 PC,
         * 5 Android, 6 router, 0 unknown.
         */
        public int status;
        /**
         * 1 for a device the user marked as known.
         */
        public int deviceType;
        /**
         * The user's remark.
         */
        public String extra;
        public long lastSeenTime;

        /**
         * Leaves every string null and every number 0 until the public fields are set.
         */
        public DeviceInfo() {
        }

        /**
         * Prefers the NetBIOS name, then the mDNS name, then the DNS host name; null if none.
         */
        public final String getDisplayName() {
            // Empty strings count as missing, so nickname "" with hostName "iPhone" gives
            // "iPhone". The last fallback returns hostname as is, which may itself be empty.
            if (!TextUtils.isEmpty(nickname)) {
                return nickname;
            }
            if (!TextUtils.isEmpty(hostName)) {
                return hostName;
            }
            return hostname;
        }

        /**
         * Only for devices whose vendor is exactly "Apple" and that have a name. Otherwise
         * returns null.
         */
        public final String getCustomCategoryName() {
            // Uses the same two names as getDisplayName but never the reverse-DNS hostname.
            String name = null;
            if (!TextUtils.isEmpty(nickname)) {
                name = nickname;
            } else if (!TextUtils.isEmpty(hostName)) {
                name = hostName;
            }
            if (name != null && vendor != null && vendor.equals("Apple")) {
                // Fully qualified because this nested class is also called DeviceInfo; the simple
                // name here would refer to this class, not the one in the utils package.
                return com.sybelia.network.utils.DeviceInfo.checkCategory(name);
            }
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Eleven values in a fixed order, which the Parcel constructor below reads back in the
            // same order. readDeviceMap depends on it consuming exactly what was written here to
            // find the next entry.
            dest.writeString(this.ip);
            dest.writeString(this.macAddress);
            dest.writeString(this.nickname);
            dest.writeString(this.hostname);
            dest.writeString(this.hostName);
            dest.writeString(this.model);
            dest.writeString(this.vendor);
            dest.writeInt(this.status);
            dest.writeInt(this.deviceType);
            dest.writeString(this.extra);
            dest.writeLong(this.lastSeenTime);
        }

        protected DeviceInfo(Parcel in) {
            this.ip = in.readString();
            this.macAddress = in.readString();
            this.nickname = in.readString();
            this.hostname = in.readString();
            this.hostName = in.readString();
            this.model = in.readString();
            this.vendor = in.readString();
            this.status = in.readInt();
            this.deviceType = in.readInt();
            this.extra = in.readString();
            this.lastSeenTime = in.readLong();
        }

        public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
            @Override
            public DeviceInfo createFromParcel(Parcel source) {
                return new DeviceInfo(source);
            }

            @Override
            public DeviceInfo[] newArray(int size) {
                return new DeviceInfo[size];
            }
        };
    }
}
