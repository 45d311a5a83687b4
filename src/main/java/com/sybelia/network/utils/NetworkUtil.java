/*
 * Answers questions about the device's connectivity through Android system services: the active
 * network type, whether the connection is mobile, the radio generation, the Wi-Fi SSID, a speed
 * estimate and whether a SIM is ready. The class keeps no state, and each method that takes a
 * Context gets its service again on every call, directly or through another method. isSimNormal
 * first checks the default TelephonyManager and then falls back to isDoubleSIM. That method reads
 * the state of each SIM slot through a chain of reflective attempts in getByReflect, and a thrown
 * exception moves it on to the next attempt.
 */
package com.sybelia.network.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Network Utility
 */
public final class NetworkUtil {

    /**
     * Returns the ConnectivityManager type constant of the active network, for example TYPE_WIFI,
     * or -1 when there is no active network.
     */
    public static int getNowNetType(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        return (info != null) ? info.getType() : -1;
    }

    /**
     * @return : 移动网络返回true,否则返回false;
     */
    public static boolean isMobile(Context context) {
        // Only TYPE_MOBILE counts. Wi-Fi and having no active network both give false.
        boolean isMobileNet = false;
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo curNetInfo = connManager.getActiveNetworkInfo();
        if (curNetInfo != null &&
                curNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            isMobileNet = true;
        }
        return isMobileNet;
    }

    /**
     * Any state other than SIM_STATE_READY leaves isSim false, and that includes states with no
     * case here, such as PIN_REQUIRED.
     */
    public static boolean isSimNormal(Context context) {
        boolean isSim = false;
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (tManager.getSimState()) {
            case TelephonyManager.SIM_STATE_ABSENT:
                // No SIM
                isSim = false;
                break;

            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                // Needs NSCK to unlock
                isSim = false;
                break;

            case TelephonyManager.SIM_STATE_NOT_READY:
                // SIM cannot be used
                isSim = false;
                break;

            case TelephonyManager.SIM_STATE_PERM_DISABLED:
                // Permanently disabled
                isSim = false;
                break;

            case TelephonyManager.SIM_STATE_UNKNOWN:
                // Unknown
                isSim = false;
                break;

            case TelephonyManager.SIM_STATE_READY:
                // Ready to use
                isSim = true;
                break;
        }

        // Fallback: a default slot that is not ready still counts when isDoubleSIM finds at least
        // one slot reporting "5". A result of 1 or 2 gives true.
        if (!isSim) {
            if (isDoubleSIM(context) != 0) {
                isSim = true;
            }
        }

        return isSim;
    }

    /**
     * Reads the radio type from TelephonyManager alone, not from ConnectivityManager. Any type not
     * listed, including NETWORK_TYPE_UNKNOWN and newer types, keeps the "Unknown" label.
     */
    public static String getNetworkType(Context mContext) {
        String netType = "Unknown";
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        switch (tm.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                netType = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                netType = "4G";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                netType = "2G";
                break;
            default:
                break;
        }
        return netType;
    }

