/*
 * Checks the analytics events the share flow writes by reading them back from the Android log:
 * every message under GHomeSDKLog.TAG is the prefix "gshare_event " followed by one JSON object.
 * The tests pin event ids and names, the scene and custom data in api_params, and the flow_id
 * rule: a share and its later choice and result carry one id, and each new share starts a fresh
 * one. Custom data is cleared in setUp so that values set by one test do not appear in another
 * test's parameters.
 */
package com.velrizo.gshare;

import static com.velrizo.gshare.GShareTestHost.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import com.greport.ghomelog.GHomeSDKLog;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GShareAnalyticsTest {
    private Activity m_activity;
    private RecordingListener m_listener;
    private GShareTextMedia m_text;

    @Before
    public void setUp() {
        m_activity = startHostActivity();
        m_listener = new RecordingListener();
        m_text = new GShareTextMedia();
        m_text.setText("你好");
        GShareInterface.clearCustomData();
    }

    /** 从统计SDK替代件的日志中读回事件 */
    private static List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GHomeSDKLog.TAG)) {
            assertTrue(item.msg.startsWith("gshare_event "));
            events.add(new JSONObject(item.msg.substring("gshare_event ".length())));
        }
        return events;
    }

    @Test
    public void aShareAndItsResultAreReported() throws Exception {
        installApp("com.tencent.mm");
        GShareInterface.setSceneName("game_over");

        // With the WEIXIN app installed, the system share completes once the looper idles, giving
        // exactly two events: the share, then its result.
        GShareInterface.getInstance(m_activity).doShareWithSystemPrimal(m_activity, GSharePlatformType.WEIXIN_PLATFORM, m_text, m_listener);
        idleMainLooper();

        List<JSONObject> events = events();
        assertEquals(2, events.size());
        JSONObject share = events.get(0);
        String strFlowID = share.getString("flow_id");
        // flow_id is 32 characters, each a digit or a lowercase letter.
        assertTrue(strFlowID.matches("[0-9a-z]{32}"));
        assertEquals("gshare_active_share_sys", share.getString("active_id"));
        assertEquals("gshare_page_text", share.getString("page_id"));
        assertEquals("文字", share.getString("page_name"));
        assertEquals("gshare_button_wechat", share.getString("button_id"));
        assertEquals("微信好友", share.getString("button_name"));
        // api_params is itself a JSON string inside the event, so it must be parsed a second time.
        assertEquals("game_over", new JSONObject(share.getString("api_params")).getString("scene_name"));

        JSONObject result = events.get(1);
        assertEquals("gshare_active_result", result.getString("active_id"));
        assertEquals(0, result.getInt("api_return_code"));
        assertEquals("分享成功", result.getString("api_return_msg"));
        assertEquals(strFlowID, result.getString("flow_id"));
        assertEquals(Arrays.asList("onComplete WEIXIN_PLATFORM"), m_listener.m_listEvents);
    }

    @Test
    public void intentToShareReportsTheSceneAndTheValidCustomData() throws Exception {
        GShareInterface.setCustomDataValue("level", "3");
        // An empty key, an empty value and a null key are all dropped, so only level is kept.
        GShareInterface.setCustomDataValue("", "ignored");
        GShareInterface.setCustomDataValue("ignored", "");
        GShareInterface.setCustomDataValue(null, "ignored");
        GShareInterface.intentToShare(m_activity, "game_over");
        GShareInterface.clearCustomData();
        GShareInterface.intentToShare(m_activity, "game_over");

        List<JSONObject> events = events();
        JSONObject params = new JSONObject(events.get(0).getString("api_params"));
        // Three parameters: scene_name, intent_to_share fixed at "1", and level; after
        // clearCustomData, the second call has only the first two.
        assertEquals(3, params.length());
        assertEquals("game_over", params.getString("scene_name"));
        assertEquals("1", params.getString("intent_to_share"));
        assertEquals("3", params.getString("level"));
        assertEquals(2, new JSONObject(events.get(1).getString("api_params")).length());
    }

    @Test
    public void aPanelChoiceKeepsTheFlowIdAndErrorAndCancelAreReported() throws Exception {
        GShareVendorSDKImageMedia image = new GShareVendorSDKImageMedia();
        GShareInterface shareInterface = GShareInterface.getInstance(m_activity);

        // 面板中选择微信好友：未安装微信，经系统分享失败
        shareInterface.doShareWithVendorSDK(m_activity, GSharePlatformType.SDK_CHOOSE_PLATFORM, image, m_listener);
        // Index 1 is the first platform because index 0 is the panel title; WEIXIN is not
        // installed here, so this ends in an error.
        panelViews().get(1).performClick();
        idleMainLooper();
        // 再次打开面板并取消
        shareInterface.doShareWithVendorSDK(m_activity, GSharePlatformType.SDK_CHOOSE_PLATFORM, image, m_listener);
        List<TextView> views = panelViews();
        views.get(views.size() - 1).performClick();

        List<JSONObject> events = events();
        // Five events in order: panel opened, WEIXIN chosen, error result with code -1, second
        // panel opened, cancel result with code -2.
        assertEquals(5, events.size());
        String strFlowID = events.get(0).getString("flow_id");
        assertEquals("gshare_button_panel", events.get(0).getString("button_id"));
        assertEquals("gshare_active_share_sdk", events.get(0).getString("active_id"));
        assertEquals("gshare_page_pic", events.get(0).getString("page_id"));
        assertEquals("gshare_button_wechat", events.get(1).getString("button_id"));
        assertEquals(strFlowID, events.get(1).getString("flow_id"));
        assertEquals(-1, events.get(2).getInt("api_return_code"));
        assertEquals("微信未安装。", events.get(2).getString("api_return_msg"));
        assertEquals(strFlowID, events.get(2).getString("flow_id"));

        // Opening the panel again starts a new flow_id, which its cancel result keeps.
        assertNotEquals(strFlowID, events.get(3).getString("flow_id"));
        assertEquals(-2, events.get(4).getInt("api_return_code"));
        assertEquals("取消分享", events.get(4).getString("api_return_msg"));
        assertEquals(events.get(3).getString("flow_id"), events.get(4).getString("flow_id"));
        assertEquals(Arrays.asList("onError WEIXIN_PLATFORM 微信未安装。", "onCancel SDK_CHOOSE_PLATFORM"), m_listener.m_listEvents);
    }

    @Test
    public void aNewShareWithoutAResultRenewsTheFlowId() throws Exception {
        installApp("com.sina.weibo");
        putMetaData("WEIBO_APP_KEY", "123456789");
        GShareInterface shareInterface = GShareInterface.getInstance(m_activity);

        // 微博的结果尚未返回时再次分享
        shareInterface.doShareWithVendorSDK(m_activity, GSharePlatformType.SINA_WB_PLATFORM, m_text, m_listener);
        // The first share's result never comes back, so only two share events are logged, and the
        // second one still gets its own flow_id.
        shareInterface.doShareWithVendorSDK(m_activity, GSharePlatformType.SINA_WB_PLATFORM, m_text, m_listener);

        List<JSONObject> events = events();
        assertEquals(2, events.size());
        assertEquals("gshare_active_share_sdk", events.get(1).getString("active_id"));
        assertNotEquals(events.get(0).getString("flow_id"), events.get(1).getString("flow_id"));
    }
}
