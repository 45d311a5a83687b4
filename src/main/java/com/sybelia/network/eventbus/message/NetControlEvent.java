/*
 * Event wrapping a list of NetControlInfo entries; setAppInfo stores the list as given and returns
 * this for chaining.
 */
package com.sybelia.network.eventbus.message;

import com.sybelia.network.domain.NetControlInfo;

import java.util.List;

/**
 * 应用联网控制信息
 */
public final class NetControlEvent {
    public List<NetControlInfo> netControls;

    public final NetControlEvent setAppInfo(List<NetControlInfo> netControls) {
        this.netControls = netControls;
        return this;
    }
}