    /**
     * True exactly when getNetworkType gives a generation label. Unlike isMobile, this follows the
     * cellular radio type and not the active connection.
     */
    public static boolean isMobile2(Context context) {
        String netType = getNetworkType(context);
        if (netType.equals("2G")) {
            return true;
        }
        if (netType.equals("3G")) {
            return true;
        }
        if (netType.equals("4G")) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when anything in the chain throws, for example a missing service or a null
     * SSID.
     */
    public static String getWifiSsid(Context context) {
        String ssId = null;

        try {
            WifiManager myWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            WifiInfo wifiInfo = myWifiManager.getConnectionInfo();
            String wifiSSID = wifiInfo.getSSID();
            // getSSID wraps the name in double quotes, and replace strips every quote. For example
            // "\"Home\"" becomes Home.
            ssId = wifiSSID.replace("\"", "");
        } catch (Exception e) {

        }

        return ssId;
    }

    /**
     * Wi-Fi always counts as fast. For mobile, the subtype decides. Any other type gives false.
     */
    public static boolean isConnectionFast(int type, int subType){
        if(type== ConnectivityManager.TYPE_WIFI){
            return true;
        }else if(type== ConnectivityManager.TYPE_MOBILE){
            switch(subType){
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false; // ~ 14-64 kbps
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return true; // ~ 400-1000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return true; // ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false; // ~ 100 kbps
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true; // ~ 2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true; // ~ 700-1700 kbps
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true; // ~ 1-23 Mbps
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true; // ~ 400-7000 kbps
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return true; // ~ 1-2 Mbps
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true; // ~ 5 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true; // ~ 10-20 Mbps
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false; // ~25 kbps
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true; // ~ 10+ Mbps
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Returns the number of ready SIM slots (2, 1 or 0) from the states read for slots 1 and 0.
     * Each try block runs only when every earlier one threw. For example, if slot 0 reads "5" and
     * slot 1 reads "1", the second test matches and the method returns 1.
     */
    public static int isDoubleSIM(Context context) {
        String simState1 = "";
        String simState2 = "";
        // Set only after both reads in one attempt succeed. An attempt that throws on its second
        // read may already have overwritten one state string.
        Boolean gotTheState = false;

        try {
            simState1 = getByReflect(context, true, false, 1,"getSimState");
            simState2 = getByReflect(context, true, false, 0,"getSimState");
            gotTheState = true;

        } catch (Exception ex) {
        }

        if (!gotTheState){
            try {
                // Second strategy: a long argument on the default TelephonyManager class.
                simState1 = getByReflect(context, false, true, 1, "getSimState");
                simState2 = getByReflect(context, false, true, 0, "getSimState");

                gotTheState = true;
            } catch (Exception e) {
            }
        }

        if (!gotTheState){
            try {
                // Third strategy: an int argument on the default class, calling tm directly.
                simState2 = getByReflect(context, true, true, 0, "getSimState");
                simState1 = getByReflect(context, true, true, 1, "getSimState");
                gotTheState = true;
            } catch (Exception e) {
            }
        }

        if (!gotTheState){
            try {
                // Fourth strategy: the same int call, but with the getSimStateGemini method name.
                simState2 = getByReflect(context, true, true, 0, "getSimStateGemini");
                simState1 = getByReflect(context, true, true, 1, "getSimStateGemini");
                gotTheState = true;
            } catch (Exception e) {
            }
        }

        if (!gotTheState){
            try {
                simState2 = getByReflect(context, true, false, 0, "getSimState");
                simState1 = getByReflect(context, true, false, 1, "getSimState");
                gotTheState = true;
            } catch (Exception e) {
            }
        }

        // "5" is the SIM_STATE_READY value
        if ((gotTheState == true) && (!simState2.isEmpty()) && (!simState1.isEmpty())
                && (simState2.equals("5")) && (simState1.equals("5"))) {
            return 2;

        } else if ((gotTheState == true) && (!simState2.isEmpty()) && (!simState1.isEmpty())
                && simState2.equals("5") || simState1.equals("5")) {
            return 1;

        } else {
            return 0;
        }
    }

    /**
     * Picks a class, makes its declared methods accessible, then looks up callSIM taking a single
     * int (isString_or true) or long (false) and invokes it for slot i. It returns the result's
     * toString, or "" when the result is null. Reflection failures are thrown to the caller, and
     * isDoubleSIM relies on that to try its next strategy.
     */
    public static String getByReflect(Context context, Boolean isString_or, Boolean isMsim, int i,
                                       String callSIM) throws Exception {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simState = "";
        // These are the various classes that we need to instantiate.
        Object telephonyObj = null;
        Class<?> telephonyClass = null;
        // This is the array we store the parameters in to pass to invoke for reflection.
        Class<?>[] argTypes = new Class<?>[1];

        if (isMsim) {
            // Use the normal Android Telephony class; calls go to the system service
            telephonyClass = Class.forName(tm.getClass().getName());
            telephonyObj = null;
        }
        else {
            // Use MSimTelephonyManager (Java-reflection only)
            telephonyClass = Class.forName("android.telephony.MSimTelephonyManager");
            // newInstance works only if the first public constructor takes a single argument that
            // accepts a Context. Otherwise it throws, and the caller moves on to another attempt.
            Constructor<?>[] ctors = telephonyClass.getConstructors();
            Constructor<?> ctor = ctors[0];
            telephonyObj = ctor.newInstance(context);
        }
        if (telephonyClass != null) {
            // Making the methods accessible lets getDeclaredMethod return non-public methods that
            // can be invoked without IllegalAccessException.
            Method[] methods = telephonyClass.getDeclaredMethods();
            for (int j = 0; j < methods.length; j++) {
                Method m = methods[j];
                m.setAccessible(true);
            }
        }
        // Logic for all Int-Argument method variants of this call
        if (isString_or) {
            argTypes[0] = int.class;
            Method getSimStateGemini = telephonyClass.getDeclaredMethod(callSIM, argTypes);
            Object[] param = new Object[1];
            param[0] = i;
            // The MSim class is invoked on the instance built above. The default class is invoked
            // on tm, because telephonyObj stays null in that branch.
            if (!isMsim) {
                Object holder = getSimStateGemini.invoke(telephonyObj, param);
                if (holder != null) simState = holder.toString();
            }
            if (isMsim) {
                Object holder = getSimStateGemini.invoke(tm, param);
                if (holder != null) simState = holder.toString();
            }
        } else {
            // Logic for all the long-arguement method variants of this call
            argTypes[0] = long.class;
            Method getSimStateGemini = telephonyClass.getDeclaredMethod(callSIM, argTypes);
            Object[] param = new Object[1];
            param[0] = i;
            // i is cast to long so it matches the long parameter. The receiver here is tm in both
            // class branches.
            Object holder = getSimStateGemini.invoke(tm, (long)i);
            if (holder != null) simState = holder.toString();
        }
        // Gives, for example, "5" when the method returns the Integer 5.
        return simState;
    }
}
