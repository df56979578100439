/*
 * Exposes one entry point for sharing content to WeChat friends, WeChat Moments, QQ friends, QQ
 * Zone and Sina Weibo, either through each vendor's SDK or through the system's own share flow,
 * plus screen-recording helpers that share the recorded video. Static state is shared by every
 * call: the per-platform engine cache, the dialog option lists and the channel configuration
 * downloaded by initChannelShareEnv. doShareWithVendorSDK checks SDK availability and the app
 * signature, then either calls a platform engine or converts the media and falls through to
 * doShareWithSystemPrimal. When the platform is SDK_CHOOSE_PLATFORM, both share methods show a
 * picker dialog on the UI thread and call themselves again with the chosen platform.
 */
package com.velrizo.gshare;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;

import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.listener.GShareRecordListener;
import com.velrizo.gshare.qq.GShareQQEngine;
import com.velrizo.gshare.record.GRecordEngine;
import com.velrizo.gshare.share_dialog.GShareDialog;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalImageMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalMusicMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalVideoMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKVideoMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.sina.GShareSinaWBEngine;
import com.velrizo.gshare.system_primal.GShareSystemPrimalEngine;
import com.velrizo.gshare.util.GShareBaseUtility;
import com.velrizo.gshare.util.GShareBitmapUtils;
import com.velrizo.gshare.util.GShareLogUtils;
import com.velrizo.gshare.util.GShareUtils;
import com.velrizo.gshare.util.ResourceFinder;
import com.velrizo.gshare.util.glog.GLogUtils;
import com.velrizo.gshare.weixin.GShareWXEngine;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 总接口
 */
public class GShareInterface {

    /**
     * Singleton created lazily by getInstance; nothing here ever resets it to null, so the first
     * constructor run decides the default dialog options.
     */
    private static GShareInterface sm_shareInterface = null;
    /**
     * Held weakly so the singleton does not keep an Activity alive; free() without arguments reads
     * it, and get() may return null once the context is collected.
     */
    private static WeakReference<Context> m_context = null;

    // 每个分享平台的实现引擎
    private static final Map<GSharePlatformType, GShareBaseEngine> m_mapShareEngine = new HashMap<GSharePlatformType, GShareBaseEngine>(4);

    // 分享sdk的版本号，在log中打印
    private static final String GSHARE_SDK_VERSION = "1";

    /**
     * Values of "platform_id" in the cloud channel config: 0 selects the WeChat app ID, 1 the QQ
     * app ID and 2 the Weibo app key; other values are ignored when app IDs are applied.
     */
    private static final int WEIXIN_PLATFORM_LARGE_ASSORTMENT_TYPE = 0;
    private static final int QQ_PLATFORM_LARGE_ASSORTMENT_TYPE = 1;
    private static final int SINA_WB_PLATFORM_LARGE_ASSORTMENT_TYPE = 2;

    /**
     * Set only inside setPlatformAppID, that is, only when a matching channel or package entry was
     * found; a failed download or a miss leaves it false so initChannelShareEnv can be called
     * again.
     */
    private static boolean m_bIsChannelShareEnvInitSucceed = false;
    /**
     * Package name to channel entry, filled during parsing where the first entry seen for a
     * package wins; used as the fallback when the app's channel ID is not in the config.
     */
    private static final Map<String, GShareChannelInfos> m_mapPackageNameShareInfos = new HashMap<String, GShareChannelInfos>(2);
    /**
     * Platform entries from "default_gshare_infos"; merged into the matched channel for any
     * platform ID that the channel itself does not list.
     */
    private static GShareChannelInfos m_defaultChannelInfos = null;
    /**
     * Channel entry picked by the last initChannelShareEnv run, or null; its signature, when
     * present, decides whether doShareWithVendorSDK may use vendor SDKs.
     */
    private static GShareChannelInfos m_curChannelShareInfos = null;

    /**
     * Bit flags for setPlatformSupportOptions, combined with OR; each occupies its own bit, so for
     * example 0x01 | 0x10 = 0x11 selects WeChat friends and Weibo.
     */
    public static int WEIXIN_PLATFORM_SUPPORT_OPTION = 0x01; // 微信平台分享选项
    public static int WEIXIN_CIRCLE_PLATFORM_SUPPORT_OPTION = 0x02; // 微信朋友圈分享选项
    public static int QQ_PLATFORM_SUPPORT_OPTION = 0x04; // QQ平台分享选项
    public static int QZONE_PLATFORM_SUPPORT_OPTION = 0x08; // QQ空间分享选项
    public static int SINA_WB_PLATFORM_SUPPORT_OPTION = 0x10; // 新浪微博分享选项

    /**
     * Three parallel lists describing the picker dialog: the label, the drawable ID and the
     * platform at the same index belong together, so any removal or insertion must touch all three
     * at that index.
     */
    private static final List<String> m_GShareDialog_Texts = new ArrayList<String>(8);
    private static final List<Integer> m_GShareDialog_Imgs = new ArrayList<Integer>(8);
    private static final List<GSharePlatformType> m_GShareDialog_platformTypes = new ArrayList<GSharePlatformType>(8);

    /**
     * Runs once per process through getInstance; it appends the five default dialog options to the
     * shared lists, which is why setPlatformSupportOptions only takes effect when called after the
     * first getInstance.
     */
    private GShareInterface(Context context) {
        GShareBaseUtility.doLogger("current share engine version name is:" + GSHARE_SDK_VERSION);
        // With a null context the dialog lists stay empty and initPhotoError is skipped, yet
        // getInstance still stores this instance, so a later call with a valid context will not
        // run this setup.
        if (null == context) {
            GShareBaseUtility.doLogger("the context param is null.");
            return;
        }

        m_context = new WeakReference<Context>(context);

        // Order must match platform_Imgs and platform_platformTypes below, because the three
        // arrays are copied index by index into the parallel dialog lists.
        String[] platform_Texts = {
                "微信好友",
                "微信朋友圈",
                "QQ好友",
                "QQ空间",
                "新浪微博",
        };

        // Each icon is looked up by name in the host app's package, so the app must ship drawables
        // with these names for the dialog to show them.
        int wxDrawableID = GShareBaseUtility.getResourceId(context, "ic_share_wx", "drawable", context.getPackageName());
        int wcDrawableID = GShareBaseUtility.getResourceId(context, "ic_share_wx_friends", "drawable", context.getPackageName());
        int qqDrawableID = GShareBaseUtility.getResourceId(context, "ic_share_qq", "drawable", context.getPackageName());
        int qzDrawableID = GShareBaseUtility.getResourceId(context, "ic_share_qq_space", "drawable", context.getPackageName());
        int wbDrawableID = GShareBaseUtility.getResourceId(context, "ic_share_xl", "drawable", context.getPackageName());

        Integer[] platform_Imgs = {
                wxDrawableID, wcDrawableID, qqDrawableID, qzDrawableID, wbDrawableID
        };

        GSharePlatformType[] platform_platformTypes = {
                GSharePlatformType.WEIXIN_PLATFORM, GSharePlatformType.WEIXIN_CIRCLE_PLATFORM, GSharePlatformType.QQ_PLATFORM, GSharePlatformType.QZONE_PLATFORM, GSharePlatformType.SINA_WB_PLATFORM
        };

        // addAll appends rather than replaces, so any entries already added by an earlier
        // setPlatformSupportOptions call remain ahead of these five.
        m_GShareDialog_Texts.addAll(Arrays.asList(platform_Texts));
        m_GShareDialog_Imgs.addAll(Arrays.asList(platform_Imgs));
        m_GShareDialog_platformTypes.addAll(Arrays.asList(platform_platformTypes));

        // Called here so the VM policy is replaced before any share can hand file paths to other
        // apps.
        initPhotoError();
    }

