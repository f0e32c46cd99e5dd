/*
 * Hosts the sticker album strip and the sub category pager for one sticker category, and listens
 * to the sub module data manager for that category's data. onCreateView builds a StickerAlbumPanel
 * and a SubCategoryPager, and only then does onViewCreated register the fragment as a listener.
 * Data callbacks are re-posted through runSafely and forwarded to both widgets with the same list
 * index, which keeps them in step. Before the data is shown, a history sub category built from
 * recently used materials is put at the front of the list. It also handles the network error
 * retry, a delayed tips popup, the select button, and EventBus account and login events.
 */
package app.materials.pager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.util.codingUtil.MainThreadSecureUtil;
import com.renvozo.meitupic.framework.pushagent.helper.CustomizedStickerHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.selector.SubModuleDataManager;
import com.renvozo.util.ListUtils;
import com.renvozo.util.ViewAnimUtils;
import com.renvozo.videoedit.R;
import com.renvozo.videoedit.edit.VideoEditActivity;
import com.renvozo.videoedit.edit.menu.main.MenuStickerTimelineFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import am.MaterialSelectionCallback;

import analytics.AnalyticsUtil;

import app.material.MaterialDataManager;
import app.material.login.MaterialLoginDialog;
import app.material2.ColoredImage;

import clickutil.RapidActionGuard;

import com.renvozo.account.AccountEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import utils.NetworkUtils;

public class StickerPagerFragment extends Fragment implements MaterialDataManager.MaterialDataCallback, MaterialSelectionCallback, View.OnClickListener {
    /**
     * Key for the shared SubModuleDataManager instance: the sticker sub module id as text.
     */
    public static final String STICKER_MODULE_KEY = "" + SubModule.VIDEO_EDIT_STICKER.getSubModuleId();
    private static final String ARG_CATEGORY_ID = "ARG_CATEGORY_ID";
    private static final String ARG_HISTORY_SUBCATEGORY_ID = "ARG_HISTORY_SUBCATEGORY_ID";
    private HostCallback host;
    private ViewPager pager;
    private StickerAlbumPanel panel;
    private SubCategoryPager pagerAdapter;
    @Nullable
    private SelectListener selectListener;
    private long categoryId = Category.VIDEO_STICKER.getCategoryId();
    /**
     * The strip gets its header item only when this equals 60608888; newInstance and saved state
     * can replace it.
     */
    private int historySubCategoryId = 60608888;
    /**
     * Latest list from onCategoryDataChanged, searched by id in refreshSelection and
     * canHandleMaterials.
     */
    private List<SubCategoryEntity> subCategories = new ArrayList<>();
    /**
     * Selection requested through setSelectedIds; refreshSelection only uses it when both ids are
     * at least 1.
     */
    private long selectedSubCategoryId = 0;
    private long selectedMaterialId = 0;
    private SubModuleDataManager selector;
    private CommonAlertDialog alertDialog;
    private View networkErrorView;
    private boolean tipsEnabled = true;

