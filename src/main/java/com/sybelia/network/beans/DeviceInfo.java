/*
 * Describes one device record: IP and MAC, NetBIOS and mDNS names, vendor, category, a remark,
 * connect rate, last connect time, the last record's day and type, and a read flag. Name lookups
 * prefer the NetBIOS name and fall back to the mDNS name. getFormatRecordDay turns the stored
 * yyyyMMdd day into today's label, MM/dd or yyyy/MM/dd relative to the current date.
 * getFormatLastConnectTime shows the connect time as HH:mm. All four formatters are shared static
 * instances.
 */
package com.sybelia.network.beans;

import android.content.Context;
import android.text.TextUtils;

import com.sybelia.network.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 闯入设备
 */
public final class DeviceInfo {
    private String ip;

    private String mac;

    private String netbiosName;

    private String mdnsName;

    private String vendor;

    private int category;

    /**
     * 备注
     */
    private String remark;

    /**
     * 连接速率
     */
    private int connectRate;

    /**
     * 最近连接时间 ms
     */
    private long lastConnectTime;

    /**
     * 上一次记录日期
     */
    private String recordDay;

    /**
     * 上一次记录类型
     */
    private int recordType;

    /**
     * 是否已读
     */
    private boolean read;

    /**
     * An empty or null NetBIOS name falls through to the mDNS name, which is returned as is even
     * when it is null or empty.
     */
    public final String getDisplayName() {
        if (!TextUtils.isEmpty(netbiosName)) {
            return netbiosName;
        }
        return mdnsName;
    }

    /**
     * Only devices whose vendor is exactly "Apple" (case-sensitive) get a custom category: the
     * first non-empty of the NetBIOS and mDNS names is passed to the utils
     * DeviceInfo.checkCategory. Any other vendor, a null vendor, or no usable name returns null.
     */
    public final String getCustomCategoryName() {
        String name = null;
        if (!TextUtils.isEmpty(netbiosName)) {
            name = netbiosName;
        } else if (!TextUtils.isEmpty(mdnsName)) {
            name = mdnsName;
        }
        if (name != null && vendor != null && vendor.equals("Apple")) {
            // The name is fully qualified because this bean shares the simple name DeviceInfo with
            // the utils class.
            return com.sybelia.network.utils.DeviceInfo.checkCategory(name);
        }
        return null;
    }

    public final String getIp() {
        return ip;
    }

    public final void setIp(String ip) {
        this.ip = ip;
    }

    public final boolean isRead() {
        return read;
    }

    public final void setRead(boolean read) {
        this.read = read;
    }

    public final String getRecordDay() {
        return recordDay;
    }

    public final void setRecordDay(String recordDay) {
        this.recordDay = recordDay;
    }

    public final int getRecordType() {
        return recordType;
    }

    public final void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public final int getConnectRate() {
        return connectRate;
    }

    public final void setConnectRate(int connectRate) {
        this.connectRate = connectRate;
    }

    public final long getLastConnectTime() {
        return lastConnectTime;
    }

    public final void setLastConnectTime(long lastConnectTime) {
        this.lastConnectTime = lastConnectTime;
    }

    public final String getMac() {
        return mac;
    }

    public final void setMac(String mac) {
        this.mac = mac;
    }

    public final void setNetbiosName(String netbiosName) {
        this.netbiosName = netbiosName;
    }

    public final String getVendor() {
        return vendor;
    }

    public final void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public final int getCategory() {
        return category;
    }

    public final void setCategory(int category) {
        this.category = category;
    }

    public final String getRemark() {
        return remark;
    }

    public final void setRemark(String remark) {
        this.remark = remark;
    }

    public final void setMdnsName(String mdnsName) {
        this.mdnsName = mdnsName;
    }

    /**
     * A recordDay from another year shows the full yyyy/MM/dd date. In the current year, the same
     * day-of-year shows the today string; any other day, earlier or later, shows MM/dd. For
     * example, a record on day 40 viewed on day 40 gives today, and viewed on day 41 gives MM/dd.
     * A string that fails to parse returns an empty string.
     */
    public final String getFormatRecordDay(Context mContext) {
        String result;
        try {
            Date day = dayFormatter.parse(recordDay);
            Calendar now = Calendar.getInstance();
            int nowYear = now.get(Calendar.YEAR);
            int nowDayOfYear = now.get(Calendar.DAY_OF_YEAR);
            Calendar item = Calendar.getInstance();
            item.setTime(day);
            if (item.get(Calendar.YEAR) != nowYear) {
                result = slashDateFormatter.format(day);
            } else {
                int itemNowDayOfYear = item.get(Calendar.DAY_OF_YEAR);
                // Comparing day-of-year values is only meaningful because the years were already
                // found equal, and only a zero gap counts as today.
                int period = nowDayOfYear - itemNowDayOfYear;
                if (period == 0) {
                    result = mContext.getString(R.string.today);
                } else {
                    result = shortDateFormatter.format(day);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * The value is read as epoch milliseconds, so the default of 0 prints the epoch's time of day
     * in the device zone, not an empty string.
     */
    public final String getFormatLastConnectTime() {
        return timeFormatter.format(new Date(lastConnectTime));
    }

    /**
     * Only dayFormatter pins Locale.US, so parsing the digit-only record day does not depend on
     * the device locale; the other three use the default locale.
     */
    public static final SimpleDateFormat dayFormatter = new SimpleDateFormat("yyyyMMdd", Locale.US);

    public static final SimpleDateFormat shortDateFormatter = new SimpleDateFormat("MM/dd");

    public static final SimpleDateFormat slashDateFormatter = new SimpleDateFormat("yyyy/MM/dd");

    public static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
}
