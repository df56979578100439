/*
 * Content categories with id and display name; doShare picks one from the media class, using
 * UNKNOWN when none matches.
 */
package com.velrizo.gshare.util.glog;

public enum GSharePage {
    // 文字
    TEXT("gshare_page_text", "文字"),
    // 图文
    PIC("gshare_page_pic", "图文"),
    // 音频
    AUDIO("gshare_page_audio", "音频"),
    // 视频
    VIDEO("gshare_page_video", "视频"),
    // 网页
    WEB("gshare_page_web", "网页"),
    // 未知
    UNKNOWN("gshare_page_unknown", "未知");

    GSharePage(String id, String name) {
        this.id = id;
        this.name = name;
    }
    public String id;
    public String name;
}
