/*
 * Small string helpers: an emptiness test, random id generation from one shared SecureRandom, a
 * map formatter for logs, and truncation to a maximum length.
 */
package com.velrizo.gshare.util;

import java.security.SecureRandom;
import java.util.Map;

/**
 * 字符串工具类。
 */
public class StringUtils {

    /**
     * Pool of 36 digits and lowercase letters; each id character is drawn uniformly from it.
     */
    private static final String FLOW_ID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom sm_random = new SecureRandom();

    /**
     * 字符串是否为空。
     */
    public static boolean isEmpty(String str) {
        return null == str || str.length() == 0;
    }

    /**
     * 生成指定长度的随机flow_id。
     *
     * @param nLength 长度
     * @return 随机串
     */
    public static String createFlowId(int nLength) {
        // A negative nLength makes the StringBuilder constructor throw, and 0 gives an empty
        // string.
        StringBuilder builder = new StringBuilder(nLength);
        for (int i = 0; i < nLength; ++i) {
            builder.append(FLOW_ID_CHARS.charAt(sm_random.nextInt(FLOW_ID_CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * 将字典转为字符串，用于打印日志。
     */
    public static String mapToString(Map<?, ?> map) {
        if (null == map) {
            return "";
        }

        StringBuilder builder = new StringBuilder("{");
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // A length above 1 means an entry already follows the opening brace, so a separator is
            // needed; two entries give {a=1, b=2}.
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return builder.append("}").toString();
    }

    /**
     * 截取字符串，最长不超过nMaxLength。
     */
    public static String getSubString(String str, int nMaxLength) {
        // Null is returned unchanged, and "abcdef" with 4 gives "abcd". A negative limit makes
        // substring throw.
        if (null == str || str.length() <= nMaxLength) {
            return str;
        }
        return str.substring(0, nMaxLength);
    }
}
