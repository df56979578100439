/*
 * 替代件（stand-in）：新浪微博SDK（com.sina.weibo.sdk）的 FileProvider（交给 support 库的 FileProvider）。仓库中的官方SDK需要Android原生库并登录微博服务器，
 * 无法在JVM上运行；这里只实现 GShare 调用的成员。不是新浪的代码。
 */
package com.sina.weibo.sdk.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
    public static Uri getUriForFile(Context context, String strAuthority, File file) {
        return android.support.v4.content.FileProvider.getUriForFile(context, strAuthority, file);
    }
}
