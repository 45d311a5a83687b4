/*
 * Parcelable that tells whether Wi-Fi should be scanned at high frequency, stored as one private
 * flag.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 更新Wi-Fi扫描频率
 */
public class EventWifiScanMode implements Parcelable {

  /**
   * Both constructors overwrite this default.
   */
  private boolean highFrequency = false;

  /**
   * Any non-zero byte means high frequency; writeToParcel writes 1 or 0.
   */
  protected EventWifiScanMode(Parcel in) {
    this.highFrequency = in.readByte() != 0;
  }

  public EventWifiScanMode(boolean highFrequency) {
    this.highFrequency = highFrequency;
  }

  /**
   * This is the only accessor; the flag cannot be changed after construction.
   */
  public boolean isHighFrequencyScanWifi() {
    return highFrequency;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByte((byte) (this.highFrequency ? 1 : 0));
  }

  public static final Parcelable.Creator<EventWifiScanMode> CREATOR = new Parcelable.Creator<EventWifiScanMode>() {
    @Override
    public EventWifiScanMode createFromParcel(Parcel source) {
      return new EventWifiScanMode(source);
    }

    @Override
    public EventWifiScanMode[] newArray(int size) {
      return new EventWifiScanMode[size];
    }
  };

}
