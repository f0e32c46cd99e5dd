/*
 * Shows a horizontal list of magic-photo templates, with an "original photo" entry at position 0,
 * and applies the template the user picks. A tap goes through the adapter's click listener into
 * handleItemClick, which may show a login-unlock overlay, start a music download or let the
 * inherited download controller fetch the template. Applying a template goes through
 * applyMaterial: if its music is still downloading, the entity waits in pendingEntity until the
 * music view model's status LiveData fires. External requests arrive through canHandleMaterials,
 * which records pendingMaterialId for a later scrollToMaterial call. Account events from EventBus
 * finish an unlock by applying unlockEntity.
 */
package com.renvozo.meitupic.modularembellish.magicphoto;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.account.AccountEvent;
import com.renvozo.album2.purecolor.PureColorItem;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.mbp.MaterialProgressBar;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.MagicPhotoEntity;
import com.renvozo.meitupic.meltenor.helper.RoundGradientBackground;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialDownloadController;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.meitupic.modularembellish.IMGMagicPhotoActivity;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.music.MusicSelectViewModel;
import com.renvozo.pug.core.PugLog;

import app.async.BackgroundExecutor;

import clickutil.RapidActionGuard;

import display.DensityUtils;

import dorroria.ItemSpacingDecoration;

import org.greenrobot.eventbus.Subscribe;

import frame.GlideRequestsFactory;

import java.util.List;

import bm.MaterialClickListener;

import app.material.MaterialDataControl;

import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;

import utils.NetworkUtils;

import org.greenrobot.eventbus.ThreadMode;

import recycler.RecyclerViewUtils;

import com.makeramen.roundedimageview.RoundedDrawable;

import app.selector.data.SelectableViewHolder;

import toast.ToastUtil;

import app.material.dialog.UpdateVersionDialogManager;

import view.anim.SiblingViewAnimator;

/**
 * Plugs into BaseMaterialFragment by overriding its factory methods for adapters, selector and
 * click filter; the inherited panelAnimator (adapter, recycler, callback) and scrollListener are
 * state shared with the base class.
 */
public class MagicPhotoFragment extends BaseMaterialFragment implements View.OnClickListener {
    private static final String TAG = "SmartFragment";
    /**
     * Converted from 4dp once per instance; used as the rounded-corner radius for both the
     * unlock-overlay preview and the list thumbnails.
     */
    final int cornerRadiusPx = DensityUtils.dpToPx(4.0F);
    /**
     * Null until onViewCreated finds it in the host activity; if it is a ViewStub, showUnlockView
     * replaces this field with the inflated view, and hideUnlockView dereferences it without a
     * null check.
     */
    private View loginView;
    private Drawable placeholderDrawable;
    /**
     * The locked template shown in the unlock overlay; read by onUnlockClicked and the
     * account-event handler, cleared by hideUnlockView and after a login event.
     */
    private MagicPhotoEntity unlockEntity;
    private TextView downloadButton;
    private ImageView previewImage;
    private RoundGradientBackground previewShader;
    private ImageView lockIcon;
    /**
     * Set by handleItemClick for any material tap, before the version and unlock checks;
     * notifyMaterialApplied reports its try event only for an entity with this id.
     */
    private long selectedMaterialId;
    /**
     * 点击的素材的位置(position)
     */
    private int clickedPosition;
    /**
     * Read once at construction, refreshed in onResume and forced to true by a login event;
     * needsUnlock reads it, so list lock badges depend on it.
     */
    private boolean loggedIn = AccountLoginHelper.isAccountEnabled();
    private MusicSelectViewModel viewModel;
    /**
     * Zero means no request; set by canHandleMaterials from the first requested id and consumed
     * exactly once by the next non-null scrollToMaterial call.
     */
    private long pendingMaterialId = 0;
    /** 素材选中监听 */
    @Nullable
    private OnMagicPhotoSelectedListener selectedListener;
    /**
     * 当前正在等待音乐下载完毕的素材，在音乐下载完成后进行应用
     */
    @Nullable
    private MagicPhotoEntity pendingEntity;

