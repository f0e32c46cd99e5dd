package com.renvozo.meitupic.modularembellish;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.velnedor.EnhanceFragment;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.library.uxkit.widget.MulDirSeekBar;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.meitupic.modularembellish.ToneSplitValueBean.ToneCategories;
import com.renvozo.meitupic.modularembellish.bean.EnhanceSelector;

import java.util.ArrayList;

import constants.FileConstants;

/**
 * The enhance editor (opened from the embellish hub): a strip of adjustments (EnhanceFragment),
 * one shared seek bar, and the HSL and tone split panels, which take the seek bar and the colour
 * list over while open. Each adjustment's value is kept by its type; the preview shows brightness,
 * contrast and saturation, and OK writes them into the picture.
 */
public class ActivityEnhanceGL extends MTImageProcessActivity implements View.OnClickListener {

    /**
     * The adjustments by type (the strip's order); 12 opens the tone split panel, 14 the HSL one.
     */
    private static final String[] EFFECT_NAMES = {"\u667a\u80fd\u8865\u5149", "\u4eae\u5ea6",
            "\u5bf9\u6bd4\u5ea6", "\u8272\u6e29", "\u9971\u548c\u5ea6", "\u9ad8\u5149\u8c03\u8282",
            "\u6697\u90e8\u6539\u5584", "\u892a\u8272", "\u9510\u5316", "\u6697\u89d2", "\u7ed3\u6784",
            "\u9897\u7c92", "\u8272\u8c03\u5206\u79bb", "\u8272\u6563", "HSL", "\u8272\u8c03",
            "\u8272\u8c03\u5206\u79bb\u9ad8\u5149", "\u8272\u8c03\u5206\u79bb\u9634\u5f71",
            "\u8272\u76f8", "\u9971\u548c\u5ea6", "\u660e\u5ea6"};
    private static final int[] EFFECT_LABELS = {R.string.meitu_enhance__smart, R.string.meitu_enhance__brightness,
            R.string.meitu_enhance__contrast, R.string.meitu_enhance__temperature, R.string.meitu_enhance__saturation,
            R.string.meitu_enhance__highlight, R.string.meitu_enhance__shadow, R.string.meitu_enhance__fade,
            R.string.meitu_enhance__sharpen, R.string.meitu_enhance__vignette, R.string.meitu_enhance__structure,
            R.string.meitu_enhance__grain, R.string.meitu_enhance__tone_split, R.string.meitu_enhance__dispersion,
            R.string.meitu_enhance__hsl, R.string.meitu_enhance__tone};
    /** Types whose bar starts in the middle (0 there) and goes both ways. */
    private static final int[] TWO_WAY = {1, 2, 3, 4, 5, 6, 15};

    private final int[] values = new int[EFFECT_LABELS.length];
    private final HslColorBean hslColorBean = new HslColorBean();
    private final ToneSplitValueBean toneSplitValue = new ToneSplitValueBean();
    private int selectedType = -1;

    private ImageView preview;
    private TextView valueText;
    private View compareButton;
    private View bottomBar;
    private View seekBarPanel;
    private MulDirSeekBar seekBar;
    private RecyclerView colorPicker;
    private EnhanceFragment enhanceFragment;
    private Bitmap source;

