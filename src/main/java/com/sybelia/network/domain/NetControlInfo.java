/*
 * Per-package network control record that extends TrafficInfo2. It holds block counts, status,
 * timing fields and background mobile data counters, and passes between components as a
 * Parcelable. The constructor taking id through desc fills the private fields, while label, the
 * time fields, the flags, level and priority are public and set directly. writeToParcel and the
 * Parcel constructor must use the same field order. Fields they skip, such as id, pre_blockcount,
 * useTime and the mobile counters, come back as their declared defaults, null or zero. listAsMap
 * indexes a list by package name, and the two comparators sort largest value first.
 */
package com.sybelia.network.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.sybelia.network.beans.TrafficInfo2;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetControlInfo extends TrafficInfo2 implements Parcelable {
    /**
     * Not written to the parcel, so a copy made through CREATOR has a null id.
     */
    private Long id;
    /*包名*/
    private String pkgname;
    /*控制类型*/
    private int controltype = 0;
    /*控制过程拦截次数*/
    private int blockcount = 0;
    /*上一次结束拦截的次数*/
    private Integer pre_blockcount = 0;
    /*状态*/
    private String status;

    public String label;

    public long firstSeen;

    public String note;

    public long startTime;

    public long blockTime;

    public long endTime;

    public long lastTime;

    /**
     * Private with no accessor here; only the parcel methods read and write it.
     */
    private long totalTime;

    public boolean enabled;

    public boolean notify;

    public int level;

    public int priority;

    /*当前拦截开始时间*/
    private Long preBlockStart;
    /*总计后台流量*/
    private Long mobileBgTotal = 0L;
    /*记录一次拦截开始之前的流量*/
    private Long mobileBgStart = 0L;
    /*记录这一次拦截结束前的后台流量*/
    private Long mobileBgEnd = 0L;
    private String desc;
    /*拦截总时间*/
    private Long blockTimeTotal;
    /*总计使用时间*/
    private Long useTime;

    public boolean flagged = false;
    /**
     * Carried through the parcel, unlike the boxed counters above.
     */
    private float score = 0;

    @SuppressWarnings("unused")
    public NetControlInfo() {
        super();
    }

    /**
     * Stores the boxed arguments as given, so null values stay null and are seen by the getters
     * below.
     */
    public NetControlInfo(Long id, String pkgname, int controltype, int blockcount, Integer pre_blockcount,String status,Long useTime,Long blockTimeTotal,Long preBlockStart, Long mobileBgTotal, Long mobileBgStart, Long mobileBgEnd ,String desc) {
        super();

        this.id = id;
        this.pkgname = pkgname;
        this.controltype = controltype;
        this.blockcount = blockcount;
        this.pre_blockcount = pre_blockcount;
        this.status = status;
        this.useTime = useTime;
        this.blockTimeTotal = blockTimeTotal;
        this.preBlockStart = preBlockStart;
        this.mobileBgTotal = mobileBgTotal;
        this.mobileBgStart = mobileBgStart;
        this.mobileBgEnd = mobileBgEnd;
        this.desc = desc;

    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPkgname() {
        return this.pkgname;
    }

    public void setPkgname(String pkgname) {
        this.pkgname = pkgname;
    }

    public int getControltype() {
        return this.controltype;
    }

    public void setControltype(int controltype) {
        this.controltype = controltype;
    }

    public int getBlockcount() {
        return this.blockcount;
    }

    public void setBlockcount(int blockcount) {
        this.blockcount = blockcount;
    }

    public Integer getPre_blockcount() {
        return this.pre_blockcount;
    }
    public void setPre_blockcount(Integer pre_blockcount) {
        this.pre_blockcount = pre_blockcount;
    }
    public String getStatus() {
        return this.status;
    }
    /**
     * These three return null when the value was never set; the no-argument and Parcel
     * constructors leave useTime, blockTimeTotal and preBlockStart null.
     */
    public Long getUse_time(){return useTime;}
    public Long getBlock_time(){return  blockTimeTotal;}
    public Long getPre_block_start(){return  preBlockStart;}
    public Long getBg_mobile_data_total(){
        return  mobileBgTotal;
    }
    public void setBg_mobile_data_total(Long bg_mobile_data_total){
        this.mobileBgTotal = bg_mobile_data_total;
    }

    public Long getBg_mobile_data_start(){
        return  mobileBgStart;
    }

    public void setBg_mobile_data_start(Long bg_mobile_data_start){
        this.mobileBgStart = bg_mobile_data_start;
    }
    public Long getBg_mobile_data_end(){
        return  mobileBgEnd;
    }

    public void setBg_mobile_data_end(Long bg_mobile_data_end){
        this.mobileBgEnd = bg_mobile_data_end;
    }
    public String getDesc() {
        return desc;
    }
    public void setScore(float score) {
        this.score = score;
    }

    public float getScore() { return score; }


    /**
     * Unboxes mobileBgTotal, so it throws NullPointerException if the total was set to null
     * through the setter or the full constructor.
     */
    public long getMbileBg(){
        return  mobileBgTotal;
    }
    // 构建包名和新建网络应用对象之间映射的hashMap
    public static Map<String, NetControlInfo> listAsMap(List<NetControlInfo> items) {
        Map<String, NetControlInfo> packageMap;
        // A null list gives an empty map. When two items share a package name, the later one in
        // the list wins, and a null package name becomes an ordinary HashMap key.
        if(items != null) {
            packageMap = new HashMap(items.size());

            for(int i = 0; i < items.size(); ++i) {
                NetControlInfo item = items.get(i);
                packageMap.put(item.getPkgname(), item);
            }
        } else {
            packageMap = new HashMap(0);
        }
        return packageMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format that the Parcel constructor reads back. Each boolean is
        // one byte, 1 or 0.
        dest.writeString(this.pkgname);
        dest.writeInt(this.controltype);
        dest.writeInt(this.blockcount);
        dest.writeString(this.status);
        dest.writeString(this.desc);
        dest.writeString(this.label);
        dest.writeLong(this.firstSeen);
        dest.writeString(this.note);
        dest.writeLong(this.startTime);
        dest.writeLong(this.blockTime);
        dest.writeLong(this.endTime);
        dest.writeLong(this.lastTime);
        dest.writeLong(this.totalTime);
        dest.writeByte((byte)(this.enabled ? 1 : 0));
        dest.writeByte((byte)(this.flagged ? 1 : 0));
        dest.writeFloat(this.score);
        dest.writeByte((byte)(this.notify ? 1 : 0));
        dest.writeInt(this.level);
        dest.writeInt(this.priority);
    }

    /**
     * Reads fields in exactly the order they were written; a new field needs its write and its
     * read at the same position in both methods.
     */
    protected NetControlInfo(Parcel in) {
        this.pkgname = in.readString();
        this.controltype = in.readInt();
        this.blockcount = in.readInt();
        this.status = in.readString();
        this.desc = in.readString();
        this.label = in.readString();
        this.firstSeen = in.readLong();
        this.note = in.readString();
        this.startTime = in.readLong();
        this.blockTime = in.readLong();
        this.endTime = in.readLong();
        this.lastTime = in.readLong();
        this.totalTime = in.readLong();
        this.enabled = in.readByte() != 0;
        this.flagged = in.readByte() != 0;
        this.score = in.readFloat();
        this.notify = in.readByte() != 0;
        this.level = in.readInt();
        this.priority = in.readInt();

    }

    public static final Parcelable.Creator<NetControlInfo> CREATOR = new Parcelable.Creator<NetControlInfo>() {
        @Override
        public final NetControlInfo createFromParcel(Parcel source) {
            return new NetControlInfo(source);
        }

        @Override
        public final NetControlInfo[] newArray(int size) {
            return new NetControlInfo[size];
        }
    };

    public static final Comparator<NetControlInfo> lastTimeComparator = new Comparator<NetControlInfo>() {
        @Override
        public final int compare(NetControlInfo a, NetControlInfo b) {
            // Sorts by lastTime, largest first: a.lastTime=100 and b.lastTime=300 give diff 200 >
            // 0, so the result is 1 and b comes first. Taking the sign, rather than casting diff
            // to int, keeps large differences from being cut short.
            long diff = b.lastTime - a.lastTime;
            return diff > 0L ? 1 : (diff == 0L ? 0 : -1);
        }
    };

    public static final Comparator<NetControlInfo> blockTimeComparator = new Comparator<NetControlInfo>() {
        @Override
        public final int compare(NetControlInfo a, NetControlInfo b) {
            // Uses the same descending rule as lastTimeComparator, applied to blockTime.
            long diff = b.blockTime - a.blockTime;
            return diff > 0L ? 1 : (diff == 0L ? 0 : -1);
        }
    };

}