    /** 创建 Fragment */
    public static MagicPhotoFragment newInstance() {
        MagicPhotoFragment fragment = new MagicPhotoFragment();
        Bundle data = new Bundle();
        // Arguments are stored as plain key strings; this fragment's own code does not read them
        // back.
        data.putBoolean("boolean_arg_key_has_subcategory_list_ui",
                false);

        data.putLong("long_arg_key_involved_sub_module",
                SubModule.MAGIC_PHOTO.getSubModuleId());
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * The range check makes stale or -1 positions (RecyclerView.NO_POSITION from
     * getChildAdapterPosition) a no-op instead of an out-of-range notify.
     */
    private void refreshItem(int position) {
        //update status
        if (panelAnimator.materialAdapter != null && position >= 0 && position < panelAnimator.materialAdapter.getItemCount()) {
            panelAnimator.materialAdapter.notifyItemChanged(position);
        }
    }


    /**
     * 通知完成素材应用
     */
    private boolean notifyMaterialApplied(MagicPhotoEntity entity) {
        // Cleared first so a later music status event for the same music id cannot apply this
        // entity a second time.
        pendingEntity = null;
        if (selectedListener != null) {
            Context context = getContext();
            // Loading is hidden only for the host type that applyMaterial shows it for, keeping
            // showLoading and hideLoading paired.
            if (context instanceof IMGMagicPhotoActivity) {
                ((IMGMagicPhotoActivity) context).hideLoading();
            }
            selectedListener.onSelected(entity);
        }

        // A null entity (the original photo) skips this report; handleItemClick sends its own
        // event for that case.
        if (entity != null && selectedMaterialId == entity.getMaterialId()) {
            EventReporter.onEvent("mh_automodetemplate_try",
                    "\u6a21\u677f\u7d20\u6750",
                    String.valueOf(entity.getMaterialId()));
        }

        return true;
    }

    /**
     * Runs from the overlay's download button; needs a network, otherwise only a toast is shown
     * and the overlay stays up.
     */
    private void onUnlockClicked() {
        if (unlockEntity == null) {
            return;
        }

        EventReporter.onEvent("mh_templateunlock_ok",
                "\u6a21\u677f\u7d20\u6750",
                String.valueOf(unlockEntity.getMaterialId()));

        FragmentActivity activity = getHostActivity();
        if (activity != null && NetworkUtils.isNetworkAvailable(activity)) {
            // If the user is still logged out, login starts and the account event later applies
            // unlockEntity; otherwise the template is applied now. The overlay is hidden directly,
            // not through hideUnlockView, so unlockEntity survives for that event.
            if (needsUnlock(unlockEntity)) {
                AccountLoginHelper.loginWithTag(activity, 43, TAG, 0);
            } else {
                tryApplyMaterial(unlockEntity);
            }

            loginView.setVisibility(View.GONE);
        } else {
            //提示
            ToastUtil.showResToast(R.string.feedback_error_network);
        }
    }

    /** 下载音乐 */
    private void downloadMusic(MagicPhotoEntity entity, final int position) {
        // Only the music id goes to the view model; status changes come back to
        // onMusicStatusChanged through statusLiveData, observed in onCreate.
        viewModel.selectMusic(entity.getMusicId().intValue());
    }

    /**
     * Starts the music download if needed, then asks the inherited download controller to fetch
     * the template with panelAnimator.callback. When checkAndDownload returns false, the download
     * status is reset to 0 and the item at clickedPosition is redrawn; clickedPosition is the last
     * tapped position, which may not be this entity's row when called from canHandleMaterials.
     */
    private void tryApplyMaterial(MagicPhotoEntity entity) {
        if (entity == null) {
            return;
        }

        if (!entity.isMusicDownloaded()) {
            //先下载音乐
            downloadMusic(entity, clickedPosition);
        }

        MaterialDownloadController controller = getDownloadController();
        if (controller != null && !controller.checkAndDownload(getHostActivity(), entity, panelAnimator.callback)) {
            entity.setDownloadStatus(0);
            refreshItem(clickedPosition);
        }
    }

    /** 初始化模板列表，并设置 item 间距装饰器 */
    private void initRecyclerView(View rootView) {
        RecyclerView templateRecycleView = (RecyclerView) rootView.findViewById(R.id.rv_template);
        templateRecycleView.addItemDecoration(new ItemSpacingDecoration(0, 4));
        panelAnimator.materialRecycler = templateRecycleView;

        // Change animations are turned off so the frequent notifyItemChanged calls from
        // refreshItem and download progress rebind in place without a cross-fade.
        templateRecycleView.setItemViewCacheSize(1);
        RecyclerView.ItemAnimator itemAnimator = templateRecycleView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        MTLinearLayoutManager layoutManager = new MTLinearLayoutManager(getHostActivity());
        layoutManager.setOrientation(MTLinearLayoutManager.HORIZONTAL);
        layoutManager.setSmoothScrollSpeed(500.0F);
        templateRecycleView.setLayoutManager(layoutManager);
        // The inherited scrollListener gets its material list from onCategoryDataChanged and its
        // tab from onCreate.
        templateRecycleView.addOnScrollListener(scrollListener);
    }

    private static boolean isMaterialDownloaded(MagicPhotoEntity magicPhotoEntity) {
        // Status 2 is the only value treated as downloaded; bind and the click listener's
        // onItemSelected test the same value.
        return magicPhotoEntity.getDownloadStatus() == 2;
    }

    /**
     * 音乐状态改变
     */
    private void onMusicStatusChanged(MusicSelectViewModel.MusicStatusEvent event) {
        // Matches only on music id; event.state is logged but not checked, so any status event for
        // that music applies the waiting entity.
        if (pendingEntity != null && event != null && pendingEntity.getMusicId().intValue() == event.materialId) {
            PugLog.recordLevel1Format(TAG, "musicLiveData :musicId %d, status:%d ", event.materialId, event.state);
            notifyMaterialApplied(pendingEntity);
        }
    }

    private boolean needsUnlock(MagicPhotoEntity entity) {
        // True only when all four hold. Example: a login-required template, user logged out,
        // download status 0, outside the GDPR region gives true; once its status becomes 2 it
        // gives false even while logged out.
        return entity.getLogin() && !loggedIn
                && !isMaterialDownloaded(entity)
                && !GdprUtils.isInGdprRegion();
    }

    /**
     * Builds the overlay lazily on first use, then retints it and loads the preview for the given
     * entity on every call.
     */
    private void showUnlockView(MagicPhotoEntity entity) {
        if (loginView == null) {
            return;
        }

        unlockEntity = entity;

        EventReporter.onEvent("mh_templateunlock_show",
                "\u6a21\u677f\u7d20\u6750",
                String.valueOf(entity.getMaterialId()),
                EventType.AUTO);

        // After inflate the field holds the real view, so this block runs only once; the root
        // listener catches taps on the overlay background, which onClick treats as close.
        if (loginView instanceof ViewStub) {
            loginView = ((ViewStub) loginView).inflate();
            loginView.setOnClickListener(this);

            View view = loginView.findViewById(R.id.close_button);
            view.setOnClickListener(this);
            downloadButton = (TextView) loginView.findViewById(R.id.download_button);
            view = loginView.findViewById(R.id.download_layout);
            view.setOnClickListener(this);

            previewImage = (ImageView) loginView.findViewById(R.id.preview);
            lockIcon = (ImageView) loginView.findViewById(R.id.iv_lock);

            previewShader = (RoundGradientBackground) loginView.findViewById(R.id.preview_shader);
            previewShader.setRoundedCorners(false, false, true, true);
            previewShader.setHasBorder(false);
            previewShader.setCornerRadiusDp(4.0F);
        }

        loginView.setVisibility(View.VISIBLE);
        int tintColor = Color.BLACK;
        // An empty colour string keeps black; a non-empty but malformed one makes Color.parseColor
        // throw IllegalArgumentException.
        if (!TextUtils.isEmpty(entity.getColor())) {
            tintColor = Color.parseColor(entity.getColor());
        }

        Drawable fillDrawable = previewImage.getBackground();
        // The preview's background is tinted only when it is a GradientDrawable; other backgrounds
        // keep their colour.
        if (fillDrawable instanceof GradientDrawable) {
            ((GradientDrawable) fillDrawable).setColor(tintColor);
        }

        RequestOptions requestOptions = new RequestOptions()
                .optionalTransform(WebpDrawable.class, new WebpDrawableTransformation(new FitCenter()));

        String previewUrlL = entity.getLargePreviewUrl();
        if (TextUtils.isEmpty(previewUrlL)) {
            //没有大图地址时使用普通预览图
            previewUrlL = entity.getPreviewUrl();
        }

        // Animated WebP frames get FitCenter through the optional transform, while static images
        // get CenterCrop then rounded corners of cornerRadiusPx.
        GlideRequestsFactory.with(this).load(previewUrlL)
                .placeholder(R.drawable.meitu_camera__filter_default_icon)
                .error(R.drawable.meitu_camera__filter_default_icon)
                .apply(requestOptions)
                .transform(new CenterCrop(), new RoundedCorners(cornerRadiusPx))
                .into(previewImage);

        PureColorItem pureColorItem = previewShader.getPureColorItem();
        pureColorItem.setSolidColor(tintColor);
        // Masking with 0xffffff drops the alpha byte: 0xFF3366CC becomes 0x003366CC, so the
        // gradient fades from the solid tint to a fully transparent copy of it.
        pureColorItem.setGradientColor(tintColor & 0xffffff);
        previewShader.setPureColorItem(pureColorItem);

        downloadButton.setTextColor(tintColor);
        lockIcon.setColorFilter(tintColor);
    }

    @Override
    public boolean onCategoryDataChanged(final boolean silentData, long subCategoryId,
                     final List<SubCategoryEntity> subCategoryEntityList) {
        // The base result is returned unchanged; the extra step only hands the first MAGIC_PHOTO
        // subcategory's materials to scrollListener and stops at the first match.
        boolean result = super.onCategoryDataChanged(silentData, subCategoryId, subCategoryEntityList);
        if (subCategoryEntityList != null) {
            for (SubCategoryEntity entity : subCategoryEntityList) {
                if (entity != null && entity.getCategoryId() == Category.MAGIC_PHOTO.getCategoryId()) {
                    List<MaterialEntity> materialEntities = entity.getMaterials();
                    scrollListener.putMaterials(entity.getCategoryId(), materialEntities);
                    break;
                }
            }
        }

        return result;
    }

    @Override
    @Nullable
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategoryEntity, int subCategoryEntityPosition) {
        MagicPhotoAdapter magicPhotoAdapter = new MagicPhotoAdapter(subCategoryEntity, subCategoryEntityPosition);
        // Preselects position 0, the original-photo item, without notifying.
        magicPhotoAdapter.selectPosition(0, false);
        return magicPhotoAdapter;
    }

