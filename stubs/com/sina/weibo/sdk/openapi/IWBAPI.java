/*
 * 替代件（stand-in）：新浪微博SDK（com.sina.weibo.sdk）的 接口。仓库中的官方SDK需要Android原生库并登录微博服务器，
 * 无法在JVM上运行；这里只实现 GShare 调用的成员。不是新浪的代码。
 */
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;

public interface IWBAPI {
    void registerApp(Context context, AuthInfo authInfo, SdkListener listener);

    boolean isWBAppInstalled();

    void shareMessage(Activity activity, WeiboMultiMessage message, boolean bIsClientOnly);

    void doResultIntent(Intent data, WbShareCallback callback);
}
