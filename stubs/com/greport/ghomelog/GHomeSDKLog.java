/*
 * 替代件（stand-in）：GHome 统计SDK（com.greport.ghomelog），制作方的SDK，没有包仓库提供。
 * 这里只把每个事件及其字段写到日志（tag 为 GHomeSDKLog），不上报。
 */
package com.greport.ghomelog;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

public class GHomeSDKLog {
    public static final String TAG = "GHomeSDKLog";

    public static void onEvent(Context context, String strEventID, Map<String, Object> mapParams) {
        Log.i(TAG, strEventID + " " + new JSONObject(mapParams));
    }
}