    /**
     * @return true如果解锁提示对话框正在显示
     */
    public boolean isUnlockViewShown() {
        // View.isShown also requires every ancestor to be visible, so this is false while the
        // activity layout hides the overlay's parent.
        return loginView != null && loginView.isShown();
    }

    /**
     * 应用素材，音乐仍在下载时等待下载完成后再应用
     *
     * @param entity 素材
     * @return 始终为 true
     */
    public boolean applyMaterial(MagicPhotoEntity entity, boolean needShowDownloadTime) {
        // Returns true on every path. It waits only when the music is missing, the view model
        // reports it downloading and the host is IMGMagicPhotoActivity; then the entity is parked
        // in pendingEntity and applied by onMusicStatusChanged. Missing music that is not
        // downloading, or another host, applies at once.
        handleMaterialUsage(entity, false);

        PugLog.recordLevel1Format(TAG, "SAM applyMaterial isMusicDownloaded %b  ", entity.isMusicDownloaded());
        if (!entity.isMusicDownloaded()) {
            PugLog.recordLevel1Format(TAG, "SAM applyMaterial isMusic isDownloading %b  ",
                    viewModel.isDownloading(entity.getMusicId().intValue()));
            boolean isDownloading = viewModel.isDownloading(entity.getMusicId().intValue());
            if (isDownloading) {
                Context context = getContext();
                if (context instanceof IMGMagicPhotoActivity) {
                    ((IMGMagicPhotoActivity) context).showLoading();
                    this.pendingEntity = entity;
                    return true;
                }
            }
        }
        return notifyMaterialApplied(entity);
    }

