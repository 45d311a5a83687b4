/*
 * Parcelable record of one package's traffic for one data type, extending PackedTrafficData. It
 * holds the previous sample's time and value, a dot count, and the string fields dots, hours and
 * days. listAsMap keys records by package name joined with data type. The nested ValueProvider
 * type pulls a long metric out of a NetControlInfo together with a dimensionality type, and the
 * public providers array holds one provider, which reads the background mobile total.
 */
package com.sybelia.network.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreenLockTrafficInfo extends PackedTrafficData implements Parcelable {
    //包名
    private String pname;
    //id
    private Long id;
    //应用流量类型
    private int dataType;
    //前一次记录的时间
    private long preTime;
    //前一次记录的流量
    private long preValue;
    //保存的点数
    private int dotNum;
    private String dots;
    private String hours;
    private String days;
    public ScreenLockTrafficInfo(){}

    /**
     * Takes id first, matching the order of the other constructors in this package, though the
     * fields are stored in a different order.
     */
    public ScreenLockTrafficInfo(Long id, String pname, int dataType, long preTime, long preValue, int dotNum, String dots, String hours, String days) {
        this.id = id;
        this.pname = pname;
        this.dataType = dataType;
        this.preTime = preTime;
        this.preValue = preValue;
        this.dotNum = dotNum;
        this.dots = dots;
        this.hours = hours;
        this.days = days;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPname() {
        return this.pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public int getDataType() {
        return this.dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public long getPreTime() {
        return this.preTime;
    }

    public void setPreTime(long preTime) {
        this.preTime = preTime;
    }

    public long getPreValue() {
        return this.preValue;
    }

    public void setPreValue(long preValue) {
        this.preValue = preValue;
    }

    public int getDotNum() {
        return this.dotNum;
    }

    public void setDotNum(int dotNum) {
        this.dotNum = dotNum;
    }

    public String getDots() {
        return this.dots;
    }

    public void setDots(String dots) {
        this.dots = dots;
    }

    public String getHours() {
        return this.hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public String getDays() {
        return this.days;
    }

    public void setDays(String days) {
        this.days = days;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id is not written, so an object rebuilt through CREATOR has a null id. This order must
        // match the Parcel constructor below.
        dest.writeString(this.pname);
        dest.writeInt(this.dataType);
        dest.writeLong(this.preTime);
        dest.writeLong(this.preValue);
        dest.writeInt(this.dotNum);
        dest.writeString(this.dots);
        dest.writeString(this.hours);
        dest.writeString(this.days);
    }

    protected ScreenLockTrafficInfo(Parcel in) {
        // Reads fields in the same order writeToParcel wrote them.
        this.pname = in.readString();
        this.dataType = in.readInt();
        this.preTime = in.readLong();
        this.preValue = in.readLong();
        this.dotNum = in.readInt();
        this.dots = in.readString();
        this.hours = in.readString();
        this.days = in.readString();
    }

    public static final Parcelable.Creator<ScreenLockTrafficInfo> CREATOR = new Parcelable.Creator<ScreenLockTrafficInfo>() {
        @Override
        public final ScreenLockTrafficInfo createFromParcel(Parcel source) {
            return new ScreenLockTrafficInfo(source);
        }

        @Override
        public final ScreenLockTrafficInfo[] newArray(int size) {
            return new ScreenLockTrafficInfo[size];
        }
    };

    public static Map<String, ScreenLockTrafficInfo> listAsMap(List<ScreenLockTrafficInfo> items) {
        // A null list throws here, unlike NetControlInfo.listAsMap. Keys are joined with no
        // separator: "a1" with type 2 and "a" with type 12 both give "a12", and for equal keys the
        // later item wins.
        Map<String, ScreenLockTrafficInfo> map = new HashMap(items.size());

        for(int i = 0; i < items.size(); ++i) {
            ScreenLockTrafficInfo info = items.get(i);
            map.put(info.getPname() + info.getDataType(), info);
        }

        return map;
    }

    private static final ValueProvider mobileBgProvider = new ValueProvider() {
        @Override
        public final long getValue(NetControlInfo info) {
            // Reads through getMbileBg, so an info whose background total is null throws here.
            return info.getMbileBg();
        }

        @Override
        public final int getDimensionalityType() {
            // Reports dimensionality type 1, which getType also returns because it delegates here.
            return 1;
        }
    };
    /**
     * A public static array shared by all callers; mobileBgProvider is its only element.
     */
    public static final ValueProvider[] providers = new ValueProvider[]{mobileBgProvider};


    /**
     * Abstract strategy that pulls one long metric out of a NetControlInfo. By default getType
     * returns the same value as getDimensionalityType.
     */
    public abstract static class ValueProvider {
        public abstract long getValue(NetControlInfo info);

        public abstract int getDimensionalityType();

        public int getType() {
            return this.getDimensionalityType();
        }
    }
}
