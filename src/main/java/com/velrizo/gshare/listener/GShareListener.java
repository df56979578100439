package com.velrizo.gshare.listener;

import com.velrizo.gshare.GSharePlatformType;

/**
 * 分享事件侦听器。
 */
public interface GShareListener {

    /**
     * 打开相应分享平台时的回调。
     * @param sharePlatformType 分享平台类型，
     */
    void onOpen(GSharePlatformType sharePlatformType);

    /**
     * 分享完成的回调。
     * @param sharePlatformType 分享平台类型。
     */
    void onComplete(GSharePlatformType sharePlatformType);

    /**
     * 分享过程中出现错误的回调。
     * @param sharePlatformType 分享平台类型。
     * @param strErrMsg         错误信息。
     */
    void onError(GSharePlatformType sharePlatformType, String strErrMsg);

    /**
     * 分享取消的回调。
     * @param sharePlatformType 分享平台类型。
     */
    void onCancel(GSharePlatformType sharePlatformType);

}
