/*
 * Runs the HSL adjustment panel, where a row of category tabs, a palette of seven color swatches
 * and the activity's seek bar together edit one HslColorBean that stores a progress for each color
 * and category. Picking a swatch or a tab changes the bean's current color or category.
 * syncSeekBarProgress then loads the stored value into the seek bar, and applyToRenderer passes
 * the seek bar, color and category to the activity. Dragging writes the value back into the bean
 * and notifies the activity. onCreate reads the bean and selectors from arguments or saved state,
 * onViewCreated wires the views, and releaseResources gives the seek bar and pager back to the
 * activity.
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
import com.renvozo.meitupic.modularembellish.HslColorBean;
import com.renvozo.meitupic.modularembellish.HslValueBean;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.bean.EnhanceSelector;

import app.velnedor.adapter.EnhanceAdapter;

import java.util.ArrayList;
import java.util.List;

import display.DensityUtils;

public class HslFragment extends Fragment {
    /**
     * Created in initViews, so it is null until the view has been built; it renders the selectors
     * list, including each tab's haveChanged marker.
     */
    EnhanceAdapter selectorAdapter;
    /**
     * Not null after onCreate, because a fresh HslColorBean replaces a missing argument or saved
     * value.
     */
    private HslColorBean colorBean = null;
    /**
     * The activity's seek bar, assigned in setupSeekBar; syncSeekBarProgress dereferences it, so
     * the color and category handlers rely on setupSeekBar having run first.
     */
    private MulDirSeekBar seekBar;

    private TextView tipText;
    private RecyclerView colorRecycler;
    private ColorList<ColorItem> colorPalette;

    /**
     * Starts empty and is replaced only by a non-empty list in onCreate; the adapter gets this
     * same list instance, so setting haveChanged on an element and then notifying changes what the
     * tabs show.
     */
    private ArrayList<EnhanceSelector> selectors = new ArrayList<>();
    private ActivityEnhanceGL activity;
    public EnhanceFragment callback;

    /**
     * Takes over the activity's seek bar with type 1 and a listener bound to this panel, then
     * loads the current value; without the host activity it returns early and leaves seekBar null.
     */
    private void setupSeekBar() {
        if (activity == null) {
            return;
        }
        seekBar = activity.getSeekBar();
        seekBar.setSeekBarType(1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress at touch start, compared on release to decide whether the value really
            // changed.
            private int startProgress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write into the bean; the setProgress calls in
                // syncSeekBarProgress arrive with fromUser false, so loading a stored value never
                // writes it back.
                if (fromUser) {
                    colorBean.getBy(colorBean.getCurrentColor()).setProgress(colorBean.getCurrentCategoryType(), progress);
                    if (activity != null) {
                        activity.onHslChanged(colorBean, colorBean.getCurrentColor());
                    }
                }
                if (activity != null) {
                    // Shows the offset from the neutral 100, so progress 130 shows 30 and progress
                    // 70 shows -30.
                    activity.showValueText(progress - 100);
                }
                // This only sets the tab's changed flag; clearing it is left to
                // onStopTrackingTouch, which checks every color first. Notifying only on the
                // false-to-true flip avoids rebinding the tabs on every drag step.
                if(progress!=seekBar.getMax()/2) {
                    // 当不为中间的默认值时，在页签上显示红点。
                    EnhanceSelector hslSelector = EnhanceFragment.findSelector(colorBean.getCurrentCategoryType(), selectors);
                    if (hslSelector != null && !hslSelector.haveChanged) {
                        hslSelector.haveChanged = true;
                        if (selectorAdapter != null) {
                            selectorAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startProgress = seekBar.getProgress();
                tipText.setText(String.valueOf(startProgress));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                EnhanceSelector hslSelector = EnhanceFragment.findSelector(colorBean.getCurrentCategoryType(), selectors);
                // 在默认值附近时将值设置为默认值
                if (hslSelector != null && 98 <= seekBar.getProgress() && seekBar.getProgress() <= 102) {
                    seekBar.setProgress(100);
                    if (activity != null) {
                        activity.showValueText(0);
                    }
                    // The bean is written here by hand because the setProgress(100) above is not
                    // from the user, so the listener will not store it.
                    colorBean.getBy(colorBean.getCurrentColor()).setProgress(colorBean.getCurrentCategoryType(), 100);
                    // 恢复默认值时不显示页签上的红点
                    boolean allDefault = true;
                    // The flag belongs to the category tab, so it is cleared only when every color
                    // type's value in the current category is 100; a color with no value bean is
                    // skipped.
                    for (ColorType type : ColorType.values()) {
                        HslValueBean valueBean = colorBean.getBy(type);
                        if (valueBean != null && valueBean.getProgress(colorBean.getCurrentCategoryType()) != 100) {
                            allDefault = false;
                            break;
                        }
                    }
                    if(allDefault && hslSelector.haveChanged){
                        hslSelector.haveChanged = false;
                        selectorAdapter.notifyDataSetChanged();
                    }
                }
                if (activity != null) {
                    activity.onEffectValueChanged(colorBean.getCurrentCategoryType(), colorBean.getCurrentColor(), seekBar.getProgress());
                    activity.requestGlRefresh();
                    // Compares against the touch-start progress after any snap, so dragging from
                    // 100 to 101 and releasing reports nothing.
                    if (seekBar.getProgress() != startProgress) {
                        ActivityEnhanceGL.reportAdjustEvent(colorBean.getCurrentCategoryType());
                    }
                }
            }
        });
        // Shows the bean's value for the current color and category right away, before the seek
        // bar is handed to the activity.
        syncSeekBarProgress();
        applyToRenderer();
    }

    /**
     * Needs the host activity, because the color recycler comes from it; builds the palette, then
     * the seek bar, then the tabs.
     */
    private void initViews(View view) {
        LayoutInflater popupTipInflater = LayoutInflater.from(getContext());
        View popupTipRoot = popupTipInflater.inflate(R.layout.seekbar_tip_content, null);
        tipText = popupTipRoot.findViewById(R.id.pop_text);

        // The recycler belongs to the activity, which is why releaseResources detaches its adapter
        // instead of dropping it.
        colorRecycler = activity.getColorPickerRecycler();

        ColorItem pickedColor;
        // Seven swatches, one for each listed ColorType, in the order the palette shows them.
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
        pickedColor = new ColorItem(ColorType.DULL_RED, new float[]{255f, 44f, 166f});
        hslColorList.add(pickedColor);

        // Preselects the swatch of the bean's current color, so the palette and the seek bar open
        // on the same color.
        int currentIndex = EnhanceFragment.findColorIndex(colorBean.getCurrentColor(), hslColorList, 0);
        colorPalette = new ColorList<>(colorRecycler, new ColorSelectionBridge(this), ColorType.values().length);
        colorPalette.setSelectedIndex(currentIndex);
        // Runs before the tabs exist. If the stored value differs from the current progress, the
        // listener may set the tab's flag while selectorAdapter is still null, and the adapter
        // created below then reads the flag already set.
        setupSeekBar();

        colorPalette.setItemSize(DensityUtils.dpToPx(26f));
        colorPalette.setColors(hslColorList);

        RecyclerView controllerRecycler = view.findViewById(R.id.enhance_selectors_list);

        // One column per selector puts every tab on a single row; the list has to be non-empty,
        // because GridLayoutManager rejects a span count below 1.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), selectors.size());
        controllerRecycler.setLayoutManager(layoutManager);
        int currentCategoryType = colorBean.getCurrentCategoryType();
        selectorAdapter = new EnhanceAdapter(getActivity(), currentCategoryType, selectors);
        controllerRecycler.setAdapter(selectorAdapter);
        selectorAdapter.setListener(this::selectCategory);

        view.findViewById(R.id.img_back).setOnClickListener(this::onBackClicked);
        selectorAdapter.trackCurrentSelection();
    }


    /**
     * 切换当前调节的颜色
     *
     * @param selectedItem ColorItem 选择的颜色
     * @param index        int 选择的下标
     */
    private void selectColor(ColorItem selectedItem, int index) {
        // Only the color changes and the category stays, so the seek bar then shows this color's
        // value in the same category.
        colorBean.setCurrentColor(selectedItem.colorType);
        syncSeekBarProgress();
        applyToRenderer();
    }

    private void selectCategory(View ignored, int index, EnhanceSelector selector) {
        // Only the category changes and the color stays, so the seek bar shows the current color's
        // value for the new category.
        colorBean.setCurrentCategoryType(selector.type);
        syncSeekBarProgress();
        applyToRenderer();
    }

    private void onBackClicked(View view) {
        releaseResources();
    }

    /**
     * The arguments use the same keys as onSaveInstanceState, so onCreate reads either source the
     * same way.
     */
    public static HslFragment newInstance(HslColorBean hslColorBean, ArrayList<EnhanceSelector> selectors) {
        HslFragment fragment = new HslFragment();
        Bundle args = new Bundle();
        args.putParcelable("PARAM_HSL_COLOR_BEAN", hslColorBean);
        args.putParcelableArrayList("PARAM_HSL_ENHANCE_SELECTORS", selectors);
        fragment.setArguments(args);
        return fragment;
    }

    private void applyToRenderer() {
        if (activity != null) {
            activity.updateSeekBarForHsl(seekBar, colorBean.getCurrentColor(), colorBean.getCurrentCategoryType());
        }
    }

    private void syncSeekBarProgress() {
        HslValueBean hslBean = colorBean.getBy(colorBean.getCurrentColor());
        // A color with no value bean leaves the seek bar as it was.
        if (hslBean != null) {
            int lastProgress = seekBar.getProgress();
            int progress = hslBean.getProgress(colorBean.getCurrentCategoryType());
            seekBar.setProgress(progress);
            // setProgress does not call the listener when the value is unchanged, so the text is
            // shown here instead; switching between two colors that are both at 100 still shows 0.
            if (lastProgress == progress && activity != null) {
                activity.showValueText(progress - 100);
            }
        }
    }

    private void notifyClose() {
        if (callback != null) {
            callback.onPanelDismissed("HslFragment");
        }
    }


    /**
     * Called from onCreate before the adapter exists, so the notify matters only on later calls.
     */
    private void setSelectors(ArrayList<EnhanceSelector> selectors) {
        this.selectors = selectors;
        if (selectorAdapter != null) {
            selectorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tears the panel down in order: it tells the callback, detaches the activity-owned color
     * recycler and the palette decoration, then restores the activity's seek bar listener, panel
     * and pager.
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

        // Reports change code 14 at most once, when any tab still carries its changed flag.
        for (EnhanceSelector selector : selectors) {
            if (selector.haveChanged) {
                if (callback != null) {
                    callback.markChanged(14);
                }
                break;
            }
        }
    }

    /**
     * Uses the seek bar and the adapter, so initViews must have run first.
     */
    public void refresh() {
        applyToRenderer();
        syncSeekBarProgress();
        selectorAdapter.trackCurrentSelection();
    }

    public void setCallback(EnhanceFragment fragment) {
        this.callback = fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other host leaves activity null, and the activity calls that check for null are then
        // skipped.
        if (getActivity() != null && getActivity() instanceof ActivityEnhanceGL) {
            this.activity = (ActivityEnhanceGL) getActivity();
        }
        ArrayList<EnhanceSelector> selectors;
        // Saved state wins over arguments, and containsKey on the bean key decides the source for
        // both values.
        if (savedInstanceState != null && savedInstanceState.containsKey("PARAM_HSL_COLOR_BEAN")) {
            this.colorBean = savedInstanceState.getParcelable("PARAM_HSL_COLOR_BEAN");
            selectors = savedInstanceState.getParcelableArrayList("PARAM_HSL_ENHANCE_SELECTORS");
        } else {
            Bundle args = getArguments();
            this.colorBean = args == null ? null : args.getParcelable("PARAM_HSL_COLOR_BEAN");
            selectors = args == null ? null : args.getParcelableArrayList("PARAM_HSL_ENHANCE_SELECTORS");
        }

        if (this.colorBean == null) {
            this.colorBean = new HslColorBean();
        }

        // A null or empty list keeps the empty default.
        if (selectors != null && selectors.size() > 0) {
            setSelectors(selectors);
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hsl, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // releaseResources nulls colorPalette, so the decoration is removed only once, by
        // whichever path runs first.
        if (colorPalette != null) {
            colorPalette.removeDecoration();
            colorPalette = null;
        }
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("PARAM_HSL_COLOR_BEAN", colorBean);
        // Saves the selectors with their haveChanged flags, so the tab markers survive recreation.
        outState.putParcelableArrayList("PARAM_HSL_ENHANCE_SELECTORS", selectors);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    // 颜色列表选中回调的入口
    public static void dispatchColorSelected(HslFragment fragment, ColorItem item, int index) {
        fragment.selectColor(item, index);
    }
}
