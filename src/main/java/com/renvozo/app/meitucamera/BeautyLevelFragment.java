/*
 * Shows a horizontal strip of beauty levels and keeps its selection in step with
 * CameraSettings.stickerLayoutSetting. The level list and its adapter are built in onCreate, so
 * both exist when onCreateView attaches them; the view then scrolls to the stored level and picks
 * a light or dark look from the launch arguments. A tap on a level writes it to the setting and
 * reports it, while a tap on the first entry hides this fragment and hands control to the
 * BeautyFaceFragment given through setListener. Changes to the setting arrive in onOptionChanged,
 * which moves the selection when it no longer matches.
 */
package com.renvozo.app.meitucamera;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.widget.MaterialRedirectPager;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import logging.Logger2;
import app.camera.ui.BottomMenuController;
import app.material.observer.PrefOption;
import recycler.RecyclerViewUtils;
import app.selector.data.SelectableAdapter;
import app.selector.data.SelectableViewHolder;
import app.camera.settings.CameraSettings;
import app.player.util.MainThreadUtil;

/**
 * 相机界面中等级美颜组件。
 */
public class BeautyLevelFragment extends BaseCameraFragment implements PrefOption.OptionListener {

    private RecyclerView levelsView;
    private ImageView dropdownView;

    /**
     * One listener shared by every row holder; it looks up the tapped row's position in
     * levelsView, so it only works for rows that are children of that view.
     */
    private LevelClickListener clickListener = new LevelClickListener();
    /**
     * Filled by initLevels with nine entries; for real levels the list position is level + 2.
     */
    private ArrayList<LevelItem> levels = new ArrayList<>();
    private LevelAdapter levelAdapter;
    /**
     * Stays null until setListener is called, in which case the back entry only hides this
     * fragment.
     */
    private BeautyFaceFragment beautyHost;
    /**
     * Set by applyBackground and read in onBindViewHolder to choose the opacity icons, so a change
     * only shows after the rows are rebound.
     */
    private boolean lightTheme = false;

