/*
 * Shows a horizontal strip of photo templates, with an original-image item first, and turns a tap
 * into a "try" of the chosen template once its material and music are ready. A tap goes from the
 * adapter's click listener into onItemClicked. That step may open a lazily inflated unlock panel
 * for login-gated templates or start a music fetch. Selection then reaches applyNewMaterial, which
 * either calls tryMaterial at once or parks the entity in pendingEntity until the music view model
 * reports on that music id. Login state, the entity behind the unlock panel and the last clicked
 * position are fragment fields shared by clicks, resume and account events. External open requests
 * in canHandleMaterials reuse the same click path.
 */
package video.template;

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
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialDownloadController;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.meitupic.modularembellish.IMGMagicPhotoActivity;
import dorroria.ItemSpacingDecoration;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.music.MusicSelectViewModel;
import com.renvozo.pug.core.PugLog;
import com.renvozo.videoedit.R;

import app.selector.data.SelectableViewHolder;
import view.anim.SiblingViewAnimator;
import app.async.BackgroundExecutor;
import clickutil.RapidActionGuard;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import app.material.dialog.UpdateVersionDialogManager;
import display.DensityUtils;
import frame.GlideRequestsFactory;
import bm.MaterialClickListener;
import app.login2.LoginLauncher;
import app.material.MaterialDataControl;
import utils.NetworkUtils;
import recycler.RecyclerViewUtils;
import toast.ToastUtil;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

public class VideoTemplateSelectorFragment extends BaseMaterialFragment implements View.OnClickListener {

    /**
     * tryMaterial invokes this after hiding the host's loading indicator, and only when a listener
     * has been set.
     */
    public interface OnTryListener {
        /**
         * @param entity 原图为空，其它为指定的照片模版素材
         */
        void onTry(@Nullable MagicPhotoEntity entity);
    }

    private static final String TAG = "VideoTemplateSelectorFragment";
    /**
     * Obtained in onCreate; it tracks music downloads by integer music id, and its statusLiveData
     * drives onMusicStatusChanged.
     */
    private MusicSelectViewModel viewModel;

    private ImageView previewImage;
    private ImageView lockIcon;
    /**
     * Gradient overlay on the unlock preview; showUnlockView makes it fade from the template
     * colour to the same colour with zero alpha.
     */
    private RoundGradientBackground previewShader;
    /**
     * Built once in onCreate with rounded corners, then used as placeholder and error image for
     * every thumbnail.
     */
    private Drawable placeholderDrawable;
    /**
     * Template waiting for its music; set only when the music is still downloading and the host is
     * the magic photo activity, and cleared by every tryMaterial call.
     */
    @Nullable
    private MagicPhotoEntity pendingEntity;

    /**
     * Null until onViewCreated looks it up in the host activity; if it is a ViewStub,
     * showUnlockView replaces this field with the inflated panel on first use.
     */
    private View loginView;
    private TextView downloadButton;
    /**
     * Template behind the currently shown unlock panel; the download button and a later login
     * event both act on it.
     */
    private MagicPhotoEntity unlockEntity;

    /**
     * 4 dp converted to pixels, shared by the rounded-corner transforms of the unlock preview and
     * the thumbnails.
     */
    final int cornerRadius = DensityUtils.dpToPx(4.f);

    /**
     * First id from the last canHandleMaterials request, or 0 when none was given.
     */
    private long pendingMaterialId = 0;
    /**
     * Read at construction and in every onResume, and set true by login account events;
     * needsUnlock depends on it.
     */
    private boolean loggedIn;
    @Nullable
    private OnTryListener onTryListener;
    /**
     * Adapter position recorded by the click listener before onItemClicked runs;
     * downloadMusicIfNeeded rebinds this row when a download cannot start.
     */
    private int clickedPosition;
    /**
     * Id of the last clicked template; tryMaterial reports a try event only for an entity with
     * this id.
     */
    private long selectedMaterialId;

