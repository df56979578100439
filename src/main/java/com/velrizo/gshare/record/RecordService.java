/*
 * Records the screen and the microphone into an MP4 file while running as a foreground service
 * with a notification. onStartCommand reads the consent result, output path and size from the
 * intent, then builds the MediaProjection and prepares the MediaRecorder. It mirrors the screen
 * into the recorder's surface through a VirtualDisplay and starts recording. GRecordEngine binds
 * through RecordBinder to reach this instance and calls stopRecord, which stops the recorder,
 * releases the display, recorder and projection, and ends the service. isRunning marks whether
 * recording actually started.
 */
package com.velrizo.gshare.record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.velrizo.gshare.util.ResourceFinder;

/**
 * Describe: 录屏服务
 */
public class RecordService extends Service {
    private final String TAG = RecordService.class.getSimpleName();
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private String recordFilePath = "";
    /**
     * Set only after mediaRecorder.start succeeds; stopRecord returns false while it is false.
     */
    private boolean isRunning = false;
    private int width;
    private int height;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every one returns this same service instance.
        return new RecordBinder();
    }

    public class RecordBinder extends Binder {
        public RecordService getRecordService() {
            return RecordService.this;
        }
    }

    // 创建通知，以前台服务方式运行
    private void createNotificationChannel(){
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        Intent nfIntent = new Intent();
        int tempFlag = 0;
        // FLAG_IMMUTABLE is applied only above API 30, where a PendingIntent must declare whether
        // it is mutable.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R){
            tempFlag = PendingIntent.FLAG_IMMUTABLE;
        }
        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, tempFlag)) // 设置PendingIntent
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), ResourceFinder.getDrawableId(this, "ic_launcher")))// 设置下拉列表中的图标(大图标)
                .setSmallIcon(ResourceFinder.getDrawableId(this, "ic_launcher"))
                .setContentText("正在录制视频......") // 设置上下文内容
                .setWhen(System.currentTimeMillis()); // 设置该通知发生的时间
        // From API 26 a notification needs a channel; the channel id comes from the package name,
        // so the repeated calls on each start reuse one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(this.getPackageName()+"_notiId");
            //安卓8.0以上需要创建通知渠道
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(this.getPackageName()+"_notiId", "gHomeRecord", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        Notification notification = builder.build(); // 获取构建好的Notification
        notification.defaults = Notification.DEFAULT_SOUND; //设置为默认的声音
        try {
            // Foreground state is entered before the projection is created below, as newer Android
            // versions require; a failure here is only logged and recording still goes ahead.
            startForeground(117, notification);

        } catch (Exception e) {
            Log.e(TAG, "exception msg: "+e.getMessage());
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();
        // After a restart of this sticky service the intent can be null, and then nothing is
        // recorded.
        if (intent != null) {
            recordFilePath = intent.getStringExtra("path");
            // The defaults of 720 by 1080 apply only when the extras are missing.
            width = intent.getIntExtra("width", 720);
            height = intent.getIntExtra("height", 1080);
            int code = intent.getIntExtra("code", -1);
            Intent data = intent.getParcelableExtra("data");

            mediaProjection = createMediaProjection(code, data);

            // The recorder is prepared before the virtual display because the display renders into
            // the recorder's surface.
            mediaRecorder = createMediaRecorder();
            if (mediaRecorder == null) {
                // 录制器准备失败，结束服务
                release();
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }
            // When the projection stops, including through release, the virtual display is freed
            // too.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    super.onStop();
                }
            }, null);
            virtualDisplay = createVirtualDisplay();

            try {
                mediaRecorder.start();
                isRunning = true;
            } catch (Exception e) {
                e.printStackTrace();
                // 录制开始失败，释放资源并结束服务
                release();
                stopForeground(true);
                stopSelf();
            }
        }

        // START_STICKY lets the system restart the service after it is killed, which is why a null
        // intent is handled above.
        return START_STICKY;
    }

    // 创建MediaRecorder
    private MediaRecorder createMediaRecorder() {
        MediaRecorder mediaRecorder = new MediaRecorder();
        // MediaRecorder requires sources before the output format and encoders after it; changing
        // this order makes the later calls throw.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        //配置宽高，取值见GRecordEngine
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the video is capped at 720x1080 only when both sides are larger, e.g.
            // 1440x3200 becomes 720x1080, but 720x1600 stays as it is.
            if (width > 720 && height > 1080) {
                mediaRecorder.setVideoSize(720, 1080);
            } else {
                mediaRecorder.setVideoSize(width, height);
            }
        } else {
            mediaRecorder.setVideoSize(width, height);
        }
        mediaRecorder.setVideoFrameRate(30);
        mediaRecorder.setOutputFile(recordFilePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 5 * 1048576 gives a fixed 5,242,880 bits per second.
            mediaRecorder.setVideoEncodingBitRate(5 * 1048576);
        } else {
            int frameRate = 30;
            // The bitrate grows with the pixel count, e.g. 1080 * 2400 * 30 * 0.2 = 15,552,000
            // bits per second.
            mediaRecorder.setVideoEncodingBitRate((int) (width * height * frameRate * 0.2));
        }
        try {
            // When prepare fails, the recorder is released and null is returned, and
            // onStartCommand then shuts the service down.
            mediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            mediaRecorder.release();
            return null;
        }
        return mediaRecorder;
    }

    // 创建MediaProjection
    private MediaProjection createMediaProjection(int resultCode, Intent intent) {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)
                getSystemService(MEDIA_PROJECTION_SERVICE);
        return mediaProjectionManager.getMediaProjection(resultCode, intent);
    }

    // 创建VirtualDisplay
    private VirtualDisplay createVirtualDisplay() {
        // The display uses the full width and height with the density saved by GRecordEngine, and
        // auto-mirrors the screen into the recorder's surface.
        return mediaProjection.createVirtualDisplay(TAG,
                width, height, GRecordEngine.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(), null, null);
    }

    // 录屏结束相关操作
    public boolean stopRecord() {
        if (!isRunning) {
            return false;
        }
        // Cleared before stopping, so a second call returns false at once.
        isRunning = false;
        if (mediaRecorder != null) {
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setOnInfoListener(null);
            mediaRecorder.setPreviewDisplay(null);
            try {
                // An exception from stop is only printed; cleanup still runs and the method still
                // returns true.
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            release();

            stopForeground(true);
            stopSelf();
            return true;
        } else {
            return false;
        }
    }

    // 释放资源
    public void release() {
        // Resources are freed in this order: the display, then the recorder, then the projection.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (mediaRecorder != null) {
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setOnInfoListener(null);
            mediaRecorder.setPreviewDisplay(null);
            mediaProjection.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
        }

        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }


}
