/*
 * Tests the platform panel opened for SDK_CHOOSE_PLATFORM: which platforms each medium offers
 * through the vendor SDK path and through the system share path, what a platform click or a cancel
 * does, and how support options narrow the list. The panel is read as its text views, title first
 * and cancel last, and panelPlatforms trims those two off. tearDown resets the support options to
 * ALL_OPTIONS so that a narrowed set cannot leak into another test.
 */
package com.velrizo.gshare;

import static com.velrizo.gshare.GShareTestHost.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalImageMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalMusicMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalVideoMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKVideoMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.util.ResourceFinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GSharePanelTest {
    private static final int ALL_OPTIONS = 0x1F;

    private Activity m_activity;
    private RecordingListener m_listener;

    @Before
    public void setUp() {
        m_activity = startHostActivity();
        m_listener = new RecordingListener();
    }

    @After
    public void tearDown() {
        GShareInterface.setPlatformSupportOptions(m_activity, ALL_OPTIONS);
    }

    private static List<String> panelPlatforms() {
        List<String> texts = new ArrayList<>();
        for (TextView item : panelViews()) {
            texts.add(item.getText().toString());
        }
        // Drops the title and the cancel item; this needs at least two views, or subList throws.
        return texts.subList(1, texts.size() - 1);
    }

    private List<String> vendorPanel(GShareBaseMedia media) {
        GShareInterface.getInstance(m_activity).doShareWithVendorSDK(m_activity, GSharePlatformType.SDK_CHOOSE_PLATFORM, media, m_listener);
        return panelPlatforms();
    }

    private List<String> systemPanel(GShareBaseMedia media) {
        GShareInterface.getInstance(m_activity).doShareWithSystemPrimal(m_activity, GSharePlatformType.SDK_CHOOSE_PLATFORM, media, m_listener);
        return panelPlatforms();
    }

    /**
     * Clicks the first item whose text matches and fails the test if none does; contentEquals
     * compares the characters even when the text is styled.
     */
    private static void click(String strText) {
        for (TextView item : panelViews()) {
            if (strText.contentEquals(item.getText())) {
                item.performClick();
                return;
            }
        }
        fail("no panel item " + strText);
    }

    @Test
    public void vendorPanelListsPlatformsAndSharesToTheClickedOne() {
        installApp("com.tencent.mm");
        GShareWebMedia web = new GShareWebMedia();
        web.setWebPageUrl("https://example.com");
        web.setDescription("网页描述");
        web.setThumb(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));

        // A web page with a URL, a description and a thumbnail is offered on all five platforms.
        assertEquals(Arrays.asList("微信好友", "微信朋友圈", "QQ好友", "QQ空间", "新浪微博"), vendorPanel(web));
        TextView wxItem = panelViews().get(1);
        // Index 1 of getCompoundDrawables is the top drawable, and its bounds are 50 pixels wide.
        assertEquals(50, wxItem.getCompoundDrawables()[1].getBounds().width());

        click("微信好友");
        idleMainLooper();

        // 未设置微信APP ID，网页以其缩略图经系统分享到微信
        Intent target = nextChooserTarget(m_activity);
        // The target is that app's image share activity, with the description as EXTRA_TEXT.
        assertEquals("com.tencent.mm/.ui.tools.ShareImgUI", target.getComponent().flattenToShortString());
        assertEquals("网页描述", target.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Arrays.asList("onComplete WEIXIN_PLATFORM"), m_listener.m_listEvents);
        // The click also dismisses the panel.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void vendorPanelDropsPlatformsTheMediumCannotTake() {
        GShareTextMedia text = new GShareTextMedia();
        // Text drops both QQ platforms, a plain image drops only QQ空间, and music keeps the WEIXIN
        // pair and QQ好友.
        assertEquals(Arrays.asList("微信好友", "微信朋友圈", "新浪微博"), vendorPanel(text));

        GShareVendorSDKImageMedia image = new GShareVendorSDKImageMedia();
        assertEquals(Arrays.asList("微信好友", "微信朋友圈", "QQ好友", "新浪微博"), vendorPanel(image));

        GShareVendorSDKMusicMedia music = new GShareVendorSDKMusicMedia();
        assertEquals(Arrays.asList("微信好友", "微信朋友圈", "QQ好友"), vendorPanel(music));

        GShareVendorSDKVideoMedia onlineVideo = new GShareVendorSDKVideoMedia();
        onlineVideo.setVideoUrl("https://example.com/a.mp4");
        // A video with an http URL goes to the WEIXIN pair only, while a local path goes to
        // SINA_WB only.
        assertEquals(Arrays.asList("微信好友", "微信朋友圈"), vendorPanel(onlineVideo));

        GShareVendorSDKVideoMedia localVideo = new GShareVendorSDKVideoMedia();
        localVideo.setVideoUrl("/sdcard/a.mp4");
        assertEquals(Arrays.asList("新浪微博"), vendorPanel(localVideo));
    }

    @Test
    public void systemPanelDropsPlatformsTheMediumCannotTake() {
        // On the system path, text loses only 微信朋友圈, video keeps 微信好友 and QQ好友, and music keeps
        // QQ好友 alone.
        assertEquals(Arrays.asList("微信好友", "QQ好友", "QQ空间", "新浪微博"), systemPanel(new GShareTextMedia()));
        assertEquals(Arrays.asList("微信好友", "微信朋友圈", "QQ好友", "QQ空间", "新浪微博"), systemPanel(new GShareSystemPrimalImageMedia()));
        assertEquals(Arrays.asList("微信好友", "QQ好友"), systemPanel(new GShareSystemPrimalVideoMedia()));
        assertEquals(Arrays.asList("QQ好友"), systemPanel(new GShareSystemPrimalMusicMedia()));
    }

    @Test
    public void systemPanelRejectsWebPage() {
        // A web page is refused before any panel appears: there is no dialog, and a single onError
        // carries string resource gl_share_error2.
        GShareInterface.getInstance(m_activity).doShareWithSystemPrimal(m_activity, GSharePlatformType.SDK_CHOOSE_PLATFORM, new GShareWebMedia(), m_listener);

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("onError SDK_CHOOSE_PLATFORM " + ResourceFinder.getString(m_activity, "gl_share_error2")), m_listener.m_listEvents);
        assertEquals("系统分享不支持分享网页。", ResourceFinder.getString(m_activity, "gl_share_error2"));
    }

    @Test
    public void cancelReportsOnCancelAndSavesTheImage() {
        GShareVendorSDKImageMedia image = new GShareVendorSDKImageMedia();
        image.setImage(Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888));
        // Cancelling the panel for a bitmap image reports onCancel and writes the image as one
        // non-empty .jpg into the external files directory, which holds nothing else in this test.
        vendorPanel(image);

        click("取消");

        assertEquals(Arrays.asList("onCancel SDK_CHOOSE_PLATFORM"), m_listener.m_listEvents);
        File[] saved = m_activity.getExternalFilesDir(null).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertTrue(saved[0].length() > 0);
    }

    @Test
    public void supportOptionsLimitThePanel() {
        // Only two option bits are set, so only 微信好友 and QQ好友 remain, even for an image, which
        // otherwise also shows 微信朋友圈 and 新浪微博.
        GShareInterface.setPlatformSupportOptions(m_activity, GShareInterface.WEIXIN_PLATFORM_SUPPORT_OPTION | GShareInterface.QQ_PLATFORM_SUPPORT_OPTION);

        assertEquals(Arrays.asList("微信好友", "QQ好友"), vendorPanel(new GShareVendorSDKImageMedia()));
    }
}