    /**
     * 获取 GShareInterface 实例
     */
    public static GShareInterface getInstance(Context context) {
        // No locking: the check and assignment are not atomic, so the first call is expected on a
        // single thread, normally the UI thread.
        if (sm_shareInterface == null) {
            sm_shareInterface = new GShareInterface(context);
        }

        return sm_shareInterface;
    }

    /**
     * 释放 GShareInterface 实例的资源
     */
    public static void free() {
        // Stops the recording service, then unregisters the receivers of the two WeChat engines
        // using the weakly held context; the engine cache, the singleton and the channel state are
        // kept.
        GRecordEngine.destroyRecordService();

        if (m_mapShareEngine != null) {
            // WEIXIN_PLATFORM and WEIXIN_CIRCLE_PLATFORM each get their own GShareWXEngine in
            // getShareEngine, so both entries need unregistering.
            if (m_mapShareEngine.get(GSharePlatformType.WEIXIN_PLATFORM) != null) {
                GShareWXEngine engine = (GShareWXEngine) m_mapShareEngine.get(GSharePlatformType.WEIXIN_PLATFORM);
                if (engine != null && m_context != null) {
                    engine.unregisterReceiver(m_context.get());
                }
            }

            if (m_mapShareEngine.get(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM) != null) {
                GShareWXEngine engine = (GShareWXEngine) m_mapShareEngine.get(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM);
                if (engine != null && m_context != null) {
                    engine.unregisterReceiver(m_context.get());
                }
            }
        }
    }

    /**
     * Same as free() but uses the caller's context for unregistering, which avoids depending on
     * the weak reference still holding a context.
     */
    public static void free(Context ctx) {
        GRecordEngine.destroyRecordService();

        if (m_mapShareEngine != null) {
            if (m_mapShareEngine.get(GSharePlatformType.WEIXIN_PLATFORM) != null) {
                GShareWXEngine engine = (GShareWXEngine) m_mapShareEngine.get(GSharePlatformType.WEIXIN_PLATFORM);
                if (engine != null && ctx != null) {
                    engine.unregisterReceiver(ctx);
                }
            }

            if (m_mapShareEngine.get(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM) != null) {
                GShareWXEngine engine = (GShareWXEngine) m_mapShareEngine.get(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM);
                if (engine != null && ctx != null) {
                    engine.unregisterReceiver(ctx);
                }
            }
        }
    }

    /**
     * 设置当前分享场景名称，作为分享闭环的核心标识
     *
     * @param strSceneName 分享入口场景名称
     */
    public static void intentToShare(Context ctx, String strSceneName) {
        // Records the scene name first so the GLogUtils call that follows can report it.
        setSceneName(strSceneName);
        GLogUtils.intentToShare(ctx);
    }

    /**
     * 设置当前分享场景名称，作为分享闭环的核心标识
     *
     * @param strSceneName 分享入口场景名称
     */
    public static void setSceneName(String strSceneName) {
        // The scene name is kept by GLogUtils and attached to later share log records.
        GLogUtils.setSceneName(strSceneName);
    }

    /**
     * 自定义数据，需在调用doShareWithVendorSDK 或 doShareWithSystemPrimal API前设置
     *
     * @param strFieldName  自定义字段名
     * @param strFieldValue 自定义字段值
     */
    public static void setCustomDataValue(String strFieldName, String strFieldValue) {
        // Stored in GLogUtils; a value set after a share call starts is not part of that share's
        // log.
        GLogUtils.setCustomDataValue(strFieldName, strFieldValue);
    }

    /**
     * 清除所有自定义数据
     */
    public static void clearCustomData() {
        GLogUtils.clearCustomData();
    }

    /**
     * 获取对应的平台分享引擎
     */
    public static GShareBaseEngine getShareEngine(GSharePlatformType platformType) {
        // Creates the engine on first request and caches it by platform type; a platform not
        // covered by the switch, such as SDK_CHOOSE_PLATFORM, gets no entry and the method returns
        // null for it.
        if (null == m_mapShareEngine.get(platformType)) {
            switch (platformType) {
                case WEIXIN_PLATFORM:
                case WEIXIN_CIRCLE_PLATFORM:
                    // Each of the two WeChat keys receives a separate instance, so
                    // onActivityResult and free() reach two WeChat engines once both have been
                    // used.
                    m_mapShareEngine.put(platformType, new GShareWXEngine());
                    break;
                case QQ_PLATFORM:
                case QZONE_PLATFORM:
                    m_mapShareEngine.put(platformType, new GShareQQEngine());
                    break;
                case SINA_WB_PLATFORM:
                    m_mapShareEngine.put(platformType, new GShareSinaWBEngine());
                    break;
                default:
                    break;
            }
        }

        return m_mapShareEngine.get(platformType);
    }

    /**
     * 设置微信平台的APP ID。
     *
     * @param context 上下文对象
     */
    public static void setWXAppID(Context context, String strAppID) {
        if (null != context) {
            // The log is written even when the app ID is empty, which helps diagnose a missing
            // configuration.
            GShareBaseUtility.doLogger("into setWXAppID API, current package name is:" + context.getPackageName() + ", app signature is: " + GShareBaseUtility.getSignatureMD5(context) + ", WX app id is:" + strAppID);
        }
        // A null or empty ID returns early and leaves any previously set WeChat app ID unchanged.
        if (null == strAppID || TextUtils.isEmpty(strAppID)) {
            return;
        }

        // Called both by the host app and by initChannelShareEnv when a channel config provides a
        // WeChat entry.
        GSharePlatformConfig.setWeixin(strAppID);
    }

    /**
     * 设置腾讯QQ平台的APP ID。
     *
     * @param ctx 上下文对象
     */
    public static void setQQAppID(Context ctx, String strAppID) {
        if (null != ctx) {
            GShareBaseUtility.doLogger("into setQQAppID API, current package name is:" + ctx.getPackageName() + ", app signature is: " + GShareBaseUtility.getSignatureMD5(ctx) + ", Tencent QQ app id is:" + strAppID);
        }

        // Empty or null IDs are ignored, keeping whatever QQ app ID was set before.
        if (null == strAppID || TextUtils.isEmpty(strAppID)) {
            return;
        }

        GSharePlatformConfig.setQQ(strAppID);
    }

