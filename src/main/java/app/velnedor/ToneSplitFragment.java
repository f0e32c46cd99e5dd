/*
 * Runs the split-toning panel, where two tabs (highlight and shadow), a palette of six color
 * swatches and the activity's seek bar edit one ToneSplitValueBean holding an active category, an
 * active color and a value. Tab and swatch picks update the bean and ask the activity for the
 * matching tone texture. syncSeekBarProgress then loads the value and pushes it to the activity
 * for a redraw. Dragging writes the active value back through applyToneBean, and a release near
 * zero snaps it to zero. Tab ids 16 and 17 stand for the two categories throughout, and eventFlags
 * records which tab saw a progress change.
 */
package app.velnedor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import colorpicker.ColorList;

import com.renvozo.library.uxkit.widget.MulDirSeekBar;
import com.renvozo.meitupic.modularembellish.ActivityEnhanceGL;
import com.renvozo.meitupic.modularembellish.ColorItem;
import com.renvozo.meitupic.modularembellish.ColorType;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.ToneSplitValueBean;
import com.renvozo.meitupic.modularembellish.ToneSplitValueBean.ToneCategories;
import com.renvozo.meitupic.modularembellish.bean.EnhanceSelector;

import app.velnedor.adapter.EnhanceAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import display.DensityUtils;

public class ToneSplitFragment extends Fragment {

    /**
     * Built in initViews over a local two-entry list, with highlight at position 0 and shadow at
     * position 1; these are the indices setHaveChanged receives.
     */
    private EnhanceAdapter selectorAdapter;
    /**
     * Tone split values.
     * High light/shadow values and tints.
     */
    private ToneSplitValueBean toneBean;
    private MulDirSeekBar seekBar;

    private TextView tipText;
    private RecyclerView colorRecycler;
    private ColorList<ColorItem> colorPalette;

    public EnhanceFragment callback;
    private ActivityEnhanceGL activity;
    /**
     * One entry per tone tab, reset to "0" in onCreate and set to "1" by the seek bar listener for
     * the tab held in selectedType.
     */
    public HashMap<String, String> eventFlags;


    {
        eventFlags = new HashMap<>(3);
    }

    /**
     * Tab id of the last tapped tab, 16 for highlight or 17 for shadow; it starts at 16, changes
     * only in selectCategory, and only decides which eventFlags key is set.
     */
    private int selectedType = 16;

    // 应用新的数值
    private void applyToneBean() {
        // Sends the whole bean, not just the value that changed.
        if (activity != null) {
            activity.onToneSplitChanged(this.toneBean);
        }
    }