    public VideoTemplateSelectorFragment() {
        // Read here so needsUnlock already has a value for binds that happen before the first
        // onResume.
        loggedIn = AccountLoginHelper.isAccountEnabled();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getHostActivity();
        if (activity != null) {
            // The unlock panel belongs to the activity's layout, not to this fragment's view, so
            // it is looked up through the host.
            loginView = activity.findViewById(R.id.login_view);
        }
    }

    public static VideoTemplateSelectorFragment newInstance() {
        VideoTemplateSelectorFragment fragment = new VideoTemplateSelectorFragment();
        Bundle bundle = new Bundle();
        // Arguments turn off the sub-category list UI and bind this fragment to the magic photo
        // sub-module.
        bundle.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        bundle.putLong("long_arg_key_involved_sub_module", SubModule.MAGIC_PHOTO.getSubModuleId());
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sets up the horizontal template strip and publishes it as panelAnimator.materialRecycler,
     * which the click listener, canHandleMaterials and the adapter code read later.
     */
    private void initRecyclerView(View root) {
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.rv_template);
        recyclerView.addItemDecoration(new ItemSpacingDecoration(0, 4));
        panelAnimator.materialRecycler = recyclerView;
        recyclerView.setItemViewCacheSize(1);
        // With change animations off, notifyItemChanged during download progress rebinds the row
        // in place instead of cross-fading it.
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
            animator.setSupportsChangeAnimations(false);
        }
        MTLinearLayoutManager manager = new MTLinearLayoutManager(getHostActivity());
        manager.setOrientation(RecyclerView.HORIZONTAL);
        manager.setSmoothScrollTime(500.0F);
        recyclerView.setLayoutManager(manager);
        // The scroll listener is the same object that onCreate keys to this category and
        // onCategoryDataChanged fills with materials.
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    @Nullable
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> list, int selectPosition) {
        return new SubCategoryListAdapter(list, selectPosition);
    }

    /**
     * Download status value 2 is the only value treated as finished, here and in onItemSelected.
     */
    private static boolean isDownloaded(MagicPhotoEntity entity) {
        return entity.getDownloadStatus() == 2;
    }

    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        // Routes material application from the base classes into applyNewMaterial; any entity that
        // is not a MagicPhotoEntity is refused with false.
        return new DefaultMaterialFilter() {

            @Override
            public boolean applyMaterial(MaterialEntity materialEntity) {
                return materialEntity instanceof MagicPhotoEntity &&
                        applyNewMaterial(((MagicPhotoEntity) materialEntity), false);
            }
        };
    }

    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        // Every material id maps to one fixed sub-category id, and the default comes from the
        // magic photo category.
        return new MaterialSelectorBase(this) {
            @Override
            public long getDefaultSubCategoryId() {
                return Category.MAGIC_PHOTO.getDefaultSubCategoryId();
            }

            @Override
            public long findSubCategoryIdFor(long materialId) {
                return 101800190000L;
            }
        };
    }

    private void refreshItem(int pos) {
        // Positions outside the adapter range are ignored, so callers may pass -1 or a stale
        // clickedPosition without a crash.
        if (panelAnimator.materialAdapter != null && pos >= 0 && pos < panelAnimator.materialAdapter.getItemCount()) {
            panelAnimator.materialAdapter.notifyItemChanged(pos);
        }
    }

    /**
     * Clears pendingEntity first, so a later music status event cannot try the same template a
     * second time. It always returns true, and applyNewMaterial passes that on. A null entity (the
     * original image) skips the event. So does an entity whose id differs from the last clicked
     * one, which keeps such applies out of the try statistics.
     */
    private boolean tryMaterial(MagicPhotoEntity entity) {
        pendingEntity = null;
        if (onTryListener != null) {
            Context context = getContext();
            if (context instanceof IMGMagicPhotoActivity) {
                ((IMGMagicPhotoActivity) context).hideLoading();
            }
            onTryListener.onTry(entity);
        }
        if(entity!=null&&selectedMaterialId==entity.getMaterialId()){
            EventReporter.onEvent("mh_automodetemplate_try","模板素材",String.valueOf(entity.getMaterialId()));
        }
        return true;
    }

    /**
     * Records usage, then returns true on both paths. If the music is not downloaded but is
     * downloading, and the host is the magic photo activity, it shows loading and parks the entity
     * for onMusicStatusChanged. In every other case, including music that is missing but not
     * downloading, it tries at once. Example: music 7 in progress with another host activity falls
     * through to tryMaterial.
     */
    public boolean applyNewMaterial(MagicPhotoEntity entity, boolean notifyPreview) {
        handleMaterialUsage(entity, false);
        PugLog.recordLevel1Format(TAG,
                "SAM applyNewMaterial isMusicDownloaded %b  ", entity.isMusicDownloaded());

        if (!entity.isMusicDownloaded()) {
            PugLog.recordLevel1Format(TAG,
                    "SAM applyNewMaterial isMusic isDownloading %b  ", viewModel.isDownloading(entity
                            .getMusicId().intValue()));
            if (viewModel.isDownloading(entity.getMusicId().intValue())) {
                Context context = getContext();
                if (context instanceof IMGMagicPhotoActivity) {
                    ((IMGMagicPhotoActivity) context).showLoading();
                    pendingEntity = entity;
                    return true;
                }
            }
        }
        return tryMaterial(entity);
    }

    private void handleUnlock() {
        if (unlockEntity == null) {
            return;
        }
        // Logged before the network check, so a tap that fails for lack of network is still
        // counted.
        EventReporter.onEvent("mh_templateunlock_ok","模板素材",String.valueOf(unlockEntity.getMaterialId()));
        FragmentActivity activity = getHostActivity();
        // Without a host or network a toast appears and the panel stays open with unlockEntity
        // kept, so the user can tap again.
        if (activity == null || !NetworkUtils.isAvailable(activity)) {
            ToastUtil.showResToast(R.string.feedback_error_network);
            return;
        }
        // A still-locked template goes to login, and the account event then downloads it because
        // unlockEntity is not cleared here. A template that is no longer locked downloads at once.
        // The panel hides on both paths.
        if (needsUnlock(unlockEntity)) {
            LoginLauncher.INSTANCE.startLogin(getHostActivity());
        } else {
            downloadMusicIfNeeded(unlockEntity);
        }
        loginView.setVisibility(View.GONE);
    }

    /**
     * Locked only when all four hold: login required, user logged out, status not 2, device
     * outside the GDPR region. Example: login required, logged out, status 1, outside GDPR gives
     * locked; the same entity with status 2 gives unlocked.
     */
    private boolean needsUnlock(MagicPhotoEntity entity) {
        return entity.getLogin() && !loggedIn && !isDownloaded(entity) && !GdprUtils.isInGdprRegion();
    }

    public void hideUnlockView() {
        // Clearing unlockEntity means a later login event downloads nothing for this template.
        unlockEntity = null;
        loginView.setVisibility(View.GONE);
    }

    /**
     * On first use the ViewStub is inflated, and child views, listeners and shader settings are
     * bound once; later calls reuse them and only recolour and reload the preview.
     */
    private void showUnlockView(MagicPhotoEntity entity) {
        if (loginView == null) {
            return;
        }
        unlockEntity = entity;
        EventReporter.onEvent("mh_templateunlock_show","模板素材",String.valueOf(entity.getMaterialId()), EventType.AUTO);
        if (loginView instanceof ViewStub) {
            loginView = ((ViewStub) loginView).inflate();
            loginView.setOnClickListener(this);
            loginView.findViewById(R.id.close_button).setOnClickListener(this);
            downloadButton = loginView.findViewById(R.id.download_button);
            loginView.findViewById(R.id.download_layout).setOnClickListener(this);
            previewImage = loginView.findViewById(R.id.preview);
            lockIcon = loginView.findViewById(R.id.iv_lock);
            previewShader = loginView.findViewById(R.id.preview_shader);
            previewShader.setRoundedCorners(false, false, true, true);
            previewShader.setHasBorder(false);
            previewShader.setCornerRadiusDp(4.f);
        }
        loginView.setVisibility(View.VISIBLE);
        // Black is used when the template has no colour string.
        int previewColor = Color.BLACK;
        String colorStr = entity.getColor();
        if (!TextUtils.isEmpty(colorStr)) {
            previewColor = Color.parseColor(colorStr);
        }
        Drawable previewDrawable = previewImage.getBackground();
        // The preview background is tinted only when the layout gave it a GradientDrawable.
        if (previewDrawable instanceof GradientDrawable) {
            GradientDrawable drawable = (GradientDrawable) previewDrawable;
            drawable.setColor(previewColor);
        }
        // The WebP transformation lets animated previews keep animating while being fitted; the
        // large preview URL wins and the plain preview URL is the fallback when it is empty.
        RequestOptions options = new RequestOptions()
                .optionalTransform(WebpDrawable.class,
                        new WebpDrawableTransformation(new FitCenter()));
        String largePreviewUrl = entity.getLargePreviewUrl();
        if(TextUtils.isEmpty(largePreviewUrl)){
            largePreviewUrl = entity.getPreviewUrl();
        }
        GlideRequestsFactory.with(this)
                .load(largePreviewUrl)
                .placeholder(R.drawable.meitu_camera__filter_default_icon)
                .error(R.drawable.meitu_camera__filter_default_icon)
                .apply(options)
                .transform(new CenterCrop(), new RoundedCorners(cornerRadius))
                .into(previewImage);

        PureColorItem colorItem = previewShader.getPureColorItem();
        colorItem.setSolidColor(previewColor);
        // Masking clears only alpha, so the gradient ends in the same RGB fully transparent; for
        // example 0xFF3366CC becomes 0x003366CC.
        int noOpacity = 0x00FFFFFF & previewColor;
        colorItem.setGradientColor(noOpacity);
        previewShader.setPureColorItem(colorItem);
        // Button text and lock icon share the template colour so the panel matches the preview.
        downloadButton.setTextColor(previewColor);
        lockIcon.setColorFilter(previewColor);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The placeholder comes from the application context, so it does not depend on the host
        // activity.
        placeholderDrawable = ContextCompat.getDrawable(BaseApplication.getApplication(),R.drawable.meitu_empty_photo);
        RoundedDrawable circle= (RoundedDrawable) RoundedDrawable.fromDrawable(placeholderDrawable);
        if(circle!=null){
            // Corner radius is one twentieth of the intrinsic width; a 200 px wide drawable gets
            // 10 px corners.
            circle.setCornerRadius(circle.getIntrinsicWidth()/20);
            placeholderDrawable =circle;
        }
        panelAnimator.enabled = true;
        // Keys the scroll listener to the magic photo category, the same key onCategoryDataChanged
        // uses when it supplies materials.
        scrollListener.setCurrentTab(Category.MAGIC_PHOTO.getCategoryId());
        viewModel = ViewModelProviders.of(this).get(MusicSelectViewModel.class);
        viewModel.refresh();
        // Observation is tied to this fragment's lifecycle, so status events reach
        // onMusicStatusChanged only while the fragment is active.
        viewModel.statusLiveData.observe(this, bMusicEvent -> onMusicStatusChanged(bMusicEvent));
    }

    private void downloadMusic(MagicPhotoEntity entity, int pos) {
            // Passes the integer music id to the view model's selectMusic; only the entity is used
            // here.
            viewModel.selectMusic(entity.getMusicId().intValue());
    }

    /**
     * Null input is a no-op, as when a login event arrives with no unlock pending. Missing music
     * is requested first. Then the download controller is asked to fetch the template with the
     * panel animator's callback. If checkAndDownload returns false, status is reset to 0 and the
     * clicked row rebinds; bind then shows the download-available icon, since the entity is
     * online, not status 2 and not status 1.
     */
    private void downloadMusicIfNeeded(MagicPhotoEntity entity) {
        if (entity == null) {
            return;
        }
        if (!entity.isMusicDownloaded()) {
            downloadMusic(entity, clickedPosition);
        }
        MaterialDownloadController controller = getDownloadController();
        if (controller != null
                && !controller.checkAndDownload(getHostActivity(), entity, panelAnimator.callback)) {
            entity.setDownloadStatus(0);
            refreshItem(clickedPosition);
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_template_selector, container, false);
        // The recycler is configured before the view is returned, so it is ready before
        // onViewCreated runs.
        initRecyclerView(view);
        return view;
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
            case 4:
                loggedIn = true;
                downloadMusicIfNeeded(unlockEntity);
                if (unlockEntity != null) {
                    EventReporter.onEvent("mh_automodetemplate_unlock","模板素材",String.valueOf(unlockEntity.getMaterialId()));
                }
                unlockEntity = null;
                panelAnimator.materialAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any view is checked.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        // The close button and a tap on the panel itself both dismiss it and drop the pending
        // unlock; only the download area proceeds to handleUnlock.
        if (v.getId() == R.id.close_button) {
            hideUnlockView();
        } else if (v.getId() == R.id.download_layout) {
            handleUnlock();
        } else if (v == loginView) {
            hideUnlockView();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Login may have changed while the fragment was paused, so the flag is refreshed before
        // the next bind reads it.
        loggedIn = AccountLoginHelper.isAccountEnabled();
    }

    @Override
    public boolean onCategoryDataChanged(boolean isSubSelected, long selectedSubCategoryId, List<SubCategoryEntity> entityList) {
        // The base result is returned unchanged; the loop only feeds the scroll listener and skips
        // a null list or null entries.
        boolean hasData = super.onCategoryDataChanged(isSubSelected, selectedSubCategoryId, entityList);
        if (entityList != null) {
            for (SubCategoryEntity entity : entityList) {
                // Only the first MAGIC_PHOTO sub-category feeds the scroll listener.
                if (entity != null && entity.getCategoryId() == Category.MAGIC_PHOTO.getCategoryId()) {
                    List<MaterialEntity> list = entity.getMaterials();
                    scrollListener.putMaterials(entity.getCategoryId(), list);
                    break;
                }
            }
        }
        return hasData;
    }

    /**
     * Holder for the leading original-image item; only its container size reacts to selection.
     */
    private static class OriginalViewHolder extends SelectableViewHolder {

        public View container;

        public OriginalViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
            container = itemView.findViewById(R.id.layout_original_container);
        }

        public void updateLayoutSize(boolean selected) {
            ViewGroup.LayoutParams params = container.getLayoutParams();
            // 66x88 dp normally and 72x96 dp when selected, a 3:4 box in both cases.
            float width = 66;
            float height = 88;
            if (selected) {
                width = 72;
                height = 96;
            }
            params.width = DensityUtils.dpToPx(width);
            params.height = DensityUtils.dpToPx(height);
            container.setLayoutParams(params);
        }
    }

    private static class MaterialViewHolder extends SelectableViewHolder {

        private TextView titleView;
        private View imageContainer;
        private ImageView thumbnailView;
        private View downloadItemBackground;
        private MaterialProgressBar progressBar;
        private View downloadAvailableView;
        private ImageView topRightIcon;
        private View newBadge;
        /**
         * bind uses it to choose which of the two wrapped views, the download-available icon or
         * the progress bar, is visible, passing null when neither applies.
         */
        SiblingViewAnimator downloadStateWrapper;

        MaterialViewHolder(View view, View.OnClickListener listener) {
            super(view, listener);
            titleView = view.findViewById(R.id.tv_template_title);
            imageContainer = view.findViewById(R.id.layout_template_img_container);
            thumbnailView = (ImageView) view.findViewById(R.id.iv_main);
            downloadItemBackground = view.findViewById(R.id.download_item_bg);
            progressBar = (MaterialProgressBar) view.findViewById(R.id.download_progress_view);
            downloadAvailableView = view.findViewById(R.id.iv_download_available);
            topRightIcon = view.findViewById(R.id.iv_top_right);
            newBadge = view.findViewById(R.id.v_new);

            // Both wrapped views are registered under their layout ids, and the holder's
            // toString() names the animator.
            downloadStateWrapper = (SiblingViewAnimator) new SiblingViewAnimator(toString())
                    .wrapUi(R.id.iv_download_available, downloadAvailableView)
                    .wrapUi(R.id.download_progress_view, progressBar);
        }

        /**
         * The new badge is hidden first, so a recycled holder never keeps a stale one. A lock wins
         * over everything. Otherwise types 0 and 1 get the new badge when online and flagged new,
         * type 2 gets the timer icon, and other types show neither.
         */
        private void updateBadge(MagicPhotoEntity entity, boolean needsUnlock) {
            newBadge.setVisibility(View.GONE);
            if (needsUnlock) {
                topRightIcon.setImageResource(R.drawable.meitu_material_ic_lock_white);
                topRightIcon.setVisibility(View.VISIBLE);
                return;
            }
            topRightIcon.setVisibility(View.GONE);
            final int materialType = entity.getMaterialType();
            switch (materialType) {
                case 0:
                case 1:
                    if (entity.isOnline() && entity.isMelteNorNew()) {
                        newBadge.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    topRightIcon.setVisibility(View.VISIBLE);
                    topRightIcon.setImageResource(R.drawable.meitu_material_ic_time_white);
                    break;
            }
        }

        public void bind(final MagicPhotoEntity entity, boolean selected, boolean needsUnlock) {
            if (imageContainer != null) {
                ViewGroup.LayoutParams params = imageContainer.getLayoutParams();
                // The thumbnail box is 58 dp square, or 64 dp when selected; the null check allows
                // layouts without this container.
                float size = 58;
                if (selected) {
                    size = 64;
                }
                params.width = DensityUtils.dpToPx(size);
                params.height = DensityUtils.dpToPx(size);
                imageContainer.setLayoutParams(params);
            }

            titleView.setText(entity.getMaterialName());
            updateBadge(entity, needsUnlock);

            // Local or status 2 hides both download indicators; status 1 shows progress over the
            // item background; any other status shows the download-available icon.
            if (!entity.isOnline() || isDownloaded(entity)) {
                downloadStateWrapper.showOnly(null);
                downloadItemBackground.setVisibility(View.GONE);
            } else if (entity.getDownloadStatus() == 1) {
                progressBar.setProgress(entity.getDownloadProgress());
                downloadItemBackground.setVisibility(View.VISIBLE);
                downloadStateWrapper.showOnly(progressBar);
                // At 100 percent for type 0, markNotNew runs on a background executor rather than
                // the main thread.
                if (entity.getMaterialType() == 0 && entity.getDownloadProgress() == 100) {
                    BackgroundExecutor.execute(() -> markNotNew(entity));
                }
            } else {
                downloadItemBackground.setVisibility(View.GONE);
                downloadStateWrapper.showOnly(downloadAvailableView);
            }
        }

        private static void markNotNew(MagicPhotoEntity entity) {
            MaterialDataControl.markMaterialUsed(entity.getMaterialId());
        }
    }

    /**
     * Puts the original-image item at position 0 in front of the base adapter's materials, which
     * are indexed from getMaterialStart(); getItemCount adds one for that extra item.
     */
    private final class TemplateAdapter extends GroupedMaterialAdapter {

        //item的点击事件
        private ClickListener clickListener = new ClickListener() {
            @Override
            public boolean isClickEnabled(View view) {
                // The position is stored in the fragment before onItemClicked runs, so later
                // download code can refresh this row.
                clickedPosition = panelAnimator.materialRecycler.getChildAdapterPosition(view);
                Log.d(TAG, "preOnClick: " + clickedPosition);
                // The value from onItemClicked is returned as whether the click is enabled.
                return onItemClicked(clickedPosition);
            }

            @Override
            public void onItemSelected(View view, int pos, GroupedMaterialAdapter adapter, boolean justChecked) {
                // Applies a newly checked template at once only when it is local or already at
                // status 2.
                if (pos != 0) {//原图不走这
                    MagicPhotoEntity currentEntity = (MagicPhotoEntity) getMaterialSelector().getSelectedMaterial();
                    if (currentEntity != null) {
                        if (justChecked
                                && (!currentEntity.isOnline() || currentEntity.getDownloadStatus() == 2)) {
                            applyNewMaterial(currentEntity, true);
                        }
                    }
                }
            }
        };

        TemplateAdapter(SubCategoryEntity subCategory, int initSelectedPosition) {
            super(subCategory, initSelectedPosition);
        }

        // 15: original image item, 3: template material item
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 15;
            } else {
                return 3;
            }
        }

        @NonNull
        @Override
        public SelectableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            SelectableViewHolder viewHolder;
            if (viewType == 15) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.meitu_video_template__original_item_view, parent, false);
                viewHolder = new OriginalViewHolder(view, clickListener);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.meitu_video_template__material_item_view, parent, false);
                viewHolder = new MaterialViewHolder(view, this.clickListener);
            }
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            // One extra row for the original image at position 0.
            return super.getItemCount() + 1;
        }

        /**
         * Handles a click on the item at the given adapter position.
         */
        public boolean onItemClicked(int pos) {
            // Position 0 is selected here and tried with null; both the event and the try need a
            // listener.
            if (getItemViewType(pos) == 15) {
                if (getSelectedPosition() != pos) {
                    selectPosition(pos, true);
                }
                if (onTryListener != null) {
                    EventReporter.onEvent("mh_automodetemplate_try","模板素材","原图");
                    tryMaterial(null);
                }
                return false;// 原图不走目前的逻辑，走回调自己处理
            }

            // Maps an adapter position to a list index; if getMaterialStart() were 1, position 3
            // would be item 2. Out-of-range positions skip all work and return true.
            int materialPos = pos - getMaterialStart();
            if (materialPos >= 0 && materialPos < getItems().size()) {
                MagicPhotoEntity entity = (MagicPhotoEntity) panelAnimator.materialAdapter.getItems().get(materialPos);
                if (entity != null) {
                    // Clearing the new flag rebinds the row so its new badge disappears.
                    if (entity.isMelteNorNew()) {
                        entity.setMelteNorNew(false);
                        refreshItem(pos);
                    }
                selectedMaterialId = entity.getMaterialId();
                // When the version check fails, the click still returns true, but usage is not
                // recorded and nothing unlocks or downloads.
                if (!UpdateVersionDialogManager.checkVersionRange(entity)) {
                    //超出版本号
                    return true;
                }
                // Usage is recorded before the lock check, so locked templates are counted too.
                handleMaterialUsage(entity, true);
                // Locked templates open the panel and return false.
                if (needsUnlock(entity)) {
                    showUnlockView(entity);
                    return false;
                }
                if (!entity.isMusicDownloaded()) {
                    downloadMusic(entity, pos);
                }
                }
            }
            return true;
        }

        /**
         * Selection is recomputed from getSelectedPosition on every bind, so notifyItemChanged
         * alone is enough to resize items.
         */
        @Override
        public void onBindViewHolder(SelectableViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            if (holder.itemView != null) {
                // Each row is tagged with its position, and template rows also with the material
                // id.
                holder.itemView.setTag(position);
            }

            boolean selected = position == getSelectedPosition();
            if (getItemViewType(position) == 15) {
                OriginalViewHolder vh = (OriginalViewHolder) holder;
                vh.updateLayoutSize(selected);
            } else {
                MaterialViewHolder vh = (MaterialViewHolder) holder;
                int materialPos = position - getMaterialStart();
                MagicPhotoEntity entity = (MagicPhotoEntity) getItems().get(materialPos);
                if (vh.itemView != null) {
                    vh.itemView.setTag(R.id.tag_material_show_materialid, entity.getMaterialId());
                }
                vh.bind(entity, selected, needsUnlock(entity));
                loadThumbnail(vh.thumbnailView, entity, placeholderDrawable);
            }
        }

        /**
         * Local materials load from their thumbnail path. Online ones with a preview URL load with
         * WebP-aware fit, centre crop and rounded corners, and the view is tagged with that URL.
         * Online ones without a URL get the shared placeholder directly.
         */
        public void loadThumbnail(@NonNull ImageView target, @NonNull MaterialEntity materialEntity, @Nullable Drawable requestHolder) {
            if (!materialEntity.isOnline()) {
                GlideRequestsFactory.with(VideoTemplateSelectorFragment.this)
                        .load(materialEntity.getThumbnailPath())
                        .placeholder(placeholderDrawable)
                        .error(placeholderDrawable)
                        .into(target);
            } else if (!TextUtils.isEmpty(materialEntity.getPreviewUrl())) {
                RequestOptions options = new RequestOptions()
                        .optionalTransform(WebpDrawable.class,
                                new WebpDrawableTransformation(new FitCenter()))
                        .transforms(new CenterCrop(), new RoundedCorners(cornerRadius));
                GlideRequestsFactory.with(VideoTemplateSelectorFragment.this)
                        .load(materialEntity.getPreviewUrl())
                        .placeholder(placeholderDrawable)
                        .apply(options)
                        .error(placeholderDrawable)
                        .into(target);
                target.setTag(com.renvozo.framework.R.id.tag_material_preview_url, materialEntity.getPreviewUrl());
            } else {
                target.setImageDrawable(placeholderDrawable);
            }
        }
    }

    @Override
    @Nullable
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategoryEntity,
                                                int selectedPosition) {
        // The base constructor receives selectedPosition; the selectPosition(0, false) call that
        // follows sets the starting selection.
        TemplateAdapter adapter = new TemplateAdapter(subCategoryEntity, selectedPosition);
        adapter.selectPosition(0, false);  // 默认选中第一项：原图
        return adapter;
    }

    @Override
    public boolean canHandleMaterials(long subCategoryId, long[] materials) {
        // An external request to open materials. The base class gets the first chance. Otherwise
        // only the first id is used. It returns true when no id was given or no template adapter
        // exists yet, and false only when the adapter lacks the id. Example: request {55, 60} with
        // 55 at index 2 and material start 1 clicks and scrolls to position 3.
        if (super.canHandleMaterials(subCategoryId, materials)) {
            return true;
        }
        pendingMaterialId = materials != null && materials.length > 0 ? materials[0]
                : 0;
        if (pendingMaterialId == 0) {
            return true;
        }
        if (!(panelAnimator.materialAdapter instanceof TemplateAdapter)) {
            return true;
        }
        TemplateAdapter adapter = (TemplateAdapter) panelAnimator.materialAdapter;
        List items = adapter.getItems();
        MagicPhotoEntity target = null;
        int matchingPosition = -1;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof MagicPhotoEntity) {
                MagicPhotoEntity entity = (MagicPhotoEntity) item;
                if (entity.getMaterialId() == pendingMaterialId) {
                    target = entity;
                    matchingPosition = i + adapter.getMaterialStart();
                    break;
                }
            }
        }
        if (matchingPosition >= 0) {
            // onItemClicked returns false for the original image or a locked material. Only
            // otherwise, and only within the supported version range, is the download started here.
            if (adapter.onItemClicked(matchingPosition)
                    && UpdateVersionDialogManager.checkVersionRange(target)) {
                downloadMusicIfNeeded(target);
            }
            // The scroll happens even when the simulated click returned false, so a locked
            // template is brought into view behind its panel.
            RecyclerViewUtils.scrollToPosition(panelAnimator.materialRecycler.getLayoutManager(), panelAnimator.materialRecycler, matchingPosition);
            return true;
        }
        return false;
    }

    /**
     * Any status event for the pending template's music id tries it; the state value is only
     * logged. tryMaterial clears pendingEntity, so only the first matching event acts, and events
     * for other ids are ignored.
     */
    private void onMusicStatusChanged(MusicSelectViewModel.MusicStatusEvent musicEvent) {
        if (pendingEntity != null && musicEvent != null && pendingEntity.getMusicId().intValue() == musicEvent.materialId) {
            PugLog.recordLevel1Format(TAG,
                    "musicLiveData :musicId %d, status:%d ", musicEvent.materialId, musicEvent.state);
            tryMaterial(pendingEntity);
        }
    }

}
