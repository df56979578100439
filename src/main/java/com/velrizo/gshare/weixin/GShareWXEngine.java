/*
 * Sends share content to WeChat. onCreate reads WECHAT_APP_ID from the app's metadata, stores it
 * in the platform config, creates and registers the IWXAPI, and installs a local broadcast
 * receiver for results. share checks the app id, the app install and the API, posts onOpen,
 * converts the media into a WXMediaMessage of the matching type, shrinks the thumbnail, tags the
 * request with a transaction, and sends it to a chat or to the timeline depending on the platform
 * type. The result comes back as a local broadcast; the receiver accepts it only when its
 * transaction equals the last one sent, and onShareCallback maps the error code to a listener
 * call. Every listener call is posted through lisHandler, and each share overwrites the listener
 * and the transaction, so only the latest share's result is delivered.
 */
package com.velrizo.gshare.weixin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velrizo.gshare.GShareBaseEngine;
import com.velrizo.gshare.GSharePlatformConfig;
import com.velrizo.gshare.GSharePlatformType;
import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKVideoMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.util.GShareBaseUtility;
import com.velrizo.gshare.util.GShareBitmapUtils;
import com.velrizo.gshare.util.GShareLogUtils;
import com.velrizo.gshare.util.GShareUtils;
import com.velrizo.gshare.util.ResourceFinder;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class GShareWXEngine extends GShareBaseEngine {
    /**
     * Created in regToWx; isInstall and share use it, so onCreate must run before share.
     */
    private IWXAPI                  m_wxApi;
    /**
     * Replaced on every share; callbacks, including late results, go to the most recent listener.
     */
    private GShareListener m_shareListener;
    private GSharePlatformConfig.GShareWeiXinPlatform m_platform;
    /**
     * Empty until the first share; a broadcast with no transaction extra yields null, which never
     * equals this, so it is ignored.
     */
    private String                  m_lastTransaction = "";
    /**
     * Thumbnail limit of 16 * 1024 = 16384 bytes; larger thumbnail data is compressed before
     * sending.
     */
    private static final int sm_nMaxLenThumbSupported = 16 * 1024;
    /**
     * Read from application metadata and passed to the platform config, whose getAppID share
     * checks first.
     */
    private String                  mWxAppId;


    @Override
    public void onCreate(Context c, GSharePlatformConfig.GSharePlatform platform) {
        // The cast requires the WeiXin platform config; any other config type throws
        // ClassCastException.
        m_platform = (GSharePlatformConfig.GShareWeiXinPlatform) platform;
        mWxAppId = GShareUtils.getMetaData(c, "WECHAT_APP_ID");
        m_platform.setAppID(mWxAppId);
        // Must come after the app id is read, because regToWx creates and registers the API with
        // mWxAppId.
        regToWx(c);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void regToWx(Context context) {
        // Built on the application context, so the API does not keep a reference to an Activity
        // passed as context.
        m_wxApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), mWxAppId);
        //APP_ID是微信开放平台上注册用的APP_ID
        // 将APP_ID注册到微信
        m_wxApi.registerApp(mWxAppId);

        // 每次分享都会重新注册，先注销上次的接收器，否则一次结果会回调多次
        if (null != wxShareCallbackReceiver) {
            unregisterReceiver(context);
        }
        // 接收微信处理分享的消息，OnShareCallback也有可能是其他类型的消息，所以这里做了一下类型判断
        wxShareCallbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 传递过来的应该是和之前分享生成的transaction一样的transaction，否则就不是自己APP的响应
                if(!m_lastTransaction.equals(intent.getStringExtra("transaction"))) return;

                // Only send-message responses are turned into a SendMessageToWX.Resp; a missing
                // errCode reads as 0, which onShareCallback treats as ERR_OK.
                int nResponseType = intent.getIntExtra("respType", 0);
                if(nResponseType == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                    SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
                    resp.errCode = intent.getIntExtra("errCode", 0);
                    resp.errStr = intent.getStringExtra("errStr");
                    onShareCallback(resp);
                }
            }
        };
        // Listens only for local broadcasts with this action inside the app process.
        LocalBroadcastManager.getInstance(context).registerReceiver(wxShareCallbackReceiver, new IntentFilter("com.velrizo.gshare.sharecallbackfromwxentryactivity"));
    }

    private BroadcastReceiver wxShareCallbackReceiver;

    @Override
    public boolean isInstall() {
        // Throws if onCreate never set m_wxApi.
        return m_wxApi.isWXAppInstalled();
    }

    @Override
    public void share(final Activity activity, GShareBaseMedia shareMedia, GShareListener shareListener) {
        // Stored before any check, so even the early errors below reach this listener.
        m_shareListener = shareListener;

        String strErrMsg = null;
        // 检测平台是否配置了微信的APPID，否则抛出错误
        if(null == m_platform.getAppID()) {
            strErrMsg = "微信平台暂未设置其APPID相关信息，导致分享失败。";
            GShareLogUtils.e(strErrMsg);
            if(null != m_shareListener) {
                final String finalStrErrMsg1 = strErrMsg;
                lisHandler.post(() -> m_shareListener.onError(m_platform.getPlatformType(), finalStrErrMsg1));
            }
            return;
        }

        // Logs the package name, the signature MD5 and the app id, which are the values the
        // registered WeChat app is matched against.
        GShareBaseUtility.doLogger("into weixin share engine share API, current package name is:" + activity.getPackageName() + ", app signature is: " + GShareBaseUtility.getSignatureMD5(activity) + ", weixin app id is:" + m_platform.getAppID());

        // 如果微信APP未安装
        if(!isInstall()) {
            // Checked before onOpen, so a missing app reports onError without any onOpen.
            strErrMsg = "微信APP未安装。";
            if(null != m_shareListener) {
                final String finalStrErrMsg = strErrMsg;
                lisHandler.post(() -> m_shareListener.onError(m_platform.getPlatformType(), finalStrErrMsg));
            }
            GShareLogUtils.e(strErrMsg);
            return;
        }

        // onOpen is posted once the app id and install checks pass, so a later failure (null API,
        // unsupported media, failed sendReq) still produces onError after onOpen.
        if (m_shareListener != null) {
            lisHandler.post(new Runnable() {
                @Override
                public void run() {
                    m_shareListener.onOpen(m_platform.getPlatformType());
                }
            });
        }

        // 如果创建IWXAPI实例失败，那么平台可能没有正确配置微信的相关参数
        if(null == m_wxApi) {
            strErrMsg = "创建IWXAPI实例失败，当前应用可能未在腾讯微信接入平台审核通过。";
            GShareLogUtils.e(strErrMsg);
            if(null != m_shareListener) {
                final String finalStrErrMsg2 = strErrMsg;
                lisHandler.post(() -> m_shareListener.onError(m_platform.getPlatformType(), finalStrErrMsg2));
            }
            return;
        }

        // Each media branch fills the message, and strMediaType later becomes the transaction
        // prefix.
        WXMediaMessage wxMediaMsg = new WXMediaMessage();
        String         strMediaType = "";

        // 处理网页
        if (shareMedia instanceof GShareWebMedia) {
            GShareWebMedia weixinWebMedia = (GShareWebMedia) shareMedia;

            strMediaType = "webpage";
            // 网页使用WXWebpageObject对象并设置网址
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = weixinWebMedia.getWebPageUrl();
            wxMediaMsg.mediaObject = webpageObject;
            wxMediaMsg.title = weixinWebMedia.getTitle();
            wxMediaMsg.description = weixinWebMedia.getDescription();

            // Thumbnail bytes may exceed the 16 KB limit here; the size is checked once after all
            // branches.
            wxMediaMsg.thumbData = GShareBitmapUtils.bitmap2Bytes(weixinWebMedia.getThumb());
        }
        // 处理文字
        else if (shareMedia instanceof GShareTextMedia) {
            GShareTextMedia weixinTextMedia = (GShareTextMedia) shareMedia;

            strMediaType = "text";
            // 文本使用WXTextObject，文本无法带Icon
            WXTextObject textObject = new WXTextObject();
            textObject.text = weixinTextMedia.getText();
            wxMediaMsg.mediaObject = textObject;
            // Text carries no thumbnail, and the description repeats the text.
            wxMediaMsg.description = weixinTextMedia.getText();
        }
        // 处理图片
        else if (shareMedia instanceof GShareVendorSDKImageMedia) {
            Log.d("GShareWXEngine", "111 " + System.currentTimeMillis());
            GShareVendorSDKImageMedia weixinImageMedia = (GShareVendorSDKImageMedia) shareMedia;

            // 将图片保存到文件，须在下面回收图片之前完成
            String strImgPath = "";
            String fileName = System.currentTimeMillis() + ".jpg";
            try {
                // If the directory lookup throws, including a null directory, strImgPath stays
                // empty and is still passed to saveBitmapFile.
                strImgPath = activity.getExternalFilesDir(null).toString() + "/" + fileName;
            }
            catch (Exception e) {
                GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
            }

            GShareBaseUtility.doLogger("WX share, save image path is:" + strImgPath);

            GShareBitmapUtils.saveBitmapFile(weixinImageMedia.getImage(), strImgPath);

            strMediaType = "image";
            // 图片使用WXImageObject对象，并设置其图片内容
            final int nMaxLenImageSupported = 128 * 1024;   // 图片压缩到最大128k
            WXImageObject imageObject = new WXImageObject();
            imageObject.imageData = GShareBitmapUtils
                    .compressBitmap(weixinImageMedia.getImage(),
                            nMaxLenImageSupported);
            wxMediaMsg.mediaObject = imageObject;

            // 只能添加缩略图，缩略图有大小限制
            Bitmap originImageBmp = weixinImageMedia.getImage();
            int width = originImageBmp.getWidth();
            int height = originImageBmp.getHeight();
            // scale is width over height; e.g. 1000x500 gives 2.0 and a 200x100 thumbnail, while
            // 500x1000 gives 0.5 and a 200x400 thumbnail.
            float scale = (float) (width / (height * 1.0));
            int thumbWidth = 200;
            int thumbHeight = (int) (thumbWidth / scale);
            final Bitmap bmpThumb = Bitmap.createScaledBitmap(weixinImageMedia.getImage(), thumbWidth, thumbHeight, true);
            wxMediaMsg.thumbData = GShareBitmapUtils.bitmap2Bytes(bmpThumb);

            wxMediaMsg.title = weixinImageMedia.getTitle();
            wxMediaMsg.description = weixinImageMedia.getDescription();

            // Both bitmaps are recycled after their bytes are taken, so the caller's image in the
            // media object is unusable after this share.
            bmpThumb.recycle();
            weixinImageMedia.getImage().recycle();
        }
        // 处理音频
        else if (shareMedia instanceof GShareVendorSDKMusicMedia) {
            GShareVendorSDKMusicMedia weixinMusicMedia = (GShareVendorSDKMusicMedia) shareMedia;

            strMediaType = "music";
            // 音频使用WXMusicObject对象，并设置音频链接
            WXMusicObject musicObject = new WXMusicObject();
            musicObject.musicUrl = weixinMusicMedia.getMusicUrl();
            wxMediaMsg.mediaObject = musicObject;
            wxMediaMsg.title = weixinMusicMedia.getTitle();
            wxMediaMsg.description = weixinMusicMedia.getDescription();

            wxMediaMsg.thumbData = GShareBitmapUtils.bitmap2Bytes(weixinMusicMedia.getThumb());
        }
        // 处理视频
        else if (shareMedia instanceof GShareVendorSDKVideoMedia) {
            GShareVendorSDKVideoMedia weixinVideoMedia = (GShareVendorSDKVideoMedia) shareMedia;

            strMediaType = "video";
            // 视频使用WXVideoObject对象，并设置视频链接
            WXVideoObject videoObject = new WXVideoObject();
            videoObject.videoUrl = weixinVideoMedia.getVideoUrl();
            wxMediaMsg.mediaObject = videoObject;
            wxMediaMsg.title = weixinVideoMedia.getTitle();
            wxMediaMsg.description = weixinVideoMedia.getDescription();

            wxMediaMsg.thumbData = GShareBitmapUtils.bitmap2Bytes(weixinVideoMedia.getThumb());
        }
        // 不支持的分享媒体类型
        else {
            // Also covers a null shareMedia; it returns before a transaction is built, so
            // m_lastTransaction keeps its previous value.
            final String finalStrErrMsg3 = ResourceFinder.getString(activity, "gl_share_error3_media_unsupport");
            if (m_shareListener != null) {
                lisHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        m_shareListener.onError(m_platform.getPlatformType(), finalStrErrMsg3);
                    }
                });
            }
            return;
        }

        // 如果缩略图尺寸超出要求，则对其进行压缩
        if(null != wxMediaMsg.thumbData && wxMediaMsg.thumbData.length > sm_nMaxLenThumbSupported) {
            // Example: a 40000-byte thumbnail exceeds 16384 and is recompressed toward that size;
            // null or small thumbnails are sent as they are.
            wxMediaMsg.thumbData = GShareBitmapUtils.compressBitmap(wxMediaMsg.thumbData, sm_nMaxLenThumbSupported);
        }

        SendMessageToWX.Req wxSendReq = new SendMessageToWX.Req();
        wxSendReq.message = wxMediaMsg;
        // The transaction is the media type followed by the current milliseconds, such as "text"
        // plus the millisecond count.
        wxSendReq.transaction = buildTransaction(strMediaType);
        // Saved so the receiver can tell this share's result apart from other broadcasts.
        m_lastTransaction = wxSendReq.transaction;


        // Any other platform type leaves scene at the request's default.
        if(m_platform.getPlatformType() == GSharePlatformType.WEIXIN_PLATFORM) {
            wxSendReq.scene = SendMessageToWX.Req.WXSceneSession;
        }
        else if(m_platform.getPlatformType() == GSharePlatformType.WEIXIN_CIRCLE_PLATFORM) {
            wxSendReq.scene = SendMessageToWX.Req.WXSceneTimeline;
        }

        // A true result only means the request was handed over; the real outcome arrives later
        // through the broadcast receiver.
        if(!m_wxApi.sendReq(wxSendReq)) {
            strErrMsg = "wxapi sendReq failed.";
            if(null != m_shareListener) {
                final String finalStrErrMsg = strErrMsg;
                lisHandler.post(() -> m_shareListener.onError(m_platform.getPlatformType(), finalStrErrMsg));
            }
            GShareBaseUtility.doLogger(strErrMsg);
            GShareLogUtils.e(strErrMsg);
        }
    }

    /**
     * 处理微信分享结果，根据结果码通知分享监听者
     */
    public void onShareCallback(SendMessageToWX.Resp resp) {
        // Called from the broadcast receiver; it is public, so a caller can also feed it a
        // response directly.
        switch (resp.errCode) {
            // 分享已结束
            case BaseResp.ErrCode.ERR_OK:
                GShareBaseUtility.doLogger("weixin share complete.");
                if(m_shareListener != null) {
                    lisHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            m_shareListener.onComplete(m_platform.getPlatformType());
                        }
                    });
                }
                break;
            // 分享已取消
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                GShareBaseUtility.doLogger("weixin share canceled.");
                if(m_shareListener != null) {
                    lisHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            m_shareListener.onCancel(m_platform.getPlatformType());
                        }
                    });
                }
                break;
            // 分享失败
            default:
                // Any code other than OK or user cancel lands here, and errStr may be null when
                // the broadcast had no errStr extra.
                GShareBaseUtility.doLogger("weixin share error, "+resp.errCode+":" + resp.errStr);
                if(m_shareListener != null) {
                    lisHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            m_shareListener.onError(m_platform.getPlatformType(), resp.errStr);
                        }
                    });
                }
                break;
        }
    }

    // 构造transaction，这个消息可以在微信回调分享结果时起到重要的判断作用
    private String buildTransaction(String strMediaType) {
        // A null prefix falls back to the milliseconds alone; share always passes a non-null type.
        return strMediaType == null ? String.valueOf(System.currentTimeMillis()) : strMediaType + System.currentTimeMillis();
    }

    /**
     * After this call, results no longer reach onShareCallback until onCreate registers a new
     * receiver.
     */
    public void unregisterReceiver(Context c) {
        LocalBroadcastManager.getInstance(c).unregisterReceiver(wxShareCallbackReceiver);
    }
}
