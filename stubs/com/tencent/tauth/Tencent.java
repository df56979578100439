/*
 * 替代件（stand-in）：QQ互联SDK（com.tencent.tauth）的 Tencent。没有包仓库提供该SDK，
 * 这里只实现 GShare 调用的成员：把分享参数交给QQ应用（com.tencent.mobileqq）并等待其结果，
 * 再把QQ的回答交给该次分享的监听。不是腾讯的代码。
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
    public static final String QQ_PACKAGE_NAME = "com.tencent.mobileqq";
    public static final String ACTION_SHARE = "com.tencent.tauth.action.SHARE";
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;

    // 交给QQ的参数与QQ的回答：回答为 RESULT_OK 时带 "result"，如 {"ret":0} 或 {"ret":-1,"msg":"..."}
    public static final String KEY_APP_ID = "appid";
    public static final String KEY_RESULT = "result";

    private static boolean sm_bIsPermissionGranted = false;
    // 等待QQ回答的分享，按请求码
    private static final Map<Integer, IUiListener> sm_mapShareListeners = new HashMap<>();

    private final String m_strAppID;

    private Tencent(String strAppID) {
        m_strAppID = strAppID;
    }

    /**
     * 用户是否已同意隐私政策，未同意时不能创建实例。
     */
    public static void setIsPermissionGranted(boolean bIsGranted) {
        sm_bIsPermissionGranted = bIsGranted;
    }

    /**
     * 创建实例；未同意隐私政策或APP ID为空时返回 null。
     */
    public static Tencent createInstance(String strAppID, Context context, String strAuthority) {
        // strAuthority is never used in this stub, while the QQ SDK takes it as the FileProvider
        // authority for sharing local files.
        if (!sm_bIsPermissionGranted || TextUtils.isEmpty(strAppID) || null == context) {
            return null;
        }
        return new Tencent(strAppID);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, REQUEST_QZONE_SHARE);
    }

    private void share(Activity activity, Bundle params, IUiListener listener, int nRequestCode) {
        Intent intent = new Intent(ACTION_SHARE);
        intent.setPackage(QQ_PACKAGE_NAME);
        intent.putExtras(params);
        intent.putExtra(KEY_APP_ID, m_strAppID);

        sm_mapShareListeners.put(nRequestCode, listener);
        activity.startActivityForResult(intent, nRequestCode);
    }

    /**
     * 处理QQ的回答，交给该次分享的监听（listener 不为 null 时交给 listener）。
     *
     * @return 是否是一次分享的回答
     */
    public static boolean onActivityResultData(int nRequestCode, int nResultCode, Intent data, IUiListener listener) {
        IUiListener shareListener = sm_mapShareListeners.remove(nRequestCode);
        if (null != listener) {
            shareListener = listener;
        }
        if (null == shareListener) {
            return false;
        }

        if (Activity.RESULT_OK != nResultCode) {
            shareListener.onCancel();
            return true;
        }

        String strResult = null == data ? null : data.getStringExtra(KEY_RESULT);
        if (TextUtils.isEmpty(strResult)) {
            shareListener.onError(new UiError(-6, "QQ没有返回分享结果", null));
            return true;
        }

        try {
            JSONObject jsonResult = new JSONObject(strResult);
            int nRet = jsonResult.optInt("ret", -1);
            if (0 == nRet) {
                shareListener.onComplete(jsonResult);
            } else {
                shareListener.onError(new UiError(nRet, jsonResult.optString("msg"), strResult));
            }
        } catch (JSONException e) {
            shareListener.onError(new UiError(-4, "QQ返回的分享结果无法解析", strResult));
        }
        return true;
    }
}
