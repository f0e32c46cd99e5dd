/*
 * Shows an artist's page: a header card above a list of albums (sub-categories), which are
 * downloaded or applied when tapped. onCreate reads the category id from the host activity's
 * intent and looks up whether mobile-data downloads were already confirmed for that sub-module.
 * onViewCreated builds the list, and setAlbumInfo supplies the artist data; refreshAdapter binds
 * only once both exist, so those two calls may come in either order. EventBus events, received
 * between onCreate and onDestroy, update a row's download state or drop a sold-out album.
 */
package com.renvozo.meitupic.modularmaterialcenter.artist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.Module;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.bean.UserDetailEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.downloadservice.SubCategoryDownloadQueue;
import com.renvozo.meitupic.modularmaterialcenter.R;

import toast.ToastUtil;
import app.artistalbum.ArtistCardHolder;
import app.material.unlock.MaterialAdsDialogFragment;
import clickutil.RapidActionGuard;
import material.config.TipsConfig;
import app.bridge.ModuleBridge;
import app.material.observer.PrefOption;
import utils.NetworkUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @des 艺术家系列主界面
 */
public class ArtistMainFragment extends Fragment implements ArtistAlbumAdapter.OnSubCategoryClickListener,
        View.OnClickListener {

    private RecyclerView recyclerView;
    private ArtistAlbumAdapter albumAdapter;
    private ArtistCardHolder headerAdapter;

    /**
     * Set true only at the end of initRecyclerView, so refreshAdapter can tell whether the
     * adapters it touches exist yet.
     */
    private boolean recyclerReady = false;
    private UserDetailEntity categoryBean;

    private boolean isFromMelteNor;
    private long categoryId;

    /**
     * Held so that a second tap while the mobile-data prompt is showing does not open another
     * prompt.
     */
    private Dialog dialog;
    /**
     * Once true, downloads over mobile data skip the confirmation prompt; seeded in onCreate from
     * the sub-module's stored option and set when the user accepts the prompt.
     */
    private boolean nonWifiConfirmed = false;
    private SubModule subModule;

    /**
     * Used as the prompt's negative button, which only closes the prompt.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no intent the fields keep false and 0; with an intent, a missing
        // "is_from_material_center" extra counts as true.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            isFromMelteNor = intent.getBooleanExtra("is_from_material_center", true);
            categoryId = intent.getLongExtra("category_id", 0L);
        }
        // An id of 0 skips the lookup, leaving subModule null, so the confirmation is never
        // stored, and nonWifiConfirmed false.
        if (categoryId != 0) {
            subModule = SubModule.getSubModule(Category.getCategory(categoryId).getSubModuleId());
            final PrefOption<Boolean> prefOption = TipsConfig.tipsByModule.get(subModule);
            // No stored option for the sub-module counts as not confirmed.
            nonWifiConfirmed = prefOption != null && prefOption.getBoolean();
        }
        // Paired with the unregister in onDestroy; the @Subscribe methods below receive events
        // only in between.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meitu_material_center__artist_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initRecyclerView(view);
        // Covers the case where setAlbumInfo ran before the view existed and so bound nothing.
        refreshAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Finds the adapter row whose id matches the given entity, copies the download state into it
     * and redraws that row. Only the first match is updated. Null input or an adapter with no list
     * does nothing. For example, a match at index 3 redraws child (0, 3), since all albums sit
     * under group 0.
     */
    private void updateSubCategoryDownload(SubCategoryEntity subCategoryEntity) {
        if (subCategoryEntity == null) {
            return;
        }
        if (albumAdapter == null || albumAdapter.getSubCategories() == null) {
            return;
        }

        long id = subCategoryEntity.getSubCategoryId();
        for (int i = 0; i < albumAdapter.getSubCategories().size(); i++) {
            SubCategoryEntity temp = albumAdapter.getSubCategories().get(i);
            if (id == temp.getSubCategoryId()) {
                temp.updateDownloadEntity(subCategoryEntity);
                albumAdapter.notifyChildChanged(0, i);
                break;
            }
        }
    }

    private void refreshAdapter() {
        // Both conditions are needed: setAlbumInfo can arrive before the views exist, and the view
        // can be built before any data arrives.
        if (recyclerReady && categoryBean != null) {
            headerAdapter.bindArtist(categoryBean);

            albumAdapter.addHeaderView(headerAdapter.getRootView());

            albumAdapter.setCategories(categoryBean);
        }
    }

    private void startDownload(SubCategoryEntity category) {
        // A locked album opens the ad dialog for its first material. Once the ad succeeds, the
        // album is marked unlocked and this method runs again to queue the download.
        if (category.isUnloadStatus()) {
            //专辑"未解锁"则打开广告弹窗
            MaterialAdsDialogFragment.Launcher.showDialog(getActivity(), category.getMaterials().get(0),
                    category.getSubCategoryId(), new MaterialAdsDialogFragment.OnSuccessListener() {
                        @Override
                        public void onSuccess() {
                            category.setThresholdPass(true); //置为解锁状态
                            startDownload(category);
                        }
                    });
            return;
        }

        // The analytics event is sent only for albums that reach the download path, never for
        // locked ones.
        HashMap<String, String> analyticParams = new HashMap<>();
        analyticParams.put("分类", "艺术家主页");
        analyticParams.put("ID", String.valueOf(category.getSubCategoryId()));
        EventReporter.onEvent("mh_stickersloadentrance", analyticParams);

        // Status 1 makes onSubCategoryClick ignore further taps on this album while it is queued;
        // the update redraws the row at once.
        category.setDownloadStatus(1);
        SubCategoryDownloadQueue.getInstance().add(category);
        updateSubCategoryDownload(category);
    }

    /**
     * The header layout is inflated against the RecyclerView but not attached, so the adapter can
     * add it as a header view later. recyclerReady is set only after both adapters exist.
     */
    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.artist_album_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        final View containerView = LayoutInflater.from(getContext())
                .inflate(R.layout.meitu_material_center__artist_main_header, recyclerView, false);
        headerAdapter = new ArtistCardHolder(getActivity(), containerView);

        albumAdapter = new ArtistAlbumAdapter(getContext(), this);
        recyclerView.setAdapter(albumAdapter);
        recyclerReady = true;
    }

    /**
     * Stores the artist data and binds it at once if the list is already built; otherwise
     * onViewCreated binds it.
     */
    public void setAlbumInfo(UserDetailEntity categoryBean) {
        this.categoryBean = categoryBean;
        refreshAdapter();
    }

    @Override
    public void onClick(View v) {
        // Drops taps that follow too quickly; the switch handles no view ids.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        switch (v.getId()) {

        }
    }

    /**
     * Routes by download status: 2 applies the downloaded album, 1 (queued) does nothing, and any
     * other value is downloaded. Downloads need a network; on mobile data without an earlier
     * confirmation, the user is prompted first.
     */
    @Override
    public void onSubCategoryClick(SubCategoryEntity subCategory) {
        if (subCategory != null) {
            if (subCategory.getDownloadStatus() == 2) {
                // 专辑已下载
                long subModuleId = Category.getCategory(categoryId).getSubModuleId();
                // Applies the album through the beautify module, using the category id from the
                // intent and the sub-module looked up from it.
                ModuleBridge.applyMaterial(getActivity(), this, null,
                        Module.BEAUTIFY_PIC.getId(),
                        subModuleId,
                        categoryId,
                        -1,
                        subCategory.getSubCategoryId(),
                        new long[]{},
                        false,
                        isFromMelteNor,
                        true);
            } else if (subCategory.getDownloadStatus() != 1) {
                // 专辑未下载
                if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) { //判断网络是否可用
                    // With no network, only a toast is shown and nothing is queued.
                    ToastUtil.showResToast(R.string.feedback_error_network);
                } else if (NetworkUtils.isWifiAvailable(BaseApplication.getApplication())) { //wifi可用
                    startDownload(subCategory);
                } else if (nonWifiConfirmed) { //2G/3G可用且已同意“非wifi环境提示”
                    startDownload(subCategory);
                } else { // 2G/3G可用, 提示是否下载
                    // A prompt that is already showing absorbs the tap.
                    if (dialog != null && dialog.isShowing()) {
                        return;
                    }
                    CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.network_alert);
                    builder.setMessage(R.string.non_wifi_alert);
                    builder.setPositiveButton(R.string.meitu_material_center__batch_download_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which1) {
                                    // The network is checked again because it may have dropped
                                    // while the prompt was open; the state read first is passed to
                                    // handleNoNetwork.
                                    final int curNetState = NetworkUtils.getNetworkState(getActivity());
                                    if (!NetworkUtils.isNetworkAvailable(getActivity())) { // 判断网络是否可用
                                        dialog.dismiss();
                                        NetworkUtils.handleNoNetwork(getActivity(), curNetState);
                                        return;
                                    }
                                    // The confirmation is kept in memory and stored per sub-module
                                    // under a key built from the prefix and the sub-module's name,
                                    // so later taps and later screens skip the prompt.
                                    nonWifiConfirmed = true;
                                    if (subModule != null) {
                                        TipsConfig.tipsByModule.put(subModule,
                                                new PrefOption("key_non_wifi_download_prefix"
                                                        + subModule.name()
                                                        , true));
                                    }
                                    // The download is queued before the prompt closes.
                                    startDownload(subCategory);
                                    dialog.dismiss();
                                }
                            });
                    builder.setNegativeButton(R.string.meitu_cancel, (dialog, which) -> dismissDialog(dialog, which));
                    dialog = builder.createWithStyle(2);
                    dialog.show();
                }

            }
        }
    }

    /**
     * Delivered on the main thread so the adapter is only changed from the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadSuccess(SubCategoryEntity category) { //收到下载完成的分类
        updateSubCategoryDownload(category);
    }

    /**
     * Looks for the album with the event's id in the first category's album list, removes the
     * first match and rebinds the adapter. A null event, missing data, an empty list or no match
     * changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventAlbumSoldOut(ActivityArtistAlbumDetail.AlbumRefreshEvent event) {
        if (event != null && categoryBean != null && albumAdapter != null) {
            List<CategoryEntity> categories = categoryBean.getCategories();
            if (categories != null && categories.size() > 0) {
                CategoryEntity categoryEntity = categories.get(0);
                if (categoryEntity != null) {
                    List<SubCategoryEntity> subCategories = categoryEntity.getAllCategoryMaterials();
                    if (subCategories != null && subCategories.size() > 0) {
                        SubCategoryEntity subCategory = null;
                        for (SubCategoryEntity entity : subCategories) {
                            if (entity != null && entity.getSubCategoryId() == event.getAlbumId()) {
                                subCategory = entity;
                                break;
                            }
                        }
                        if (subCategory != null) {
                            subCategories.remove(subCategory);
                            albumAdapter.setCategories(categoryBean);
                        }
                    }
                }
            }
        }
    }
}
