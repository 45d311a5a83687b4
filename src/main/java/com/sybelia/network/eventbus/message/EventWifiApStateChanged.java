/*
 * Parcelable carrying a single int hotspot state, written and read as one int.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * wifi热点状态改变
 */
public class EventWifiApStateChanged implements Parcelable {


  /**
   * Leaves state at 0.
   */
  public EventWifiApStateChanged() {
  }

  public EventWifiApStateChanged(int state) {
    this.state = state;
  }



  /**
   * The field's position has no effect: Java initializes fields before any constructor body runs,
   * so the constructor's assignment still wins.
   */
  public int state;

  public static final Creator<EventWifiApStateChanged>  CREATOR = new Creator<EventWifiApStateChanged>() {
    @Override
    public EventWifiApStateChanged createFromParcel(Parcel source) {
      return new EventWifiApStateChanged(source);
    }

    @Override
    public EventWifiApStateChanged[] newArray(int size) {
      return new EventWifiApStateChanged[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Read back by the Parcel constructor at the end of the class.
    dest.writeInt(this.state);
  }

  protected EventWifiApStateChanged(Parcel in) {
    this.state = in.readInt();
  }


}
