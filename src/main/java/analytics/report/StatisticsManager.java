/*
 * Collects analytics events from any thread and hands them to one background handler thread, which
 * either sends them at once or buffers them. Plain events are posted as JSON with a "path" key
 * naming the endpoint, and share events go to a separate share call; both retry on failure. Expose
 * events are appended per type into a static pending map and only uploaded when flush or
 * flushEvent is called. On a full flush, pending beans are kept on disk under "EXPOSE_TABLE" if
 * the last successful expose upload was 10 seconds ago or less; otherwise they are merged with the
 * disk copy and uploaded.
 */
package analytics.report;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.collection.SimpleArrayMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.renvozo.analyticswrapper.FeedEventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.common.bean.StatisticsChatMsgBean;
import com.renvozo.mtcommunity.common.bean.StatisticsFavoritesBean;
import com.renvozo.mtcommunity.common.bean.StatisticsFeedBaseBean;
import com.renvozo.mtcommunity.common.bean.StatisticsFeedBean;
import com.renvozo.mtcommunity.common.bean.StatisticsH5Bean;
import com.renvozo.mtcommunity.common.bean.StatisticsKeywordBean;
import com.renvozo.mtcommunity.common.bean.StatisticsLandmarkBean;
import com.renvozo.mtcommunity.common.bean.StatisticsMagazineBean;
import com.renvozo.mtcommunity.common.bean.StatisticsRecommendUserBean;
import com.renvozo.mtcommunity.common.bean.StatisticsTagBean;
import com.renvozo.mtcommunity.common.bean.StatisticsTopicBean;
import com.renvozo.mtcommunity.common.bean.StatisticsUserBean;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import api.requests.ReportApi;
import app.prefs.PreferenceUtils;
import json.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Queues statistics events on a background thread; expose events are batched and cached.
 */
public class StatisticsManager {
    /**
     * Set once by getInstance with double-checked locking; volatile makes the fully built manager
     * visible to other threads.
     */
    private static volatile StatisticsManager instance;
    private HandlerThread thread;
    private StatisticsHandler handler;
    private static final String EVENT = "event";

    /**
     * Shared by every request the handler sends, including retries issued from response callbacks.
     */
    private static ReportApi apiClient = new ReportApi();

    /**
     * Starts the handler thread before building the handler, because the handler needs that
     * thread's looper.
     */
    private StatisticsManager(){
        thread = new HandlerThread("Statistics-Handle-Thread");
        thread.start();

        handler = new StatisticsHandler(thread.getLooper());
    }

