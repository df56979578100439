/*
 * Static helpers that play the host app and the system for the Robolectric share tests. A test
 * first builds HostActivity, which forwards activity and permission results to GShareInterface,
 * then edits the shadow package manager so engines see installed packages and host meta-data
 * before the share runs. After a share, the helpers drain the main looper and read back what was
 * started or shown, while RecordingListener keeps each callback as a string in call order for a
 * single list comparison.
 */
package com.velrizo.gshare;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrizo.gshare.listener.GShareListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 测试中扮演宿主应用与系统：宿主Activity、宿主清单的meta-data、已安装的应用，以及记录回调的监听。
 */
public class GShareTestHost {

    public static Activity startHostActivity() {
        // 每个测试的外部文件目录不同，清掉 FileProvider 缓存的上个测试的目录
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup() drives the activity through create, start and resume, so it can start other
        // activities and receive results.
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /**
     * 宿主应用的Activity：按 README 把结果与权限回调转给 GShareInterface。
     */
    public static class HostActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Every result is forwarded regardless of request code; the QQ and Weibo tests rely on
            // this to deliver their answers.
            GShareInterface.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            GShareInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * With no signatures passed, the varargs give an empty array; the WeChat test passes the
     * signature its SDK checks.
     */
    public static PackageInfo installApp(String strPackageName, Signature... signatures) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = strPackageName;
        packageInfo.signatures = signatures;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = strPackageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
        return packageInfo;
    }

    public static void putMetaData(String strKey, String strValue) {
        Application app = RuntimeEnvironment.getApplication();
        // Edits the package info the shadow keeps for the app itself, so the library's later
        // meta-data reads see the value; the Bundle is created on first use and a repeated key is
        // overwritten.
        ApplicationInfo appInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (null == appInfo.metaData) {
            appInfo.metaData = new Bundle();
        }
        appInfo.metaData.putString(strKey, strValue);
    }

    public static void idleMainLooper() {
        // Runs every task already due on the main looper, including callbacks the library posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * 取出下一个启动的选择器里要分享的Intent。
     */
    public static Intent nextChooserTarget(Activity activity) {
        // Consumes the next started intent; any other action or none fails the test with what was
        // found, instead of returning null.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        if (null == chooser || !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            throw new AssertionError("no chooser started: " + chooser);
        }
        // The intent actually being shared is wrapped inside the chooser as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Depth first in child order, so items come out in on-screen order; groups are searched, not
     * collected.
     */
    private static void collectItems(View view, List<TextView> items) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                collectItems(((ViewGroup) view).getChildAt(i), items);
            }
        } else if (view instanceof TextView) {
            items.add((TextView) view);
        }
    }

    /** 分享面板上的全部条目：标题、各平台、取消 */
    public static List<TextView> panelViews() {
        // Only the most recently shown dialog is inspected.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no share panel shown", dialog);
        List<TextView> items = new ArrayList<>();
        collectItems(dialog.getWindow().getDecorView(), items);
        return items;
    }

    /**
     * Each callback appends its name and platform, and onError adds the message after a space; the
     * list is never cleared, so each test makes its own listener.
     */
    public static class RecordingListener implements GShareListener {
        public final List<String> m_listEvents = new ArrayList<>();

        @Override
        public void onOpen(GSharePlatformType sharePlatformType) {
            m_listEvents.add("onOpen " + sharePlatformType);
        }

        @Override
        public void onComplete(GSharePlatformType sharePlatformType) {
            m_listEvents.add("onComplete " + sharePlatformType);
        }

        @Override
        public void onError(GSharePlatformType sharePlatformType, String strErrMsg) {
            m_listEvents.add("onError " + sharePlatformType + " " + strErrMsg);
        }

        @Override
        public void onCancel(GSharePlatformType sharePlatformType) {
            m_listEvents.add("onCancel " + sharePlatformType);
        }
    }
}
