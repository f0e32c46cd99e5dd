/*
 * Keeps the device's experiment codes and fetches them from the server. A session cache stored as
 * JSON in shared preferences takes priority, and an in-memory DeviceAbCache built from the
 * ABTestingSpec array is used only while no session exists. init loads or migrates that state,
 * then registers the network receiver, provider plugin and local broadcast receiver. Requests go
 * through ABTestingApi with one retry, and a 200 reply is merged into the session on the main
 * thread. Every change ends in notifyCodes, which pushes a two-string snapshot to event global
 * parameters, the listener and optionally a broadcast.
 */
package abtest;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvozo.library.abtesting.broadcast.ABTestingBroadcastReceiver;
import com.renvozo.library.abtesting.broadcast.ABTestingNetworkBroadcastReceiver;
import com.renvozo.library.analytics.sdk.content.PrivacyControl;
import com.renvozo.library.analytics.sdk.content.Switcher;
import com.renvozo.library.analytics.sdk.content.TeemoContext;
import com.renvozo.library.analytics.sdk.db.EventStoreManager;
import com.renvozo.library.analytics.sdk.logging.TeemoLog;
import com.renvozo.library.analytics.sdk.storage.Persistence;
import com.renvozo.library.analytics.sdk.storage.StorageManager;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

import app.abtesting.ABTestingBroadcast;
import utils.NetworkUtils;
import applifecycle.AppLifecycleTracker;

public final class ABTestingManager {

    private static final String TAG = "ABTestingManager";

    /**
     * Legacy store holding the raw server JSON and its fetch time; init rebuilds a session from it
     * when the session store is empty.
     */
    private static final String AB_TESTING_PREFS = "sp_ab_testing";
    private static final String SESSION_PREFS = "sp_sessional_ab";
    private static final String ABTESTING_CODE_DATA = "ab_codes";
    private static final String LAST_REQUEST_TIME = "last_request_time";
    // 会话数据
    private static final String SESSIONAL_DATA = "sessional_data";
    private static final String EXTRA_PUBLIC_KEY_AB_INFO = "ab_info";
    /**
     * Set once init completes; later init calls stop as soon as they see it.
     */
    private static boolean initialized;
    /**
     * Read from persistence under AB_UUID, and generated and stored only in the main process when
     * absent.
     */
    private static String uuid;
    private static AppLifecycleTracker store;
    private static boolean broadcastEnabled; // 是否发送广播， 默认 false
    // 当前实验组
    private static DeviceAbCache currentCodes;
    // 是否正在拉取实验组数据
    private static Boolean requesting = null;
    /**
     * A value of 1 means one retry after the first attempt, so at most two calls per request.
     */
    private static int retryCount = 1; // 拉取失败重试次数
    private static ABTestingListener listener;
    /**
     * Epoch millis of the last started request, used for the 10 second throttle.
     */
    private static long lastRequestTime = 0;

    private static boolean hourlyJoinFlag = false;
    private static BroadcastReceiver networkReceiver;
    // 同步锁
    private static final Object lock = new Object();

    /**
     * 清除缓存
     * */
    public static void clearCodes(Context context) {
        TeemoLog.d(TAG, "clear ABTestingCode from SharedPreferences == ");
        // The session JSON is emptied, and the legacy raw data and its timestamp are overwritten
        // with empty values.
        getSessionPrefs(context.getApplicationContext()).edit().putString(SESSIONAL_DATA, "").apply();
        context.getApplicationContext().getSharedPreferences(AB_TESTING_PREFS, Context.MODE_MULTI_PROCESS).edit()
                .putString(ABTESTING_CODE_DATA ,"")
                .putLong(LAST_REQUEST_TIME, 0)
                .apply();
        // The in-memory cache is left untouched, so listeners get its snapshot, or two empty
        // strings when it is null.
        final DeviceAbCache cl = getCurrentCodes();
        if (cl == null) {
            notifyCodes(context, new String[] {"",""});
        } else {
            notifyCodes(context, cl.getJsonStrings());
        }
    }

    /**
     * get current AbTesting data
     */
    public static String getCodesString(Context context){
        return getCodesStringAt(context,false);
    }

