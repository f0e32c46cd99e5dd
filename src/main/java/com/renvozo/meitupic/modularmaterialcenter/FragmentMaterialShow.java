/*
 * Drives one page of a material list: it shows the materials of one category or sub-category in a
 * RecyclerView, queues single and batch downloads through MaterialDownloadManager, and keeps the
 * action buttons and a download status bar in step with each material's download status. onCreate
 * reads the page settings from the activity intent and the fragment arguments and restores a
 * pending batch flag from a static map. onViewCreated builds the list and its adapter, and
 * bindItem later supplies the ModuleCatalog that fills it. Download progress arrives through
 * onEventMaterialEntityDownloadStatusChanged and onEventPageDownloadStatusChanged, which move the
 * downloadPending, downloadInProgress, batchFailed and downloadCancelled flags that most UI
 * methods read. For member-only topics a SequentialTaskFlow fetches the member status before a
 * batch download may start.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.account.UserMemberInfo;
import com.renvozo.account.VipStatusEvent;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.MatrixCallback;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.framework.share.ShareHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.ArtistAlbumBean;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.Module;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleEntry;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SpecialTopicEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.meltenor.core.downloadservice.DownloadQueue;
import com.renvozo.meitupic.meltenor.core.downloadservice.MaterialDownloadManager;
import com.renvozo.meitupic.meltenor.selector.TurnOnNotificationDialog;
import com.renvozo.meitupic.meltenor.selector.ViewStateCache;
import com.renvozo.meitupic.modularmaterialcenter.common.RecycleViewCacheFragment;
import com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.layoutmanager.StaggeredSpanSizeAbleGridLayoutManager;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.widget.loadMore.BaseLoadMoreRecyclerView;
import com.renvozo.mtxx.global.config.LocaleUtils;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.workflow.AbsTask;
import com.renvozo.util.workflow.SequentialTaskFlow;

import app.material.dialog.UpdateVersionDialogManager;
import app.material.MaterialDataControl;
import app.material.observer.PrefOption;
import app.material.unlock.MaterialAdsDialogFragment;
import app.webhandler.SchemeRouter;
import app.webhandler.CommandDispatcher;
import app.util3.AppTools;
import app.bridge.MelteNorLauncher;
import app.bridge.ModuleBridge;
import app.async.BackgroundExecutor;
import app.recycler2.TaskCallback;
import app.ui.handler.WeakFragmentHandler;
import material.config.TipsConfig;
import toast.ToastUtil;
import utils.NetworkUtils;
import display.DensityUtils;
import com.renvozo.debug.Logger;
import bo.MemberInfoTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import event.CategoryNewCountEvent;
import event.DownloadStatusEvent;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * This is the controller of one category (including sub-category) of materials under a module.
 */
