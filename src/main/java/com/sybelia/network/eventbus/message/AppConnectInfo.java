/*
 * Immutable value for an app's package name, label and connection count, plus a code. The
 * no-argument constructor leaves both strings empty and both numbers at zero.
 */
package com.sybelia.network.eventbus.message;

public final class AppConnectInfo {

  private String pName = "";
  private String appName = "";
  private int code = 0;
  private int connectCount = 0;

  public AppConnectInfo() {
  }

  public AppConnectInfo(int code, String packageName, String appName, int connectCount) {
    this.code = code;
    this.connectCount = connectCount;
    this.pName = packageName;
    this.appName = appName;
  }

  public final String getAppName() {
    return appName;
  }

  public final int getConnect_count() {
    return connectCount;
  }

  public final String getpName() {
    return pName;
  }
}