    public void hideUnlockView() {
        unlockEntity = null;
        // Requires onViewCreated to have found loginView.
        loginView.setVisibility(View.GONE);
    }

    /**
     * 滚动到指定位置
     */
    public void scrollToMaterial(@Nullable MagicPhotoEntity entity) {
        // Does nothing until the base class has built an adapter.
        if (panelAnimator.materialAdapter == null) {
            return;
        }

        if (entity == null) {
            // A null entity selects the original photo and scrolls to the start.
            panelAnimator.materialAdapter.selectPosition(0, true);
            RecyclerViewUtils.scrollToPosition(panelAnimator.materialRecycler.getLayoutManager(), panelAnimator.materialRecycler, 0);
        } else {
            // A pending id that differs drops this selection: with pending 7 and entity 9, pending
            // is reset to 0 and the call returns; a following call for 9 then selects it.
            if (pendingMaterialId != 0) {
                long materialID = pendingMaterialId;
                pendingMaterialId = 0;
                if (materialID != entity.getMaterialId()) {
                    //如果等待中的素材id与当前的素材id不一致，则不进行选中
                    return;
                }
            }
            pendingMaterialId = 0;

            // Selection is set before scrolling because scrollToSelectedMaterial works from the
            // selector's current selection.
            getMaterialSelector().selectMaterialInternal(entity, false);
            getMaterialSelector().scrollToSelectedMaterial(true, false);
        }
    }

