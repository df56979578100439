/*
 * Queries the package manager for a meta-data value from this app's own manifest, returned as
 * text, and for whether another package is installed. Missing context, key, package or entry gives
 * null or false instead of an exception.
 */
package com.velrizo.gshare.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 分享工具类。
 */
public class GShareUtils {

    /**
     * 读取应用清单中的 meta-data。
     *
     * @param context 上下文
     * @param strKey  meta-data 名称
     * @return meta-data 的值，不存在时为 null
     */
    public static String getMetaData(Context context, String strKey) {
        if (null == context || null == strKey) {
            return null;
        }

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // An absent key, missing meta-data and a key stored with a null value all end in null.
            if (null != appInfo && null != appInfo.metaData && appInfo.metaData.containsKey(strKey)) {
                // 纯数字的值（如QQ的APP ID）在清单中会被解析为数字
                Object objValue = appInfo.metaData.get(strKey);
                // toString turns a parsed number back into text, so an integer 123 becomes "123".
                return null == objValue ? null : objValue.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            GShareBaseUtility.doLogger("get meta data failed. Exception message is : " + e.getMessage());
        }
        return null;
    }

    /**
     * 判断某个应用是否已安装。
     *
     * @param context        上下文
     * @param strPackageName 应用包名
     * @return true 已安装
     */
    public static boolean isAvailable(Context context, String strPackageName) {
        if (null == context || null == strPackageName) {
            return false;
        }

        try {
            // Flag 0 requests only basic package info. An unknown package throws
            // NameNotFoundException, which is read as not installed.
            return null != context.getPackageManager().getPackageInfo(strPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
