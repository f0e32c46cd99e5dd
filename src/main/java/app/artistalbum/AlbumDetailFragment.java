package app.artistalbum;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.widget.ArtistDownloadButton;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.Module;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.UserEntity;
import com.renvozo.meitupic.meltenor.core.downloadservice.SubCategoryDownloadQueue;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.meitupic.modularmaterialcenter.artist.ActivityArtistAlbumDetail;
import com.renvozo.meitupic.modularmaterialcenter.artist.ActivityArtistMain;
import com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.HeaderFooterAdapter;

import app.bridge.ModuleBridge;
import app.material.observer.PrefOption;
import app.material.unlock.MaterialAdsDialogFragment;
import clickutil.RapidActionGuard;
import frame.GlideRequestsFactory;
import material.config.TipsConfig;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import toast.ToastUtil;
import display.DensityUtils;
import utils.NetworkUtils;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

/*
 *
 *  艺术家系列
 *
 *  已配置
 *     头部:区头
 *     尾部:脚布局
 *
 *
 * */

public class AlbumDetailFragment extends Fragment implements View.OnClickListener {

    // 控件 recycler view的头部
    private TextView albumNameView;  // 系列名称
    private TextView artistNameView; // 艺术家名称
    private TextView usedCountView; // 使用人数

    /**
     * The header and footer buttons are always set to the same state together, and the header
     * button's status is the one handleMaterialClick reads.
     */
    private ArtistDownloadButton headerDownloadButton; // 下载按钮
    private ArtistDownloadButton footerDownloadButton; // 下载按钮
    // 结束

    // 控件 recycler view的底部
    private TextView artistNickView; // 下角标 艺术家昵称
    private TextView copyrightView; // 下角标 版权信息
    private ImageView avatarView; //下角标头像
    // 结束

    // 控件 包含预览图和系列简介
    private ImageView previewView; // 预览图
    private TextView descriptionView; // 系列简介

    // 界面
    private RecyclerView recyclerView;
    /**
     * The adapter shows one group whose children are the album's materials, with headerView and
     * footerView added around it in bindData.
     */
    private MaterialAdapter adapter;

    // 标致位  有了列表
    private boolean viewsReady = false;

    // 是否非wifi下载
    private boolean nonWifiAllowed = false;

    /**
     * Kept so that a second tap while this dialog is still showing does not open another one.
     */
    private Dialog nonWifiDialog; // 非wifi 弹窗

    // 是否从素材中心进入
    private boolean isFromMelteNor;

    // 数据
    private com.renvozo.meitupic.meltenor.core.baseentities.bean.StickerEntity2 albumInfo;
    /**
     * Set only in onAttach when the host is ActivityArtistAlbumDetail, so it stays null under any
     * other host and every use checks it first.
     */
    private ActivityArtistAlbumDetail albumActivity;
    /**
     * Read from the intent in onCreate and defaults to 0, in which case the sub-module lookup and
     * the saved mobile-data choice are skipped.
     */
    private long categoryId;
    /**
     * Null when categoryId is 0; then the mobile-data consent is neither loaded in onCreate nor
     * saved when the user confirms.
     */
    private SubModule subModule;

    // recycler view中view填充数据的顺序
    // 头 -- 素材


    // 头部
    private View headerView;
    // 尾部
    private View footerView;


