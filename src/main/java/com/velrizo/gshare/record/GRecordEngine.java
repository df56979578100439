/*
 * Coordinates one screen recording at a time from a host Activity, keeping a weak reference to it
 * and sharing the listener, status, output path and bound service in static fields. startRecord
 * checks the microphone permission and either asks for it or opens the system screen-capture
 * consent screen. The Activity must forward onRequestPermissionsResult and onActivityResult here.
 * An approved capture starts and binds RecordService with the consent data, an output path and
 * even-rounded screen size. stopRecord asks the bound service to finish and reports the outcome to
 * the listener, and destroyRecordService unbinds.
 */
package com.velrizo.gshare.record;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.velrizo.gshare.R;
import com.velrizo.gshare.listener.GShareRecordListener;
import com.velrizo.gshare.util.GShareLogUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Describe:
 * 录屏引擎
 */
public class GRecordEngine {
    private static String TAG = GRecordEngine.class.getSimpleName();
    /**
     * Distinct request codes let onActivityResult and onRequestPermissionsResult tell the capture
     * request and the permission request apart.
     */
    private static final int RECORD_REQUEST_CODE = 0xA5;
    private static final int AUDIO_REQUEST_CODE = 0xA9;
    /**
     * Only one listener is held; each startRecord replaces it, and it is cleared after a refused
     * capture or a successful stop.
     */
    private static GShareRecordListener mListener;
    /**
     * The weak reference keeps the engine from holding the Activity alive; it stays null until
     * initRecordService is called.
     */
    private static WeakReference<Activity> mActivity = null;
    //在屏幕录制前，需要保存参数
    public static int densityDpi;
    /**
     * Assigned only once the bind connects; until then stopRecord reports failure.
     */
    private static RecordService mRecordService;
    static RecordStatus mStatus;
    /**
     * Rebuilt for each approved capture, and read back by stopRecord and getRecordFilePath.
     */
    private static String outFilePath;
    /**
     * Kept so destroyRecordService can unbind the same connection later.
     */
    private static ServiceConnection mConnection;

    /**
     * 初始化录屏服务
     * @param activity
     */
    public static void initRecordService(Activity activity){
        // Must run before startRecord, which otherwise returns without telling the listener
        // anything.
        mActivity = new WeakReference<>(activity);
    }

    /**
     * 开始录屏
     * @param listener 录屏回调    可以同时只有一个监听
     */
    public static void startRecord(GShareRecordListener listener) {
        if(mActivity == null){
            return;
        }
        mListener = listener;
        // Only RECORD_AUDIO is checked here, so when it is already granted the notification
        // permission is never requested.
        boolean b_PERMISSION_RECORD_AUDIO = ActivityCompat.checkSelfPermission(mActivity.get(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if(b_PERMISSION_RECORD_AUDIO){
            doStart();
        }else{
            String[] pers;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pers = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS};
            } else {
                pers = new String[]{Manifest.permission.RECORD_AUDIO};
            }
            // The answer reaches the Activity's onRequestPermissionsResult, which must pass it to
            // this class's method of the same name.
            ActivityCompat.requestPermissions(mActivity.get(), pers, AUDIO_REQUEST_CODE);
        }
    }

    /**
     * 开始执行录屏逻辑
     */
    public static void doStart() {
        if(mActivity == null){
            return;
        }
        Activity temAc = mActivity.get();
        if(temAc == null){
            return;
        }

        MediaProjectionManager projectionManager = (MediaProjectionManager) mActivity.get().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = projectionManager.createScreenCaptureIntent();
        // The user's choice arrives in the Activity's onActivityResult, which must call this
        // class's onActivityResult.
        mActivity.get().startActivityForResult(captureIntent, RECORD_REQUEST_CODE);
    }

    /**
     * 在Activity的onActivityResult中调用
     * @param requestCode     请求对应码
     * @param resultCode      结果码
     * @param data            传递数据
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mActivity == null){
            return;
        }
        Activity act = mActivity.get();
        if(act == null){
            return;
        }

        // Both the capture request code and RESULT_OK are needed; anything else for that code
        // falls to the failure branch.
        if (requestCode == RECORD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            if (null != mListener) {
                // Success is reported on consent alone, before the service has started recording.
                mListener.onStartRecordSuccess();
            }

            //开启服务
            mStatus = RecordStatus.RECORDING;
            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.get().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // RecordService reads this static field when it creates its virtual display, so it has
            // to be set before the service is started.
            densityDpi = metrics.densityDpi;

            if (data != null) {
                Intent intent = new Intent(mActivity.get(), RecordService.class);
                intent.putExtra("code", Activity.RESULT_OK);
                intent.putExtra("data", data);

                // The path is the save directory plus the current time in milliseconds, e.g.
                // ".../ScreenRecord/<millis>.mp4".
                outFilePath = getSaveDirectory(mActivity.get()) + System.currentTimeMillis() + ".mp4";
                GShareLogUtils.i(TAG,"record video outFilePath: "+outFilePath);
                intent.putExtra("path", outFilePath);
                intent.putExtra("width", getScreenWidth());
                intent.putExtra("height", getScreenHeight());
                // startService hands the extras to onStartCommand, which begins recording; the
                // later bind only obtains a handle to that same running instance.
                mActivity.get().startService(intent);

                mConnection = new ServiceConnection() {
                    public void onServiceConnected(ComponentName className, IBinder service) {
                        // The cast holds because RecordService.onBind returns a RecordBinder,
                        // which gives the live service object in this process.
                        RecordService.RecordBinder binder = (RecordService.RecordBinder) service;
                        mRecordService = binder.getRecordService();
                    }
                    public void onServiceDisconnected(ComponentName className) { }
                };
                mActivity.get().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
        } else if (requestCode == RECORD_REQUEST_CODE) {
            if (null != mListener) {
                mListener.onStartRecordFailed(mActivity.get().getResources().getString(R.string.gl_share_error_no_permission1));
                mListener = null;
            }
        }
    }

    /**
     * 获取屏幕宽
     */
    public static int getScreenWidth() {
        if(mActivity == null){
            return 0;
        }
       WindowManager windowManager = (WindowManager)mActivity.get().getSystemService(Context.WINDOW_SERVICE);
       DisplayMetrics outMetrics = new DisplayMetrics();
       windowManager.getDefaultDisplay().getMetrics(outMetrics);
       int formatWidth = outMetrics.widthPixels;
       // Clearing the low bit rounds an odd size down to even, e.g. 1081 becomes 1080, while 1080
       // is left unchanged.
       if((formatWidth & 0x01) == 0x01) formatWidth -= 1;
       return formatWidth;
    }

