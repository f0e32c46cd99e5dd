/*
 * Shows a horizontal strip of beauty levels for a photo, led by one cell holding two toggle
 * buttons. The factory stores the background flag and photo info as arguments. onCreate reads them
 * and builds the item list and adapter. onCreateView then attaches the adapter and scrolls to the
 * selected level once layout has run. Tapping a level writes CameraSettings.defaultLayoutSetting
 * and may report an analytics event. Tapping a toggle shows a WaitingBarrier and runs a presenter
 * call on BackgroundExecutor; when it finishes, it notifies the host activity on the UI thread and
 * hides the barrier.
 */
package com.renvozo.app.meitucamera;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.WaitingBarrier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.picture.preview.PicturePreviewController;

import app.camera.settings.CameraSettings;

import app.selector.data.SelectableViewHolder;
import app.selector.data.SelectableAdapter;

import app.material.observer.PrefOption;

import app.async.BackgroundExecutor;

import recycler.RecyclerViewUtils;

public class BeautyLevelFragment2 extends BaseFragment {
    /**
     * Stays true unless the arguments ask for a dark background; it picks both the fragment's
     * background color and which icon pair each level cell binds.
     */
    private boolean lightBackground = true;
    /**
     * Index 0 is an empty placeholder for the switch cell, and indices 1 to 8 carry levels -1 to
     * 6, so an adapter position is always the level plus 2.
     */
    private ArrayList<LevelItem> levels = new ArrayList<>();
    private BeautyLevelAdapter adapter;
    private LevelClickListener itemClickListener = new LevelClickListener();
    private RecyclerView levelsView;
    private MTLinearLayoutManager layoutManager;
    private PhotoInfoBean photoInfo;
    /**
     * Filled in lazily by onSwitchClick and cleared in onDestroy; the background callbacks and
     * showLoading check it for null before touching the host.
     */
    private BasePicturePostProcessActivity activity;
    /**
     * Created on first use and reused for every later show and dismiss.
     */
    private WaitingBarrier loadingDialog = null;
    private PicturePreviewController presenter;

    /**
     * One listener is shared by both switch buttons; onSwitchClick tells them apart by view id.
     */
    private View.OnClickListener switchClickListener = view -> onSwitchClick(view);

    public BeautyLevelFragment2() {
    }