    /**
     * 设置新浪微博的APP key
     */
    public static void setSinaWBAppKey(Context ctx, String strAppKey) {
        if (null != ctx) {
            GShareBaseUtility.doLogger("into setSinaWBAppKey API, current package name is:" + ctx.getPackageName() + ", app signature is: " + GShareBaseUtility.getSignatureMD5(ctx) + ", Sina weibo app key is:" + strAppKey);
        }

        // Empty or null keys are ignored, keeping whatever Weibo key was set before.
        if (null == strAppKey || TextUtils.isEmpty(strAppKey)) {
            return;
        }

        GSharePlatformConfig.setSinaWB(strAppKey);
    }

    /**
     * One platform entry from the cloud config; m_nPlatformID is 0 when "platform_id" is absent,
     * which makes the entry count as WeChat.
     */
    private static class GShareChannelSharePlatformInfo {
        public int m_nPlatformID;
        public String m_strAppID;
    }

    /**
     * One channel from the cloud config; the same instance may be stored in both the channel map
     * and m_mapPackageNameShareInfos.
     */
    private static class GShareChannelInfos {
        public List<GShareChannelSharePlatformInfo> m_lstSharePlatformsInfos;
        public String m_strSignature;
        public String m_strPackageName;
        public String m_strChannelID;

        public GShareChannelInfos() {
            m_lstSharePlatformsInfos = new ArrayList<GShareChannelSharePlatformInfo>();
        }
    }

    /**
     * 初始化渠道分享引擎。
     * 下载云端的渠道分享信息配置文件，并设置当前渠道各平台参数
     *
     * @param context           上下文对象
     * @param strCloudConfigUrl 云端config文件下载路径
     */
    public static void initChannelShareEnv(final Context context, final String strCloudConfigUrl) {
        // Only a successful match sets the flag, so repeated calls after a failed download or an
        // unmatched channel start a new download thread.
        if (m_bIsChannelShareEnvInitSucceed) {
            GShareBaseUtility.doLogger("the channel share env is already initialized succeed.");
            return;
        }

        // Download and parsing run on a new background thread; the result is published through the
        // static fields, so callers cannot rely on app IDs being set when this method returns.
        Thread initThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // A null or empty download result ends the thread without touching any state.
                String strChannelsShareInfos = GShareBaseUtility.downloadTxtFile(strCloudConfigUrl);
                if (null == strChannelsShareInfos || TextUtils.isEmpty(strChannelsShareInfos)) {
                    GShareBaseUtility.doLogger("init with cloud config file failed, because the file download failed.");
                    return;
                }

                GShareBaseUtility.doLogger("the cloud config file info is:" + strChannelsShareInfos);

                // Parsing also fills m_defaultChannelInfos and m_mapPackageNameShareInfos as side
                // effects, which the fallback and merge steps below read.
                Map<String, GShareChannelInfos> mapChannelsShareInfos = parseChannelsCloudConfig(strChannelsShareInfos);

                // 获得当前APP的渠道值
                String strAppChannelID = GShareBaseUtility.getChannelID(context);

                GShareChannelInfos curChannelShareInfos = null;

                // The channel ID reported for the app takes precedence; the package name is only
                // consulted when the channel is missing or unknown.
                if (null != strAppChannelID && !TextUtils.isEmpty(strAppChannelID) && mapChannelsShareInfos.containsKey(strAppChannelID)) {
                    curChannelShareInfos = mapChannelsShareInfos.get(strAppChannelID);
                    setPlatformAppID(curChannelShareInfos);
                } else {
                    // 获取当前应用的包名
                    String strPackageName = context.getPackageName();

                    // The package map is filled with the first config entry per package name, so
                    // with two channels sharing a package the earlier one in the file is chosen.
                    if (null != strPackageName && !TextUtils.isEmpty(strPackageName) && m_mapPackageNameShareInfos.containsKey(strPackageName)) {
                        curChannelShareInfos = m_mapPackageNameShareInfos.get(strPackageName);
                        setPlatformAppID(curChannelShareInfos);
                        GShareBaseUtility.doLogger("current channel is not exist in the share cloud config file. set platform app ID With package name");
                    } else {
                        GShareBaseUtility.doLogger("current channel is not exist in the share cloud config file.");
                    }
                }

                // Written even when no match was found, so an unmatched run clears a previously
                // matched channel to null.
                m_curChannelShareInfos = curChannelShareInfos;
            }

