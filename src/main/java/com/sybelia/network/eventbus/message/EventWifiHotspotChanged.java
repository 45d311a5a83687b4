/*
 * Parcelable carrying a hotspot SSID and password as two strings.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 热点设置变化
 */
public class EventWifiHotspotChanged implements Parcelable {

  public String ssid;
  public String password;

  public EventWifiHotspotChanged(String ssid, String password) {
    this.ssid = ssid;
    this.password = password;
  }

  /**
   * A null SSID is written as an empty string, so an empty string read here is turned back into
   * null; an SSID that really was empty therefore also arrives as null. The password is read back
   * as written, including null.
   */
  protected EventWifiHotspotChanged(Parcel in) {
    this.ssid = in.readString();
    if (ssid.equals("")) {
      ssid = null;
    }
    this.password = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Mapping null to an empty string keeps the read side's equals call from ever seeing null.
    dest.writeString(this.ssid == null ? "" : this.ssid);
    dest.writeString(this.password);
  }


  public static final Creator<EventWifiHotspotChanged> CREATOR = new Creator<EventWifiHotspotChanged>() {
    @Override
    public EventWifiHotspotChanged createFromParcel(Parcel source) {
      return new EventWifiHotspotChanged(source);
    }

    @Override
    public EventWifiHotspotChanged[] newArray(int size) {
      return new EventWifiHotspotChanged[size];
    }
  };
}
