/*
 * Keeps a horizontal strip of the selected images and videos, with a count label and a confirm
 * button, in step with a SelectedImageStore. A pick comes in through onPhotoSelected and is
 * checked by ImageSelectChecker. Only when the checker reports false is the pick added to both the
 * strip and the store. Tapping a strip item removes it from both and hands its Uri to the host, so
 * the strip's child order must match the store's order. Five or more selected videos switch the
 * thumbnail adapter flag off, and dropping back to four switches it on again.
 */
package com.renvozo.album2.ui;

import media.selection.SelectedImageStore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;

import com.renvozo.account.AccountEvent;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.album2.util.ImageSelectChecker;
import com.renvozo.album2.util.SpUtils;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.bean.VideoNotClickBean;
import com.renvozo.framework.R;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.util.ListUtils;
import com.renvozo.util.ViewAnimUtils;

import app.async.BackgroundExecutor;
import app.bridge.ModuleBridge;
import app.datepicker.DateTimeUtils;
import app.utils.VipChecker;
import clickutil.RapidActionGuard;
import toast.ToastUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AlbumSelectorFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Preference key that setLoginTipsShown writes in the default "setting" file.
     */
    private static final String SHARE_PREFS_KEY_IN_ALBUM = "KEY_SP_VIDEO_LOGIN_TIPS";

    private Group videoTipsGroup;
    /**
     * -1 means no fixed count, so the confirm button needs only one selection. Any other value is
     * an exact target: with 4, the button is enabled only when 4 items are selected, and
     * onPhotoSelected refuses a fifth.
     */
    private int maxCount = -1;
    /**
     * Replaced by the host AlbumActivity's store in onActivityCreated. Any other host keeps this
     * fragment's own store.
     */
    private volatile SelectedImageStore selectionManager = new SelectedImageStore();
    private TextView selectedCountText;
    private HorizontalScrollView scrollView;
    private LinearLayout selectorContainer;
    private Button goButton;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment. scrollToEndTask runs through it after the current message has finished.
     */
    private final Handler handler = new Handler();
    // Scrolls the selection strip so that its last items are visible.
    private final Runnable scrollToEndTask = new Runnable() {
        @Override
        public void run() {
            if (getSafeActivity() == null) {
                return;
            }
            try {
                // The target x is the strip's content width minus the screen width, so a 1500 px
                // strip on a 1080 px screen scrolls to 420. Any exception is printed and the
                // scroll is skipped.
                int display = selectorContainer.getWidth() - getSafeActivity().getWindowManager().getDefaultDisplay().getWidth();
                scrollView.smoothScrollTo(display, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Source code passed in as "from". ImageSelectChecker runs its checks only for 3 or 5.
     */
    private int fromSource;

    private OnSelectorClickListener selectorListener;
    /**
     * Receives adapter-flag changes from addItem and removeItemView when the video count crosses
     * five. It stays null unless setActivityListener is called.
     */
    ImageFragment activityListener;

    private boolean showTips = true;

    @SuppressLint("SetTextI18n")
    private void addItemView(final ImageInfo info) {

        // Inflated without a parent, so the root's layout_ attributes are ignored and the
        // LinearLayout gives the view default params when it is added.
        View item = layoutInflater.inflate(R.layout.album_select_item, null);

        // The listener holds this exact view instance, so a tap removes the matching child found
        // in the container.
        item.setOnClickListener( (itemView) -> removeItemView(info, itemView) );

        bindVideoTime(info, item);

        // The container is null after onDestroyView. The view is then not added, but the image
        // load below still runs on it.
        if (selectorContainer != null) {
            selectorContainer.addView(item);
        }

        ImageView photoView = item.findViewById(R.id.album_select_image);
        loadImage(photoView, info.getImagePath());
    }

    public static AlbumSelectorFragment newInstance(int amountOfPhotosToSelect, int from) {
        AlbumSelectorFragment fragment = new AlbumSelectorFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("key_amount_of_photos_to_select", amountOfPhotosToSelect);
        bundle.putInt("from", from);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Rebuilds the strip in store order, so child i always stands for store entry i, which
     * removeItemView depends on.
     */
    private void refreshSelection() {
        if (getSafeActivity() == null) {
            return;
        }
        final int count = selectionManager.getSelectedCount();

        selectorContainer.removeAllViews();

        if (count > 0) {
            for (int i = 0; i < count; i++) {
                final ImageInfo item = selectionManager.getSelectedImage(i);
                addItemView(item);
            }
        }
        // Five or more selected videos turn the host thumbnail fragment's adapter flag off, as
        // addItem does.
        if (countVideos() >= 5) {
            AlbumActivity albumActivity = (AlbumActivity) getSafeActivity();
            if (albumActivity.thumbFragment != null) {
                albumActivity.thumbFragment.setAdapterFlag(false);
            }
        }
        scrollView.invalidate();
    }

    private void bindVideoTime(final ImageInfo imageInfo, View item) {
        AppCompatTextView videoTime = item.findViewById(R.id.video_time);

        if (imageInfo.isVideo()) {
            ViewAnimUtils.setVisible(videoTime);
            String time = DateTimeUtils.formatDuration(imageInfo.getDuration());
            videoTime.setText(time);
        } else {
            videoTime.setVisibility(View.GONE);
            ViewAnimUtils.setGone(videoTime);
        }
        // In the GDPR region the video tips group is hidden each time an item is bound.
        if (GdprUtils.isInGdprRegion()) {
            ViewAnimUtils.setGone(videoTipsGroup);
        }
    }

    private void removeItemView(ImageInfo imageInfo, View item) {
        // The child index equals the store index because views and store entries are added and
        // rebuilt in the same order.
        for (int index = 0; index < selectorContainer.getChildCount(); ++index) {
            final View currItem = selectorContainer.getChildAt(index);
            if (currItem == item) {
                selectorContainer.removeView(currItem);
                // The Uri is read before removeImage because removal shifts every later entry down
                // by one index.
                Uri uri = selectionManager.getSelectedImage(index).getImageUri();
                selectorListener.onUriPicked(uri);
                selectionManager.removeImage(index);
                updateCountAndButton();
            }
        }

        // The count is taken after removal. A value of 4 with a removed video means the total has
        // just fallen from 5, so the flag is switched back on.
        if (activityListener != null && countVideos() == 4 && imageInfo.isVideo()) {
            activityListener.setAdapterFlag(true);
        }

    }

    /**
     * Full rebuild used after loadData. Unlike refreshSelection, it also scrolls the strip and
     * updates the count and button.
     */
    private void refreshAllItems() {
        // This runs from a posted task, so it can arrive after onDestroyView has nulled the
        // container. In that case it returns without doing anything.
        if (selectorContainer == null) {
            return;
        }
        selectorContainer.removeAllViews();
        for (int i = 0; i < selectionManager.getSelectedImages().size(); i++) {
            addItemView(selectionManager.getSelectedImages().get(i));
        }
        // From four selected items onward, the strip is scrolled to its end so the newest item,
        // which is appended last, is in view.
        if (selectionManager.getSelectedCount() >= 4) {
            handler.post(scrollToEndTask);
        }
        updateCountAndButton();
        scrollView.invalidate();
    }

    private void refreshAfterLoad() {
        // loadData runs this on a background executor, so the view work is posted back to the UI
        // thread.
        postToUiThread(() -> refreshAllItems());
    }

    private void onCloseTipsClick(View v) {
        ViewAnimUtils.setGone(videoTipsGroup);
        // Stores false under SHARE_PREFS_KEY_IN_ALBUM before the close event is reported.
        setLoginTipsShown(false);
        EventReporter.onEvent("pt_album_noclick");
    }

    private void onVideoTipsClick(View v) {
        if (getSafeActivity() != null) {
            ModuleBridge.startMemberCenterActivity(getContext());
        }
    }

    /**
     * needsLogin is the checker's result. True means a blocking message was shown (or the member
     * centre was opened), so only false adds the item.
     */
    private void onLoginResult(ImageInfo imageInfo, boolean needsLogin) {
        if (!needsLogin) {
            addItem(imageInfo);
        }
    }

    private void setLoginTipsShown(boolean shown) {
        SpUtils.putBooleanValue(getContext(), SHARE_PREFS_KEY_IN_ALBUM, shown);
    }

    /**
     * The view and the store entry both go to the end, which keeps the strip and the store in the
     * same order.
     */
    public void addItem(final ImageInfo imageInfo) {
        // The event name differs for videos and pictures. The extra key and value are the same for
        // both.
        if (imageInfo.isVideo()) {
            EventReporter.onEvent("pt_addvideo", "添加方式", "大图页确认添加");
        } else {
            EventReporter.onEvent("pt_addpicture", "添加方式", "大图页确认添加");
        }
        addItemView(imageInfo);
        selectionManager.add(imageInfo);
        if (countVideos() >= 5) {
            if (activityListener != null) {
                activityListener.setAdapterFlag(false);
            }
        }
        if (selectionManager.getSelectedCount() >= 4) {
            handler.post(scrollToEndTask);
        }
        updateCountAndButton();
        scrollView.invalidate();
    }

    /**
     * Falls back to a new empty list only when the store reference is null.
     */
    public ArrayList<ImageInfo> getSelectedImages() {
        if (selectionManager != null) {
            return selectionManager.getSelectedImages();
        } else {
            return new ArrayList<>();
        }
    }

    public int countVideos() {
        ArrayList<ImageInfo> imageInfos = selectionManager.getSelectedImages();
        int videoCount = 0;
        // When ListUtils.isNotEmpty rejects the list, no item is counted and the result is 0.
        if (ListUtils.isNotEmpty(imageInfos)) {
            for (ImageInfo info : imageInfos) {
                if (info.isVideo()) {
                    videoCount++;
                }
            }
        }
        return videoCount;
    }

    public void updateCountAndButton() {
        // When nothing is selected, the count label becomes INVISIBLE rather than GONE, so it
        // keeps its layout space.
        final boolean empty = selectionManager.getSelectedCount() == 0;
        selectedCountText.setText(String.valueOf(selectionManager.getSelectedCount()));
        selectedCountText.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
        // With maxCount 3, the button is enabled at exactly 3 selected, but not at 2.
        if (maxCount == -1) {
            goButton.setEnabled(!empty);
        } else {
            goButton.setEnabled(selectionManager.getSelectedCount() == maxCount);
        }
    }

    /**
     * Host contract, enforced in onAttach. onConfirmSelection fires from the go button.
     * onUriPicked receives the Uri of an item the user removed from the strip.
     */
    public interface OnSelectorClickListener {
        void onConfirmSelection();

        void onUriPicked(Uri image);
    }

    public void setActivityListener(ImageFragment listener) {
        this.activityListener = listener;
    }

    /**
     * Read in onResume, where false hides the video tips group.
     */
    public void setShowTips(boolean showTips) {
        this.showTips = showTips;
    }

    public void onPhotoSelected(ImageInfo item) {
        // Taps inside RapidActionGuard's window of 100 are dropped before any check runs.
        if (RapidActionGuard.isRapidTapWithin(100)) {
            return;
        }
        if (getSafeActivity() == null) {
            return;
        }
        // count > maxCount - 1 is the same as count >= maxCount. With maxCount 4 and four already
        // picked, a toast names the limit and no check runs.
        if (maxCount != -1 && selectionManager.getSelectedCount() > maxCount - 1) {
            ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.material_support_n_photos_only, maxCount));
        } else {
            Intent intent = getSafeActivity().getIntent();
            // An optional VideoNotClickBean extra on the host intent supplies a preset status,
            // which the checker shows instead of computing one. Without the extra, null is passed
            // and the status is computed.
            VideoNotClickBean videoNotClickBean = (VideoNotClickBean) intent.getSerializableExtra("VideoNotClickBean");
            ImageSelectChecker checker = new ImageSelectChecker(getSafeActivity());
            if (videoNotClickBean != null) {
                checker.check(item, videoNotClickBean.imageStatus, loginResult -> onLoginResult(item, loginResult), fromSource);
            } else {
                checker.check(item, null, loginResult -> onLoginResult(item, loginResult), fromSource);
            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An AlbumActivity host shares its store; any other host keeps the fragment's own.
        if (getSafeActivity() instanceof AlbumActivity) {
            selectionManager = ((AlbumActivity) getSafeActivity()).getPuzzleSelector();
            updateCountAndButton();
        }
        refreshSelection();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // that carries a clearer message.
            selectorListener = (OnSelectorClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("onAttach Activity must implement OnSelectorClickListener");
        }
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.btn_goPintu) {
            selectorListener.onConfirmSelection();
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // addItemView inflates the strip items with this inflater.
        layoutInflater = getLayoutInflater(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments, maxCount stays -1 and fromSource stays 0. A missing "from" key
            // also gives 0.
            maxCount = getArguments().getInt("key_amount_of_photos_to_select", -1);
            fromSource = getArguments().getInt("from");
        }
        // Paired with the unregister(this) call in onDestroyView.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.album_selector, container, false);

        selectedCountText = (TextView) view.findViewById(R.id.tv_selected_num);
        final TextView selectText = (TextView) view.findViewById(R.id.tv_selected);
        if (maxCount != -1) {
            if (showTips) {
                selectText.setText(String.format(getString(R.string.album_please_select_n_photos_no_video), maxCount));
            } else {
                selectText.setText(String.format(getString(R.string.album_please_select_n_photos_no_video), maxCount));
            }
        } else {
            if (showTips) {
                selectText.setText(R.string.album_select_num_new_no_video);
            } else {
                selectText.setText(R.string.album_select_num_new_no_video);
            }
        }
        goButton = (Button) view.findViewById(R.id.btn_goPintu);
        scrollView = (HorizontalScrollView) view.findViewById(R.id.album_scroll);
        selectorContainer = (LinearLayout) view.findViewById(R.id.album_selector);
        // The fragment handles the go button itself, and onClick forwards it to the host.
        view.findViewById(R.id.btn_goPintu).setOnClickListener(this);

        videoTipsGroup = view.findViewById(R.id.video_tips_layout);
        view.findViewById(R.id.close_tips).setOnClickListener(v -> onCloseTipsClick(v));
        view.findViewById(R.id.video_tips).setOnClickListener(v -> onVideoTipsClick(v));


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the container lets a later refreshAllItems, posted from loadData, detect that
        // the view is gone.
        selectorContainer.removeAllViews();
        selectorContainer = null;
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUserLogin(@NonNull AccountEvent accountEvent) {
        setLoginTipsShown(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tips group is hidden when there is no view, when the user is VIP, or when
        // setShowTips(false) was called.
        if (getView() == null || VipChecker.isVip() || !showTips) {
            ViewAnimUtils.setGone(videoTipsGroup);
        }
    }

    @Override
    protected void loadData() {
        // The background task does no view work itself; refreshAfterLoad posts it back to the UI
        // thread.
        BackgroundExecutor.execute(this::refreshAfterLoad);
    }
}
