/*
 * Shares text or local media files to a fixed set of social platforms by building an ACTION_SEND
 * or ACTION_SEND_MULTIPLE intent aimed at a hard-coded activity in each platform's app. share is
 * the single entry point. It looks up the platform configuration and the target component, then
 * checks that the app is installed and that the platform accepts the media kind. Only then does it
 * fill the intent and launch it through a chooser. Each outcome after the initial null check is
 * reported once to the optional listener on the UI thread and passed to the shared logger. The
 * engine is a lazily created singleton whose only state is a cache of target components.
 */
package com.velrizo.gshare.system_primal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;

import com.velrizo.gshare.GSharePlatformConfig;
import com.velrizo.gshare.GSharePlatformType;
import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalImageMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalMusicMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalVideoMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.util.GShareBaseUtility;
import com.velrizo.gshare.util.GShareLogUtils;
import com.velrizo.gshare.util.GShareUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GShareSystemPrimalEngine {
    /**
     * Cache of target activities keyed by platform type, filled on first lookup of each type so
     * later shares reuse the same ComponentName.
     */
    private final Map<GSharePlatformType, ComponentName> m_mapComponentName = new HashMap<>();
    /**
     * Created on the first getInstance call; there is no locking, so the check-then-create step is
     * not guarded against concurrent first calls.
     */
    private static GShareSystemPrimalEngine sm_systemPrimalEngine = null;

    public static GShareSystemPrimalEngine getInstance() {
        if (null == sm_systemPrimalEngine) {
            sm_systemPrimalEngine = new GShareSystemPrimalEngine();
        }
        return sm_systemPrimalEngine;
    }

    private GShareSystemPrimalEngine() {
    }

    /**
     * Returns the cached component or builds it from the fixed package and activity pair for the
     * five known platforms. Any other type yields null, which share reports as an unsupported
     * platform; that null is never cached, so such types repeat the switch each time.
     */
    private ComponentName getPlatformComponentName(final GSharePlatformType platformType) {
        ComponentName componentName = m_mapComponentName.get(platformType);
        if (null == componentName) {
            switch (platformType) {
                case WEIXIN_PLATFORM: {
                    componentName = new ComponentName("com.tencent.mm",
                            "com.tencent.mm.ui.tools.ShareImgUI");
                    m_mapComponentName.put(platformType, componentName);
                }
                break;
                case WEIXIN_CIRCLE_PLATFORM: {
                    componentName = new ComponentName("com.tencent.mm",
                            "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    m_mapComponentName.put(platformType, componentName);
                }
                break;
                case QQ_PLATFORM: {
                    componentName = new ComponentName("com.tencent.mobileqq",
                            "com.tencent.mobileqq.activity.JumpActivity");
                    m_mapComponentName.put(platformType, componentName);
                }
                break;
                case QZONE_PLATFORM: {
                    componentName = new ComponentName("com.qzone",
                            "com.qzonex.module.operation.ui.QZonePublishMoodActivity");
                    m_mapComponentName.put(platformType, componentName);
                }
                break;
                case SINA_WB_PLATFORM: {
                    componentName = new ComponentName("com.sina.weibo",
                            "com.sina.weibo.composerinde.ComposerDispatchActivity");
                    m_mapComponentName.put(platformType, componentName);
                }
                break;
                default:
                    break;
            }
        }
        return componentName;
    }

    /**
     * Support matrix: plain chat accepts text, image and video; the circle target accepts only
     * images; QQ accepts text, video, image and music; Qzone and Weibo accept text and image. Any
     * other pairing returns false, e.g. music to Weibo.
     */
    private boolean isPlatformSupportTheMedia(GSharePlatformType platformType, GShareBaseMedia shareMedia) {

        switch (platformType) {
            case WEIXIN_PLATFORM:
                if (shareMedia instanceof GShareTextMedia || shareMedia instanceof GShareSystemPrimalImageMedia || shareMedia instanceof GShareSystemPrimalVideoMedia) {
                    return true;
                }
                break;
            case WEIXIN_CIRCLE_PLATFORM:
                if (shareMedia instanceof GShareSystemPrimalImageMedia) {
                    return true;
                }
                break;
            case QQ_PLATFORM:
                if (shareMedia instanceof GShareTextMedia || shareMedia instanceof GShareSystemPrimalVideoMedia || shareMedia instanceof GShareSystemPrimalImageMedia || shareMedia instanceof GShareSystemPrimalMusicMedia) {
                    return true;
                }
                break;
            case QZONE_PLATFORM:
            case SINA_WB_PLATFORM:
                if (shareMedia instanceof GShareTextMedia || shareMedia instanceof GShareSystemPrimalImageMedia) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Gives read access on a content URI to each of the four fixed target packages, whichever
     * platform was chosen. The receiving app can then open the FileProvider URI built for API 30
     * and above.
     */
    private void grantApps(Activity activity, Uri uriPro) {
        activity.grantUriPermission("com.tencent.mm", uriPro, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.grantUriPermission("com.tencent.mobileqq", uriPro, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.grantUriPermission("com.sina.weibo", uriPro, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.grantUriPermission("com.qzone", uriPro, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public void share(final Activity activity, final GSharePlatformType platformType, GShareBaseMedia shareMedia, final GShareListener shareListener) {
        // Null activity or media returns silently, with no listener callback and no log entry,
        // because there is no activity to post the callback through.
        if (null == activity || null == shareMedia) {
            return;
        }

        final GSharePlatformConfig.GSharePlatform platform = GSharePlatformConfig.getPlatform(platformType);
        final ComponentName componentName = getPlatformComponentName(platformType);
        String strErrMsg;
        // Either a missing platform config or a type with no known component ends the share as
        // unsupported.
        if (null == platform || null == componentName) {
            strErrMsg = "暂不支持当前选择的分享平台，平台类型：" + platformType + "。";
            GShareLogUtils.e(strErrMsg);
            if (null != shareListener) {
                final String finalStrErrMsg = strErrMsg;
                activity.runOnUiThread(() -> shareListener.onError(platformType, finalStrErrMsg));
            }
            GShareBaseUtility.doLogger(strErrMsg);
            return;
        }

        // Installation is checked by the target package name, so a platform whose app is absent
        // fails here before any intent or URI is built.
        if (!GShareUtils.isAvailable(activity, componentName.getPackageName())) {
            strErrMsg = platform.getRelatedAppName() + "未安装。";
            GShareLogUtils.e(strErrMsg);
            if (null != shareListener) {
                final String finalStrErrMsg = strErrMsg;
                activity.runOnUiThread(() -> shareListener.onError(platformType, finalStrErrMsg));
            }
            GShareBaseUtility.doLogger(strErrMsg);
            return;
        }

        // 判断当前选择的平台是否支持传入的媒体资源类型
        if (!isPlatformSupportTheMedia(platformType, shareMedia)) {
            strErrMsg = platform.getPlatformName() + "不支持分享" + shareMedia.getMediaName() + "。";
            GShareLogUtils.e(strErrMsg);
            if (null != shareListener) {
                final String finalStrErrMsg = strErrMsg;
                activity.runOnUiThread(() -> shareListener.onError(platformType, finalStrErrMsg));
            }
            GShareBaseUtility.doLogger(strErrMsg);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        // Text media needs only the text extra. Every other media kind accepted by the support
        // check is cast to GShareSystemPrimalMedia to reach its paths, description and MIME type.
        if (shareMedia instanceof GShareTextMedia) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, ((GShareTextMedia) shareMedia).getText());
        } else {
            GShareSystemPrimalMedia systemPrimalMedia = (GShareSystemPrimalMedia) shareMedia;
            List<String> listMediaPaths = systemPrimalMedia.getMediaPaths();
            // An empty path list reports an error and stops. A list with exactly one path uses
            // ACTION_SEND, and two or more use ACTION_SEND_MULTIPLE.
            if (listMediaPaths.isEmpty()) {
                if (null != shareListener) {
                    activity.runOnUiThread(() -> shareListener.onError(platformType, "未传入媒体资源。"));
                }
                GShareBaseUtility.doLogger("通过系统分享失败，未传入所需分享媒体的路径。");
                return;
            }
            if (1 == listMediaPaths.size()) {
                intent.setAction(Intent.ACTION_SEND);
                File file = new File(listMediaPaths.get(0));
                // From Android 11 (API 30) a content URI is produced through FileProvider. The
                // authority is the app's own package plus ".gshare.fileprovider", e.g. "a.b" gives
                // "a.b.gshare.fileprovider", so the manifest must declare a provider with that
                // authority whose paths cover the file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    String fileAuth = activity.getPackageName() + ".gshare.fileprovider";
                    Uri uriPro = FileProvider.getUriForFile(activity, fileAuth, file);
                    grantApps(activity, uriPro);
                    intent.putExtra(Intent.EXTRA_STREAM, uriPro);
                } else if (file.exists() && file.isFile()) {
                    if (!(shareMedia instanceof GShareSystemPrimalVideoMedia) && !(shareMedia instanceof GShareSystemPrimalMusicMedia)) {
                        try {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(listMediaPaths.get(0))));
                            intent.setType("image/*");
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }
                    } else {
                        Uri uri = Uri.fromFile(file);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                }
            } else {
                // Each path goes through the same API 30 and file-existence rules as the
                // single-file case. A path that fails the existence check is skipped, so the URI
                // list can be shorter than the path list.
                boolean isImg = false;
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Uri> mediaUris = new ArrayList<>();
                for (String strMediaPath : listMediaPaths) {
                    // Any media that is neither video nor music counts as an image, so the flag
                    // depends on the media kind, not on the individual files.
                    if (!(shareMedia instanceof GShareSystemPrimalVideoMedia) && !(shareMedia instanceof GShareSystemPrimalMusicMedia)) {
                        isImg = true;
                    }
                    File file = new File(strMediaPath);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        String fileAuth = activity.getPackageName() + ".gshare.fileprovider";
                        Uri uriPro = FileProvider.getUriForFile(activity, fileAuth, file);
                        grantApps(activity, uriPro);
                        mediaUris.add(uriPro);
                    } else if (file.exists() && file.isFile()) {
                        if (!(shareMedia instanceof GShareSystemPrimalVideoMedia) && !(shareMedia instanceof GShareSystemPrimalMusicMedia)) {
                            try {
                                Uri uri = Uri.fromFile(new File(strMediaPath));
                                mediaUris.add(uri);
                            } catch (Exception ignore) {
                            }
                        } else {
                            Uri uri = Uri.fromFile(file);
                            mediaUris.add(uri);
                        }
                    }
                }

                if (isImg) {
                    intent.setType("image/*");
                }
                // The whole list travels as one parcelable ArrayList under EXTRA_STREAM, which
                // ACTION_SEND_MULTIPLE receivers read.
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mediaUris);
            }
            intent.setType(systemPrimalMedia.getMediaType());
            // The media description is attached as EXTRA_TEXT for most targets. The circle target
            // receives it under the custom "Kdescription" key instead, and both chat targets also
            // get URI grant flags on the intent.
            switch (platformType) {
                case WEIXIN_PLATFORM: {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_TEXT, systemPrimalMedia.getDescription());
                }
                break;
                case WEIXIN_CIRCLE_PLATFORM: {
                    intent.putExtra("Kdescription", systemPrimalMedia.getDescription());
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                break;
                case QQ_PLATFORM:
                case QZONE_PLATFORM:
                case SINA_WB_PLATFORM: {
                    intent.putExtra(Intent.EXTRA_TEXT, systemPrimalMedia.getDescription());
                }
                break;
                default:
                    break;
            }
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Weibo is matched by package only, so Android resolves whichever activity in that package
        // handles the send action. The other platforms are sent to their exact cached activity.
        if (componentName.getPackageName().equals("com.sina.weibo")) {
            intent.setPackage(componentName.getPackageName());
        } else {
            intent.setComponent(componentName);
        }

        try {
            // onComplete fires as soon as startActivity returns, which means the chooser was
            // launched, not that the target app finished sharing. Any exception from the launch is
            // turned into an error callback carrying its message.
            activity.startActivity(Intent.createChooser(intent, "Share"));
            if (null != shareListener) {
                activity.runOnUiThread(() -> shareListener.onComplete(platformType));
            }
            GShareBaseUtility.doLogger("通过系统分享成功。");
        } catch (Exception e) {
            strErrMsg = "通过系统分享失败，启动对应的APP失败，平台类型：" + platformType + "，错误信息为：" + e.getMessage() + "。";
            GShareBaseUtility.doLogger(strErrMsg);
            if (null != shareListener) {
                final String finalStrErrMsg = strErrMsg;
                activity.runOnUiThread(() -> shareListener.onError(platformType, finalStrErrMsg));
            }
        }
    }
}
