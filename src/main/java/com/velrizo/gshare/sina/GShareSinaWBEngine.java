/*
 * Shares a media payload to Weibo through the Weibo SDK and relays the outcome to a
 * GShareListener. onCreate reads the app key from manifest metadata into the platform config.
 * share then creates an IWBAPI, registers the app unless the static WEIBO_REGISTERED flag is
 * already set, and calls shareStart. shareStart checks the key and the client installation, maps
 * the payload to a WeiboMultiMessage and hands it to the SDK. The result returns through
 * onActivityResult into the WbShareCallback methods, which use the m_shareListener stored by the
 * latest shareStart. Every listener call except onComplete is posted through lisHandler.
 */
package com.velrizo.gshare.sina;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.velrizo.gshare.GShareBaseEngine;
import com.velrizo.gshare.GSharePlatformConfig;
import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKVideoMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.util.GShareBaseUtility;
import com.velrizo.gshare.util.GShareBitmapUtils;
import com.velrizo.gshare.util.GShareLogUtils;
import com.velrizo.gshare.util.GShareUtils;
import com.velrizo.gshare.util.ResourceFinder;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoSourceObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.content.FileProvider;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.io.File;
import java.util.UUID;

public class GShareSinaWBEngine extends GShareBaseEngine implements WbShareCallback {
    private final String TAG = GShareSinaWBEngine.class.getSimpleName();

    private GSharePlatformConfig.GShareSinaWBPlatform m_platform;

    private GShareListener m_shareListener;
    private IWBAPI mWBAPI;

    @Override
    public void onCreate(Context context, GSharePlatformConfig.GSharePlatform platform) {
        // The cast throws ClassCastException if any other platform type is passed in.
        m_platform = (GSharePlatformConfig.GShareSinaWBPlatform) platform;
        // A null key stored here later makes shareStart stop with the gl_share_error1_weibo
        // message.
        String weibo_appKey = GShareUtils.getMetaData(context, "WEIBO_APP_KEY");
        this.m_platform.setAppKey(weibo_appKey);
    }

    @Override
    public void share(Activity context, GShareBaseMedia shareMedia, GShareListener shareListener) {
        String weibo_redirecturl = GShareUtils.getMetaData(context, "WEIBO_REDIRECT_URL");
        AuthInfo authInfo = new AuthInfo(context, m_platform.getAppKey(), weibo_redirecturl, "all");

        // Each share creates a new IWBAPI that replaces the previous one, and onActivityResult
        // forwards results to whichever instance is current.
        mWBAPI = WBAPIFactory.createWBAPI(context);
        if (GSharePlatformConfig.WEIBO_REGISTERED) {
            shareStart(context, shareMedia, shareListener);
        } else {
            mWBAPI.registerApp(context, authInfo, new SdkListener() {
                @Override
                public void onInitSuccess() {
                    // The flag is set before sharing, so later share calls skip registerApp and go
                    // straight to shareStart.
                    GSharePlatformConfig.WEIBO_REGISTERED = true;
                    shareStart(context, shareMedia, shareListener);
                }

                @Override
                public void onInitFailure(Exception e) {
                    Log.e(TAG, "mWBAPI initFailure: " + (e!=null?e.getMessage():""));
                    if(null != shareListener){
                        // A null exception is reported with an empty message rather than failing
                        // on getMessage.
                        lisHandler.post(()-> shareListener.onError(m_platform.getPlatformType(), (e!=null?e.getMessage():"")));
                    }
                }
            });
        }
    }

