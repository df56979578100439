package com.velrizo.gshare;

import static com.velrizo.gshare.GShareTestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.velrizo.gshare.share_media.GShareTextMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        installApp("com.tencent.mm");
        GShareTextMedia text = new GShareTextMedia();
        text.setText("你好");

        GShareInterface.getInstance(m_activity).doShareWithSystemPrimal(m_activity, GSharePlatformType.WEIXIN_PLATFORM, text, m_listener);
        idleMainLooper();

        Intent target = nextChooserTarget(m_activity);
        assertEquals(Intent.ACTION_SEND, target.getAction());
        assertEquals("text/plain", target.getType());
        assertEquals("com.tencent.mm/.ui.tools.ShareImgUI", target.getComponent().flattenToShortString());
        assertEquals("你好", target.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Arrays.asList("onComplete WEIXIN_PLATFORM"), m_listener.m_listEvents);
    }
}