    /**
     * A dark background gets half-transparent black and a light one solid white; refresh calls
     * this again after the flag is in use.
     */
    private void applyBackground(View view) {
        if (!lightBackground) {
            view.setBackgroundColor(Color.parseColor("#80000000"));
        } else {
            view.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * The two keys written here must match the ones onCreate reads back.
     */
    public static BeautyLevelFragment2 newInstance(boolean useDarkBackground, PhotoInfoBean photoInfoBean) {
        BeautyLevelFragment2 fragment = new BeautyLevelFragment2();
        Bundle args = new Bundle();
        args.putBoolean("arg_boolean_use_dark_background", useDarkBackground);
        args.putParcelable("key_photo_info_bean", photoInfoBean);
        fragment.setArguments(args);
        return fragment;
    }

    private void initLevels() {
        PrefOption<Integer> defaultLevelOption = CameraSettings.defaultLayoutSetting;
        // The stored level is shifted by 2 to become an adapter position; for example, a stored 2
        // selects position 4, the item with level 2.
        int level = defaultLevelOption.getValue() + 2;
        // Without photo info, both toggles and the default level are reset; level was read before
        // this reset, so the initial selection still reflects the value from before it.
        if (photoInfo == null) {
            CameraSettings.importRemoveAcne.resetToDefault();
            CameraSettings.importBeautyShape.resetToDefault();
            defaultLevelOption.resetToDefault();
        }
        levels.clear();
        // The placeholder is never drawn as a level icon, because getItemViewType returns 2 for
        // position 0.
        levels.add(new LevelItem());
        // The constructor order is darkSelected, dark, lightSelected, light, level, so here the
        // "_selected" drawable serves both selected states and "_opacity" is the light unselected
        // icon.
        levels.add(new LevelItem(R.drawable.meitu_camera__beauty_level_none_selected,
                R.drawable.meitu_camera__beauty_level_none,
                R.drawable.meitu_camera__beauty_level_none_selected,
                R.drawable.meitu_camera__beauty_level_none_opacity, -1));
        levels.add(new LevelItem(R.drawable.meitu_camera__beauty_level_one_selected,
                R.drawable.meitu_camera__beauty_level_one,
                R.drawable.meitu_camera__beauty_level_one_selected,
                R.drawable.meitu_camera__beauty_level_one_opacity, 0));
        levels.add(new LevelItem(R.drawable.meitu_camera__beauty_level_two_selected,
                R.drawable.meitu_camera__beauty_level_two,
                R.drawable.meitu_camera__beauty_level_two_selected,
                R.drawable.meitu_camera__beauty_level_two_opacity, 1));
        levels.add(new LevelItem(R.drawable.meitu_camera__beauty_level_three_selected,
                R.drawable.meitu_camera__beauty_level_three,
                R.drawable.meitu_camera__beauty_level_three_selected,
                R.drawable.meitu_camera__beauty_level_three_opacity, 2));
        levels.add(new LevelItem(R.drawable.meitu_camera__beauty_level_four_selected,
                R.drawable.meitu_camera__beauty_level_four,
                R.drawable.meitu_camera__beauty_level_four_selected,
                R.drawable.meitu_camera__beauty_level_four_opacity, 3));
        levels.add(new LevelItem(R.drawable.meitu_camera__beauty_level_five_selected,
                R.drawable.meitu_camera__beauty_level_five,
                R.drawable.meitu_camera__beauty_level_five_selected,
                R.drawable.meitu_camera__beauty_level_five_opacity, 4));
        levels.add(new LevelItem(R.drawable.meitu_camera__beauty_level_six_selected,
                R.drawable.meitu_camera__beauty_level_six,
                R.drawable.meitu_camera__beauty_level_six_selected,
                R.drawable.meitu_camera__beauty_level_six_opacity, 5));
        levels.add(new LevelItem(R.drawable.meitu_camera__beauty_level_seven_selected,
                R.drawable.meitu_camera__beauty_level_seven,
                R.drawable.meitu_camera__beauty_level_seven_selected,
                R.drawable.meitu_camera__beauty_level_seven_opacity, 6));
        // A photo's own beautyLevel overrides the stored setting; for example, beautyLevel -1
        // selects position 1, the "none" item.
        PhotoInfoBean photoInfoBean = photoInfo;
        if (photoInfoBean != null) {
            level = photoInfoBean.beautyLevel + 2;
        }
        // The adapter is built in onCreate, so it already exists when onCreateView attaches it.
        adapter = new BeautyLevelAdapter(levels, level);
    }

    /**
     * 瘦脸、去斑的点击
     */
    private void onSwitchClick(View view) {
        int id = view.getId();
        if (activity == null) {
            activity = (BasePicturePostProcessActivity) getHostActivity();
        }
        // The branch is chosen from importBeautyShape as it stands before the toggle: when it is
        // on, the button is dimmed to 0.2 and the close message is reported, and when it is off
        // the button goes to full opacity and the open message is reported. Both branches call the
        // same toggleSharpen.
        if (id == R.id.beauty_iv) {
            if (CameraSettings.importBeautyShape.getBoolean()) {
                view.setAlpha(0.2f);
                showLoading(true);
                // The presenter is dereferenced on a background thread, so setPresenter must be
                // called before any switch is tapped.
                BackgroundExecutor.execute(new Runnable() {

                    // This re-checks activity because onDestroy may have cleared it between
                    // posting and running; it then reports the step and hides the barrier.
                    private void showResult() {
                        if (activity == null) return;
                        activity.onPostProcessStep(R.string.meitu_beauty_close_slim);
                        showLoading(false);
                    }

                    @Override
                    public void run() {
                        presenter.toggleSharpen();
                        // If the fragment was destroyed first, no callback is posted; onDestroy
                        // has already dismissed the barrier.
                        if (activity != null) {
                            activity.runOnUiThread(() -> showResult());
                        }

                    }
                });
            } else {
                view.setAlpha(1.0f);
                showLoading(true);
                BackgroundExecutor.execute(new Runnable() {

                    private void showResult() {
                        if (activity == null) return;
                        activity.onPostProcessStep(R.string.meitu_beauty_open_slim);
                        showLoading(false);
                    }

                    @Override
                    public void run() {
                        presenter.toggleSharpen();
                        if (activity != null) {
                            activity.runOnUiThread(() -> showResult());
                        }

                    }
                });
            }
        } else if (id == R.id.quban_iv) {
            // This mirrors the beauty_iv branch, keyed on importRemoveAcne and calling
            // toggleOption instead.
            if (CameraSettings.importRemoveAcne.getBoolean()) {
                view.setAlpha(0.2f);
                showLoading(true);
                BackgroundExecutor.execute(new Runnable() {

                    private void showResult() {
                        if (activity == null) return;
                        activity.onPostProcessStep(R.string.meitu_beauty_close_qunban);
                        showLoading(false);
                    }

                    @Override
                    public void run() {
                        presenter.toggleOption();
                        if (activity != null) {
                            activity.runOnUiThread(() -> showResult());
                        }
                    }
                });
            } else {
                view.setAlpha(1.0f);
                showLoading(true);
                BackgroundExecutor.execute(new Runnable() {

                    private void showResult() {
                        if (activity == null) return;
                        activity.onPostProcessStep(R.string.meitu_beauty_open_qunban);
                        showLoading(false);
                    }

                    @Override
                    public void run() {
                        presenter.toggleOption();
                        if (activity != null) {
                            activity.runOnUiThread(() -> showResult());
                        }
                    }
                });
            }

        }
    }

    /**
     * It scrolls only for positions 1 through itemCount - 1; position 1 is pulled back to 0 so the
     * switch cell stays in view. For example, selected 5 gives scrollToPosition(5), and selected 0
     * scrolls nothing.
     */
    private void scrollToSelected() {
        int selectedPosition = adapter.getSelectedPosition();
        if (selectedPosition <= adapter.getItemCount() - 1 && selectedPosition > 0) {
            if (selectedPosition == 1) {
                selectedPosition--;
            }
            levelsView.scrollToPosition(selectedPosition);
        }
    }

    /**
     * Before the view exists, this does nothing; afterwards it rebinds every item so the icons
     * follow the current lightBackground.
     */
    public void refresh() {
        View view = getView();
        if (view != null) {
            applyBackground(view);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * This does nothing while activity is null, which is the case before the first switch tap and
     * after onDestroy. It is synchronized because showLoading is reached from onSwitchClick and
     * from the posted callbacks.
     */
    public synchronized void showLoading(boolean isShow) {
        if (activity == null) return;
        if (isShow) {
            if (loadingDialog == null) {
                loadingDialog = new WaitingBarrier(activity);
            }
            loadingDialog.show();
            loadingDialog.setTitle("");
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * The presenter is used only by the switch background tasks.
     */
    public void setPresenter(PicturePreviewController presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing flag reads as false, which means a light background.
            this.lightBackground = !args.getBoolean("arg_boolean_use_dark_background", false);
            photoInfo = args.getParcelable("key_photo_info_bean");
        }
        initLevels();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.meitu_camera__fragment_beauty_level, container, false);
        // A clickable root consumes touches, so taps on empty space do not reach views underneath
        // the fragment.
        root.setClickable(true);
        levelsView = root.findViewById(R.id.beauty_levels_view);
        levelsView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        levelsView.setItemViewCacheSize(1);
        levelsView.setAdapter(adapter);
        layoutManager = new MTLinearLayoutManager(getHostActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        layoutManager.setScrollSpeed(500.0f);
        // Only position 1 gets a 1.5dp left gap, which sets the "none" level apart from the switch
        // cell.
        levelsView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == 1) {
                    outRect.left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f,
                            getResources().getDisplayMetrics());
                }
            }
        });
        // With change animations off, rebinding after a selection swaps icons without the default
        // cross-fade.
        if (levelsView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) levelsView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        levelsView.setLayoutManager(layoutManager);
        // The scroll is posted so it runs after the layout manager is attached and a layout pass
        // has happened.
        levelsView.post(() -> scrollToSelected());
        applyBackground(root);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The barrier is dismissed before activity is cleared, because showLoading returns early
        // once activity is null.
        showLoading(false);
        activity = null;
    }