    /**
     * The first caller creates the thread and handler; later callers reuse them, so every message
     * is processed in order on one thread.
     */
    public static StatisticsManager getInstance(){
        if(instance == null){
            synchronized (StatisticsManager.class){
                if(instance == null){
                    instance = new StatisticsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only queues the list under the given type on the handler thread; nothing is sent until a
     * flush names this type.
     */
    public void reportBatch(String type, List<BaseBean> datas){
        if("feed/expose".equals(type)){
            for(BaseBean data : datas){
                StatisticsFeedBaseBean feedBean = (StatisticsFeedBaseBean) data;
            }
        }

        // Message code 4 maps to cacheBeans in handleMessage; the type travels in the bundle
        // because obj already holds the list.
        Message msg = handler.obtainMessage(4);
        msg.obj = datas;
        Bundle bundle = new Bundle();
        bundle.putString(EVENT, type);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Code 5 runs flushAll, which either uploads or persists every expose type.
     */
    public void flush(){
        Message msg = handler.obtainMessage(5);
        handler.sendMessage(msg);
    }

    /**
     * Code 6 uploads the pending beans of this one type, skipping the time check in flushAll.
     */
    public void flushEvent(String type){
        Message msg = handler.obtainMessage(6);
        msg.obj = type;
        handler.sendMessage(msg);
    }

    public void onEvent(String event){
        onEvent(event, null);
    }

    /**
     * Empty event names are dropped; a null payload becomes an empty object, so the handler never
     * gets null from here.
     */
    public void onEvent(String event, JsonObject data){
        if(TextUtils.isEmpty(event)){
            return;
        }

        if(data == null) {
            data = new JsonObject();
        }

        // The three share events go to the share endpoint as-is, without a "path" key.
        if("topic/share".equals(event) || "feed/share".equals(event) || "userhome/share".equals(event)){
            handler.obtainMessage(3, data).sendToTarget();
        }else{
            // The caller's object is changed here: sendEvent reads this key as the endpoint path
            // and removes it again before sending.
            data.addProperty("path", event);
            handler.obtainMessage(1, data).sendToTarget();
        }
    }

    /**
     * Every private method is synchronized on the handler, so a response callback that calls
     * saveCached cannot interleave with cacheBeans or a flush running on the handler thread.
     */
    static class StatisticsHandler extends Handler {

        /**
         * Static, per event type, the beans waiting for upload; flushExpose removes a type's entry
         * just before sending it.
         */
        private static SimpleArrayMap<String, List<BaseBean>> pendingBeans = new SimpleArrayMap<>();

        //曝光事件，需要批量上传
        private static ArrayList<String> exposeTypes = new ArrayList<>();
        static {
            // flushAll walks these types in this order; a type missing here is never flushed by
            // flushAll, even if beans are cached for it.
            exposeTypes.add("feed/expose");
            exposeTypes.add("magazine/expose");
            exposeTypes.add("h5/expose");
            exposeTypes.add("landmark/expose");
            exposeTypes.add("topic/expose");
            exposeTypes.add("landmark_user/expose");
            exposeTypes.add("search_keyword/expose");
            exposeTypes.add("tag/expose");
            exposeTypes.add("collects/expose");
            exposeTypes.add("conversation/expose");
            exposeTypes.add("recommend_user/expose");
        }

        public StatisticsHandler(Looper looper) {
            super(looper);
        }

        /**
         * Appends to the existing list for the type, or starts a new list; an empty type or an
         * empty or null list leaves the map unchanged.
         */
        private synchronized void cacheBeans(String type, List<BaseBean> datas){
            if(TextUtils.isEmpty(type) || datas == null || datas.isEmpty()){
                return;
            }

            List<BaseBean> pendings;
            if (pendingBeans.containsKey(type)){
                pendings = pendingBeans.get(type);
            }else{
                pendings = new ArrayList<>();
            }
            pendings.addAll(datas);
            pendingBeans.put(type, pendings);
        }

        /**
         * Gives the Gson list type used both to read cached JSON back into beans and to serialize
         * a batch; an unknown type yields null.
         */
        private Type getBeanType(String type){
            if(TextUtils.isEmpty(type)){
                return null;
            }

            Type listType = null;
            switch (type){
                case "feed/expose":             //列表信息流曝光
                    listType = new TypeToken<ArrayList<StatisticsFeedBean>>(){}.getType();
                    break;
                case "magazine/expose":       //杂志
                    listType = new TypeToken<ArrayList<StatisticsMagazineBean>>(){}.getType();
                    break;
                case "h5/expose":               //H5
                    listType = new TypeToken<ArrayList<StatisticsH5Bean>>(){}.getType();
                    break;
                case "landmark/expose":        //地标列表
                    listType = new TypeToken<ArrayList<StatisticsLandmarkBean>>(){}.getType();
                    break;
                case "topic/expose":            //话题列表
                    listType = new TypeToken<ArrayList<StatisticsTopicBean>>(){}.getType();
                    break;
                case "landmark_user/expose":   //地标用户列表
                    listType = new TypeToken<ArrayList<StatisticsUserBean>>(){}.getType();
                    break;
                case "search_keyword/expose":   //搜索关键字
                    listType = new TypeToken<ArrayList<StatisticsKeywordBean>>(){}.getType();
                    break;
                case "tag/expose":              //tag
                    listType = new TypeToken<ArrayList<StatisticsTagBean>>(){}.getType();
                    break;
                case "collects/expose":         //收藏
                    listType = new TypeToken<ArrayList<StatisticsFavoritesBean>>(){}.getType();
                    break;
                case "conversation/expose":     //会话消息曝光
                    listType = new TypeToken<ArrayList<StatisticsChatMsgBean>>(){}.getType();
                    break;
                case "recommend_user/expose":
                    listType = new TypeToken<ArrayList<StatisticsRecommendUserBean>>(){}.getType();
                    break;
            }
            return listType;
        }

        /**
         * Takes the endpoint from "path" and sends the rest as the body; data without a non-empty
         * path is dropped.
         */
        private synchronized void sendEvent(final JsonObject data){
            if(data == null){
                return;
            }

            if(!data.has("path")){
                return;
            }

            final String path = data.get("path").getAsString();
            if(TextUtils.isEmpty(path)){
                return;
            }

            // Removed so the path is not also sent inside the body.
            data.remove("path");
            apiClient.reportStats(path, data, new BaseResponseCallback() {

                // Decremented before the check, so failures 1 and 2 retry and failure 3 stops: at
                // most three requests in all.
                int retryCount = 3;
                @Override
                public void handleResponseFailure(ResponseBean response) {
                    super.handleResponseFailure(response);
                    // The same callback object is reused for the retry, so the counter carries
                    // over between attempts.
                    if(--retryCount <= 0){
                        return;
                    }

                    //重试
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    apiClient.reportStats(path, data, this);
                }

                @Override
                public void handleResponseSuccess(Object result, boolean fromCache) {
                    super.handleResponseSuccess(result, fromCache);
                }
            });
        }

        /**
         * Example: with the last success stored at 100000 ms, a flush at 105000 gives pass 5000,
         * so beans are written to disk; a flush at 111000 gives pass 11000, so the disk copy is
         * loaded and everything is uploaded.
         */
        private synchronized void flushAll(){
            SharedPreferences prefs = PreferenceUtils.getPrefs(BaseApplication.getApplication(), "EXPOSE_TABLE");
            long lastTime = PreferenceUtils.getLongPrefs(prefs, "key_expose_time");
            long pass = System.currentTimeMillis() - lastTime;
            // Loading all cached types before flushing any means each upload carries both disk and
            // in-memory beans for that type.
            if(pass > 10000L) {
                for (String type : exposeTypes) {
                    loadCached(type);
                }
                for (String type : exposeTypes) {
                    flushExpose(type);
                }
            }else{
                // Within the 10-second window, pending beans move to disk and leave memory, so a
                // later flush past the window picks them up through loadCached.
                for (String type : exposeTypes){
                    if(pendingBeans.containsKey(type)){
                        List<BaseBean> beans = pendingBeans.get(type);
                        String data = JsonUtils.getGson().toJson(beans);
                        saveCached(data, type);
                        pendingBeans.remove(type);
                    }
                }
            }
        }

        /**
         * Builds one request per type with the beans under a type-specific key, such as "feeds"
         * for feed exposes. Memory is cleared before the request is sent; on failure the
         * serialized array goes back to disk.
         */
        private synchronized void flushExpose(final String type){
            if(TextUtils.isEmpty(type)){
                return;
            }

            if(!pendingBeans.containsKey(type)){
                return;
            }

            List<? extends BaseBean> beans = pendingBeans.get(type);
            if (beans == null || beans.isEmpty()){
                return;
            }

            // Duplicates are judged by the bean classes' equals and hashCode, and the set does not
            // keep insertion order.
            HashSet<? extends BaseBean> tmpBeans = new HashSet<>(beans);      //使用HashSet remove duplicate items
            String listName = null;

            Type listType = getBeanType(type);
            switch (type){
                case "feed/expose":             //列表信息流曝光
                    listName = "feeds";
                    for(StatisticsFeedBaseBean data :  (HashSet<StatisticsFeedBaseBean>)tmpBeans){

                    }
                    break;
                case "magazine/expose":       //杂志
                    listName = "magazines";
                    break;
                case "h5/expose":               //H5
                    listName = "h5s";
                    break;
                case "landmark/expose":        //地标列表
                    listName = "landmarks";
                    break;
                case "topic/expose":            //话题列表
                    listName = "topics";
                    break;
                case "landmark_user/expose":   //地标用户列表
                    listName = "user_list";
                    break;
                case "search_keyword/expose":   //搜索关键字
                    listName = "search_keywords";
                    break;
                case "tag/expose":              //tag
                    listName = "tag_list";
                    break;
                case "collects/expose":         //收藏
                    listName = "collects";
                    break;
                case "conversation/expose":     //会话消息曝光
                    listName = "conversations";
                    break;
                case "recommend_user/expose":
                    listName = "recommend_users";
                    break;
            }
            // Serialized once and reused: placed in the request body and, on failure, saved as the
            // disk cache string.
            final JsonElement tmpData = JsonUtils.getGson().toJsonTree(tmpBeans, listType);

            JsonObject params = new JsonObject();
            params.add(listName, tmpData);

            //feed 曝光事件的额外的数据构造
            if("feed/expose".equals(type)){
                // The deduplicated set is handed over after serialization, so only what the call
                // does to the bean objects themselves matters here.
                FeedEventReporter.buildStatisticsFeedParams((HashSet<BaseBean>) tmpBeans);

                if(tmpData.isJsonArray()) {
                    JsonArray feeds = tmpData.getAsJsonArray();
                    for (JsonElement item : feeds) {
                        if (item instanceof JsonObject) {
                            JsonObject feed = (JsonObject) item;
                            // The field is stripped from the JSON tree only; the bean objects keep
                            // their value.
                            feed.remove("cur_spm");
                        }
                    }
                }
            }

            // Clearing and removing before the request means beans cached while it is in flight
            // start a new list.
            beans.clear();
            pendingBeans.remove(type);

            // A success records the time that flushAll compares against its 10-second window.
            apiClient.reportStats(type, params, new BaseResponseCallback<ResponseBean>() {
                @Override
                public void handleResponseSuccess(ResponseBean result, boolean fromCache) {
                    super.handleResponseSuccess(result, fromCache);
                    SharedPreferences prefs = PreferenceUtils.getPrefs(BaseApplication.getApplication(), "EXPOSE_TABLE");
                    PreferenceUtils.putLongPrefs(prefs, "key_expose_time", System.currentTimeMillis());
                }

                @Override
                public void handleResponseFailure(ResponseBean response) {
                    super.handleResponseFailure(response);

                    // The failed batch is merged into any existing disk copy of this type and
                    // resent the next time loadCached runs.
                    saveCached(tmpData.toString(), type);
                }
            });
        }

        /**
         * Same retry scheme as sendEvent: three requests at most, one second apart, with the same
         * payload.
         */
        private synchronized void sendRequest(final JsonObject data){
            apiClient.reportShare(data, new BaseResponseCallback() {
                int retryCount = 3;

                @Override
                public void handleResponseFailure(ResponseBean response) {
                    super.handleResponseFailure(response);
                    if(--retryCount <= 0){
                        return;
                    }

                    //重试
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    apiClient.reportShare(data, this);


                }

                @Override
                public void handleResponseSuccess(Object result, boolean fromCache) {
                    super.handleResponseSuccess(result, fromCache);
                }
            });
        }

        /**
         * Reads the type's JSON array from disk, moves its beans into the pending map, then blanks
         * the disk entry so they are not loaded twice.
         */
        private synchronized void loadCached(String type){
            if(TextUtils.isEmpty(type)){
                return;
            }
            SharedPreferences prefs = PreferenceUtils.getPrefs(BaseApplication.getApplication(), "EXPOSE_TABLE");
            String data = PreferenceUtils.getStringPrefs(prefs, type);
            if (TextUtils.isEmpty(data)) {
                return;
            }

            Type listType = getBeanType(type);
            if(listType == null){
                return;
            }

            // Relies on getBeanType; a type with no list type returned earlier, leaving its disk
            // entry untouched.
            List<BaseBean> beans = JsonUtils.getGson().fromJson(data, listType);
            if(beans != null && !beans.isEmpty()) {
                cacheBeans(type, beans);
                // Only cleared when the array held at least one bean; an empty array stays stored.
                PreferenceUtils.putStringPrefs(prefs, type, "");
            }
        }

        /**
         * Stores a JSON array string per type, merging with what is already stored instead of
         * overwriting it.
         */
        private synchronized void saveCached(String data, String type){
            if (TextUtils.isEmpty(data) || TextUtils.isEmpty(type)) {
                return;
            }

            SharedPreferences prefs = PreferenceUtils.getPrefs(BaseApplication.getApplication(), "EXPOSE_TABLE");
            String cached = PreferenceUtils.getStringPrefs(prefs, type);
            if(TextUtils.isEmpty(cached)){
                PreferenceUtils.putStringPrefs(prefs, type, data);
            }else{  //两个集合合并
                try {
                    JSONArray cachedData = new JSONArray(cached);
                    JSONArray currentData = new JSONArray(data);

                    // New items come first and cached ones follow: cached [A,B] plus data [C] is
                    // stored as [C,A,B].
                    for (int i = 0; i < cachedData.length(); i++) {
                        currentData.put(cachedData.get(i));
                    }

                    PreferenceUtils.putStringPrefs(prefs, type, currentData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        /**
         * Codes: 1 sends a plain event, 3 a share, 4 caches an expose batch, 5 flushes every
         * expose type, 6 flushes one type; any other code is ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    JsonObject data = (JsonObject)msg.obj;
                    if (data != null) {
                        sendEvent(data);
                    }
                    break;
                case 3:
                    JsonObject param = (JsonObject)msg.obj;
                    if(param != null){
                        sendRequest(param);
                    }
                    break;
                case 4:
                    // A missing bundle drops the batch, since its event type is unknown.
                    Bundle bundle = msg.getData();
                    if(bundle == null){
                        return;
                    }

                    String eventName = bundle.getString(EVENT);
                    // The list came from reportBatch; cacheBeans copies its elements into the
                    // map's own list.
                    List<BaseBean> newBeans = (List<BaseBean>) msg.obj;
                    cacheBeans(eventName, newBeans);
                    break;
                case 5:
                    flushAll();
                    break;
                case 6:
                    String type = (String)msg.obj;
                    flushExpose(type);
                    break;
            }
        }
    }
}
