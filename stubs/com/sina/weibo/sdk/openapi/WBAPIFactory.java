/*
 * 替代件（stand-in）：新浪微博SDK（com.sina.weibo.sdk）的 WBAPIFactory 及其 IWBAPI 实现。仓库中的官方SDK
 * 需要Android原生库并登录微博服务器，无法在JVM上运行；这里的注册只在本地检查APP KEY，分享把消息交给
 * 微博应用（com.sina.weibo）并等待其结果。不是新浪的代码。
 */
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

public class WBAPIFactory {
    public static final String WEIBO_PACKAGE_NAME = "com.sina.weibo";
    public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.SHARE";
    public static final int REQUEST_CODE_SHARE = 0x5B0;

    // 交给微博的消息字段
    public static final String EXTRA_APP_KEY = "wb_app_key";
    public static final String EXTRA_TEXT = "wb_text";
    public static final String EXTRA_IMAGE_DATA = "wb_image_data";
    public static final String EXTRA_WEB_IDENTIFY = "wb_web_identify";
    public static final String EXTRA_WEB_TITLE = "wb_web_title";
    public static final String EXTRA_WEB_DESCRIPTION = "wb_web_description";
    public static final String EXTRA_WEB_THUMB = "wb_web_thumb";
    public static final String EXTRA_WEB_URL = "wb_web_url";
    public static final String EXTRA_WEB_DEFAULT_TEXT = "wb_web_default_text";
    public static final String EXTRA_VIDEO_URI = "wb_video_uri";

    // 微博的回答：结果码 0 成功、1 取消、其它失败
    public static final String EXTRA_RESULT_CODE = "wb_result_code";
    public static final String EXTRA_RESULT_MESSAGE = "wb_result_message";
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_CANCEL = 1;

    public static IWBAPI createWBAPI(Context context) {
        return new WBAPIImpl(context);
    }

    private static class WBAPIImpl implements IWBAPI {
        private static AuthInfo sm_authInfo = null;
        // 正在等待微博回答的分享
        private static WBAPIImpl sm_shareInProgress = null;

        private final Context m_context;

        WBAPIImpl(Context context) {
            m_context = context;
        }

        @Override
        public void registerApp(Context context, AuthInfo authInfo, SdkListener listener) {
            if (null == authInfo || TextUtils.isEmpty(authInfo.getAppKey())) {
                listener.onInitFailure(new IllegalArgumentException("weibo app key is empty"));
                return;
            }
            sm_authInfo = authInfo;
            listener.onInitSuccess();
        }

        @Override
        public boolean isWBAppInstalled() {
            try {
                return null != m_context.getPackageManager().getPackageInfo(WEIBO_PACKAGE_NAME, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public void shareMessage(Activity activity, WeiboMultiMessage message, boolean bIsClientOnly) {
            // bIsClientOnly is ignored here, and the intent always targets the Weibo app, whereas
            // the Weibo SDK can fall back to web sharing when the flag is false; if the app is
            // absent, startActivityForResult throws ActivityNotFoundException.
            Intent intent = new Intent(ACTION_SHARE);
            intent.setPackage(WEIBO_PACKAGE_NAME);
            intent.putExtra(EXTRA_APP_KEY, null == sm_authInfo ? null : sm_authInfo.getAppKey());
            if (null != message.textObject) {
                intent.putExtra(EXTRA_TEXT, message.textObject.text);
            }
            if (null != message.imageObject) {
                intent.putExtra(EXTRA_IMAGE_DATA, message.imageObject.imageData);
            }
            if (null != message.mediaObject) {
                intent.putExtra(EXTRA_WEB_IDENTIFY, message.mediaObject.identify);
                intent.putExtra(EXTRA_WEB_TITLE, message.mediaObject.title);
                intent.putExtra(EXTRA_WEB_DESCRIPTION, message.mediaObject.description);
                intent.putExtra(EXTRA_WEB_THUMB, message.mediaObject.thumbData);
                intent.putExtra(EXTRA_WEB_URL, message.mediaObject.actionUrl);
                intent.putExtra(EXTRA_WEB_DEFAULT_TEXT, message.mediaObject.defaultText);
            }
            if (null != message.videoSourceObject) {
                intent.putExtra(EXTRA_VIDEO_URI, message.videoSourceObject.videoPath);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            sm_shareInProgress = this;
            activity.startActivityForResult(intent, REQUEST_CODE_SHARE);
        }

        @Override
        public void doResultIntent(Intent data, WbShareCallback callback) {
            // 只处理微博对正在进行的分享的回答
            if (null == data || !data.hasExtra(EXTRA_RESULT_CODE) || null == sm_shareInProgress) {
                return;
            }
            sm_shareInProgress = null;

            int nResultCode = data.getIntExtra(EXTRA_RESULT_CODE, -1);
            if (RESULT_CODE_SUCCESS == nResultCode) {
                callback.onComplete();
            } else if (RESULT_CODE_CANCEL == nResultCode) {
                callback.onCancel();
            } else {
                callback.onError(new UiError(nResultCode, data.getStringExtra(EXTRA_RESULT_MESSAGE), null));
            }
        }
    }
}