    /**
     * Shared by every material cell, so the position is looked up at click time and a recycled
     * cell reports its current place.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The adapter position counts header rows as well; handleMaterialClick turns it into a
            // material index.
            int position = recyclerView.getChildAdapterPosition(v);
            handleMaterialClick(position);
        }
    };

    /**
     * 点击事件中的下载
     */
    private void startDownload() {
        // 判断初始
        if (albumInfo.isUnloadStatus()) {
            // 未解锁时先走解锁流程
            MaterialAdsDialogFragment.Launcher.showDialog(getActivity(), albumInfo.getMaterials().get(0), albumInfo.getSubCategoryId(), new MaterialAdsDialogFragment.OnSuccessListener() {
                @Override
                public void onSuccess() {
                    // The retry reaches the download branch only if isUnloadStatus then reports
                    // false; otherwise the unlock dialog opens again. The unlock dialog is given
                    // the first material, so a locked album needs a non-empty material list.
                    albumInfo.setThresholdPass(true);
                    startDownload();
                }
            });
        } else {
            // Reports the download entrance with this page's label and the album's sub-category id
            // before anything is queued.
            HashMap<String, String> stickerModule = new HashMap<>();
            stickerModule.put("分类", "专辑详情页");
            stickerModule.put("ID", String.valueOf(albumInfo.getSubCategoryId()));
            EventReporter.onEvent("mh_stickersloadentrance", stickerModule);

            // Status 1 is written to the entity before queueing, so a later bindData on this same
            // object also shows the downloading state.
            albumInfo.setDownloadStatus(1);
            showDownloading();

            // After this, the fragment learns of progress only through onEventDownloadSuccess,
            // which matches events on the sub-category id.
            SubCategoryDownloadQueue.getInstance().add(albumInfo);

            // Keeps the hosting activity's own download indicator in step with the buttons; with
            // another host this is skipped.
            if (albumActivity != null) {
                albumActivity.updateDownloadStatus(1);
            }
        }
    }


    /**
     * Builds the grid, its spacing and scroll behaviour, inflates the header and footer without
     * attaching them, and wires their click targets; it must run before bindData, which it
     * unblocks by setting viewsReady at the end.
     */
    private void initViews(View view) {
        // recycler view
        recyclerView = (RecyclerView) view.findViewById(R.id.album_materials_list);
        // 添加列表适配器 和 gridview 加载效果
        adapter = new MaterialAdapter();
        // The layout manager comes from the adapter because its span lookup needs the adapter's
        // view types.
        GridLayoutManager manager = adapter.createLayoutManager();
        recyclerView.setLayoutManager(manager);


        // Column spacing for the four-column grid: each cell gives up 22dp in total (20+2, 14+8,
        // 8+14, 2+20), so all columns keep equal width, the outer edges get 20dp, and each gap
        // between neighbours is 16dp (2+14, 8+8, 14+2).
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            private int spacing2 = DensityUtils.dpToPx(2);
            private int spacing8 = DensityUtils.dpToPx(8);
            private int spacing14 = DensityUtils.dpToPx(14);
            private int spacing16 = DensityUtils.dpToPx(16);
            private int spacing20 = DensityUtils.dpToPx(20);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);

                // Only material cells get offsets; header, footer and group rows keep none.
                if (!(viewHolder instanceof MaterialAdapter.MaterialViewHolder)) {
                    return;
                }

                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (!(layoutParams instanceof GridLayoutManager.LayoutParams)) {
                    return;
                }

