/*
 * Records in preferences which versions a reminder has been shown for, stored as a JSON list under
 * key. shouldRemind stays true until the current version is in that list. markCurrentVersionShown
 * adds the version at once when totalShowCount is 1. Otherwise it counts calls in a separate int
 * preference keyed by key and version, and adds the version once the count reaches totalShowCount.
 */
package com.renvozo.library.uxkit.util.codingUtil;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.pug.core.PugLog;

import app.prefs.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class VersionReminder {

    private String key;
    private String version;
    /**
     * With 1, the version is recorded on the first mark; larger values need that many mark calls.
     */
    private int totalShowCount;
    private String showCountKey;


    public VersionReminder(@NonNull String key, @NonNull String version) {
        this.key = key;
        this.showCountKey = key + "_show_count_" + version;
        this.version = version;
        this.totalShowCount = 1;
    }

    @NonNull
    private String loadOrCreateJson() {
        // The first read stores an empty list, so later reads always find JSON to parse.
        String res = PreferenceUtils.getString(BaseApplication.getApplication(), this.key);
        if (TextUtils.isEmpty(res)) {
            res = GsonHolder.get().toJson(new ShownVersionsData());
            PreferenceUtils.putString2(BaseApplication.getApplication(), this.key, res);
        }
        return res;
    }

    @NonNull
    private List<String> loadShownVersions() {
        return GsonHolder.get().fromJson(loadOrCreateJson(), ShownVersionsData.class).shownVersions;
    }

    public void markCurrentVersionShown() {
        final List<String> existingVersions = loadShownVersions();
        // Once the version is recorded, the counter stops increasing.
        if (existingVersions.contains(version)) {
            return;
        }
        if(totalShowCount == 1){
            existingVersions.add(version);
            ShownVersionsData data = new ShownVersionsData();
            data.shownVersions = existingVersions;
            final String s = GsonHolder.get().toJson(data);
            PreferenceUtils.putString2(BaseApplication.getApplication(), key, s);
        }else {
            // For example, with totalShowCount 3 the successive calls store 1, 2 and 3, and the
            // third call records the version.
            final int shownTime = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), showCountKey, 0) +1;
            PreferenceUtils.putInt2(BaseApplication.getApplication(), showCountKey, shownTime);
            PugLog.recordLevel1("jdoe","markCurrentVersionRemindedOnce: mTotalShowCount =  "+totalShowCount+" shownTime =  "+shownTime);
            if (shownTime ==totalShowCount){
                existingVersions.add(version);
                ShownVersionsData data = new ShownVersionsData();
                data.shownVersions = existingVersions;
                final String s = GsonHolder.get().toJson(data);
                PreferenceUtils.putString2(BaseApplication.getApplication(), key, s);
            }
        }
    }

    public boolean shouldRemind() {
        return !loadShownVersions().contains(version);
    }

    private static class ShownVersionsData {
        @SerializedName("shown_version")
        List<String> shownVersions;

        ShownVersionsData() {
            shownVersions = new ArrayList<>();
        }
    }

    /**
     * Same as the two-argument constructor, but the number of marks needed before recording is
     * supplied.
     */
    public VersionReminder(@NonNull String key, @NonNull String version,int totalShowCount) {
        this.key = key;
        this.showCountKey = key + "_show_count_" + version;
        this.version = version;
        this.totalShowCount = totalShowCount;
    }

}
