/*
 * Converts traffic series stored as pipe-separated numbers, such as "12|0|7", to and from lists of
 * longs. dataAsList parses a fixed number of slots and DataAsLong sums them. dataForDay and
 * dataForWeek read entries counted back from the newest end, and listAsData writes a list back in
 * the same format. Every method is static and shares no state.
 */
package com.sybelia.network.domain;

import java.util.ArrayList;
import java.util.List;

public class PackedTrafficData {



    /**
     * When data is non-null the result holds exactly total values, with missing or unparsable
     * slots padded as 0: "5|x" with total 3 gives [5, 0, 0]. A null data yields an empty list
     * rather than total zeros.
     */
    public static List<Long> dataAsList(String data,int total){

        List<Long> ret = new ArrayList<Long>(total);
        if(data!=null) {
            String[] s = data.split("\\|");
            for (int i = 0; i < total; i++) {
                if (s.length > i) {
                    try {
                        ret.add(Long.valueOf(s[i]));
                    } catch (Exception e) {
                        ret.add(0l);
                    }
                } else {
                    ret.add(0l);
                }
            }
        }
        return ret;
    }



    /**
     * 把long数据转换为单个long
     */
    public static long DataAsLong(String data,int total){
        long ret = 0;

        List<Long> lres = dataAsList(data,total);
        for(long l : lres){
            ret+=l;
        }

        return ret;
    }



    /**
     * Counts positions from the end: for "5|6|7", date 1 gives 7 and date 3 gives 5. Date 0 or any
     * other failed read is caught and returns 0.
     */
    public static long dataForDay ( String days , int date ){
        long ret = 0;
        if(date >=0 && date <=31){
            String[] vals = days.split("\\|");
            if (vals != null && vals.length >= date) {
                try {
                    ret = Long.valueOf(vals[vals.length - date]);
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }




    public static List<Long> dataForWeek(String weekData,int limit){
        List<Long> ret = new ArrayList<Long>();

        String [] s = weekData.split("\\|");
        int top = s.length;
        for(int i = top-1 ; i > top-limit ; i--){
            if (s.length >= i) {
                try {
                    ret.add(Long.valueOf(s[i]));
                } catch (Exception e) {
                    ret.add(0l);
                }
            } else {
                ret.add(0l);
            }
        }

        return ret;
    }

    /**
     * Produces the format dataAsList reads: [1, 2, 3] becomes "1|2|3", with no trailing separator.
     */
    public static String listAsData(List<Long> list ){
        StringBuilder sb = new StringBuilder(list.size()*8);
        for(int i = 0 ; i< list.size()  ; i++){
            sb.append(list.get(i));
            if(i < list.size() - 1) {
                sb.append("|");
            }
        }
        return sb.toString();
    }


}
