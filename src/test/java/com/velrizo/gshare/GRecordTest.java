/*
 * Drives the screen-recording flow of GShareInterface under Robolectric, with each test playing
 * the system's part: granting or denying RECORD_AUDIO, answering the screen-capture consent, and
 * creating, binding and starting RecordService by hand through a ServiceController. Every callback
 * of the shared GShareRecordListener appends one string to m_listEvents, so a single list
 * comparison checks which callbacks ran and in what order. RecordService and GRecordEngine
 * internals are read or cleared by field name through ReflectionHelpers, so renaming those fields
 * breaks these tests. The nested MediaRecorder shadow makes prepare or start throw to reach the
 * failure paths.
 */
package com.velrizo.gshare;

import static com.velrizo.gshare.GShareTestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IInterface;
import android.widget.TextView;

import com.velrizo.gshare.listener.GShareRecordListener;
import com.velrizo.gshare.record.GRecordEngine;
import com.velrizo.gshare.record.RecordService;
import com.velrizo.gshare.record.RecordStatus;
import com.velrizo.gshare.util.ResourceFinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // 原生图形：通知的大图标由 BitmapFactory 真正解码
public class GRecordTest {
    /**
     * Request codes the library is expected to use for the consent activity and the permission
     * request; the tests compare them with what was actually sent, so they must change together
     * with the library's values.
     */
    private static final int RECORD_REQUEST_CODE = 0xA5;
    private static final int AUDIO_REQUEST_CODE = 0xA9;

    private Activity m_activity;
    private Application m_app;
    /**
     * One entry per callback, the callback name plus its argument, e.g. "onEndRecordSuccess
     * <path>"; JUnit builds a new test instance for each test, so the list starts empty every
     * time.
     */
    private final List<String> m_listEvents = new ArrayList<>();
    private final GShareRecordListener m_recordListener = new GShareRecordListener() {
        @Override
        public void onStartRecordSuccess() {
            m_listEvents.add("onStartRecordSuccess");
        }

        @Override
        public void onStartRecordFailed(String strErrMsg) {
            m_listEvents.add("onStartRecordFailed " + strErrMsg);
        }

        @Override
        public void onEndRecordSuccess(String strFilePath) {
            m_listEvents.add("onEndRecordSuccess " + strFilePath);
        }

        @Override
        public void onEndRecordFailed(String strErrMsg) {
            m_listEvents.add("onEndRecordFailed " + strErrMsg);
        }
    };

    @Before
    public void setUp() {
        // Of the calls in setUp, only initRecordService below hands this activity to the record
        // API before startRecord is called.
        m_activity = startHostActivity();
        m_app = RuntimeEnvironment.getApplication();
        // 设备的外部存储已挂载
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GShareInterface.initRecordService(m_activity);
    }