    /**
     * 获取实验编码，mutating 为 true 时记录实验访问数据
     * */
    public static String getCodesStringAt(Context context, boolean mutating){
        return getCodesStringCore(context,false,mutating);
    }

    /**
     * The returned element depends on mainThread: index 0 is the snapshot sent to listeners and
     * broadcasts, and index 1 is the one put into event global parameters.
     */
    public static String getCodesStringCore(Context context,boolean mainThread, boolean mutating){
        if (context == null) {
            TeemoLog.e(TAG, "getABTestingCodeString context == null");
            return "";
        }

        final Context application = context.getApplicationContext();
        final SharedPreferences prefs = getSessionPrefs(application);
        // Every call parses the session afresh from preferences; no parsed session is kept in
        // memory.
        final ServerAbCache sess = ServerAbCache.fromJson(prefs.getString(SESSIONAL_DATA,""));

        // Without a session, the in-memory device cache answers; when that is null too, an empty
        // string is returned.
        if(sess == null){
            // 本地缓存
            final DeviceAbCache cl = getCurrentCodes();
            if (cl != null) {
                return cl.getJsonStrings()[mainThread?1:0];
            }
            return "";
        }else{
            // When mutating, the session is touched and its new JSON is written back before the
            // chosen string is returned.
            if(mutating){
                sess.touch();
                final String[] result = sess.getJsonStrings();
                prefs.edit()
                        .putString(SESSIONAL_DATA, result[0])
                        .apply();
                return result[mainThread?1:0];
            }else{
                return sess.getJsonStrings()[mainThread?1:0];
            }
        }
    }

    /**
     * 获取当前缓存的实验对象
     * */
    private static synchronized DeviceAbCache getCurrentCodes() {
        return currentCodes;
    }

    /**
     * 获取 SharedPreferences 对象
     * */
    private static SharedPreferences getSessionPrefs(Context context){
        return context.getSharedPreferences(SESSION_PREFS,Context.MODE_MULTI_PROCESS);
    }

    /**
     * 初始化实验组
     * */
    public static synchronized void init(ABTestingSpec[] abTestingSpecs) {
        final Context appContext;
        final TeemoContext teemoContext = TeemoContext.instance();
        // init returns here without setting initialized when the context, app key or AES key is
        // missing, so a later call can still succeed.
        if (teemoContext == null || TextUtils.isEmpty(teemoContext.getAppKey()) || TextUtils.isEmpty(teemoContext.getAbSdkAesKey())) {
            TeemoLog.d(TAG, "init: failed, context or appKey is empty or aesKey is empty");
            return; // 没有 appkey 时不允许初始化
        }

        appContext = teemoContext.getContext().getApplicationContext();

        // Once initialized, later calls return here and their specs are ignored.
        if(initialized){
            // 已初始化时不再重复初始化
            return;
        }

        // 系统自动生成的 uuid
        final StorageManager storageManager = teemoContext.getStorageManager();
        // 读取uuid，若不存在则在主进程中写入
        uuid = (String) storageManager.get(Persistence.AB_UUID);
        // Non-main processes only read the uuid; if none has been stored yet, it stays empty for
        // them.
        if (TextUtils.isEmpty(uuid)&teemoContext.isMainProcess()) {
            uuid = UUID.randomUUID().toString();
            storageManager.put(Persistence.AB_UUID, uuid);
        }

        // 加载会话数据
        final SharedPreferences prefs = getSessionPrefs(appContext);
        ServerAbCache session = null;
        session = ServerAbCache.fromJson(prefs.getString(SESSIONAL_DATA, ""));

        // With no session, the legacy store decides. Empty raw data builds the device cache from
        // the specs; otherwise the raw JSON is migrated into a new session along with its saved
        // request time.
        if(session == null){
            // 否则加载设备数据用作初始化
            // 设备端数据
            SharedPreferences preferences = appContext.getSharedPreferences(AB_TESTING_PREFS, Context.MODE_MULTI_PROCESS);
            String rawData = preferences.getString(ABTESTING_CODE_DATA, "");

            if (rawData.equals("") || rawData.length()==0) { // 如果缓存中不存在实验组配置信息
                // 用实验配置初始化当前实验组
                setCurrentCodes(new DeviceAbCache(teemoContext, abTestingSpecs));
            }else {
                try {
                    // 构造函数中进行了格式校验
                    JSONObject oldVersion = new JSONObject(rawData);
                    session = new ServerAbCache();
                    session.mergeFromJson(oldVersion,preferences.getLong(LAST_REQUEST_TIME,0));
                } catch (Exception e) {
                    // If the raw text is not valid JSON, session stays null and no device cache is
                    // built here.
                    TeemoLog.e(TAG,e.toString());
                }
            }
        }
        // 获取当前实验信息对象（线程安全）
        DeviceAbCache currentCodes = getCurrentCodes();
        String[] cp = null;
        if(session != null){ // 加载会话数据
            // A session is reset when it has no timeout or has expired; either way its JSON is
            // saved and notified.
            if(!session.hasTimeout() || session.isExpired()){
                session.resetCodes();
            }
            cp = session.getJsonStrings();
            prefs.edit()
                    .putString(SESSIONAL_DATA, cp[0])
                    .apply();

            notifyCodes(teemoContext.getContext(), cp);
        }else if (currentCodes != null) {
            cp = currentCodes.getJsonStrings();
            notifyCodes(teemoContext.getContext(), cp);
        }
        initialized = true;

        // The connectivity receiver is registered on the main looper, and only on API 24 and
        // above. The null check inside run covers a second post queued before the first one ran.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && networkReceiver == null) { // 大于等于 N
            new Handler(Looper.getMainLooper()).post(new Runnable() { // 注册网络变化的广播
                @Override
                public void run() {
                    if (networkReceiver != null) { // 已注册时不再注册
                        return;
                    }
                    TeemoLog.d(TAG,"run: register connectivity receiver on API 24+");
                    networkReceiver = new ABTestingNetworkBroadcastReceiver();

                    try {
                        appContext.registerReceiver(
                                networkReceiver,
                                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                        );
                    } catch (Exception e) {
                        TeemoLog.w(TAG, "unable to register network-state-changed receiver");
                    }
                }
            });
        }

