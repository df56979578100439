/*
 * Robolectric tests for WeChat sharing through its SDK. setUp sets the WeChat app id,
 * installWeChat installs a package carrying the signature the SDK checks, and share reads the
 * intent the SDK started back into a SendMessageToWX.Req to check scene, media object and message
 * fields. Answers are played by building GShareWXEntryActivity and calling onResp with a Resp
 * whose transaction id decides which pending share it belongs to; only answers for the share's own
 * transaction are expected to reach the listener. GShareInterface.free is expected to cut the
 * listener off from later answers.
 */
package com.velrizo.gshare;

import static com.velrizo.gshare.GShareTestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKVideoMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.weixin.GShareWXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class GShareWXTest {
    private Activity m_activity;
    private RecordingListener m_listener;

    @Before
    public void setUp() throws Exception {
        m_activity = startHostActivity();
        m_listener = new RecordingListener();
        putMetaData("WECHAT_APP_ID", "wx0123456789abcdef");
    }

    /** 扮演已安装的微信：带有微信SDK校验的签名 */
    private static void installWeChat() throws Exception {
        // The expected signature is read from the SDK's own static field by reflection, so the
        // fake package passes the SDK's check without copying the value into the test.
        String strSignature = ReflectionHelpers.getStaticField(Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE");
        installApp("com.tencent.mm", new Signature(strSignature));
    }

    private SendMessageToWX.Req share(GSharePlatformType platformType, GShareBaseMedia media) {
        GShareInterface.getInstance(m_activity).doShareWithVendorSDK(m_activity, platformType, media, m_listener);
        idleMainLooper();
        // The SDK starts WeChat through the application, so the intent is read from the
        // application's shadow, not the activity's.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm/.plugin.base.stub.WXEntryActivity", started.getComponent().flattenToShortString());
        // The request travels in the intent extras, which Req rebuilds into fields for the
        // assertions.
        return new SendMessageToWX.Req(started.getExtras());
    }

    /** 微信的回答到达 GShareWXEntryActivity，与SDK在 handleIntent 之后一样调用 onResp */
    private static void answer(String strTransaction, int nErrCode, String strErrStr) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.transaction = strTransaction;
        resp.errCode = nErrCode;
        resp.errStr = strErrStr;
        // Only create() runs; onResp must finish the activity, and the idle afterwards lets posted
        // listener callbacks run.
        GShareWXEntryActivity entryActivity = Robolectric.buildActivity(GShareWXEntryActivity.class).create().get();
        entryActivity.onResp(resp);
        assertTrue(entryActivity.isFinishing());
        idleMainLooper();
    }

    @Test
    public void webPageIsSentToWeChatAndTheAnswerReachesTheListener() throws Exception {
        installWeChat();
        GShareWebMedia web = new GShareWebMedia();
        web.setWebPageUrl("https://example.com");
        web.setTitle("标题");
        web.setDescription("描述");
        web.setThumb(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));

        // This first share's request is discarded, but its onOpen still counts, giving two onOpen
        // before one onComplete.
        share(GSharePlatformType.WEIXIN_PLATFORM, web);
        // 同一引擎的第二次分享，回答只应回调一次
        SendMessageToWX.Req req = share(GSharePlatformType.WEIXIN_PLATFORM, web);

        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("https://example.com", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("标题", req.message.title);
        assertEquals("描述", req.message.description);
        assertTrue(req.message.thumbData.length > 0);

        // 微信回调的 <包名>.wxapi.WXEntryActivity 即 GShareWXEntryActivity
        ActivityInfo entryInfo = m_activity.getPackageManager().getActivityInfo(new ComponentName(m_activity, m_activity.getPackageName() + ".wxapi.WXEntryActivity"), 0);
        assertEquals(GShareWXEntryActivity.class.getName(), entryInfo.targetActivity);
        assertTrue(entryInfo.exported);
        // Answers the second share's transaction with success.
        answer(req.transaction, BaseResp.ErrCode.ERR_OK, null);
        assertEquals(Arrays.asList("onOpen WEIXIN_PLATFORM", "onOpen WEIXIN_PLATFORM", "onComplete WEIXIN_PLATFORM"), m_listener.m_listEvents);
    }

    @Test
    public void eachMediumIsSentAsItsWeChatMessage() throws Exception {
        installWeChat();
        GShareTextMedia text = new GShareTextMedia();
        text.setText("你好");
        SendMessageToWX.Req req = share(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM, text);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("你好", ((WXTextObject) req.message.mediaObject).text);

        GShareVendorSDKMusicMedia music = new GShareVendorSDKMusicMedia();
        music.setMusicUrl("https://example.com/a.mp3");
        req = share(GSharePlatformType.WEIXIN_PLATFORM, music);
        assertEquals("https://example.com/a.mp3", ((WXMusicObject) req.message.mediaObject).musicUrl);

        GShareVendorSDKVideoMedia video = new GShareVendorSDKVideoMedia();
        video.setVideoUrl("https://example.com/a.mp4");
        req = share(GSharePlatformType.WEIXIN_PLATFORM, video);
        assertEquals("https://example.com/a.mp4", ((WXVideoObject) req.message.mediaObject).videoUrl);

        // 大图：图片数据压缩到128K以内，缩略图16K以内
        int[] pixels = new int[800 * 800];
        // Random pixels from the fixed seed 1 barely compress and stay the same across runs; 800 x
        // 800 ARGB is 2,560,000 raw bytes, which must shrink to 131,072 bytes or less, and the
        // thumbnail to 16,384 or less.
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
        }
        GShareVendorSDKImageMedia image = new GShareVendorSDKImageMedia();
        image.setImage(Bitmap.createBitmap(pixels, 800, 800, Bitmap.Config.ARGB_8888));
        req = share(GSharePlatformType.WEIXIN_PLATFORM, image);
        byte[] imageData = ((WXImageObject) req.message.mediaObject).imageData;
        assertTrue(imageData.length > 0 && imageData.length <= 128 * 1024);
        assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= 16 * 1024);
    }

    @Test
    public void cancelAndErrorAnswersReachTheListenerAndForeignOnesAreIgnored() throws Exception {
        installWeChat();
        GShareTextMedia text = new GShareTextMedia();
        text.setText("你好");
        SendMessageToWX.Req req = share(GSharePlatformType.WEIXIN_PLATFORM, text);

        // text0 matches no pending share and is ignored, while the same real transaction is
        // answered twice and reaches the listener both times, as cancel and then error.
        answer("text0", BaseResp.ErrCode.ERR_OK, null);
        answer(req.transaction, BaseResp.ErrCode.ERR_USER_CANCEL, null);
        answer(req.transaction, BaseResp.ErrCode.ERR_SENT_FAILED, "发送失败");

        assertEquals(Arrays.asList("onOpen WEIXIN_PLATFORM", "onCancel WEIXIN_PLATFORM", "onError WEIXIN_PLATFORM 发送失败"), m_listener.m_listEvents);
    }

    @Test
    public void weChatNotInstalledSendsNothing() {
        GShareTextMedia text = new GShareTextMedia();
        text.setText("你好");

        // Calls GShareInterface directly, since share() would fail on the missing started intent.
        GShareInterface.getInstance(m_activity).doShareWithVendorSDK(m_activity, GSharePlatformType.WEIXIN_PLATFORM, text, m_listener);
        idleMainLooper();

        assertEquals(Collections.singletonList("onError WEIXIN_PLATFORM 微信APP未安装。"), m_listener.m_listEvents);
        // With no WeChat installed, nothing is started at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void freeStopsTheAnswersReachingTheListener() throws Exception {
        installWeChat();
        GShareTextMedia text = new GShareTextMedia();
        text.setText("你好");
        SendMessageToWX.Req req = share(GSharePlatformType.WEIXIN_PLATFORM, text);

        // free runs between the share and its answer, so the later onResp must not reach the
        // listener, leaving only onOpen.
        GShareInterface.free(m_activity);
        answer(req.transaction, BaseResp.ErrCode.ERR_OK, null);

        assertEquals(Collections.singletonList("onOpen WEIXIN_PLATFORM"), m_listener.m_listEvents);
    }
}
