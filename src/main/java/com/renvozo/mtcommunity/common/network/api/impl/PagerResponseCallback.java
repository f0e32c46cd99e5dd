/*
 * Decodes cursor-paged responses and keeps paging state across successive requests made with the
 * same callback. The constructor registers PagerBeanDeserializer under the item type, so
 * BaseResponseCallback turns the whole data object into a PagerBean and passes it to
 * handleResponseSuccess. That method copies the cursors and comment count and decodes each entry
 * of items, either as the item type or through an ItemConverter. It then reports the page through
 * onPageResult, advances pageIndex and clears firstPage. An empty next cursor marks the end, and
 * resetPaging rewinds the state for a refresh.
 */
package com.renvozo.mtcommunity.common.network.api.impl;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import json.JsonUtils;

/**
 * 分页回调
 * <p>
 * 判断分页需要两个字段
 * 1.{@link PagerBean#next_cursor} 下一页游标，为空时表示已到尾部
 * 2.{@link PagerBean#items}       分页列表
 *
 * @param <T> {@link Object}
 */
public class PagerResponseCallback<T> extends BaseResponseCallback<T> {

    /**
     * getAsJsonObject throws if data is not a JSON object, e.g. an array; the exception reaches
     * the catch in onResponse.
     */
    private static class PagerBeanDeserializer implements JsonDeserializer<PagerBean> {

        @Override
        public PagerBean deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            PagerBean bean = new PagerBean();

            if (jsonElement.getAsJsonObject().has("feed_comment_count")) {
                bean.setFeed_comment_count(jsonElement.getAsJsonObject().get("feed_comment_count").getAsLong());
            }

            String next_cursor = null;
            String pre_cursor = null;
            // search_data defaults to true when the key is absent.
            boolean searchData = true;

            // A missing or JSON-null cursor becomes null; a numeric cursor such as 123 becomes the
            // string "123".
            if (jsonElement.getAsJsonObject().has("next_cursor")
                    && !jsonElement.getAsJsonObject().get("next_cursor").isJsonNull()) {
                next_cursor = jsonElement.getAsJsonObject().get("next_cursor").getAsString();
            }
            if (jsonElement.getAsJsonObject().has("pre_cursor")
                    && !jsonElement.getAsJsonObject().get("pre_cursor").isJsonNull()) {
                pre_cursor = jsonElement.getAsJsonObject().get("pre_cursor").getAsString();
            }
            if (jsonElement.getAsJsonObject().has("search_data")) {
                searchData = jsonElement.getAsJsonObject().get("search_data").getAsBoolean();
            }

            bean.setNext_cursor(next_cursor);
            bean.setSearch_data(searchData);
            bean.setPre_cursor(pre_cursor);