    /**
     * Selection state comes from SelectableAdapter; position 0 is view type 2, the switch cell,
     * and every other position is type 1, a level cell.
     */
    private class BeautyLevelAdapter extends SelectableAdapter<BeautyLevelViewHolder, LevelItem> {

        public BeautyLevelAdapter(List<LevelItem> data, int defaultSelectedPosition) {
            super(data, defaultSelectedPosition);
        }

        @Override
        public void onBindViewHolder(BeautyLevelViewHolder holder, int position) {
            // The icon choice below reads itemView.isSelected() after the base bind has run.
            super.onBindViewHolder(holder, position);
            holder.itemView.setTag(position);
            LevelItem item = getItems().get(position);
            if (getItemViewType(position) != 2) {
                if (lightBackground) {
                    holder.levelIcon.setImageResource(holder.itemView.isSelected() ? item.lightSelectedIcon : item.lightIcon);
                } else {
                    holder.levelIcon.setImageResource(holder.itemView.isSelected() ? item.darkSelectedIcon : item.darkIcon);
                }
            } else {
                // Switches are raised to full opacity here only when their setting is on and are
                // never lowered; dimming happens in onSwitchClick.
                if (CameraSettings.importRemoveAcne.getBoolean()) {
                    holder.qubanSwitch.setAlpha(1.0f);
                }
                if (CameraSettings.importBeautyShape.getBoolean()) {
                    holder.beautySwitch.setAlpha(1.0f);
                }
            }

        }