    public void setSelectedListener(OnMagicPhotoSelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    @Override
    public boolean canHandleMaterials(long subCategoryId, long[] materialIds) {
        // Only used when the base class declines; then only the first requested id is considered.
        if (super.canHandleMaterials(subCategoryId, materialIds)) {
            return true;
        }

        this.pendingMaterialId = materialIds != null && materialIds.length > 0 ? materialIds[0] : 0;
        // An empty or null id array, or a leading id of 0, counts as handled with nothing to
        // select.
        if (this.pendingMaterialId == 0) {
            //清空
            return true;
        }
        GroupedMaterialAdapter adapter = panelAnimator.materialAdapter;
        if (!(adapter instanceof MagicPhotoAdapter)) {
            // With no MagicPhotoAdapter yet, the id stays in pendingMaterialId and true is
            // returned, leaving selection to a later scrollToMaterial call.
            return true;
        }
        MagicPhotoAdapter magicPhotoAdapter = (MagicPhotoAdapter) adapter;
        List<?> entities = magicPhotoAdapter.getItems();

        MagicPhotoEntity magicPhotoEntity = null;
        int position = -1;
        for (int i = 0; i < entities.size(); i++) {
            Object entity = entities.get(i);
            if (entity instanceof MagicPhotoEntity) {
                if (((MagicPhotoEntity) entity).getMaterialId() == this.pendingMaterialId) {
                    // List index is converted to an adapter position by adding getMaterialStart();
                    // if that returns 1 and the match is at index 2, position is 3.
                    position = i + magicPhotoAdapter.getMaterialStart();
                    magicPhotoEntity = (MagicPhotoEntity) entity;
                    break;
                }
            }
        }

        if (position >= 0) {
            // Runs the same checks as a user tap, so a locked template shows the overlay instead
            // of downloading, and the original-photo path is never taken here.
            if (magicPhotoAdapter.handleItemClick(position)) {
                // 点击处理允许继续时下载并应用素材
                tryApplyMaterial(magicPhotoEntity);
            }
            RecyclerViewUtils.scrollToPosition(panelAnimator.materialRecycler.getLayoutManager(), panelAnimator.materialRecycler, position);
            return true;
        }

        // False only when the id is not in the loaded list.
        return false;
    }

    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        // Routes every MagicPhotoEntity to applyMaterial without the download-time flag; any other
        // entity type is refused with false.
        return new DefaultMaterialFilter() {
            @Override
            public boolean applyMaterial(MaterialEntity materialEntity) {
                if (materialEntity instanceof MagicPhotoEntity) {
                    return MagicPhotoFragment.this.applyMaterial((MagicPhotoEntity) materialEntity, false);
                }
                return false;
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Returns early when RapidActionGuard.isRapidTap reports a rapid repeat tap.
        if (RapidActionGuard.isRapidTap()) return;

        if (v.getId() == R.id.close_button) {
            hideUnlockView();
        } else if (v.getId() == R.id.download_layout) {
            onUnlockClicked();
        } else if (v == loginView) {
            //点击屏蔽
            hideUnlockView();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        placeholderDrawable = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_empty_photo);
        //占位图加圆角
        RoundedDrawable drawable = (RoundedDrawable) RoundedDrawable.fromDrawable(placeholderDrawable);
        if (drawable != null) {
            // Radius is a twentieth of the intrinsic width by integer division: a 200px wide
            // drawable gets 10px corners.
            drawable.setCornerRadius(drawable.getIntrinsicWidth() / 20);
            placeholderDrawable = drawable;
        }

        // Set in onCreate so the base class and scrollListener are configured before any view or
        // category data exists.
        panelAnimator.enabled = true;
        scrollListener.setCurrentTab(Category.MAGIC_PHOTO.getCategoryId());

        // Scoped to this fragment; observing with the fragment as lifecycle owner stops music
        // status delivery after it is destroyed.
        viewModel = ViewModelProviders.of(this).get(MusicSelectViewModel.class);
        viewModel.refresh();
        viewModel.statusLiveData.observe(this, this::onMusicStatusChanged);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.meitu_magic_photo__fragment_smart, container, false);
        // The recycler is wired into panelAnimator here, before the base class receives the view
        // in onViewCreated.
        initRecyclerView(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountEvent event) {
        if (event == null) {
            return;
        }

        switch (event.getType()) {
            case 0:
                // no break
            case 4:
                loggedIn = true;

                // tryApplyMaterial returns early on null, so a login with no pending unlock just
                // refreshes the list.
                tryApplyMaterial(unlockEntity);

                if (unlockEntity != null) {
                    EventReporter.onEvent("mh_automodetemplate_unlock",
                            "\u6a21\u677f\u7d20\u6750",
                            String.valueOf(unlockEntity.getMaterialId()));
                }
                unlockEntity = null;

                // A full rebind is needed because each row's lock badge comes from needsUnlock,
                // which now sees loggedIn as true.
                panelAnimator.materialAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume so needsUnlock reflects account changes made while this screen
        // was in the background.
        loggedIn = AccountLoginHelper.isAccountEnabled();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Activity activity = getHostActivity();

        if (activity != null) {
            // Found in the host activity's layout, not the fragment root; stays null if the
            // activity has no such view.
            loginView = activity.findViewById(R.id.login_view);
        }
    }

    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        return new MaterialSelectorBase(this) {

            @Override
            public long getDefaultSubCategoryId() {
                return Category.MAGIC_PHOTO.getDefaultSubCategoryId();
            }

            @Override
            public long findSubCategoryIdFor(long materialId) {
                // Every material id maps to the same fixed subcategory id.
                return 101800190000L;
            }
        };
    }

    @Override
    @Nullable
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> entities, int selectSubCategoryPosition) {
        return new SubCategoryListAdapter(entities, selectSubCategoryPosition);
    }

    /**
     * INVISIBLE rather than GONE keeps the selection frame's space, so the item's size doesn't
     * change when selection toggles.
     */
    private static class OriginalViewHolder extends SelectableViewHolder {
        public View selectedView;

        public OriginalViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
            selectedView = itemView.findViewById(R.id.view_selected);
        }

        public void updateSelection(boolean selected) {
            selectedView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public interface OnMagicPhotoSelectedListener {
        /**
         * @param entity 选中的素材，选中原图时为 null
         */
        void onSelected(@Nullable MagicPhotoEntity entity);
    }

    /**
     * Adds the original-photo item at position 0 in front of the inherited material rows and
     * decides per tap whether selection and download go ahead.
     */
    private final class MagicPhotoAdapter extends GroupedMaterialAdapter {

        /**
         * isClickEnabled records clickedPosition and returns handleItemClick's verdict;
         * onItemSelected applies the selector's selected material for non-zero positions only when
         * selectUI is set and the template is offline or has download status 2.
         */
        private BaseMaterialFragment.ClickListener clickListener = new BaseMaterialFragment.ClickListener() {
            @Override
            public void onItemSelected(View v, int position, GroupedMaterialAdapter adapter, boolean selectUI) {
                if (position != 0) {
                    MagicPhotoEntity entity = (MagicPhotoEntity) getMaterialSelector().getSelectedMaterial();
                    if (entity != null && selectUI && (!entity.isOnline() || entity.getDownloadStatus() == 2)) {
                        applyMaterial(entity, true);
                    }
                }
            }

            @Override
            public boolean isClickEnabled(View v) {
                // May be -1 (NO_POSITION) for a view being removed; handleItemClick(-1) gets view
                // type 3, a negative material index, and returns true without side effects.
                clickedPosition = panelAnimator.materialRecycler.getChildAdapterPosition(v);
                Log.d(TAG, "preOnClick: " + clickedPosition);

                return MagicPhotoAdapter.this.handleItemClick(clickedPosition);
            }
        };

        MagicPhotoAdapter(SubCategoryEntity entity, int position) {
            super(entity, position);
        }

        @NonNull
        @Override
        public SelectableViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            SelectableViewHolder viewHolder;
            // 15 为原图条目
            if (viewType == 15) {
                View view = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.meitu_magic_photo__original_item_view, viewGroup, false);

                viewHolder = new OriginalViewHolder(view, clickListener);
            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.meitu_magic_photo__material_item_view, viewGroup, false);

                viewHolder = new MaterialViewHolder(view, clickListener);
            }

            return viewHolder;
        }

