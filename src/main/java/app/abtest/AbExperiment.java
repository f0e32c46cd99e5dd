/*
 * Wraps one A/B experiment so callers get a small group index instead of raw group ids. A Builder
 * collects a name, experiment group ids with display names and a control id, and build() checks
 * them before the private constructor lays the ids out in an array with the control id last. The
 * constructor also adds each built experiment to the static list all. pickGroup first looks for a
 * group forced through AppConfigDialog, otherwise asks ABTestingManager.enterExperiment, logs the
 * outcome, and turns the chosen id into 0 for control, i + 1 for the i-th experiment group, or -1
 * when no id matches.
 */
package app.abtest;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.common.AppConfigDialog;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.pug.core.PugLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import abtest.ABTestingManager;

/**
 * ab test实验封装：只做实验命中和分组的封装，简化分组查询
 */
@SuppressLint("ClassNameUpperCameCase")
public class AbExperiment {
    /**
     * Experiment group ids in the order they were added, then the control id in the last slot;
     * pickGroup's index mapping depends on this layout.
     */
    private int[] groupIds;
    private Builder config;

    /**
     * @return -1 is error!!!
     */
    private int pickGroup(boolean forceCheckOnline) {
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("实验【").append(config.name).append("】");

        //强制命中
        int groupId = 0;
        // Every id, the control id included, is checked, and the first forced one wins; a forced
        // control id therefore gives index 0.
        for(int i : groupIds){
            if(AppConfigDialog.isForceHitAbCode(i)){
                groupId = i;
                break;
            }
        }
        if( groupId == 0) {

            //动态命中
            groupId = ABTestingManager.enterExperiment(BaseApplication.getApplication(), groupIds, -1, forceCheckOnline);
            logBuilder.append("【命中】【").append(groupId).append("】");

        }else{
            //强制命中
            logBuilder.append("【强制命中】【").append(groupId).append("】");
        }


        PugLog.recordLevel1("EasyABTest", logBuilder.toString());

        // Example: groups 101 and 102 with control 100 give groupIds [101, 102, 100]; id 102 sits
        // at i = 1 and returns 2, id 100 sits in the last slot and returns 0, and an id not in the
        // array returns -1.
        for (int i = 0; i < groupIds.length; i++) {
            if (groupId == groupIds[i]) {
                return i == (groupIds.length - 1) ? 0 : (i + 1);
            }
        }

        return -1;
    }

    static Builder builderFor(@NonNull String name) {
        return new Builder(name);
    }

    public int getGroup() {
        return pickGroup(false);
    }

    public int getGroupForce() {
        return pickGroup(true);
    }

    @SuppressLint("MethodNameLowerCameCase")
    @NonNull
    public int[] getGroupIds() {
        return groupIds;
    }

    public String getName() {
        return config.name;
    }

    public LinkedHashMap<Integer, String> getDisplayNames() {
        return config.groups;
    }

    private AbExperiment(Builder config) {
        this.config = config;
        // groups is a LinkedHashMap, so the keys come out in addGroup order and the indexes match
        // that order.
        int groupCount = config.groups.size();
        Integer[] groups = new Integer[groupCount];
        config.groups.keySet().toArray(groups);
        // 最后一位为对照组
        this.groupIds = new int[groupCount + 1];
        for (int i = 0; i < groupCount; i++) {
            this.groupIds[i] = groups[i];
        }
        // The control id goes after all experiment groups, so the array is one longer than the
        // group map.
        groupIds[groupCount] = config.controlGroup;

        //add to all
        all.add(this);
    }

    /**
     * Grows by one for each built experiment; nothing shown here removes entries.
     */
    public static List<AbExperiment> all = new ArrayList<>();

    public static class Builder {
        private String name;
        private LinkedHashMap<Integer, String> groups;
        private int controlGroup;

        public Builder(@NonNull String name) {
            if (TextUtils.isEmpty(name)) {
                throw new IllegalArgumentException("请填写ab实验名称！");
            }
            this.name = name;
            groups = new LinkedHashMap<>();
        }

        Builder setControlGroup(int controlGroup) {
            this.controlGroup = controlGroup;
            return this;
        }

        Builder addGroup(int groupId, @NonNull String name) {
            if (TextUtils.isEmpty(name)) {
                throw new IllegalArgumentException("请填写abcode(" + groupId + ")的含义描述！");
            }
            // Duplicate group ids are rejected, so every id in groupIds except possibly the
            // control is unique.
            if (groups.containsKey(groupId)) {
                throw new IllegalArgumentException("请不要重复添加实验组！");
            }
            groups.put(groupId, name);
            return this;
        }

        AbExperiment build() {
            // An int field starts at 0, so 0 is read as "no control group set"; 0 cannot serve as
            // a control id.
            if (controlGroup == 0) {
                throw new IllegalArgumentException("ab实验(" + name + ")未添加对照组！");
            }
            if (groups.isEmpty()) {
                throw new IllegalArgumentException("ab实验(" + name + ")未添加实验组！");
            }
            return new AbExperiment(this);
        }
    }
}
