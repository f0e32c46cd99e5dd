/*
 * Hosts the camera effect panel, where a radio group switches between a filter child fragment and
 * a face beauty child fragment (a beauty-level child is added only when supportsBeautyLevel
 * returns true). onCreate reads the arguments. onCreateView binds the views, then
 * initChildFragments creates or recovers the children and commits them at once. Only after that
 * does it attach the radio listener and call applyTheme, which styles the panel and refreshes the
 * children. onCheckedChanged shows one child, hides the others, syncs icon and label selection,
 * and passes the shared seek bar between filter strength and the face fragment's own bar. The host
 * ActivityCamera is kept informed of filter selector and AR tip visibility.
 */
package com.renvozo.app.meitucamera;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import analytics.AnalyticsUtil;

import app.camera.settings.CameraSettings;

import app.material.feedback.TipBar;

import app.material.observer.PrefOption;

import app.prefs.PreferenceUtils;

import camera.effect.PictureData;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.library.uxkit.widget.NodeSeekBar;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraFilter;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;

public class CameraEffectFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, PrefOption.OptionListener {
    /**
     * Tag under which the filter child is registered. It is also the default initial tab and the
     * tag stamped on the shared seek bar while it drives filter strength.
     */
    private final String filterTag = "FragmentAdvancedFilterSelector";
    private RadioGroup switchGroup;
    private RadioButton filterRadio;
    private RadioButton beautyLevelRadio;
    private RadioButton beautyFaceRadio;
    private NodeSeekBar seekBar;
    private NodeSeekBar seekBarPart;
    private RelativeLayout faceliftTipLayout;
    private TextView faceliftTip;
    /**
     * Hides the facelift tip after a delay. It is replaced, not stacked, each time the tip is
     * shown again.
     */
    private CountDownTimer tipTimer;
    private TextView disableArView;

    /**
     * Created as an AdvancedFilterFragment in initChildFragments, which onCheckedChanged relies on
     * when it casts it to bind the seek bar listener.
     */
    private BaseFaceFragment filterFragment;
    private BeautyLevelFragment levelFragment;
    private BeautyFaceFragment faceFragment;
    private BeautySeekBarFragment adjustFragment;
    /**
     * Assigned only inside the beauty-level branch of initChildFragments, so it stays null while
     * supportsBeautyLevel returns false.
     */
    private Fragment currentFragment;
    private boolean hueEffectLocked;
    /**
     * Passed to every child. applyTheme treats the argument value 1 as avatar mode.
     */
    private int tempEffectMode = 0;
    /**
     * Decides which child is shown and which radio is checked on first creation. It falls back to
     * the filter tab when the argument is absent.
     */
    private String initialSubFragmentTag = filterTag;
    private View lineView;
    private RelativeLayout subRootLayout;
    private RelativeLayout rootLayout;
    private View filterLayout;
    private View beautyLayout;
    private View faceLayout;
    private ImageView filterIcon;
    private ImageView beautyIcon;
    private ImageView faceIcon;
    private TextView filterLabel;
    private TextView beautyLabel;
    private TextView faceLabel;
    private View faceNewBadge;
    private TipBar tipBar;

    public CameraEffectFragment() {
    }

