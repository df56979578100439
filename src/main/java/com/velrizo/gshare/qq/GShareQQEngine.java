/*
 * Shares web, image or music media to QQ or QZone through the Tencent SDK. onCreate must run
 * first: it stores the QQ config, fills its app ID from metadata under QQ_APP_ID, creates the
 * Tencent instance, and builds one IUiListener that every share reuses. share() stores the
 * caller's listener in a field, checks the app ID, the SDK instance and the installed QQ app, and
 * posts onOpen. It then writes the media bitmap to a timestamped jpg under the external files
 * directory, fills a Bundle, and calls shareToQzone or shareToQQ. SDK outcomes arrive on the
 * shared IUiListener, which posts them to the main thread. onActivityResult hands result intents
 * for two request codes back to the SDK.
 */
package com.velrizo.gshare.qq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velrizo.gshare.GShareBaseEngine;
import com.velrizo.gshare.GSharePlatformConfig;
import com.velrizo.gshare.GSharePlatformType;
import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.util.GShareBaseUtility;
import com.velrizo.gshare.util.GShareBitmapUtils;
import com.velrizo.gshare.util.GShareLogUtils;
import com.velrizo.gshare.util.GShareUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

public class GShareQQEngine extends GShareBaseEngine {
    private GSharePlatformConfig.GShareQQPlatform m_platform;
    /**
     * Replaced on every share() call, so the shared UI listener reports to whichever caller shared
     * last.
     */
    private GShareListener m_shareListener;

    /**
     * Stays null until onCreate; share() reports an error if it is still null.
     */
    private Tencent m_tencent = null;
    private IUiListener m_uiListener;

    @Override
    public void onCreate(Context context, GSharePlatformConfig.GSharePlatform sharePlatformType) {
        // The config passed in must be a GShareQQPlatform, or this cast throws.
        m_platform = (GSharePlatformConfig.GShareQQPlatform)sharePlatformType;
        m_platform.setAppID(GShareUtils.getMetaData(context, "QQ_APP_ID"));
        if (null != m_platform) {
            Tencent.setIsPermissionGranted(true);
            // The FileProvider authority is the app package plus a fixed suffix; for example,
            // package com.example.demo gives com.example.demo.gshare.fileprovider.
            String authority = context.getApplicationInfo().packageName + ".gshare.fileprovider";
            m_tencent = Tencent.createInstance(m_platform.getAppID(), context, authority);
        }

        // One listener serves every share. It reads m_shareListener when each SDK callback fires,
        // not when the listener is built.
        m_uiListener = new IUiListener() {
            @Override
            public void onComplete(Object o) {
                GShareBaseUtility.doLogger("tencent qq share complete.");
                if (null != m_shareListener) {
                    // Posting through lisHandler delivers callbacks on the main thread, whatever
                    // thread the SDK uses.
                    lisHandler.post(
                            () -> m_shareListener.onComplete(m_platform.getPlatformType())
                    );
                }
            }

            @Override
            public void onError(UiError uiError) {
                String strErrMsg = uiError.toString();
                GShareLogUtils.e(strErrMsg);
                GShareBaseUtility.doLogger("tencent qq share error, error msg is: " + strErrMsg);

                if (null != m_shareListener) {
                    lisHandler.post(
                            () -> m_shareListener.onError(m_platform.getPlatformType(), strErrMsg)
                    );
                }
            }

            @Override
            public void onCancel() {
                GShareBaseUtility.doLogger("tencent qq share canceled");

                if (null != m_shareListener) {
                    lisHandler.post(
                            () -> m_shareListener.onCancel(m_platform.getPlatformType())
                    );
                }
            }

            // Any warning code other than the one checked is ignored. Even that one only prints a
            // message and calls no listener method.
            @Override
            public void onWarning(int nCode) {
                // -19: no read permission for the shared file
                if (nCode == -19) {
                    System.out.println("请授权手Q访问分享的文件的读取权限");
                }
            }
        };
    }


