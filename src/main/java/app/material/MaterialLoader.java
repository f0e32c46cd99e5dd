/*
 * Fetches online material data of the subclass's generic type, parses the JSON reply with Gson and
 * hands the result to the subclass's success or failure hooks. The constructor maps the type
 * argument to a type code, and that code plus the current subCategoryId form the key under which
 * RequestRegistry registers, cancels and removes the pending request. load and loadWithId set
 * subCategoryId before sending, while loadWithParams keeps it and passes a target that can take
 * the parsed data through CopyableData. The enqueued callback ends in onDataLoaded, onDataFailed
 * or onServerError.
 */
package app.material;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.bean.BannerModuleEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.bean.CursorModuleEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.bean.StickerEntity2;
import com.renvozo.meitupic.meltenor.core.baseentities.bean.StickerSubModuleEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.bean.UserDetailEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.downloadservice.RequestRegistry;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import material.config.MaterialUrls;
import events.EventCenter;
import json.JsonUtils;
import logging.Logger2;

/**
 * 抽象的素材请求类
 * onDataLoaded(T t);	/	onDataFailed(int errCode);
 * 子类只需要实现成功和失败的回调，然后进行数据处理即可
 */
@SuppressWarnings("unchecked") // 数据类型是通过运行时拿到的
public abstract class MaterialLoader<T> implements MaterialUrls.RequestConfigurer {
    private Type dataType; // 数据类型
    private int typeCode; // 类型码
    private long subCategoryId = 111L; // 默认先传个值

    /**
     * This works only when the subclass names its type argument directly: extends
     * MaterialLoader<StickerEntity2> gives typeCode 1003, a raw superclass leaves dataType null
     * and typeCode 0, and any other type argument throws.
     */
    protected MaterialLoader() {
        Type superClass = getClass().getGenericSuperclass();
        if (superClass instanceof ParameterizedType) {
            this.dataType = ((ParameterizedType) superClass).getActualTypeArguments()[0];
            // 通过类型定义的类型码
            if (this.dataType == BannerModuleEntity.class) {
                this.typeCode = 1002;
            } else if (this.dataType == StickerEntity2.class) {
                this.typeCode = 1003;
            } else if (this.dataType == CursorModuleEntity.class) {
                this.typeCode = 1004;
            } else if (this.dataType == UserDetailEntity.class) {
                this.typeCode = 1005;
            } else if (this.dataType == StickerSubModuleEntity.class) {
                this.typeCode = 1001;
            } else {
                throw new RuntimeException("error Type");
            }
        }
    }

