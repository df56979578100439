/*
 * Robolectric tests for doShareWithSystemPrimal, which hands media to a platform app through the
 * system chooser. Each test installs the target package, shares, idles the main looper and unwraps
 * the chooser with nextChooserTarget to check action, MIME type, component or package, text and
 * stream URIs. Media files are written into the app's external files directory, and the tests
 * expect them to come out as GShareProvider content URIs. Success is expected as a lone onComplete
 * once the chooser starts, and a missing app, unsupported media, an empty path list or null media
 * as onError with no activity started. The last test shows a vendor-SDK share to WeChat taking
 * this route when no WeChat app id meta-data is set.
 */
package com.velrizo.gshare;

import static com.velrizo.gshare.GShareTestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.velrizo.gshare.share_media.GShareSystemPrimalImageMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalMusicMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalVideoMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.util.ResourceFinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GShareSystemPrimalTest {
    private Activity m_activity;
    private RecordingListener m_listener;

    @Before
    public void setUp() {
        m_activity = startHostActivity();
        m_listener = new RecordingListener();
    }

    @Test
    public void textGoesToWeChatAsPlainTextInChooser() {
        // Only the WeChat package is installed; no meta-data is needed for the system path.
        installApp("com.tencent.mm");
        GShareTextMedia text = new GShareTextMedia();
        text.setText("你好");

        GShareInterface.getInstance(m_activity).doShareWithSystemPrimal(m_activity, GSharePlatformType.WEIXIN_PLATFORM, text, m_listener);
        idleMainLooper();

        Intent target = nextChooserTarget(m_activity);
        assertEquals(Intent.ACTION_SEND, target.getAction());
        assertEquals("text/plain", target.getType());
        // WeChat is targeted through an explicit component, not just its package.
        assertEquals("com.tencent.mm/.ui.tools.ShareImgUI", target.getComponent().flattenToShortString());
        assertEquals("你好", target.getStringExtra(Intent.EXTRA_TEXT));
        // No onOpen precedes onComplete on this path.
        assertEquals(Arrays.asList("onComplete WEIXIN_PLATFORM"), m_listener.m_listEvents);
    }

    /**
     * Writes the file's own name as UTF-8 so the file exists and is non-empty, then returns the
     * absolute path that addMediaPath takes. The file sits in the external files directory, which
     * is where the asserted provider URIs point.
     */
    private String writeMediaFile(String strName) throws Exception {
        File file = new File(m_activity.getExternalFilesDir(null), strName);
        FileOutputStream outputStream = new FileOutputStream(file);
        outputStream.write(strName.getBytes("UTF-8"));
        outputStream.close();
        return file.getAbsolutePath();
    }

    @Test
    public void oneImageGoesToWeiboByPackageAsProviderUri() throws Exception {
        installApp("com.sina.weibo");
        GShareSystemPrimalImageMedia image = new GShareSystemPrimalImageMedia();
        image.setDescription("图片描述");
        image.addMediaPath(writeMediaFile("a.jpg"));

        GShareInterface.getInstance(m_activity).doShareWithSystemPrimal(m_activity, GSharePlatformType.SINA_WB_PLATFORM, image, m_listener);
        idleMainLooper();

        Intent target = nextChooserTarget(m_activity);
        assertEquals(Intent.ACTION_SEND, target.getAction());
        assertEquals("image/*", target.getType());
        assertEquals("com.sina.weibo", target.getPackage());
        // Weibo is targeted by package only, so the component stays null, unlike WeChat and QQ.
        assertNull(target.getComponent());
        assertEquals("图片描述", target.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = target.getParcelableExtra(Intent.EXTRA_STREAM);
        // One path gives ACTION_SEND with a single Uri in EXTRA_STREAM; the file name a.jpg stays
        // as the last segment.
        assertEquals("content://com.velrizo.gshare.gshare.fileprovider/gshare_files/a.jpg", uri.toString());
        assertEquals(Arrays.asList("onComplete SINA_WB_PLATFORM"), m_listener.m_listEvents);
    }

    @Test
    public void severalVideosGoToQQAsSendMultiple() throws Exception {
        installApp("com.tencent.mobileqq");
        GShareSystemPrimalVideoMedia video = new GShareSystemPrimalVideoMedia();
        video.setDescription("视频描述");
        video.addMediaPath(writeMediaFile("a.mp4"));
        video.addMediaPath(writeMediaFile("b.mp4"));

        GShareInterface.getInstance(m_activity).doShareWithSystemPrimal(m_activity, GSharePlatformType.QQ_PLATFORM, video, m_listener);
        idleMainLooper();

        Intent target = nextChooserTarget(m_activity);
        // Two paths switch the action to ACTION_SEND_MULTIPLE and EXTRA_STREAM becomes a list.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, target.getAction());
        assertEquals("video/*", target.getType());
        assertEquals("com.tencent.mobileqq/.activity.JumpActivity", target.getComponent().flattenToShortString());
        assertEquals("视频描述", target.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> uris = target.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The URIs keep the order in which the paths were added.
        assertEquals(Arrays.asList(
                Uri.parse("content://com.velrizo.gshare.gshare.fileprovider/gshare_files/a.mp4"),
                Uri.parse("content://com.velrizo.gshare.gshare.fileprovider/gshare_files/b.mp4")), uris);
        assertEquals(Arrays.asList("onComplete QQ_PLATFORM"), m_listener.m_listEvents);
    }

    @Test
    public void systemShareErrorsReachOnError() {
        installApp("com.tencent.mm");
        // All four shares run before one idle, so the asserted list follows the call order.
        GShareInterface shareInterface = GShareInterface.getInstance(m_activity);

        // 平台应用未安装
        GShareTextMedia text = new GShareTextMedia();
        text.setText("你好");
        // QZone is not installed; only WeChat is.
        shareInterface.doShareWithSystemPrimal(m_activity, GSharePlatformType.QZONE_PLATFORM, text, m_listener);
        // 平台不支持该媒体
        GShareSystemPrimalMusicMedia music = new GShareSystemPrimalMusicMedia();
        // This file is never created, so only the rejection of audio for WeChat Moments is under
        // test.
        music.addMediaPath("/sdcard/a.mp3");
        shareInterface.doShareWithSystemPrimal(m_activity, GSharePlatformType.WEIXIN_CIRCLE_PLATFORM, music, m_listener);
        // 没有媒体路径
        shareInterface.doShareWithSystemPrimal(m_activity, GSharePlatformType.WEIXIN_PLATFORM, new GShareSystemPrimalImageMedia(), m_listener);
        // 没有媒体
        shareInterface.doShareWithSystemPrimal(m_activity, GSharePlatformType.WEIXIN_PLATFORM, null, m_listener);
        idleMainLooper();

        assertEquals(Arrays.asList(
                "onError QZONE_PLATFORM QQ空间未安装。",
                "onError WEIXIN_CIRCLE_PLATFORM 微信朋友圈不支持分享音频。",
                "onError WEIXIN_PLATFORM 未传入媒体资源。",
                "onError WEIXIN_PLATFORM " + ResourceFinder.getString(m_activity, "gl_share_error1")), m_listener.m_listEvents);
        assertEquals("分享内容为空。", ResourceFinder.getString(m_activity, "gl_share_error1"));
        // None of the four calls started anything, not even a chooser.
        assertNull(shadowOf(m_activity).getNextStartedActivity());
    }

    @Test
    public void vendorShareWithoutAppIdFallsBackToSystemImage() throws Exception {
        installApp("com.tencent.mm");
        GShareVendorSDKImageMedia image = new GShareVendorSDKImageMedia();
        // This medium carries a 40 x 20 bitmap instead of a path, so the bitmap must be saved to a
        // file before it can be shared.
        image.setImage(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        image.setDescription("图片描述");

        // setUp put no WeChat app id, so the vendor call is expected to take the system route.
        GShareInterface.getInstance(m_activity).doShareWithVendorSDK(m_activity, GSharePlatformType.WEIXIN_PLATFORM, image, m_listener);
        idleMainLooper();

        Intent target = nextChooserTarget(m_activity);
        assertEquals("image/*", target.getType());
        // The same explicit WeChat component as a direct system share.
        assertEquals("com.tencent.mm/.ui.tools.ShareImgUI", target.getComponent().flattenToShortString());
        assertEquals("图片描述", target.getStringExtra(Intent.EXTRA_TEXT));
        // 图片已保存为JPEG，并以 GShareProvider 的URI分享
        Uri uri = target.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString().startsWith("content://com.velrizo.gshare.gshare.fileprovider/gshare_files/"));
        // The URI's last segment names a file directly in the external files directory; decoding
        // it to width 40 shows the bitmap was written there.
        Bitmap saved = BitmapFactory.decodeFile(new File(m_activity.getExternalFilesDir(null), uri.getLastPathSegment()).getPath());
        assertEquals(40, saved.getWidth());
        // The fallback reports like the system path, a lone onComplete.
        assertEquals(Arrays.asList("onComplete WEIXIN_PLATFORM"), m_listener.m_listEvents);
    }
}
