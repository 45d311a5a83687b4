/*
 * Value object for one network device found by a scan. It can be filled from a cursor row by
 * column position or passed between components as a Parcelable. The parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so the two must change together. Both
 * time fields hold epoch milliseconds and are shown through one shared English date pattern.
 */
package com.sybelia.network.database;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sybelia.network.utils.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceBean implements Parcelable {
    /**
     * Both time getters use this formatter, which applies the default time zone; in UTC, for
     * example, a timestamp of 0 formats as Jan 1, 1970 12:00 AM.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "MMM d, yyyy h:mm aa", Locale.ENGLISH);

    //mac
    public String mac = "";

    //ip
    public String ip = "";

    //第一次出现时间
    public long firstScanTime = 0;

    //最后一次扫描时间
    public long updateScanTime = 0;

    public int deviceType = 0;

    public int status = 0;

    public int scanState = 0;

    //是否在线
    public boolean online = false;

    //hostname
    public String hostname = "";

    //port_count
    public int portCount = 0;

    //ip_int
    public long ipInt = 0;

    //name
    public String name = "";

    //custom_category
    public String customCategory = "";

    //custom_name
    public String customName = "";

    //manufacturer
    public String manufacturer = "";

    //rank
    public int rank = 0;

    //category
    public String category = "";

    /**
     * Takes customCategory if it is non-empty, otherwise category. The result goes to
     * DeviceInfo.checkCategory only when manufacturer is exactly "Apple", which is a
     * case-sensitive match; in every other case null is returned. For example, an empty
     * customCategory with category "phone" and manufacturer "Apple" sends "phone" to
     * checkCategory.
     */
    public String getCustomCategoryName() {
        String category = null;
        if (!TextUtils.isEmpty(customCategory)) {
            category = this.customCategory;
        } else if (!TextUtils.isEmpty(this.category)) {
            category = this.category;
        }
        // Only Apple devices get a category name
        if (category != null && manufacturer != null && manufacturer.equals("Apple")) {
            return DeviceInfo.checkCategory(category);
        }

        return null;
    }

    public String getFirstScanTime() {
        Date date = new Date(firstScanTime);
        return dateFormat.format(date);
    }

    public String getUpdateScanTime() {
        Date date = new Date(updateScanTime);
        return dateFormat.format(date);
    }


    public DeviceBean() {}

    public DeviceBean(Cursor dbcs) {
        fill(dbcs);
    }

    /**
     * The cursor must already be on a row. Columns are read by fixed position, and positions 0, 3,
     * 10 and 11 are skipped, so the source query's column order has to match this layout exactly.
     */
    public void fill(Cursor cs) {
        if (cs != null) {
            mac = cs.getString(1);
            ip = cs.getString(2);
            firstScanTime = cs.getLong(4);
            updateScanTime = cs.getLong(5);
            deviceType = cs.getInt(6);
            status = cs.getInt(7);
            scanState = cs.getInt(8);
            online = cs.getInt(9) == 1;
            hostname = cs.getString(12);
            portCount = cs.getInt(13);
            ipInt = cs.getLong(14);
            name = cs.getString(15);
            customCategory = cs.getString(16);
            customName = cs.getString(17);
            manufacturer = cs.getString(18);
            rank = cs.getInt(19);
            category = cs.getString(20);
        } else {
            mac = "";
            ip = "";
            firstScanTime = 0;
            updateScanTime = 0;
            deviceType = 0;
            status = 0;
            scanState = 0;
            online = false;
            hostname = "";
            portCount = 0;
            ipInt = 0;
            name = "";
            customCategory = "";
            customName = "";
            manufacturer = "";
            rank = 0;
        }
    }

    protected DeviceBean(Parcel in) {
        mac = in.readString();
        ip = in.readString();
        firstScanTime = in.readLong();
        updateScanTime = in.readLong();
        deviceType = in.readInt();
        status = in.readInt();
        scanState = in.readInt();
        // online travels as a single byte: true is written as 1, and any non-zero byte reads back
        // as true.
        online = in.readByte() != 0;
        hostname = in.readString();
        portCount = in.readInt();
        ipInt = in.readLong();
        name = in.readString();
        customCategory = in.readString();
        customName = in.readString();
        manufacturer = in.readString();
        rank = in.readInt();
        category = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(ip);
        dest.writeLong(firstScanTime);
        dest.writeLong(updateScanTime);
        dest.writeInt(deviceType);
        dest.writeInt(status);
        dest.writeInt(scanState);
        dest.writeByte((byte) (online ? 1 : 0));
        dest.writeString(hostname);
        dest.writeInt(portCount);
        dest.writeLong(ipInt);
        dest.writeString(name);
        dest.writeString(customCategory);
        dest.writeString(customName);
        dest.writeString(manufacturer);
        dest.writeInt(rank);
        dest.writeString(category);
    }

    /**
     * The Parcelable mechanism looks up this static CREATOR to rebuild instances; newArray only
     * allocates an empty array of the requested size.
     */
    public static final Creator<DeviceBean> CREATOR = new Creator<DeviceBean>() {
        @Override
        public DeviceBean createFromParcel(Parcel in) {
            return new DeviceBean(in);
        }

        @Override
        public DeviceBean[] newArray(int size) {
            return new DeviceBean[size];
        }
    };
}