            if (jsonElement.getAsJsonObject().has("items")) {
                bean.setItems(jsonElement.getAsJsonObject().get("items").getAsJsonArray());
            }
            return bean;
        }
    }

    /**
     * 服务器给分页数据
     */
    public static class PagerBean extends BaseBean {
        private JsonArray items;
        private String next_cursor;
        private String pre_cursor;
        private boolean search_data;
        /**
         * -1 marks a response without feed_comment_count.
         */
        private long feed_comment_count = -1;

        public long getFeed_comment_count() {
            return feed_comment_count;
        }

        public JsonArray getItems() {
            return items;
        }

        public String getNext_cursor() {
            return next_cursor;
        }

        public String getPre_cursor() {
            return pre_cursor;
        }

        public boolean isSearch_data() {
            return search_data;
        }

        public void setFeed_comment_count(long feed_comment_count) {
            this.feed_comment_count = feed_comment_count;
        }

        public void setItems(JsonArray items) {
            this.items = items;
        }

        public void setNext_cursor(String next_cursor) {
            this.next_cursor = next_cursor;
        }

        public void setPre_cursor(String pre_cursor) {
            this.pre_cursor = pre_cursor;
        }

        public void setSearch_data(boolean search_data) {
            this.search_data = search_data;
        }
    }

    /**
     * position is the index within the current page's items, not across all pages.
     */
    public interface ItemConverter<T> {
        T convert(JsonElement json, int position);
    }

    public boolean endReached;
    private boolean firstPage = true;
    private int pageSize = 10;
    private String nextCursor;
    private String preCursor;
    /**
     * -1 until a page is decoded, and again whenever a page omits feed_comment_count.
     */
    private long commentCount = -1;

    private boolean searchData;

    private ItemConverter itemConverter;

    /**
     * 用于解析 {@link PagerBean#items} 中每一项的类型
     */
    private Type itemType;

    /**
     * page index, zero based
     */
    private int pageIndex;

    public PagerResponseCallback() {
        super(new PagerBeanDeserializer(), null);
        Type type = getClass().getGenericSuperclass();
        // The callback must be a parameterized subclass such as new PagerResponseCallback<Item>()
        // {}; a raw instance fails this cast.
        ParameterizedType p = ((ParameterizedType) type);
        itemType = p.getActualTypeArguments()[0];
        pageIndex = 0;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getCommentCount() {
        return commentCount;
    }

    public boolean isEndReached() {
        return endReached;
    }

    public boolean isFirstPage() {
        return firstPage;
    }

    public String getNextCursor() {
        return nextCursor;
    }

    /**
     * One-based: after the first page has been reported, pageIndex is 1 and this returns 2.
     */
    public int getPageNumber() {
        return pageIndex + 1;
    }

    public String getPreCursor() {
        return preCursor;
    }

    @Override
    public final void handleResponseList(List<T> responses, boolean hasCache) {
        // Always reports with firstPage and isCache true and endReached false, whichever page this
        // is, and does not clear firstPage.
        super.handleResponseList(responses, false);
        onPageResult(responses, true, false, true);
        pageIndex++;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void handleResponseSuccess(T response, boolean hasCacheDataToUse) {
        super.handleResponseSuccess(response, false);
        if (response instanceof PagerBean) {
            PagerBean pagerData = (PagerBean) response;
            // Sets endReached before onPageResult below reads it. For example, a first page with
            // next_cursor "abc" reports (list, true, false) and pageIndex becomes 1; a later page
            // without a cursor reports (list, false, true).
            setNextCursor(pagerData.getNext_cursor());
            setPreCursor(pagerData.getPre_cursor());
            setCommentCount(pagerData.getFeed_comment_count());
            List<T> childList = new ArrayList<>();
            if (pagerData.getItems() != null)
                for (int i = 0; i < pagerData.getItems().size(); i++) {
                    if (itemConverter != null) {
                        // Items the converter maps to null are dropped, so the list can be shorter
                        // than items.
                        T item = (T) itemConverter.convert(pagerData.getItems().get(i), i);
                        if (item != null)
                            childList.add(item);
                    } else
                        childList.add(JsonUtils.getGson()
                                .fromJson(pagerData.getItems().get(i), itemType));
                }

            searchData = pagerData.isSearch_data();

            // hasCacheDataToUse is passed through as received; BaseResponseCallback always
            // supplies false.
            onPageResult(childList, firstPage, endReached, hasCacheDataToUse);
            pageIndex++;
            firstPage = false;
        }
    }

    public boolean isSearchData() {
        return searchData;
    }

    public void setItemConverter(ItemConverter converter) {
        itemConverter = converter;
    }

    public void setCommentCount(long commentCount) {
        this.commentCount = commentCount;
    }

    /**
     * 供外部处理是否读取到尾部
     *
     * @param endReached 是否读取到尾部
     */
    public void setEndReached(boolean endReached) {
        // The next setNextCursor call overwrites this value.
        this.endReached = endReached;
    }

    /**
     * 重置分页状态，清空下一页游标。
     *
     * @param resetPage 重新刷新数据，即回到最初始的页面
     * @return 分页处理句柄
     */
    public PagerResponseCallback resetPaging(boolean resetPage) {
        // endReached is left as it was. With resetPage false, firstPage becomes false and
        // pageIndex keeps counting.
        nextCursor = null;
        firstPage = resetPage;
        if (resetPage) {
            pageIndex = 0;
        }

        return this;
    }

    public void setNextCursor(String nextCursor) {
        this.nextCursor = nextCursor;
        // Both null and "" count as the end of the list.
        if (TextUtils.isEmpty(nextCursor)) {
            endReached = true;
        } else {
            endReached = false;
        }
    }

    public void setPreCursor(String preCursor) {
        this.preCursor = preCursor;
    }

    /**
     * Empty hook for subclasses; it receives each decoded page together with the paging flags.
     */
    public void onPageResult(List<T> item, boolean firstPage, boolean endReached, boolean isCache) {

    }
}
