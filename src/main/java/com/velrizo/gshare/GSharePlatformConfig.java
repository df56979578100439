/*
 * A static registry that maps each GSharePlatformType to one mutable config object. The map is
 * filled once in the static initializer with five entries, one for every type except
 * SDK_CHOOSE_PLATFORM. The setters look up entries and change them in place, so any engine that
 * already holds an entry's reference sees the new ID or key. WeChat and QQ each have two types
 * sharing one credential, so setWeixin and setQQ write the value into both entries of their pair.
 */
package com.velrizo.gshare;

import java.util.HashMap;
import java.util.Map;

/**
 * 分享平台配置信息。
 */
public class GSharePlatformConfig {

    /**
     * 各分享平台配置信息的父类。
     */
    public static class GSharePlatform {

        /**
         * Fixed at construction and final; the two names can only be set through the constructor.
         */
        private final GSharePlatformType m_platformType;
        private String m_strPlatformName = null;
        private String m_strRelatedAppName = null;

        /**
         * 构造函数。
         * @param type             平台类型。
         * @param strPlatformName  平台名称。
         * @param strRelatedAppName 平台绑定app名称。
         */
        public GSharePlatform(GSharePlatformType type, String strPlatformName, String strRelatedAppName) {
            m_platformType = type;
            m_strPlatformName = strPlatformName;
            m_strRelatedAppName = strRelatedAppName;
        }

        /**
         * 返回分享平台类型。
         * @return 分享平台类型。
         */
        public GSharePlatformType getPlatformType() {
            return m_platformType;
        }

        /**
         * 返回分享平台名称。
         * @return 分享平台名称。
         */
        public String getPlatformName() {
            return m_strPlatformName;
        }

        /**
         * 返回分享平台关联app名称。
         * @return  分享平台关联app名称。
         */
        public String getRelatedAppName() {
            return m_strRelatedAppName;
        }
    }

    /**
     * 微信平台的应用信息。
     */
    public static class GShareWeiXinPlatform extends GSharePlatform {

        /**
         * Null until setAppID is called.
         */
        private String m_strAppID = null;

        /**
         * 构造函数。
         * @param type             平台类型。
         * @param strPlatformName  平台名称。
         * @param strRelatedAppName 平台绑定app名称。
         */
        public GShareWeiXinPlatform(GSharePlatformType type, String strPlatformName, String strRelatedAppName) {
            super(type, strPlatformName, strRelatedAppName);
        }

        /**
         * 设置应用的微信APPID。
         * @param strAppID 应用的微信APPID。
         */
        public void setAppID(String strAppID) {
            m_strAppID = strAppID;
        }

        /**
         * 获取应用的微信APPID。
         * @return 返回应用的微信APPID。
         */
        public String getAppID() {
            return m_strAppID;
        }
    }

    /**
     * QQ平台应用信息。
     */
    public static class GShareQQPlatform extends GSharePlatform {

        /**
         * Null until setAppID is called; the QQ engine fails a share with onError while it is
         * still null.
         */
        private String m_strAppID = null;

        /**
         * 构造函数。
         * @param type             平台类型。
         * @param strPlatformName  平台名称。
         * @param strRelatedAppName 平台绑定app名称。
         */
        public GShareQQPlatform(GSharePlatformType type, String strPlatformName, String strRelatedAppName) {
            super(type, strPlatformName, strRelatedAppName);
        }

        /**
         * 设置QQ应用的appid。
         * @param strAppID QQ应用的appid。
         */
        public void setAppID(String strAppID) {
            m_strAppID = strAppID;
        }

        /**
         * 获取QQ应用的appid。
         * @return QQ应用的appid。
         */
        public String getAppID() {
            return m_strAppID;
        }
    }

    /**
     * 新浪微博平台应用信息。
     */
    public static class GShareSinaWBPlatform extends GSharePlatform {

        /**
         * Null until setAppKey is called.
         */
        private String m_strAppKey = null;

        /**
         * 构造函数。
         * @param type             平台类型。
         * @param strPlatformName  平台名称。
         * @param strRelatedAppName 平台绑定app名称。
         */
        public GShareSinaWBPlatform(GSharePlatformType type, String strPlatformName, String strRelatedAppName) {
            super(type, strPlatformName, strRelatedAppName);
        }

