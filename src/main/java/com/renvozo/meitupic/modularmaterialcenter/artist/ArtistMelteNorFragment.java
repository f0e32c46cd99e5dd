/*
 * Shows a list of artist materials with an optional banner header. Its data comes from a
 * BannerModuleEntity pushed in through setSubModule, and requests for the next page go out through
 * OnLoadMoreListener. updateUi does nothing until initViews has run in onViewCreated and a module
 * has been set, so the module and the view can arrive in either order and whichever comes second
 * triggers the bind. Banner and material clicks open schemes, album details or a sticker list,
 * forwarding whether the screen was reached from the material center, which onCreate reads from
 * the activity intent. An EventBus subscription kept from onCreate to onDestroy removes a sold-out
 * album and rebinds.
 */
package com.renvozo.meitupic.modularmaterialcenter.artist;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.analytics.EventType;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.bean.BannerModuleEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.BannerEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.modularmaterialcenter.ActivityMaterialsView;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.meitupic.modularmaterialcenter.common.RecycleViewCacheFragment;
import com.renvozo.meitupic.modularmaterialcenter.BannerWidget;
import com.renvozo.mtcommunity.widget.loadMore.BaseLoadMoreRecyclerView;

import java.util.HashMap;
import java.util.List;

import app.webhandler.CommandDispatcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ArtistMelteNorFragment extends RecycleViewCacheFragment implements BannerWidget.BannerListener {

    private OnLoadMoreListener listener;
    /**
     * Set true only as the last step of initViews, so updateUi never touches the recycler, adapter
     * or banner before all three are assigned.
     */
    private boolean initialized = false;
    /**
     * Latest module from the host; setSubModule replaces it, and onEventAlbumSoldOut edits its
     * first category's material list in place.
     */
    private BannerModuleEntity subModule;
    private BaseLoadMoreRecyclerView materialsRecycler;
    private ArtistMaterialAdapter adapter;
    private BannerWidget bannerView;
    private ViewGroup springBackLayout;
    private boolean fromMelteNor;
    /**
     * Read from the "category_id" extra (default 0) and forwarded unchanged to the album detail
     * screen.
     */
    private long categoryId;

    public ArtistMelteNorFragment() {
        super();
    }

    @Override
    protected FetcherType getFetcherType() {
        // Selects the network branch of the base loadImage, which keeps Glide's disk caching and
        // does not override the image size.
        return FetcherType.NET_FETCHER;
    }

    @Override
    protected ListType getListType() {
        // With placeholder -1, no explicit list type and isForMaterials true, the base loadImage
        // picks the four-column placeholder from this value.
        return ListType.MATERIALS_4C;
    }

    public void setListener(OnLoadMoreListener listener) {
        this.listener = listener;
    }

    public void setSubModule(BannerModuleEntity subModule) {
        this.subModule = subModule;
        // Binds at once if the view already exists; before onViewCreated this is a no-op and
        // onViewCreated binds the stored module instead.
        updateUi(false);
    }

    public void updateUi(boolean reset) {
        if (!initialized) {
            return;
        }
        if (subModule == null) {
            return;
        }

        // A reset call only ends the loading indicator; it neither rebinds data nor changes the
        // all-loaded state.
        if (reset) {
            materialsRecycler.finishLoadMore();
        } else {
            // A null or empty next cursor means there are no more pages, so load-more is shut off;
            // otherwise it is re-armed for the next scroll.
            if (TextUtils.isEmpty(subModule.getNextCursor())) {
                materialsRecycler.setAllLoaded();
            } else {
                materialsRecycler.resetLoadMore();
            }

            List<BannerEntity> addBanners = subModule.getBanners();
            if (addBanners != null && addBanners.size() > 0) {
                // banner 防止重复绑定
                if (adapter.getHeaderCount() == 0) {
                    bannerView.setBanners(addBanners);
                    adapter.addHeaderView(bannerView.getView());
                    bannerView.setNestParent(springBackLayout);
                }
            }

            // Every non-reset call hands the whole module to the adapter, including after a page
            // has been appended.
            adapter.setCategoryData(subModule);

        }
    }

    /**
     * Fired by the recycler's load-more callback through notifyLoadMore; the host is expected to
     * fetch and then call setSubModule or updateUi.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an intent both fields keep their Java defaults, so fromMelteNor is false.
        // With an intent that lacks the extra, it is true.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            fromMelteNor = intent.getBooleanExtra("is_from_material_center", true);
            categoryId = intent.getLongExtra("category_id", 0L);
        }
        // Registered before the view exists, so events can arrive while the adapter is still null,
        // which the handler checks.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meitu_material_center__artist_material_center, container, false);
    }

    /**
     * 相册详情和艺术家主页的scheme追加来源参数后再交给处理
     *
     * @param banner 点击的bannerEntity
     */
    @Override
    public void onBannerClick(BannerEntity banner) {
        // 统计数
        EventReporter.onEvent("mh_stickersbannerclic", "ID", String.valueOf(banner.getId()));
        String scheme = banner.getScheme();
        String schemeToO = scheme;
        final String albumDetailOrArtistMain = "album_detail";
        final String artistMain = "artist_main";
        // For example, with fromMelteNor true, "...album_detail?id=1" becomes
        // "...album_detail?id=1&from_material_center=true"; a null scheme or any other scheme is
        // passed through unchanged.
        if (scheme != null && (scheme.contains(albumDetailOrArtistMain) || scheme.contains(artistMain))) {
            schemeToO += "&from_material_center=" + fromMelteNor;
        }
        CommandDispatcher.handleCommandUrl(getActivity(), schemeToO);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        // Second entry point for binding: covers a module that was set before the view was
        // created.
        updateUi(false);
    }

    @Override
    public void onBannerSelected(String idString) {
        // 统计数
        EventReporter.onEvent("mh_stickersbannershow", "ID", idString, EventType.AUTO);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auto-scroll starts only when there is more than one banner; onStop uses the same test to
        // stop it.
        if (bannerView != null && bannerView.getBanners() != null && bannerView.getBanners().size() > 1) {
            bannerView.startAutoScroll();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (bannerView != null && bannerView.getBanners() != null && bannerView.getBanners().size() > 1) {
            bannerView.stopAutoScroll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);  //相对于上面的绑定
    }

    /**
     * 从第一个分类的相册列表中移除事件对应的相册并刷新列表
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventAlbumSoldOut(ActivityArtistAlbumDetail.AlbumRefreshEvent event) {
        if (event == null || subModule == null || adapter == null) {
            return;
        }
        List<CategoryEntity> categoryEntityList = subModule.getCategories();
        if (categoryEntityList != null && categoryEntityList.size() > 0) {
            // Only the first category is searched; albums in later categories are never removed.
            CategoryEntity categoryEntity = categoryEntityList.get(0);
            if (categoryEntity != null) {
                List<SubCategoryEntity> subCategoryEntityList = categoryEntity.getAllCategoryMaterials();
                if (subCategoryEntityList != null) {
                    for (SubCategoryEntity entity : subCategoryEntityList) {
                        if (entity != null && (entity.getSubCategoryId() == event.getAlbumId())) {
                            // The break that follows ends the loop before the for-each iterator
                            // advances, which standard java.util lists would otherwise reject with
                            // ConcurrentModificationException; only the first matching entry is
                            // removed.
                            subCategoryEntityList.remove(entity);
                            adapter.setCategoryData(subModule);
                            break;
                        }
                    }
                }
            }
        }
    }

    private void initViews(View view) {
        springBackLayout = view.findViewById(R.id.spring_back_layout);
        // Relies on the base onViewCreated having already found the list view; the cast requires
        // that view to be a BaseLoadMoreRecyclerView.
        materialsRecycler = (BaseLoadMoreRecyclerView) getRecyclerView();
        View addView = LayoutInflater.from(getContext()).inflate(R.layout.meitu_material_center__bannerview, materialsRecycler, false);
        // Banner images are loaded through loadBannerImage; the banner calls back into this
        // fragment for clicks and selection.
        bannerView = new BannerWidget<>(getActivity(), R.layout.meitu_material_center__bannerview, addView,
            (url, imageView) -> {
                loadBannerImage(url, imageView);
            },
            this, 5000, 0.37333333F);
        adapter = new ArtistMaterialAdapter(getContext());
        // Replaces the LinearLayoutManager that the base class installed with the adapter's own
        // layout manager.
        materialsRecycler.setLayoutManager(adapter.createLayoutManager());
        materialsRecycler.setHasFixedSize(true);
        adapter.setOnMaterialClickListener(new ArtistMaterialAdapter.OnMaterialClickListener() {
            @Override
            public void onMaterialClick(SubCategoryEntity subCategory) {
                // Type 4 opens the album detail screen; every other type opens the sticker list.
                if (subCategory.getCategoryType() == 4) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("来源", "贴纸商店");
                    map.put("ID", String.valueOf(subCategory.getSubCategoryId()));
                    EventReporter.onEvent("mh_stickersalbumclic", map);
                    // Inside the material center the detail is started plainly; elsewhere it is
                    // started for a result with request code 237, the same code openStickerList
                    // uses.
                    if (fromMelteNor) {
                        ActivityArtistAlbumDetail.start(getActivity(), subCategory.getSubCategoryId(), categoryId, fromMelteNor);
                    } else {
                        ActivityArtistAlbumDetail.startActivityArtistAlbumDetailForResult(ArtistMelteNorFragment.this, subCategory.getSubCategoryId(), categoryId, fromMelteNor,
                            237);
                    }
                } else {
                    openStickerList(subCategory);
                }
            }
        });
        materialsRecycler.setAdapter(adapter);
        adapter.expandAll();
        // 设置底部加载更多的文字
        materialsRecycler.setLoadCompleteTextResId(R.string.meitu_material_center__artist_load_more_complete);
        materialsRecycler.setLoadMoreListener(() -> notifyLoadMore());
        // Must stay last so that the updateUi gate opens only after every view field is assigned.
        initialized = true;
    }

    private void loadBannerImage(String url, ImageView view) {
        // Fixed arguments: no corners, material mode, no cross-fade, default placeholder, and the
        // one-column list type, so banners get the one-column placeholder whatever getListType
        // returns.
        loadImage(url, view, false, true, false, -1, ListType.MATERIALS_1C);
    }

    private void notifyLoadMore() {
        // With no listener the request is dropped and the footer stays in its loading state until
        // updateUi is called.
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    /**
     * 进入到贴纸列表
     */
    private void openStickerList(SubCategoryEntity data) {
        final Intent intent = new Intent(getActivity(), ActivityMaterialsView.class);
        intent.putExtra("extra_title", getString(R.string.meitu_material_center__artist_sticker_single));
        intent.putExtra("intent_extra_sub_module_id", Category.STICKER.getSubModuleId());
        intent.putExtra("is_from_artist", true);
        // Requesting more material is the inverse of fromMelteNor. The two extras below are
        // added only outside the material center.
        intent.putExtra("intent_extra_request_more_material", !fromMelteNor);
        if (!fromMelteNor) {
            intent.putExtra("key_enter_from_value_for_statistics", 65537);
            intent.putExtra("key_enter_from_value_for_show_type", 1);
        }
        if (fromMelteNor) {
            startActivity(intent);
        } else {
            // The result comes back to this fragment's onActivityResult under request code 237.
            startActivityForResult(intent, 237);
        }
    }

}