    /**
     * Uses seek bar type 0, unlike the HSL panel; without the activity it returns early and leaves
     * seekBar null.
     */
    private void setupSeekBar() {
        if (activity == null) {
            return;
        }
        seekBar = activity.getSeekBar();
        seekBar.setSeekBarType(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Mirrors whether the active category differs from its default, so the tab is updated
            // only when that state flips during a drag.
            private boolean wasChanged = false;
            private int startProgress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    toneBean.setActiveValue(progress);
                    applyToneBean();
                }

                if (activity != null) {
                    // 显示值为进度的一半
                    float value = progress / 2f;
                    // Progress 50 shows 25, and because the cast drops the half, 51 also shows 25.
                    activity.showValueText((int) value);
                    activity.requestGlRefresh();
                }

                // Only a user drag that flips the category's changed state touches the adapter,
                // with highlight at position 0 and shadow at position 1.
                if (fromUser && wasChanged != toneBean.isCategoryChanged(toneBean.getActiveCategory())) {
                    wasChanged = !wasChanged;
                    selectorAdapter.setHaveChanged(toneBean.getActiveCategory() == ToneCategories.HIGHLIGHT ? 0 : 1, wasChanged);
                }

                // 埋点事件记录
                switch (selectedType) {
                    // Sits outside the fromUser check, so programmatic progress changes also set
                    // the flag.
                    case 16:
                        eventFlags.put("色调分离高光", "1");
                        break;

                    case 17:
                        eventFlags.put("色调分离阴影", "1");
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startProgress = seekBar.getProgress();
                // Resyncs the flag at touch start, because tab or color switches may have changed
                // it since the last drag.
                wasChanged = toneBean.isCategoryChanged(toneBean.getActiveCategory());
                tipText.setText(String.valueOf(startProgress));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Integer halving makes progress 0 to 5 snap to 0: 5/2 is 2, while 6/2 is 3 and is
                // kept.
                if (seekBar.getProgress() / 2 <= 2) {
                    seekBar.setProgress(0);
                    // Stored by hand because the setProgress(0) above is not from the user; the
                    // tab flag is cleared along with it.
                    toneBean.setActiveValue(0);
                    wasChanged = false;
                    selectorAdapter.setHaveChanged(
                            toneBean.getActiveCategory() != ToneCategories.HIGHLIGHT ? 1 : 0,
                            wasChanged
                    );
                }
                if (activity != null) {
                    // 显示值为进度的一半
                    float value = seekBar.getProgress() / 2f;
                    // Converts the active category to its tab id for both the effect update and
                    // the adjust report.
                    int type = categoryToType(toneBean.getActiveCategory());
                    activity.showValueText((int) value);

                    activity.onEffectValueChanged(type, toneBean.getActiveColorType(), seekBar.getProgress());
                    activity.requestGlRefresh();
                    // Compares against the touch-start progress after any snap, so dragging from 0
                    // to 4 and releasing reports nothing.
                    if (seekBar.getProgress() != startProgress) {
                        // 发送参数调节的统计
                        ActivityEnhanceGL.reportAdjustEvent(type);
                    }
                }
            }
        });
        // Loads the value and redraws before applySeekBarValue passes the seek bar to the
        // activity.
        syncSeekBarProgress();
        applySeekBarValue();
    }

    /**
     * Needs the host activity for the color recycler; builds the palette first, then the seek bar,
     * then the tabs.
     */
    private void initViews(View view) {
        LayoutInflater popupTipInflater = LayoutInflater.from(getContext());
        View popupTipRoot = popupTipInflater.inflate(R.layout.seekbar_tip_content, null);
        tipText = popupTipRoot.findViewById(R.id.pop_text);

        colorRecycler = activity.getColorPickerRecycler();

        ColorItem pickedColor;
        // Six swatches, and the palette's size is taken from this list.
        List<ColorItem> hslColorList = new ArrayList<>();
        pickedColor = new ColorItem(ColorType.RED, new float[]{210f, 46f, 78f});
        hslColorList.add(pickedColor);
        pickedColor = new ColorItem(ColorType.ORANGE, new float[]{255f, 136f, 73f});
        hslColorList.add(pickedColor);
        pickedColor = new ColorItem(ColorType.YELLOW, new float[]{255f, 228f, 73f});
        hslColorList.add(pickedColor);
        pickedColor = new ColorItem(ColorType.GREEN, new float[]{74f, 255f, 73f});
        hslColorList.add(pickedColor);
        pickedColor = new ColorItem(ColorType.BLUE, new float[]{73f, 157f, 255f});
        hslColorList.add(pickedColor);
        pickedColor = new ColorItem(ColorType.PURPLE, new float[]{180f, 73f, 255f});
        hslColorList.add(pickedColor);
        colorPalette = new ColorList<>(colorRecycler, new ToneColorCallback(this), hslColorList.size());

        int currentIndex = EnhanceFragment.findColorIndex(toneBean.getActiveColorType(), hslColorList, 0);
        colorPalette.setSelectedIndex(currentIndex);
        // Runs before selectorAdapter exists; the listener touches the adapter only on user drags
        // and on release, so the first sync does not reach it.
        setupSeekBar();

        colorPalette.setItemSize(DensityUtils.dpToPx(26f));
        colorPalette.setColors(hslColorList);

        RecyclerView controllerRecycler = view.findViewById(R.id.enhance_selectors_list);

        // A local list, so the tab flags are rebuilt from the bean each time the view is created.
        final ArrayList<EnhanceSelector> selectors = new ArrayList<>();
        EnhanceSelector selector = new EnhanceSelector(16, R.string.icon_velnedor_tonesplit_highlight,
                R.string.velnedor_effect_tinge_separate_highlight, false);
        selector.haveChanged = toneBean.isCategoryChanged(ToneCategories.HIGHLIGHT);
        selectors.add(selector);
        selector = new EnhanceSelector(17, R.string.icon_velnedor_tonesplit_shadow,
                R.string.velnedor_effect_tinge_separate_shadow, false);
        selector.haveChanged = toneBean.isCategoryChanged(ToneCategories.SHADOW);
        selectors.add(selector);

        // Same mapping as categoryToType: 16 for highlight, 17 for shadow.
        int type = toneBean.getActiveCategory() == ToneCategories.HIGHLIGHT ? 16 : 17;
        selectorAdapter = new EnhanceAdapter(getActivity(), type, selectors);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), selectors.size());
        controllerRecycler.setLayoutManager(layoutManager);
        controllerRecycler.setAdapter(selectorAdapter);
        // The lambda passes the swatch list so that selectCategory can find the palette index of
        // the bean's color.
        selectorAdapter.setListener((v, p, s) -> selectCategory(hslColorList, v, p, s));

        view.findViewById(R.id.img_back).setOnClickListener(this::onBackClicked);
        selectorAdapter.trackCurrentSelection();
    }

    /**
     * 设置底部纹理的颜色
     *
     * @param selectedItem ColorItem 选择的颜色
     * @param index        int 选择的下标
     */
    private void selectColor(ColorItem selectedItem, int index) {
        toneBean.setActiveColorType(selectedItem.colorType);
        // Switching color resets the active value to 0 before the new texture is applied, so the
        // previous strength is not carried over.
        toneBean.setActiveValue(0);
        // Not from the user, so the listener only updates the text, the redraw and eventFlags.
        seekBar.setProgress(0);
        if (activity != null) {
            // 颜色改变后使用新的色调分离纹理渲染。
            activity.applyToneTexture(toneBean.getActiveCategory(), toneBean.getActiveColorType());
        }

        applyToneBean();
        // Sets the tab marker from the bean after the reset rather than assuming it was cleared.
        boolean wasChanged = toneBean.isCategoryChanged(toneBean.getActiveCategory());
        selectorAdapter.setHaveChanged(
                toneBean.getActiveCategory() != ToneCategories.HIGHLIGHT ? 1 : 0,
                wasChanged);
        syncSeekBarProgress();
        applySeekBarValue();
    }

    /**
     * 选择色调分离里要调节的选项。
     * 高光与阴影。
     *
     * @param index    int
     * @param selector EnhanceSelector
     */
    private void selectCategory(List<ColorItem> hslColorList, View ignored, int index, EnhanceSelector selector) {
        // Records the tab for eventFlags before the bean's category is switched.
        selectedType = selector.type;
        toneBean.setActiveCategory(selector.type == 16 ?
                ToneCategories.HIGHLIGHT : ToneCategories.SHADOW);
        // Moves the palette selection to the bean's color after the category switch.
        colorPalette.setSelectedIndex(EnhanceFragment.findColorIndex(toneBean.getActiveColorType(), hslColorList, 0));
        if (activity != null) {
            // 页签切换时根据类型及颜色显示纹理。
            activity.applyToneTexture(toneBean.getActiveCategory(), toneBean.getActiveColorType());
        }
        syncSeekBarProgress();
        applySeekBarValue();
    }

    private void onBackClicked(View view) {
        releaseResources();
    }

    /**
     * Creates a new instance of ToneSplitFragment.
     *
     * @param toneSplitBean ToneSplitValueBean 色调分离的值
     * @return ToneSplitFragment
     */
    public static ToneSplitFragment newInstance(ToneSplitValueBean toneSplitBean) {
        // Uses the same key as onSaveInstanceState, so onCreate reads arguments and saved state
        // alike.
        ToneSplitFragment fragment = new ToneSplitFragment();
        Bundle args = new Bundle();
        args.putParcelable("PARAM_TONE_SPLIT_VALUE_BEAN", toneSplitBean);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passes the tab id from categoryToType in the position where the HSL panel passes its
     * category type.
     */
    private void applySeekBarValue() {
        if (activity != null) {
            activity.updateSeekBarForHsl(
                    seekBar,
                    toneBean.getActiveColorType(),
                    categoryToType(toneBean.getActiveCategory())
            );
        }
    }

    /**
     * Unlike the HSL version, it also reports the value to the activity and redraws on every sync;
     * when the value is unchanged, setProgress fires no callback, so the text is shown here.
     */
    private void syncSeekBarProgress() {
        if (toneBean != null) {
            int lastProgress = seekBar.getProgress();
            seekBar.setProgress(toneBean.getActiveValue());
            if (lastProgress == seekBar.getProgress() && activity != null) {
                activity.showValueText((int) (seekBar.getProgress() / 2f));
            }
            if (activity != null) {
                activity.onEffectValueChanged(
                        categoryToType(toneBean.getActiveCategory()),
                        toneBean.getActiveColorType(),
                        seekBar.getProgress()
                );
                activity.requestGlRefresh();
            }
        }
    }

    /**
     * Any category other than HIGHLIGHT maps to 17; these are the ids the tabs are built with in
     * initViews.
     */
    private static final int categoryToType(ToneCategories category) {
        return category == ToneCategories.HIGHLIGHT ? 16 : 17;
    }


    /**
     * Same teardown as the HSL panel; change code 12 is reported once if either category differs
     * from its default.
     */
    protected void releaseResources() {
        notifyClose();

        if (colorRecycler != null) {
            colorRecycler.setAdapter(null);
        }

        if (colorPalette != null) {
            colorPalette.removeDecoration();
            colorPalette = null;
        }

        if (activity != null) {
            activity.animatePanel(false);
            activity.rebindSeekBarListener();
            activity.setSeekBarPanelVisible(false);
            activity.setPagerScrollable(true);
        }

        for (ToneCategories category : ToneCategories.values()) {
            if (toneBean.isCategoryChanged(category)) {
                if (callback != null) {
                    callback.markChanged(12);
                }
                break;
            }
        }
    }

    /**
     * Call this method to refresh the panel UI to match any data changes.
     */
    public void refresh() {
        // Uses the seek bar and the adapter, so initViews must have run first.
        applySeekBarValue();
        syncSeekBarProgress();
        selectorAdapter.trackCurrentSelection();
    }

    /**
     * 通知回调面板已关闭
     */
    public void notifyClose() {
        if (callback != null) {
            callback.onPanelDismissed("ToneSplitFragment");
        }
    }

    public void setCallback(EnhanceFragment fragment) {
        this.callback = fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other host leaves activity null, and the activity calls that check for null are
        // skipped.
        if (getActivity() != null && getActivity() instanceof ActivityEnhanceGL) {
            this.activity = (ActivityEnhanceGL) getActivity();
        }
        // Both flags start at "0" on every creation, including after a restore.
        eventFlags.put("色调分离高光", "0");
        eventFlags.put("色调分离阴影", "0");

        // Saved state wins over arguments; a missing bean becomes a new ToneSplitValueBean, so
        // toneBean is not null afterwards.
        if (savedInstanceState != null && savedInstanceState.containsKey("PARAM_TONE_SPLIT_VALUE_BEAN")) {
            this.toneBean = savedInstanceState.getParcelable("PARAM_TONE_SPLIT_VALUE_BEAN");
        } else {
            Bundle args = getArguments();
            this.toneBean = args == null ? null : args.getParcelable("PARAM_TONE_SPLIT_VALUE_BEAN");
        }

        if (this.toneBean == null) {
            this.toneBean = new ToneSplitValueBean();
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tone_split, container, false);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Skipped if releaseResources already nulled the palette.
        if (colorPalette != null) {
            colorPalette.removeDecoration();
            colorPalette = null;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the bean is saved; selectedType and eventFlags are not, and the tabs are rebuilt
        // from the bean.
        outState.putParcelable("PARAM_TONE_SPLIT_VALUE_BEAN", toneBean);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    // 颜色列表选中回调的入口
    public static void dispatchColorSelected(ToneSplitFragment fragment, ColorItem item, int index) {
        // Reached from ToneColorCallback.onColorPicked and forwards to the private selectColor.
        fragment.selectColor(item, index);
    }
}
