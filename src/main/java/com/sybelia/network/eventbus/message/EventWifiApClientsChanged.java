/*
 * Parcelable carrying the number of clients connected to the Wi-Fi hotspot, sent as a single int.
 */
package com.sybelia.network.eventbus.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wi-Fi热点中设备接入发生变化
 */
public class EventWifiApClientsChanged implements Parcelable {

  /**
   * 连接Wi-Fi热点的终端数量
   */
  public int clientCount;


  /**
   * Leaves clientCount at 0.
   */
  public EventWifiApClientsChanged() {
  }

  public EventWifiApClientsChanged(int clientCount) {
    this.clientCount = clientCount;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This is the only value written; the Parcel constructor reads it back with readInt.
    dest.writeInt(this.clientCount);
  }

  protected EventWifiApClientsChanged(Parcel in) {
    this.clientCount = in.readInt();
  }

  /**
   * newArray is declared before createFromParcel; the order of the two methods has no effect.
   */
  public static final Creator<EventWifiApClientsChanged> CREATOR = new Creator<EventWifiApClientsChanged>() {
    @Override
    public EventWifiApClientsChanged[] newArray(int size) {
      return new EventWifiApClientsChanged[size];
    }

    @Override
    public EventWifiApClientsChanged createFromParcel(Parcel source) {
      return new EventWifiApClientsChanged(source);
    }

  };
}
