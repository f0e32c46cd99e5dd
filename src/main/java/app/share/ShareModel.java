/*
 * Process-wide singleton that builds the list of items shown in a share panel. The required order
 * is configureMore before getItems: configureMore loads the stored per-strategy pv counts through
 * SharePvStore, writes them back, and builds a list holding only the MORE item with its count.
 * Before that, items is null, and getItems calls addAll on it. setVisible stores a flag and
 * returns this, so it can be chained with configureMore.
 */
package app.share;

import android.annotation.SuppressLint;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.pug.core.PugLog;
import com.renvozo.share.ShareStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 *    负责展示逻辑
 */
public class ShareModel {

    /**
     * Replaced wholesale on each configureMore call; Arrays.asList makes it fixed-size, which is
     * why getItems hands out a copy.
     */
    public List<ShareItem> items;

    private ShareItem moreItem;

    /**
     * Defaults to true; only setVisible changes it.
     */
    boolean visible =true;

    // 1：构造Model
    // 2：配置Model
  private   ModelBuilder builder= new ModelBuilder();

    // 拿到当前的Model
    public static ShareModel getInstance() {
        // INSTANCE is created when SingletonHolder is first loaded, so every caller shares one
        // model and its items list.
        return ShareModel.SingletonHolder.INSTANCE;
    }

    public static class SingletonHolder {
        public static ShareModel INSTANCE = new ShareModel();
    }

    /**
     * Rebuilds the MORE item and the items list on every call, reloading pv counts each time, then
     * returns this for chaining.
     */
    public ShareModel configureMore(@DimenRes int widthRes,
                                    @DimenRes int iconSizeRes,
                                    @DimenRes int textSizeRes,
                                    @ColorRes int textColorRes){

        builder.buildMoreItem(widthRes,
                iconSizeRes,
                textSizeRes,
                textColorRes);
        return this;
    }

    private ShareModel(){
    }

    /**
     * Inner, non-static class so it can assign the outer model's moreItem and items fields
     * directly.
     */
    private class ModelBuilder{
        // 构建更多item
        public void buildMoreItem( @DimenRes int widthRes,
                                    @DimenRes int iconSizeRes,
                                    @DimenRes int textSizeRes,
                                    @ColorRes int textColorRes){
            // Must run before getPvCount below, so the MORE lookup reads the freshly loaded map
            // instead of null.
            initPvCounts();
            moreItem=new ShareItem(ShareStrategy.MORE,
                    widthRes,
                    R.id.share_more,
                    R.string.share_to_more,
                    R.drawable.save_and_share__more_released,
                    iconSizeRes,
                    textSizeRes,
                    textColorRes, getPvCount(ShareStrategy.MORE));
                   // 展示列表的项目
            items=Arrays.asList(moreItem);
            // wrapItems returns its argument unchanged, so items stays the single-element MORE
            // list.
            items=wrapItems(items);
        }
    }

    private List<ShareItem> wrapItems(List<ShareItem> list){
        return list;
    }


    /**
     * Returns 0 when the map is missing or has no entry for the strategy; for example a stored map
     * {WXFRIEND:3} replaces the defaults, so MORE gets 0.
     */
    private long getPvCount(ShareStrategy strategy){
        if (pvCounts==null){
            return 0L;
        }
        PugLog.recordLevel1("ShareModelInstance","pv:"+strategy+"  count:"+pvCounts.get(strategy));
        return pvCounts.get(strategy)!=null? pvCounts.get(strategy):0;
    }


    // 当前展示的列表
    public List<ShareItem> getItems(boolean vip) {
        // list的浅拷贝
        List<ShareItem> newItems;
        // Copies into a new ArrayList so callers may add or remove entries without touching the
        // fixed-size items list; the ShareItem objects themselves are shared. The vip argument is
        // not consulted.
        newItems=items;
        List<ShareItem> newList=new ArrayList<>();
        newList.addAll(newItems);
        return newList;
    }

    HashMap<ShareStrategy,Long> pvCounts;
    // pv记录初始化
    @SuppressLint("HashMapInitialCapacity")
    private void  initPvCounts(){
        // Default map with only MORE set to 0, used when nothing usable is stored.
        pvCounts=new HashMap<ShareStrategy,Long>();
        pvCounts.put(ShareStrategy.MORE,0L);
        // 读取数据存储
        HashMap<ShareStrategy,Long> loadedPvCounts=SharePvStore.loadPvRecords(BaseApplication.getApplication());
        // A stored map replaces the default only when it is non-empty; the default MORE entry is
        // not merged into it.
        if (loadedPvCounts!=null && loadedPvCounts.size()!=0) {
            pvCounts=loadedPvCounts;
        }
        // Writes back whichever map was chosen, so on a first run the default {MORE:0} becomes the
        // stored record.
        SharePvStore.savePvRecords(BaseApplication.getApplication(),pvCounts);
    }

    public ShareModel setVisible(boolean visible) {
        this.visible=visible;
        return this;
    }
}