    /**
     * Packs the flags that applyBackground reads later; levelMode is stored under
     * "key_temp_effect_mode" and the initial-visibility flag is always true, and neither is read
     * in this class.
     */
    public static BeautyLevelFragment newInstance(boolean fromPreviewPage, boolean transBackground, boolean isHorizontalPicture, boolean shouldBeTreatedAsRatio43, int levelMode) {
        BeautyLevelFragment fragment = new BeautyLevelFragment();
        final Bundle args = new Bundle();
        args.putBoolean("key_from_preview_page", fromPreviewPage);
        args.putBoolean("trans_bg", transBackground);
        args.putBoolean("arg_key_initial_visibility_independent", true);
        args.putBoolean("key_is_horizontal_picture", isHorizontalPicture);
        args.putBoolean("key_should_be_treated_as_ratio_43", shouldBeTreatedAsRatio43);
        args.putInt("key_temp_effect_mode", levelMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Example: from the preview page, not horizontal, not treated as 4:3 and with a ratio setting
     * of 1.7777778F, isAspectRatio63 is true and the dark branch runs; from the preview page with
     * any other ratio the light branch runs. dropdownView must already be found, since both
     * branches set its image.
     */
    private void applyBackground(View root, boolean force) {
        Bundle arguments = getArguments();
        boolean transBackground = force || (arguments != null && arguments.getBoolean("trans_bg", false));
        boolean fromPreviewPage = arguments != null && arguments.getBoolean("key_from_preview_page", false);
        boolean isHorizontalPicture = arguments != null && arguments.getBoolean("key_is_horizontal_picture", false);
        boolean shouldBeTreatedAsRatio43 = arguments != null && arguments.getBoolean("key_should_be_treated_as_ratio_43", false);
        boolean isAspectRatio63 = !isHorizontalPicture
                && !shouldBeTreatedAsRatio43
                && CameraSettings.ratioConfig.getFloat().floatValue() == 1.7777778F;
        if (fromPreviewPage && !isAspectRatio63) {
            lightTheme = true;
            dropdownView.setImageResource(R.drawable.meitu_camera__face_dropdown_sel_white);
            root.setBackgroundColor(Color.TRANSPARENT);
        } else {
            lightTheme = false;
            dropdownView.setImageResource(R.drawable.meitu_camera__face_dropdown_sel_black);
            root.setBackgroundColor(Color.parseColor("#80000000"));
        }
        // Runs last so a forced or argument-driven transparent background overrides the #80000000
        // of the dark branch, while lightTheme and the dropdown icon keep the values chosen above.
        if (transBackground) {
            root.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * The list order defines adapter positions. The default selection is the stored setting + 2: a
     * stored 0 selects position 2, the first real level, and a stored -1 selects position 1.
     */
    private void initLevels() {
        levels.clear();
        // Back entry; its level -999 is what LevelClickListener checks to close this strip instead
        // of writing a setting.
        levels.add(new LevelItem(
                R.drawable.meitu_camera__recyclerview_white_icon,
                R.drawable.meitu_camera__recyclerview_white_icon,
                R.drawable.meitu_camera__recyclerview_back_icon,
                R.drawable.meitu_camera__recyclerview_back_icon,
                -999));

        // Level -1 is the "none" entry, reported in analytics as "无".
        levels.add(new LevelItem(
                R.drawable.meitu_camera__beauty_level_none_selected,
                R.drawable.meitu_camera__beauty_level_none,
                R.drawable.meitu_camera__beauty_level_none_selected,
                R.drawable.meitu_camera__beauty_level_none_opacity,
                -1));
        levels.add(new LevelItem(
                R.drawable.meitu_camera__beauty_level_one_selected,
                R.drawable.meitu_camera__beauty_level_one,
                R.drawable.meitu_camera__beauty_level_one_selected,
                R.drawable.meitu_camera__beauty_level_one_opacity,
                0));
        levels.add(new LevelItem(
                R.drawable.meitu_camera__beauty_level_two_selected,
                R.drawable.meitu_camera__beauty_level_two,
                R.drawable.meitu_camera__beauty_level_two_selected,
                R.drawable.meitu_camera__beauty_level_two_opacity,
                1));
        levels.add(new LevelItem(
                R.drawable.meitu_camera__beauty_level_three_selected,
                R.drawable.meitu_camera__beauty_level_three,
                R.drawable.meitu_camera__beauty_level_three_selected,
                R.drawable.meitu_camera__beauty_level_three_opacity,
                2));
        levels.add(new LevelItem(
                R.drawable.meitu_camera__beauty_level_four_selected,
                R.drawable.meitu_camera__beauty_level_four,
                R.drawable.meitu_camera__beauty_level_four_selected,
                R.drawable.meitu_camera__beauty_level_four_opacity,
                3));
        levels.add(new LevelItem(
                R.drawable.meitu_camera__beauty_level_five_selected,
                R.drawable.meitu_camera__beauty_level_five,
                R.drawable.meitu_camera__beauty_level_five_selected,
                R.drawable.meitu_camera__beauty_level_five_opacity,
                4));
        levels.add(new LevelItem(
                R.drawable.meitu_camera__beauty_level_six_selected,
                R.drawable.meitu_camera__beauty_level_six,
                R.drawable.meitu_camera__beauty_level_six_selected,
                R.drawable.meitu_camera__beauty_level_six_opacity,
                5));
        levels.add(new LevelItem(
                R.drawable.meitu_camera__beauty_level_seven_selected,
                R.drawable.meitu_camera__beauty_level_seven,
                R.drawable.meitu_camera__beauty_level_seven_selected,
                R.drawable.meitu_camera__beauty_level_seven_opacity,
                6));
        levelAdapter = new LevelAdapter(levels, CameraSettings.stickerLayoutSetting.getInt() + 2);
    }

    /**
     * Skips position 0, the back entry, and any position past the last row, so an out-of-range
     * stored level leaves the scroll where it is.
     */
    private void scrollToCurrent() {
        int curPos = levelAdapter.getSelectedPosition();
        if (curPos > levelAdapter.getItemCount() - 1 || curPos <= 0) {
            return;
        }

        levelsView.scrollToPosition(curPos);
    }

    private static void hideEffectTip(ActivityCamera activityCamera) {
        // Switches the materials fragment only when a controller exists and some material is
        // showing.
        final MaterialRedirectPager menuController = activityCamera.getMenuController();
        if (menuController != null && menuController.isAnyMaterialShowing()) {
            menuController.switchMaterialsFragment("FragmentCameraEffect");
        }
    }

    private void onDropdownClicked(View v) {
        // Casts the host context without a check, so this fragment must live in an ActivityCamera.
        final ActivityCamera activityCamera = ((ActivityCamera) getContext());
        if (activityCamera.isMenuShowing()) {
            // Posting defers the switch to a later main-thread pass instead of running it inside
            // the click.
            MainThreadUtil.post(() -> hideEffectTip(activityCamera));
        }
    }

    /**
     * Does nothing before the view exists. Passing force=true always leaves the root transparent,
     * while lightTheme is still recomputed from the arguments; the data-set change then rebinds
     * every row with the matching icon set.
     */
    public void refresh() {
        final View rootView = getView();
        if (rootView != null) {
            applyBackground(rootView, true);
            if (levelAdapter != null) {
                levelAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setListener(BeautyFaceFragment listener) {
        beautyHost = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, which hands levelAdapter to the RecyclerView.
        initLevels();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.meitu_camera__fragment_beauty_level, container, false);
        rootView.setClickable(true);
        levelsView = rootView.findViewById(R.id.beauty_levels_view);
        levelsView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        levelsView.setItemViewCacheSize(1);
        levelsView.setAdapter(levelAdapter);
        MTLinearLayoutManager layoutManager = new MTLinearLayoutManager(this.getHostActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setSmoothScrollSpeed(500.0F);
        // Turning off change animations stops RecyclerView from cross-fading a row each time
        // selectPosition rebinds it.
        if (levelsView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) levelsView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        levelsView.setLayoutManager(layoutManager);
        // Posted so the scroll runs after the layout manager is attached and the list has been
        // laid out.
        levelsView.post(this::scrollToCurrent);
        dropdownView = rootView.findViewById(R.id.dropdown_tv);
        dropdownView.setOnClickListener(this::onDropdownClicked);
        // Comes after dropdownView is found, because applyBackground sets its image.
        applyBackground(rootView, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subscribes this OptionListener to stickerLayoutSetting, which is what makes
        // onOptionChanged fire.
        registerObserver(CameraSettings.stickerLayoutSetting);
    }

    @Override
    public void onOptionChanged(PrefOption option) {
        if (option == CameraSettings.stickerLayoutSetting) {
            Logger2.log("FragmentBeautyLevel", "onOptionChanged beautyLevel: " + option.getInt());
            if (levelAdapter != null) {
                LevelItem selectedItem = (LevelItem) levelAdapter.getSelectedItem();
                // A null selection, or one already showing the new level, is left alone, so no
                // extra reselect or scroll happens.
                if (selectedItem != null && selectedItem.level != option.getInt().intValue()) {
                    levelAdapter.selectPosition(option.indexOfValue(), true);
                    if (levelsView != null) {
                        levelsView.scrollToPosition(option.indexOfValue());
                    }
                }
            }
        }
    }

    private class LevelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // getChildAdapterPosition gives RecyclerView.NO_POSITION (-1) for a row that is not
            // bound, and such taps are ignored.
            int position = levelsView.getChildAdapterPosition(v);
            if (position < 0) {
                return;
            }

            LevelItem item = (LevelItem) levelAdapter.getItems().get(position);
            // The back entry hides this fragment, reopens the face panel and resets it, without
            // writing the setting or moving the selection.
            if (item.level == -999) {
                getHostActivity().getSupportFragmentManager().beginTransaction().hide(BeautyLevelFragment.this).commit();
                // 打开美颜Fragment
                if (beautyHost != null) {
                    beautyHost.setPanelVisibility(View.VISIBLE);
                    beautyHost.resetToDefaultFace();
                }

                return;

            }
            // Analytics are sent only when set returns true; the selection and scroll below run
            // either way.
            if (CameraSettings.stickerLayoutSetting.set(item.level)) {
                final ActivityCamera activityCamera = (ActivityCamera) getActivitySafe();
                if (activityCamera != null) {
                    final BottomMenuController bottomMenuController = activityCamera.getBottomMenu();
                    if (bottomMenuController != null) {
                        HashMap<String, String> map = new HashMap<>();
                        int source = bottomMenuController.getCurrentMode();
                        // Mode 0 is reported as "视频" and every other mode as "直拍".
                        map.put("来源", source == 0 ? "视频" : "直拍");
                        // Level -1 is reported as "无" and other levels one-based, so level 0
                        // becomes "1" and level 6 becomes "7".
                        String key = item.level == -1 ? "无" : String.valueOf(item.level + 1);
                        map.put("美颜级别", key);
                        EventReporter.onEvent("camera_beautyrank", map);
                    }
                }
            }

            levelAdapter.selectPosition(position, true);

            RecyclerViewUtils.smoothScrollToPosition(levelsView.getLayoutManager(), levelsView, position);
        }
    }

    /**
     * Row holder that passes the shared click listener on to SelectableViewHolder.
     */
    private class LevelViewHolder extends SelectableViewHolder {

        public ImageView icon;

        public LevelViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
            icon = itemView.findViewById(R.id.level_icon);
        }
    }

    private class LevelAdapter extends SelectableAdapter<LevelViewHolder, LevelItem> {

        public LevelAdapter(List<LevelItem> items, int defaultSelectedPosition) {
            super(items, defaultSelectedPosition);
        }

        @Override
        public LevelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = View.inflate(parent.getContext(), R.layout.meitu_camera__beauty_level_selector, null);
            return new LevelViewHolder(root, clickListener);
        }

        @Override
        public void onBindViewHolder(LevelViewHolder holder, int position) {
            // The icon choice below reads itemView.isSelected(), so it comes after the base class
            // has bound the row.
            super.onBindViewHolder(holder, position);
            holder.itemView.setTag(position);
            LevelItem item = (LevelItem) getItems().get(position);
            // The light theme uses the opacity pair; the back entry has the same drawable for
            // selected and normal in both pairs.
            if (lightTheme) {
                holder.icon.setImageResource(holder.itemView.isSelected() ? item.selectedOpacityIcon : item.normalOpacityIcon);
            } else {
                holder.icon.setImageResource(holder.itemView.isSelected() ? item.selectedIcon : item.normalIcon);
            }
        }
    }

    /**
     * Four drawable ids, a selected and a normal icon for each theme, plus the level value written
     * to the setting.
     */
    private class LevelItem {

        public int selectedIcon;
        public int normalIcon;
        public int selectedOpacityIcon;
        public int normalOpacityIcon;
        public int level;

        public LevelItem(int selectedIcon, int normalIcon, int selectedOpacityIcon, int normalOpacityIcon, int level) {
            this.selectedIcon = selectedIcon;
            this.normalIcon = normalIcon;
            this.selectedOpacityIcon = selectedOpacityIcon;
            this.normalOpacityIcon = normalOpacityIcon;
            this.level = level;
        }
    }
}
