/*
 * Records share analytics events and sends each one through GHomeSDKLog.onEvent under the
 * GSHARE_EVENT name. intentToShare logs the tap on the share button, doShare logs the share itself
 * with a flow_id, a content page and a platform button, and shareResult logs the outcome and then
 * resets the per-flow state. The static fields flowId, lastPlatformType, sceneName and customData
 * live at class level and are shared by all callers. A flow_id created in doShare is reported
 * again by the next shareResult, and is kept by a second doShare only when the previous doShare
 * was the SDK panel. handleApiParams turns custom data and the scene name into a JSON string
 * stored as api_params.
 */
package com.velrizo.gshare.util.glog;

import android.content.Context;
import android.util.Log;

import com.velrizo.gshare.GSharePlatformType;
import com.velrizo.gshare.share_media.GShareBaseMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalImageMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalMusicMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalVideoMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKImageMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKVideoMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;
import com.velrizo.gshare.util.GShareLogUtils;
import com.velrizo.gshare.util.StringUtils;
import com.greport.ghomelog.GHomeSDKLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GLogUtils {
    private static final String TAG = GLogUtils.class.getSimpleName();
    /**
     * Event name passed with every report; it is public and not final, so if a caller reassigns
     * it, every later event uses the new name.
     */
    public static String GSHARE_EVENT = "gshare_event";

    // 全局变量，用于串联flow_id
    private static String flowId = null;
    /**
     * Platform of the most recent doShare call; doShare reads it to decide whether to keep flowId,
     * and shareResult clears it.
     */
    private static GSharePlatformType lastPlatformType = null;
    /**
     * Set only through setSceneName and reported as scene_name inside api_params; shareResult
     * clears it, so it must be set again for each share flow.
     */
    private static String sceneName = null;

    // API附加参数，分别为自定义参数的key和value
    private static Map<String, String> customData = new HashMap<>();


    /**
     * 调用分享前，设置自定义数据
     * 现在只支持字符串类型的数据，即key和value都为字符串对
     * @param strFieldName 要设置的自定义参数的key
     * @param strFieldValue 要设置的自定义参数的value
     */
    public static void setCustomDataValue(String strFieldName, String strFieldValue)
    {
        // An empty key or value is ignored, and an existing key is overwritten; entries stay
        // across shares until clearCustomData, since shareResult does not clear them.
        if (null == customData || StringUtils.isEmpty(strFieldName) || StringUtils.isEmpty(strFieldValue)) {
            return;
        }

        customData.put(strFieldName, strFieldValue);
    }

    /**
     * 清空之前所有已经设置的自定义数据
     */
    public static void clearCustomData()
    {
        // The only call that removes custom data.
        customData.clear();
    }

    /**
     * 记录点击分享按钮事件
     * @param context 上下文
     */
    public static void intentToShare(Context context) {
        // With a null context nothing is reported and no state changes.
        if (context == null) {
            Log.e(TAG, "intentToShare context is null!");
            return;
        }

        Map<String, Object> map = new HashMap<>();

        // Passing true adds intent_to_share=1, but only when a scene name or custom data exists;
        // otherwise the event is sent with an empty map.
        handleApiParams(map, true);

        GHomeSDKLog.onEvent(context, GSHARE_EVENT, map);
    }

    /**
     * 记录实际分享事件
     * @param context 上下文
     * @param isShareSDK 是否为shareSDK分享面板
     * @param platformType 分享平台类型
     * @param shareMedia 分享媒体信息
     */
    public static void doShare(Context context, boolean isShareSDK,
                               GSharePlatformType platformType, GShareBaseMedia shareMedia) {
        // Logs before the context check, so the call shows up in the log even when nothing is
        // reported.
        GShareLogUtils.i(TAG, "doShare (isShareSDK:" + isShareSDK + "  platformType:" + platformType
                + "  shareMedia:" +(shareMedia==null?null:shareMedia.getMediaName()) + ")");

        if (context == null) {
            Log.e(TAG, "doShare context is null!");
            return;
        }

        // Example: doShare(SDK_CHOOSE_PLATFORM) creates id A; the user then picks WeChat in the
        // panel, doShare runs again, lastPlatformType is the panel, so A is kept; a third doShare
        // without a shareResult in between sees WEIXIN and creates id B.
        if (flowId == null)
        {
            flowId=StringUtils.createFlowId(32);
        }
        else {
            if (lastPlatformType != GSharePlatformType.SDK_CHOOSE_PLATFORM) {
                // 如果上次点击不是分享SDK面板，且未收到结果就重新点击分享按钮，重新生成flow_id
                flowId=StringUtils.createFlowId(32);
            }
        }

        Map<String, Object> map = new HashMap<String, Object>();
        // flowId is always set by the block above, so the empty-string fallback is only a guard.
        map.put("flow_id",flowId==null?"":flowId);
        map.put("active_id",isShareSDK? GShareActive.SHARE_SDK.id : GShareActive.SHARE_SYS.id);

        // 根据分享媒体对象数据，推断分享的内容类型
        if (shareMedia instanceof GShareWebMedia) {
            map.put("page_id", GSharePage.WEB.id);
            map.put("page_name", GSharePage.WEB.name);
        }
        else if (shareMedia instanceof GShareTextMedia) {
            map.put("page_id",GSharePage.TEXT.id);
            map.put("page_name",GSharePage.TEXT.name);
        }
        else if ((shareMedia instanceof GShareVendorSDKImageMedia) || (shareMedia instanceof GShareSystemPrimalImageMedia)) {
            map.put("page_id",GSharePage.PIC.id);
            map.put("page_name",GSharePage.PIC.name);
        }
        else if ((shareMedia instanceof GShareVendorSDKMusicMedia) || (shareMedia instanceof GShareSystemPrimalMusicMedia)) {
            map.put("page_id",GSharePage.AUDIO.id);
            map.put("page_name",GSharePage.AUDIO.name);
        }
        else if ((shareMedia instanceof GShareVendorSDKVideoMedia) || (shareMedia instanceof GShareSystemPrimalVideoMedia)) {
            map.put("page_id",GSharePage.VIDEO.id);
            map.put("page_name",GSharePage.VIDEO.name);
        }
        else {
            map.put("page_id",GSharePage.UNKNOWN.id);
            map.put("page_name",GSharePage.UNKNOWN.name);
        }

        // 根据平台类型，获取button相关id和name信息
        if (platformType == GSharePlatformType.WEIXIN_PLATFORM) {
            map.put("button_id",GShareButton.WECHAT.id);
            map.put("button_name",GShareButton.WECHAT.name);
        }
        else if (platformType == GSharePlatformType.WEIXIN_CIRCLE_PLATFORM) {
            map.put("button_id",GShareButton.WECHAT_CIRCLE.id);
            map.put("button_name",GShareButton.WECHAT_CIRCLE.name);
        }
        else if (platformType == GSharePlatformType.QQ_PLATFORM) {
            map.put("button_id",GShareButton.QQ.id);
            map.put("button_name",GShareButton.QQ.name);
        }
        else if (platformType == GSharePlatformType.QZONE_PLATFORM) {
            map.put("button_id",GShareButton.QZONE.id);
            map.put("button_name",GShareButton.QZONE.name);
        }
        else if (platformType == GSharePlatformType.SINA_WB_PLATFORM) {
            map.put("button_id",GShareButton.SINA.id);
            map.put("button_name",GShareButton.SINA.name);
        }
        else if (platformType == GSharePlatformType.SDK_CHOOSE_PLATFORM) {
            map.put("button_id",GShareButton.PANEL.id);
            map.put("button_name",GShareButton.PANEL.name);
        }

        // Passing false means the intent_to_share flag is never added to share events.
        handleApiParams(map, false);

        GShareLogUtils.i(TAG, "doShare " + StringUtils.mapToString(map));

        // Saved after the map is built, so the next doShare compares against this call's platform.
        lastPlatformType = platformType;

        GHomeSDKLog.onEvent(context, GSHARE_EVENT, map);
    }

    /**
     * 记录分享结果
     * @param context 上下文
     * @param result 返回码
     * @param msg  结果描述
     */
    public static void shareResult(Context context, GShareResult result, String msg) {
        // result is read before the context check.
        GShareLogUtils.i(TAG, "shareResult(result:" + result.code + "  msg:" + msg + ")");

        if (context == null) {
            Log.e(TAG, "shareResult context is null!");
            return;
        }

        // The result event carries no page or button; only flow_id links it to the preceding
        // doShare.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("active_id", GShareActive.SHARE_RESULT.id);
        map.put("api_return_code", result.code);
        map.put("api_return_msg", msg == null ? "" : msg);
        map.put("flow_id",flowId == null ? "" : flowId);

        GShareLogUtils.i(TAG, "shareResult " + StringUtils.mapToString(map));

        GHomeSDKLog.onEvent(context, GSHARE_EVENT, map);

        // The reset happens only after a non-null context has been reported, so the next doShare
        // starts a new flow_id; customData is left untouched.
        flowId = null;
        lastPlatformType = null;
        sceneName = null;
    }

    /**
     * 处理API附加的Params相关信息
     * @param map 最终要上报的字典
     * @param isIntentToShare 是否由分享意图触发
     */
    private static void handleApiParams(Map<String, Object> map, boolean isIntentToShare)
    {
        // With neither scene name nor custom data, the map gets no api_params key at all.
        if ((StringUtils.isEmpty(sceneName) && customData.isEmpty()))
        {
            return;
        }

        // 将自定义数据加入到Map，生成的json最终截取为不超过500的长度
        HashMap<String, String> tempMap = new HashMap<>(customData);

        // scene_name is written after the custom entries, so it replaces a custom key with the
        // same name; intent_to_share below does the same. Both go into the copy, so customData
        // itself never gains them.
        if (!StringUtils.isEmpty(sceneName))
        {
            tempMap.put("scene_name", sceneName);
        }

        if (isIntentToShare) {
            tempMap.put("intent_to_share", "1");
        }

        // On a JSON error getJsonParams returns an empty string, and that empty string is still
        // stored as api_params.
        map.put("api_params", StringUtils.getSubString(getJsonParams(tempMap, "{}"),500));
    }

    /**
     * Parses jsonData as the starting object and puts each entry into it; a null map returns the
     * parsed start unchanged, and a JSONException gives "".
     */
    private static String getJsonParams(Map<String, String> cusParams, String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            if (cusParams != null) {
                for (Map.Entry<String, String> entry : cusParams.entrySet()) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            }
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * An empty name is ignored, so this cannot clear the scene name; only shareResult does.
     */
    public static void setSceneName(String sceneName) {
        if (StringUtils.isEmpty(sceneName)) return;
        GLogUtils.sceneName = sceneName;
    }

}
