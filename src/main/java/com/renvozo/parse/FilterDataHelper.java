/*
 * Parses a filter config path and bundle path into a native filter object and wraps the returned
 * handle in FilterData. Both paths have every "assets/" removed before the native parse.
 */
package com.renvozo.parse;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.renvozo.core.MTFilterGLNativeBaseClass;

@Keep
public class FilterDataHelper extends MTFilterGLNativeBaseClass {

    private static native long nParserFilterData(String filterConfigPath, final String filterBundlePath, int filterID);

    /**
     * Same as the three-argument form with filterID 0.
     */
    public static FilterData parserFilterData(String filterConfigPath, final String filterBundlePath){
        return parserFilterData(filterConfigPath, filterBundlePath, 0);
    }

    public static FilterData parserFilterData(String filterConfigPath, final String filterBundlePath, int filterID){
        String regEx="assets/";
        // replaceAll takes a regex, but "assets/" has no special characters, so it matches
        // literally, anywhere in the string: "assets/f/assets/a" becomes "f/a". A null or empty
        // path is passed on unchanged, because TextUtils.isEmpty is true for null.
        String bundlePath = TextUtils.isEmpty(filterBundlePath) ? filterBundlePath : filterBundlePath.replaceAll(regEx,"");
        String configPath = TextUtils.isEmpty(filterConfigPath) ? filterConfigPath : filterConfigPath.replaceAll(regEx, "");
        long instancePtr = nParserFilterData(configPath, bundlePath, filterID);
        // The handle is wrapped as returned; a zero handle is not checked.
        return new FilterData(instancePtr);
    }
}
