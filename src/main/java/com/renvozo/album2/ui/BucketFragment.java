/*
 * Shows the device's media buckets in a grid, lets the user pick one, and holds a banner ad slot.
 * A factory fills the argument bundle, and onCreate reads either that bundle or the saved state.
 * onCreateView builds the grid, the toolbar and the ad slot, and onStart starts LoadBucketsTask
 * when fromTo is not 0 or forceLoad is set. The task refreshes the default bucket and the bucket
 * list off the main thread, then fills the adapter or shows the empty view. Clicks and selections
 * go to a BucketListener taken from the activity or from setListener, and the banner is shown,
 * sized and hidden according to its own callbacks and the fragment's lifecycle and hidden state.
 */
package com.renvozo.album2.ui;

import app.abtest.AdConfig;
import app.album.adapter2.BucketListAdapter;
import app.async.BackgroundExecutor;
import media.selection.VideoExtraHelper;
import notch.NotchUtil;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.album2.provider.BucketInfo;

import iu.BucketSelectListener;
import com.renvozo.album2.util.MediaUtil;
import com.renvozo.album2.widget.GridViewWithHeaderAndFooter;
import com.renvozo.business.ads.core.MtbDataManager;
import com.renvozo.business.ads.core.view.MtbBaseLayout;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ListUtils;
import com.renvozo.util.SharedElementUtils;
import com.renvozo.util.ViewAnimUtils;

import java.util.List;