    /**
     * Builds a synthetic sub category with the given id from materials already in the list and
     * inserts it at index, so the list passed in must be mutable.
     */
    private static void insertSubCategory(List<SubCategoryEntity> subCategories, long categoryId, long subCategoryId, int index) {
        SubCategoryEntity entity = new SubCategoryEntity();
        entity.setSubCategoryId(subCategoryId);
        entity.setCategoryId(categoryId);

        // Materials are added straight into the entity's own list returned here.
        List<MaterialEntity> related = entity.getMaterials();

        // Collect every downloaded material that has been used at least once
        for (SubCategoryEntity subCategory : subCategories) {
            List<MaterialEntity> materials = subCategory.getMaterials();
            for (MaterialEntity materialEntity : materials) {
                final boolean used = materialEntity.getDownloadStatus() == 2
                        && materialEntity.getLastUsedTime() != null
                        && materialEntity.getLastUsedTime() != 0
                        && !related.contains(materialEntity);

                if (used) {
                    related.add(materialEntity);
                }
            }
        }

        if (subCategoryId == 60608888L) {
            List<TextEntity> customizedStickers = CustomizedStickerHelper.createVideoHelper().listEntities();
            // The customized stickers are removed first and then re-added, so each appears once
            // even if it was already collected above.
            related.removeAll(customizedStickers);
            related.addAll(customizedStickers);
        }

        try {
            // Any exception thrown by the comparison is printed, and trimming goes ahead on the
            // list in whatever order it is left.
            Collections.sort(related, (o1, o2) -> compareByLastUsed(o1, o2));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Keep at most 50 history entries; dropped customized stickers are deleted
        if (related.size() > 50) {
            while (related.size() > 50) {
                // Removing from the end drops the oldest entries first, because the list is sorted
                // newest first; with 53 entries, the three oldest go.
                MaterialEntity m = related.remove(related.size() - 1);
                // Only entries from sub category 606090000 are deleted from storage; the others
                // are just left out of the history.
                if (m != null && m.getSubCategoryId() == 606090000L) {
                    CustomizedStickerHelper.createVideoHelper().deleteSticker(m.getMaterialId());
                }
            }
        }

        subCategories.add(index, entity);
    }

    private void scheduleTipsCheck() {
        // Tips are scheduled only for the plain video sticker category, only while not yet shown,
        // and not while the timeline menu's redirect target is RedirectToSticker.
        if (!StickerAlbumPanel.tipsShown && categoryId == Category.VIDEO_STICKER.getCategoryId() && !"RedirectToSticker".equals(MenuStickerTimelineFragment.companion.getRedirectTarget())) {
            pager.postDelayed(this::showTips, 300);
        }
    }

    /**
     * Linear search by id; returns -1 when the id is absent.
     */
    private static int indexOfSubCategory(List<SubCategoryEntity> subCategories, long subCategoryId) {
        for (int s = 0; s < subCategories.size(); s++) {
            if (subCategoryId == subCategories.get(s).getSubCategoryId()) {
                return s;
            }
        }
        return -1;
    }

    private static int compareByLastUsed(MaterialEntity o1, MaterialEntity o2) {
        // The arguments are reversed, so larger, more recent times sort first.
        return Long.compare(o2.getLastUsedTime(), o1.getLastUsedTime());
    }

    private void showTips() {
        if (tipsEnabled) {
            panel.showCustomizedTips();
        }
    }

    private void updateHistoryState(int count) {
        // Any count above zero marks history as visible on the panel.
        panel.historyVisible = count > 0;
    }

    private void showErrorView() {
        ViewAnimUtils.setVisible(networkErrorView);
    }

    /**
     * Hides the error view only when data arrived, then pushes the list to the panel and the
     * pager. With more than two sub categories and the strip still on index 0 (the history entry),
     * the selection moves off it: for the AR category to the requested sub category if it is found
     * past 0, or to 1 if it is not found; for other categories straight to 1.
     */
    private void applySubCategories(List subCategories, boolean reload) {
        if (ListUtils.isNotEmpty(subCategories)) {
            ViewAnimUtils.setGone(networkErrorView);
        }

        panel.updateSubCategories(subCategories, reload);
        pagerAdapter.setSubCategories(subCategories, reload);

        if (ListUtils.isNotEmpty(subCategories) && subCategories.size() > 2) {
            if (categoryId == Category.VIDEO_AR_STICKER.getCategoryId()) {
                final int mainTabIndex = indexOfSubCategory(subCategories, selectedSubCategoryId);
                final int current = panel.getSelectedIndex();

                // An AR selection already past 0, or a requested id found at index 0, is left
                // alone.
                if (current == 0 && mainTabIndex > 0) {
                    panel.selectPosition(mainTabIndex, true);
                    pagerAdapter.setCurrentPage(mainTabIndex);
                } else if (current == 0 && mainTabIndex < 0) {
                    panel.selectPosition(1, true);
                    pagerAdapter.setCurrentPage(1);
                }
            } else {
                if (panel.getSelectedIndex() == 0) {
                    panel.selectPosition(1, true);
                    pagerAdapter.setCurrentPage(1);
                }
            }
        }
    }

    private void onSubCategoryAdded(SubCategoryEntity subCategory, int index) {
        // Both widgets take the same list index; the panel adds its own header offset.
        panel.onSubCategoryInserted(subCategory, index);
        pagerAdapter.insertSubCategory(subCategory, index);
    }

    private void onSubCategoryRemoved(SubCategoryEntity subCategory, int index) {
        panel.onSubCategoryRemoved(subCategory, index);
        pagerAdapter.removeSubCategory(subCategory, index);
    }

    /**
     * The fields are set directly for immediate use and also stored in the arguments, so onCreate
     * can restore them after the fragment is recreated.
     */
    public static StickerPagerFragment newInstance(long categoryId, int historySubCategoryId) {
        StickerPagerFragment fragment = new StickerPagerFragment();
        fragment.historySubCategoryId = historySubCategoryId;
        fragment.categoryId = categoryId;
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_CATEGORY_ID, categoryId);
        bundle.putInt(ARG_HISTORY_SUBCATEGORY_ID, historySubCategoryId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void refreshSelection() {
        // Ids below 1 mean nothing specific was requested, so only the current page is refreshed.
        if (selectedMaterialId >= 1 && selectedSubCategoryId >= 1) {
            int index = indexOfSubCategory(subCategories, selectedSubCategoryId);
            if (index > -1) {
                panel.selectPosition(index, false);
                pagerAdapter.selectWithId(index, selectedSubCategoryId, selectedMaterialId);
            }
        } else {
            pagerAdapter.refreshCurrent();
        }
    }

    protected void runSafely(Runnable runnable) {
        // Callbacks from the data manager go through here, so view work runs through
        // MainThreadSecureUtil.runIfAlive against the current activity.
        MainThreadSecureUtil.runIfAlive(getActivity(), runnable);
    }

    @Override
    public void onLoadError(int requestType) {
        // Only request type 4 failing with no network shows the error view; the listener is
        // removed so no more callbacks arrive until the retry tap re-adds it in onClick.
        if (requestType == 4) {
            if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                runSafely(this::showErrorView);
                if (selector != null) {
                    selector.removeListener(this);
                }
            }
        }

        scheduleTipsCheck();
    }

    public StickerAlbumPanel getAlbumPanel() {
        return panel;
    }

    public SubCategoryPager getPagerAdapter() {
        return pagerAdapter;
    }

    public MaterialDataManager getDataSource() {
        // Null before onViewCreated; the panel treats null as having no data and shows nothing.
        if (selector == null) {
            return null;
        }

        return selector.getLoader();
    }

    @Override
    public void onNewCountChanged(Category category, int newCount) {
        runSafely(() -> updateHistoryState(newCount));
    }

    @Override
    public boolean onCategoryDataChanged(boolean reload, long categoryId, List<SubCategoryEntity> data) {
        // Callbacks for other categories are ignored.
        if (categoryId != this.categoryId) {
            return false;
        }

        this.subCategories = data;

        runSafely(() -> applySubCategories(data, reload));
        return false;
    }

    public void refreshPager() {
        pagerAdapter.releaseCurrent();
    }

    @Override
    public void onDataLoaded(boolean fromNet) {
        // Binds this fragment as the host's selection callback only for loads that did not come
        // from the network.
        if (host != null && !fromNet) {
            host.bindSubModule(SubModule.VIDEO_EDIT_STICKER, this);
        }

        scheduleTipsCheck();
    }

    public void onCustomStickerAdded(TextEntity entity) {
        panel.onCustomStickerSelected(entity);
    }

    public void setHostCallback(HostCallback callback) {
        this.host = callback;
    }

    public void setSelectedIds(long materialId, long subCategoryId) {
        selectedSubCategoryId = subCategoryId;
        selectedMaterialId = materialId;
        // While the fragment is not visible, the ids are only stored.
        if (isVisible()) {
            refreshSelection();
        }
    }

    @Override
    public void onSubCategoriesPrepared(List<SubCategoryEntity> subCategories) {
        if (ListUtils.isEmpty(subCategories)) {
            return;
        }

        // Prepend the history sub category when it is not there yet
        synchronized (StickerPagerFragment.class) {
            final SubCategoryEntity entity = subCategories.get(0);
            final long categoryId = entity.getCategoryId();
            final boolean videoSticker = categoryId == Category.VIDEO_STICKER.getCategoryId();
            final boolean videoGaltaRen = categoryId == Category.VIDEO_AR_STICKER.getCategoryId();

            if (videoSticker) {
                // Inserts only when the first entry is not already the history entry, so preparing
                // the same list again does not add a duplicate.
                if (subCategories.size() <= 0 || subCategories.get(0).getSubCategoryId() != 60608888L) {
                    insertSubCategory(subCategories, categoryId, 60608888L, 0);
                }
            } else if (videoGaltaRen && subCategories.get(0).getSubCategoryId() != 60618888L) {
                insertSubCategory(subCategories, categoryId, 60618888L, 0);
            }
        }
    }

    @Override
    public boolean isLoadingBlocked(boolean fromNet) {
        return false;
    }

    public void setSelectListener(SelectListener listener) {
        this.selectListener = listener;
    }

    @Override
    public void onSubCategoryInserted(long categoryId, long subCategoryId, int index, SubCategoryEntity subCategory) {
        runSafely(() -> onSubCategoryAdded(subCategory, index));
    }

    @Override
    public boolean canHandleMaterials(long categoryId, long[] materialIds) {
        if (materialIds == null) return false;

        // Matches the first sub category whose id, as decimal text, is a prefix of the first
        // material id: sub category 123 matches material 12345. Only that first material id is
        // looked at, and the method returns false either way.
        for (int index = 0; index < subCategories.size(); index++) {
            SubCategoryEntity subCategory = subCategories.get(index);
            if (materialIds.length > 0 && ("" + materialIds[0]).startsWith(subCategory.getSubCategoryId() + "")) {
                panel.selectPosition(index, false);
                pagerAdapter.selectSubCategory(index, categoryId, materialIds);
                break;
            }
        }
        return false;
    }

    @Override
    public void onSingleMaterialRefreshed(long categoryId, int totalCount, int downloadedCount, @NonNull MaterialEntity material) {
    }

    @Override
    public void onSubCategoryNewStateChanged(long categoryId, long subCategoryId, int index, SubCategoryEntity subCategory) {
    }

    @Override
    public void onMaterialRemoved(long categoryId, int totalCount, int downloadedCount, @NonNull MaterialEntity material) {
    }

    @Override
    public void onMaterialInserted(long categoryId, int totalCount, int downloadedCount, @NonNull MaterialEntity material) {
    }

    @Override
    public void onMaterialDownloaded(long categoryId, MaterialEntity material) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onSubCategoryUpdated(long categoryId, long subCategoryId, int index, SubCategoryEntity subCategory) {
        runSafely(() -> onSubCategoryRemoved(subCategory, index));
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }

        if (v.getId() == R.id.btn_video_sticker_select) {
            if (selectListener != null) {
                selectListener.onSelect();
                AnalyticsUtil.reportStickerTickButton();
            }
        } else if (v.getId() == R.id.tv_network_error) {
            // Retry: this re-registers the listener that onLoadError removed, so the data manager
            // can call back again.
            selector.addListener(this);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, covering both @Subscribe handlers.
        EventBus.getDefault().register(this);

        FragmentActivity activity = getActivity();
        if (activity instanceof VideoEditActivity) {
            setHostCallback((VideoEditActivity) activity);
        }

        final Bundle args = getArguments();
        // Arguments take precedence over saved state; onSaveInstanceState writes the same keys.
        Bundle bundle = args != null ? args : savedInstanceState;
        if (bundle != null) {
            this.categoryId = bundle.getLong(ARG_CATEGORY_ID);
            this.historySubCategoryId = bundle.getInt(ARG_HISTORY_SUBCATEGORY_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle bundle) {
        View root = inflater.inflate(R.layout.meitu_stickers__fragment_sticker_pager_selector_video, container, false);
        RecyclerView recyclerView = root.findViewById(R.id.rv_sticker_album);
        networkErrorView = root.findViewById(R.id.fl_network_error);
        root.findViewById(R.id.tv_network_error).setOnClickListener(this);
        root.findViewById(R.id.btn_video_sticker_select).setOnClickListener(this);
        // The header exists only for the 60608888 history id; the panel starts on page 0.
        panel = new StickerAlbumPanel(root, this, recyclerView, 0, historySubCategoryId == 60608888 ? 1 : 0);
        pager = root.findViewById(R.id.vp_sticker_material);
        pagerAdapter = new SubCategoryPager(this, pager, historySubCategoryId);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // selector is null if the view was never created.
        if (selector != null) {
            selector.removeListener(this);
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountEvent event) {
        if (!isAdded()) {
            return;
        }

        // Status 0 or 4 redraws the strip, so lock badges, which read account state through
        // isLocked, are recomputed.
        if (event.getStatus() == 0 || event.getStatus() == 4) {
            StickerAlbumPanel panel = this.panel;
            if (panel != null) {
                panel.refreshAdapter();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(ARG_CATEGORY_ID, categoryId);
        outState.putInt(ARG_HISTORY_SUBCATEGORY_ID, historySubCategoryId);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The selector is fetched only after the view, the panel and the pager exist, so callbacks
        // find them set.
        this.selector = SubModuleDataManager.getInstance(SubModule.VIDEO_EDIT_STICKER, STICKER_MODULE_KEY);
        selector.addListener(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ColoredImage event) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }

        // The login dialog is attached to the first child of the activity's content view and is
        // skipped if that child is not a ViewGroup.
        View rootContainer = root.getChildAt(0);
        if (rootContainer instanceof ViewGroup) {
            MaterialLoginDialog.showLoginDialog(activity, (ViewGroup) rootContainer, event.getUrl(), event.getColor());
        }
    }

    /**
     * Implemented by VideoEditActivity, which onCreate installs automatically when it is the host.
     */
    public interface HostCallback {
        void bindSubModule(SubModule subMode, MaterialSelectionCallback callback);
    }

    /**
     * Notified when the select button is tapped.
     */
    public interface SelectListener {
        void onSelect();
    }
}