        /**
         * 设置新浪微博应用的appkey。
         * @param strAppKey 新浪微博应用的appkey。
         */
        public void setAppKey(String strAppKey) {
            m_strAppKey = strAppKey;
        }

        /**
         * 获取新浪微博应用的appkey。
         * @return 新浪微博应用的appkey。
         */
        public String getAppKey() {
            return m_strAppKey;
        }
    }

    public static boolean WEIBO_REGISTERED = false;

    /**
     * Keyed by enum constant. Each type has its own object, even when two types belong to the same
     * app.
     */
    private final static Map<GSharePlatformType, GSharePlatform> sm_mapShareConfigs = new HashMap<>();
    static {
        // WEIXIN_PLATFORM and WEIXIN_CIRCLE_PLATFORM get separate objects, with different display
        // names and the same related app name.
        sm_mapShareConfigs.put(
                GSharePlatformType.WEIXIN_PLATFORM,
                new GShareWeiXinPlatform(GSharePlatformType.WEIXIN_PLATFORM, "微信好友", "微信"));
        sm_mapShareConfigs.put(
                GSharePlatformType.WEIXIN_CIRCLE_PLATFORM,
                new GShareWeiXinPlatform(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM, "微信朋友圈", "微信"));
        // QQ and QZone follow the same pattern: two objects, and setQQ keeps their app IDs in
        // step.
        sm_mapShareConfigs.put(
                GSharePlatformType.QQ_PLATFORM,
                new GShareQQPlatform(GSharePlatformType.QQ_PLATFORM, "QQ好友", "腾讯QQ"));
        sm_mapShareConfigs.put(
                GSharePlatformType.QZONE_PLATFORM,
                new GShareQQPlatform(GSharePlatformType.QZONE_PLATFORM, "QQ空间", "QQ空间"));
        sm_mapShareConfigs.put(
                GSharePlatformType.SINA_WB_PLATFORM,
                new GShareSinaWBPlatform(GSharePlatformType.SINA_WB_PLATFORM, "新浪微博", "新浪微博"));
    }

    /**
     * Both WeChat entries get the same ID. The null checks skip a missing entry. The casts throw
     * ClassCastException if some other subclass were stored under these keys.
     */
    public static void setWeixin(String strAppID) {
        GShareWeiXinPlatform pShareConfigWx = (GShareWeiXinPlatform)sm_mapShareConfigs.get(GSharePlatformType.WEIXIN_PLATFORM);
        if (null != pShareConfigWx) {
            pShareConfigWx.setAppID(strAppID);
        }
        pShareConfigWx = (GShareWeiXinPlatform)sm_mapShareConfigs.get(GSharePlatformType.WEIXIN_CIRCLE_PLATFORM);
        if (null != pShareConfigWx) {
            pShareConfigWx.setAppID(strAppID);
        }
    }

    /**
     * Same two-entry update as setWeixin, for QQ_PLATFORM and QZONE_PLATFORM.
     */
    public static void setQQ(String strAppID) {
        GShareQQPlatform pShareConfigQQ = (GShareQQPlatform)sm_mapShareConfigs.get(GSharePlatformType.QQ_PLATFORM);
        if (null != pShareConfigQQ) {
            pShareConfigQQ.setAppID(strAppID);
        }
        pShareConfigQQ = (GShareQQPlatform)sm_mapShareConfigs.get(GSharePlatformType.QZONE_PLATFORM);
        if (null != pShareConfigQQ) {
            pShareConfigQQ.setAppID(strAppID);
        }
    }

    /**
     * Only one entry exists for this platform, so only one lookup is needed.
     */
    public static void setSinaWB(String strAppKey) {
        GShareSinaWBPlatform pShareConfigSinaWB = (GShareSinaWBPlatform)sm_mapShareConfigs.get(GSharePlatformType.SINA_WB_PLATFORM);
        if (null != pShareConfigSinaWB) {
            pShareConfigSinaWB.setAppKey(strAppKey);
        }
    }


    /**
     * 获取某个分享平台的配置信息。
     * @param platformType 平台类型。
     * @return  返回某个分享平台的配置信息。
     */
    public static GSharePlatform getPlatform(GSharePlatformType platformType) {
        // Returns the shared mutable instance itself. The result is null for SDK_CHOOSE_PLATFORM
        // or a null key, because neither is in the map.
        return sm_mapShareConfigs.get(platformType);
    }

}