public class BucketFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Adds the three toolbar actions that onClick forwards to bucket selection.
     */
    public interface BucketListener extends BucketSelectListener {
        void onBackClick();

        void onRightNaviClick();

        void onCancelClick();
    }

    private GridViewWithHeaderAndFooter gridView;
    private BucketListAdapter adapter;
    @Nullable
    private BucketListener listener;

    private List<BucketInfo> buckets;
    private BucketInfo defaultBucket;
    private BucketInfo selectedBucket;

    private View emptyView;
    private LoadBucketsTask loadTask;

    /**
     * Read from "FromTo". A value of 0, set by both newInstance variants, stops onStart from
     * loading unless forceLoad is true; a value of 7 skips the ad slot.
     */
    private int fromTo;
    private boolean needShowVideo = false;
    private boolean needFitStatusBar = false;
    private boolean keepWindowFocus = false;
    /**
     * When true, showDialog skips the loading dialog, and the next dismissDialog resets the flag
     * instead of dismissing anything.
     */
    private boolean suppressDialog = false;
    private View backButton = null;
    private View cancelButton = null;
    private boolean backEnabled = true;
    private boolean showCameraEntrance = true;
    private boolean forceLoad;

    private MtbBaseLayout adLayout;
    private ViewGroup adContainer;
    /**
     * Set by readAdConfig: true places the banner at the bottom of the root and pads the grid,
     * false adds it as a grid header.
     */
    private boolean adAtBottom = false;

    /**
     * FromTo is 0 here, so onStart does not load by itself; the caller must call
     * setForceLoad(true) or loadBuckets. Status-bar fitting and window focus follow
     * NotchUtil.hasNotch, and the cancel button starts hidden.
     */
    public static BucketFragment newInstance(BucketInfo defaultBucket, boolean mayHasVideo) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("DefaultBucket", defaultBucket);
        bundle.putInt("FromTo", 0);
        bundle.putBoolean("key_show_camera_entrance", false);
        bundle.putBoolean("NeedShowVideo", mayHasVideo);
        bundle.putBoolean("NeedFitStatusBar", NotchUtil.hasNotch());
        bundle.putBoolean("KeepWindowFocus", NotchUtil.hasNotch());
        bundle.putBoolean("enable_cancel_button", false);
        BucketFragment fragment = new BucketFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * No "enable_cancel_button" value is put, so the default of true in onCreateView shows the
     * cancel button. "NeedShowVideo" is left to VideoExtraHelper, which works from the activity
     * and fromTo.
     */
    public static BucketFragment newInstanceFromActivity(Activity from, BucketInfo bucketInfo, int fromTo, boolean showCameraEntrance) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("DefaultBucket", bucketInfo);
        bundle.putInt("FromTo", fromTo);
        bundle.putBoolean("key_show_camera_entrance", showCameraEntrance);

        VideoExtraHelper.putNeedShowVideo(from, bundle, fromTo);
        BucketFragment fragment = new BucketFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Same as newInstance except that "NeedFitStatusBar" is not put, so onCreate reads false for
     * it.
     */
    public static BucketFragment newInstanceWithoutCamera(BucketInfo defaultBucket, boolean mayHasVideo) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("DefaultBucket", defaultBucket);
        bundle.putInt("FromTo", 0);
        bundle.putBoolean("key_show_camera_entrance", false);
        bundle.putBoolean("NeedShowVideo", mayHasVideo);
        bundle.putBoolean("KeepWindowFocus", NotchUtil.hasNotch());
        bundle.putBoolean("enable_cancel_button", false);
        BucketFragment fragment = new BucketFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns early unless the container is visible, so repeated calls do not re-pad the grid or
     * re-notify the adapter. Removing the bottom padding gives the grid back the space the banner
     * took.
     */
    private void hideAdView() {
        if (adContainer == null || adContainer.getVisibility() != View.VISIBLE) {
            return;
        }
        if (adLayout != null) {
            adLayout.setAdJson("");
        }
        adContainer.setVisibility(View.GONE);
        if (adAtBottom) {
            setListBottomPadding(0);
        }
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void readAdConfig() {
        if (AdConfig.INSTANCE.getBannerStyle() == 1) {
            adAtBottom = true;
        }
        else {
            adAtBottom = false;
        }
    }

    /**
     * Needs a live activity and a fromTo other than 7. Otherwise adContainer and adLayout stay
     * null, and the null-checked ad calls elsewhere do nothing.
     */
    private void setupAdView(ViewGroup rootView) {
        Activity activity = getSafeActivity();
        if (activity == null) {
            return;
        }
        if (fromTo == 7) {
            return;
        }
        adContainer = new FrameLayout(activity);
        adLayout = new MtbBaseLayout(activity);
        // The banner starts 1 px tall; updateAdHeight later sets its real height.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        adLayout.setLayoutParams(layoutParams);
        adLayout.setAdConfigId("bucket_select_page_banner");
        adLayout.setDefaultCallback(this::onAdResult);
        adLayout.setMtbCloseCallback(this::onAdClose);

        adContainer.addView(adLayout);
        // A newly created FrameLayout is visible, so this call takes the hide path and the slot
        // starts gone until onAdResult shows it.
        hideAdView();

        // 插入广告
        if (adAtBottom) {
            FrameLayout.LayoutParams adLayoutLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                                         Gravity.BOTTOM);
            rootView.addView(adContainer, adLayoutLayoutParams);
        }
        else {
            // Added as a header that cannot be selected and carries no data.
            this.gridView.addHeaderView(adContainer, null, false);
        }
    }

    /**
     * Measures the banner at the container's exact width with unbounded height to get its natural
     * height, then applies that height. For a bottom banner it also pads the grid by the same
     * amount so the last row can scroll clear of the banner. For example, a 720 px wide container
     * whose banner measures 150 px tall gives a height of 150 and a bottom padding of 150.
     */
    private void updateAdHeight() {
        adLayout.measure(View.MeasureSpec.makeMeasureSpec(adContainer.getWidth(), View.MeasureSpec.EXACTLY),
                         View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ViewAnimUtils.setHeight(adLayout, adLayout.getMeasuredHeight());

        if (adAtBottom) {
            setListBottomPadding(adLayout.getMeasuredHeight());
        }

        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * When isFinish is true the slot is hidden. Otherwise the banner is collapsed to 1 px, the
     * container is shown at once, and updateAdHeight runs 300 ms later through the banner's
     * message queue.
     */
    private void onAdResult(String ads_channel, boolean isFinish, String key, String ads_id, int ad_position, int index) {
        if (isFinish) {
            hideAdView();
        }
        else {
            adLayout.postDelayed(this::updateAdHeight, 300);
            ViewAnimUtils.setHeight(adLayout, 1);
            showAdView();
        }
    }

    /**
     * Hides the banner view itself as well as its container.
     */
    private void onAdClose(View v) {
        adLayout.setVisibility(View.GONE);
        hideAdView();
    }

    private void setListBottomPadding(int bottomPadding) {
        if (gridView != null) {
            gridView.setPadding(0, 0, 0, bottomPadding);
        }
    }

    private void showAdView() {
        if (adContainer == null || adContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        adContainer.setVisibility(View.VISIBLE);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Each call starts a new task on the shared background executor. Earlier tasks are not
     * cancelled, and the field keeps only the latest one.
     */
    public void loadBuckets() {
        PugLog.recordLevel1("dev", "BucketFragment.loadBucketData");
        loadTask = new LoadBucketsTask();
        loadTask.executeOnExecutor(BackgroundExecutor.getExecutor());
    }

    public void setForceLoad(boolean force) {
        this.forceLoad = force;
    }

    public void setListener(@Nullable BucketListener listener) {
        this.listener = listener;
    }

    /**
     * Runs after onCreateView, so for an AlbumActivity host the intent's "enable_cancel_button"
     * extra (default true) replaces the cancel visibility set from the arguments. Back uses
     * INVISIBLE rather than GONE, so it keeps its toolbar space.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backEnabled = getActivity().getIntent().getBooleanExtra("back_enable", true);
        if (backEnabled) {
            backButton.setVisibility(View.VISIBLE);
        }
        else {
            backButton.setVisibility(View.INVISIBLE);
        }
        if (getActivity() instanceof AlbumActivity) {
            boolean showcancelbtn = getActivity().getIntent().getBooleanExtra("enable_cancel_button", true);
            if (!showcancelbtn) {
                cancelButton.setVisibility(View.GONE);
            }
            else {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(this);
            }
        }
    }

    /**
     * Takes the listener from the activity only when the activity implements BucketListener;
     * otherwise a listener passed to setListener is kept. onDetach clears it.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof BucketListener) {
            listener = (BucketListener)activity;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            if (listener != null) {
                listener.onBackClick();
            }
        }
        else if (id == R.id.btn_toolbar_right_navi || id == R.id.album_empty_view) {
            // The empty view has this click listener only when showCameraEntrance is true, so in
            // that case tapping it acts like the right toolbar button.
            if (listener != null) {
                listener.onRightNaviClick();
            }
        }
        else if (id == R.id.btn_cancel) {
            if (listener != null) {
                listener.onCancelClick();
            }
        }
    }

    /**
     * Saved state takes priority over arguments, so a recreated fragment keeps the user's selected
     * bucket and the refreshed default bucket. Missing keys fall back to fromTo 1, the camera
     * entrance shown, and the three flags false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            selectedBucket = savedInstanceState.getParcelable("SaveSelectedBucket");
            defaultBucket = savedInstanceState.getParcelable("SaveDefaultBucket");
            fromTo = savedInstanceState.getInt("SaveFromTo", 1);
            showCameraEntrance = savedInstanceState.getBoolean("key_show_camera_entrance", true);
            needShowVideo = savedInstanceState.getBoolean("NeedShowVideo", false);
            needFitStatusBar = savedInstanceState.getBoolean("NeedFitStatusBar", false);
            keepWindowFocus = savedInstanceState.getBoolean("KeepWindowFocus", false);
        }
        else {
            selectedBucket = getArguments().getParcelable("DefaultBucket");
            // On first creation the selection starts as the default bucket.
            defaultBucket = selectedBucket;
            fromTo = getArguments().getInt("FromTo", 1);
            showCameraEntrance = getArguments().getBoolean("key_show_camera_entrance", true);
            needShowVideo = getArguments().getBoolean("NeedShowVideo", false);
            needFitStatusBar = getArguments().getBoolean("NeedFitStatusBar", false);
            keepWindowFocus = getArguments().getBoolean("KeepWindowFocus", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bucket, container, false);
        gridView = rootView.findViewById(R.id.album_list);

        final ViewGroup rootLayout = rootView.findViewById(R.id.frame_layout_root);

        // 初始化广告配置
        readAdConfig();
        // readAdConfig, just above, must run first because setupAdView reads adAtBottom to decide
        // where the slot goes.
        setupAdView(rootLayout);

        emptyView = rootView.findViewById(R.id.album_empty_view);
        gridView.setOnItemClickListener(this);
        adapter = new BucketListAdapter();
        gridView.setAdapter(adapter);
        backButton = rootView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        cancelButton = rootView.findViewById(R.id.btn_cancel);
        // Defaults to true, so only the factories that put false hide the cancel button here.
        boolean enableCancel = getArguments().getBoolean("enable_cancel_button", true);
        cancelButton = rootView.findViewById(R.id.btn_cancel);
        if (enableCancel) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(this);
        }
        else {
            cancelButton.setVisibility(View.INVISIBLE);
        }
        TextView textView = rootView.findViewById(R.id.tv_toolbar_title);
        textView.setText(R.string.album_name);
        View rightNavi = rootView.findViewById(R.id.btn_toolbar_right_navi);
        // Without the camera entrance the right button is INVISIBLE and the empty view gets no
        // click listener.
        if (showCameraEntrance) {
            emptyView.setOnClickListener(this);
            rightNavi.setVisibility(View.VISIBLE);
            rightNavi.setOnClickListener(this);
        }
        else {
            rightNavi.setVisibility(View.INVISIBLE);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adLayout != null) {
            adLayout.destroy();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * When the fragment becomes visible the banner is started and refreshed; when it is hidden the
     * banner is paused and destroyed and the slot is collapsed.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (adLayout != null) {
                adLayout.start(getActivity());
                adLayout.refresh();
            }
        }
        else {
            if (adLayout != null) {
                adLayout.pause();
                adLayout.destroy();
            }
            hideAdView();
        }
    }

    /**
     * Records the tapped bucket so onSaveInstanceState keeps it, then reports it to the listener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedBucket = (BucketInfo)adapter.getItem(position);
        if (listener != null) {
            listener.onBucketSelected(selectedBucket);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adLayout != null) {
            adLayout.pause();
        }
    }

    /**
     * The banner is resumed whenever a live activity exists. It is only started and refreshed when
     * the fragment is added and not hidden, and MtbDataManager does not report the resume as
     * caused by a hot startup.
     */
    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getSafeActivity();
        if (adLayout != null && activity != null) {
            adLayout.resume(activity);
            if (isAdded() && !isHidden() && !MtbDataManager.HotStartupState.isHotStartupCausedResume(activity.getClass().getSimpleName())) {
                adLayout.start(activity);
                adLayout.refresh();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The bucket and fromTo keys carry a "Save" prefix, while the flags reuse the argument key
     * names; onCreate reads back the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("SaveSelectedBucket", selectedBucket);
        outState.putParcelable("SaveDefaultBucket", defaultBucket);
        outState.putInt("SaveFromTo", fromTo);
        outState.putBoolean("key_show_camera_entrance", showCameraEntrance);
        outState.putBoolean("NeedShowVideo", needShowVideo);
        outState.putBoolean("NeedFitStatusBar", needFitStatusBar);
        outState.putBoolean("KeepWindowFocus", keepWindowFocus);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adLayout != null) {
            if (!isHidden()) {
                adLayout.start(getActivity());
            }
        }
        // This load runs on every start, and BaseFragment.onResume may also call loadData after a
        // pause.
        if (fromTo != 0 || forceLoad) {
            loadBuckets();
        }
    }

    /**
     * Runs before super.onStop. The banner's presenter is stopped unless MtbDataManager reports
     * the stop as caused by a hot startup.
     */
    @Override
    public void onStop() {
        Activity activity = getSafeActivity();
        if (activity != null && !MtbDataManager.HotStartupState.isHotStartupCausedStop(activity.getClass().getSimpleName())) {
            if (adLayout != null) {
                adLayout.stopPresenter();
            }
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View topView = view.findViewById(R.id.top_view);
        NotchUtil.applyNotchMargin(topView);
    }

    @Override
    public void loadData() {
        loadBuckets();
    }

    /**
     * Runs on BackgroundExecutor. doInBackground reads and replaces the fragment's defaultBucket,
     * while the main-thread callbacks update the adapter, the dialog and the views.
     */
    private class LoadBucketsTask extends AsyncTask<Void, Void, List<BucketInfo>> {

        private WaitingDialog loadingDialog;
        private boolean taskRunning;

        @Override
        protected List<BucketInfo> doInBackground(Void... params) {
            PugLog.recordLevel1("dev", "BucketFragment.LoadAlbumDataTask");
            // Looks the default bucket up again by id, then by path for a non-empty bucket. Only a
            // bucket that is found replaces it, so if neither lookup finds one, the old value is
            // kept.
            if (defaultBucket != null) {
                BucketInfo newBucket = MediaUtil.findBucketById(BaseApplication.getApplication(), defaultBucket.getBucketId(), needShowVideo);
                if (newBucket == null) {
                    newBucket = MediaUtil.findNonEmptyBucketByPath(BaseApplication.getApplication(), defaultBucket.getBucketPath(), needShowVideo);
                    if (newBucket != null) {
                        defaultBucket = newBucket;
                    }
                }
                else {
                    defaultBucket = newBucket;
                }
                PugLog.recordLevel1("dev", "BucketFragment.LoadAlbumDataTask mDefaultBucket = " + defaultBucket.toString());
            }
            // The full list is loaded whatever the default lookup returned. Videos are included
            // according to needShowVideo, and images according to the host's shouldLoadImages.
            List<BucketInfo> bucketList = MediaUtil.getImageBuckets(BaseApplication.getApplication(), needShowVideo, shouldLoadImages());
            return bucketList;
        }

        @Override
        protected void onPostExecute(List<BucketInfo> bucketList) {
            // A null result leaves the adapter's current content in place; a non-null list
            // replaces it.
            if (adapter != null && bucketList != null) {
                buckets = bucketList;
                adapter.replaceAll(buckets);
            }
            dismissDialog();
            // When the result is empty according to ListUtils, the empty view is attached to the
            // grid and the adapter is cleared; otherwise the empty view is hidden.
            if (ListUtils.isEmpty(bucketList)) {
                if (gridView != null && emptyView != null) {
                    gridView.setEmptyView(emptyView);
                    emptyView.setVisibility(View.VISIBLE);
                    adapter.clear();
                }
            }
            else if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            taskRunning = true;
            showDialog();
        }

        public void dismissDialog() {
            taskRunning = false;
            if (suppressDialog) {
                suppressDialog = false;
            }
            else if (loadingDialog != null && loadingDialog.isShowing() == true) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }

        /**
         * Skips the dialog when it is suppressed, when keepWindowFocus is set, when the task is
         * not running, or during a shared-element transition. Any error while creating or showing
         * the dialog is printed, and loading continues without it.
         */
        public void showDialog() {
            if (suppressDialog) {
                return;
            }
            if (keepWindowFocus) {
                return;
            }
            if (!taskRunning) {
                return;
            }
            if (SharedElementUtils.isTransitioning()) {
                return;
            }
            try {
                loadingDialog = new WaitingDialog(BucketFragment.this.getActivity());
                // Cannot be cancelled with back or by touching outside it; only dismissDialog
                // closes it.
                loadingDialog.setCancelable(false);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.show();
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