    private final SeekBar.OnSeekBarChangeListener effectListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (selectedType < 0 || selectedType >= values.length) {
                return;
            }
            int value = isTwoWay(selectedType) ? progress - bar.getMax() / 2 : progress;
            showValueText(value);
            if (fromUser) {
                values[selectedType] = value;
                enhanceFragment.updateChangedState(value);
                requestGlRefresh();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            reportAdjustEvent(selectedType);
        }
    };

    /** The event name of an adjustment type, or "" for an unknown one. */
    public static String getEffectName(int type) {
        return type >= 0 && type < EFFECT_NAMES.length ? EFFECT_NAMES[type] : "";
    }

    public static void reportAdjustEvent(int type) {
        EventReporter.onEvent("mh_enhanceadjust", "\u529f\u80fd", getEffectName(type));
    }

    private static boolean isTwoWay(int type) {
        for (int t : TWO_WAY) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_enhance__activity_gl);
        preview = findViewById(R.id.img_preview);
        valueText = findViewById(R.id.tv_value);
        seekBarPanel = findViewById(R.id.enhance_seekbar_panel);
        seekBar = findViewById(R.id.enhance_seekbar);
        colorPicker = findViewById(R.id.enhance_color_picker);
        colorPicker.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        compareButton = findViewById(R.id.btn_compare);
        compareButton.setOnTouchListener(this::onCompareTouch);
        bottomBar = findViewById(R.id.enhance_bottom_bar);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        rebindSeekBarListener();

        NativeBitmap image = processProcedure == null ? null : processProcedure.getProcessedImage();
        source = image == null ? null : image.getImage();
        preview.setImageBitmap(source);

        ArrayList<EnhanceSelector> selectors = new ArrayList<>();
        for (int type = 0; type < EFFECT_LABELS.length; type++) {
            selectors.add(new EnhanceSelector(type, R.string.meitu_auto_velnedor__effect_icon, EFFECT_LABELS[type], false));
        }
        enhanceFragment = EnhanceFragment.newInstance(typeId, toneSplitValue, hslColorBean, false);
        enhanceFragment.setSelectors(selectors);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.enhance_menu_container, enhanceFragment, "EnhanceFragment").commitNow();
    }

    @Nullable
    @Override
    public ImageProcessProcedure createProcedure() {
        return new ImageProcessProcedure("\u589e\u5f3a", FileConstants.previewImage, 1, 0, false);
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (AbsRedirectModuleActivity.isWithinClickInterval(500L)) {
            return;
        }
        if (v.getId() == R.id.btn_ok) {
            Bitmap adjusted = adjusted(source);
            if (adjusted != source && processProcedure.appendProcess(pipeline -> pipeline
                    .pipeline_replace(NativeBitmap.createBitmap(adjusted), pipeline.getFaceData()))) {
                commitResult(null);
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (enhanceFragment != null && enhanceFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /** A strip item was picked: the bar shows that adjustment's value (the panels set their own). */
    public void selectEffect(int type) {
        selectedType = type;
        if (type == 12 || type == 14 || type >= values.length) {
            return;
        }
        seekBar.setSeekBarType(isTwoWay(type) ? 1 : 0);
        seekBar.setMax(isTwoWay(type) ? 200 : 100);
        seekBar.setProgress(isTwoWay(type) ? values[type] + 100 : values[type]);
        showValueText(values[type]);
        setSeekBarPanelVisible(true);
        colorPicker.setVisibility(View.GONE);
    }

    public MulDirSeekBar getSeekBar() {
        return seekBar;
    }

    public RecyclerView getColorPickerRecycler() {
        colorPicker.setVisibility(View.VISIBLE);
        return colorPicker;
    }

    /** Gives the bar back to the strip's adjustments after a panel had it. */
    public void rebindSeekBarListener() {
        seekBar.setOnSeekBarChangeListener(effectListener);
    }

    public void setSeekBarPanelVisible(boolean visible) {
        seekBarPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** A panel's bar: HSL values run 0-200 around 100, tone split ones 0-200 from 0. */
    public void updateSeekBarForHsl(MulDirSeekBar bar, ColorType color, int type) {
        bar.setMax(type == 16 || type == 17 ? ToneSplitValueBean.MAX_VALUE : 2 * HslValueBean.INITIAL_VALUE);
        setSeekBarPanelVisible(true);
    }

    public void showValueText(int value) {
        valueText.setText(String.valueOf(value));
    }

    /** A panel opens (or closes) over the bottom bar, which gives way to it. */
    public void animatePanel(boolean show) {
        bottomBar.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /** The compare button (held: the picture as it came): shown for every adjustment but the first. */
    public void setPreviewVisible(boolean visible) {
        compareButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean onCompareTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            preview.clearColorFilter();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            requestGlRefresh();
        }
        return true;
    }

    /** The strip here is one page (no pager to hold still while a panel is open). */
    public void setPagerScrollable(boolean scrollable) {
    }

    public void markEffectTipSeen(int type) {
    }

    public void onHslChanged(HslColorBean bean, ColorType color) {
        hslColorBean.getBy(color).setProgress(bean.getCurrentCategoryType(),
                bean.getBy(color).getProgress(bean.getCurrentCategoryType()));
    }

    public void onToneSplitChanged(ToneSplitValueBean bean) {
        toneSplitValue.setToneValue(bean.getActiveCategory(), bean.getActiveColorType(), bean.getActiveValue());
    }

    public void applyToneTexture(ToneCategories category, ColorType color) {
        toneSplitValue.setActiveCategory(category);
        toneSplitValue.setActiveColorType(color);
    }

    /** A panel's value was set: the panel's own strip type (HSL 18-20, tone 16-17) and colour. */
    public void onEffectValueChanged(int type, ColorType color, int progress) {
        if (type == 16 || type == 17) {
            values[12] = toneSplitValue.isCategoryChanged(ToneCategories.HIGHLIGHT)
                    || toneSplitValue.isCategoryChanged(ToneCategories.SHADOW) ? 1 : 0;
        } else {
            values[14] = hslColorBean.isHueChanged() || hslColorBean.isSaturationChanged()
                    || hslColorBean.isLightnessChanged() ? 1 : 0;
        }
    }

    /** Draws the preview again with the current values. */
    public void requestGlRefresh() {
        preview.setColorFilter(new ColorMatrixColorFilter(colorMatrix()));
    }

    /** Brightness, contrast and saturation as one colour matrix (all 0 is the identity). */
    private ColorMatrix colorMatrix() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(1f + values[4] / 100f);
        float scale = 1f + values[2] / 100f;
        float shift = 255f * values[1] / 200f + 128f * (1f - scale);
        matrix.postConcat(new ColorMatrix(new float[]{scale, 0, 0, 0, shift, 0, scale, 0, 0, shift,
                0, 0, scale, 0, shift, 0, 0, 0, 1, 0}));
        return matrix;
    }

    /** The picture with the values applied, or the picture itself when none is set. */
    private Bitmap adjusted(Bitmap bitmap) {
        if (bitmap == null || (values[1] == 0 && values[2] == 0 && values[4] == 0)) {
            return bitmap;
        }
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix()));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
