/*
 * Robolectric tests that drive QQ and QQ Zone sharing through GShareInterface.doShareWithVendorSDK
 * and check the intent started for a result, its extras and the listener events. Each test starts
 * a fresh host activity and sets the QQ app id meta-data; most then install the QQ package and
 * declare the SDK activities in the package manager before sharing. Answers go back through the
 * host's onActivityResult, and RecordingListener turns callbacks into strings, so one list
 * comparison checks both kind and order. When the SDK activities are not declared, the share is
 * expected to go to the system chooser instead.
 */
package com.velrizo.gshare;

import static com.velrizo.gshare.GShareTestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GShareQQTest {
    private Activity m_activity;
    private RecordingListener m_listener;

    @Before
    public void setUp() {
        m_activity = startHostActivity();
        m_listener = new RecordingListener();
        // Meta-data must be in place before any share, because the engine reads it from the host
        // application info; no test here asserts on the value itself.
        putMetaData("QQ_APP_ID", "1101234567");
    }

    /** 宿主清单中声明的QQ SDK的Activity */
    private void declareQQSDKActivities() {
        // Both names are registered under the host package so the package manager reports the SDK
        // activities as declared; the fallback test skips this call on purpose.
        for (String strName : new String[] {"com.tencent.tauth.AuthActivity", "com.tencent.connect.common.AssistActivity"}) {
            ActivityInfo activityInfo = new ActivityInfo();
            activityInfo.name = strName;
            activityInfo.packageName = m_activity.getPackageName();
            shadowOf(m_activity.getPackageManager()).addOrUpdateActivity(activityInfo);
        }
    }

    /**
     * Shares, drains the main looper so posted work runs, then pops the next activity started for
     * result; returns null when nothing was started, which the error cases assert.
     */
    private ShadowActivity.IntentForResult share(GSharePlatformType platformType, GShareBaseMedia media) {
        GShareInterface.getInstance(m_activity).doShareWithVendorSDK(m_activity, platformType, media, m_listener);
        idleMainLooper();
        return shadowOf(m_activity).getNextStartedActivityForResult();
    }

    /** QQ的回答经宿主的 onActivityResult 转给 GShareInterface */
    private void answer(ShadowActivity.IntentForResult request, int nResultCode, String strResult) {
        // The result intent carries the action and result extras the QQ answer is read from;
        // strResult may be null, as in the cancel case.
        Intent data = new Intent();
        data.putExtra("key_action", "action_share");
        data.putExtra("result", strResult);
        // receiveResult looks up the request by its intent, so passing request.intent is what
        // routes the answer to HostActivity.onActivityResult with the original request code.
        shadowOf(m_activity).receiveResult(request.intent, nResultCode, data);
        idleMainLooper();
    }

    @Test
    public void webPageIsHandedToQQAndTheAnswerReachesTheListener() {
        installApp("com.tencent.mobileqq");
        declareQQSDKActivities();
        GShareWebMedia web = new GShareWebMedia();
        web.setWebPageUrl("https://example.com");
        web.setTitle("标题");
        web.setDescription("描述");
        web.setThumb(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));

        ShadowActivity.IntentForResult request = share(GSharePlatformType.QQ_PLATFORM, web);

        // Request code and req_type are pinned to the exact values sent; the QZone share in the
        // next test uses a different request code.
        assertEquals(10103, request.requestCode);
        assertEquals("com.tencent.mobileqq", request.intent.getPackage());
        Bundle params = request.intent.getExtras();
        assertEquals(1, params.getInt("req_type"));
        assertEquals("标题", params.getString("title"));
        assertEquals("描述", params.getString("summary"));
        assertEquals("https://example.com", params.getString("targetUrl"));
        // 缩略图保存为应用外部文件目录中的JPEG
        String strImagePath = params.getString("imageLocalUrl");
        assertTrue(strImagePath.startsWith(m_activity.getExternalFilesDir(null).getPath()));
        // Decoding the file back to width 20 shows the thumbnail bitmap itself was written, not
        // only a path handed over.
        assertEquals(20, BitmapFactory.decodeFile(strImagePath).getWidth());
        // After the hand-off only onOpen has fired; completion waits for the answer.
        assertEquals(Collections.singletonList("onOpen QQ_PLATFORM"), m_listener.m_listEvents);

        // RESULT_OK with ret 0 in the JSON is expected to become onComplete.
        answer(request, Activity.RESULT_OK, "{\"ret\":0}");
        assertEquals(Arrays.asList("onOpen QQ_PLATFORM", "onComplete QQ_PLATFORM"), m_listener.m_listEvents);
    }

    @Test
    public void eachMediumIsHandedWithItsParams() {
        installApp("com.tencent.mobileqq");
        declareQQSDKActivities();

        GShareVendorSDKImageMedia image = new GShareVendorSDKImageMedia();
        image.setImage(Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888));
        // Each share pops its own started intent, so the shares in a row never read each other's
        // extras.
        Bundle params = share(GSharePlatformType.QQ_PLATFORM, image).intent.getExtras();
        assertEquals(5, params.getInt("req_type"));
        assertEquals(30, BitmapFactory.decodeFile(params.getString("imageLocalUrl")).getWidth());

        GShareVendorSDKMusicMedia music = new GShareVendorSDKMusicMedia();
        music.setMusicUrl("https://example.com/a.mp3");
        params = share(GSharePlatformType.QQ_PLATFORM, music).intent.getExtras();
        assertEquals(2, params.getInt("req_type"));
        assertEquals("https://example.com/a.mp3", params.getString("audio_url"));

        GShareWebMedia web = new GShareWebMedia();
        web.setWebPageUrl("https://example.com");
        // QZone reads targetUrl as a plain intent extra here, alongside its own request code.
        ShadowActivity.IntentForResult request = share(GSharePlatformType.QZONE_PLATFORM, web);
        assertEquals(10104, request.requestCode);
        assertEquals("https://example.com", request.intent.getStringExtra("targetUrl"));

        // QQ空间只能分享网页
        assertNull(share(GSharePlatformType.QZONE_PLATFORM, new GShareTextMedia()));
        // The last event is read because the earlier shares in this test already added onOpen
        // events.
        assertEquals("onError QZONE_PLATFORM 不支持的媒体类型。", m_listener.m_listEvents.get(m_listener.m_listEvents.size() - 1));
    }

    @Test
    public void cancelAndErrorAnswersReachTheListener() {
        installApp("com.tencent.mobileqq");
        declareQQSDKActivities();
        GShareVendorSDKMusicMedia music = new GShareVendorSDKMusicMedia();
        music.setMusicUrl("https://example.com/a.mp3");

        // Each share adds its own onOpen before its answer; a cancelled result gives onCancel, and
        // ret -1 with msg gives onError built from the code, the message and the raw JSON as
        // detail.
        answer(share(GSharePlatformType.QQ_PLATFORM, music), Activity.RESULT_CANCELED, null);
        answer(share(GSharePlatformType.QQ_PLATFORM, music), Activity.RESULT_OK, "{\"ret\":-1,\"msg\":\"分享失败\"}");

        assertEquals(Arrays.asList("onOpen QQ_PLATFORM", "onCancel QQ_PLATFORM", "onOpen QQ_PLATFORM",
                "onError QQ_PLATFORM errorCode: -1, errorMsg: 分享失败, errorDetail: {\"ret\":-1,\"msg\":\"分享失败\"}"), m_listener.m_listEvents);
    }

    @Test
    public void qqNotInstalledReachesOnError() {
        declareQQSDKActivities();

        // Without installApp the package manager has no QQ, so nothing starts and onError arrives
        // with no onOpen before it.
        assertNull(share(GSharePlatformType.QQ_PLATFORM, new GShareVendorSDKImageMedia()));
        assertEquals(Collections.singletonList("onError QQ_PLATFORM 腾讯QQ未安装。"), m_listener.m_listEvents);
    }

    @Test
    public void missingSDKActivitiesFallBackToTheSystemShare() {
        installApp("com.tencent.mobileqq");
        GShareTextMedia text = new GShareTextMedia();
        text.setText("你好");

        // Calls GShareInterface directly rather than share(), since the fallback starts a chooser
        // with startActivity, not for a result.
        GShareInterface.getInstance(m_activity).doShareWithVendorSDK(m_activity, GSharePlatformType.QQ_PLATFORM, text, m_listener);
        idleMainLooper();

        Intent target = nextChooserTarget(m_activity);
        assertEquals(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"), target.getComponent());
        assertEquals("你好", target.getStringExtra(Intent.EXTRA_TEXT));
        // The system path reports onComplete right after the chooser starts, with no onOpen.
        assertEquals(Collections.singletonList("onComplete QQ_PLATFORM"), m_listener.m_listEvents);
    }
}
