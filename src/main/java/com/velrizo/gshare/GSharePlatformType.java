package com.velrizo.gshare;

/**
 * 分享平台。
 */
public enum GSharePlatformType {
    /**
     * 微信分享。
     */
    WEIXIN_PLATFORM,

    /**
     * 朋友圈分享。
     */
    WEIXIN_CIRCLE_PLATFORM,

    /**
     * qq分享。
     */
    QQ_PLATFORM,

    /**
     * qq空间分享。
     */
    QZONE_PLATFORM,

    /**
     * 微博分享。
     */
    SINA_WB_PLATFORM,

    /**
     * sdk内部选择分享平台。
     */
    SDK_CHOOSE_PLATFORM
}
