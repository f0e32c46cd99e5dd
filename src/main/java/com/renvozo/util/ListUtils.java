/*
 * Null-safe emptiness and index checks for any List.
 */
package com.renvozo.util;

import java.util.List;

/**
 * List 工具类
 */
public class ListUtils {

    /**
     * 集合判空
     */
    public static boolean isEmpty(List<?> list) {
        return null == list || list.isEmpty();
    }

    /**
     * 下标越界判断
     */
    public static boolean isValidIndex(List<?> list, int index) {
        // A null or empty list accepts no index; a list of size 3 accepts 0 to 2 and rejects -1
        // and 3.
        return isNotEmpty(list) && index >= 0 && index < list.size();
    }

    /**
     * 集合非空判断
     */
    public static boolean isNotEmpty(List<?> list) {
        return !isEmpty(list);
    }
}
