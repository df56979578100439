package com.velrizo.gshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.share_media.GShareBaseMedia;

/**
 * Base for per-platform share engines. Every hook is a no-op, so a subclass overrides only what
 * its platform needs.
 */
abstract public class GShareBaseEngine {
    /**
     * Listener callbacks are posted here so they always run on the main thread, whatever thread
     * the platform SDK reports on.
     */
    protected final Handler lisHandler = new Handler(Looper.getMainLooper());

    /**
     * engine create time.
     *
     * @param context           app context.
     * @param sharePlatformType the platform config.
     */
    public void onCreate(Context context, GSharePlatformConfig.GSharePlatform sharePlatformType) {}

    /**
     * call for platform share.
     *
     * @param activity     call share action is whichever activity.
     * @param shareMedia   媒体数据。
     * @param pShareListener listener share callback
     */
    public void share(Activity activity, GShareBaseMedia shareMedia, GShareListener pShareListener) {}

    /**
     * 处理Activity返回的结果
     *
     * @param requestCode intent request code
     * @param resultCode  result code.
     * @param data        inent data.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    /**
     * 是否安装。
     *
     * @return true if app installed.
     */
    public boolean isInstall() {
        // Engines that do not override this are treated as installed.
        return  true;
    }
}
