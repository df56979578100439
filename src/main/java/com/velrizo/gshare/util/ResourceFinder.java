package com.velrizo.gshare.util;

import android.content.Context;

/**
 * 按名称在应用包中查找资源。
 */
public class ResourceFinder {

    /**
     * 按名称获取字符串资源。
     *
     * @param context 上下文
     * @param strName 字符串资源名称
     * @return 字符串，找不到时为空串
     */
    public static String getString(Context context, String strName) {
        int nResID = GShareBaseUtility.getResourceId(context, strName, "string", context.getPackageName());
        if (0 == nResID) {
            return "";
        }
        return context.getResources().getString(nResID);
    }

    /**
     * 按名称获取图片资源ID。
     *
     * @param context 上下文
     * @param strName 图片资源名称
     * @return 资源ID，找不到时为0
     */
    public static int getDrawableId(Context context, String strName) {
        return GShareBaseUtility.getResourceId(context, strName, "drawable", context.getPackageName());
    }
}