    public void shareStart(Activity activity, GShareBaseMedia shareMedia, GShareListener shareListener) {
        // The listener is stored before any check, so both the early errors below and the SDK's
        // later callbacks reach it.
        m_shareListener = shareListener;

        if (null == m_platform.getAppKey()) {
            String strErrMsg = ResourceFinder.getString(activity, "gl_share_error1_weibo");
            GShareLogUtils.e(strErrMsg);
            if (null != m_shareListener) {
                lisHandler.post(() -> m_shareListener.onError(m_platform.getPlatformType(), strErrMsg));
            }
            return;
        }

        GShareBaseUtility.doLogger("into sina weibo share engine share API, current package name is:" + activity.getPackageName() + ", app signature is: " +
                GShareBaseUtility.getSignatureMD5(activity) + ", sina weibo app key is:" + m_platform.getAppKey()
                        + "iswbappinstalled: "+ mWBAPI.isWBAppInstalled());
        // When the Weibo client is absent the share ends with an error, and onOpen is sent only
        // after both the key and install checks pass.
        if (mWBAPI != null && !mWBAPI.isWBAppInstalled()) {
            String strErrMsg = ResourceFinder.getString(activity, "gl_share_error2_weibo_noinstall");
            if (null != m_shareListener) {
                lisHandler.post(() -> m_shareListener.onError(m_platform.getPlatformType(), strErrMsg));
            }
            GShareLogUtils.e("sina weibo not install");
            return;
        }
        if (null != m_shareListener) {
            lisHandler.post(() -> m_shareListener.onOpen(m_platform.getPlatformType()));
        }
        WeiboMultiMessage wbMultiMsg = new WeiboMultiMessage();
        // Each branch fills a different part of the message. Any payload type not listed,
        // including music and the system media types, falls to the final unsupported error.
        if (shareMedia instanceof GShareWebMedia) {
            GShareWebMedia shareWebMedia = (GShareWebMedia) shareMedia;
            WebpageObject mediaObject = new WebpageObject();
            // A fresh random identifier is generated for each shared web page.
            mediaObject.identify = UUID.randomUUID().toString();
            mediaObject.title = shareWebMedia.getTitle();
            mediaObject.description = shareWebMedia.getDescription();
            mediaObject.thumbData = GShareBitmapUtils.bitmap2Bytes(shareWebMedia.getThumb(), 85);
            mediaObject.actionUrl = shareWebMedia.getWebPageUrl();
            mediaObject.defaultText = "分享网页";
            wbMultiMsg.mediaObject = mediaObject;
        } else if (shareMedia instanceof GShareTextMedia) {
            GShareTextMedia shareTextMedia = (GShareTextMedia) shareMedia;
            TextObject textObject = new TextObject();
            textObject.text = shareTextMedia.getText();
            wbMultiMsg.textObject = textObject;
        } else if (shareMedia instanceof GShareVendorSDKImageMedia) {
            Log.e("GShareSinaWBEngine","111 "+System.currentTimeMillis());
            GShareVendorSDKImageMedia shareImageMedia = (GShareVendorSDKImageMedia) shareMedia;
            String strImgPath = "";
            // The file name is stamped with the current time in milliseconds. The exists check
            // removes any file already at that name before the bitmap is written.
            String fileName = System.currentTimeMillis() + ".jpg";
            // If getExternalFilesDir returns null, toString throws and is caught here; the failure
            // is logged and strImgPath stays unset.
            try{
                strImgPath = activity.getExternalFilesDir(null)
                        .toString() + "/" + fileName;
            }catch(Exception ex){
                GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + ex.getMessage());
            }
            File file = new File(strImgPath);
            if (file.exists()) {
                file.delete();
            }
            GShareBaseUtility.doLogger("sina share, save image path is:" + strImgPath);
            // The bitmap is written to disk, and separately the Bitmap itself, downscaled if
            // large, is what goes into the ImageObject.
            GShareBitmapUtils.saveBitmapFile(shareImageMedia.getImage(), strImgPath);
            ImageObject imageObject = new ImageObject();
            Bitmap imageToShare = shareImageMedia.getImage();
            imageObject.setImageData(dealLargeImage(imageToShare));
            wbMultiMsg.imageObject = imageObject;
        } else if (shareMedia instanceof GShareVendorSDKVideoMedia) {
            GShareVendorSDKVideoMedia shareVideoMedia = (GShareVendorSDKVideoMedia) shareMedia;
            // The URL is used as a local file path, so a remote address fails the existence check
            // and produces gl_share_error3_media_null.
            File file = new File(shareVideoMedia.getVideoUrl());
            if (!file.exists() || !file.isFile()) {
                String strErrMsg = ResourceFinder.getString(activity, "gl_share_error3_media_null");
                if (m_shareListener != null) {
                    lisHandler.post(() -> m_shareListener.onError(m_platform.getPlatformType(), strErrMsg));
                }
                return;
            }
            VideoSourceObject videoObject = new VideoSourceObject();
            // From API 24 the video is passed as a content Uri from the SDK's FileProvider under
            // the authority package name + ".gshare.fileprovider", which must match a provider
            // declared for the app. Older versions get a plain file Uri.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                videoObject.videoPath = FileProvider.getUriForFile(activity, activity.getPackageName()+".gshare.fileprovider", file);
            }else {
                videoObject.videoPath = Uri.fromFile(file);
            }
            TextObject textObject = new TextObject();
            // A null description becomes empty text, so the text object always carries a non-null
            // string.
            if(shareVideoMedia.getDescription() !=null){
                textObject.text =  shareVideoMedia.getDescription();
            }else {
                textObject.text = "";
            }
            wbMultiMsg.textObject = textObject;
            wbMultiMsg.videoSourceObject = videoObject;
        } else {
            String strErrMsg = ResourceFinder.getString(activity, "gl_share_error3_media_unsupport");
            if (m_shareListener != null) {
                lisHandler.post(() -> m_shareListener.onError(m_platform.getPlatformType(), strErrMsg));
            }
            return;
        }
        if(mWBAPI != null) {
            mWBAPI.shareMessage(activity, wbMultiMsg, false);
        }
    }

    /**
     * 根据图片总字节数判断是否是大图
     */
    private Bitmap dealLargeImage(Bitmap originalBitmap){
        /**
         * 超过2M的图片按比例缩小到约2M
         */
        int MAX_SIZE_LARGE_BYTE = 2 * 1024 * 1024;
        // Bitmaps at or under 2 MiB (2,097,152 bytes) are returned unchanged, and originalBitmap
        // must be non-null.
        if (originalBitmap.getByteCount() > MAX_SIZE_LARGE_BYTE) {
            // Dividing both sides by the square root of the ratio shrinks the pixel count, and so
            // the byte count, by that ratio. For example, a 4000x3000 ARGB_8888 bitmap is
            // 48,000,000 bytes, a ratio of about 22.89, giving a scale of about 4.784. The result
            // is 836x627, or 2,096,688 bytes, just under the limit.
            double scaleRe = Math.sqrt(1.0 * originalBitmap.getByteCount() / MAX_SIZE_LARGE_BYTE);
            int widthRe = (int)(originalBitmap.getWidth() / scaleRe);
            int heightRe = (int)(originalBitmap.getHeight() / scaleRe);
            // The filter flag gives smoothed scaling instead of nearest-pixel sampling.
            return Bitmap.createScaledBitmap(originalBitmap, widthRe, heightRe, true);
        }
        return originalBitmap;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Before any share, mWBAPI is null and the result is ignored. Otherwise the SDK parses the
        // intent and calls back onComplete, onError or onCancel on this engine.
        if(mWBAPI != null){
            mWBAPI.doResultIntent(data, this);
        }
    }

    @Override
    public void onComplete() {
        GShareBaseUtility.doLogger("sina weibo share complete.");
        if (m_shareListener != null) {
            // This call is made directly rather than posted through lisHandler, so it runs on the
            // thread the SDK uses for the callback.
            m_shareListener.onComplete(m_platform.getPlatformType());
        }
    }

    @Override
    public void onError(UiError uiError) {
        // When the SDK supplies no UiError, the listener receives the generic "分享失败" message
        // instead of error code details.
        if (uiError != null) {
            String strErrMsg = "error code is: " + uiError.errorCode + " error detail is: " +
                    uiError.errorDetail + "error message: " + uiError.errorMessage;
            GShareBaseUtility.doLogger("sina weibo share error, " + strErrMsg);
            if (m_shareListener != null) {
                lisHandler.post(() -> m_shareListener.onError(m_platform.getPlatformType(), strErrMsg));
            }
        } else {
            if (m_shareListener != null) {
                lisHandler.post(() -> m_shareListener.onError(m_platform.getPlatformType(), "分享失败"));
            }
        }
    }

    @Override
    public void onCancel() {
        GShareBaseUtility.doLogger("sina weibo share canceled.");
        if (m_shareListener != null) {
            lisHandler.post(()-> m_shareListener.onCancel(m_platform.getPlatformType()));
        }
    }
}
