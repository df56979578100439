/*
 * Share outcomes whose numeric code shareResult reports as api_return_code.
 */
package com.velrizo.gshare.util.glog;

/**
 * 分享结果
 */
public enum  GShareResult {
    // 成功
    SUCCESS(0),
    // 失败
    FAILED(-1),
    // 取消
    CANCEL(-2);

    GShareResult(int code) {
        this.code = code;
    }

    public int code;
}
