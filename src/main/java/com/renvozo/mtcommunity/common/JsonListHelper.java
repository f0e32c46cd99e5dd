/*
 * Converts lists to JSON through GsonHolder, and parses JSON back as a TagBean array wrapped in a
 * list.
 */
package com.renvozo.mtcommunity.common;

import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.mtcommunity.common.bean.TagBean;
import com.renvozo.webview.utils.GsonHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JsonListHelper<T> {

    public String toJson4(List<T> olist) {
        return GsonHolder.get().toJson(olist);
    }

    public List<T> fromJson(String json) {
        // The target type is fixed to TagBean[], whatever T is, and the result is cast to T[]
        // without a check. A mismatched T only fails later, when elements are read as T.
        Object[] oarray = (Object[]) GsonHelper.fromJsonNoException(json, TagBean[].class);
        if (oarray != null) {
            // The list is a fixed-size view over the parsed array. When parsing returns null, a
            // new empty ArrayList is returned instead.
            return Arrays.asList((T[]) oarray);
        }

        return new ArrayList<T>();
    }

}