                // Example: a cell in span index 1 gets 14dp left, 8dp right and 16dp below, with
                // no top offset; span indexes outside 0–3 leave the rect unchanged.
                switch (((GridLayoutManager.LayoutParams) layoutParams).getSpanIndex()) {
                    case 0:
                        outRect.set(spacing20, 0, spacing2, spacing16);
                        break;
                    case 1:
                        outRect.set(spacing14, 0, spacing8, spacing16);
                        break;
                    case 2:
                        outRect.set(spacing8, 0, spacing14, spacing16);
                        break;
                    case 3:
                        outRect.set(spacing2, 0, spacing20, spacing16);
                        break;
                }
            }
        });

        // 滑动超过阈值时切换标题栏样式
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Running total of vertical scroll, changed only by onScrolled; it is the list's
            // offset from where the listener began counting.
            private int totalDy = 0;
            private int threshold = DensityUtils.dpToPx(59);

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalDy += dy;

                if (albumActivity != null) {
                    // Called on every scroll event, not just when the threshold is crossed; for
                    // example, scrolling down 60dp then back up 2dp leaves 58dp, which is below
                    // 59dp and switches the toolbar back to false.
                    if (totalDy > threshold) {
                        albumActivity.switchToolbarMode(true);
                    } else {
                        albumActivity.switchToolbarMode(false);
                    }
                }
            }
        });


        // 头部和页尾
        headerView = getLayoutInflater().inflate(R.layout.meitu_material_center__artist_album_detail_header, recyclerView, false);
        footerView = getLayoutInflater().inflate(R.layout.meitu_material_center__artist_album_detail_footer, recyclerView, false);

        // 头部
        albumNameView = (TextView) headerView.findViewById(R.id.album_name);
        artistNameView = (TextView) headerView.findViewById(R.id.artist_name);
        usedCountView = (TextView) headerView.findViewById(R.id.album_used);

        descriptionView = (TextView) headerView.findViewById(R.id.album_description);


        // 尾部
        artistNickView = footerView.findViewById(R.id.artist_nick_name);
        copyrightView = footerView.findViewById(R.id.copy_right);
        avatarView = footerView.findViewById(R.id.artist_avatar);
        footerDownloadButton = footerView.findViewById(R.id.album_download_bottom);


        headerDownloadButton = (ArtistDownloadButton) headerView.findViewById(R.id.album_download);

        // 图片
        previewView = (ImageView) headerView.findViewById(R.id.album_preview);

        // 点击尾部的更多作品
        footerView.findViewById(R.id.artist_info_rl).setOnClickListener(this);

        // 监听点击下载事件
        headerDownloadButton.setOnClickListener(this);
        footerDownloadButton.setOnClickListener(this);

        // 点击版权
        copyrightView.setOnClickListener(this);
        // 点击艺术家名称
        artistNameView.setOnClickListener(this);
        // 创作者计划页面
        footerView.findViewById(R.id.artist_plan).setOnClickListener(this);


        // From here on bindData may fill the views; before this it returns at once.
        viewsReady = true;
    }


    /**
     * 点击取消,关闭dialog
     */
    private static void dismissDialog(final DialogInterface dialog, final int which) {
        // Has the DialogInterface.OnClickListener signature so it can be passed as a method
        // reference for the cancel button; the button index is ignored.
        dialog.dismiss();
    }

    /**
     * 未下载状态
     */
    private void showNotDownloaded() {

        // The lock state is applied only when data exists; the reset to not-downloaded below runs
        // either way.
        if (albumInfo != null) {
            headerDownloadButton.setUnlockStatus(albumInfo.isUnloadStatus());
            footerDownloadButton.setUnlockStatus(albumInfo.isUnloadStatus());
        }
        headerDownloadButton.setNotDownloadedState();
        footerDownloadButton.setNotDownloadedState();
    }

    /**
     * 下载中 设置加载界面
     */
    private void showDownloading() {
        headerDownloadButton.setDownloadingState();
        footerDownloadButton.setDownloadingState();
    }

    /**
     * 下载完成
     */
    private void showDownloaded() {
        headerDownloadButton.setDownloadedState();
        footerDownloadButton.setDownloadedState();
    }


    /**
     * 界面数据填充
     */
    private void bindData() {
        // Called from both setAlbumInfo and onViewCreated; these two guards make it do nothing
        // until views and data both exist, so whichever call comes second does the binding.
        if (!viewsReady) {
            return;
        }

        if (albumInfo == null) {
            return;
        }

        // 图片宽度
        if (albumInfo.getListImageWidth() != null && albumInfo.getListImageHeight() != null && albumInfo.getListImageWidth() != 0 && albumInfo.getListImageHeight() != 0) {
            // The preview spans the screen minus 20dp on each side, with height scaled to keep the
            // image's ratio; for example a 1080px screen at density 3 gives 960px width, and a
            // 600x400 image gives scale 1.6 and height 640px. Zero or missing sizes skip this to
            // avoid dividing by zero.
            int imageWidth = DensityUtils.getScreenWidth() - DensityUtils.dpToPx(20) * 2;
            float scale = ((float) imageWidth) / albumInfo.getListImageWidth();
            int imageHeight = (int) (scale * albumInfo.getListImageHeight());

            // 动态更改图片宽度
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewView.getLayoutParams();
            // These params are cast to RelativeLayout.LayoutParams, so the preview must sit in a
            // RelativeLayout in the header layout.
            layoutParams.width = imageWidth;
            layoutParams.height = imageHeight;

            previewView.setLayoutParams(layoutParams);
        }

        // 系列名称
        albumNameView.setText(albumInfo.getName());
        // 使用人数
        usedCountView.setText(albumInfo.getUseCount());

        // 描述
        if (TextUtils.isEmpty(albumInfo.getDetailDescription())) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setText(albumInfo.getDetailDescription());
        }

        // 图片加载
        String imageUrl = albumInfo.getListImageUrl();
        // An empty URL skips loading and leaves the preview as the layout shows it.
        if (!TextUtils.isEmpty(imageUrl)) {
            int placeHolder = R.drawable.meitu_material_center__material_preview_item_bg_transparent_one_column;
            // The same transparent drawable serves as placeholder and error image, and corners are
            // rounded by 16dp.
            GlideRequestsFactory.with(this).load(imageUrl).placeholder(placeHolder).error(placeHolder).transform(new RoundedCorners(DensityUtils.dpToPx(16))).into(previewView);
        }

        UserEntity userEntity = albumInfo.getUserEntity();
        if (userEntity != null) {
            // 艺术家名字绑定
            artistNameView.setText(userEntity.getNickname());
            // 头部底部绑定艺术家 目前只有基础信息
            artistNickView.setText(userEntity.getNickname());
            copyrightView.setText(getString(R.string.meitu_material_center__copy_right) + userEntity.getNickname());
            GlideRequestsFactory.with(this).load(userEntity.getAvatarUrl()).into(avatarView);
        }


        // Maps the entity's status to the buttons: 1 is downloading, 2 is downloaded, anything
        // else is not downloaded, the same values handleMaterialClick and onEventDownloadSuccess
        // use.
        int downloadState = albumInfo.getDownloadStatus();

        switch (downloadState) {
            case 1:
                showDownloading();
                break;
            case 2:
                showDownloaded();
                break;
            default:
                showNotDownloaded();
                break;
        }

        // 初始化头部
        adapter.addHeaderView(headerView);
        // The header and footer are attached before the adapter is set; refresh and expandAll then
        // rebuild the rows with the album's single group open.
        adapter.addFooterView(footerView);
        // 填充数据
        recyclerView.setAdapter(adapter);
        adapter.refresh();
        // the album's one group, its stickers, is shown opened
        adapter.expandAll();

    }

    /**
     * 点击事件 和点击图片的事件以及下载事件
     *
     * @param position 点击的列表位置,点击下载按钮时为 -1
     */
    public void handleMaterialClick(int position) {
        // Does nothing until album data is set, so taps before setAlbumInfo are dropped.
        if (albumInfo == null) {
            return;
        }

        // The state is read from the header button, not from albumInfo; status 1 (downloading) and
        // any other value fall to default and do nothing.
        int downloadStatus = headerDownloadButton.getStatus();
        switch (downloadStatus) {
            // 已下载
            case 2: {
                // The sub-module comes from the category read in onCreate.
                long subModuleId = Category.getCategory(categoryId).getSubModuleId();
                // The material index is position minus header count minus one, the extra one being
                // the group row ahead of the materials: with one header, position 3 picks material
                // 1. Positions at or below the header count, including -1 from the download
                // buttons, pass an empty id array.
                int headerCount = adapter.getHeaderCount();
                // 点击头部时 手动适配传空数组
                long[] indexArray = (position > headerCount ? new long[]{albumInfo.getMaterials().get(position - headerCount - 1).getMaterialId()} : new long[]{});
                // Applies to the beautify-picture module with the album's sub-category id; the id
                // array names the single tapped material or is empty.
                ModuleBridge.applyMaterial(getActivity(), this, null, Module.BEAUTIFY_PIC.getId(), subModuleId, categoryId, -1, albumInfo.getSubCategoryId(), indexArray, false, isFromMelteNor, true);

            }
            break;

            // 未下载
            case 0: {
                // No connection shows a toast; Wi-Fi downloads at once; mobile data downloads only
                // once the user has agreed, in this fragment or through the choice loaded in
                // onCreate.
                boolean isConnected = NetworkUtils.isConnected(BaseApplication.getApplication());
                if (isConnected) {
                    boolean isWifi = NetworkUtils.isWifi(BaseApplication.getApplication());
                    if (isWifi) {
                        //wifi下直接下载
                        startDownload();
                    } else {
                        //非wifi需要提示用户
                        if (nonWifiAllowed) {
                            startDownload();
                        } else {
                            // Returns without showing a second dialog while one is still visible.
                            if (nonWifiDialog != null && nonWifiDialog.isShowing()) {
                                return;
                            }
                            CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.network_alert);
                            builder.setMessage(R.string.non_wifi_alert);

                            builder.setPositiveButton(R.string.meitu_material_center__batch_download_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The network is checked again when the user confirms, since
                                    // it can drop while the dialog is open; the state is read
                                    // first so handleNetworkUnavailable receives it.
                                    int selectedType = NetworkUtils.getNetworkState(getActivity());
                                    if (!NetworkUtils.isConnected(getActivity())) {
                                        dialog.dismiss();
                                        NetworkUtils.handleNetworkUnavailable(getActivity(), selectedType);
                                    } else {
                                        // The consent is kept in the field for this fragment and,
                                        // when a sub-module is known, put into
                                        // TipsConfig.tipsByModule under a key built from the
                                        // sub-module name, which onCreate reads back.
                                        nonWifiAllowed = true;
                                        if (subModule != null) {
                                            TipsConfig.tipsByModule.put(subModule, new PrefOption<Boolean>("key_non_wifi_download_prefix" + subModule.name(), Boolean.TRUE));
                                        }
                                        // 网络可用 允许非wifi下载并开始下载
                                        startDownload();
                                        // The dialog is dismissed only after the download has been
                                        // started.
                                        dialog.dismiss();
                                    }
                                }
                            });

                            builder.setNegativeButton(R.string.meitu_cancel, AlbumDetailFragment::dismissDialog);
                            nonWifiDialog = builder.createWithStyle(2);
                            nonWifiDialog.show();
                        }
                    }
                } else {
                    // Shown when there is no connection at all; nothing is queued.
                    ToastUtil.showResToast(R.string.feedback_error_network);
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * May be called before or after the view exists; bindData waits until both are ready.
     */
    public void setAlbumInfo(com.renvozo.meitupic.meltenor.core.baseentities.bean.StickerEntity2 albumInfo) {
        this.albumInfo = albumInfo;
        bindData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Other hosts leave albumActivity null, which disables the toolbar switching and
        // download-status updates sent to the activity.
        if (activity instanceof ActivityArtistAlbumDetail) {
            albumActivity = (ActivityArtistAlbumDetail) activity;
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that come too quickly after the previous one are ignored.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.artist_name || id == R.id.artist_info_rl) {
            //保护
            if (albumInfo != null) {
                // StickerEntity2 is used through its SubCategoryEntity supertype to reach the
                // artist's user entity.
                SubCategoryEntity subCategoryEntity = albumInfo;
                UserEntity userEntity = subCategoryEntity.getUserEntity();
                // The artist page needs a user with an id; otherwise the tap is ignored.
                if (userEntity != null && userEntity.getId() != null) {
                    EventReporter.onEvent("mh_stickersmorestickerclick", "ID", String.valueOf(userEntity.getId()));
                    // 跳转到艺术家关联作品列表
                    if (isFromMelteNor) {
                        // When opened from the material center the artist page starts normally;
                        // otherwise it starts for a result through this fragment with request code
                        // 237.
                        ActivityArtistMain.start(getActivity(), userEntity.getId(), categoryId, isFromMelteNor);
                    } else {
                        //待回传选中的素材信息
                        ActivityArtistMain.startActivityArtistMainForResult(this, userEntity.getId(), categoryId, isFromMelteNor, 237);
                    }
                }
            }
        } else if (id == R.id.album_download || id == R.id.album_download_bottom) {
            // -1 marks a button tap, which handleMaterialClick turns into an empty material array
            // when the album is already downloaded.
            handleMaterialClick(-1);
        } else if (id == R.id.artist_plan) {

            // Opens the creator plan page in the in-app web view, passing the page address as an
            // intent extra.
            Intent intent = new Intent(getActivity(), WebviewH5Activity.class);
            intent.putExtra("EXTRA_ONLINE_HTML_FILE", "https://creator.example/");
            startActivity(intent);

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the host activity's intent; a missing extra counts as opened from the material
        // center (true), and the category defaults to 0.
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            isFromMelteNor = intent.getBooleanExtra("is_from_material_center", true);
            categoryId = intent.getLongExtra("category_id", 0);
        }

        if (categoryId != 0) {
            subModule = SubModule.getSubModule(Category.getCategory(categoryId).getSubModuleId());
            PrefOption prefOption = TipsConfig.tipsByModule.get(subModule);
            // A missing preference, or one holding false, leaves mobile-data downloads needing
            // confirmation.
            nonWifiAllowed = (prefOption != null && ((Boolean) prefOption.getBoolean()).booleanValue());
        }
        // Registered here, before any views exist, which is why the event handler checks the
        // buttons for null.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header and footer are inflated separately in initViews; this layout supplies the
        // list they are added to.
        return inflater.inflate(R.layout.meitu_material_center__artist_album_detail, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters in the matching lifecycle step to onCreate's register, so no events arrive
        // after destruction.
        EventBus.getDefault().unregister(this);
    }

    //region 下载入队与状态回调

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadSuccess(SubCategoryEntity event) {
        // Receives every posted SubCategoryEntity on the main thread, not only ones for this
        // album.
        if (event == null) {
            return;
        }
        // Events can arrive between onCreate and onViewCreated, before the buttons exist.
        if (headerDownloadButton == null || footerDownloadButton == null) {
            return;
        }
        if (albumInfo == null) {
            return;
        }
        // Events for other albums are ignored; matching ones first merge their download data into
        // albumInfo.
        if (event.getSubCategoryId() == albumInfo.getSubCategoryId()) {
            albumInfo.updateDownloadEntity(event);
            // Status 2 shows downloaded on both buttons and tells the host activity.
            if ((event.getDownloadStatus() == 2)) {
                showDownloaded();
                if (albumActivity != null) {
                    albumActivity.updateDownloadStatus(2);
                }
            } else if (event.getDownloadStatus() == 1) {
                // Skipped when the header already shows status 1, as after startDownload, so
                // repeated progress events do not notify the activity again.
                if (headerDownloadButton.getStatus() != 1) {
                    showDownloading();
                    if (albumActivity != null) {
                        albumActivity.updateDownloadStatus(1);
                    }
                }
            } else {
                // Any other status resets both buttons to not downloaded, including the lock state
                // taken from albumInfo.
                showNotDownloaded();

                if (albumActivity != null) {
                    albumActivity.updateDownloadStatus(0);
                }
            }

        }
    }

    //endregion

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must exist before bindData; if setAlbumInfo ran earlier, this call is the one that
        // binds.
        initViews(view);
        bindData();
    }

    /**
     * Expandable adapter with exactly one group, whose children are the album's materials; child
     * positions index straight into albumInfo's material list.
     */
    protected class MaterialAdapter extends HeaderFooterAdapter<MaterialAdapter.GroupViewHolder, MaterialAdapter.MaterialViewHolder> {

        @Override
        public long getRealGroupId(int realGroupPosition) {
            // Offsets the group id by the header count so it cannot equal a header id from
            // getHeaderItemId; with one header, the header is 0 and the group is 1.
            return getHeaderCount() + realGroupPosition;
        }

        public GridLayoutManager createLayoutManager() {
            // Four columns, matching the span indexes 0–3 that the item decoration handles.
            GridLayoutManager manager = new GridLayoutManager(getContext(), 4);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // View types from 10000 to 19999, 20000 and up, and -1 take the full row of 4;
                    // every other type takes one cell.
                    int type = getItemViewType(position);
                    if (type >= 10000 && type < 20000) {
                        return 4;
                    }

                    if (type >= 20000) {
                        return 4;
                    }

                    if (type == -1) {
                        return 4;
                    }

                    return 1;
                }
            });
            manager.setSmoothScrollbarEnabled(true);
            manager.setAutoMeasureEnabled(true);
            return manager;
        }

        // 素材数量
        @Override
        public int getRealGroupType(int realGroupPosition) {
            // The group's view type is the material count, or 0 when there is no data or no list.
            if (albumInfo == null) {
                return 0;
            }

            List<MaterialEntity> materialEntityList = albumInfo.getMaterials();
            return (materialEntityList != null ? materialEntityList.size() : 0);
        }

        @Override
        public long getRealChildId(int realGroupPosition, int realChildPosition) {
            // A child's id is just its position within the single group.
            return realChildPosition;
        }

        @Override
        public int getRealItemCount() {
            // Always one group, whatever the data.
            return 1;
        }


        /**
         * The group row is shown as inflated; nothing is bound to it.
         */
        @Override
        public void bindGroupViewHolder(GroupViewHolder groupViewHolder, int groupPosition, boolean expand) {
        }

        @Override
        public long getHeaderItemId(int index) {
            // A header's id is its index, which getRealGroupId offsets past.
            return index;
        }

        @Override
        @NonNull
        public MaterialViewHolder createChildViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(AlbumDetailFragment.this.getContext());
            View itemView = inflater.inflate(R.layout.meitu_material_center__artist_album_material_item, parent, false);
            // Every material cell uses the same click listener defined at the top of the fragment.
            itemView.setOnClickListener(itemClickListener);

            return new MaterialViewHolder(itemView);
        }

        @Override
        public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(AlbumDetailFragment.this.getContext());
            View itemView = inflater.inflate(R.layout.meitu_material_center__artist_album_group, parent, false);
            return new GroupViewHolder(itemView);
        }

        @Override
        public void bindChildViewHolder(@NonNull MaterialViewHolder holder, int groupPosition, int childPosition, boolean offset) {
            if (albumInfo == null) {
                return;
            }
            List<MaterialEntity> materialList = albumInfo.getMaterials();
            // Bounds check: with 3 materials, child position 3 fails 3 < 4 and is skipped, as are
            // null lists.
            if (materialList == null || materialList.size() < childPosition + 1) {
                return;
            }
            MaterialEntity materialEntity = materialList.get(childPosition);

            if (materialEntity == null) {
                return;
            }

            String previewPath = materialEntity.getPreviewUrl();
            TextUtils.isEmpty(previewPath);

            // The preview URL is kept as a view tag, and a load starts only when the cell has no
            // tag or a different URL, so rebinding a cell to the same material does not restart
            // the load or the spinner.
            Object tag = holder.previewImage.getTag(R.id.meitu_material_center__artist_id);
            if (tag == null || (tag instanceof String && !tag.equals(previewPath))) {
                holder.previewImage.setTag(R.id.meitu_material_center__artist_id, previewPath);
                // The spinner is shown for each new load and hidden only when an image arrives.
                holder.loadingView.setVisibility(View.VISIBLE);
                GlideRequestsFactory.with(getContext()).load(previewPath).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // On failure the spinner stays visible.
                        holder.loadingView.setVisibility(View.VISIBLE);
                        // Returning false lets Glide still update the target as it normally does.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        holder.loadingView.setVisibility(View.GONE);
                        // Returning false lets Glide set the loaded image on the target itself.
                        return false;
                    }
                }).into(holder.previewImage);
            }

        }


        /**
         * Holder for the single group row; it keeps no view references.
         */
        protected class GroupViewHolder extends RecyclerView.ViewHolder {

            public GroupViewHolder(View itemView) {
                super(itemView);

            }
        }


        /**
         * Holds the preview image and its loading spinner for one material cell;
         * bindChildViewHolder uses the image's tag to track which URL it shows.
         */
        protected class MaterialViewHolder extends RecyclerView.ViewHolder {
            private ImageView previewImage;
            private ProgressBar loadingView;

            public MaterialViewHolder(View itemView) {
                super(itemView);
                previewImage = (ImageView) itemView.findViewById(R.id.material_preview);
                loadingView = (ProgressBar) itemView.findViewById(R.id.pb_loading);
            }
        }

    }

}
