/*
 * 替代件（stand-in）：新浪微博SDK（com.sina.weibo.sdk）的 图片对象。仓库中的官方SDK需要Android原生库并登录微博服务器，
 * 无法在JVM上运行；这里只实现 GShare 调用的成员。不是新浪的代码。
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageObject {
    public byte[] imageData;

    /**
     * 将图片编码为JPEG数据。
     */
    public void setImageData(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
        imageData = outputStream.toByteArray();
    }
}
