package com.b.a.priority;

/**
 * priority接口
 */
public interface PriorityListener {

    /**
     * 获取priority数据成功
     */
    void onPriorityLoaded();

    /**
     * 获取priority数据失败
     */
    void onPriorityError(int errorCode);
}
