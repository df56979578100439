/*
 * Robolectric tests for sharing to Weibo through its SDK: each test starts the host, sets the
 * Weibo app key and redirect URL meta-data, shares, and checks the extras of the intent started
 * for a result, named by the WBAPIFactory constants, along with the recorded listener events.
 * Answers return through the host's onActivityResult carrying the SDK's result code and message
 * extras. One test clears GSharePlatformConfig.WEIBO_REGISTERED to show that a share performs the
 * registration, and another empties the app key to show that a registration failure reaches the
 * listener of that share.
 */
package com.velrizo.gshare;

import static com.sina.weibo.sdk.openapi.WBAPIFactory.*;
import static com.velrizo.gshare.GShareTestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKVideoMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.util.ResourceFinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GShareSinaWBTest {
    private Activity m_activity;
    private RecordingListener m_listener;

    @Before
    public void setUp() {
        m_activity = startHostActivity();
        m_listener = new RecordingListener();
        putMetaData("WEIBO_APP_KEY", "123456789");
        putMetaData("WEIBO_REDIRECT_URL", "https://api.weibo.com/oauth2/default.html");
    }

    /**
     * Always targets SINA_WB_PLATFORM; returns null when no activity was started for a result.
     */
    private ShadowActivity.IntentForResult share(GShareBaseMedia media) {
        GShareInterface.getInstance(m_activity).doShareWithVendorSDK(m_activity, GSharePlatformType.SINA_WB_PLATFORM, media, m_listener);
        idleMainLooper();
        return shadowOf(m_activity).getNextStartedActivityForResult();
    }

    /** 微博的回答经宿主的 onActivityResult 转给 GShareInterface */
    private void answer(ShadowActivity.IntentForResult request, int nResultCode) {
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT_CODE, nResultCode);
        data.putExtra(EXTRA_RESULT_MESSAGE, "发送失败");
        // Looked up by the request intent, so the answer arrives with the request code the share
        // used.
        shadowOf(m_activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        idleMainLooper();
    }

    @Test
    public void webPageIsHandedToWeiboAndTheAnswerReachesTheListener() {
        installApp("com.sina.weibo");
        // Cleared so this share has to register; the assertion after sharing shows it set the flag
        // again.
        GSharePlatformConfig.WEIBO_REGISTERED = false;
        GShareWebMedia web = new GShareWebMedia();
        web.setWebPageUrl("https://example.com");
        web.setTitle("标题");
        web.setDescription("描述");
        web.setThumb(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));

        ShadowActivity.IntentForResult request = share(web);

        assertTrue(GSharePlatformConfig.WEIBO_REGISTERED);
        assertEquals("com.sina.weibo", request.intent.getPackage());
        assertEquals("123456789", request.intent.getStringExtra(EXTRA_APP_KEY));
        assertEquals("标题", request.intent.getStringExtra(EXTRA_WEB_TITLE));
        assertEquals("描述", request.intent.getStringExtra(EXTRA_WEB_DESCRIPTION));
        assertEquals("https://example.com", request.intent.getStringExtra(EXTRA_WEB_URL));
        // The thumbnail travels as a byte array; decoding it to width 20 shows it was encoded from
        // the given bitmap.
        byte[] thumb = request.intent.getByteArrayExtra(EXTRA_WEB_THUMB);
        assertEquals(20, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());

        answer(request, RESULT_CODE_SUCCESS);
        assertEquals(Arrays.asList("onOpen SINA_WB_PLATFORM", "onComplete SINA_WB_PLATFORM"), m_listener.m_listEvents);
    }

    @Test
    public void eachMediumIsHandedAsItsWeiboMessage() throws Exception {
        installApp("com.sina.weibo");

        GShareTextMedia text = new GShareTextMedia();
        text.setText("你好");
        assertEquals("你好", share(text).intent.getStringExtra(EXTRA_TEXT));

        // 超过2M的图片按比例缩小
        GShareVendorSDKImageMedia image = new GShareVendorSDKImageMedia();
        // 1000 x 1000 ARGB_8888 is 4,000,000 bytes, above the 2 MiB cap of 2,097,152, so the image
        // has to be scaled; the check wants a smaller width and a decoded byte count within the
        // cap.
        image.setImage(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
        byte[] imageData = share(image).intent.getByteArrayExtra(EXTRA_IMAGE_DATA);
        Bitmap sent = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        assertTrue(sent.getWidth() < 1000 && sent.getByteCount() <= 2 * 1024 * 1024);

        // 本地视频以 GShareProvider 的URI分享，描述作为文字
        File videoFile = new File(m_activity.getExternalFilesDir(null), "v.mp4");
        // The file has to exist for the video to be accepted; the missing-file case is covered in
        // the error test.
        assertTrue(videoFile.createNewFile());
        GShareVendorSDKVideoMedia video = new GShareVendorSDKVideoMedia();
        video.setVideoUrl(videoFile.getPath());
        video.setDescription("视频描述");
        Intent intent = share(video).intent;
        // The provider authority and the gshare_files segment come before the file's own name,
        // which is kept unchanged.
        assertEquals(Uri.parse("content://com.velrizo.gshare.gshare.fileprovider/gshare_files/v.mp4"), intent.getParcelableExtra(EXTRA_VIDEO_URI));
        assertEquals("视频描述", intent.getStringExtra(EXTRA_TEXT));
    }

    @Test
    public void cancelAndErrorAnswersReachTheListener() {
        installApp("com.sina.weibo");
        GShareTextMedia text = new GShareTextMedia();
        text.setText("你好");

        // RESULT_CODE_CANCEL becomes onCancel, while code 2 becomes onError with the code, a null
        // detail and the message run together as asserted below.
        answer(share(text), RESULT_CODE_CANCEL);
        answer(share(text), 2);

        assertEquals(Arrays.asList("onOpen SINA_WB_PLATFORM", "onCancel SINA_WB_PLATFORM", "onOpen SINA_WB_PLATFORM",
                "onError SINA_WB_PLATFORM error code is: 2 error detail is: nullerror message: 发送失败"), m_listener.m_listEvents);
    }

    @Test
    public void errorsReachOnErrorWithTheCodesMessages() {
        GShareTextMedia text = new GShareTextMedia();
        text.setText("你好");
        // Weibo is not installed yet, so nothing starts and the not-installed error comes with no
        // onOpen.
        assertNull(share(text));

        installApp("com.sina.weibo");
        GShareVendorSDKVideoMedia video = new GShareVendorSDKVideoMedia();
        video.setVideoUrl(new File(m_activity.getExternalFilesDir(null), "none.mp4").getPath());
        // The video path points at a file that was never created; this and the music share with no
        // URL each get onOpen before their onError, so these media checks run after the app check.
        assertNull(share(video));
        assertNull(share(new GShareVendorSDKMusicMedia()));

        assertEquals(Arrays.asList(
                "onError SINA_WB_PLATFORM " + ResourceFinder.getString(m_activity, "gl_share_error2_weibo_noinstall"),
                "onOpen SINA_WB_PLATFORM",
                "onError SINA_WB_PLATFORM " + ResourceFinder.getString(m_activity, "gl_share_error3_media_null"),
                "onOpen SINA_WB_PLATFORM",
                "onError SINA_WB_PLATFORM " + ResourceFinder.getString(m_activity, "gl_share_error3_media_unsupport")), m_listener.m_listEvents);
        // Pins the resource's text, showing ResourceFinder returned the localized string and not
        // the key.
        assertEquals("新浪微博未安装。", ResourceFinder.getString(m_activity, "gl_share_error2_weibo_noinstall"));
        // 日志标出记录它的引擎代码
        String strLog = ShadowLog.getLogsForTag("[GHome-GShare]").stream().map(item -> item.msg)
                .filter(strMsg -> strMsg.endsWith("sina weibo not install")).findFirst().get();
        assertTrue(strLog, strLog.contains("(GShareSinaWBEngine.java:"));

        // 注册失败的错误交给本次分享的监听
        GSharePlatformConfig.WEIBO_REGISTERED = false;
        // The engine is fetched and set up by hand so onCreate reads the now-empty key; a fresh
        // listener keeps this share's events apart from m_listener.
        putMetaData("WEIBO_APP_KEY", "");
        GShareBaseEngine engine = GShareInterface.getShareEngine(GSharePlatformType.SINA_WB_PLATFORM);
        engine.onCreate(m_activity, GSharePlatformConfig.getPlatform(GSharePlatformType.SINA_WB_PLATFORM));
        RecordingListener listener = new RecordingListener();
        engine.share(m_activity, text, listener);
        idleMainLooper();
        // The registration error goes to the listener passed to this share, and to nothing else.
        assertEquals(Arrays.asList("onError SINA_WB_PLATFORM weibo app key is empty"), listener.m_listEvents);
    }
}
