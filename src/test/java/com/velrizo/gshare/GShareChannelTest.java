/*
 * Tests initChannelShareEnv, which downloads a JSON file and sets the WEIXIN, QQ and SINA_WB ids
 * from it: it uses the entry matched by the APPLICATION_CHANNEL meta-data, otherwise the one
 * matched by package name, and the default list fills any platform that entry lacks. The file is
 * served by an HttpServer on the loopback address that has only the /gshare.json context. The
 * download runs on its own thread, which the helper joins before the asserts. Static state in
 * GShareInterface and GSharePlatformConfig is reset by reflection before and after each test,
 * because it outlives a single test.
 */
package com.velrizo.gshare;

import static com.velrizo.gshare.GShareTestHost.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.velrizo.gshare.share_media.GShareTextMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GShareChannelTest {
    /**
     * platform_id 0, 1 and 2 supply the WEIXIN, QQ and SINA_WB ids. The official channel names
     * another package and overrides 0 and 2; the store channel names this app's package, carries a
     * signature and overrides 1.
     */
    private static final String CONFIG = "{"
            + "\"default_gshare_infos\":[{\"platform_id\":0,\"app_id\":\"wx_default\"},{\"platform_id\":1,\"app_id\":\"qq_default\"},{\"platform_id\":2,\"app_id\":\"wb_default\"}],"
            + "\"channels_gshare_infos\":["
            + "{\"channel_id\":\"official\",\"package_name\":\"com.other.app\",\"gshare_infos\":[{\"platform_id\":0,\"app_id\":\"wx_official\"},{\"platform_id\":2,\"app_id\":\"wb_official\"}]},"
            + "{\"channel_id\":\"store\",\"package_name\":\"com.velrizo.gshare\",\"signature\":\"0123456789abcdef0123456789abcdef\",\"gshare_infos\":[{\"platform_id\":1,\"app_id\":\"qq_store\"}]}]}";

    private Activity m_activity;
    private HttpServer m_server;

    @Before
    public void setUp() throws Exception {
        m_activity = startHostActivity();
        resetChannelEnv();
        // 测试自己在回环地址上提供配置文件
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/gshare.json", exchange -> {
            // Sends the exact length before the body and then closes the exchange, so the client
            // receives a complete response.
            byte[] body = CONFIG.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        m_server.start();
    }

    @After
    public void tearDown() {
        m_server.stop(0);
        resetChannelEnv();
    }

    /**
     * Clears what an earlier initialisation left behind: the success flag, which otherwise blocks
     * a second init, the default and current infos, the per-package map and the three platform
     * configs.
     */
    private static void resetChannelEnv() {
        ReflectionHelpers.setStaticField(GShareInterface.class, "m_bIsChannelShareEnvInitSucceed", false);
        ReflectionHelpers.setStaticField(GShareInterface.class, "m_defaultChannelInfos", null);
        ReflectionHelpers.setStaticField(GShareInterface.class, "m_curChannelShareInfos", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(GShareInterface.class, "m_mapPackageNameShareInfos").clear();
        GSharePlatformConfig.setWeixin(null);
        GSharePlatformConfig.setQQ(null);
        GSharePlatformConfig.setSinaWB(null);
    }

    /** 调用 initChannelShareEnv 并等待其下载线程结束 */
    private void initChannelShareEnv(String strPath) throws Exception {
        // Snapshot of the live threads; any thread that appears after the call is taken as the
        // download and joined for up to 10 seconds, so the asserts see its result.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        GShareInterface.initChannelShareEnv(m_activity, "http://127.0.0.1:" + m_server.getAddress().getPort() + strPath);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(10000);
            }
        }
    }

    /**
     * The WEIXIN and QQ configs expose getAppID and the SINA_WB one getAppKey, so one helper reads
     * all of them.
     */
    private static String appID(GSharePlatformType platformType) {
        GSharePlatformConfig.GSharePlatform platform = GSharePlatformConfig.getPlatform(platformType);
        if (platform instanceof GSharePlatformConfig.GShareWeiXinPlatform) {
            return ((GSharePlatformConfig.GShareWeiXinPlatform) platform).getAppID();
        } else if (platform instanceof GSharePlatformConfig.GShareQQPlatform) {
            return ((GSharePlatformConfig.GShareQQPlatform) platform).getAppID();
        }
        return ((GSharePlatformConfig.GShareSinaWBPlatform) platform).getAppKey();
    }

    @Test
    public void theAppsChannelSetsItsAppIdsCompletedByTheDefaults() throws Exception {
        // The official channel supplies its own WEIXIN and SINA_WB ids; QQ, which that entry
        // lacks, falls back to the default, and each id also covers the circle or zone platform.
        putMetaData("APPLICATION_CHANNEL", "official");

        initChannelShareEnv("/gshare.json");

        assertEquals("wx_official", appID(GSharePlatformType.WEIXIN_PLATFORM));
        assertEquals("wx_official", appID(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM));
        assertEquals("qq_default", appID(GSharePlatformType.QQ_PLATFORM));
        assertEquals("qq_default", appID(GSharePlatformType.QZONE_PLATFORM));
        assertEquals("wb_official", appID(GSharePlatformType.SINA_WB_PLATFORM));
    }

    @Test
    public void anUnknownChannelUsesThePackageNameEntry() throws Exception {
        // No channel_id matches, so the store entry, whose package_name is this app's, is used;
        // its signature does not stop the QZONE id from being set, and the rest comes from the
        // defaults.
        putMetaData("APPLICATION_CHANNEL", "unknown");

        initChannelShareEnv("/gshare.json");

        assertEquals("wx_default", appID(GSharePlatformType.WEIXIN_PLATFORM));
        assertEquals("qq_store", appID(GSharePlatformType.QZONE_PLATFORM));
        assertEquals("wb_default", appID(GSharePlatformType.SINA_WB_PLATFORM));
    }

    @Test
    public void aFileThatCannotBeDownloadedSetsNothing() throws Exception {
        putMetaData("APPLICATION_CHANNEL", "official");

        // The server has no such context and answers 404, so no id is set.
        initChannelShareEnv("/missing.json");

        assertNull(appID(GSharePlatformType.WEIXIN_PLATFORM));
        assertNull(appID(GSharePlatformType.QQ_PLATFORM));
        assertNull(appID(GSharePlatformType.SINA_WB_PLATFORM));

        // 下载失败不算初始化成功，之后可以再次初始化
        initChannelShareEnv("/gshare.json");
        assertEquals("wx_official", appID(GSharePlatformType.WEIXIN_PLATFORM));
    }

    @Test
    public void aChannelSignatureOtherThanTheAppsFallsBackToTheSystemShare() throws Exception {
        // The store entry sets only a QQ id and carries a signature other than this app's, so the
        // SINA_WB vendor share falls back to a system share: the chooser targets the installed
        // package with the text as EXTRA_TEXT, and the share completes.
        putMetaData("APPLICATION_CHANNEL", "store");
        putMetaData("WEIBO_APP_KEY", "123456789");
        installApp("com.sina.weibo");
        initChannelShareEnv("/gshare.json");
        RecordingListener listener = new RecordingListener();
        GShareTextMedia text = new GShareTextMedia();
        text.setText("你好");

        GShareInterface.getInstance(m_activity).doShareWithVendorSDK(m_activity, GSharePlatformType.SINA_WB_PLATFORM, text, listener);
        idleMainLooper();

        Intent target = nextChooserTarget(m_activity);
        assertEquals("com.sina.weibo", target.getPackage());
        assertEquals("你好", target.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("onComplete SINA_WB_PLATFORM", listener.m_listEvents.get(0));
    }
}