        @Override
        public BeautyLevelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The switch cell gets no item listener; only its two buttons respond, through
            // switchClickListener.
            if (viewType == 2) {
                View itemView = View.inflate(parent.getContext(), R.layout.meitu_camera__beauty_switch, null);
                BeautyLevelViewHolder holder = new BeautyLevelViewHolder(itemView, null);
                holder.beautySwitch = itemView.findViewById(R.id.beauty_iv);
                holder.qubanSwitch = itemView.findViewById(R.id.quban_iv);
                holder.beautySwitch.setOnClickListener(switchClickListener);
                holder.qubanSwitch.setOnClickListener(switchClickListener);
                return holder;
            } else {
                // Level cells get itemClickListener, so selection goes through LevelClickListener.
                View itemView = View.inflate(parent.getContext(), R.layout.meitu_camera__beauty_level_selector, null);
                BeautyLevelViewHolder holder = new BeautyLevelViewHolder(itemView, itemClickListener);
                holder.levelIcon = itemView.findViewById(R.id.level_icon);
                return holder;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 2;
            }
            return 1;
        }
    }

    private class LevelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int position = levelsView.getChildAdapterPosition(v);
            // This rejects both the switch cell at 0 and RecyclerView.NO_POSITION, which is -1.
            if (position > 0) {
                LevelItem item = adapter.getItems().get(position);
                // The event fires only when set reports a change. Its rank label is "无" for -1 and
                // level+1 otherwise; for example, level 3 reports "4".
                boolean beautyChanged = CameraSettings.defaultLayoutSetting.set(item.level);
                if (beautyChanged) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("来源", "相册导入");
                    params.put("美颜级别", item.level == -1 ? "无" : String.valueOf(item.level + 1));
                    EventReporter.onEvent("camera_beautyrank", params);
                }
                // Selection and scrolling happen even when the stored level did not change.
                adapter.selectPosition(position, true);
                RecyclerViewUtils.scrollToPosition(levelsView.getLayoutManager(), levelsView, position);
            }
        }
    }

    /**
     * Holds one cell's four drawable ids and its level; the no-arg form leaves everything 0 and is
     * used only for the switch placeholder.
     */
    private class LevelItem {

        public int darkIcon;
        public int darkSelectedIcon;
        public int lightIcon;
        public int lightSelectedIcon;
        public int level;

        public LevelItem(int darkSelectedIcon, int darkIcon, int lightSelectedIcon, int lightIcon, int level) {
            this.darkIcon = darkIcon;
            this.darkSelectedIcon = darkSelectedIcon;
            this.lightIcon = lightIcon;
            this.lightSelectedIcon = lightSelectedIcon;
            this.level = level;
        }

        public LevelItem() {
        }
    }

    /**
     * levelIcon is set only in level cells, and the two switches only in the switch cell; the
     * other fields stay null.
     */
    private class BeautyLevelViewHolder extends SelectableViewHolder {

        public ImageView levelIcon;
        public ImageView qubanSwitch;
        public ImageView beautySwitch;

        public BeautyLevelViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
        }
    }
}
