/*
 * Static helpers for device identity. They build a "brand model" display string, read the
 * telephony device ID and the OS release, and map a model string to a category label by keyword
 * matching.
 */
package com.sybelia.network.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public final class DeviceInfo {

	public static String getDeviceModel(){
		
		//获取手机型号格式：厂商品牌 型号
		String model = Build.MODEL;
		String phonebrand = Build.MANUFACTURER;
        // MANUFACTURER falls back to BRAND, and then to "UNKNOWN", only when the value is empty.
        if ( phonebrand != null && phonebrand.isEmpty() )
        {
        	phonebrand = Build.BRAND;
        	
        	if ( phonebrand != null && phonebrand.isEmpty() )
        	{
        		phonebrand = "UNKNOWN";
        	}
        }
        // A leading brand prefix is stripped case-insensitively, with or without a separator.
        // MANUFACTURER "Samsung" with MODEL "SAMSUNG-SM-G900" gives "Samsung SM-G900", and
        // "Google" with "Pixel 5" gives "Google Pixel 5".
        if ( model.toLowerCase().startsWith( phonebrand.toLowerCase() + " " ) 
        		|| model.toLowerCase().startsWith( phonebrand.toLowerCase() + "_" )
        		|| model.toLowerCase().startsWith( phonebrand.toLowerCase() + "-" ) )
            model = model.substring( phonebrand.length() + 1);
        else if ( model.toLowerCase().startsWith( phonebrand.toLowerCase() ) )
        	model = model.substring( phonebrand.length() );
        model = phonebrand + " " + model;
        return model;
		
	}
	
	public static String getIMEI(Context context){
		// Returns "" instead of null, both when there is no ID and when the telephony call throws.
		String imei = "";
		
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
			if(imei==null){
				imei = "";
			}
		} catch (Exception e) {
			
		}
		return imei;
	}
	
	public static String getOSVersion(){
		
		return Build.VERSION.RELEASE;
	}

	public static String checkCategory(String deviceModel){
		
		String deviceCategory = "";
		
		if(deviceModel!=null){
			// The order of checks matters. A model such as "iPad Pro" skips the MacBook branch
			// because it lacks "macbook" and ends as "iPad". A model that matches nothing returns
			// "".
			if(deviceModel.toLowerCase().contains("pro")&&deviceModel.toLowerCase().contains("macbook")){
				deviceCategory="MacBook-Pro";
			}else if(deviceModel.toLowerCase().contains("air")&&deviceModel.toLowerCase().contains("macbook")){
				deviceCategory="MacBook-Air";
			}else if(deviceModel.toLowerCase().contains("macmini")){
				deviceCategory="MacMini";
			}else if(deviceModel.toLowerCase().contains("imac")){
				deviceCategory="iMac";
			}else if(deviceModel.toLowerCase().contains("iphone")){
				deviceCategory="iPhone";
			}else if(deviceModel.toLowerCase().contains("ipad")){
				deviceCategory="iPad";
			}
		}
		
		return deviceCategory;
		
	}

}
