/*
 * Wraps a caller's GShareListener so that every share event is logged through GShareLogUtils
 * before it is forwarded. Complete, error and cancel events also record a result through
 * GLogUtils.shareResult, and this happens before the delegate is called. A null delegate is
 * allowed: the event is still logged and recorded, then dropped.
 */
package com.velrizo.gshare;

import android.content.Context;

import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.util.GShareLogUtils;
import com.velrizo.gshare.util.glog.GLogUtils;
import com.velrizo.gshare.util.glog.GShareResult;

import java.lang.ref.WeakReference;

/**
 * share log wrap
 */
class GShareLogListener implements GShareListener {
    private final static String TAG = GShareLogListener.class.getSimpleName();

    /**
     * A weak reference, so this wrapper does not keep the Context alive. Once the Context is
     * collected, get() returns null, and that null is what gets passed to shareResult.
     */
    private final WeakReference<Context> context;
    private final GShareListener gShareListener;

    public GShareLogListener(Context context, GShareListener listener) {
        this.context = new WeakReference<>(context);
        gShareListener = listener;
    }

    /**
     * 分享成功代理。
     * @param sharePlatformType 平台类型。
     */
    @Override
    public void onComplete(GSharePlatformType sharePlatformType) {
        GShareLogUtils.i(TAG, " onComplete " + sharePlatformType);
        // The result is recorded before the delegate runs, so a recorded success never depends on
        // what the caller's callback does.
        GLogUtils.shareResult(context.get(), GShareResult.SUCCESS, "分享成功");
        if (gShareListener != null) {
            gShareListener.onComplete(sharePlatformType);
        }
    }

    /**
     * 分享失败代理。
     * @param sharePlatformType 平台类型。
     * @param strErrMsg         失败信息。
     */
    @Override
    public void onError(GSharePlatformType sharePlatformType, String strErrMsg) {
        GShareLogUtils.i(TAG, " onError " + sharePlatformType);
        // The caller's error text is recorded as given; only success and cancel use fixed
        // messages.
        GLogUtils.shareResult(context.get(), GShareResult.FAILED, strErrMsg);
        if (gShareListener != null) {
            gShareListener.onError(sharePlatformType, strErrMsg);
        }
    }

    /**
     * 取消分享代理。
     * @param sharePlatformType 平台类型。
     */
    @Override
    public void onCancel(GSharePlatformType sharePlatformType) {
        GShareLogUtils.i(TAG, " onCancel " + sharePlatformType);
        GLogUtils.shareResult(context.get(), GShareResult.CANCEL, "取消分享");
        if (gShareListener != null) {
            gShareListener.onCancel(sharePlatformType);
        }
    }

    /**
     * 打开操作代理。
     * @param sharePlatformType 平台类型。
     */
    @Override
    public void onOpen(GSharePlatformType sharePlatformType) {
        // Open is the one event that writes no shareResult entry; it is only logged and forwarded.
        GShareLogUtils.i(TAG, " onOpen " + sharePlatformType);
        if (gShareListener != null) {
            gShareListener.onOpen(sharePlatformType);
        }
    }
}