    /**
     * 拼接地址，发送请求
     *
     * @param queryParams 请求的参数
     */
    private void sendRequest(String queryParams, T t) {
        final long startTime = System.currentTimeMillis();
        // Key example: typeCode 1003 with subCategoryId 0 gives key 1003; cancelling first means a
        // repeated load for that key leaves only the newest request registered.
        RequestRegistry.cancel(typeCode + subCategoryId); // 每次请求都取消之前的，把最新的请求注册

        final HttpRequest2 request = MaterialUrls.buildRequest(typeCode, subCategoryId, queryParams, this);
        RequestRegistry.register(typeCode + subCategoryId, request);

        HttpClient.getInstance().enqueue(request, new BaseResponseCallback<String>() {

            // 处理 json 解析过程中 目录/素材 集合的反序列化
            private static List deserializeMaterials(JsonElement json, Type type,
                                                     JsonDeserializationContext context) {
                List<Object> materials = new ArrayList<>();
                for (JsonElement element : json.getAsJsonArray()) {
                    Object m = context.deserialize(element, Category.STICKER.getMaterialClass());
                    materials.add(m);
                }
                return materials;
            }

            // Same pattern for tabs, with every element read as the sticker category's
            // sub-category class.
            private static List deserializeSubCategories(JsonElement json, Type type,
                                                         JsonDeserializationContext context) {
                List<Object> tabs = new ArrayList<>();
                for (JsonElement element : json.getAsJsonArray()) {
                    Object s = context.deserialize(element, Category.STICKER.getSubCategoryClass());
                    tabs.add(s);
                }

                return tabs;
            }

            @Override
            protected boolean isNeedGsonSerializer() {
                return true;
            }

            @Override
            protected boolean isNeedErrorHandling() {
                return false;
            }

            @Override
            public void handleResponseSuccess(ResponseBean responseBean, String rootJson, boolean fromCache) {
                Logger2.debug("MelteNor", "接口请求完毕,请求在线数据花费时间:" + (System.currentTimeMillis() - startTime));
                // An invalid code skips parsing, and the subclass hears about it only through
                // onServerError, not onDataFailed.
                if (!isResponseValid(responseBean)) {
                    // 错误码为 5000003 时，将该子分类的下载状态置为 -1 并发送给 EventCenter
                    if (responseBean.getError_code() == 5000003L && typeCode == 1003 && MaterialDataControl.hideSubCategories(String.valueOf(subCategoryId))) {
                        // Reached only for sticker loaders (typeCode 1003) when
                        // hideSubCategories returns true; onServerError below runs for
                        // every invalid response.
                        SubCategoryEntity tab = new SubCategoryEntity();
                        tab.setCategoryId(Category.STICKER.getCategoryId());
                        tab.setSubCategoryId(subCategoryId);
                        tab.setDownloadStatus(-1);
                        EventCenter.getInstance().post(tab);
                    }

                    onServerError(responseBean.getError_code(), responseBean.getMsg());
                    return;
                }

                // Registering the adapter for both Boolean and boolean routes every boolean field
                // through it, and the two list adapters make any List<SubCategoryEntity> or
                // List<MaterialEntity> field use the sticker classes above.
                JsonUtils.BooleanAdapter booleanAdapter = new JsonUtils.BooleanAdapter();
                Gson gson = new GsonBuilder().registerTypeAdapter(Boolean.class, booleanAdapter)
                        .registerTypeAdapter(boolean.class, booleanAdapter)
                        .registerTypeAdapter(new TypeToken<List<SubCategoryEntity>>() {
                        }.getType(), (JsonDeserializer<List>)
                                (json, typeOfT, context1) -> deserializeSubCategories(json, typeOfT, context1))
                        .registerTypeAdapter(new TypeToken<List<MaterialEntity>>() {
                        }.getType(), (JsonDeserializer<List>)
                                (json, typeOfT, context12) -> deserializeMaterials(json, typeOfT, context12))
                        .create();
                Object result = null;
                // A body of exactly "[]" is never parsed and ends in onDataFailed(0), as does any
                // body Gson turns into null, such as the literal null.
                if (!rootJson.equals("[]")) {
                    result = gson.fromJson(rootJson, dataType);
                }
                if (result == null) {
                    onDataFailed(0);
                } else {
                    // The fill hook runs on the parsed object before delivery, whichever branch
                    // follows.
                    if (result instanceof FillableData) {
                        ((FillableData) result).onFillData();
                    }
                    // When loadWithParams supplied a CopyableData target, the parsed data is
                    // copied into it and the target itself is delivered, then expired materials
                    // are deleted; otherwise the parsed object is cast to T.
                    if (t != null && t instanceof CopyableData) {
                        ((CopyableData) t).onCopy(result);
                        onDataLoaded(t);
                        MaterialDataControl.deleteExpiredMaterials();
                    } else {
                        onDataLoaded((T) result);
                    }
                }
                RequestRegistry.remove(typeCode + subCategoryId);
            }

            @Override
            public void handleResponseFailure(ResponseBean error) {
                // Transport failures report code -1, which keeps them apart from the 0 used for an
                // empty or null reply.
                super.handleResponseFailure(error);
                Logger2.debug("MelteNor", "接口请求出现错误,错误原因:" + error.getError() + ",请求在线数据花费时间:" + (System.currentTimeMillis() - startTime));
                RequestRegistry.remove(typeCode + subCategoryId);
                onDataFailed(-1);

            }

        });

    }

    /**
     * Only these four codes mark a reply invalid, and any other code goes on to parsing;
     * subclasses may override this method to change the set.
     */
    protected boolean isResponseValid(ResponseBean responseBean) {
        long errorCode = responseBean.getError_code();

        return !(errorCode == 5000000L || errorCode == 5000001L || errorCode == 5000002L || errorCode == 5000003L);
    }

    /**
     * 取消请求
     */
    public void cancelRequest() {
        // Uses the same typeCode plus subCategoryId key as sendRequest, so it targets the request
        // for the most recently set subCategoryId.
        RequestRegistry.cancel(typeCode + subCategoryId);
    }

    /**
     * 触发请求
     */
    public void load() {
        // Requests with subCategoryId 0, replacing the initial 111.
        loadWithId(0L);
    }

    public void loadWithId(long subCategoryId) {
        this.subCategoryId = subCategoryId;
        sendRequest(null, null);
    }

    /**
     * Leaves subCategoryId unchanged, so before any loadWithId call the key uses 111; the cast to
     * T is unchecked, and the object matters only if it implements CopyableData.
     */
    public void loadWithParams(@NonNull Object object, String params) {
        sendRequest(params, (T) object);
    }

    @Override
    public void configure(HttpRequest2 request) {
        // nothing to do
    }

    protected abstract void onDataLoaded(@NonNull T t);

    /**
     * Receives 0 for an empty or null parse and -1 for a transport failure.
     */
    protected abstract void onDataFailed(int code);

    /**
     * Does nothing by default; it receives the server's code and message for every reply that
     * isResponseValid rejects.
     */
    protected void onServerError(long errorCode, String error_text) {
    }

    public interface FillableData {
        void onFillData();
    }

    /**
     * Implemented by a target passed to loadWithParams; onCopy receives the freshly parsed object
     * before the target is delivered.
     */
    public interface CopyableData {
        void onCopy(Object copy);
    }
}