    /**
     * 设备的录屏授权结果：系统返回的Intent带有 media projection 的binder。这里是其最简的替身。
     */
    private static Intent consentData() {
        // A one-element array lets the Binder, which is built first, return the proxy built after
        // it: the binder's queryLocalInterface needs the proxy, and the proxy's asBinder needs the
        // binder.
        final IInterface[] projection = new IInterface[1];
        final Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String strDescriptor) {
                return projection[0];
            }
        };
        // Dynamic proxy for IMediaProjection: asBinder returns the binder above, any other boolean
        // method returns true, any int method returns 0, and the rest return null, since a null
        // result for a primitive return type would fail when unboxed.
        projection[0] = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> returnType = method.getReturnType();
                    if ("asBinder".equals(method.getName())) {
                        return binder;
                    }
                    return returnType == boolean.class ? Boolean.TRUE : returnType == int.class ? Integer.valueOf(0) : null;
                });
        Bundle extras = new Bundle();
        // Stored under the extra from which MediaProjectionManager.getMediaProjection reads the
        // projection binder when the consent result arrives with RESULT_OK.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    private ShadowActivity.IntentForResult startRecordWithPermission() {
        // Granting RECORD_AUDIO first makes startRecord skip the permission request, so the next
        // started activity is the consent request returned here; the result is null if nothing was
        // started.
        shadowOf(m_app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        GShareInterface.startRecord(m_recordListener);
        return shadowOf(m_activity).getNextStartedActivityForResult();
    }

    /** 用户同意录屏；系统启动并绑定 RecordService */
    private RecordService consentAndRunService() {
        ShadowActivity.IntentForResult consent = startRecordWithPermission();
        // The service is created and its binder registered for RecordService before the consent
        // result arrives, so the connection the library opens is handed this very instance, the
        // one whose fields the tests later inspect.
        ServiceController<RecordService> controller = Robolectric.buildService(RecordService.class).create();
        shadowOf(m_app).setComponentNameAndServiceForBindService(new ComponentName(m_app, RecordService.class), controller.get().onBind(null));

        // RESULT_OK with the projection intent makes the library ask for RecordService to be
        // started.
        shadowOf(m_activity).receiveResult(consent.intent, Activity.RESULT_OK, consentData());
        // Robolectric only records the start request; the intent is taken from it and delivered to
        // onStartCommand below with flags 0 and start id 1.
        Intent started = shadowOf(m_app).getNextStartedService();
        controller.withIntent(started).startCommand(0, 1);
        // Runs whatever the start posted to the main looper before the caller asserts on the
        // callbacks.
        idleMainLooper();
        return controller.get();
    }

    @Test
    public void recordStopAndShareTheVideo() {
        // Installed so the QQ好友 click below shares instead of failing as not installed, the
        // outcome GShareAnalyticsTest sees when the app is absent.
        installApp("com.tencent.mobileqq");
        RecordService service = consentAndRunService();

        assertEquals(Arrays.asList("onStartRecordSuccess"), m_listEvents);
        assertEquals(RecordStatus.RECORDING.ordinal(), GShareInterface.getRecordStatus());
        String strPath = GShareInterface.getRecordFilePath();
        // Expected path: ScreenRecord under the app's external files directory, with a file name
        // of digits only and the .mp4 extension.
        assertTrue(strPath.matches(m_activity.getExternalFilesDir(null).getPath() + "/ScreenRecord/\\d+\\.mp4"));
        // 前台服务，MediaRecorder 录到该文件，虚拟屏幕镜像到其Surface
        assertNotNull(shadowOf(service).getLastForegroundNotification().getLargeIcon());
        // Read by its field name in RecordService; STATE_RECORDING shows that prepare and start
        // both ran.
        MediaRecorder recorder = ReflectionHelpers.getField(service, "mediaRecorder");
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        assertEquals(strPath, shadowRecorder.getOutputPath());
        VirtualDisplay virtualDisplay = ReflectionHelpers.getField(service, "virtualDisplay");
        // assertSame: the display renders straight into the recorder's own input surface.
        assertSame(recorder.getSurface(), virtualDisplay.getSurface());
        // & ~1 clears the low bit, rounding each screen dimension down to an even value, e.g. 1081
        // becomes 1080 while 1080 stays; the recorder size and the virtual display width must both
        // match it.
        int nWidth = m_activity.getResources().getDisplayMetrics().widthPixels & ~1;
        assertEquals(nWidth, shadowRecorder.getVideoWidth());
        assertEquals(m_activity.getResources().getDisplayMetrics().heightPixels & ~1, shadowRecorder.getVideoHeight());
        assertEquals(nWidth, virtualDisplay.getDisplay().getWidth());

        GShareTestHost.RecordingListener shareListener = new GShareTestHost.RecordingListener();
        // stopRecordAndShare finishes the stop synchronously: the callback, the IDLE status, the
        // released recorder and stopSelf are all checked without idling the looper.
        GShareInterface.stopRecordAndShare(m_activity, shareListener);

        assertEquals(Arrays.asList("onStartRecordSuccess", "onEndRecordSuccess " + strPath), m_listEvents);
        assertEquals(RecordStatus.IDLE.ordinal(), GShareInterface.getRecordStatus());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // 视频分享面板：微信好友、QQ好友
        List<String> texts = new ArrayList<>();
        TextView qqItem = null;
        // Collects every panel text in order and keeps the QQ好友 view to click; the first and last
        // texts are the title and the cancel item.
        for (TextView item : panelViews()) {
            texts.add(item.getText().toString());
            if ("QQ好友".contentEquals(item.getText())) {
                qqItem = item;
            }
        }
        assertEquals(Arrays.asList("分享", "微信好友", "QQ好友", "取消"), texts);
        // The share work started by the click is posted, so the looper is idled before the chooser
        // intent is read.
        qqItem.performClick();
        idleMainLooper();

        Intent target = nextChooserTarget(m_activity);
        assertEquals("video/*", target.getType());
        Uri uri = target.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out as a content URI made of the FileProvider authority, the gshare_files
        // root and the same ScreenRecord/<name>; getLastPathSegment of the plain path gives that
        // name.
        assertEquals("content://com.velrizo.gshare.gshare.fileprovider/gshare_files/ScreenRecord/" + Uri.parse(strPath).getLastPathSegment(), uri.toString());
        // The share listener gets exactly one completion, for QQ_PLATFORM rather than the panel's
        // SDK_CHOOSE_PLATFORM.
        assertEquals(Arrays.asList("onComplete QQ_PLATFORM"), shareListener.m_listEvents);

        // 宿主的Activity重建后再次销毁，不再解绑同一连接
        GShareInterface.free();
        // Two release calls, the second with the activity; a count of 1 shows that only the first
        // one unbinds.
        GShareInterface.free(m_activity);
        assertEquals(1, shadowOf(m_app).getUnboundServiceConnections().size());
    }

    @Test
    public void missingAudioPermissionIsAskedAndGrantingItStartsTheConsent() {
        // RECORD_AUDIO is not granted here, so startRecord requests permissions under
        // AUDIO_REQUEST_CODE, audio first and then notifications, and starts nothing else.
        GShareInterface.startRecord(m_recordListener);

        ShadowActivity.PermissionsRequest request = shadowOf(m_activity).getLastRequestedPermission();
        assertEquals(AUDIO_REQUEST_CODE, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
        // 只启动了系统的权限请求
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(m_activity).getNextStartedActivityForResult().intent.getAction());

        // Audio granted but notifications denied: audio alone is enough to go on to the consent
        // request, and no listener callback fires yet.
        m_activity.onRequestPermissionsResult(AUDIO_REQUEST_CODE, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        ShadowActivity.IntentForResult consent = shadowOf(m_activity).getNextStartedActivityForResult();
        assertEquals(RECORD_REQUEST_CODE, consent.requestCode);
        MediaProjectionManager projectionManager = (MediaProjectionManager) m_activity.getSystemService(MediaProjectionManager.class);
        // Compared by component with the platform's own screen-capture intent, because the two
        // Intent objects are distinct instances.
        assertEquals(projectionManager.createScreenCaptureIntent().getComponent(), consent.intent.getComponent());
        assertTrue(m_listEvents.isEmpty());
    }

    @Test
    public void deniedAudioPermissionOrRefusedConsentFailsTheStart() {
        GShareInterface.startRecord(m_recordListener);
        // Consumes the permission-request activity, so the null check below proves that no consent
        // request followed the denial.
        shadowOf(m_activity).getNextStartedActivityForResult();
        m_activity.onRequestPermissionsResult(AUDIO_REQUEST_CODE, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(m_activity).getNextStartedActivityForResult());

        // Second attempt: permission granted, then consent refused with RESULT_CANCELED and no
        // data.
        ShadowActivity.IntentForResult consent = startRecordWithPermission();
        shadowOf(m_activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);

        // One failure per path, in order; both messages come from string resources, and the audio
        // one is prefixed with the literal 录音权限.
        assertEquals(Arrays.asList(
                "onStartRecordFailed 录音权限" + ResourceFinder.getString(m_activity, "gl_share_error_request_fail"),
                "onStartRecordFailed " + ResourceFinder.getString(m_activity, "gl_share_error_no_permission1")), m_listEvents);
        // Neither failure starts RecordService, and the status returns to IDLE.
        assertNull(shadowOf(m_app).getNextStartedService());
        assertEquals(RecordStatus.IDLE.ordinal(), GShareInterface.getRecordStatus());
    }

    @Test
    public void stopRecordReleasesTheRecorder() {
        RecordService service = consentAndRunService();
        MediaRecorder recorder = ReflectionHelpers.getField(service, "mediaRecorder");

        // 宿主转来与录屏无关的结果，录屏不受影响
        GShareInterface.onActivityResult(0x10, Activity.RESULT_CANCELED, null);
        GShareInterface.stopRecord();

        assertEquals(Arrays.asList("onStartRecordSuccess", "onEndRecordSuccess " + GShareInterface.getRecordFilePath()), m_listEvents);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(RecordStatus.IDLE.ordinal(), GShareInterface.getRecordStatus());
        // stopRecord, unlike stopRecordAndShare, opens no share panel.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void stopBeforeTheServiceConnectsFailsTheEnd() {
        // 新进程中录屏服务还未连接
        ReflectionHelpers.setStaticField(GRecordEngine.class, "mRecordService", null);
        ShadowActivity.IntentForResult consent = startRecordWithPermission();
        shadowOf(m_activity).receiveResult(consent.intent, Activity.RESULT_OK, consentData());

        GShareInterface.stopRecordAndShare(m_activity, new GShareTestHost.RecordingListener());

        // The start still reports success after consent; the end fails, and no share panel opens
        // even though stopRecordAndShare was used.
        assertEquals(Arrays.asList("onStartRecordSuccess", "onEndRecordFailed 录屏结束失败"), m_listEvents);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** 设备的录制器准备或开始失败，如输出路径不可写、麦克风被占用 */
    @Implements(MediaRecorder.class)
    public static class ShadowFailingMediaRecorder extends ShadowMediaRecorder {
        /**
         * Static because Robolectric creates shadow instances itself; each loop pass sets it
         * before recording starts.
         */
        static boolean sm_bFailPrepare;

        @Implementation
        @Override
        protected void prepare() {
            // Throws only when asked to; otherwise the normal shadow prepare runs, so start is
            // reached.
            if (sm_bFailPrepare) {
                throw new IllegalStateException("prepare failed");
            }
            super.prepare();
        }

        @Implementation
        @Override
        protected void start() {
            // start fails on every call, so a pass in which prepare succeeds still fails at start.
            throw new IllegalStateException("start failed");
        }
    }

    @Test
    @Config(shadows = ShadowFailingMediaRecorder.class)
    public void recorderThatFailsToPrepareOrStartEndsTheServiceAndTheStopFails() {
        // true covers a failing prepare and false a failing start; the events are cleared on each
        // pass, so both passes check the same sequence.
        for (boolean bFailPrepare : new boolean[] {true, false}) {
            ShadowFailingMediaRecorder.sm_bFailPrepare = bFailPrepare;
            m_listEvents.clear();
            RecordService service = consentAndRunService();

            // After the failure the service stops itself, leaves the foreground and drops its
            // media projection; start success was already reported, and the later stop reports the
            // end failure.
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertTrue(shadowOf(service).isForegroundStopped());
            assertNull(ReflectionHelpers.getField(service, "mediaProjection"));
            GShareInterface.stopRecord();
            assertEquals(Arrays.asList("onStartRecordSuccess", "onEndRecordFailed 录屏结束失败"), m_listEvents);
        }
    }
}