    /**
     * Only the preview-page flag and the effect mode go into the arguments. Keys onCreate also
     * reads, such as the hue lock and initial tag, then take their defaults.
     */
    public static CameraEffectFragment newInstance(boolean isAvatarFlow, int tempEffectMode) {
        CameraEffectFragment fragment = new CameraEffectFragment();

        Bundle args = new Bundle();
        args.putBoolean("key_from_preview_page", isAvatarFlow);
        args.putInt("key_temp_effect_mode", tempEffectMode);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns false as written, so initChildFragments skips the level child and onCreateView hides
     * its radio and container.
     */
    private boolean supportsBeautyLevel() {
        return false;
    }

    /**
     * Looks each child up by tag first, so after recreation the restored fragments are reused
     * rather than added twice. Only a newly created child is added, hidden or made the checked
     * tab. All changes go into one transaction committed synchronously, so the children exist
     * before applyTheme calls filterFragment.onBeautyReset. The radios are checked here before
     * onCreateView attaches the group listener, so this selection does not fire onCheckedChanged.
     */
    private void initChildFragments() {
        boolean isHorizontal = false;
        boolean treatAsRatio43 = false;
        Bundle args = getArguments();
        if (args != null) {
            isHorizontal = args.getBoolean("key_is_horizontal_picture", false);
            treatAsRatio43 = args.getBoolean("key_should_be_treated_as_ratio_43", false);
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        faceFragment = (BeautyFaceFragment) fm.findFragmentByTag("FragmentBeautyFaceSelector");
        if (faceFragment == null) {
            // The face child lives in R.id.frame, while the filter child goes into R.id.frame2.
            // The face child also gets this fragment as its beauty host.
            faceFragment = BeautyFaceFragment.newInstance(true, true,
                    isHorizontal, treatAsRatio43, hueEffectLocked, tempEffectMode);
            transaction.add(R.id.frame, faceFragment, "FragmentBeautyFaceSelector");

            // Exactly one newly created child matches initialSubFragmentTag and stays visible.
            // Every other new child is hidden in the same transaction.
            boolean visible = "FragmentBeautyFaceSelector".equals(initialSubFragmentTag);
            if (visible && beautyFaceRadio != null) {
                beautyFaceRadio.setChecked(true);
                beautyIcon.setSelected(false);
                filterIcon.setSelected(false);
                faceIcon.setSelected(true);
                beautyLabel.setSelected(false);
                filterLabel.setSelected(false);
                faceLabel.setSelected(true);
            }
            if (!visible) {
                transaction.hide(faceFragment);
            }
            faceFragment.setBeautyHost(this);
        }
        if (supportsBeautyLevel()) {
            levelFragment = (BeautyLevelFragment) fm.findFragmentByTag("FragmentBeautyLevel");
            if (levelFragment == null) {
                levelFragment = BeautyLevelFragment.newInstance(true, true,
                        isHorizontal, treatAsRatio43, tempEffectMode);
                transaction.add(R.id.frame, levelFragment, "FragmentBeautyLevel");

                boolean visible = "FragmentBeautyLevel".equals(initialSubFragmentTag);
                if (visible && beautyLevelRadio != null) {
                    beautyLevelRadio.setChecked(true);
                    beautyIcon.setSelected(true);
                    filterIcon.setSelected(false);
                    faceIcon.setSelected(false);
                    beautyLabel.setSelected(true);
                    filterLabel.setSelected(false);
                    faceLabel.setSelected(false);

                }
                if (!visible) {
                    transaction.hide(levelFragment);
                }
            }
            currentFragment = levelFragment;
        }
        filterFragment = (BaseFaceFragment) fm.findFragmentByTag(filterTag);
        if (filterFragment == null) {
            filterFragment = AdvancedFilterFragment.newInstance(true, true,
                    isHorizontal, treatAsRatio43, hueEffectLocked, tempEffectMode);
            // The tip bar must already be set through setTipBar, or a null callback is stored on
            // the panel animator.
            filterFragment.panelAnimator.callback = tipBar;
            transaction.add(R.id.frame2, filterFragment, filterTag);

            boolean visible = filterTag.equals(initialSubFragmentTag);
            if (visible && filterRadio != null) {
                filterRadio.setChecked(true);
                beautyIcon.setSelected(false);
                filterIcon.setSelected(true);
                faceIcon.setSelected(false);
                beautyLabel.setSelected(false);
                filterLabel.setSelected(true);
                faceLabel.setSelected(false);
            }

            if (!visible) {
                transaction.hide(filterFragment);
            }
        }

        // Runs synchronously and tolerates a saved state, so it can run from onCreateView without
        // waiting for the next frame.
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * Handles the disable-AR button. It does nothing unless the host is an ActivityCamera. It
     * clears the activity's callbacks, hides the facelift tip, refreshes the face list and values,
     * gives the face fragment its own seek bar, and sets beautyFaceAdjust to true before reporting
     * the event.
     */
    private void onDisableArClicked(View view) {
        ActivityCamera activity = (ActivityCamera) getHostActivity();
        if (activity != null) {
            activity.clearCallbacks();
            showFaceliftTip(false);
            faceFragment.notifyAdapterChanged();
            faceFragment.refreshSeekBarValue();
            updateSeekBar(View.VISIBLE);
            CameraSettings.beautyFaceAdjust.updateValue(Boolean.TRUE, true, true);
            EventReporter.onEvent("cancel_ar_button");
        }
    }


    /**
     * Styles the panel by mode. Effect mode 1 from the arguments gets the avatar look. Otherwise
     * the stored preview ratio decides: exactly 16/9 as a float gives a dark translucent bar, 4:3
     * or a special device gives a white bar with black selectors, and 1:1 gives a transparent bar.
     * A ratio matching none of these leaves the earlier styling untouched. Afterwards each
     * existing child refreshes its own colors, and filterFragment must not be null at that point.
     */
    public void applyTheme() {
        boolean isAvatarMode = false;
        if (getArguments() != null) {
            isAvatarMode = getArguments().getInt("key_temp_effect_mode") == 1;
        }
        if (isAvatarMode) {
            lineView.setVisibility(View.VISIBLE);
            lineView.setBackgroundColor(getResources().getColor(R.color.color_white_10));
            subRootLayout.setBackgroundColor(getResources().getColor(R.color.white));
            rootLayout.setBackgroundColor(Color.TRANSPARENT);
            filterIcon.setBackgroundResource(R.drawable.meitu_camera__filter_white_selector);
            beautyIcon.setBackgroundResource(R.drawable.meitu_camera__beauty_white_selector);
            faceIcon.setBackgroundResource(R.drawable.meitu_camera__beauty_white_selector);
            filterLabel.setTextColor(getResources().getColorStateList(R.color.meitu_camera_edit_white_selector));
            beautyLabel.setTextColor(getResources().getColorStateList(R.color.meitu_camera_edit_white_selector));
            faceLabel.setTextColor(getResources().getColorStateList(R.color.meitu_camera_edit_white_selector));
        } else {
            PrefOption<Float> ratio = CameraSettings.ratioConfig;
            // Float equality works here only because the stored value is produced as the same
            // float constant. For example, 16/9 rounds to 1.7777778F.
            if (ratio.getValue().floatValue() == 1.7777778F) {
                lineView.setVisibility(View.VISIBLE);
                rootLayout.setBackgroundColor(Color.parseColor("#66000000"));
                faceliftTipLayout.setBackgroundColor(Color.parseColor("#55000000"));
                subRootLayout.setBackgroundColor(Color.TRANSPARENT);
                lineView.setBackgroundColor(getResources().getColor(R.color.color_white_10));
                filterIcon.setBackgroundResource(R.drawable.meitu_camera__filter_white_selector);
                beautyIcon.setBackgroundResource(R.drawable.meitu_camera__beauty_white_selector);
                faceIcon.setBackgroundResource(R.drawable.meitu_camera__beauty_white_selector);
                filterLabel.setTextColor(getResources().getColorStateList(R.color.meitu_camera_edit_white_selector));
                faceliftTip.setTextColor(getResources().getColorStateList(R.color.meitu_camera_edit_white_selector));
                beautyLabel.setTextColor(getResources().getColorStateList(R.color.meitu_camera_edit_white_selector));
                faceLabel.setTextColor(getResources().getColorStateList(R.color.meitu_camera_edit_white_selector));
            } else if (ratio.getValue().floatValue() == 1.3333334F || ScreenInfo.getInstance().isSpecialDevice()) {
                lineView.setVisibility(View.INVISIBLE);
                filterIcon.setBackgroundResource(R.drawable.meitu_camera__filter_black_selector);
                beautyIcon.setBackgroundResource(R.drawable.meitu_camera__beauty_black_selector);
                faceIcon.setBackgroundResource(R.drawable.meitu_camera__beauty_black_selector);
                filterLabel.setTextColor(getResources().getColorStateList(R.color.meitu_camera_edit_black_selector));
                beautyLabel.setTextColor(getResources().getColorStateList(R.color.meitu_camera_edit_black_selector));
                faceLabel.setTextColor(getResources().getColorStateList(R.color.meitu_camera_edit_black_selector));
                faceliftTip.setTextColor(getResources().getColorStateList(R.color.meitu_camera_edit_black_selector));
                rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
                faceliftTipLayout.setBackgroundColor(Color.parseColor("#C0ffffff"));
                subRootLayout.setBackgroundColor(Color.TRANSPARENT);
            } else if (ratio.getValue().floatValue() == 1.0F) {
                lineView.setVisibility(View.INVISIBLE);
                lineView.setBackgroundColor(getResources().getColor(R.color.color_f7f7f7));
                rootLayout.setBackgroundColor(Color.TRANSPARENT);
                subRootLayout.setBackgroundColor(Color.TRANSPARENT);
                filterIcon.setBackgroundResource(R.drawable.meitu_camera__filter_black_selector);
                beautyIcon.setBackgroundResource(R.drawable.meitu_camera__beauty_black_selector);
                faceIcon.setBackgroundResource(R.drawable.meitu_camera__beauty_black_selector);
                filterLabel.setTextColor(getResources().getColorStateList(R.color.meitu_camera_edit_black_selector));
                beautyLabel.setTextColor(getResources().getColorStateList(R.color.meitu_camera_edit_black_selector));
                faceLabel.setTextColor(getResources().getColorStateList(R.color.meitu_camera_edit_black_selector));
            }
        }

        // Runs after every branch, including a ratio that matched none, so the children are
        // refreshed even when nothing was restyled.
        filterFragment.onBeautyReset();
        if (levelFragment != null) {
            levelFragment.refresh();
        }
        if (adjustFragment != null) {
            adjustFragment.refreshColors();
        }
        if (faceFragment != null) {
            faceFragment.refreshAdapters();
        }
    }

    /**
     * VISIBLE means the face fragment shows its own bar and this shared bar is hidden. Any other
     * value does the reverse. seekBarPart is only checked for null here and its visibility is not
     * changed. Nothing happens until all three references exist.
     */
    public void updateSeekBar(int visibility) {
        if (seekBar != null && seekBarPart != null && faceFragment != null) {
            if (visibility == View.VISIBLE) {
                faceFragment.updateSeekBarVisibility(View.VISIBLE);
                seekBar.setVisibility(View.INVISIBLE);
            } else {
                faceFragment.updateSeekBarVisibility(View.INVISIBLE);
                seekBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns null when the filter child has not been created yet, which is before onCreateView.
     */
    public MaterialEntity getMaterialById(long materialId) {
        if (filterFragment == null) {
            return null;
        }
        return filterFragment.getMaterialSelector().findMaterialById(materialId);
    }

    public BaseFaceFragment getFilterFragment() {
        return filterFragment;
    }

    public boolean isFilterShown() {
        // Reports true only when the filter child exists and is not hidden.
        return filterFragment != null ? !filterFragment.isHidden() : false;
    }

    public MaterialEntity getSelectedFilterMaterial() {
        if (filterFragment != null) {
            return filterFragment.getSelectedMaterial();
        }
        return null;
    }

    public SeekBar getSeekBarPart() {
        return seekBarPart;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    /**
     * Returns the filter selector's current material only when it is a CameraSticker. Any other
     * selection, or none, gives null.
     */
    public MaterialEntity getSelectedSticker() {
        if (filterFragment == null) {
            return null;
        }
        MaterialEntity s = filterFragment.getMaterialSelector().getSelectedMaterial();
        if(s instanceof CameraSticker) {
            return s;
        } else {
            return null;
        }
    }

    public boolean isFilterVisible() {
        return filterFragment != null && !filterFragment.isHidden();
    }

    public void clearFilterSelection() {
        if (filterFragment != null) {
            filterFragment.getMaterialSelector().clearSelection();
        }
    }

    public void setTipBar(TipBar tipBar) {
        this.tipBar = tipBar;
    }


    /**
     * Forwards to the host only when it is an ActivityCamera. Otherwise the call is ignored.
     */
    public void updateCameraTips(boolean visible) {
        FragmentActivity activity = getHostActivity();
        if (activity instanceof ActivityCamera) {
            ActivityCamera cameraActivity = (ActivityCamera) activity;
            cameraActivity.setArTipsVisible(visible);
        }
    }

    /**
     * Hiding works whenever the layout exists. Showing also needs a face child whose isNoSticker
     * is false. The timer runs for 5000 ms and ticks each 1000 ms. Any tick hides the tip early
     * once the face child or its selector view is not visible, so the tip lasts at most five
     * seconds and disappears as soon as the user leaves the face panel.
     */
    public void showFaceliftTip(boolean show) {
        if (!show) {
            if (faceliftTipLayout != null) {
                faceliftTipLayout.setVisibility(View.GONE);
            }
        } else if (faceFragment != null && !faceFragment.isNoSticker() && faceliftTipLayout != null) {
            // Cancelling the previous timer keeps one timer alive, so a repeated show restarts the
            // full five-second window.
            if (tipTimer != null) {
                tipTimer.cancel();
            }
            tipTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (!(faceFragment.isVisible() && faceFragment.filterSelectorView.getVisibility() == View.VISIBLE)) {
                        faceliftTipLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFinish() {
                    faceliftTipLayout.setVisibility(View.GONE);
                }
            };

            faceliftTipLayout.setVisibility(View.VISIBLE);
            tipTimer.start();
        }
    }

    @Override
    public void onOptionChanged(PrefOption option) {
        if (option == CameraSettings.arWatermarkEnabled) {
        }
    }

    /**
     * Each tab shows its child and hides the others in one transaction committed with state loss
     * allowed. It also sets the icon and label selection by hand and tells the host whether the
     * filter selector is visible.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        ActivityCamera activity = (ActivityCamera) getHostActivity();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (checkedId == R.id.rb_switch_filter) {
            EventReporter.onEvent("camera_filterincut", "滤镜美颜tab切换", "滤镜");
            filterIcon.setSelected(true);
            beautyIcon.setSelected(false);
            faceIcon.setSelected(false);
            beautyLabel.setSelected(false);
            filterLabel.setSelected(true);
            faceLabel.setSelected(false);
            ft.show(filterFragment)
                    .hide(faceFragment);

            if (activity != null) {
                activity.setFilterSelectorVisible(true);
            }

            updateCameraTips(false);

            // The strength bar is shown only when a material is selected whose id is not
            // 2007601000L. Otherwise the bar keeps its previous state.
            if (filterFragment != null
                    && filterFragment.getMaterialSelector().getSelectedMaterial() != null
                    && filterFragment.getMaterialSelector().getSelectedMaterial().getMaterialId() != 2007601000L
                    && seekBar != null) {
                updateSeekBar(View.INVISIBLE);
                // Tagging the bar with the filter tag marks it as driving filter strength.
                seekBar.setTag(filterTag);
                // A strength stored for the current sticker key wins. Without one, the explicitly
                // selected filter's alpha is used. When neither exists, the bar keeps its last
                // progress.
                Integer strength = FilterSelectorFragment.filterAlphaMap.get(FilterSelectorFragment.currentStickerKey);
                if (strength != null) {
                    seekBar.setProgress(strength);
                } else {
                    CameraFilter cameraFilter = PictureData.getInstance().explicitlySelectedFilter.value;
                    if (cameraFilter != null) {
                        seekBar.setProgress(cameraFilter.getFilterAlpha());
                    }
                }
                seekBar.setVisibility(View.VISIBLE);
                seekBar.setShowStandard(false);
                seekBar.invalidate();
                ((AdvancedFilterFragment) filterFragment).bindSeekBarListener();
            }
            AnalyticsUtil.reportEffectListShow("拍前");
        } else if (checkedId == R.id.rb_switch_beauty_level) {
            EventReporter.onEvent("camera_filterincut", "滤镜美颜tab切换", "美颜");

            filterIcon.setSelected(false);
            beautyIcon.setSelected(true);
            faceIcon.setSelected(false);
            beautyLabel.setSelected(true);
            filterLabel.setSelected(false);
            faceLabel.setSelected(false);

            // With supportsBeautyLevel returning false, this tab's radio is hidden in
            // onCreateView, so this branch is not reached from the UI.
            ft.show(currentFragment)
                    .hide(filterFragment)
                    .hide(faceFragment);

            if (activity != null) {
                activity.setFilterSelectorVisible(false);
            }
            updateCameraTips(false);
            if (seekBar != null) {
                seekBar.setVisibility(View.INVISIBLE);
                seekBarPart.setVisibility(View.INVISIBLE);
            }
        } else if (checkedId == R.id.rb_switch_beauty_face) {
            EventReporter.onEvent("camera_filterincut", "滤镜美颜tab切换", "美颜");
            filterIcon.setSelected(false);
            beautyIcon.setSelected(false);
            faceIcon.setSelected(true);
            beautyLabel.setSelected(false);
            filterLabel.setSelected(false);
            faceLabel.setSelected(true);
            // The face tab hands the seek bar to the face fragment and refreshes its panel before
            // showing it. This branch leaves the AR tips as they are.
            updateSeekBar(View.VISIBLE);
            faceFragment.refreshPanel();
            ft.show(faceFragment)
                    .hide(filterFragment);

            if (activity != null) {
                activity.setFilterSelectorVisible(false);
            }

        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Copies the arguments into fields before onCreateView, because initChildFragments passes them
     * to the children.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            hueEffectLocked = args.getBoolean("key_hue_effect_locked");
            tempEffectMode = args.getInt("key_temp_effect_mode");
            initialSubFragmentTag = args.getString("key_initial_sub_fragment_tag", filterTag);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The binding order matters. Views are looked up first, then the children are created,
        // then the listener is attached, and applyTheme runs last because it touches both the
        // views and the filter child.
        final View root = inflater.inflate(R.layout.meitu_camera__effect, container, false);
        subRootLayout = root.findViewById(R.id.sub_root_layout);
        rootLayout = root.findViewById(R.id.root_layout);
        filterRadio = root.findViewById(R.id.rb_switch_filter);
        beautyLevelRadio = root.findViewById(R.id.rb_switch_beauty_level);
        beautyFaceRadio = root.findViewById(R.id.rb_switch_beauty_face);

        filterLayout = root.findViewById(R.id.rl_filter);
        beautyLayout = root.findViewById(R.id.rl_beauty);
        faceLayout = root.findViewById(R.id.rl_face);

        filterIcon = root.findViewById(R.id.iv_filter);
        beautyIcon = root.findViewById(R.id.iv_beauty);
        faceIcon = root.findViewById(R.id.iv_face);

        filterLabel = root.findViewById(R.id.tv_filter);
        beautyLabel = root.findViewById(R.id.tv_beauty);
        faceLabel = root.findViewById(R.id.tv_face);

        lineView = root.findViewById(R.id.line);
        seekBar = root.findViewById(R.id.seek_bar);
        seekBar.setTag(filterTag);
        seekBarPart = root.findViewById(R.id.seek_bar_part);
        faceliftTipLayout = root.findViewById(R.id.rl_facelift_tip);
        faceliftTip = root.findViewById(R.id.tv_facelift_tip);
        // Hides the facelift tip from the start. It only appears later through
        // showFaceliftTip(true).
        showFaceliftTip(false);
        disableArView = root.findViewById(R.id.tv_disable_ar);
        disableArView.setOnClickListener(this::onDisableArClicked);
        faceNewBadge = root.findViewById(R.id.face_new);
        // The preference defaults to true, so the host shows the filter badge until the flag is
        // stored as false. A host that is not an ActivityCamera fails the cast here.
        if (PreferenceUtils.getBoolean4(getHostActivity(), "sp_camera_filter_new", true)) {
            ActivityCamera cameraActivity = (ActivityCamera) getHostActivity();
            if (cameraActivity != null) {
                cameraActivity.showFilterNewBadge();
            }
        }

        initChildFragments();

        switchGroup = root.findViewById(R.id.rg_switch_effect);
        // Hides both the level radio and its container, so only the filter and face tabs remain.
        if (!supportsBeautyLevel()) {
            beautyLevelRadio.setVisibility(View.GONE);
            root.findViewById(R.id.rl_beauty).setVisibility(View.GONE);
        }

        // Attached only after initChildFragments, so the radios it checked did not trigger tab
        // switching.
        switchGroup.setOnCheckedChangeListener(this);

        applyTheme();

        return root;
    }

    /**
     * Passes this fragment's hidden state to each child that implements CameraStateListener, since
     * hiding the parent does not flip the children's own hidden flags.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (filterFragment != null && filterFragment instanceof CameraStateListener) {
            ((CameraStateListener) filterFragment).onStateChanged(hidden);
        }
        if (faceFragment != null && faceFragment instanceof CameraStateListener) {
            ((CameraStateListener) faceFragment).onStateChanged(hidden);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
