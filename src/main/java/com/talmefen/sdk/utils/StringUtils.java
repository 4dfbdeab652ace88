/*
 * String checks that treat null and "" alike; a string of spaces counts as not empty.
 */
package com.talmefen.sdk.utils;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * null 和 "" 都为空
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
