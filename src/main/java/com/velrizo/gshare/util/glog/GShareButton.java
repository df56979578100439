/*
 * Platform buttons with id and display name; doShare writes them as button_id and button_name,
 * using PANEL for the SDK chooser.
 */
package com.velrizo.gshare.util.glog;

public enum GShareButton {
    // 微信好友
    WECHAT("gshare_button_wechat", "微信好友"),
    // 微信朋友圈
    WECHAT_CIRCLE("gshare_button_wechat_circle", "微信朋友圈"),
    // QQ好友
    QQ("gshare_button_qq", "QQ好友"),
    // QQ空间
    QZONE("gshare_button_qzone", "QQ空间"),
    // 新浪微博
    SINA("gshare_button_sina", "新浪微博"),
    // 分享面板
    PANEL("gshare_button_panel", "分享面板");

    GShareButton(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String id;
    public String name;
}