        @Override
        public int getItemCount() {
            // One extra row for the original-photo item that the base count does not include.
            return super.getItemCount() + 1;
        }

        @Override
        public void onBindViewHolder(SelectableViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            final View itemView = holder.itemView;
            if (itemView != null) {
                // Tags the row with its adapter position; material rows also get their material id
                // tag below.
                itemView.setTag(position);
            }

            boolean selectedUI = position == getSelectedPosition();

            if (getItemViewType(position) == 15) {
                OriginalViewHolder oHolder = (OriginalViewHolder) holder;
                oHolder.updateSelection(selectedUI);
            } else {
                // Converts the adapter position back to a list index with the same offset
                // canHandleMaterials adds.
                int materialPosition = position - getMaterialStart();
                MaterialViewHolder mHolder = (MaterialViewHolder) holder;
                MagicPhotoEntity entity = (MagicPhotoEntity) getItems().get(materialPosition);
                View holderItemView = mHolder.itemView;
                if (holderItemView != null) {
                    holderItemView.setTag(R.id.tag_material_show_materialid, entity.getMaterialId());
                }

                // needsUnlock is evaluated at bind time, which is why login changes need a full
                // rebind to update lock icons.
                mHolder.bind(entity, selectedUI, needsUnlock(entity));
                loadPreview(mHolder.thumbView, entity, placeholderDrawable);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // 第一个位置为原图
            if (position == 0) {
                // onCreateViewHolder and onBindViewHolder branch on these same two values, so a
                // new type must be added in all three places.
                return 15;
            } else {
                return 3;
            }
        }

        public void loadPreview(@NonNull ImageView imageView, @NonNull MaterialEntity entity, @Nullable Drawable placeholder) {
            // Offline templates load a local thumbnail path; online ones with a preview URL load
            // it with WebP-aware rounding; online ones without a URL only show the placeholder.
            if (!entity.isOnline()) {
                GlideRequestsFactory.with(MagicPhotoFragment.this)
                        .load(entity.getThumbnailPath())
                        .placeholder(placeholderDrawable)
                        .error(placeholderDrawable)
                        .into(imageView);
            } else if (!TextUtils.isEmpty(entity.getPreviewUrl())) {
                RequestOptions requestOptions = new RequestOptions()
                        .optionalTransform(WebpDrawable.class, new WebpDrawableTransformation(new FitCenter()))
                        .transforms(new CenterCrop(), new RoundedCorners(cornerRadiusPx));

                GlideRequestsFactory.with(MagicPhotoFragment.this)
                        .load(entity.getPreviewUrl())
                        .placeholder(placeholderDrawable)
                        .apply(requestOptions)
                        .error(placeholderDrawable)
                        .into(imageView);
                //记录预览图地址
                imageView.setTag(com.renvozo.framework.R.id.tag_material_preview_url, entity.getPreviewUrl());
            } else {
                imageView.setImageDrawable(placeholderDrawable);
            }
        }

        /**
         * Returns whether the tap should proceed to selection and download. The original photo
         * selects itself, notifies a null entity if a listener is set, and returns false;
         * positions outside the list return true with no effect.
         */
        public boolean handleItemClick(int position) {
            if (getItemViewType(position) == 15) {
                if (getSelectedPosition() != position) {
                    selectPosition(position, true);
                }

                if (selectedListener != null) {
                    EventReporter.onEvent("mh_automodetemplate_try",
                            "\u6a21\u677f\u7d20\u6750",
                            "\u539f\u56fe");
                    notifyMaterialApplied(null);
                }
                return false;
            }

            int materialPosition = position - getMaterialStart();
            if (materialPosition < 0 || materialPosition >= getItems().size()) {
                return true;
            }

            MagicPhotoEntity object = (MagicPhotoEntity) panelAnimator.materialAdapter.getItems().get(materialPosition);
            if (object != null) {
                // Clears the new flag in memory and redraws the row so its badge disappears at
                // once.
                if (object.isMelteNorNew()) {
                    object.setMelteNorNew(false);
                    refreshItem(position);
                }

                selectedMaterialId = object.getMaterialId();

                // A failed version check returns true, the same as the success path, so the caller
                // still proceeds.
                if (!UpdateVersionDialogManager.checkVersionRange(object)) {
                    //需要更新
                    return true;
                }

                // Usage is recorded before the unlock check, so locked templates are counted too.
                handleMaterialUsage(object, true);

                if (needsUnlock(object)) {
                    //需要解锁
                    showUnlockView(object);
                    // Blocks selection and download while the unlock overlay is up;
                    // onUnlockClicked or a login event resumes it.
                    return false;
                }

                // Music download starts here for taps, so by the time the template is applied its
                // music may already be in progress.
                if (!object.isMusicDownloaded()) {
                    downloadMusic(object, position);
                }
            }

            return true;
        }
    }

