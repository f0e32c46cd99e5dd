/*
 * Tracks which apps from a server-supplied package list are installed and encodes their ids as a
 * hexadecimal bitmask, binaryCode. addInstalledPackages seeds the installed list once from
 * PackageManager. setExpectedPackages supplies the server list, or today's saved copy, together
 * with a callback. addPackage and removePackage feed single changes from the package broadcast.
 * Updates run through the synchronized updateSingle. It either rebuilds the expected set by
 * intersection and reports through the weakly held callback, or adjusts it incrementally and
 * recomputes binaryCode without calling back.
 */
package com.renvozo.business.ads.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import com.renvozo.business.ads.analytics.common.entities.server.InstallPackageEntity;
import com.renvozo.business.ads.utils.asyn.AsyncExecutor;

import logging.Logger2;
import storage.PreferenceStore;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInstallFilter {

    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * Single shared instance; the private constructor keeps other code from creating more.
     */
    public static AppInstallFilter INSTANCE = new AppInstallFilter();

    /**
     * 安装列表
     */
    private InstallAppsList installedApps;

    /**
     * 预期安装列表
     */
    private InstallAppsList expectedApps;

    /**
     * 当前匹配值
     */
    private String binaryCode;

    /**
     * Held weakly, so a callback the caller no longer references may be collected and is then
     * silently skipped.
     */
    private WeakReference<InstallCallback> callback;

    private AppInstallFilter() {
    }

    /**
     * 求交集
     */
    private InstallAppsList intersect(InstallAppsList list1, InstallAppsList list2) {
        // Keeps the items of list2 whose package name appears in list1, so the result carries
        // list2's ids. An empty list comes back when either list is null.
        InstallAppsList intersection = new InstallAppsList();
        if (list2 != null) {
            for (InstallAppItem item : list2) {
                if (list1 != null && list1.contains(item)) {
                    intersection.add(item);
                }
            }
        }
        return intersection;
    }

    /**
     * load缓存
     */
    private InstallAppsList loadTodayList() {
        // The key is today's date as formatted by InstallPackageEntity.FORMAT, so a list written
        // by saveTodayList is found only while that formatted string stays the same. Absent data
        // yields null through fromJson, and a parse failure lands in the catch.
        String json = PreferenceStore.getString("table_af", InstallPackageEntity.FORMAT.format(new Date()), null);
        try {
            return InstallAppsList.fromJson(json);
        } catch (Exception e) {
            // 解析失败时返回null
        }
        return null;
    }

    /**
     * 获取设备上已安装的应用列表
     */
    private static List<ApplicationInfo> getInstalledApps(Context context) {
        if (context == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            if (DEBUG) {
                Logger2.log("AppInstallFilter", "pm is null.");
            }
            return null;
        }
        try {
            // Any exception from the package manager is logged in debug builds and turned into
            // null.
            return pm.getInstalledApplications(0);
        } catch (Exception e) {
            if (DEBUG) {
                Logger2.log("AppInstallFilter", "getApplciations() called with: e = [" + e.toString() + "]");
            }
        }
        return null;
    }

    /**
     * @param single   单个包的变化，为null时全部更新
     * @param expected 预期安装列表，为null时读取缓存
     */
    private synchronized void updateSingle(InstallAppItem single, InstallAppsList expected) {
        // Both lists are created here if missing, so the incremental branch never sees null.
        // updateAll then fails only when no expected list is passed and none is saved for today.
        if (installedApps == null) {
            installedApps = new InstallAppsList();
        }
        if (expectedApps == null) {
            expectedApps = new InstallAppsList();
        }
        // 如果当前无预期安装app，尝试load app list
        if (expected == null) {
            expected = loadTodayList();
        }
        if (single == null) {
            // 如果对于不知名的变化则更新全部
            updateAll(expected);
        } else {
            // 否则细粒度更新
            switch (single.type) {
                // Install: the item joins the installed list. If the expected list names the same
                // package, the expected entry, with its server id, joins expectedApps so its bit
                // can appear in binaryCode.
                case 1:
                    installedApps.add(single);
                    // 更新expectedApp
                    if (expected != null && expected.contains(single)) {
                        int index = expected.indexOf(single);
                        expectedApps.add(expected.get(index));
                    }
                    break;
                case 2:
                    // Uninstall: both lists drop their first entry with the same package name.
                    installedApps.remove(single);
                    expectedApps.remove(single);
                    break;
                default:
                    break;
            }
            if (DEBUG) {
                Logger2.log("AppInstallFilter", "single update hex code: old " + binaryCode);
            }
            // An empty set gives an empty string here, whereas updateAll produces "0" from
            // toLongDecimal on an empty list.
            if (expectedApps.size() == 0) {
                binaryCode = "";
            } else {
                binaryCode = expectedApps.toLongDecimal();
            }
            if (DEBUG) {
                Logger2.log("AppInstallFilter", "single update hex code: new " + binaryCode);
            }
        }
    }

    /**
     * 重新计算预期安装列表与匹配值，并回调结果
     */
    private void updateAll(InstallAppsList expected) {
        boolean updateSuccess = true;
        if (expected == null || installedApps == null) {
            updateSuccess = false;
        } else {
            // Recomputed from scratch, so any incremental changes made earlier are replaced.
            expectedApps = intersect(installedApps, expected);
            if (DEBUG) {
                Logger2.log("AppInstallFilter", "update hex code: old " + binaryCode);
            }
            binaryCode = expectedApps.toLongDecimal();

            if (callback != null && callback.get() != null) {
                callback.get().onSuccess(binaryCode);
            }

            if (DEBUG) {
                Logger2.log("AppInstallFilter", "update hex code: new " + binaryCode);
            }
        }
        if (!updateSuccess) {
            if (callback != null && callback.get() != null) {
                if (DEBUG) {
                    Logger2.log("AppInstallFilter", "update hex code failure");
                }
                callback.get().onFailure();
            }
        }
    }

    /**
     * 异步更新单个包
     *
     * @param type    类型
     * @param pckName 包名
     */
    private void postUpdate(int type, String pckName) {
        if (!TextUtils.isEmpty(pckName)) {
            AsyncExecutor.execute("AppInstallFilter", new Runnable() {
                @Override
                public void run() {
                    // The item carries id -1, and only entries taken from the expected list carry
                    // server ids. Passing null for expected makes updateSingle read today's saved
                    // list.
                    updateSingle(new InstallAppItem(-1, type, pckName), null);
                }
            });
        }
    }

    @WorkerThread
    public void addInstalledPackages(Context context) {
        if (DEBUG) {
            Logger2.log("AppInstallFilter", "add app installed package with " + context);
        }
        if (context == null) {
            return;
        }
        synchronized (this) {
            // The device scan happens once: once the installed list is non-empty, later calls
            // return without recomputing.
            if (installedApps != null && installedApps.size() != 0) {
                return;
            }
            List<ApplicationInfo> list = getInstalledApps(context);
            if (list != null) {
                // If the scan yields null, installedApps stays null or empty, and the full update
                // intersects against an empty list, giving "0".
                installedApps = InstallAppsList.transform(list);
            }
            updateSingle(null, null);
        }
    }

    /**
     * 添加安装的app 包名
     *
     * @param packageName 待添加包名
     */
    @UiThread
    public void addPackage(String packageName) {
        if (DEBUG) {
            Logger2.log("AppInstallFilter", "add a package:" + packageName);
        }
        postUpdate(1, packageName);
    }

    /**
     * 设置服务器所提供的包名列表
     *
     * @param expected 服务器获取的包名列表
     * @param callback 回调接口
     */
    @WorkerThread
    public void setExpectedPackages(InstallAppsList expected, InstallCallback callback) {
        if (DEBUG) {
            Logger2.log("AppInstallFilter", "add expected packages from server");
        }
        if (expected != null && binaryCode != null && !binaryCode.isEmpty()) {
            if (DEBUG) {
                Logger2.log("AppInstallFilter", "add expected packages from server expected = [" + expected + "], mBinaryCode = [" + binaryCode + "]");
            }
        }
        // The callback must be set before updateSingle runs, since only the full update path
        // reports results.
        this.callback = new WeakReference<>(callback);
        // 仅更新预期安装的app
        updateSingle(null, expected);
    }

    /**
     * 移除安装的app 包名
     *
     * @param packageName 待移除包名
     */
    @UiThread
    public void removePackage(String packageName) {
        if (DEBUG) {
            Logger2.log("AppInstallFilter", "remove a package:" + packageName);
        }
        postUpdate(2, packageName);
    }

    /**
     * 保存安装列表
     *
     * @param json 安装列表的json
     */
    public void saveTodayList(String json) {
        PreferenceStore.putString("table_af", InstallPackageEntity.FORMAT.format(new Date()), json);
    }

    /**
     * 安装的app列表
     */
    public static final class InstallAppsList extends ArrayList<InstallAppItem> {

        /**
         * If any id exceeds MAX, getMaxIndex yields 0, the encoding loop runs zero times and
         * toLongDecimal returns "0".
         */
        private static final int MAX = 500;

        private static final long serialVersionUID = -4253064367610919537L;

        /**
         * 当前安装app列表的最大id号
         */
        int maxIndex = 0;

        /**
         * The maxIndex field only rises here, apart from the reset. It keeps the largest id ever
         * seen on this list even after that item is removed, and bits for missing ids simply stay
         * 0.
         */
        private int getMaxIndex() {
            Iterator<InstallAppItem> iterator = iterator();
            while (iterator.hasNext()) {
                int id = iterator.next().id;
                if (id > maxIndex) {
                    maxIndex = id;
                }
            }
            // ID 大于500时重置为0
            if (maxIndex > MAX) {
                maxIndex = 0;
            }
            return maxIndex;
        }

        static InstallAppsList transform(List<ApplicationInfo> source) {
            if (source == null) {
                return null;
            }
            InstallAppsList target = new InstallAppsList();
            for (ApplicationInfo info : source) {
                // Scanned items carry id -1 and type 1. They serve only for package-name matching,
                // since intersect keeps the expected list's items.
                InstallAppItem item = new InstallAppItem(-1, 1, info.packageName);
                target.add(item);
            }
            return target;
        }

        /**
         * 从json解析包名列表，解析失败时抛出JSONException
         */
        public static InstallAppsList fromJson(String json) {
            if (json == null) {
                return null;
            }
            if (DEBUG) {
                Logger2.log("AppInstallFilter", "INSTALL_APPS_FACTORY2 InstallAppsList json: " + json);
            }
            try {
                // Expected shape: an object whose appfilterlist array holds objects with an
                // integer id and a string package_name. A missing key or a wrong type throws
                // JSONException.
                JSONObject obj = new JSONObject(json);
                InstallAppsList result = new InstallAppsList();
                JSONArray appsNode = obj.getJSONArray("appfilterlist");
                int length = appsNode.length();
                for (int index = 0; index < length; index++) {
                    JSONObject node = appsNode.getJSONObject(index);
                    int id = node.getInt("id");
                    String pkg_name = node.getString("package_name");
                    result.add(new InstallAppItem(id, 1, pkg_name));
                }
                return result;
            } catch (JSONException e) {
                // JSONException is checked, so sneakyThrow rethrows it without a declaration.
                // loadTodayList catches it as a plain Exception.
                throw sneakyThrow(e);
            }
        }

        /**
         * 将app 列表按id压缩成一个十六进制字符串，第i位为1表示存在id为i+1的app
         * 比如id为1和3的app存在时，结果为"5"
         */
        public String toLongDecimal() {
            BigInteger IDs = BigInteger.valueOf(0L);
            int size = this.size();
            int maxIndex = this.getMaxIndex();
            // 如果最大的ID超过500，就直接返回0
            if (maxIndex > MAX) {
                return "0";
            }
            // Example: ids 2 and 5 give maxIndex 5. Only i = 1 and i = 4 find a match, setting
            // bits worth 2 and 16; the total, 18, is returned as "12". The inner scan makes this
            // quadratic in list size.
            for (int i = 0; i < maxIndex; i++) {
                int j = 0;
                while (j < size && i + 1 != get(j).id) {
                    j++;
                }
                BigInteger number = BigInteger.valueOf(1L).shiftLeft(i);
                // 对于空隙用0 补齐
                if (j < size) {
                    IDs = number.or(IDs);
                }
            }
            return IDs.toString(16);
        }

        /**
         * 不声明受检异常地抛出
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * 应用对象
     */
    public static final class InstallAppItem extends PackageItemInfo {

        final int id;

        /**
         * 操作类型 1：安装，2：卸载
         */
        final int type;

        public InstallAppItem(int id, int type, String packageName) {
            this.id = id;
            this.type = type;
            this.packageName = packageName;
        }

        @Override
        public boolean equals(Object object) {
            // Equality uses the package name only, and the lists' contains, indexOf and remove
            // rely on this; id and type are ignored.
            return object != null && object instanceof InstallAppItem
                    && packageName.equals(((InstallAppItem) object).packageName);
        }

        @Override
        public String toString() {
            return "{" + packageName + ":" + id + ":" + type + "}";
        }
    }

    public interface InstallCallback {
        /**
         * 失败回调
         */
        void onFailure();

        /**
         * 成功回调
         *
         * @param code 匹配值
         */
        void onSuccess(String code);
    }
}