            // Completes the matched channel with defaults, marks the environment as initialized
            // and pushes each platform's app ID into the setters above.
            private void setPlatformAppID(GShareChannelInfos curChannelShareInfos) {
                // A default entry is added only when no channel entry has the same platform ID;
                // for example a channel listing only QQ (1) with defaults for 0 and 1 ends up with
                // its own QQ entry plus the default WeChat entry.
                if (null != m_defaultChannelInfos) {
                    for (GShareChannelSharePlatformInfo defaultPlatformInfo : m_defaultChannelInfos.m_lstSharePlatformsInfos) {
                        boolean isContains = false;

                        for (GShareChannelSharePlatformInfo platformInfo : curChannelShareInfos.m_lstSharePlatformsInfos) {
                            if (defaultPlatformInfo.m_nPlatformID == platformInfo.m_nPlatformID) {
                                isContains = true;
                            }
                        }

                        if (!isContains) {
                            // Adds the default object itself to the channel list, so the channel
                            // and m_defaultChannelInfos then share that instance.
                            curChannelShareInfos.m_lstSharePlatformsInfos.add(defaultPlatformInfo);
                        }
                    }
                }

                // Set before the app IDs are applied, so the flag is true even if a setter later
                // ignores an empty app ID.
                m_bIsChannelShareEnvInitSucceed = true;

                // Entries are applied in list order; if a platform ID appears twice, the later
                // entry's call runs last and wins unless its ID is empty.
                for (GShareChannelSharePlatformInfo platformInfo : curChannelShareInfos.m_lstSharePlatformsInfos) {
                    switch (platformInfo.m_nPlatformID) {
                        case WEIXIN_PLATFORM_LARGE_ASSORTMENT_TYPE:
                            GShareBaseUtility.doLogger("current channel wechat app id is:" + platformInfo.m_strAppID);
                            setWXAppID(context, platformInfo.m_strAppID);
                            break;
                        case QQ_PLATFORM_LARGE_ASSORTMENT_TYPE:
                            GShareBaseUtility.doLogger("current channel qq app id is:" + platformInfo.m_strAppID);
                            setQQAppID(context, platformInfo.m_strAppID);
                            break;
                        case SINA_WB_PLATFORM_LARGE_ASSORTMENT_TYPE:
                            GShareBaseUtility.doLogger("current channel sina weibo app id is:" + platformInfo.m_strAppID);
                            setSinaWBAppKey(context, platformInfo.m_strAppID);
                            break;
                    }
                }
            }
        });

        initThread.start();
    }

    /**
     * Builds a channel-ID map from the JSON text; a JSONException stops parsing at that point and
     * returns whatever entries were collected before it.
     */
    private static Map<String, GShareChannelInfos> parseChannelsCloudConfig(String strChannelsShareInfos) {
        Map<String, GShareChannelInfos> mapChannelsShareInfos = new HashMap<String, GShareChannelInfos>();

        JSONObject jsonChannelsShareInfos;
        try {
            jsonChannelsShareInfos = new JSONObject(strChannelsShareInfos);

            // Default entries are appended to m_defaultChannelInfos without clearing it first, so
            // every parse adds to the entries from earlier parses.
            if (!jsonChannelsShareInfos.isNull("default_gshare_infos")) {
                Object objPlatformsInfo = jsonChannelsShareInfos.get("default_gshare_infos");
                if (objPlatformsInfo instanceof JSONArray) {
                    JSONArray jsonArrayPlatformsInfo = (JSONArray) objPlatformsInfo;
                    for (int i = 0; i < jsonArrayPlatformsInfo.length(); ++i) {
                        JSONObject jsonPlatformInfo = jsonArrayPlatformsInfo.getJSONObject(i);
                        GShareChannelSharePlatformInfo channelPlatformInfo = new GShareChannelSharePlatformInfo();

                        // Missing "platform_id" keeps the int default 0, and missing "app_id"
                        // keeps null, which the setters later ignore.
                        if (!jsonPlatformInfo.isNull("platform_id")) {
                            channelPlatformInfo.m_nPlatformID = jsonPlatformInfo.getInt("platform_id");
                        }

                        if (!jsonPlatformInfo.isNull("app_id")) {
                            channelPlatformInfo.m_strAppID = jsonPlatformInfo.getString("app_id");
                        }

                        if (null == m_defaultChannelInfos) {
                            m_defaultChannelInfos = new GShareChannelInfos();
                        }

                        m_defaultChannelInfos.m_lstSharePlatformsInfos.add(channelPlatformInfo);
                    }
                }
            }


            // Each array element becomes one GShareChannelInfos, whether or not it has a channel
            // ID.
            if (!jsonChannelsShareInfos.isNull("channels_gshare_infos")) {
                Object objShareInfos = jsonChannelsShareInfos.get("channels_gshare_infos");
                if (objShareInfos instanceof JSONArray) {
                    JSONArray jsonArrayShareInfos = (JSONArray) objShareInfos;

                    for (int i = 0; i < jsonArrayShareInfos.length(); ++i) {
                        GShareChannelInfos channelShareInfos = new GShareChannelInfos();

                        JSONObject jsonChannelShareInfos = jsonArrayShareInfos.getJSONObject(i);
                        if (!jsonChannelShareInfos.isNull("channel_id")) {
                            channelShareInfos.m_strChannelID = jsonChannelShareInfos.getString("channel_id");
                        }

                        if (!jsonChannelShareInfos.isNull("package_name")) {
                            channelShareInfos.m_strPackageName = jsonChannelShareInfos.getString("package_name");
                        }

                        if (!jsonChannelShareInfos.isNull("signature")) {
                            channelShareInfos.m_strSignature = jsonChannelShareInfos.getString("signature");
                        }

                        if (!jsonChannelShareInfos.isNull("gshare_infos")) {
                            Object objPlatformsInfo = jsonChannelShareInfos.get("gshare_infos");
                            if (objPlatformsInfo instanceof JSONArray) {
                                JSONArray jsonArrayPlatformsInfo = (JSONArray) objPlatformsInfo;
                                for (int j = 0; j < jsonArrayPlatformsInfo.length(); ++j) {
                                    JSONObject jsonPlatformInfo = jsonArrayPlatformsInfo.getJSONObject(j);
                                    GShareChannelSharePlatformInfo channelPlatformInfo = new GShareChannelSharePlatformInfo();

                                    if (!jsonPlatformInfo.isNull("platform_id")) {
                                        channelPlatformInfo.m_nPlatformID = jsonPlatformInfo.getInt("platform_id");
                                    }

                                    if (!jsonPlatformInfo.isNull("app_id")) {
                                        channelPlatformInfo.m_strAppID = jsonPlatformInfo.getString("app_id");
                                    }

                                    channelShareInfos.m_lstSharePlatformsInfos.add(channelPlatformInfo);
                                }
                            }
                        }

                        // A channel without "channel_id" is stored under the null key, which
                        // HashMap allows; duplicate channel IDs keep the later entry.
                        mapChannelsShareInfos.put(channelShareInfos.m_strChannelID, channelShareInfos);

                        // Unlike the channel map, this keeps the first entry for a package name,
                        // including a null package name.
                        if (!m_mapPackageNameShareInfos.containsKey(channelShareInfos.m_strPackageName)) {
                            m_mapPackageNameShareInfos.put(channelShareInfos.m_strPackageName, channelShareInfos);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // On malformed JSON the error is only printed; the caller still receives the partly
            // filled map.
            e.printStackTrace();
        }

        return mapChannelsShareInfos;
    }

    /**
     * True only when a channel is selected, both signature strings are non-empty and they are
     * exactly equal, so case or formatting differences count as a mismatch.
     */
    private static boolean isMatchSignatureMD5(Context ctx){
        if (m_curChannelShareInfos != null) {
            String appSignatureMD5 = GShareBaseUtility.getSignatureMD5(ctx);

            GShareLogUtils.d("Signature","apk-MD5:[" + appSignatureMD5 + "], config-MD5:[" + m_curChannelShareInfos.m_strSignature + "].");
            return !TextUtils.isEmpty(appSignatureMD5) && !TextUtils.isEmpty(m_curChannelShareInfos.m_strSignature) && appSignatureMD5.equals(m_curChannelShareInfos.m_strSignature);
        }

        return false;
    }

    /**
     * Decides whether the vendor SDK can be used: the platform must have a config object, the
     * matching app ID metadata must be non-empty and the required classes and activities must be
     * found.
     */
    private static boolean isSupportedShareWithVendorSDK(Context ctx, GSharePlatformType platformType) {
        GSharePlatformConfig.GSharePlatform sharePlatform = GSharePlatformConfig.getPlatform(platformType);

        if (null == sharePlatform) {
            return false;
        }

        boolean bIsCoreClassExist = false, bIsCoreActivityExist = false;

        switch (platformType) {
            case WEIXIN_PLATFORM:
            case WEIXIN_CIRCLE_PLATFORM:
                // The metadata value overwrites the platform's app ID each time, even when empty,
                // so it takes precedence over IDs set earlier for this platform object.
                String strWXAppID = GShareUtils.getMetaData(ctx, "WECHAT_APP_ID");
                ((GSharePlatformConfig.GShareWeiXinPlatform) sharePlatform).setAppID(strWXAppID);
                if (!TextUtils.isEmpty(strWXAppID)) {
                    bIsCoreClassExist = GShareBaseUtility.isClassExist("com.tencent.mm.opensdk.openapi.IWXAPI");
                    GShareBaseUtility.doLogger("the com.tencent.mm.opensdk.openapi.IWXAPI exist status is:" + bIsCoreClassExist);
                } else {
                    GShareBaseUtility.doLogger("the wechat app id is does not set.");
                }
                // WeChat needs no registered activity check here, so only the IWXAPI class lookup
                // decides the outcome.
                bIsCoreActivityExist = true;
                break;
            case QQ_PLATFORM:
            case QZONE_PLATFORM:
                String strQQAppID = GShareUtils.getMetaData(ctx, "QQ_APP_ID");
                ((GSharePlatformConfig.GShareQQPlatform) sharePlatform).setAppID(strQQAppID);
                if (null != strQQAppID && !TextUtils.isEmpty(strQQAppID)) {
                    bIsCoreClassExist = GShareBaseUtility.isClassExist("com.tencent.tauth.Tencent");
                    GShareBaseUtility.doLogger("the com.tencent.tauth.Tencent exist status is:" + bIsCoreClassExist);
                    boolean bIsCoreAuthActivityExist = GShareBaseUtility.isActivityExist(ctx, "com.tencent.tauth.AuthActivity");
                    GShareBaseUtility.doLogger("the com.tencent.tauth.AuthActivity exist status is:" + bIsCoreAuthActivityExist);
                    boolean bIsCoreAssistActivityExist = GShareBaseUtility.isActivityExist(ctx, "com.tencent.connect.common.AssistActivity");
                    GShareBaseUtility.doLogger("the com.tencent.connect.common.AssistActivity exist status is:" + bIsCoreAssistActivityExist);
                    // QQ needs both the SDK class and both activities declared; missing either
                    // activity sends the share to the system path.
                    bIsCoreActivityExist = bIsCoreAuthActivityExist && bIsCoreAssistActivityExist;
                } else {
                    GShareBaseUtility.doLogger("the qq app id is does not set.");
                }
                break;
            case SINA_WB_PLATFORM:
                String strSinaAppKey = GShareUtils.getMetaData(ctx, "WEIBO_APP_KEY");
                ((GSharePlatformConfig.GShareSinaWBPlatform) sharePlatform).setAppKey(strSinaAppKey);
                if (null != strSinaAppKey && !TextUtils.isEmpty(strSinaAppKey)) {
                    // Weibo needs no class or activity lookup here, so any non-empty app key
                    // counts as supported.
                    bIsCoreClassExist = true;
                    bIsCoreActivityExist = true;
                    GShareBaseUtility.doLogger("the com.sina.weibo.sdk.web.WbShareTransActivity exist status is:" + bIsCoreActivityExist);
                } else {
                    GShareBaseUtility.doLogger("the sina weibo app id is does not set.");
                }
                break;
            default:
                break;
        }

        // False by default for platforms outside the switch, including SDK_CHOOSE_PLATFORM.
        return bIsCoreClassExist && bIsCoreActivityExist;
    }

    /**
     * 调用第三方SDK进行分享，可能分享到微信好友、微信朋友圈、QQ空间、新浪微博等，
     * 若第三方SDK不支持，将使用系统原生方式分享。
     *
     * @param activity     上下文Activity
     * @param platformType 要分享的平台
     * @param shareMedia   要分享的内容
     * @param shareListener 分享回调Listener
     */
    @SuppressLint("LongLogTag")
    public void doShareWithVendorSDK(final Activity activity, final GSharePlatformType platformType, final GShareBaseMedia shareMedia, final GShareListener shareListener) {
        // The thread ID is logged because the choose path hops to the UI thread while the direct
        // path runs engine code on the caller's thread.
        Thread curThread = Thread.currentThread();
        long lCurThreadID = curThread.getId();
        GShareLogUtils.i("into doShareWithVendorSDK, thread id:", String.valueOf(lCurThreadID));
        // Wraps the caller's listener so results are logged; each call, including each recursive
        // call from the dialog, creates its own wrapper.
        final GShareLogListener shareLogListener = new GShareLogListener(activity, shareListener);

        // SDK_CHOOSE_PLATFORM shows a picker filtered by media type; the picked platform then
        // re-enters this method with a concrete platform type.
        if (platformType == GSharePlatformType.SDK_CHOOSE_PLATFORM) {
            if (null != activity) {
                // Dialog work is posted to the UI thread; with a null activity no dialog appears,
                // but the share is still logged below.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    @SuppressLint("LongLogTag")
                    public void run() {
                        Thread curThread = Thread.currentThread();
                        long lCurThreadID = curThread.getId();
                        GShareLogUtils.i("doShareWithVendorSDK: runOnUiThread thread id:", String.valueOf(lCurThreadID));
                        // Copies are filtered so the shared default lists stay intact for later
                        // shares.
                        List<String> shareDialog_Texts = new ArrayList<String>(m_GShareDialog_Texts);
                        List<Integer> shareDialog_Imgs = new ArrayList<Integer>(m_GShareDialog_Imgs);
                        List<GSharePlatformType> shareDialog_platformTypes = new ArrayList<GSharePlatformType>(m_GShareDialog_platformTypes);
                        // QQ Zone is offered only for web media; text, image, music and video all
                        // lose it here.
                        if (!(shareMedia instanceof GShareWebMedia)) {
                            if (shareDialog_Texts.contains("QQ空间")) {
                                int index = shareDialog_Texts.indexOf("QQ空间");
                                shareDialog_Texts.remove(index);
                                shareDialog_Imgs.remove(index);
                                shareDialog_platformTypes.remove(index);
                            }
                        }

                        // Text and vendor video drop QQ friends; for example text media with the
                        // five defaults ends with WeChat friends, Moments and Weibo.
                        if ((shareMedia instanceof GShareTextMedia) || (shareMedia instanceof GShareVendorSDKVideoMedia)) {
                            if (shareDialog_Texts.contains("QQ好友")) {
                                int index = shareDialog_Texts.indexOf("QQ好友");
                                shareDialog_Texts.remove(index);
                                shareDialog_Imgs.remove(index);
                                shareDialog_platformTypes.remove(index);
                            }

                            if (shareMedia instanceof GShareVendorSDKVideoMedia) {
                                if ((((GShareVendorSDKVideoMedia) shareMedia).getVideoUrl().startsWith("http://") || ((GShareVendorSDKVideoMedia) shareMedia).getVideoUrl().startsWith("https://"))
                                        && shareDialog_Texts.contains("新浪微博")) {
                                    int index = shareDialog_Texts.indexOf("新浪微博");
                                    shareDialog_Texts.remove(index);
                                    shareDialog_Imgs.remove(index);
                                    shareDialog_platformTypes.remove(index);
                                }

                                // 本地视频只能分享到新浪微博
                                if (!((GShareVendorSDKVideoMedia) shareMedia).getVideoUrl().startsWith("http://") && !((GShareVendorSDKVideoMedia) shareMedia).getVideoUrl().startsWith("https://")) {
                                    // A local video replaces the whole option list with the single
                                    // Weibo entry, whatever the configured options were.
                                    shareDialog_Texts.clear();
                                    shareDialog_Imgs.clear();
                                    shareDialog_platformTypes.clear();

                                    shareDialog_Texts.add("新浪微博");
                                    shareDialog_Imgs.add(GShareBaseUtility.getResourceId(activity, "ic_share_xl", "drawable", activity.getPackageName()));
                                    shareDialog_platformTypes.add(GSharePlatformType.SINA_WB_PLATFORM);
                                }
                            }
                        } else if (shareMedia instanceof GShareVendorSDKMusicMedia) {
                            // Music keeps WeChat friends, Moments and QQ friends but loses QQ Zone
                            // (above) and Weibo.
                            if (shareDialog_Texts.contains("新浪微博")) {
                                int index = shareDialog_Texts.indexOf("新浪微博");
                                shareDialog_Texts.remove(index);
                                shareDialog_Imgs.remove(index);
                                shareDialog_platformTypes.remove(index);
                            }
                        }

                        // Final copy captured by the click listener so the index the dialog
                        // reports maps to the same filtered list the dialog shows.
                        final List<GSharePlatformType> f_shareDialog_platformTypes = new ArrayList<GSharePlatformType>(shareDialog_platformTypes);
                        // Only labels and icons reach the dialog; the platform for a position
                        // comes from f_shareDialog_platformTypes at that index.
                        GShareDialog dialog = new GShareDialog(activity, shareDialog_Texts, shareDialog_Imgs);
                        dialog.SetDialogCancelListener(new GShareDialog.GShareDialogCancelListener() {

                            @Override
                            public void onClickCancel() {
                                // Reports the cancel with SDK_CHOOSE_PLATFORM, since no concrete
                                // platform was picked.
                                shareLogListener.onCancel(platformType);
                            }

                            @Override
                            public void saveFile() {
                                // Only image media is saved; the file is named after the current
                                // time in milliseconds, e.g. 123456 gives 123456.jpg in the app's
                                // external files directory, and stays "" if that directory cannot
                                // be read.
                                if (shareMedia instanceof GShareVendorSDKImageMedia) {
                                    String strImgPath = "";
                                    String fileName = System.currentTimeMillis() + ".jpg";
                                    try {
                                        strImgPath = activity.getExternalFilesDir(null).toString() + "/" + fileName;
                                    } catch (Exception e) {
                                        GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
                                    }

                                    GShareBaseUtility.doLogger("SDK_CHOOSE_PLATFORM share, save image path is:" + strImgPath);
                                    GShareVendorSDKImageMedia shareImageMedia = (GShareVendorSDKImageMedia) shareMedia;
                                    GShareBitmapUtils.saveBitmapFile(shareImageMedia.getImage(), strImgPath);
                                }
                            }
                        });
                        GShareDialog.OnClickListener onClickListener = new GShareDialog.OnClickListener() {

                            @Override
                            public void OnClick(View v, int position) {
                                // Passes the caller's original listener, not the wrapper, so the
                                // nested call wraps it afresh and logs under the chosen platform.
                                doShareWithVendorSDK(activity, f_shareDialog_platformTypes.get(position), shareMedia, shareListener);
                            }
                        };
                        dialog.setOnClickListener(onClickListener);
                        dialog.show();
                    }
                });
            }

            // Runs right after posting the dialog, before the user picks, so a chosen platform is
            // logged a second time by the nested call.
            GLogUtils.doShare(activity, true, platformType, shareMedia);
        } else {
            // A concrete platform needs media; null reports error text "gl_share_error1" to the
            // listener and stops.
            if (null == shareMedia) {
                GShareBaseUtility.doLogger("share error, because the share media is null.");
                shareLogListener.onError(platformType, ResourceFinder.getString(activity, "gl_share_error1"));
                return;
            }

            boolean isSystemShare = false;
            // Unsupported SDKs fall back to the system share for this call only.
            if (!isSupportedShareWithVendorSDK(activity, platformType)) {
                GShareBaseUtility.doLogger("current app does not support sdk share, we will use the system primal share instead.");
                isSystemShare = true;
            }

            // QQ and QQ Zone skip the signature check, so only WeChat and Weibo shares depend on
            // the channel signature.
            if(platformType != GSharePlatformType.QQ_PLATFORM && platformType != GSharePlatformType.QZONE_PLATFORM) {
                // 配置文件中有签名信息时检测签名，若签名不一致，则使用原生分享
                if (null != m_curChannelShareInfos && null != m_curChannelShareInfos.m_strSignature) {
                    if (!isMatchSignatureMD5(activity)) {
                        GShareBaseUtility.doLogger("current app signatureMD5 is not match, curChannelSignature is " + m_curChannelShareInfos.m_strSignature + ", we will use the system primal share instead.");
                        isSystemShare = true;
                    }
                }
            }

            if (isSystemShare) {
                // The vendor media is converted first because the system engine expects system
                // media types; this may write a thumbnail to disk.
                GShareBaseMedia primalBaseMedia = translateMediaFromSDKToPrimal(activity, shareMedia);

                // That method logs the share with the system flag, so this branch does not log it
                // here.
                doShareWithSystemPrimal(activity, platformType, primalBaseMedia, shareListener);
            } else {
                // Logged before the engine runs, with true marking a vendor SDK share.
                GLogUtils.doShare(activity, true, platformType, shareMedia);

                GShareBaseEngine shareEngine = getShareEngine(platformType);
                if (null != shareEngine) {
                    // onCreate runs before every share with the current platform config, which may
                    // have been changed by metadata in isSupportedShareWithVendorSDK.
                    shareEngine.onCreate(activity, GSharePlatformConfig.getPlatform(platformType));
                    shareEngine.share(activity, shareMedia, shareLogListener);
                }
            }
        }
    }

    /**
     * Converts vendor media to system media for the fallback path: text passes through, web,
     * image, music and video become image media carrying the thumbnail or image saved as a JPEG
     * plus the description; any other type yields null.
     */
    private static GShareBaseMedia translateMediaFromSDKToPrimal(Context ctx, GShareBaseMedia shareMedia) {
        if (null == shareMedia) {
            return null;
        }

        GShareBaseMedia primalMedia = null;
        String strImgPath = "";
        // Time-based name, so two conversions within the same millisecond share a path and the
        // later write replaces the earlier file.
        String fileName = System.currentTimeMillis() + ".jpg";
        try {
            strImgPath = ctx.getExternalFilesDir(null).toString() + "/" + fileName;
        } catch (Exception e) {
            GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
        }

        // An existing file at the path is removed before the bitmap is saved there.
        File file = new File(strImgPath);
        if (file.exists()) {
            file.delete();
        }

        // Web media shares only its thumbnail and description in the system path; the link itself
        // is not carried over.
        if (shareMedia instanceof GShareWebMedia) {
            primalMedia = new GShareSystemPrimalImageMedia();
            GShareBitmapUtils.saveBitmapFile(((GShareWebMedia) shareMedia).getThumb(), strImgPath);
            ((GShareSystemPrimalImageMedia) primalMedia).setDescription(((GShareWebMedia) shareMedia).getDescription());
            ((GShareSystemPrimalImageMedia) primalMedia).addMediaPath(strImgPath);
        } else if (shareMedia instanceof GShareTextMedia) {
            // Text needs no conversion, so the same object is handed on.
            primalMedia = shareMedia;
        } else if (shareMedia instanceof GShareVendorSDKImageMedia) {
            primalMedia = new GShareSystemPrimalImageMedia();
            GShareBitmapUtils.saveBitmapFile(((GShareVendorSDKImageMedia) shareMedia).getImage(), strImgPath);
            ((GShareSystemPrimalImageMedia) primalMedia).setDescription(((GShareVendorSDKImageMedia) shareMedia).getDescription());
            ((GShareSystemPrimalImageMedia) primalMedia).addMediaPath(strImgPath);
        } else if (shareMedia instanceof GShareVendorSDKMusicMedia) {
            // Music and video likewise become image shares of their thumbnails, so the audio or
            // video link is not passed to the system share.
            primalMedia = new GShareSystemPrimalImageMedia();
            GShareBitmapUtils.saveBitmapFile(((GShareVendorSDKMusicMedia) shareMedia).getThumb(), strImgPath);
            ((GShareSystemPrimalImageMedia) primalMedia).setDescription(((GShareVendorSDKMusicMedia) shareMedia).getDescription());
            ((GShareSystemPrimalImageMedia) primalMedia).addMediaPath(strImgPath);
        } else if (shareMedia instanceof GShareVendorSDKVideoMedia) {
            primalMedia = new GShareSystemPrimalImageMedia();
            GShareBitmapUtils.saveBitmapFile(((GShareVendorSDKVideoMedia) shareMedia).getThumb(), strImgPath);
            ((GShareSystemPrimalImageMedia) primalMedia).setDescription(((GShareVendorSDKVideoMedia) shareMedia).getDescription());
            ((GShareSystemPrimalImageMedia) primalMedia).addMediaPath(strImgPath);
        }

        // Null for unlisted media types; the system share path then reports error
        // "gl_share_error1".
        return primalMedia;
    }

    /**
     * 使用系统原生API进行分享，可能分享到微信好友、微信朋友圈、QQ空间、新浪微博等
     *
     * @param activity     上下文Activity
     * @param platformType 要分享的平台
     * @param shareMedia   要分享的内容
     * @param shareListener 分享回调Listener
     */
    @SuppressLint("LongLogTag")
    public void doShareWithSystemPrimal(final Activity activity, final GSharePlatformType platformType, final GShareBaseMedia shareMedia, final GShareListener shareListener) {
        // Mirrors doShareWithVendorSDK but always uses GShareSystemPrimalEngine; results are
        // logged with false marking a system share.
        Thread curThread = Thread.currentThread();
        long lCurThreadID = curThread.getId();
        final GShareLogListener shareLogListener = new GShareLogListener(activity, shareListener);

        GShareLogUtils.i("into doShareWithSystemPrimal, thread id:", String.valueOf(lCurThreadID));

        // The picker path filters options by system media type and re-enters with the chosen
        // platform, like the vendor path.
        if (platformType == GSharePlatformType.SDK_CHOOSE_PLATFORM) {
            if (null != activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    @SuppressLint("LongLogTag")
                    public void run() {
                        Thread curThread = Thread.currentThread();
                        long lCurThreadID = curThread.getId();
                        GShareLogUtils.i("doShareWithSystemPrimal: runOnUiThread thread id:", String.valueOf(lCurThreadID));

                        List<String> shareDialog_Texts = new ArrayList<String>(m_GShareDialog_Texts);
                        List<Integer> shareDialog_Imgs = new ArrayList<Integer>(m_GShareDialog_Imgs);
                        List<GSharePlatformType> shareDialog_platformTypes = new ArrayList<GSharePlatformType>(m_GShareDialog_platformTypes);

                        // Web media cannot be shared this way, so the listener receives error
                        // "gl_share_error2" and no dialog is shown.
                        if (shareMedia instanceof GShareWebMedia) {
                            GShareBaseUtility.doLogger(ResourceFinder.getString(activity, "gl_share_error2"));
                            shareLogListener.onError(platformType, ResourceFinder.getString(activity, "gl_share_error2"));
                            return;
                        } else {
                            // Only image media keeps WeChat Moments; text, video and music lose
                            // it.
                            if (!(shareMedia instanceof GShareSystemPrimalImageMedia)) {
                                if (shareDialog_Texts.contains("微信朋友圈")) {
                                    int index = shareDialog_Texts.indexOf("微信朋友圈");
                                    shareDialog_Texts.remove(index);
                                    shareDialog_Imgs.remove(index);
                                    shareDialog_platformTypes.remove(index);
                                }
                            }

                            // Video and music also lose QQ Zone and Weibo; for example a recorded
                            // video with the five defaults leaves WeChat friends and QQ friends.
                            if ((shareMedia instanceof GShareSystemPrimalVideoMedia) || (shareMedia instanceof GShareSystemPrimalMusicMedia)) {
                                if (shareDialog_Texts.contains("QQ空间")) {
                                    int index = shareDialog_Texts.indexOf("QQ空间");
                                    shareDialog_Texts.remove(index);
                                    shareDialog_Imgs.remove(index);
                                    shareDialog_platformTypes.remove(index);
                                }

                                if (shareDialog_Texts.contains("新浪微博")) {
                                    int index = shareDialog_Texts.indexOf("新浪微博");
                                    shareDialog_Texts.remove(index);
                                    shareDialog_Imgs.remove(index);
                                    shareDialog_platformTypes.remove(index);
                                }

                                // Music additionally drops WeChat friends, leaving only QQ friends
                                // from the defaults.
                                if (shareMedia instanceof GShareSystemPrimalMusicMedia) {
                                    if (shareDialog_Texts.contains("微信好友")) {
                                        int index = shareDialog_Texts.indexOf("微信好友");
                                        shareDialog_Texts.remove(index);
                                        shareDialog_Imgs.remove(index);
                                        shareDialog_platformTypes.remove(index);
                                    }
                                }
                            }
                        }

                        // Frozen copy so the dialog position maps back to the platform list that
                        // was shown.
                        final List<GSharePlatformType> f_shareDialog_platformTypes = new ArrayList<GSharePlatformType>(shareDialog_platformTypes);
                        GShareDialog dialog = new GShareDialog(activity, shareDialog_Texts, shareDialog_Imgs);
                        dialog.SetDialogCancelListener(new GShareDialog.GShareDialogCancelListener() {

                            @Override
                            public void onClickCancel() {
                                shareLogListener.onCancel(platformType);
                            }

                            @Override
                            public void saveFile() {
                                // Checks for vendor image media, so system image media passed to
                                // this method does not save a file here.
                                if (shareMedia instanceof GShareVendorSDKImageMedia) {
                                    String strImgPath = "";
                                    String fileName = System.currentTimeMillis() + ".jpg";
                                    try {
                                        strImgPath = activity.getExternalFilesDir(null).toString() + "/" + fileName;
                                    } catch (Exception e) {
                                        GShareBaseUtility.doLogger("get external files dir failed. Exception message is : " + e.getMessage());
                                    }
                                    GShareBaseUtility.doLogger("SDK_CHOOSE_PLATFORM share, save image path is:" + strImgPath);
                                    GShareVendorSDKImageMedia shareImageMedia = (GShareVendorSDKImageMedia) shareMedia;
                                    GShareBitmapUtils.saveBitmapFile(shareImageMedia.getImage(), strImgPath);
                                }
                            }
                        });
                        GShareDialog.OnClickListener onClickListener = new GShareDialog.OnClickListener() {

                            @Override
                            public void OnClick(View v, int position) {
                                // Recurses with the chosen platform and the caller's original
                                // listener, which is wrapped again there.
                                doShareWithSystemPrimal(activity, f_shareDialog_platformTypes.get(position), shareMedia, shareListener);
                            }
                        };
                        dialog.setOnClickListener(onClickListener);
                        dialog.show();
                    }
                });
            }

            // Logged as soon as the dialog is posted, before any choice; the chosen platform is
            // logged again by the nested call.
            GLogUtils.doShare(activity, false, platformType, shareMedia);
        } else {
            if (null == shareMedia) {
                GShareBaseUtility.doLogger("share error, because the share media is null.");
                shareLogListener.onError(platformType, ResourceFinder.getString(activity, "gl_share_error1"));
                return;
            }

            // Logged before the engine runs, with false marking the system path.
            GLogUtils.doShare(activity, false, platformType, shareMedia);

            final GShareSystemPrimalEngine shareEngine = GShareSystemPrimalEngine.getInstance();
            if (null != shareEngine) {
                // The engine's share runs on the UI thread, so this method may be called from a
                // background thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shareEngine.share(activity, platformType, shareMedia, shareLogListener);
                    }
                });

            }
        }
    }

    /**
     * Forwards the result to every engine created so far, including both WeChat engines, and then
     * to the recording engine, so host activities need to call this from their own
     * onActivityResult.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Map.Entry<GSharePlatformType, GShareBaseEngine> entry : m_mapShareEngine.entrySet()) {
            entry.getValue().onActivityResult(requestCode, resultCode, data);
        }
        // 录制组件回调
        GRecordEngine.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the recording engine receives permission results; share engines do not.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 录制组件回调
        GRecordEngine.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 设置平台分享选项，注意，此平台选项若需生效，
     * 需在调用doShareWithVendorSDK之前设置，否则不影响分享结果
     *
     * @param ctx              上下文
     * @param platformOptions  分享选项
     */
    public static void setPlatformSupportOptions(Context ctx, int platformOptions) {

        // A null context leaves the current dialog options unchanged.
        if (ctx == null) {
            return;
        }

        // Replaces all options; a value of 0 leaves the picker with no entries.
        m_GShareDialog_Texts.clear();
        m_GShareDialog_Imgs.clear();
        m_GShareDialog_platformTypes.clear();

        // Options are added in a fixed order regardless of bit order; for example 0x14 (QQ and
        // Weibo) yields QQ friends then Weibo.
        if ((platformOptions & WEIXIN_PLATFORM_SUPPORT_OPTION) != 0) {
            m_GShareDialog_Texts.add("微信好友");
            int indentify = GShareBaseUtility.getResourceId(ctx, "ic_share_wx", "drawable", ctx.getPackageName());
            m_GShareDialog_Imgs.add(indentify);
            m_GShareDialog_platformTypes.add(GSharePlatformType.WEIXIN_PLATFORM);
        }
        if ((platformOptions & WEIXIN_CIRCLE_PLATFORM_SUPPORT_OPTION) != 0) {
            m_GShareDialog_Texts.add("微信朋友圈");
            int indentify = GShareBaseUtility.getResourceId(ctx, "ic_share_wx_friends", "drawable", ctx.getPackageName());
            m_GShareDialog_Imgs.add(indentify);
            m_GShareDialog_platformTypes.add(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM);
        }
        if ((platformOptions & QQ_PLATFORM_SUPPORT_OPTION) != 0) {
            m_GShareDialog_Texts.add("QQ好友");
            int indentify = GShareBaseUtility.getResourceId(ctx, "ic_share_qq", "drawable", ctx.getPackageName());
            m_GShareDialog_Imgs.add(indentify);
            m_GShareDialog_platformTypes.add(GSharePlatformType.QQ_PLATFORM);
        }
        if ((platformOptions & QZONE_PLATFORM_SUPPORT_OPTION) != 0) {
            m_GShareDialog_Texts.add("QQ空间");
            int indentify = GShareBaseUtility.getResourceId(ctx, "ic_share_qq_space", "drawable", ctx.getPackageName());
            m_GShareDialog_Imgs.add(indentify);
            m_GShareDialog_platformTypes.add(GSharePlatformType.QZONE_PLATFORM);
        }
        if ((platformOptions & SINA_WB_PLATFORM_SUPPORT_OPTION) != 0) {
            m_GShareDialog_Texts.add("新浪微博");
            int indentify = GShareBaseUtility.getResourceId(ctx, "ic_share_xl", "drawable", ctx.getPackageName());
            m_GShareDialog_Imgs.add(indentify);
            m_GShareDialog_platformTypes.add(GSharePlatformType.SINA_WB_PLATFORM);
        }
    }

    public static void startRecord(GShareRecordListener listener) {
        // 开始录制
        GRecordEngine.startRecord(listener);
    }

    /**
     * Shares only when stopRecord reports success; a failed stop returns without calling the
     * listener.
     */
    public static void stopRecordAndShare(Activity activity, GShareListener shareListener) {
        // 停止录制
        boolean isStopRecord = GRecordEngine.stopRecord();
        GShareBaseUtility.doLogger("stopRecordAndShare : GRecordEngine.stopRecord() = " + isStopRecord);
        if (isStopRecord) {
            // 录制文件地址
            String strRecordSavePath = getRecordFilePath();
            GShareBaseUtility.doLogger("doShare  = strRecordSavePath = " + strRecordSavePath);
            doRecordShare(activity, shareListener, strRecordSavePath);
        }
    }

    public static void stopRecord() {
        // 停止录制
        GRecordEngine.stopRecord();
    }

    public static int getRecordStatus() {
        return GRecordEngine.getRecordStatus();
    }

    public static void initRecordService(Activity activity) {
        GRecordEngine.initRecordService(activity);
    }

    public static String getRecordFilePath(){
        return GRecordEngine.getRecordFilePath();
    }

    /**
     * Wraps the recording in system video media and opens the picker; video media there offers
     * WeChat friends and QQ friends from the defaults.
     */
    private static void doRecordShare(Activity activity, GShareListener listener, String strVideoPath) {
        GShareSystemPrimalVideoMedia shareMedia = new GShareSystemPrimalVideoMedia();
        shareMedia.setDescription("视频分享");
        shareMedia.addMediaPath(strVideoPath);
        // Goes through getInstance so the singleton exists, and the default dialog options are set
        // up if this is the first use.
        getInstance(activity).doShareWithSystemPrimal(activity, GSharePlatformType.SDK_CHOOSE_PLATFORM, shareMedia, listener);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void initPhotoError(){
        // Installs a process-wide VM policy built from a builder with no detections enabled,
        // replacing the policy that was in effect.
        StrictMode.VmPolicy.Builder builder = new  StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }
}