    private static class MaterialViewHolder extends SelectableViewHolder {
        public View selectedView;
        public ImageView thumbView;
        public MaterialProgressBar progressBar;
        public View downloadAvailableView;
        public ImageView topRightIcon;
        public View newBadge;
        SiblingViewAnimator progressWrapper;

        MaterialViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
            selectedView = itemView.findViewById(R.id.view_selected);
            thumbView = (ImageView) itemView.findViewById(R.id.iv_main);
            progressBar = (MaterialProgressBar) itemView.findViewById(R.id.download_progress_view);
            downloadAvailableView = itemView.findViewById(R.id.iv_download_available);
            topRightIcon = (ImageView) itemView.findViewById(R.id.iv_top_right);
            newBadge = itemView.findViewById(R.id.v_new);

            // bind passes showOnly either null or one of these two wrapped views to switch between
            // download indicator and progress bar.
            progressWrapper = (SiblingViewAnimator) new SiblingViewAnimator(toString())
                    .wrapUi(R.id.iv_download_available, downloadAvailableView)
                    .wrapUi(R.id.download_progress_view, this.progressBar);
        }

        private void updateBadges(MagicPhotoEntity magicPhotoEntity, boolean unlockNeeded) {
            // Hidden first so a recycled holder never keeps a stale new badge.
            newBadge.setVisibility(View.GONE);
            // The lock icon takes priority; type-based badges are shown only for templates that
            // need no unlock.
            if (unlockNeeded) {
                topRightIcon.setImageResource(R.drawable.meitu_material_ic_lock_white);
                topRightIcon.setVisibility(View.VISIBLE);
            } else {
                topRightIcon.setVisibility(View.GONE);

                // Types 0 and 1 share the new-badge rule, type 2 shows the time icon, and any
                // other type shows neither.
                switch (magicPhotoEntity.getMaterialType()) {
                    case 0:
                        //fall through
                    case 1:
                        if (magicPhotoEntity.isOnline() && magicPhotoEntity.isMelteNorNew()) {
                            newBadge.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        topRightIcon.setVisibility(View.VISIBLE);
                        topRightIcon.setImageResource(R.drawable.meitu_material_ic_time_white);
                        break;
                }
            }
        }

        private static void refreshMusicDownload(MagicPhotoEntity magicPhotoEntity) {
            // Marks the material id as used in MaterialDataControl.
            MaterialDataControl.markMaterialUsed(magicPhotoEntity.getMaterialId());
        }

        public void bind(MagicPhotoEntity magicPhotoEntity, boolean selected, boolean unlockNeeded) {
            selectedView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            updateBadges(magicPhotoEntity, unlockNeeded);

            // Offline or fully downloaded templates show neither download indicator nor progress.
            if (!magicPhotoEntity.isOnline() || isMaterialDownloaded(magicPhotoEntity)) {
                progressWrapper.showOnly(null);
            } else {
                // Statuses -1, 0 and 3 show the download indicator and 1 shows progress; any other
                // value leaves the wrapper as it was.
                switch (magicPhotoEntity.getDownloadStatus()) {
                    case -1:
                        // fall through
                    case 0:
                        // fall through
                    case 3:
                        downloadAvailableView.setBackgroundResource(R.drawable.meitu_velnedor__ic_download_no_bg);
                        progressWrapper.showOnly(downloadAvailableView);
                        break;
                    case 1:
                        progressBar.setProgress(magicPhotoEntity.getDownloadProgress());
                        progressWrapper.showOnly(progressBar);
                        if (magicPhotoEntity.getMaterialType() == 0) {
                            // Only type-0 templates whose status is still 1 at exactly 100
                            // progress mark usage, off the main thread; each rebind at that state
                            // posts the task again.
                            if(magicPhotoEntity.getDownloadProgress() == 100){
                                //下载完成后在后台线程处理
                                BackgroundExecutor.execute(()->{
                                    refreshMusicDownload(magicPhotoEntity);
                                });
                            }
                        }
                        break;
                }
            }
        }
    }
}