    /**
     * 获取屏幕高
     */
    public static int getScreenHeight() {
        if(mActivity == null){
            return 0;
        }
        WindowManager windowManager = (WindowManager)mActivity.get().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);

        int formatHeight = outMetrics.heightPixels;
        if((formatHeight & 0x01) == 0x01) formatHeight -= 1;
        return formatHeight;
    }

    /**
     * 获取保存路径
     */
    private static String getSaveDirectory(Context context) {
        // Returns null when external storage is not mounted or the folder cannot be created;
        // otherwise it returns a path ending in a separator, ready for a file name to be appended.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // 保存在应用专属目录
            String rootDir = context.getExternalFilesDir(null).getAbsolutePath()
                    + File.separator + "ScreenRecord" + File.separator;
            File file = new File(rootDir);
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    return null;
                }
            }
            GShareLogUtils.i(TAG,"record video save path: "+rootDir);
            return rootDir;
        } else {
            return null;
        }

    }

    /**
     * 在onDestroy中调用
     */
    public static void destroyRecordService(){
        // This only unbinds; the started service keeps running until stopRecord stops it.
        if(mActivity != null){
            Activity ac = mActivity.get();
            if(ac != null && mConnection != null){
                ac.unbindService(mConnection);
                // Clearing the connection makes a second call do nothing instead of unbinding
                // twice.
                mConnection = null;
            }
        }
    }

    /**
     * 停止录屏
     * @return boolean    是否成功结束录屏
     */
    public static boolean stopRecord(){
        // STOPRECORDING is set only while the stop runs; the status is back to IDLE whatever the
        // result.
        mStatus = RecordStatus.STOPRECORDING;
        // False when the service never connected, or when its stopRecord finds no running
        // recording.
        boolean stopStatus = mRecordService != null && mRecordService.stopRecord();
        if (stopStatus) {
            if (null != mListener) {
                mListener.onEndRecordSuccess(outFilePath);
                // The listener is cleared only after a successful stop, so after a failed stop it
                // stays registered.
                mListener = null;
            }
        } else {
            if (null != mListener) {
                mListener.onEndRecordFailed("录屏结束失败");
            }
        }
        mStatus = RecordStatus.IDLE;
        return stopStatus;
    }

    /**
     * 返回当前这次录屏的保存路径
     * @return 返回录屏保存路径
     */
    public static String getRecordFilePath(){
        return outFilePath;
    }

    /**
     * 返回当前录屏状态
     * @return 返回录屏状态
     */
    public static int getRecordStatus(){
        // Before the first recording there is no status yet, so this reports IDLE; ordinals run 0
        // IDLE, 1 RECORDING, 2 STOPRECORDING.
        if(mStatus == null){
            return RecordStatus.IDLE.ordinal();
        }
        return mStatus.ordinal();
    }

    public static void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults
    ) {
        // Results for other request codes are ignored, so the Activity can pass all of its results
        // here.
        if (requestCode == AUDIO_REQUEST_CODE) {
            // An empty result array, which comes from an interrupted request, counts as a denial.
            boolean canDoStartRecord = grantResults.length > 0;
            StringBuilder message = new StringBuilder();
            for (int i = 0; i < grantResults.length; ++i) {
                int result = grantResults[i];
                String permission = permissions[i];
                // Only RECORD_AUDIO decides the outcome; a denied POST_NOTIFICATIONS does not
                // block recording.
                if (TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO)
                        && result != PackageManager.PERMISSION_GRANTED) {
                    canDoStartRecord = false;
                }
                
                // Builds the readable list of denied permissions, joined with "、", for the failure
                // message.
                if (TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO)
                        && result != PackageManager.PERMISSION_GRANTED) {
                    if (message.length() > 0) {
                        message.append("、");
                    }
                    message.append("录音权限");
                }
            }
            
            if (canDoStartRecord) {
                doStart();
            } else {
                // The message is the denied names followed by the request-failed string resource.
                if (null != mListener) {
                    mListener.onStartRecordFailed(
                            message + mActivity.get().getResources().getString(R.string.gl_share_error_request_fail)
                    );
                }
            }
        }
    }
}