        // One plugin instance handles both provider methods, so it is registered under each name.
        final ABTestingContentPlugin plugin = new ABTestingContentPlugin();
        teemoContext.register("absdk_getAbInfo", plugin);
        teemoContext.register("absdk_enterResult", plugin);

        // 本地广播
        final LocalBroadcastManager localManager = LocalBroadcastManager.getInstance(appContext);
        final IntentFilter abFilter = new IntentFilter();
        abFilter.addAction("com.renvozo.library.abtesting.ACTION_GET_ABTESTING_CODE");
        abFilter.addAction("com.renvozo.library.abtesting.ACTION_REQUEST_ABTESTING_CODE");
        // The local receiver is registered once, since init reaches this point only on its first
        // successful run.
        localManager.registerReceiver(new ABTestingBroadcastReceiver(), abFilter);
    }

    /**
     * 判断是否允许拉取实验编码
     */
    public static boolean isRequestAllowed() {
        // Checks run in order and the first failure returns false: a null context, GDPR state, the
        // network switch, a 16-character app key, a 32-character AES key, a key version of at
        // least 1, then GID permission with a non-empty id.
        TeemoContext context = TeemoContext.instance();
        if (context == null) {
            TeemoLog.w(TAG, "ABTesting teemoContext=null");
            return false;
        }

        if (context.isInGDPR()) {
            return false;
        }

        if (!context.isSwitchOn(Switcher.NETWORK)) {
            TeemoLog.w(TAG, "ABTesting cancelled refreshing since current NETWORK switcher is Off");
            return false;
        }

        if (TextUtils.isEmpty(context.getAppKey()) || context.getAppKey().length() != 16) {
            TeemoLog.w(TAG, "ABTesting appKey is invalid");
            return false;
        }

        if (TextUtils.isEmpty(context.getAbSdkAesKey()) || (context.getAbSdkAesKey().length() != 32)) {
            TeemoLog.w(TAG, "ABTesting encryptKey is invalid");
            return false;
        }

        if (context.getAbSdkAesVersion() < 1) {
            TeemoLog.w(TAG, "ABTesting appKeyVersion input error");
            return false;
        }

        if (!(context.isPrivacyControllOn(PrivacyControl.C_GID) && !TextUtils.isEmpty(context.getGidProvider().get(context, false).getId()))) {
            TeemoLog.w(TAG, "ABTesting gid is not allowed or empty");
            return false;
        }

        return true;
    }

    /**
     * 进入实验组
     * @param context
     * @param allCodes
     * @param defaultCode 如变体对象不存在时，默认的实验编码
     * @param mutating true 时只计算结果，不保存也不通知；false 时保存结果并通知
     * @return 进入的实验编码
     */
    public static int enterExperiment(Context context, int[] allCodes, int defaultCode, boolean mutating) {
        // Null or empty codes return defaultCode without touching any cache.
        if (allCodes == null || allCodes.length == 0) {
            return defaultCode;
        }

        // 会话数据模型内
        boolean[] flags = new boolean[4];
        // recordAccess returns four flags: index 1 marks a new join, 2 a change that needs
        // notifying, and 3 a join within the hour. Only the array for the cache in use is filled;
        // the other stays all false.
        boolean[] sessionFlags = new boolean[4];

        final SharedPreferences prefs = getSessionPrefs(context.getApplicationContext());
        final ServerAbCache sessionData = ServerAbCache.fromJson(prefs.getString(SESSIONAL_DATA, ""));
        // A one-element array lets recordAccess hand back the entered code. It starts at
        // defaultCode, which is returned unchanged when neither cache exists.
        int[] enteredCode = new int[1];
        enteredCode[0] = defaultCode;

        String[] cp = null;
        // 记录实验命中信息 且获取实验结果
        final DeviceAbCache currentCodes = getCurrentCodes(); // 获取当前实验组对象
        if(sessionData != null){
            sessionFlags = sessionData.recordAccess(allCodes,defaultCode,enteredCode);
            // Only a non-mutating call persists the session; the device cache branch changes
            // memory only.
            if(!mutating){
                cp = sessionData.getJsonStrings();
                prefs.edit()
                        .putString(SESSIONAL_DATA, cp[0])
                        .apply();
            }
        }else if(currentCodes != null){
            flags = currentCodes.recordAccess(allCodes, defaultCode, enteredCode);
            if(!mutating){
                cp = currentCodes.getJsonStrings();
            }
        }

        // cp is non-null whenever a flag can be true here, because flags are set only on the
        // branches that also fill cp when not mutating.
        if(!mutating){
            // 更新 event 公共属性
            if (flags[2]||sessionFlags[2]) {
                notifyCodes(context, cp);
            }
            // 新加入实验
            if (flags[1]||sessionFlags[1]) {
                TeemoLog.d(TAG, "====== new joining ======");
                ABTestingBroadcast.sendNewJoiningABTesting(context, cp[0], enteredCode[0], true, false);
            }
            // 一个小时内新加入的实验
            if (flags[3]||sessionFlags[3]) {
                TeemoLog.d(TAG, "====== new joining in this hour ======");
                ABTestingBroadcast.sendNewJoiningABTesting(context, cp[0], enteredCode[0], false, hourlyJoinFlag);
            }
        }
        return enteredCode[0];
    }

    // 带重试的拉取
    private static void requestWithRetry(final ABTestingApi abTestingAPI, final Context context, final boolean sync, final int retry){
        // A negative retry stops and clears requesting; the callbacks below recurse only while
        // retry is above zero.
        if(retry < 0){
            // 不再拉取
            requesting = false;
            return;
        }
        requesting = true;
        abTestingAPI.requestCodes(new ABTestingCallback() {
            @Override
            public void onError(Exception e) {
                TeemoLog.e(TAG, e.toString());
                // Example with retryCount 1: the first failure calls again with 0, and a second
                // failure reports failure to the listener.
                if (retry > 0) {
                    requestWithRetry(abTestingAPI, context, sync, retry - 1);
                    TeemoLog.d(TAG, "handleException: retry : " + retry);
                } else {
                    notifyListener(false);
                    TeemoLog.d(TAG, "handleException: retry failed");
                }
            }

            @Override
            public void onSuccess(Result httpResponse) {
                int httpStatusCode = httpResponse.getStatusCode();
                // Only HTTP 200 is parsed; any other status reports failure without a retry.
                if (httpStatusCode == 200) {
                    byte[] content = httpResponse.getBody();
                    ABTestingResponse abTestingResponse = abTestingAPI.parseResponse(content);
                    final String abTestingCodes = abTestingResponse.getData();
                    // For successful fetches, saving and notifying run on the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // An empty or undecodable payload still counts as success, and the
                            // existing codes are reported.
                            if (!TextUtils.isEmpty(abTestingCodes)) {
                                TeemoLog.d(TAG, "server response ab_codes: " + abTestingCodes);
                                saveCodes(context, abTestingCodes);// 缓存数据
                            }
                            notifyListener(true);
                        }
                    });
                } else {
                    notifyListener(false);
                    TeemoLog.e(TAG, "httpResponse.code()=" + httpStatusCode);
                }
            }

            private void notifyListener(boolean requestSucceeded) {

                // requesting is cleared before the listener runs, so a new request started from
                // the listener is not blocked by it.
                requesting = false;
                String codesString = getCodesStringAt(context,false);
                if (listener != null) {
                    listener.onRequestFinished(requestSucceeded, codesString);
                }
            }
        }, sync);
    }

    // 初始化应用生命周期跟踪
    public static void initApplication(Application application) {
        if (application == null) {
            return;
        }

        synchronized (lock) {
            // Created at most once; later calls keep the first tracker.
            if (store == null) {
                store = new AppLifecycleTracker(application);
            }
        }
    }

    /**
     * 拉取实验编码
     * @param context
     */
    public static void requestCodes(Context context) {
        requestABTestingCode(context, false);
    }

    /**
     * 拉取实验编码
     * @param context
     * @param sync
     */
    public static void requestABTestingCode(Context context,boolean sync){
        if (context == null) {
            TeemoLog.e(TAG, "requestABTestingCode context == null");
            return;
        }

        if (!isRequestAllowed()) { // 不允许拉取
            return;
        }

        // Requests are skipped while one is running and within 10 seconds (10 * 1000 ms) of the
        // last start. The start time is recorded before any network work.
        if (requesting != null && requesting) { // 拉取中不再进行拉取数据
            return;
        }

        if (System.currentTimeMillis() - lastRequestTime < 10 * 1000) {
            return;
        }

        lastRequestTime = System.currentTimeMillis();

        // 首次请求且没有网络时不拉取
        if (requesting == null) {
            requesting = false;
            if (!NetworkUtils.isConnected(context)) {
                TeemoLog.d(TAG, "requestABTestingCode: no connection & first startup");
                return;
            }
        }
        final ABTestingApi abTestingAPI = new ABTestingApi();
        final Context appContext = context.getApplicationContext();
        // The application context is handed to the callbacks, which may run later on other
        // threads.
        requestWithRetry(abTestingAPI, appContext, sync, retryCount);
    }

    /**
     * 有网络且允许拉取时发起请求
     * @param context
     * @return 是否发起了请求
     */
    public static boolean requestIfConnected(Context context) {
        // 如果有网络
        if (NetworkUtils.isConnected(context) &&
                ABTestingManager.isRequestAllowed()) {
            // Unlike requestABTestingCode, this path checks neither requesting nor the 10 second
            // throttle, and it always fetches asynchronously with one retry.
            final Context appContext = context.getApplicationContext();
            final ABTestingApi abTestingAPI = new ABTestingApi();
            requestWithRetry(abTestingAPI, appContext, false, 1);
            return true;
        }
        return false;
    }

    /**
     * 记录实验编码
     * */
    private static void saveCodes(Context context, String abTestingCodes){
        if (context == null) {
            TeemoLog.e(TAG, "setABTestingCodes context == null");
            return;
        }

        final Context application = context.getApplicationContext();
        final SharedPreferences prefs = getSessionPrefs(application);
        // When no session parses, a new one is seeded from the device cache before the server data
        // is merged in.
        ServerAbCache sess = ServerAbCache.fromJson(prefs.getString(SESSIONAL_DATA, ""));
        if(sess == null){
            // 第一次进缓存或读取缓存时异常
            sess = new ServerAbCache();
            final DeviceAbCache cl = getCurrentCodes();
            if (cl != null) {
                sess.copyFrom(cl);
            }
        }
        // 更新实验
        try {
            // A payload that is not valid JSON is logged, and the session is still saved and
            // notified without the merge.
            sess.mergeFromJson(new JSONObject(abTestingCodes),System.currentTimeMillis());
        } catch (Exception e) {
            TeemoLog.e(TAG,e.toString());
        }
        final String[] snapShot = sess.getJsonStrings();
        prefs.edit()
                .putString(SESSIONAL_DATA, snapShot[0])
                .apply();
        notifyCodes(context, snapShot);

        // 更新完毕将内存写入的实体置空
        setCurrentCodes(null);
        context.getApplicationContext()
                .getSharedPreferences(AB_TESTING_PREFS, Context.MODE_MULTI_PROCESS)
                .edit()
                .putString(ABTESTING_CODE_DATA, abTestingCodes == null ? "" : abTestingCodes)
                .putLong(LAST_REQUEST_TIME, System.currentTimeMillis())
                .apply();
    }

    /**
     * 应用实验命中记录，并通知新加入的实验
     * @param context
     * @param hits
     */
    public static void updateJoinedTests(Context context, SparseBooleanArray hits){
        // 点击记录
        if (hits == null) {
            return;
        }

        // 新加入实验编码
        final ArrayList<Integer> enterCodes = new ArrayList<>();
        // 一小时内新加入实验编码
        final ArrayList<Integer> hourlyEnterCodes = new ArrayList<>();

        String[] ncv = null;

        final SharedPreferences prefs = getSessionPrefs(context.getApplicationContext());
        boolean updated = false;
        ServerAbCache session = ServerAbCache.fromJson(prefs.getString(SESSIONAL_DATA, ""));
        final DeviceAbCache currentCodes = getCurrentCodes();
        // Hits are applied to the session when one exists, and otherwise to the in-memory device
        // cache; only the session is persisted.
        if(session != null){
            updated = session.applyHits(hits,enterCodes,hourlyEnterCodes);
            ncv = session.getJsonStrings();
            prefs.edit()
                    .putString(SESSIONAL_DATA, ncv[0])
                    .apply();
        }else if(currentCodes != null){
            updated = currentCodes.applyHits(hits, enterCodes, hourlyEnterCodes);
            ncv = currentCodes.getJsonStrings();

        }

        // Notifications and broadcasts are sent only when applyHits reports a change. Each code in
        // enterCodes gets a new-join broadcast, and each code in hourlyEnterCodes gets an hourly
        // one.
        if(updated){
            // 更新公共属性
            notifyCodes(context,ncv);
            // 新加入实验
            int n = enterCodes.size();
            for (int i = 0; i < n; i++) {
                TeemoLog.d(TAG, "====== new joining when setting ======");
                ABTestingBroadcast.sendNewJoiningABTesting(context,
                        ncv[0],
                        enterCodes.get(i),
                        true,
                        false);
            }
            // 一个小时内新加入的实验
            n = hourlyEnterCodes.size();
            for (int i = 0; i < n; i++) {
                TeemoLog.d(TAG, "====== new joining in this hour when setting ======");
                ABTestingBroadcast.sendNewJoiningABTesting(context,
                        ncv[0],
                        hourlyEnterCodes.get(i),
                        false,
                        hourlyJoinFlag);
            }
        }

    }


    /**
     * 设置实验组数据
     * @param cl
     */
    private static synchronized void setCurrentCodes(DeviceAbCache cl) {
        currentCodes = cl;
    }

    /**
     * 通知编码结果
     * @param context
     * @param codesPair
     */
    private static void notifyCodes(Context context, String[] codesPair) {
        // 将实验编码放到事件的公共属性中
        EventStoreManager.addTeemoGlobalParams(context,EXTRA_PUBLIC_KEY_AB_INFO, codesPair[1]);

        // The listener and the optional broadcast both receive element 0 of the pair, while
        // element 1 goes into the global params.
        if (listener != null) {
            listener.onCodesUpdated(codesPair[0]);
        }
        if (broadcastEnabled) { // 如果支持广播则发送
            ABTestingBroadcast.sendABTestingCode(context, codesPair[0]);
        }
    }
}