    @Override
    public void share(Activity activity, GShareBaseMedia shareMedia,
                      GShareListener pShareListener) {
        // Stored before the checks, so both the early errors and later SDK callbacks reach this
        // listener.
        m_shareListener = pShareListener;

        // Each of the three guard checks posts exactly one onError and returns before onOpen is
        // posted.
        if (null == m_platform.getAppID()) {
            String strErrMsg = "QQ平台暂未设置其APPID相关信息，导致分享失败。";
            GShareLogUtils.e(strErrMsg);

            if (null != m_shareListener) {
                lisHandler.post(
                        () -> m_shareListener.onError(m_platform.getPlatformType(), strErrMsg)
                );
            }
            return;
        }

        // Diagnostic log with the package name, signature MD5 and app ID.
        GShareBaseUtility.doLogger("into tencent qq share engine share API, current package name is:" + activity.getPackageName()
                + ", app signature is: " + GShareBaseUtility.getSignatureMD5(activity)
                + ", Tencent QQ app id is:" + m_platform.getAppID());

        if (null == m_tencent) {
            String strErrMsg = "创建Tencent实例失败，当前应用可能未在腾讯QQ接入平台审核通过。";
            GShareLogUtils.e(strErrMsg);

            if (null != m_shareListener) {
                lisHandler.post(
                        () -> m_shareListener.onError(m_platform.getPlatformType(), strErrMsg)
                );
            }
            return;
        }

        if (!GShareUtils.isAvailable(activity, "com.tencent.mobileqq")) {
            String strErrMsg = "腾讯QQ未安装。";
            GShareLogUtils.e(strErrMsg);

            // Uses the parameter, which is the same object just stored in m_shareListener.
            if (null != pShareListener) {
                lisHandler.post(
                        () -> pShareListener.onError(m_platform.getPlatformType(), strErrMsg)
                );
            }
            return;
        }

        // From here on, onOpen has already been posted, so an unsupported-media error arrives
        // after it.
        if (null != pShareListener) {
            lisHandler.post(
                    () -> pShareListener.onOpen(m_platform.getPlatformType())
            );
        }

        // Stays an empty string if the directory lookup throws, for example when
        // getExternalFilesDir returns null and toString() fails.
        String strImgPath = "";
        // Named after the current time in milliseconds, so each call usually writes a fresh file
        // name.
        String fileName = System.currentTimeMillis() + ".jpg";
        try {
            strImgPath = activity.getExternalFilesDir(null).toString() + "/" + fileName;
        } catch (Exception e) {
            GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
        }

        GShareBaseUtility.doLogger("QQ share, save image path is:" + strImgPath);

        File pFile = new File(strImgPath);
        // Removes a leftover file at the same path before the bitmap is written to it.
        if (pFile.exists()) {
            pFile.delete();
        }

        //init data
        Bundle params = new Bundle();
        // QZone accepts only web media. It takes the image as an ArrayList under "imageUrl", not
        // as a single path.
        if (m_platform.getPlatformType() == GSharePlatformType.QZONE_PLATFORM) {
            if (shareMedia instanceof GShareWebMedia) {
                GShareWebMedia shareWebMedia = (GShareWebMedia)shareMedia;
                GShareBitmapUtils.saveBitmapFile(shareWebMedia.getThumb(), strImgPath);

                params.putInt("req_type", 1);
                params.putString("title", shareWebMedia.getTitle());
                params.putString("summary", shareWebMedia.getDescription());
                params.putString("targetUrl", shareWebMedia.getWebPageUrl());
                ArrayList<String> arraPath = new ArrayList<>();
                arraPath.add(strImgPath);
                params.putStringArrayList("imageUrl", arraPath);

                // Returns right away, so the shareToQQ call at the end of the other branch is
                // never reached from QZone.
                m_tencent.shareToQzone(activity, params, m_uiListener);
                return;
            } else {
                // The error is posted after onOpen, so the caller sees onOpen followed by onError.
                String strErrMsg = "不支持的媒体类型。";
                if (m_shareListener != null) {
                    lisHandler.post(
                            () -> m_shareListener.onError(m_platform.getPlatformType(), strErrMsg)
                    );
                }
                return;
            }
        } else {
            if (shareMedia instanceof GShareWebMedia) {
                GShareWebMedia shareWebMedia = (GShareWebMedia)shareMedia;
                GShareBitmapUtils.saveBitmapFile(shareWebMedia.getThumb(), strImgPath);
                params.putInt("req_type", 1);
                params.putString("title", shareWebMedia.getTitle());
                params.putString("summary", shareWebMedia.getDescription());
                params.putString("targetUrl", shareWebMedia.getWebPageUrl());
                // QQ takes the saved thumbnail as one local path string.
                params.putString("imageLocalUrl", strImgPath);
            } else if (shareMedia instanceof GShareVendorSDKImageMedia) {
                GShareVendorSDKImageMedia shareImageMedia = (GShareVendorSDKImageMedia)shareMedia;
                GShareBitmapUtils.saveBitmapFile(shareImageMedia.getImage(), strImgPath);
                // An image share sends only the local image path: no title, summary or target URL.
                params.putInt("req_type", 5);
                params.putString("imageLocalUrl", strImgPath);
            } else if (shareMedia instanceof GShareVendorSDKMusicMedia) {
                GShareVendorSDKMusicMedia shareMusicMedia = (GShareVendorSDKMusicMedia)shareMedia;
                GShareBitmapUtils.saveBitmapFile(shareMusicMedia.getThumb(), strImgPath);
                params.putInt("req_type", 2);
                params.putString("title", shareMusicMedia.getTitle());
                params.putString("summary", shareMusicMedia.getDescription());
                // The music URL is used both as the link target and as the audio source.
                params.putString("targetUrl", shareMusicMedia.getMusicUrl());
                params.putString("imageLocalUrl", strImgPath);
                params.putString("audio_url", shareMusicMedia.getMusicUrl());
            } else {
                String strErrMsg = "不支持的媒体类型。";
                if (m_shareListener != null) {
                    lisHandler.post(
                            () -> m_shareListener.onError(m_platform.getPlatformType(), strErrMsg)
                    );
                }
                return;
            }

            // Reached only from the web, image and music branches; the unsupported case has
            // already returned.
            m_tencent.shareToQQ(activity, params, m_uiListener);
        }
    }

    /**
     * Results with other request codes are ignored, so the caller can pass every activity result
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ SDK share request codes
        if (10103 == requestCode
                || 10104 == requestCode) {
            GShareBaseUtility.doLogger("tencent qq share engine result, the requestCode is:" + requestCode
                    + ", the resultCode is:" + resultCode);
            // Hands the result intent to the SDK with no listener given in this call.
            Tencent.onActivityResultData(requestCode, resultCode, data, null);

            // The extras read here are only logged; neither one changes which callback the caller
            // receives.
            if (null != data) {
                String strAction = data.getStringExtra("key_action");
                if (null != strAction && !TextUtils.isEmpty(strAction)) {
                    GShareBaseUtility.doLogger("tencent qq result, the action type is:" + strAction);
                }

                String strResult = data.getStringExtra("result");
                if (null != strResult && !TextUtils.isEmpty(strResult)) {
                    GShareBaseUtility.doLogger("tencent qq result, the result is:" + strResult);
                }
            }
        }
    }
}
