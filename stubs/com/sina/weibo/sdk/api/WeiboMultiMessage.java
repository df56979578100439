/*
 * 替代件（stand-in）：新浪微博SDK（com.sina.weibo.sdk）的 分享消息。仓库中的官方SDK需要Android原生库并登录微博服务器，
 * 无法在JVM上运行；这里只实现 GShare 调用的成员。不是新浪的代码。
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public WebpageObject mediaObject;
    public VideoSourceObject videoSourceObject;
}
