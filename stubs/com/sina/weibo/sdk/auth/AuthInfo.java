/*
 * 替代件（stand-in）：新浪微博SDK（com.sina.weibo.sdk）的 应用授权信息。仓库中的官方SDK需要Android原生库并登录微博服务器，
 * 无法在JVM上运行；这里只实现 GShare 调用的成员。不是新浪的代码。
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    private final String m_strAppKey;

    public AuthInfo(Context context, String strAppKey, String strRedirectUrl, String strScope) {
        // Only the app key is kept here, unlike the Weibo SDK's AuthInfo, which also keeps the
        // redirect URL and scope.
        m_strAppKey = strAppKey;
    }

    public String getAppKey() {
        return m_strAppKey;
    }
}