public class FragmentMaterialShow extends BaseMaterialFragment
        implements MatrixCallback, MaterialPreviewDialog.DownloadListener2, View.OnClickListener {
    private static final String TAG = "FragmentMaterialShow";
    /**
     * Static, so it is shared by every instance in the process and outlives any one page. Keyed by
     * flagKey, it records whether a batch download is still pending; downloadMaterials stores
     * TRUE, and the finish, fail, cancel and nothing-left paths store FALSE. onCreate copies the
     * stored value into downloadPending, so a page rebuilt for the same typeId and subCategoryId
     * keeps showing the running batch.
     */
    private static HashMap<String, Boolean> downloadFlagMap = new HashMap<>();
    /**
     * Tag of the download button when at least one material can be downloaded.
     */
    private static String canDownloadTag = "can_download";
    /**
     * Set on a download button that has nothing downloadable; handleDownloadButtonClick ignores a
     * click unless the tag equals canDownloadTag, so this tag turns the button off while its text
     * stays the same.
     */
    private static String cannotDownloadTag = "can_not_download";
    /**
     * Argument key that newInstance writes and onCreate reads back.
     */
    private static String isFromArtistKey = "is_from_artist";
    /**
     * Static map of the accumulated scroll offset, keyed by flagKey plus subModuleId;
     * onDestroyView writes it for showType 1 and restoreScrollState reads it, so the floating
     * filter button comes back in the right state. With a null flagKey, string concatenation makes
     * the key start with "null".
     */
    private static final HashMap<String, Integer> scrollOffsetMap = new HashMap<>();
    /**
     * Receives message 3 from downloadMaterials and runs the delayed hideStatusRunnable; onDestroy
     * removes everything queued on it.
     */
    private Handler handler = new MaterialShowHandler(this);
    /**
     * Both slide animations are loaded the first time showStatusLayout needs them and then reused.
     */
    private Animation slideUpAnim = null;
    private Animation slideDownAnim = null;
    /**
     * One reusable instance; scheduleStatusUpdate removes it from the handler before posting it
     * again, so at most one delayed show or hide is waiting at any time.
     */
    private HideStatusRunnable hideStatusRunnable = new HideStatusRunnable();
    /**
     * The material category of this page.
     */
    private Category category;
    /**
     * onViewCreated sets an empty placeholder, and bindItem replaces it with the entry whose id
     * matches subModuleId. onFirstShow and downloadMaterials do nothing unless its getCategories()
     * is non-null.
     */
    private SubModuleEntity subModuleEntity;
    /**
     * Resolved from subModuleId in onCreate; it picks the list type, keys the non-wifi
     * confirmation preference and gives the special-topic id.
     */
    protected SubModule subModule;
    /**
     * Created in initRecyclerView before the adapter, because both adapter factories pass it to
     * the MaterialAdapter constructor.
     */
    private ScrollAwareAdapter.ItemActionListener itemActionListener;
    private MaterialAdapter materialAdapter;
    private MaterialTabPagerAdapter tabPagerAdapter;
    private WaitingDialog waitingDialog;
    /**
     * Set through onMaterialsSelected; updateActionButtons enables it when something is
     * downloadable and disables it otherwise.
     */
    private ActivityMaterialsView.RightNaviController materialsViewListener;
    /**
     * Supplied by the adapter; the filter scroll listener casts it to
     * StaggeredSpanSizeAbleGridLayoutManager to read the first visible positions of each span.
     */
    private RecyclerView.LayoutManager layoutManager;
    private View cancelButton;
    private TextView downloadingNumView;
    /**
     * Bar with the downloading count and the cancel button; showStatusLayout toggles it between
     * VISIBLE and INVISIBLE.
     */
    private View downloadStatusLayout;
    /**
     * Floating download button of the filter category; onScrolled shows it only after the list has
     * scrolled past statusHeight.
     */
    private RelativeLayout downloadStatusLayoutRl;
    /**
     * Bottom bar of member-only topics; onRefresh hides it and showMemberStatusLayout shows it.
     */
    private RelativeLayout memberDownloadStatusLayout;
    private BaseLoadMoreRecyclerView recyclerView;
    private UpdateVersionDialogManager updateDialogManager;
    /**
     * memberInfoTask and taskFlow are created once by showVipCheckDialog and reused on later
     * calls; onDestroy force-stops the flow.
     */
    private MemberInfoTask memberInfoTask;
    private SequentialTaskFlow taskFlow;
    private Button downloadStatusButton;
    private TextView unnetworkView;
    /**
     * Bound from the filter layout and then, for member-only topics, from the member layout, so
     * when both branches run the member bar's progress bar is the one used.
     */
    private ProgressBar downloadProgressBar;
    private Button memberDownloadButton;
    private View filterIndicator;
    private View bannerHeader;
    private FilterViewHolder filterViewHolder;
    private MaterialPreviewDialog previewDialog;
    /**
     * The initial -1 matches none of the cases in setLoadMoreState. The value is kept so
     * initRecyclerView can apply a state that was set before the list existed.
     */
    private int loadMoreState = -1;
    /**
     * Source from where enter Top Page. - Statistics.
     */
    private int enterFromStatistics = 65536;
    /**
     * Where this fragment was entered from; decides how the materials are shown.
     */
    private int showType;
    public String downloadDir = null;
    /**
     * -1 means unset for both ids; flagKey is built only when typeId is not -1, and subCategoryId
     * joins the key only when it is set too.
     */
    private long typeId = -1L;
    private long subCategoryId = -1L;
    /**
     * Kept so showBatchDownloadDialog can refuse to open a second dialog while this one is
     * showing.
     */
    private Dialog batchDownloadDialog;
    /**
     * True when typeId equals the SPECIAL_TOPIC category id; getModuleTopicId then uses the
     * sub-module's special-topic id instead of typeId.
     */
    private boolean isSpecialTopic;
    private UpdateVersionDialogManager versionDialogManager;
    /**
     * Read from the activity intent in onCreate; it selects the member-only layout, header,
     * adapter source and button texts.
     */
    private boolean isVipSpecialTopic = false;
    private int downloadCheckCount = 0;
    private int downloadRequestCount = 0;
    /**
     * Counters of the pending-batch check in bindAdapterData; that task's reset() zeroes them
     * before each traversal.
     */
    private int skippedCount = 0;
    private int totalCount = 0;
    /**
     * One list reused across collection events: onPageDownloadedEvent clears and refills it, and
     * the same instance may be handed on to the retry dialog and from there to downloadMaterials.
     */
    private final List<MaterialEntity> pendingEntities = new LinkedList<>();
    /**
     * Colors and texts below are loaded once in onCreate. The text on a button acts as its state:
     * handleDownloadButtonClick and onClick compare against these strings to pick an action.
     */
    private int canDownloadColor;
    private int applyBgColor;
    private int cannotDownloadColor;
    /**
     * 下载全部按钮正在下载
     */
    private int downloadingBgColor;
    /**
     * 下载全部按钮正在下载
     */
    private int downloadingBtnColor;
    private String downloadText;
    private String downloadingText;
    private String applyText;
    private String memberNoVipText;
    /**
     * Key used to indicate whether it's downloading when hide this fragment.
     * Constructor of this key: typeId [or typeId + subCategoryId] if typeId and subCategoryId exist.
     */
    private String flagKey;
    /**
     * Whether the adapter holds data whose new flags still need resetting.
     */
    private boolean hasData;
    /**
     * User has ever confirmed to download materials under none wifi network or not.
     */
    private boolean nonWifiConfirmed = false;
    /**
     * True from the start of downloadMaterials until the matching collection event is handled, or
     * until bindAdapterData finds that no batch is left to wait for; mirrored into downloadFlagMap
     * under flagKey.
     */
    private boolean downloadPending = false;
    /**
     * Whether a batch download of this page is running.
     */
    private boolean downloadInProgress = false;
    /**
     * Set by onCancelDownloadStart and cleared when a new batch starts or a collection event is
     * handled; while set, a failed batch does not offer the non-wifi retry dialog.
     */
    private boolean downloadCancelled;
    /**
     * Set by handleFirstShow when no data was bound yet; bindItem then calls onLoadEmpty once more
     * after binding and clears it.
     */
    private boolean needUpdateOnResume = false;
    /**
     * Set when showMemberStatusLayout runs before the member bar has been found; initRecyclerView
     * then shows the bar as soon as it binds it.
     */
    private boolean memberStatusPending = false;
    /**
     * True if shown from the artist tab.
     */
    private boolean isFromArtist = false;
    /**
     * Lets a downloaded filter material set its sub-category new flag only once per page;
     * member-only topics bypass this check.
     */
    private boolean categoryCountReported = false;
    /**
     * While true, updateDownloadingTips returns at once, so the failure text set by
     * onBatchDownloadResult or the cancel path is not overwritten by the downloading count.
     */
    private boolean batchFailed = false;
    /**
     * 会员状态 2：未开通 3：已开通
     */
    private int vipStatus = 2;
    /**
     * Records whether showVipCheckDialog came from a download click; the member-info callback then
     * starts the download for a member instead of only showing the member bar.
     */
    private boolean isLoginClick;
    /**
     * Computed in onViewCreated before initRecyclerView, because the item decoration built there
     * and the footer added in bindAdapterData both depend on it.
     */
    private boolean showMiniProgramEntry;
    /**
     * Sum of every dy seen by the filter scroll listener; compared with statusHeight to show or
     * hide the floating button.
     */
    private int scrollOffset = 0;
    private long subModuleId;
    /**
     * Last catalog passed to bindItem; bindAdapterData hands it to the adapter as its callback and
     * treats a SpecialTopicEntity as the banner source.
     */
    private ModuleCatalog moduleCatalog;
    /**
     * False for the FILTER sub-module and for member-only topics; scheduleStatusUpdate then only
     * cancels any delayed runnable and never shows the bar.
     */
    private boolean showStatusBar;

    /**
     * showType 2 gets the artist adapter; any other type gets the default adapter, and sticker and
     * magic-pen sub-modules get their own list background first. updateBackground runs right after
     * and may set the background again.
     */
    private MaterialAdapter createMaterialAdapter() {
        if (showType == 2) {
            return createArtistAdapter();
        } else {
            if (subModuleId == Category.STICKER.getSubModuleId() || subModuleId == Category.MAGIC_PEN.getSubModuleId()) {
                recyclerView.setBackgroundColor(getResources().getColor(R.color.meitu_material_center__module_sticker_material_bg));
            }
            return createDefaultAdapter();
        }
    }

    /**
     * Count the materials that can be downloaded.
     */
    private int countDownloadableMaterials() {
        // The LoadTask walks every material entity of the adapter. matches never returns true, so
        // the count in result does not depend on any early exit the adapter might take on a match.
        Integer integer = materialAdapter.executeTask(new ScrollAwareAdapter.LoadTask<Integer>() {
            @Override
            public void reset() {
                result = 0;
            }

            @Override
            public boolean matches(MaterialEntity materialEntity) {
                if (isDownloadableStrict(materialEntity)) {
                    result++;
                }
                return false;
            }

            @Override
            public Integer getResult() {
                return result;
            }
        });
        // executeTask can hand back null, which is read as zero downloadable materials.
        return integer == null ? 0 : integer;
    }

    /**
     * @return The number of downloading job.
     */
    private int getDownloadingCount() {
        // Number of jobs the download manager holds for this page's key from getModuleTopicId; it
        // stays 0 when the queue instance is not a MaterialDownloadManager.
        DownloadQueue<MaterialEntity> tmp = MaterialDownloadManager.getInstance();
        int downloadCnt = 0;
        if (tmp instanceof MaterialDownloadManager) {
            downloadCnt = ((MaterialDownloadManager) tmp).getReferenceCount(getModuleTopicId());
        }
        return downloadCnt;
    }

    /**
     * Stores the four values as fragment arguments. onCreate reads only typeId and the artist flag
     * from these arguments; the statistics value and show type are read from the activity intent
     * extras.
     */
    public static FragmentMaterialShow newInstance(long typeId, int enterFromValue, int enterFromShowType, boolean isFromArtist) {
        FragmentMaterialShow frag = new FragmentMaterialShow();
        Bundle bundle = new Bundle();
        bundle.putLong("typeId", typeId);
        bundle.putInt("key_enter_from_value_for_statistics", enterFromValue);
        bundle.putInt("key_enter_from_value_for_show_type", enterFromShowType);
        bundle.putBoolean(isFromArtistKey, isFromArtist);
        frag.setArguments(bundle);

        return frag;
    }

    /**
     * The FILTER category gets a data source grouped by sub-category, which also needs
     * subCategoryId; every other category gets an expandable source keyed by sub-module and type.
     * Special topics switch the adapter to topic mode on a white background.
     */
    private MaterialAdapter createDefaultAdapter() {
        MaterialDataSource dataSource;
        if (category == Category.FILTER) {
            dataSource = new SubCategoryMaterialGroups(
                    subModuleId,
                    typeId,
                    subCategoryId);
        } else {
            dataSource = new ExpandableMaterialData(subModuleId, typeId);
        }
        MaterialAdapter adapter = new MaterialAdapter(getActivity(), recyclerView, itemActionListener, isVipSpecialTopic, subModuleId);
        adapter.setDataSource(dataSource);
        if (isSpecialTopic) {
            recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
            adapter.setTopicMode(true);
        }
        return adapter;
    }

    /**
     * Key for the download manager's reference count and for matching event.collectionId. A
     * special topic uses the sub-module's special-topic id, or 0 when subModule is null; any other
     * page uses typeId.
     */
    private long getModuleTopicId() {
        long key;
        if (isSpecialTopic) {
            key = subModule == null ? 0 : subModule.getSubModuleSpecialTopicId();
        } else {
            key = typeId;
        }
        return key;
    }

    /**
     * Member-only topics use the expandable source with topic mode off; other artist pages use the
     * group source with topic mode on.
     */
    private MaterialAdapter createArtistAdapter() {
        MaterialAdapter adapter =
                new MaterialAdapter(getContext(), recyclerView, itemActionListener, isVipSpecialTopic, subModuleId);
        MaterialDataSource dataSource;
        if (isVipSpecialTopic) {
            adapter.setTopicMode(false);
            dataSource = new MaterialExpandableSource();
        } else {
            adapter.setTopicMode(true);
            dataSource = new MaterialGroupDataSource();
        }
        adapter.setDataSource(dataSource);
        return adapter;
    }

    /**
     * The button text picks the action. Download text works only with the canDownloadTag tag and
     * then starts a batch, directly or, for member-only topics, after the member check with
     * isLoginClick set. Apply text applies the selected sub-category's first material, and any
     * other text, such as the downloading text, does nothing.
     */
    private void handleDownloadButtonClick(Button button) {
        String text = button.getText().toString();
        if (text.equals(downloadText)) {
            String tag = (String) button.getTag();
            if (tag == null || !tag.equals(FragmentMaterialShow.canDownloadTag)) {
                return;
            }
            if (!isVipSpecialTopic) {
                onFirstShow();
            } else {
                showVipCheckDialog(true);
            }
        } else if (text.equals(applyText)) {
            if (isVipSpecialTopic) {
                EventReporter.onEvent("scb_material_use", "素材包ID", subCategoryId + "");
            }
            applyMaterial();
        }
    }

    /**
     * Find download status related views.
     */
    private void bindDownloadStatusViews(View root) {
        // These views belong to the download status bar driven by showStatusLayout and
        // updateDownloadStatus.
        downloadStatusLayout = root.findViewById(R.id.material_download_statu_layout);
        downloadingNumView = (TextView) root.findViewById(R.id.material_downloading_num);
        cancelButton = root.findViewById(R.id.material_cancel);
        cancelButton.setOnClickListener(new OnCancelDownloadClickListener());
    }

    /**
     * Initiate SubModuleEntity, this class include all MaterialEntity in every subCategory.
     */
    private void initSubModuleEntity() {
        // An empty placeholder, so refreshStatus does not force the disabled button state before
        // bindItem supplies the real entity.
        subModuleEntity = new SubModuleEntity();
    }


    /**
     * Returns without a header when there is no topic or no banner URL, and bindAdapterData checks
     * bannerHeader for null. The height is 0.37333333333333335 of the screen width plus a bottom
     * padding: on a 1080 px wide screen that is 403 px plus the padding.
     */
    private void addBannerHeader(@Nullable final SpecialTopicEntity special) {
        if (special == null || TextUtils.isEmpty(special.getBannerUrl())) {
            return;
        }

        bannerHeader = LayoutInflater.from(getContext()).inflate(
                R.layout.meitu_material_center__header_special, recyclerView, false);

        int mScreenWidth = DensityUtils.getScreenWidth();
        ViewGroup.LayoutParams layoutParams = bannerHeader.getLayoutParams();
        layoutParams.height = (int) (mScreenWidth * 0.37333333333333335) + getResources()
                .getDimensionPixelSize(R.dimen.meitu_material_center__banner_padding_bottom);
        bannerHeader.setLayoutParams(layoutParams);

        ImageView imgview_banner = (ImageView) bannerHeader.findViewById(R.id.imgview_banner);
        loadImageNoTransition(special.getBannerUrl(), imgview_banner, true);
        // Reported as an automatic event each time the banner header is built.
        EventReporter.onEvent("banner_show", "专题页顶部banner", special.getId() + "", EventType.AUTO);

    }

    /**
     * Initiate recyclerview, including its adapter and other setting for recyclerview.
     */
    private void initRecyclerView(View root) {
        // Views are bound before anything else, and the stored loadMoreState is applied again now
        // that the list exists.
        bindDownloadStatusViews(root);
        bindUnnetworkView(root);
        recyclerView = (BaseLoadMoreRecyclerView) getRecyclerView();
        setLoadMoreState(loadMoreState);
        // Only artist pages load more items; their activity serves as the load-more listener when
        // it implements TaskCallback, and every other page turns the load-more layout off.
        if (!isFromArtist) {
            recyclerView.setLoadMoreLayoutEnable(false);
        } else {
            FragmentActivity activity = getActivity();
            if (activity instanceof TaskCallback) {
                recyclerView.setLoadMoreListener((TaskCallback) activity);
            }
        }

        Resources resources = getActivity().getResources();
        int margin = resources.getDimensionPixelOffset(
                R.dimen.meitu_material_center__filter_material_batch_download_btn_margin);
        // Threshold for the floating filter button: screen width plus a margin, for example 1080 +
        // 30 = 1110 px, so the button shows only once scrollOffset exceeds 1110.
        int statusHeight = DensityUtils.getScreenWidth() + margin;
        // Cached list state is used only for showType 1 pages that are not artist pages, matching
        // what onDestroyView saves. Posting the restore makes it run after this method has set the
        // layout manager and the adapter below.
        if (showType == 1 && !isFromArtist) {
            final SparseArray array = ViewStateCache.states.get(flagKey + subModuleId);
            if (array != null) {
                recyclerView.post(() -> restoreScrollState(array, statusHeight));
            }
        }
        // Sticker and magic-pen categories take the else branch, with their own decoration and
        // side padding; every other category gets the material decoration and the optional filter
        // and member views.
        if (category.getCategoryId() != Category.STICKER.getCategoryId()
                && category.getCategoryId() != Category.MAGIC_PEN.getCategoryId()) {
            if (category.getCategoryId() == Category.FILTER.getCategoryId()) {
                filterIndicator = root.findViewById(R.id.filter_indicator);
                downloadStatusLayoutRl = (RelativeLayout) root.findViewById(R.id.download_status_rl);
                downloadProgressBar = (ProgressBar) root.findViewById(R.id.download_status_bar);
                downloadStatusButton = (Button) root.findViewById(R.id.download_status_btn);
                downloadStatusLayoutRl.setOnClickListener(this);
                recyclerView.setBackgroundColor(Color.WHITE);
                filterIndicator.setVisibility(View.VISIBLE);
                // The filter indicator shows only while the list rests at its very top: when
                // scrolling stops, the first child must sit at y 0 and the smallest first visible
                // position across spans must be 0. Any other scroll state hides it.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        switch (newState) {
                            case RecyclerView.SCROLL_STATE_IDLE:
                                if (FragmentMaterialShow.this.recyclerView.getChildCount() > 0) {
                                    View firstChildView = FragmentMaterialShow.this.recyclerView.getChildAt(0);
                                    float topY = firstChildView.getY();
                                    if (topY == 0) {
                                        if (layoutManager != null) {
                                            StaggeredSpanSizeAbleGridLayoutManager gridLayoutManager = (StaggeredSpanSizeAbleGridLayoutManager) layoutManager;
                                            int[] firstSpanPositions = gridLayoutManager.findFirstVisibleItemPositions
                                                    (null);
                                            if (firstSpanPositions != null && firstSpanPositions.length > 0) {
                                                // With first positions [0, 1] per span the minimum
                                                // is 0 and the indicator stays; with [4, 5] it is 4
                                                // and the indicator is hidden.
                                                int min = Integer.MAX_VALUE;
                                                for (int position : firstSpanPositions) {
                                                    if (position < min) {
                                                        min = position;
                                                    }
                                                }
                                                if (min == 0) {
                                                    filterIndicator.setVisibility(View.VISIBLE);
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                                filterIndicator.setVisibility(View.GONE);
                                break;
                            default:
                                filterIndicator.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // dy is signed, so scrolling back up lowers the sum; for example three
                        // scrolls of 500 px reach 1500 and show the button when statusHeight is
                        // 1110.
                        scrollOffset += dy;
                        if (scrollOffset > statusHeight) {
                            downloadStatusLayoutRl.setVisibility(View.VISIBLE);
                        } else {
                            downloadStatusLayoutRl.setVisibility(View.GONE);
                        }
                    }
                });
            }
            // Member-only topics bind the bottom member bar and its buttons, and both the bar and
            // the button listen for clicks through onClick.
            if (isVipSpecialTopic) {
                memberDownloadStatusLayout = (RelativeLayout) root.findViewById(R.id.member_download_status_rl);
                downloadProgressBar = (ProgressBar) root.findViewById(R.id.member_download_status_bar);

                // Shows the bar if showMemberStatusLayout was called before this view existed.
                if (memberStatusPending) {
                    memberStatusPending = false;
                    memberDownloadStatusLayout.setVisibility(View.VISIBLE);
                }

                int topBarAlpha = getResources().getDimensionPixelSize(R.dimen.top_bar_evaluation);
                memberDownloadStatusLayout.setElevation(topBarAlpha);

                memberDownloadButton = (Button) root.findViewById(R.id.member_download_status_btn);
                memberDownloadButton.setOnClickListener(this);
                root.findViewById(R.id.member_download_status_btn_rl).setOnClickListener(this);

                //添加底部底挡显示悬浮占位
                int padding = resources.getDimensionPixelOffset(R.dimen
                        .meitu_material_center__member_download_status_height);
                // Only the bottom padding changes; the left, top and right paddings are kept as
                // they are.
                recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(), recyclerView
                        .getPaddingRight(), padding);
            }
            // The decoration is told whether this is a member-only topic and whether the
            // mini-program footer is absent.
            recyclerView.addItemDecoration(new MaterialLayoutHelper.MaterialItemDecoration(isVipSpecialTopic,
                    !showMiniProgramEntry));
        } else {
            recyclerView.addItemDecoration(new MaterialLayoutHelper.StickerItemDecoration());
            //重新设置recyclerview的左右间距
            int padding = resources.getDimensionPixelSize(R.dimen
                    .meitu_material_center__sticker_border_padding) - resources.getDimensionPixelSize(
                    R.dimen.meitu_material_center__sticker_inner_padding);
            // The side padding is the border padding minus the inner item padding, for example 12
            // - 4 = 8 px on each side, with zero top and bottom.
            recyclerView.setPadding(padding, 0, padding, 0);
        }
        // Acts only while a batch is running: the status bar slides back in when scrolling stops
        // and slides out at once while dragging or settling. When showStatusBar is false these
        // calls do nothing.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!downloadInProgress) {
                    return;
                }
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        scheduleStatusUpdate(true, true, false);
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:

                        scheduleStatusUpdate(false, true, false);
                        break;

                    case RecyclerView.SCROLL_STATE_SETTLING:

                        scheduleStatusUpdate(false, true, false);
                        break;
                }
            }
        });
        recyclerView.setSelected(false);
        // Order matters: the listener must exist before the adapter is created, and the adapter
        // must exist before it supplies the layout manager.
        itemActionListener = new ItemActionHandler();
        materialAdapter = createMaterialAdapter();
        updateBackground();
        layoutManager = materialAdapter.createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(materialAdapter);
        recyclerView.setLoadCompleteTextResId(R.string.meitu_material_center__artist_load_more_complete);
        // Filter pages and member-only topics get a header whose buttons start a batch download or
        // apply the selected material; bindAdapterData binds the header to the selected
        // sub-category and adds it to the adapter.
        if (category == Category.FILTER || isVipSpecialTopic) {
            int xml;
            if (isVipSpecialTopic) {
                xml = R.layout.meitu_material_center__member_material_show_header;
            } else {
                xml = R.layout.meitu_material_center__filter_material_show_header;
            }
            View headView = LayoutInflater.from(getContext()).inflate(xml, recyclerView, false);
            filterViewHolder = new FilterViewHolder(getActivity(), headView,
                    new FilterViewHolder.FilterActionListener() {
                        @Override
                        public void onBatchDownload() {
                            onFirstShow();
                        }

                        @Override
                        public void onUse() {
                            applyMaterial();
                        }
                    }, isVipSpecialTopic);
        }
    }

    /**
     * Find original none network view part.
     */
    private void bindUnnetworkView(View root) {
        // Stays hidden until onRefresh shows it for an empty or failed load.
        unnetworkView = (TextView) root.findViewById(R.id.unnetwork);
        unnetworkView.setVisibility(View.GONE);
    }

    /**
     * Simply check if this material is downloadable.
     */
    private boolean isDownloadable(@NonNull MaterialEntity materialEntity) {
        // Accepts only status 0 or 3 with the app version inside the material's range; used by the
        // pending-batch check in bindAdapterData.
        if (materialEntity.getDownloadStatus() == 0
                || materialEntity.getDownloadStatus() == 3) {

            if (!UpdateVersionDialogManager.checkVersionRange(materialEntity)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check if material is downloadable strictly.
     */
    private boolean isDownloadableStrict(@NonNull MaterialEntity materialEntity) {
        // Like isDownloadable but also accepts status -1; used for counting downloadable materials
        // and for the button state.
        if (materialEntity.getDownloadStatus() == 0
                || materialEntity.getDownloadStatus() == 3
                || materialEntity.getDownloadStatus() == -1) {
            if (!UpdateVersionDialogManager.checkVersionRange(materialEntity)) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handle the click while dialog on show
     */
    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back pressed while the waiting dialog shows cancels it and finishes the whole activity.
        // Returning false leaves the key to the dialog's own handling as well.
        if (keyCode == KeyEvent.KEYCODE_BACK && waitingDialog.isShowing()) {
            try {
                waitingDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Activity activity = (getActivitySafe());
            if (activity != null) {
                activity.finish();
            }
        }
        return false;
    }

    /**
     * Restores the saved list hierarchy, then the saved scroll offset, and re-derives the floating
     * button from it against statusHeight. Any Throwable is logged so a bad cached state cannot
     * stop the page from opening.
     */
    private void restoreScrollState(SparseArray array, int statusHeight) {
        try {
            recyclerView.restoreHierarchyState(array);
            if (null != downloadStatusLayoutRl) {
                Integer offset = scrollOffsetMap.get(flagKey + subModuleId);
                if (null != offset) {
                    scrollOffset = offset;
                    if (scrollOffset > statusHeight) {
                        downloadStatusLayoutRl.setVisibility(View.VISIBLE);
                    } else {
                        downloadStatusLayoutRl.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Throwable t) {
            Logger.logError(TAG, t);
        }
    }

    /**
     * The view argument is unused; opening goes through ShareHelper with the current activity.
     */
    private void openMiniProgram(View view) {
        ShareHelper.openWeixinOfficialAccount(getActivity());
    }

    /**
     * reset the sub category new count in top
     */
    private void resetCategoryNewCount() {
        // Runs on BackgroundExecutor from handleFirstShow and clears the new count for this
        // category id.
        MaterialDataControl.resetCategoryNewCount(category.getCategoryId());
    }

    /**
     * Mark all the materials in this sub module not new.
     */
    private void markSubModuleNotNew() {
        // Each mark helper below passes one id to MaterialDataControl and runs on
        // BackgroundExecutor from handleFirstShow; this one is used for showType 2.
        MaterialDataControl.markMaterialsNotNew(subModuleId);
    }

    /**
     * Mark all the materials in this sub category not new.
     */
    private void markSubCategoryNotNew() {
        // Used for showType 0 when a sub-category id is set.
        MaterialDataControl.markMaterialsNotNew(subCategoryId);
    }

    /**
     * Used for showType 0 when no sub-category id is set.
     */
    private void markTypeNotNew() {
        MaterialDataControl.markMaterialsNotNew(typeId);
    }

    /**
     * Used for showType 1 pages that are not special topics and have a sub-category id.
     */
    private void markSubCategoryNotNewAlt() {
        MaterialDataControl.markMaterialsNotNew(subCategoryId);
    }

    /**
     * Used for showType 1 pages that are not special topics and have no sub-category id.
     */
    private void markTypeNotNewAlt() {
        MaterialDataControl.markMaterialsNotNew(typeId);
    }

    /**
     * Being static, the lambda in markNewMaterialsNotNew that calls it captures only the id array.
     */
    private static void markMaterialsNotNew(long[] materialIds) {
        MaterialDataControl.markMaterialsNotNew(materialIds);
    }

    /**
     * Show finished tips of batch download.
     */
    private void showDownloadFinished() {
        // Without a pending batch it only recounts the queue with threshold 5. Otherwise it shows
        // the finished text, hides cancel, clears the stored flag, shows the bar at once and then
        // schedules it to hide 1000 ms later; the first call also drops any delayed runnable
        // already queued.
        if (!downloadPending) {
            updateDownloadStatus(5);
            return;
        }
        downloadingNumView.setText(R.string.download_finished);
        if (cancelButton.getVisibility() != View.GONE) {
            cancelButton.setVisibility(View.GONE);
        }
        if (flagKey != null) {
            downloadFlagMap.put(flagKey, Boolean.FALSE);
        }
        scheduleStatusUpdate(true, true, false);
        scheduleStatusUpdate(false, true, true);
    }

    /**
     * Download fail tips of batch download.
     */
    private void onBatchDownloadResult(boolean hasNonWifiMaterial, @NonNull List<MaterialEntity> failures) {
        // The failure text carries the count, for example 3 failed materials give the batch-fail
        // string with 3. After a failure batchFailed freezes the tips text, and the non-wifi retry
        // dialog appears only for a running, uncancelled batch that had a wifi-flagged material
        // while the device is off wifi; member-only topics get a toast instead.
        int count = failures.size();
        if (count > 0) {
            downloadingNumView.setText(getString(R.string.meitu_material_center__batch_download_fail, count));
        } else {
            downloadingNumView.setText(R.string.download_finished);
        }
        if (cancelButton.getVisibility() != View.GONE) {
            cancelButton.setVisibility(View.GONE);
        }
        if (flagKey != null) {
            downloadFlagMap.put(flagKey, Boolean.FALSE);
        }
        scheduleStatusUpdate(true, true, false);
        scheduleStatusUpdate(false, true, true);
        if (count > 0) {
            batchFailed = true;
            boolean wifi = NetworkUtils.isWifi(BaseApplication.getApplication());
            if ((downloadPending || downloadInProgress) && hasNonWifiMaterial && !wifi && !downloadCancelled) {
                // alreadyFailed is true, so the dialog skips the network check and shows the
                // continue message; confirming queues just these failed entities again.
                showBatchDownloadDialog(true, false, failures);
            } else if (isVipSpecialTopic) {
                ToastUtil.showShortToast(getString(R.string.download_fail));
            }
        } else {
            batchFailed = false;
            showDownloadFinished();
        }
    }

    /**
     * Process {@link MaterialDownloadManager.CollectionCompleteEvent}
     * notification and update download status.
     */
    private void onPageDownloadedEvent(@NonNull MaterialDownloadManager.CollectionCompleteEvent event) {
        // Collects the entities of the finished collection whose status is 3 or 0.
        // hasNonWifiMaterial becomes true as soon as any entity's isWifi() returns true. For
        // example 5 entities with 2 at status 3 send a list of 2 to onBatchDownloadResult; none
        // send the page to showDownloadFinished.
        boolean hasNonWifiMaterial = false;
        batchFailed = false;
        pendingEntities.clear();
        for (MaterialEntity materialEntity : event.entities) {
            if (!hasNonWifiMaterial && materialEntity.isWifi()) {
                hasNonWifiMaterial = true;
            }
            if (materialEntity.getDownloadStatus() == 3
                    || materialEntity.getDownloadStatus() == 0) {
                pendingEntities.add(materialEntity);
            }
        }
        if (pendingEntities.size() > 0) {
            onBatchDownloadResult(hasNonWifiMaterial, pendingEntities);
        } else {
            showDownloadFinished();
        }
    }

    /**
     * Process when start to cancel all download tasks under this sub module.
     */
    private void onCancelDownloadStart() {
        // Flags are set before the cancel task runs, so later status events keep the tips text
        // frozen and no retry dialog is offered; the bar hides 1000 ms later.
        downloadCancelled = true;
        batchFailed = true;
        if (flagKey != null) {
            downloadFlagMap.put(flagKey, Boolean.FALSE);
        }
        if (cancelButton.getVisibility() != View.GONE) {
            cancelButton.setVisibility(View.GONE);
        }
        scheduleStatusUpdate(false, true, true);
    }

    /**
     * Update downloading progress tips.
     */
    private void updateDownloadingTips() {
        // A pending or running batch shows the live count from the download manager; a count of 0
        // leaves the previous text in place.
        if (batchFailed) {
            return;
        }
        if (!downloadPending && !downloadInProgress) {
            updateDownloadStatus(5);
        } else {
            int downloadCnt = getDownloadingCount();
            if (downloadCnt > 0) {
                downloadingNumView.setText(getString(R.string.meitu_material_center__batch_downloading_tips
                        , downloadCnt));
            }
        }
    }

    /**
     * Opened from onClick when the member button carries the no-member text.
     */
    private void openMemberCenter() {
        ModuleBridge.startMemberCenterActivity(getContext());
    }

    /**
     * Update downloading status in download progress tips immediately.
     *
     * @param status the number of queued downloads up to which the tips are hidden, unless a batch download is pending
     */
    private void updateDownloadStatus(int status) {
        // Shown when more jobs than status are queued for this page or a batch is pending. For
        // example with status 5, three queued jobs hide the bar and clear downloadInProgress,
        // while seven jobs show "7" with the cancel button; message 3 passes 0 so any single job
        // shows it.
        int downloadCnt = 0;
        DownloadQueue<MaterialEntity> tmp = MaterialDownloadManager.getInstance();
        if (tmp instanceof MaterialDownloadManager) {
            downloadCnt = ((MaterialDownloadManager) tmp).getReferenceCount(getModuleTopicId());
        }

        boolean needShowDownloading = downloadCnt > status || downloadPending;
        if (needShowDownloading) {
            downloadingNumView.setText(getString(R.string.meitu_material_center__batch_downloading_tips, downloadCnt));
            downloadInProgress = true;
            if (cancelButton.getVisibility() != View.VISIBLE) {
                cancelButton.setVisibility(View.VISIBLE);
            }
            scheduleStatusUpdate(true, false, false);
        } else {
            scheduleStatusUpdate(false, false, false);
            downloadInProgress = false;
        }
    }

    /**
     * Enabled or disable the buttons based on specified conditions.
     *
     * @param downloadable buttons will be disabled if no any thing is downloadable
     */
    private void updateActionButtons(boolean downloadable) {
        // Does nothing while the fragment has no activity. A downloadable page enables everything
        // and shows the download text with canDownloadTag; the member button does so only for
        // vipStatus 3 and otherwise shows the no-member text without setting a tag. A page with
        // nothing downloadable changes its buttons only when a filter or member header exists.
        if (getActivitySafe() == null) {
            return ;
        }
        boolean isAllLoaded = false;
        boolean isLoading = false;
        if (downloadable) {
            if (materialsViewListener != null) {
                materialsViewListener.setEnabled(true);
            }
            if (filterViewHolder != null) {
                filterViewHolder.updateActionButtons(true, downloadPending, false, false);
            }
            if (downloadStatusButton != null) {
                downloadStatusLayoutRl.setBackgroundColor(canDownloadColor);
                downloadStatusButton.setText(downloadText);
                downloadStatusButton.setTag(canDownloadTag);
                downloadProgressBar.setVisibility(View.GONE);
            }
            if (memberDownloadButton != null) {
                memberDownloadButton.setBackgroundColor(applyBgColor);
                if (vipStatus == 3) {
                    memberDownloadButton.setText(downloadText);
                    memberDownloadButton.setTag(canDownloadTag);
                } else {
                    memberDownloadButton.setText(memberNoVipText);
                }
                downloadProgressBar.setVisibility(View.GONE);
            }
        } else {
            if (materialsViewListener != null) {
                materialsViewListener.setEnabled(false);
            }
            if (filterViewHolder != null) {
                if (!downloadPending) {
                    // The selected sub-category decides the state: every material at status 2
                    // gives the apply state; every material at 1 or 2 gives the downloading state;
                    // anything else gives download text tagged cannotDownloadTag. isLoading is
                    // computed only when not every material is at status 2.
                    MaterialAdapter adapter = materialAdapter;
                    if (adapter != null) {
                        SubCategoryEntity subCategoryEntity = adapter.getSelectedSubCategory();
                        if (subCategoryEntity != null) {
                            isAllLoaded = isAllDownloaded(subCategoryEntity);
                            if (!isAllLoaded) {
                                isLoading = isAllDownloadingOrDownloaded(subCategoryEntity);
                            }
                        }

                        if (isAllLoaded) {
                            // Besides the apply label, this posts a DownloadStatusEvent and saves
                            // the sub-category as status 2 with progress 100, so the whole-package
                            // state persists.
                            EventBus.getDefault().post(new DownloadStatusEvent(subCategoryId, true));
                            subCategoryEntity.setDownloadStatus(2);
                            subCategoryEntity.setDownloadProgress(100);
                            MaterialDataControl.saveSubCategoryDownloadStatus(subCategoryEntity);
                            if (downloadStatusButton != null) {
                                downloadStatusLayoutRl.setBackgroundColor(canDownloadColor);
                                downloadStatusButton.setText(applyText);
                                downloadProgressBar.setVisibility(View.GONE);
                            }
                            if (memberDownloadButton != null) {
                                memberDownloadButton.setBackgroundColor(applyBgColor);
                                memberDownloadButton.setText(applyText);
                                downloadProgressBar.setVisibility(View.GONE);
                            }
                        } else {
                            if (downloadStatusButton != null) {
                                if (isLoading) {
                                    downloadStatusLayoutRl.setBackgroundColor(downloadingBgColor);
                                    downloadStatusButton.setText(downloadingText);
                                    downloadProgressBar.setVisibility(View.VISIBLE);
                                } else {
                                    downloadStatusLayoutRl.setBackgroundColor(cannotDownloadColor);
                                    downloadStatusButton.setText(downloadText);
                                    downloadStatusButton.setTag(cannotDownloadTag);
                                    downloadProgressBar.setVisibility(View.GONE);
                                }
                            }

                            if (memberDownloadButton != null) {
                                if (isLoading) {
                                    memberDownloadButton.setBackgroundColor(downloadingBtnColor);
                                    memberDownloadButton.setText(downloadingText);
                                    downloadProgressBar.setVisibility(View.VISIBLE);
                                } else {
                                    memberDownloadButton.setBackgroundColor(cannotDownloadColor);
                                    memberDownloadButton.setText(downloadText);
                                    memberDownloadButton.setTag(cannotDownloadTag);
                                    downloadProgressBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                } else {
                    // While a batch is pending the buttons always show the downloading look,
                    // whatever the materials' statuses.
                    if (downloadStatusButton != null) {
                        downloadStatusLayoutRl.setBackgroundColor(downloadingBgColor);
                        downloadStatusButton.setText(downloadingText);
                        downloadProgressBar.setVisibility(View.VISIBLE);

                    }
                    if (memberDownloadButton != null) {
                        memberDownloadButton.setBackgroundColor(downloadingBtnColor);
                        memberDownloadButton.setText(downloadingText);
                        downloadProgressBar.setVisibility(View.VISIBLE);
                    }
                }
                // The header gets the same flags, with both completion flags still false when a
                // batch is pending.
                filterViewHolder.updateActionButtons(false, downloadPending, isAllLoaded, isLoading);
            }
        }
    }

    /**
     * The pending runnable is always removed first, even when the bar is off for this page. cancel
     * true defers the change by 1000 ms through hideStatusRunnable; false applies it at once.
     */
    private void scheduleStatusUpdate(boolean show, boolean animation, boolean cancel) {
        handler.removeCallbacks(hideStatusRunnable);
        if (!showStatusBar) {
            return;
        }
        if (cancel) {
            hideStatusRunnable.visible = show;
            hideStatusRunnable.animate = animation;
            handler.postDelayed(hideStatusRunnable, 1000);
        } else {
            showStatusLayout(show, animation);
        }
    }

    /**
     * Hiding uses INVISIBLE, which keeps the bar's layout space, and each branch acts only when
     * the visibility actually changes, so an animation is not restarted on a bar already in that
     * state.
     */
    private void showStatusLayout(boolean show, boolean animation) {
        if (show) {
            if (downloadStatusLayout.getVisibility() != View.VISIBLE) {
                downloadStatusLayout.setVisibility(View.VISIBLE);
                if (animation) {
                    if (slideUpAnim == null) {
                        slideUpAnim = AnimationUtils.loadAnimation(BaseApplication
                                .getApplication(), R.anim.meitu_material_center__anim_setting_top_up);
                    }
                    downloadStatusLayout.startAnimation(slideUpAnim);
                }
            }
        } else {
            if (downloadStatusLayout.getVisibility() != View.INVISIBLE) {
                downloadStatusLayout.setVisibility(View.INVISIBLE);
                if (animation) {
                    if (slideDownAnim == null) {
                        slideDownAnim = AnimationUtils.loadAnimation(BaseApplication
                                .getApplication(), R.anim.meitu_material_center__anim_setting_bottom_out);
                    }
                    downloadStatusLayout.startAnimation(slideDownAnim);
                }
            }
        }
    }

    /**
     * Apply the data and update tab to the adapter.
     */
    private void bindAdapterData() {
        // Wires the catalog into the adapter and adds the footer, banner and filter header as they
        // apply. Then it records whether there is data for handleFirstShow, expands the list and
        // checks a pending batch. refreshStatus and updateDownloadStatus(5) run even when there is
        // no adapter.
        if (materialAdapter != null) {
            materialAdapter.setCallback(moduleCatalog);
            // The footer text is HTML, and 60 dp of bottom padding keeps the last items from
            // sitting under it.
            if (showMiniProgramEntry) {
                View footView = LayoutInflater.from(getContext()).inflate(R.layout
                                .meitu_material_center__filter_mini_program_layout,
                        recyclerView, false);
                if (footView instanceof TextView) {
                    ((TextView) footView).setText(Html.fromHtml(footView.getContext().getString(R.string
                            .meitu_material_center__mini_program_tips)));
                }
                footView.setOnClickListener(view -> openMiniProgram(view));
                materialAdapter.addFooterView(footView);
                recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView
                                .getPaddingTop(), recyclerView.getPaddingRight(),
                        DensityUtils.dpToPx(60.0F));
            }
            // A banner appears only on showType 2 pages that are not member-only and whose catalog
            // is a SpecialTopicEntity with a banner URL; a click reports the event and routes the
            // topic's scheme.
            if (showType == 2 && !isVipSpecialTopic) {
                if (moduleCatalog instanceof SpecialTopicEntity) {
                    final SpecialTopicEntity special = (SpecialTopicEntity) moduleCatalog;
                    addBannerHeader(special);
                    if (bannerHeader != null) {
                        materialAdapter.addHeaderView(bannerHeader);
                        bannerHeader.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EventReporter.onEvent("banner_click", "专题页顶部banner", special.getId() + "");
                                SchemeRouter.handleUrl(getActivity(), special.getScheme());
                            }
                        });
                    }
                }
            }
            if (filterViewHolder != null) {
                SubCategoryEntity subCategory = materialAdapter.getSelectedSubCategory();
                filterViewHolder.bind(subCategory);
                materialAdapter.addHeaderView(filterViewHolder.getItemView());
            }
            // hasData lets handleFirstShow clear new marks once, and also turns the tab's new
            // badge on or off.
            hasData = materialAdapter.isDataAvailable();
            if (tabPagerAdapter != null) {
                tabPagerAdapter.setTabNewVisible(this, hasData);
            }
            materialAdapter.notifyDataSetChanged();
            materialAdapter.expandAll();
            // An empty adapter is shown through the same empty view as a failed load.
            if (materialAdapter.getItemCount() <= 0) {
                onRefresh();
            }

            // A pending flag restored from downloadFlagMap is checked here. It is cleared when a
            // non-strict downloadable material is found, or when every material was skipped; it
            // stays only if nothing is downloadable and at least one material has status 1. For
            // example 4 materials with one at status 1 and three at status 2 give total 4 and
            // skipped 3, so the batch stays pending.
            if (downloadPending) {
                if (materialAdapter.executeTask(new ScrollAwareAdapter.LoadTask<Boolean>() {
                    @Override
                    public void reset() {
                        result = false;
                        totalCount = 0;
                        skippedCount = 0;
                    }

                    @Override
                    public boolean matches(MaterialEntity materialEntity) {
                        // totalCount and skippedCount are fields; reset() zeroes them before each
                        // traversal, so the skippedCount == totalCount test below compares the
                        // counts of this call only.
                        totalCount++;
                        if (isDownloadable(materialEntity)) {
                            if (!result) {
                                result = true;
                                return true;
                            }
                        } else if (materialEntity.getDownloadStatus() != 1) {
                            skippedCount++;
                        }
                        return false;
                    }

                    @Override
                    public Boolean getResult() {
                        return result;
                    }
                })) {
                    downloadPending = false;
                    if (flagKey != null) {
                        downloadFlagMap.put(flagKey, Boolean.FALSE);
                    }
                } else if (skippedCount == totalCount) {
                    //全部可下载已经下载过了
                    downloadPending = false;
                    if (flagKey != null) {
                        downloadFlagMap.put(flagKey, Boolean.FALSE);
                    }
                }
            }
        }
        refreshStatus();
        updateDownloadStatus(5);
    }

    /**
     * showType 2 always uses the special background and returns before the sticker check. showType
     * 1 uses it only for special topics, and sticker and magic-pen sub-modules then override any
     * earlier choice.
     */
    private void updateBackground() {
        switch (showType) {
            case 2:
                recyclerView.setBackgroundColor(getResources().getColor(R.color
                        .meitu_material_center__module_special_material_bg));
                return;
            case 1:
                if (isSpecialTopic) {
                    recyclerView.setBackgroundColor(getResources().getColor(R.color
                            .meitu_material_center__module_special_material_bg));
                }
                break;
        }
        if (subModuleId == Category.STICKER.getSubModuleId() || subModuleId == Category.MAGIC_PEN.getSubModuleId()) {
            recyclerView.setBackgroundColor(getResources().getColor(R.color.meitu_material_center__module_sticker_material_bg));
        }
    }

    /**
     * Process when the data has loaded, but not updated.
     */
    private void handleFirstShow() {
        // Runs only once data is bound and the category is known; otherwise it sets
        // needUpdateOnResume so bindItem runs it again. New marks are cleared in the background
        // per showType, except that a showType 1 special topic collects its new material ids from
        // the adapter on the calling thread first. Clearing hasData makes the work happen once per
        // bind.
        if (hasData && category != null) {
            BackgroundExecutor.execute(this::resetCategoryNewCount);
            switch (showType) {
                case 0:
                    if (subCategoryId != -1) {
                        BackgroundExecutor.execute(this::markSubCategoryNotNew);
                    } else {
                        BackgroundExecutor.execute(this::markTypeNotNew);
                    }
                    break;
                case 1:
                    if (typeId != Category.SPECIAL_TOPIC.getCategoryId()) {
                        if (subCategoryId != -1) {
                            BackgroundExecutor.execute(this::markSubCategoryNotNewAlt);
                        } else {
                            BackgroundExecutor.execute(this::markTypeNotNewAlt);
                        }
                    } else {
                        markNewMaterialsNotNew();
                    }
                    break;
                case 2:
                    BackgroundExecutor.execute(this::markSubModuleNotNew);
                    break;
            }
            hasData = false;
            if (null != tabPagerAdapter) {
                tabPagerAdapter.setTabNewVisible(this, false);
            }
            // Posted after the marks are queued, carrying typeId.
            EventBus.getDefault().post(new CategoryNewCountEvent(typeId));
            needUpdateOnResume = false;
        } else {
            needUpdateOnResume = true;
        }
    }

    /**
     * Skipped when the fragment has no activity; NotificationPromptHelper decides itself whether
     * to show the dialog.
     */
    private void showNotificationPrompt() {
        Activity activity = getActivitySafe();
        if (activity != null) {
            new TurnOnNotificationDialog.NotificationPromptHelper().showIfNeeded(activity);
        }
    }

    /**
     * Applies the first material of the selected sub-category and does nothing when there is none.
     * Member-only topics pass that entity; other pages pass the module, sub-module, type and
     * sub-category ids with its material id. comingFromDetail is true for every showType except 1.
     */
    private void applyMaterial() {
        if (category != null && category.getCategoryId() == Category.FILTER.getCategoryId()) {
            EventReporter.onEvent("filterdetailuseclick");
        }
        boolean comingFromDetail = showType != 1;
        if (materialAdapter != null) {
            SubCategoryEntity subCategoryEntity = materialAdapter.getSelectedSubCategory();
            if (subCategoryEntity != null) {
                List<MaterialEntity> materialEntities = subCategoryEntity.getMaterials();
                if (materialEntities != null && materialEntities.size() > 0) {
                    if (isVipSpecialTopic) {
                        MaterialEntity materialEntity = materialEntities.get(0);
                        if(materialEntity == null){
                            return;
                        }
                        ModuleBridge.applyMaterial(
                                getActivity(),
                                this,
                                null,
                                materialEntity,
                                false,
                                comingFromDetail);
                    } else {
                        ModuleBridge.applyMaterial(
                                getActivity(),
                                this,
                                null,
                                Module.BEAUTIFY_PIC.getId(),
                                subModuleId,
                                typeId,
                                -1,
                                subCategoryId,
                                new long[]{materialEntities.get(0).getMaterialId()},
                                false,
                                comingFromDetail,
                                true);
                    }
                }
            }
        }
    }

    /**
     * onCancelDownloadStart runs before the progress dialog, so the flags change before any job is
     * cancelled. The task collects only status-1 entities from the adapter, and with none the list
     * stays null and the manager is not called.
     */
    public class OnCancelDownloadClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onCancelDownloadStart();
            new MtprogressDialog(getActivity(), true) {
                @Override
                public void runTask() {
                    List<MaterialEntity> materialEntities =
                            materialAdapter.executeTask(new ScrollAwareAdapter.LoadTask<List<MaterialEntity>>() {

                                @Override
                                public void reset() {
                                }

                                List<MaterialEntity> downloading = null;

                                @Override
                                public boolean matches(MaterialEntity materialEntity) {
                                    if (materialEntity.getDownloadStatus() == 1) {
                                        if (downloading == null) {
                                            downloading = new ArrayList<>();
                                        }
                                        downloading.add(materialEntity);
                                    }
                                    return false;
                                }

                                @Override
                                public List<MaterialEntity> getResult() {
                                    return downloading;
                                }
                            });
                    if (materialEntities != null) {
                        MaterialDownloadManager.getInstance().cancel(materialEntities);
                    }
                }
            }.show();
        }
    }

    /**
     * Returns when the fragment is not added or the activity is finishing or destroyed. The
     * manager is created once and its listener is unregistered in onDestroyView.
     */
    private void showUpdateDialog() {
        if (!isAdded()) {
            return;
        }
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (activity.isDestroyed()) {
                return;
            }
            if (versionDialogManager == null) {
                versionDialogManager = new UpdateVersionDialogManager(activity);
            }
            versionDialogManager.showDialog();
        }
    }

    /**
     * Show dialog for confirm whether to download materials under non-WIFI network
     *
     * @param alreadyFailed           {@code true} when called again after a batch download failed
     * @param singleDownload          {@code true} to download a single material
     * @param specifiedDownloadObject a {@link MaterialEntity} for single download, or a list of materials
     *                                for batch download
     */
    private void showBatchDownloadDialog(boolean alreadyFailed, boolean singleDownload,
                                         Object specifiedDownloadObject) {
        // A single download that the user already confirmed off wifi skips the dialog, after a
        // network check. Otherwise one dialog is shown at a time, the network check is skipped for
        // a retry after failure, and the message is picked from single download, batch with its
        // count (for example 12 downloadable materials), or continue-after-failure.
        if (singleDownload && nonWifiConfirmed) {
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                ToastUtil.showResToast(R.string.feedback_error_network);
                return;
            }
            if (specifiedDownloadObject != null && specifiedDownloadObject instanceof MaterialEntity) {
                downloadMaterial((MaterialEntity) specifiedDownloadObject);
            }
        } else {
            if (batchDownloadDialog != null && batchDownloadDialog.isShowing()) {
                return;
            }

            if (!alreadyFailed && !NetworkUtils.isNetworkAvailable(getActivity())) {
                ToastUtil.showResToast(R.string.feedback_error_network);
                return;
            }

            CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(getActivity());
            if (!alreadyFailed) {
                if (singleDownload) {
                    builder.setTitle(R.string.network_alert);
                    builder.setMessage(R.string.non_wifi_alert);
                } else {
                    builder.setTitle(R.string.meitu_material_center__batch_download);
                    int downloadableCount = countDownloadableMaterials();
                    builder.setMessage(getString(R.string.meitu_material_center__batch_tip, downloadableCount));
                }
            } else {
                builder.setTitle(R.string.prompt);
                builder.setMessage(R.string.meitu_material_center__batch_tip_continue);
            }
            builder.setPositiveButton(R.string.meitu_material_center__batch_download_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The network is checked again when the user confirms, because it may have
                    // changed while the dialog was open; without it the dialog simply closes.
                    int networkType = NetworkUtils.getNetworkState(getActivity());

                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        dialog.dismiss();
                        NetworkUtils.restoreNetworkType(getActivity(), networkType);
                        return;
                    } else {
                        // The confirmation is kept in memory and stored in TipsConfig under the
                        // sub-module, where onCreate reads it back, so later single downloads skip
                        // this dialog.
                        nonWifiConfirmed = true;
                        if (subModule != null) {
                            TipsConfig.tipsByModule.put(subModule, new PrefOption<>("key_non_wifi_download_prefix" + subModule.name(), Boolean.TRUE));
                        }
                    }

                    if (singleDownload) {
                        if (specifiedDownloadObject != null && specifiedDownloadObject instanceof MaterialEntity) {
                            MaterialEntity entity = (MaterialEntity) specifiedDownloadObject;
                            downloadMaterial(entity);
                        }
                    } else {
                        if (specifiedDownloadObject == null) {
                            downloadMaterials(null);
                        } else {
                            // The batch path passes either null, meaning every downloadable
                            // material, or the failure list from onBatchDownloadResult.
                            downloadMaterials((List<MaterialEntity>) specifiedDownloadObject);
                        }
                    }


                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.meitu_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            batchDownloadDialog = builder.createWithStyle(2);
            batchDownloadDialog.show();
        }
    }

    /**
     * Download single material.
     */
    private void downloadMaterial(MaterialEntity materialEntity) {
        // A material in unlock status first closes the preview and shows the ads dialog. On
        // success it marks the threshold as passed and calls itself again, so the download then
        // depends on what isUnlockStatus returns.
        if (materialEntity.isUnlockStatus()) {
            if (previewDialog != null) {
                previewDialog.dismiss();
            }
            MaterialAdsDialogFragment.Launcher.showDialog(
                    getActivity(),
                    materialEntity,
                    0L,
                    new MaterialAdsDialogFragment.OnSuccessListener() {
                        @Override
                        public void onSuccess() {
                            materialEntity.setThresholdPass(true);
                            downloadMaterial(materialEntity);
                        }
                    });
        } else {
            if (category != null && category.getCategoryId() == Category.FILTER.getCategoryId()) {
                EventReporter.onEvent("sourcedownloadentrance", "特效分类单个特效下载", materialEntity.getMaterialId() + "");
            }
            reportDownloadEntrance();
            // The status is set to 1 before queuing so the adapter shows the item as downloading
            // at once; then the buttons and status bar are refreshed with threshold 5.
            materialEntity.setDownloadStatus(1);
            MaterialDownloadManager.getInstance().add(materialEntity);
            runOnUi(this::showNotificationPrompt);
            materialAdapter.updateDownloadEntity(materialEntity);
            refreshStatus();
            updateDownloadStatus(5);
        }
    }

    /**
     * A null or empty list gives false; for example materials at statuses [2, 2, 1] give false and
     * [2, 2] give true.
     */
    private boolean isAllDownloaded(SubCategoryEntity subCategory) {
        List<MaterialEntity> materials = subCategory.getMaterials();
        if (materials != null && materials.size() > 0) {
            for (MaterialEntity materialEntity : materials) {
                if (materialEntity.getDownloadStatus() != 2) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True only when every status is 1 or 2, for example [2, 1, 1]; a null or empty list gives
     * false.
     */
    private boolean isAllDownloadingOrDownloaded(SubCategoryEntity subCategory) {
        List<MaterialEntity> materials = subCategory.getMaterials();
        if (materials != null && materials.size() > 0) {
            for (MaterialEntity materialEntity : materials) {
                int status = materialEntity.getDownloadStatus();
                if (status != 2 && status != 1) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * showType 0 and 2 share one source label and showType 1 has another, while any other value
     * reports a null label. Puzzle categories, including every id from NEW_PUZZLE_POSTER_1 to
     * NEW_PUZZLE_POSTER_9, get their own event label, and the FILTER category sends no event here.
     */
    private void reportDownloadEntrance() {
        String statisticsType = null;
        switch (showType) {
            case 0:
            case 2:
                statisticsType = "素材中心下载";
                break;
            case 1:
                statisticsType = "更多素材下载";
                break;
        }
        if (category != null) {
            long categoryId = category.getCategoryId();
            if (categoryId == Category.NEW_PUZZLE_TEMPLATE.getCategoryId()
                    || categoryId == Category.NEW_PUZZLE_FREE_BACKGROUND.getCategoryId()
                    || categoryId == Category.NEW_PUZZLE_JOINT.getCategoryId()
                    || (categoryId >= Category.NEW_PUZZLE_POSTER_1.getCategoryId()
                    && categoryId <= Category.NEW_PUZZLE_POSTER_9.getCategoryId())) {
                EventReporter.onEvent("materialdownloadentrance", "下载入口-拼图", statisticsType);
            } else if (categoryId != Category.FILTER.getCategoryId()) {
                EventReporter.onEvent("materialdownloadentrance", "下载入口", statisticsType);
            }
        }
    }

    /**
     * Traverses every material in this category to find new materials and set them non-new.
     */
    private void markNewMaterialsNotNew() {
        // The ids are collected from the adapter on the calling thread and only the database
        // update moves to BackgroundExecutor; an empty result queues nothing.
        List<Long> materialIds = materialAdapter.executeTask(new ScrollAwareAdapter.LoadTask<List<Long>>() {
            @Override
            public void reset() {
                result = new LinkedList<>();
            }

            @Override
            public boolean matches(MaterialEntity materialEntity) {
                if (materialEntity.isMelteNorNew()) {
                    result.add(materialEntity.getMaterialId());
                }
                return false;
            }

            @Override
            public List<Long> getResult() {
                return result;
            }
        });
        final int size = materialIds.size();
        final long[] ids;
        if (size > 0) {
            ids = new long[size];
            for (int i = 0; i < size; i++) {
                ids[i] = materialIds.get(i);
            }
        } else {
            ids = null;
        }
        if (ids != null) {
            BackgroundExecutor.execute(() -> markMaterialsNotNew(ids));
        }
    }

    /**
     * Refresh the action buttons according to the current materials.
     */
    private synchronized void refreshStatus() {
        // Does nothing without an activity. A missing sub-module entity first forces the disabled
        // state, and updateButtonsState then recomputes the buttons either way.
        if (getActivitySafe() == null) {
            return ;
        }
        if (subModuleEntity == null) {
            updateActionButtons(false);
        }
        updateButtonsState();
    }

    /**
     * Add new job of download all materials under certain categories, or only the specified ones if given.
     */
    private void downloadMaterials(final List<MaterialEntity> specifiedMaterialEntities) {
        // Runs only once bindItem has supplied categories. Without a given list the task queues
        // every material with status 0, 3 or -1, a version in range and no unlock status; the
        // range test keeps version 8000 with min 7000 and max 9000, or with min and max both 8000,
        // and drops it when min is 8000 and max 9000.
        if (subModuleEntity.getCategories() != null) {
            new MtprogressDialog(getActivity(), true) {

                @Override
                public void runTask() {
                    if (category != null && category.getCategoryId() == Category.FILTER.getCategoryId()) {
                        EventReporter.onEvent("sourcedownloadentrance", "特效分类特效包下载", subCategoryId + "");
                    }
                    // These flags are set before the jobs are queued. downloadFlagMap is updated
                    // too, so a recreated page knows a batch is running.
                    downloadPending = true;
                    if (flagKey != null) {
                        downloadFlagMap.put(flagKey, Boolean.TRUE);
                    }
                    downloadInProgress = true;
                    downloadCancelled = false;
                    batchFailed = false;
                    if (specifiedMaterialEntities == null) {
                        final List<MaterialEntity> pending = new LinkedList<>();
                        materialAdapter.executeTask(new ScrollAwareAdapter.LoadTask() {
                            boolean found = false;

                            @Override
                            public boolean matches(MaterialEntity materialEntity) {
                                int status = materialEntity.getDownloadStatus();
                                boolean downloadable = status == 0 || status == 3 || status == -1;
                                if (downloadable) {
                                    int minVersion = materialEntity.getMinVersion();
                                    int maxVersion = materialEntity.getMaxVersion();
                                    int versionCode = AppTools.getAppVersionCode(BaseApplication.getApplication());
                                    if ((versionCode < maxVersion && versionCode > minVersion)
                                            || (versionCode == minVersion && versionCode == maxVersion)) {
                                        if (!materialEntity.isUnlockStatus()) {
                                            if (!found) {
                                                found = true;
                                            }
                                            pending.add(materialEntity);
                                        }
                                    }
                                }
                                return false;
                            }

                            @Override
                            public void reset() {
                            }

                            @Override
                            public Object getResult() {
                                return null;
                            }
                        });
                        if (pending.size() > 0) {
                            reportDownloadEntrance();
                        }
                        // addAll is called even when pending is empty, and the pending flags above
                        // are still set.
                        MaterialDownloadManager.getInstance().addAll(pending);
                        // Both start callbacks only show the notification prompt on the UI thread.
                        runOnUi(this::onSingleDownloadStarted);
                    } else {
                        MaterialDownloadManager.getInstance().addAll(specifiedMaterialEntities);
                        runOnUi(this::onBatchDownloadStarted);
                    }
                    // Message 3 makes the handler refresh the buttons and the adapter and recount
                    // the queue with threshold 0.
                    Message msg = new Message();
                    msg.what = 3;
                    handler.sendMessage(msg);
                }

                private void onSingleDownloadStarted() {
                    showNotificationPrompt();
                }

                private void onBatchDownloadStarted() {
                    showNotificationPrompt();
                }
            }.show();
        }
    }

    /**
     * Status 0, 3 or -1 downloads after a network check and a version check: on wifi at once,
     * otherwise through the confirm dialog, and an out-of-range version opens the update dialog.
     * Status 2 applies the material, closing the preview first on showType 1 pages. Any other
     * status does nothing.
     */
    private void handleMaterialAction(@NonNull MaterialEntity materialEntity) {
        if (materialEntity.getDownloadStatus() == 0
                || materialEntity.getDownloadStatus() == 3
                || materialEntity.getDownloadStatus() == -1) {
            if (!NetworkUtils.isNetworkAvailable(getContext())) {
                ToastUtil.showResToast(R.string.feedback_error_network);
                return;
            }
            if (UpdateVersionDialogManager.checkVersionRange(materialEntity)) {
                if (NetworkUtils.isWifi(getContext())) {
                    downloadMaterial(materialEntity);
                } else {
                    showBatchDownloadDialog(false, true, materialEntity);
                }
            } else {
                //need to update
                showUpdateDialog();
            }
        } else if (materialEntity.getDownloadStatus() == 2) {
            if (category != null && category.getCategoryId() == Category.FILTER.getCategoryId()) {
                EventReporter.onEvent("filterdetailuseclick");
            }
            boolean comingFromDetail = showType != 1;
            if (!comingFromDetail && previewDialog != null && previewDialog.isShowing()) {
                previewDialog.dismiss();
            }
            ModuleBridge.applyMaterial(
                    getActivity(),
                    this,
                    null,
                    materialEntity,
                    false,
                    comingFromDetail);
        }
    }

    /**
     * Update the action buttons depending on whether any material can still be downloaded.
     */
    private void updateButtonsState() {
        // While a batch is pending, non-artist pages keep the downloading look without scanning.
        // Otherwise one strict downloadable material is enough to enable the buttons.
        if (materialAdapter == null) {
            return;
        }
        if (downloadPending && !isFromArtist) {
            updateActionButtons(false);
        } else {
            boolean pending = materialAdapter.executeTask(new ScrollAwareAdapter.LoadTask<Boolean>() {
                @Override
                public void reset() {
                    result = false;
                }

                @Override
                public boolean matches(MaterialEntity materialEntity) {
                    if (isDownloadableStrict(materialEntity)) {
                        if (!result) {
                            result = true;
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public Boolean getResult() {
                    return result;
                }
            });
            updateActionButtons((!downloadPending || isFromArtist) && pending);
        }
    }

    /**
     * Always the network fetcher type for this page.
     */
    @Override
    protected RecycleViewCacheFragment.FetcherType getFetcherType() {
        return RecycleViewCacheFragment.FetcherType.NET_FETCHER;
    }

    /**
     * STICKER sub-modules use the MATERIALS_4C list type and every other sub-module MATERIALS_2C.
     */
    @Override
    protected RecycleViewCacheFragment.ListType getListType() {
        if (subModule == SubModule.STICKER) {
            return RecycleViewCacheFragment.ListType.MATERIALS_4C;
        } else {
            return RecycleViewCacheFragment.ListType.MATERIALS_2C;
        }
    }

    /**
     * Start to download all materials in this sub module.
     */
    @Override
    public void onFirstShow() {
        // Starts a batch download of the whole page: no network shows a toast, a non-wifi network
        // asks for confirmation, and wifi queues at once. It does nothing until subModuleEntity
        // has categories.
        if (subModuleEntity != null) {
            if (subModuleEntity.getCategories() != null) {

                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    ToastUtil.showResToast(R.string.feedback_error_network);
                    return;
                }
                if (!NetworkUtils.isWifi(BaseApplication.getApplication())) {
                    showBatchDownloadDialog(false, false, null);
                } else {
                    downloadMaterials(null);
                }
            }
        }

    }

    /**
     * Reports one event whose label comes from the sub-module for special topics and from the
     * category otherwise; a sub-module or category without a label sends nothing.
     */
    @Override
    public void onPageHidden() {
        String action = null;
        String event = null;
        if (isSpecialTopic) {
            event = "专区";
            if (subModule == SubModule.FRAME) {
                action = "边框";
            } else if (subModule == SubModule.WORD) {
                action = "文字";
            } else if (subModule == SubModule.NEW_PUZZLE_JOINT) {
                action = "拼接拼图";
            } else if (subModule == SubModule.NEW_PUZZLE_POSTER) {
                action = "海报拼图";
            } else if (subModule == SubModule.NEW_PUZZLE_FREE_BACKGROUND) {
                action = "自由拼图";
            } else if (subModule == SubModule.MOSAIC) {
                action = "马赛克";
            } else if (subModule == SubModule.MAGIC_PEN) {
                action = "涂鸦笔";
            }
        } else {
            event = "分类";
            if (category == Category.FRAME_POSTER) {
                action = "海报边框";
            } else if (category == Category.FRAME_SIMPLE) {
                action = "简单边框";
            } else if (category == Category.FRAME_COLOR) {
                action = "炫彩边框";
            } else if (category == Category.MOSAIC) {
                action = "马赛克";
            } else if (category == Category.STICKER) {
                action = "贴纸";
            } else if (category == Category.WORD_WATER_MARK) {
                action = "水印";
            } else if (category == Category.WORD_BUBBLE) {
                action = "会话气泡";
            } else if (category == Category.MAGIC_PEN) {
                action = "涂鸦笔";
            } else if (category == Category.NEW_PUZZLE_JOINT) {
                action = "拼接拼图";
            } else if (category == Category.NEW_PUZZLE_FREE_BACKGROUND) {
                action = "自由拼图";
            } else if (category == Category.NEW_PUZZLE_POSTER_1 ||
                    category == Category.NEW_PUZZLE_POSTER_2 ||
                    category == Category.NEW_PUZZLE_POSTER_3 ||
                    category == Category.NEW_PUZZLE_POSTER_4 ||
                    category == Category.NEW_PUZZLE_POSTER_5 ||
                    category == Category.NEW_PUZZLE_POSTER_6 ||
                    category == Category.NEW_PUZZLE_POSTER_7 ||
                    category == Category.NEW_PUZZLE_POSTER_8 ||
                    category == Category.NEW_PUZZLE_POSTER_9) {
                action = "海报拼图";
            }
        }
        if (action != null) {
            EventReporter.onEvent("onebutton_downloadclic", event, action);
        }
    }

    /**
     * Shared path for onFinished and bindItem's retry: clears new marks if data is bound, then
     * refreshes the buttons.
     */
    @Override
    public void onLoadEmpty() {
        handleFirstShow();
        refreshStatus();
    }

    @Override
    public void onMaterialsSelected(ActivityMaterialsView.RightNaviController materialsViewListener) {
        this.materialsViewListener = materialsViewListener;
    }

    /**
     * Artist pages only redraw the current data, while other pages ask the adapter to refresh.
     */
    public void refreshAdapter() {
        if (isFromArtist) {
            materialAdapter.notifyDataSetChanged();
        } else {
            materialAdapter.refresh();
        }
    }

    /**
     * Stored so the page can hide its tab's new badge and check in loadImage whether it is the
     * current page.
     */
    @Override
    public void setListener4(MaterialTabPagerAdapter listener) {
        this.tabPagerAdapter = listener;
    }

    /**
     * Parse and store moduleEntity to subModuleEntity.
     */
    @Override
    public void bindItem(ModuleCatalog moduleCatalog) {
        // The break leaves only the inner loop, so when several modules hold the same sub-module
        // id the last match wins. showType 2 counts data from the catalog entries, any other type
        // from the sub-module's categories, and no data shows the empty view. Any exception while
        // binding is logged rather than thrown.
        this.moduleCatalog = moduleCatalog;
        for (ModuleEntry mod : moduleCatalog.getModuleEntities()) {
            List<SubModuleEntity> subModules = mod.getSubModules();
            for (SubModuleEntity entity : subModules) {
                if (entity.getSubModuleId() == subModuleId) {
                    subModuleEntity = entity;
                    break;
                }
            }
        }
        try {
            boolean hasData = true;
            if (showType != 2) {
                if (subModuleEntity == null || subModuleEntity.getCategories() == null || subModuleEntity.getCategories().size() <= 0) {
                    hasData = false;
                }
            } else {
                if (moduleCatalog.getModuleEntities() == null ||
                        moduleCatalog.getModuleEntities().size() <= 0) {
                    hasData = false;
                }
            }
            if (hasData) {
                bindAdapterData();
                // After binding, member-only topics announce whether their selected package is
                // fully downloaded.
                if (isVipSpecialTopic) {
                    MaterialAdapter adapter = materialAdapter;
                    if (adapter != null) {
                        SubCategoryEntity subCategory = adapter.getSelectedSubCategory();
                        if (subCategory != null) {
                            boolean isAllDownloaded = isAllDownloaded(subCategory);
                            EventBus.getDefault().post(new MaterialCategoryFragment.PageDownloadedEvent(isAllDownloaded, subCategoryId));
                        }
                    }
                }
            } else {
                onRefresh();
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        if (needUpdateOnResume) {
            onLoadEmpty();
            needUpdateOnResume = false;
        }

    }

    /**
     * Clicks forwarded from the preview dialog follow the same path as clicks on a list item.
     */
    @Override
    public void onDownloadClick(@NonNull MaterialEntity materialEntity) {
        handleMaterialAction(materialEntity);
    }

    /**
     * Needs both the list and the empty view to be bound. It hides the list and the member bar and
     * shows the empty view; the text changes only for showType 2 while a network is available.
     * Detaching the callback and disabling the buttons keeps stale data from acting.
     */
    @Override
    public void onRefresh() {
        if (getRecyclerView() == null || unnetworkView == null) {
            return;
        }
        getRecyclerView().setVisibility(View.GONE);
        if (memberDownloadStatusLayout != null) {
            memberDownloadStatusLayout.setVisibility(View.GONE);
        }
        if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            if (showType == 2) {
                if (isVipSpecialTopic) {
                    unnetworkView.setText(R.string.material_center_material_package_un_exist);
                } else {
                    unnetworkView.setText(R.string.material_center_special_topic_un_exist);
                }
            }
        }
        unnetworkView.setVisibility(View.VISIBLE);
        materialAdapter.setCallback(null);
        updateActionButtons(false);

    }

    /**
     * Treated the same as an empty load.
     */
    @Override
    public void onFinished() {
        onLoadEmpty();
    }

    /**
     * The value is always stored, but it reaches the list only on artist pages: 0 resets
     * load-more, 1 finishes a load and 2 marks everything loaded; other values do nothing.
     */
    public void setLoadMoreState(int state) {
        loadMoreState = state;
        if (recyclerView != null && isFromArtist) {
            switch (state) {
                case 0:
                    recyclerView.resetLoadMore();
                    break;
                case 1:
                    recyclerView.finishLoadMore();
                    break;
                case 2:
                    recyclerView.setAllLoaded();
                    break;
            }
        }
    }

    /**
     * 3 and 2 are the two values set by the member-info callbacks; updateActionButtons shows the
     * download text on the member button only for 3.
     */
    public void setVipStatus(int vipStatus) {
        this.vipStatus = vipStatus;
    }

    /**
     * The filter floating button goes straight to handleDownloadButtonClick. Either member button
     * first checks for the no-member text, which opens the member center with a report event
     * instead of downloading.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.download_status_rl) {
            handleDownloadButtonClick(downloadStatusButton);
        } else if (id == R.id.member_download_status_btn_rl || id == R.id.member_download_status_btn) {
            String buttonText = memberDownloadButton.getText().toString();
            if (buttonText.equals(memberNoVipText)) {
                EventReporter.onEvent("scb_vip_click", "素材包ID", subCategoryId + "");
                openMemberCenter();
            } else {
                handleDownloadButtonClick(memberDownloadButton);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sub-module, member flag, sub-category, statistics and show type come from the activity
        // intent, while typeId and the artist flag come from the fragment arguments. subCategoryId
        // is read only for FILTER or member-only pages and otherwise stays -1, which also turns
        // the status bar on.
        Bundle bundle = getActivity().getIntent().getExtras();
        isVipSpecialTopic = bundle.getBoolean("intent_extra_is_vip_special_topic", false);
        subModuleId = bundle.getLong("intent_extra_sub_module_id");
        subModule = SubModule.getSubModule(subModuleId);
        if (subModule == SubModule.FILTER || isVipSpecialTopic) {
            subCategoryId = bundle.getLong("intent_extra_sub_category_id");
            showStatusBar = false;
        } else {
            showStatusBar = true;
        }
        super.onCreate(savedInstanceState);
        // Paired with the unregister(this) call in onDestroy.
        EventBus.getDefault().register(this);

        Resources resources = getResources();
        canDownloadColor = resources.getColor(R.color.meitu_material_center__filter_can_download);
        applyBgColor = resources.getColor(R.color.color_fd4965);
        cannotDownloadColor = resources.getColor(R.color.meitu_material_center__filter_can_not_download);
        downloadingBgColor = resources.getColor(R.color.meitu_material_center__filter_downloading);
        downloadingBtnColor = resources.getColor(R.color.meitu_material_center__filter_downloading);
        downloadText = getString(R.string.meitu_material_center__action_download);
        downloadingText = getString(R.string.meitu_material_center__action_downloading);
        applyText = getString(R.string.meitu_material_center__material_apply);
        memberNoVipText = getString(R.string.meitu_material_center__member_no_vip_download);
        PrefOption<Boolean> prefOption = TipsConfig.tipsByModule.get(subModule);
        // Restores the non-wifi confirmation stored by showBatchDownloadDialog for this
        // sub-module.
        nonWifiConfirmed = prefOption != null && prefOption.getBoolean();
        enterFromStatistics = bundle.getInt("key_enter_from_value_for_statistics", 65536);
        showType = bundle.getInt("key_enter_from_value_for_show_type", 0);
        Bundle arguments = getArguments();
        if (arguments != null) {
            typeId = getArguments().getLong("typeId");
            isFromArtist = arguments.getBoolean(isFromArtistKey, false);
        } else {
            // Without arguments the page takes the NON_EXIST category id as its type.
            typeId = Category.NON_EXIST.getCategoryId();
        }
        isSpecialTopic = (typeId == Category.SPECIAL_TOPIC.getCategoryId());
        category = Category.getCategory(typeId);
        downloadDir = Environment.getExternalStorageDirectory() + "/download/";
        // flagKey joins the ids as text, for example typeId 1010 and subCategoryId 55 give
        // "101055", and typeId alone gives "1010".
        if (typeId != -1) {
            if (subCategoryId != -1) {
                flagKey = "" + typeId + subCategoryId;
            } else {
                flagKey = "" + typeId;
            }
        }

        if (flagKey != null) {
            Boolean flag = downloadFlagMap.get(flagKey);
            if (flag != null) {
                downloadPending = flag;
            }
        }

        // With six or more jobs already queued for this page the status bar starts as running;
        // with five or fewer it does not.
        int downloadCnt = getDownloadingCount();

        // There is more than one job in the queue
        if (downloadCnt > 5) {
            downloadInProgress = true;
        }
    }

    /**
     * Only inflates the layout; views are bound in onViewCreated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meitu_material_center__fragment_mateiral_show, container, false);
    }

    /**
     * Queued messages and the delayed runnable are removed first so none reaches the fragment
     * after destruction; then the preview, adapter, task flow and waiting dialog are released.
     */
    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        //destroy preview gallery
        if (previewDialog != null) {
            previewDialog.dismiss();
            previewDialog = null;
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            System.gc();
        }
        if (taskFlow != null) {
            taskFlow.forceStop();
        }
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }

    /**
     * Saves the list state and scroll offset under flagKey plus subModuleId for showType 1, the
     * keys initRecyclerView reads back. Both update dialog managers lose their listeners, and only
     * updateDialogManager is dropped.
     */
    @Override
    public void onDestroyView() {
        if (recyclerView != null) {
            if (showType == 1) {
                SparseArray array = new SparseArray();
                recyclerView.saveHierarchyState(array);
                ViewStateCache.states.put(flagKey + subModuleId, array);
                scrollOffsetMap.put(flagKey + subModuleId, scrollOffset);
            }
        }
        super.onDestroyView();
        if (versionDialogManager != null) {
            versionDialogManager.unregisterUpdateListener();
        }
        if (updateDialogManager != null) {
            updateDialogManager.unregisterUpdateListener();
            updateDialogManager = null;
        }
    }

    /**
     * Returns when the adapter did not take the update, meaning the entity is not on this page. A
     * material starting to download outside a batch shows the status bar.
     */
    @Override
    public void onEventMaterialEntityDownloadStatusChanged(@NonNull MaterialEntity materialEntity) {
        if (materialAdapter == null) {
            return;
        }
        boolean refreshed = materialAdapter.updateDownloadEntity(materialEntity);
        if (!refreshed) {
            return;
        }
        if (previewDialog != null) {
            previewDialog.onMaterialDownloadUpdated(materialEntity);
        }
        if (!downloadPending && materialEntity.getDownloadStatus() == 1) {
            updateDownloadStatus(5);
        }
        int downloadStatus = materialEntity.getDownloadStatus();
        // A finished material sets its sub-category new flag and posts an event, always on
        // member-only topics and only once per page for the filter category.
        if (downloadStatus == 2 && (isVipSpecialTopic || (materialEntity.getCategoryId() == Category.FILTER.getCategoryId() && !categoryCountReported))) {
            MaterialDataControl.setSubCategoryNewFlag(materialEntity.getSubCategoryId(), true);
            categoryCountReported = true;
            EventBus.getDefault().post(new DownloadStatusEvent(subCategoryId, false));
        }
        // Status 2 or 3 updates the downloading count in the tips.
        if (downloadStatus == 2 || downloadStatus == 3) {
            updateDownloadingTips();
        }
    }

    /**
     * Outside a batch any collection event only refreshes the buttons. Inside one, the event must
     * carry entities and match this page's key, and it is handled only after the manager holds no
     * job for the page; then the result is shown and every batch flag is cleared.
     */
    @Override
    public void onEventPageDownloadStatusChanged(@NonNull MaterialDownloadManager.CollectionCompleteEvent event) {
        if (downloadPending || downloadInProgress) {
            if (event == null || materialAdapter == null || event.entities == null) {
                return;
            }
            if (isSpecialTopic) {
                if (event.collectionId != subModule.getSubModuleSpecialTopicId()) {
                    return;
                }
            } else if (event.collectionId != typeId) {
                return;
            }
            if (getDownloadingCount() > 0) {
                return;
            }

            onPageDownloadedEvent(event);

            downloadPending = false;
            if (flagKey != null) {
                downloadFlagMap.put(flagKey, Boolean.FALSE);
            }
            downloadInProgress = false;
            downloadCancelled = false;
            refreshStatus();
        } else {
            refreshStatus();
        }
    }

    /**
     * The mini-program flag needs a FILTER category, Chinese locale and an installed app checked
     * through ShareHelper; it is set before initRecyclerView reads it.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showMiniProgramEntry = category == Category.FILTER && LocaleUtils.isChinese() && ShareHelper.isWeixinInstalled(getActivity());

        initRecyclerView(view);
        initSubModuleEntity();
    }

    /**
     * 展示会员下载图层
     */
    public void showMemberStatusLayout(boolean show) {
        // Before the member bar is bound the request is only remembered. show true fades the bar
        // to full alpha over 500 ms and makes it visible when the fade starts; show false makes it
        // visible without the fade.
        if (memberDownloadStatusLayout != null) {
            memberStatusPending = false;
            if (show) {
                memberDownloadStatusLayout.animate().alpha(1.0f).setDuration(500)
                        .setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        memberDownloadStatusLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                }).start();
            } else {
                memberDownloadStatusLayout.setVisibility(View.VISIBLE);
            }
        } else {
            memberStatusPending = true;
        }
    }

    /**
     * Subscribed on the main thread; the body is empty, so the member status here changes only
     * through setVipStatus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventVipStatusChange(VipStatusEvent event) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The adapter reloads and rebinds each time the page becomes visible: thumbnails load only
        // on the current page (loadImage).
        if (getUserVisibleHint() && materialAdapter != null) {
            materialAdapter.refresh();
            materialAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The waiting dialog and the task flow are created on the first call and reused. Only a
     * download click fetches member info for the sub-category, and the flow starts on every call.
     * A member from a download click reports the click and starts the batch right away; other
     * outcomes refresh the buttons and show the member bar.
     */
    public void showVipCheckDialog(boolean showMemberLayout) {
        isLoginClick = showMemberLayout;
        Activity activity = getActivitySafe();
        if (activity == null) {
            return;
        }
        if (waitingDialog == null) {
            waitingDialog = new WaitingDialog(activity);
            waitingDialog.setCanceledOnTouchOutside(false);
            waitingDialog.setCancelable(true);
            waitingDialog.setOnKeyListener((dialog, keyCode, event) -> onDialogKey(dialog, keyCode, event));
        }
        waitingDialog.show();
        if (null == taskFlow) {
            if (null == memberInfoTask) {
                memberInfoTask = new MemberInfoTask();
            }
            taskFlow = new SequentialTaskFlow(activity, new SequentialTaskFlow.FlowCallback() {
                @Override
                public void onTaskDone(AbsTask task, boolean isAllFinished) {
                    PugLog.recordLevel1(TAG, "onWorkFlowFinished isAllFinished = [" + isAllFinished + "]");
                    if (task instanceof MemberInfoTask) {
                        if (getActivitySafe() == null) {
                            return;
                        }
                        if (waitingDialog != null) {
                            waitingDialog.dismiss();
                        }
                        UserMemberInfo userMemberInfo = ((MemberInfoTask) task).getMemberInfo();
                        // With no member info the stored status is left unchanged, and only the
                        // member bar is updated.
                        if (null != userMemberInfo) {
                            boolean isVipSuccess = userMemberInfo.getIsVip();
                            setVipStatus(isVipSuccess ? 3 : 2);
                            if (isLoginClick && isVipSuccess) {
                                EventReporter.onEvent("scb_material_download", "素材包ID", subCategoryId + "");
                                onFirstShow();
                                return;
                            }
                            refreshStatus();
                        }
                        showMemberStatusLayout(!isLoginClick);
                    }
                }

                @Override
                public void onTaskCancelled(AbsTask task, int errorCode) {
                    PugLog.recordLevel1(TAG, "onWorkFlowInterrupted resultCode = [" + errorCode + "]");
                    if (getActivitySafe() == null) {
                        return;
                    }
                    if (waitingDialog != null) {
                        waitingDialog.dismiss();
                    }
                    // An error code that AccountLoginHelper supports resets the status to 2 with a
                    // token toast; any other code falls back to the cached member status when
                    // skipping is allowed.
                    if (AccountLoginHelper.isSupportedType(errorCode)) {
                        setVipStatus(2);
                        refreshStatus();
                        ToastUtil.showShortToast(getString(R.string.access_token_error));
                    } else {
                        ToastUtil.showResToast(R.string.feedback_error_network);
                        //其他错误代码，走本地缓存
                        setVipStatus(AccountLoginHelper.isSkipAllowed() && MemberInfoTask.isCachedVip() ? 3 : 2);
                        refreshStatus();
                    }
                    showMemberStatusLayout(!isLoginClick);
                }

                @Override
                public void onTaskStatusChanged(AbsTask task, int status) {
                    PugLog.recordLevel1(TAG, "onWorkFlowStatus status = [" + status + "]");
                }
            }, true, memberInfoTask);
        }
        if (isLoginClick) {
            memberInfoTask.fetchMemberInfo(subCategoryId);
        }
        taskFlow.start();
    }

    /**
     * Carries the arguments for a delayed showStatusLayout; scheduleStatusUpdate sets both fields
     * just before posting it.
     */
    private class HideStatusRunnable implements Runnable {
        public boolean visible;
        public boolean animate;

        @Override
        public void run() {
            showStatusLayout(visible, animate);
        }
    }

    /**
     * Receives item clicks and image loads from the adapter and maps each to a download, apply,
     * preview or navigation action on this page.
     */
    private class ItemActionHandler implements ScrollAwareAdapter.ItemActionListener {
        @Override
        public void loadImage(String url, ImageView imageView) {
            // Images load only on the page that tabPagerAdapter reports as current. Transitions
            // are off for sticker, magic-pen, special-topic and non-existent categories.
            if (tabPagerAdapter.getCurrentFragment() == FragmentMaterialShow.this) {
                loadImageWithTransition(url, imageView, true, true,
                        category.getCategoryId() != Category.STICKER.getCategoryId() && category.getCategoryId() != Category.MAGIC_PEN.getCategoryId()
                                && category.getCategoryId() != Category.SPECIAL_TOPIC.getCategoryId()
                                && category.getCategoryId() != Category.NON_EXIST.getCategoryId());
            }
        }

        @Override
        public void onDownloadClick(View v) {
            Activity activity = getActivitySafe();
            if (activity == null) {
                return;
            }
            // Clears the sub-category's new mark in memory and in storage, then opens the camera
            // filter detail page as showType 1 for that sub-category.
            SubCategoryEntity entity = (SubCategoryEntity) v.getTag(R.id.tag_material_show_material);
            entity.setNew(false);
            materialAdapter.notifyDataSetChanged();
            MaterialDataControl.setSubCategoryNewFlag(entity.getSubCategoryId(), false);

            Bundle bundle = new Bundle();
            bundle.putInt("key_enter_from_value_for_show_type", 1);
            bundle.putLong("intent_extra_sub_module_id", SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId());
            bundle.putLong("intent_extra_sub_category_id", entity.getSubCategoryId());
            bundle.putInt("extra_from_module", 4);
            Intent intent = MelteNorLauncher.getCameraFilterDetailIntent(activity);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        @Override
        public void onApplyClick(View view) {
            if (subModuleEntity == null) {
                return;
            }
            // The preview is built on first use and, on artist pages, given a fresh list on every
            // tap; it holds only sticker and magic-pen materials, and dismissing it refreshes the
            // adapter.
            if (previewDialog == null || isFromArtist) {
                final List<MaterialEntity> stickers = new ArrayList<>();
                materialAdapter.executeTask(new ScrollAwareAdapter.LoadTask() {
                    @Override
                    public boolean matches(MaterialEntity materialEntity) {
                        if (materialEntity.getCategoryId() == Category.STICKER.getCategoryId() || materialEntity.getCategoryId() == Category.MAGIC_PEN.getCategoryId()) {
                            stickers.add(materialEntity);
                        }
                        return false;
                    }

                    @Override
                    public Object getResult() {
                        return null;
                    }

                    @Override
                    public void reset() {
                    }
                });

                if (previewDialog == null) {
                    previewDialog =
                            new MaterialPreviewDialog(getActivity(), stickers, FragmentMaterialShow.this);
                    previewDialog.setOnDismissListener(
                            dialog -> refreshOnDismiss(dialog));
                } else {
                    previewDialog.setMaterials(stickers);
                }
            }
            // Any failure while showing the tapped material is recorded instead of thrown.
            try {
                MaterialEntity materialEntity =
                        (MaterialEntity) view.getTag(R.id.tag_material_show_material);
                if (materialEntity != null) {
                    previewDialog.showMaterial(materialEntity);
                }
            } catch (Throwable t) {
                PugLog.recordThrowable(TAG, t);
            }
        }

        private void refreshOnDismiss(DialogInterface dialog) {
            materialAdapter.refresh();
        }

        @Override
        public void onBatchDownloadClick(View v) {
            MaterialEntity materialEntity =
                    (MaterialEntity) v.getTag(R.id.tag_material_show_material);
            if (materialEntity != null) {
                // An out-of-range version opens the shared update dialog; otherwise the material
                // is applied, with comingFromDetail false only for showType 1.
                if (!UpdateVersionDialogManager.checkVersionRange(materialEntity)) {
                    if (updateDialogManager == null) {
                        updateDialogManager = new UpdateVersionDialogManager(getActivity());
                    }
                    updateDialogManager.showDialog();
                } else {
                    boolean comingFromDetail = showType != 1;
                    if (category != null && category.getCategoryId() == Category.FILTER.getCategoryId()) {
                        EventReporter.onEvent("filterdetailuseclick");
                    }
                    ModuleBridge.applyMaterial(
                            getActivity(),
                            FragmentMaterialShow.this,
                            null,
                            materialEntity,
                            false,
                            comingFromDetail);
                }
            }
        }

        @Override
        public void onUseClick(View v) {
            Activity activity = getActivitySafe();
            if (activity == null) {
                return;
            }
            // Artist albums open their detail page through a command URL built from the album id.
            ArtistAlbumBean artistAlbumBean =
                    (ArtistAlbumBean) v.getTag(R.id.tag_material_show_material);
            if (artistAlbumBean != null) {
                CommandDispatcher.handleCommandUrl(activity, "meituxiuxiu://album_detail?id=" + artistAlbumBean.getId());
            }
        }

        @Override
        public void onMoreClick(View view) {
            final MaterialEntity materialEntity = (MaterialEntity) view.getTag(R.id.tag_material_show_material);
            if (materialEntity != null) {
                final List<MaterialEntity> materialEntities = new ArrayList<>();
                materialAdapter.executeTask(new ScrollAwareAdapter.LoadTask<Boolean>() {
                    @Override
                    public boolean matches(MaterialEntity materialEntity) {
                        materialEntities.add(materialEntity);
                        return false;
                    }

                    @Override
                    public Boolean getResult() {
                        return true;
                    }

                    @Override
                    public void reset() {
                    }
                });
            }
        }

        @Override
        public void onCloseClick(View v) {
            try {
                MaterialEntity materialEntity =
                        (MaterialEntity) v.getTag(R.id.tag_material_show_material);
                if (materialEntity != null) {
                    // An out-of-range version opens the update dialog; otherwise the material
                    // follows the same download-or-apply path as a list click.
                    if (!UpdateVersionDialogManager.checkVersionRange(materialEntity)) {
                        if (updateDialogManager == null) {
                            updateDialogManager = new UpdateVersionDialogManager(getActivity());
                        }
                        updateDialogManager.showDialog();
                    } else {
                        handleMaterialAction(materialEntity);
                    }
                }
            } catch (Throwable t) {
                PugLog.recordThrowable(TAG, t);
            }
        }
    }

    /**
     * Receives the message 3 that downloadMaterials sends after queuing; the threshold of 0 keeps
     * the status bar up while any job remains for this page.
     */
    private static final class MaterialShowHandler extends WeakFragmentHandler<FragmentMaterialShow> {

        public MaterialShowHandler(FragmentMaterialShow fragmentMaterialShow) {
            super(fragmentMaterialShow);
        }

        @Override
        protected void handleFragmentMessage(FragmentMaterialShow fragmentMaterialShow, Message msg) {
            // Only message 3 is handled. refreshStatus is guarded by getActivitySafe, while the
            // adapter refresh and status update always run.
            if (msg.what == 3) {
                if (fragmentMaterialShow.getActivitySafe() != null) {
                    fragmentMaterialShow.refreshStatus();
                }
                fragmentMaterialShow.refreshAdapter();
                fragmentMaterialShow.updateDownloadStatus(0);
            }
        }
    }
}
