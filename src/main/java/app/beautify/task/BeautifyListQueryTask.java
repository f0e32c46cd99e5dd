/*
 * Fetches the list of cloud beautify effects for a picture source and an optional group.
 * queryBeautifyList builds a signed POST form for strategy/handle/get and sends it up to
 * GlobalState.getRetryCount()+1 times. It parses the first accepted body into a CloudBeautifyData:
 * meta becomes the info and may replace the token URL held by ApiUrls, and the response array
 * becomes the feature list. The request field holds the current request so onCancel can cancel it
 * while the loop runs; the field is cleared once the loop ends.
 */
package app.beautify.task;

import android.text.TextUtils;

import app.metadata.CloudBeautifyData;
import app.metadata.GlobalState;

import com.renvozo.grace.http.a_2;
import com.renvozo.grace.http.c_2;
import com.renvozo.grace.http.d_2;
import com.renvozo.library.cloudbeautify.bean.ErrorResponse;
import com.renvozo.library.cloudbeautify.bean.GroupInfo;

import common.ApiUrls;
import common.HttpUtils;
import logging.Logger2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云美化列表查询，返回美化特效列表
 */
public class BeautifyListQueryTask extends BaseTask<CloudBeautifyData> {

    /**
     * 来源
     */
    private int picSource;
    /**
     * 分组Id
     */
    private String groupId;

    /**
     * Volatile so a cancel made from another thread sees the latest value; queryBeautifyList sets
     * it before the first attempt and sets it back to null after the loop.
     */
    private volatile c_2 request;

    public BeautifyListQueryTask(int picSource, String groupId) {
        this.picSource = picSource;
        this.groupId = groupId;
    }

    /**
     * 构建http请求，用于获取美化列表
     *
     * @param picSource 图片来源
     * @param groupId   分组id
     */
    private c_2 buildRequest(int picSource, String groupId) {
        c_2 request = new c_2("POST");
        //拼接请求url
        // 加上pic_source
        String[] params = new String[1];
        // The signed values are picSource first, then groupId only when it is non-empty, matching
        // the form fields; e.g. picSource 3 with group "a1" signs ["3","a1"], and picSource 3 with
        // a null group signs ["3"].
        params[0] = String.valueOf(picSource);
        request.url(ApiUrls.build("strategy/handle/get"));
        request.addForm("pic_source", String.valueOf(picSource));
        if (!TextUtils.isEmpty(groupId)) {
            request.addForm("group_id", groupId);
            String[] paramsNew = new String[2];
            paramsNew[0] = String.valueOf(picSource);
            paramsNew[1] = groupId;
            params = paramsNew;
        }
        request.addForm("version", "1.3.1");
        // Called after every form field, including version, has been added.
        HttpUtils.addSignature(request, "strategy/handle/get",  params);

        if (Logger2.isDebug()) {
            Logger2.log("request : " + request.getUrl() + " " + request.paramForm());
        }
        return request;
    }

    /**
     * 推荐方案/美化列表效果列表json解析成 GroupInfo 列表
     */
    private List<GroupInfo> parseBeautifyList(JSONArray array) throws JSONException {
        List<GroupInfo> beautifyList = new ArrayList<GroupInfo>();
        // Entries for which GroupInfo.fromJson returns null are skipped, so the list can be
        // shorter than the array. An empty array yields an empty list, and a non-object element
        // makes getJSONObject throw, which aborts the whole parse.
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            if (obj == null) {
                continue;
            }
            GroupInfo groupInfo = GroupInfo.fromJson(obj);
            if (groupInfo == null) {
                continue;
            }
            beautifyList.add(groupInfo);
            if (Logger2.isDebug()) {
                Logger2.log(groupInfo.getGroupId() + "_" + groupInfo.getExtra());
            }
        }
        return beautifyList;
    }

    @Override
    protected void onCancel() {
        // Reads the volatile field once, so a concurrent reset to null between the check and
        // cancel() cannot cause a NullPointerException.
        c_2 pending = request;
        if (pending != null) {
            Logger2.log("BeautifyListQueryTask canceled start");
            pending.cancel();
        }
    }

    public CloudBeautifyData queryBeautifyList() {
        CloudBeautifyData beautifyData = new CloudBeautifyData();
        request = buildRequest(picSource, groupId);
        Logger2.log("BeautifyList query start");
        // A retry count of 2 gives attempts 0, 1 and 2. Cancellation is checked only before each
        // attempt.
        for (int i = 0; i <= GlobalState.getRetryCount(); i++) {
            if (isCancelled()) {
                break;
            }
            try {
                d_2 response = a_2.e().m(request, GlobalState.buildHttpConfig());
                Logger2.log("BeautifyList onResponse");
                // A null response, or one whose d() fails HttpUtils.isSuccess, moves straight on
                // to the next attempt.
                if (response != null && HttpUtils.isSuccess(response.d())) {
                    String body = response.c();
                    if (Logger2.isDebug()) {
                        Logger2.log(body);
                        Logger2.log("begin parse strategy/handle/get data.");
                    }
                    JSONObject json = new JSONObject(body);
                    ErrorResponse errorResponse = ErrorResponse.fromJson(json.optJSONObject("meta"));
                    if ((errorResponse != null) && (!TextUtils.isEmpty(errorResponse.getTokenUrl()))) {
                        ApiUrls.setTokenUrl(errorResponse.getTokenUrl());
                    }
                    // Info is set before the list is parsed, so a parse failure on the next line
                    // leaves this attempt's info in place while the loop retries.
                    beautifyData.setInfo(errorResponse);
                    // A missing or non-array "response" makes the JSONArray constructor throw, and
                    // the catch below treats it as a failed attempt.
                    List<GroupInfo> beautifyList = parseBeautifyList(new JSONArray(json.optString("response")));
                    beautifyData.setFeatureList(beautifyList);
                    break;
                }
            } catch (Exception e) {
                Logger2.log("BeautifyList query exception: " + e);
                if (Logger2.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared so that a later onCancel does nothing.
        request = null;
        // Callers always get non-null info; an empty ErrorResponse stands in when no attempt set
        // one, whether the attempts failed or the task was cancelled.
        if (beautifyData.getInfo() == null) {
            beautifyData.setInfo(new ErrorResponse());
        }
        return beautifyData;
    }

    @Override
    protected CloudBeautifyData doInBackground(Object... params) {
        return queryBeautifyList();
    }
}
