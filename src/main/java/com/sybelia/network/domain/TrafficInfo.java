/*
 * Per-app traffic record that keeps today's usage as 24 hourly values in hours and past days as up
 * to 31 daily values in days. Both use the pipe-separated format parsed by the inherited helpers.
 * The static methods total a record over a span of days, and some also spread each day's amount
 * into a caller-supplied list indexed by how many days back the amount is. Records cross component
 * boundaries as Parcelable, and listAsMap indexes a batch by package name.
 */
package com.sybelia.network.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrafficInfo extends PackedTrafficData implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pname);
        dest.writeLong(this.preTime);
        dest.writeLong(this.preValue);
        dest.writeInt(this.dotNum);
        dest.writeString(this.dots);
        dest.writeString(this.hours);
        dest.writeString(this.days);
    }

    public static final Parcelable.Creator<TrafficInfo> CREATOR = new Parcelable.Creator<TrafficInfo>() {
        @Override
        public TrafficInfo createFromParcel(Parcel source) {
            return new TrafficInfo(source);
        }

        @Override
        public TrafficInfo[] newArray(int size) {
            return new TrafficInfo[size];
        }
    };

    public TrafficInfo() {
    }

    public TrafficInfo(String pname){
        this.pname  = pname;
    }

    /**
     * @param hours     24小时作为一组的数据
     * @param days      按天的数据
     */
    public TrafficInfo(String pname,long preTime,long preValue,int dotNum,String dots,String hours,String days){
        this.pname  = pname;
        this.preTime = preTime;
        this.preValue = preValue;
        this.dotNum = dotNum;
        this.dots = dots;
        this.hours = hours;
        this.days = days;
    }

    protected TrafficInfo(Parcel in) {
        this.pname = in.readString();
        this.preTime = in.readLong();
        this.preValue = in.readLong();
        this.dotNum = in.readInt();
        this.dots = in.readString();
        this.hours = in.readString();
        this.days = in.readString();
    }

    private String pname;
    private long preTime;
    private long preValue;
    private int dotNum;
    private String dots;
    private String hours;
    private String days;

    public String getPname(){
        return pname;
    }
    public long getPreTime(){
        return preTime;
    }

    public void setPreTime(long preTime){
        this.preTime = preTime;
    }

    public long getPreValue(){
        return preValue;
    }
    public void setPreValue(long preValue){
        this.preValue = preValue;
    }

    public int getDotNum(){
        return dotNum;
    }

    public void setDotNum(int dotNum){
        this.dotNum = dotNum;
    }

    public String getDots() {
        return dots;
    }

    public void setDots(String dots) {
        this.dots = dots;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours){
        this.hours = hours;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days){
        this.days = days;
    }

    /**
     * 数据删除的时候，计算该APP hours 数据的总量
     */
    public static long dataForDeleteApp(TrafficInfo one){
        long ret = 0;

        // A null hours string parses to an empty list, giving 0; otherwise exactly 24 slots are
        // summed, with missing ones counting as 0.
        for(Long hour : dataAsList(one.getHours(),24)){
            ret+=hour;
        }

        return ret;
    }

    /**
     * 一个List转换为 Map
     */
    public static Map<String, TrafficInfo> listAsMap(List<TrafficInfo> records) {
        Map<String, TrafficInfo> ret = null;
        // A null list is treated as empty, so the caller always gets a map and never null.
        if (records == null) {
            records = new ArrayList<TrafficInfo>();
        }
        ret = new HashMap<String, TrafficInfo>(records.size());
        for (int i = 0; i < records.size(); i++) {
            TrafficInfo record = records.get(i);
            // Keys are package names, so a later record with the same pname replaces an earlier
            // one.
            ret.put(record.getPname(), record);
        }
        return ret;
    }

    /**
     * Totals today plus days - 1 previous days. All hourly slots count as today, and then the last
     * days - 1 entries of the 31-slot daily list are added, working back from the end. For days =
     * 3 that is the hour sum plus daysList[30] and daysList[29]. Any days <= 0 returns 0.
     */
    public static long getValueOfDay(TrafficInfo outGoing, int days) {
		long totalValue = 0;
		if(days > 0){// 今天以及过去的days -1 天以内的数据
			List<Long> hourDotsList = dataAsList(outGoing
					.getHours(), 24);
			for (Long value : hourDotsList) {
				totalValue += value;
			}
			days -=1;
			if(days > 0){
				List<Long> daysList = dataAsList(outGoing.getDays(), 31);
				int dayListSize = daysList.size();
				// Clamping keeps the backward index at 0 or above; a null days string gives size
				// 0, so nothing more is added.
				if(days > dayListSize)
					days = dayListSize;
				for(int i = 1 ; i <= days ; i++){
					totalValue +=daysList.get(dayListSize - i);
				}
			}
		}
		return totalValue;
	}

    /**
     * Gives the same total as the int overload with outOfDays.size() as the day count, but also
     * credits each day's amount into outOfDays: slot 0 gets today's hour sum and slot i gets the
     * value i days back. Every slot must already hold a number, because each one is read before it
     * is updated.
     */
    public static long getValueOfDay(TrafficInfo outGoing, List<Long> outOfDays){

        long totalValue = 0;
        if(outOfDays != null && outOfDays.size()>0){
            int days = outOfDays.size();
            List<Long> hourDotsList = dataAsList(outGoing
                    .getHours(), 24);
            for (Long value : hourDotsList) {
                totalValue += value;
            }
            // At this point totalValue holds only the hour sum, which is why it can be credited to
            // slot 0.
            outOfDays.set(0,outOfDays.get(0)+totalValue); // 对应第一个值

            days -= 1;
            if(days > 0){
                List<Long> daysList = dataAsList(outGoing.getDays(), 31);
                int dayListSize = daysList.size();
                if(days > dayListSize)
                    days = dayListSize;
                for (int i = 1 ; i <= days ; i++ ){
                    Long item = daysList.get(dayListSize - i);
                    totalValue += item;

                    int j = i ;
                    long value = outOfDays.get(j);
                    outOfDays.set(j, value + item);
                }
            }
        }

        return totalValue;
    }

    /**
     * Works like the list overload, but daily values land at slot start + i, while today's hour
     * sum still goes to slot 0. With seven slots and start 2, remainValue is 5: slot 0 gets today,
     * and daily entries 30 down to 27 go to slots 3 through 6, keeping every index below the list
     * size.
     */
    public static long getValueOfDayForDeleteApp(TrafficInfo outGoing, int start, List<Long> outOfDays){
        long totalValue = 0;
        int listSize = outOfDays.size();
        int remainValue = listSize - start;
        if(remainValue>0){
            // 先加今日的
            List<Long> hourDotsList = dataAsList(outGoing
                    .getHours(), 24);
            for (Long value : hourDotsList) {
                totalValue += value;
            }
            outOfDays.set(0,outOfDays.get(0)+totalValue); // 对应第一个值

            remainValue -= 1;// 少一天

            // 后面遍历
            if(remainValue > 0){
                List<Long> daysList = dataAsList(outGoing.getDays(), 31);
                int dayListSize = daysList.size();
                if(remainValue > dayListSize)
                    remainValue = dayListSize;
                for (int i = 1 ; i <= remainValue ; i++ ){
                    Long item = daysList.get(dayListSize - i);
                    totalValue += item;

                    int j = i + start;
                    long value = outOfDays.get(j);
                    outOfDays.set(j, value + item);
                }
            }
        }

        return totalValue;
    }


}
