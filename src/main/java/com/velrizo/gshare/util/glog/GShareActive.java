/*
 * Activity types whose id strings GLogUtils reports as active_id in share events.
 */
package com.velrizo.gshare.util.glog;

/**
 * 活动类型
 */
public enum  GShareActive{
    // 分享sdk面板
    SHARE_SDK("gshare_active_share_sdk"),
    // 通过系统功能分享
    SHARE_SYS("gshare_active_share_sys"),
    // 分享结果
    SHARE_RESULT("gshare_active_result");

    GShareActive(String id) {
        this.id = id;
    }

    public String id;

}
