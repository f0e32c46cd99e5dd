/*
 * Shows a panel of advanced adjustment buttons, each with a marker dot and a caption, in a dark or
 * light theme. onCreate reads the theme flag and a PhotoInfoBean from the arguments set by
 * newInstance. onCreateView binds and themes the views, then showModifiedItems turns on the dot of
 * every adjustment whose value differs from its reference value. A tap reports an analytics event
 * and passes a string key such as "seniorLight" to the listener given by setListener. The same
 * keys drive setItemVisible, which toggles a dot and a button background and records in the shared
 * PictureData whether any of eleven adjustment dots is showing.
 */
package com.renvozo.app.meitucamera;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvozo.album2.multiPic.CutParams;
import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;

import camera.effect.PictureData;

public class SeniorEditFragment extends BaseCameraFragment implements View.OnClickListener {

    /**
     * When true, the buttons keep the black drawables set in onCreateView, because
     * setButtonBackground then leaves them alone. It is read from the arguments in onCreate and
     * stays false if there are none.
     */
    private boolean useDarkTheme;

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them. If one
     * side changes without the other, the fragment falls back to the light theme and no photo
     * data.
     */
    private static final String KEY_USE_DARK_THEME = "key_use_dark_theme";
    private static final String KEY_PHOTO_INFO_BEAN = "key_photo_info_bean";

    /**
     * Receives the adjustment key on each tap. While it is null, taps do nothing and
     * showModifiedItems returns early.
     */
    private AbstractCameraFragment listener;

    /**
     * Current adjustment values of the photo, passed through the arguments as a Parcelable. It is
     * null when no arguments or no bean were given, and then no dot is shown at creation.
     */
    private PhotoInfoBean photoInfo;

    /**
     * Tappable adjustment icons. In the light theme their background switches between an "on"
     * drawable and a "_normal" drawable.
     */
    private ImageView highlightButton;
    private ImageView contrastRatioButton;
    private ImageView sharpeningButton;
    private ImageView saturationButton;
    private ImageView temperatureButton;
    private ImageView dispersionButton;
    private ImageView regulationButton;
    private ImageView darkerImprovementButton;
    private ImageView darkerFadeButton;
    private ImageView darkAngleButton;
    private ImageView asteniaButton;
    private ImageView cutButton;
    private ImageView correctButton;

    /**
     * Marker dots, one per adjustment. A dot is VISIBLE when its adjustment is changed and
     * INVISIBLE otherwise, so the row keeps its spacing.
     */
    private ImageView cutDot;
    private ImageView correctDot;
    private ImageView highlightDot;
    private ImageView contrastRatioDot;
    private ImageView sharpeningDot;
    private ImageView saturationDot;
    private ImageView temperatureDot;
    private ImageView dispersionDot;
    private ImageView regulationDot;
    private ImageView darkerImprovementDot;
    private ImageView darkerFadeDot;
    private ImageView darkAngleDot;
    private ImageView astheniaDot;

    /**
     * Captions under the icons. Only their text color depends on the theme.
     */
    private TextView cutLabel;
    private TextView correctLabel;
    private TextView highlightLabel;
    private TextView contrastRatioLabel;
    private TextView sharpeningLabel;
    private TextView saturationLabel;
    private TextView colorTemperatureLabel;
    private TextView dispersionLabel;
    private TextView regulationLabel;
    private TextView darkerImprovementLabel;
    private TextView darkerFadeLabel;
    private TextView darkAngleLabel;
    private TextView astheniaLabel;

    /**
     * Marks each adjustment whose stored value differs from its reference value. The reference is
     * 100 for light, contrast, saturation, temperature, highlight, shadows and vignette, and 0 for
     * dispersion, fade and sharpen. For example, contrast 120 shows the contrast dot, while
     * contrast 100 leaves it untouched. This method only turns dots on, never off, and it needs
     * bound views, so it runs at the end of onCreateView.
     */
    private void showModifiedItems() {
        // It also returns without a listener, so setListener has to come before onCreateView for
        // the starting state to appear.
        if (photoInfo == null || listener == null) {
            return;
        }
        if (photoInfo.light != 100) {
            setItemVisible("seniorLight", true);
        }

        if (photoInfo.contrast != 100) {
            setItemVisible("seniorContrastRatio", true);
        }

        if (photoInfo.saturation != 100) {
            setItemVisible("seniorSaturation", true);
        }

        if (photoInfo.temperature != 100) {
            setItemVisible("seniorTemperature", true);
        }

        if (photoInfo.dispersion != 0) {
            setItemVisible("seniorDispersion", true);
        }

        // highLight maps to the "seniorHighLight" key, which setItemVisible routes to the
        // regulation dot and button. The highlight dot and button belong to light, keyed
        // "seniorLight".
        if (photoInfo.highLight != 100) {
            setItemVisible("seniorHighLight", true);
        }

        if (photoInfo.shadows != 100) {
            setItemVisible("seniorShadows", true);
        }

        if (photoInfo.fade != 0) {
            setItemVisible("seniorFade", true);
        }

        if (photoInfo.vignette != 100) {
            setItemVisible("seniorVignette", true);
        }

        if (photoInfo.sharpen != 0) {
            setItemVisible("seniorSharpen", true);
        }

        // Correction counts as changed when any one of its three values differs from 50, 50 and
        // 30. For example, horizontal 50, vertical 55 and central 30 still marks it.
        if (photoInfo.correctHorizontal != 50
                || photoInfo.correctVertical != 50
                || photoInfo.correctCentral != 30) {
            setItemVisible("seniorCorrect", true);
        }

        // A missing blur or cut object counts as unchanged. Blur is changed for any type other
        // than 0, and cut is changed when CutParams.hasChanged reports it.
        if (photoInfo.blurParams != null) {
            if (photoInfo.blurParams.type != 0) {
                setItemVisible("seniorBlur", true);
            }
        }

        if (photoInfo.cutParams != null) {
            if (CutParams.hasChanged(photoInfo.cutParams)) {
                setItemVisible("seniorCut", true);
            }
        }
    }

    /**
     * Returns true as soon as one of the eleven tone and effect dots is VISIBLE. The cut and
     * correct dots are not checked, so a change only in cut or correction gives false. The result
     * feeds the shared flag written by setItemVisible, and bindViews must have run first, since
     * every dot field is dereferenced.
     */
    private boolean anyDotVisible() {

        // 亮度
        if (highlightDot.getVisibility() == View.VISIBLE) {
            return true;
        }

        // 对比度
        if (contrastRatioDot.getVisibility() == View.VISIBLE) {
            return true;
        }

        // 锐化
        if (sharpeningDot.getVisibility() == View.VISIBLE) {
            return true;
        }

        // 饱和度
        if (saturationDot.getVisibility() == View.VISIBLE) {
            return true;
        }

        // 色温
        if (temperatureDot.getVisibility() == View.VISIBLE) {
            return true;
        }

        // 色散
        if (dispersionDot.getVisibility() == View.VISIBLE) {
            return true;
        }

        // 高光
        if (regulationDot.getVisibility() == View.VISIBLE) {
            return true;
        }

        // 阴影改善
        if (darkerImprovementDot.getVisibility() == View.VISIBLE) {
            return true;
        }

        // 褪色
        if (darkerFadeDot.getVisibility() == View.VISIBLE) {
            return true;
        }

        // 暗角
        if (darkAngleDot.getVisibility() == View.VISIBLE) {
            return true;
        }

        // 模糊
        if (astheniaDot.getVisibility() == View.VISIBLE) {
            return true;
        }

        return false;
    }

    /**
     * In the dark theme this returns without touching the button, so the black drawable from
     * onCreateView stays regardless of state. In the light theme, VISIBLE picks onId and any other
     * visibility picks offId.
     */
    private void setButtonBackground(ImageView button, int onId, int offId, int visibility) {
        if (useDarkTheme) {
            return;
        }
        if (visibility == View.VISIBLE) {
            button.setBackgroundResource(onId);
        } else {
            button.setBackgroundResource(offId);
        }
    }

    /**
     * Stores the theme flag and the photo bean in the arguments Bundle, so onCreate reads them
     * back. Because they travel as fragment arguments, they are also available when the system
     * recreates the fragment.
     */
    public static SeniorEditFragment newInstance(boolean useDarkTheme, PhotoInfoBean photoInfoBean) {
        SeniorEditFragment seniorEditFragment = new SeniorEditFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_USE_DARK_THEME, useDarkTheme);
        bundle.putParcelable(KEY_PHOTO_INFO_BEAN, photoInfoBean);
        seniorEditFragment.setArguments(bundle);
        return seniorEditFragment;
    }

    /**
     * Looks up every button, caption and dot in the inflated layout and makes this fragment the
     * click handler of the thirteen buttons. Dots and captions get no listener, so only icon taps
     * reach onClick. This must run before the theming and before any setItemVisible call, since
     * both use the fields it fills.
     */
    private void bindViews(View view) {
        cutButton = (ImageView) view.findViewById(R.id.iv_edit_cut);
        correctButton = (ImageView) view.findViewById(R.id.iv_edit_correct);
        cutLabel = (TextView) view.findViewById(R.id.tv_edit_cut);
        correctLabel = (TextView) view.findViewById(R.id.tv_edit_correct);

        cutButton.setOnClickListener(this);
        correctButton.setOnClickListener(this);

        highlightButton = (ImageView) view.findViewById(R.id.iv_edit_highlight);
        contrastRatioButton = (ImageView) view.findViewById(R.id.iv_edit_contrastratio);
        sharpeningButton = (ImageView) view.findViewById(R.id.iv_edit_sharpening);
        saturationButton = (ImageView) view.findViewById(R.id.iv_edit_saturation);
        temperatureButton = (ImageView) view.findViewById(R.id.iv_edit_temperature);
        dispersionButton = (ImageView) view.findViewById(R.id.iv_edit_dispersion);
        regulationButton = (ImageView) view.findViewById(R.id.iv_edit_regulation);
        darkerImprovementButton = (ImageView) view.findViewById(R.id.iv_edit_darker_improvement);
        darkerFadeButton = (ImageView) view.findViewById(R.id.iv_edit_darker_fade);
        darkAngleButton = (ImageView) view.findViewById(R.id.iv_edit_dark_angle);
        asteniaButton = (ImageView) view.findViewById(R.id.iv_edit_asthenia);

        highlightLabel = (TextView) view.findViewById(R.id.tv_edit_highlight);
        contrastRatioLabel = (TextView) view.findViewById(R.id.tv_edit_contrastratio);
        sharpeningLabel = (TextView) view.findViewById(R.id.tv_edit_sharpening);
        saturationLabel = (TextView) view.findViewById(R.id.tv_edit_saturation);
        colorTemperatureLabel = (TextView) view.findViewById(R.id.tv_edit_color_temperature);
        dispersionLabel = (TextView) view.findViewById(R.id.tv_edit_dispersion);
        regulationLabel = (TextView) view.findViewById(R.id.tv_edit_regulation);
        darkerImprovementLabel = (TextView) view.findViewById(R.id.tv_edit_darker_improvement);
        darkerFadeLabel = (TextView) view.findViewById(R.id.tv_edit_darker_fade);
        darkAngleLabel = (TextView) view.findViewById(R.id.tv_edit_dark_angle);
        astheniaLabel = (TextView) view.findViewById(R.id.tv_edit_asthenia);

        cutDot = (ImageView) view.findViewById(R.id.iv_edit_cut_dot);
        correctDot = (ImageView) view.findViewById(R.id.iv_edit_correct_dot);
        highlightDot = (ImageView) view.findViewById(R.id.iv_edit_highlight_dot);
        contrastRatioDot = (ImageView) view.findViewById(R.id.iv_edit_contrastratio_dot);
        sharpeningDot = (ImageView) view.findViewById(R.id.iv_edit_sharpening_dot);
        saturationDot = (ImageView) view.findViewById(R.id.iv_edit_saturation_dot);
        temperatureDot = (ImageView) view.findViewById(R.id.iv_edit_temperature_dot);
        dispersionDot = (ImageView) view.findViewById(R.id.iv_edit_dispersion_dot);
        regulationDot = (ImageView) view.findViewById(R.id.iv_edit_regulation_dot);
        darkerImprovementDot = (ImageView) view.findViewById(R.id.iv_edit_darker_improvement_dot);
        darkerFadeDot = (ImageView) view.findViewById(R.id.iv_edit_darker_fade_dot);
        darkAngleDot = (ImageView) view.findViewById(R.id.iv_edit_dark_angle_dot);
        astheniaDot = (ImageView) view.findViewById(R.id.iv_edit_asthenia_dot);

        highlightButton.setOnClickListener(this);
        contrastRatioButton.setOnClickListener(this);
        sharpeningButton.setOnClickListener(this);
        saturationButton.setOnClickListener(this);
        temperatureButton.setOnClickListener(this);
        dispersionButton.setOnClickListener(this);
        regulationButton.setOnClickListener(this);
        darkerImprovementButton.setOnClickListener(this);
        darkerFadeButton.setOnClickListener(this);
        darkAngleButton.setOnClickListener(this);
        asteniaButton.setOnClickListener(this);
    }

    /**
     * Sets one adjustment's dot and, in the light theme, its button background, using the same
     * keys that onClick sends. For example, ("seniorFade", true) shows darkerFadeDot and the
     * meitu_camera__fade background. An unknown key changes no view but still recomputes the
     * shared flag at the end, and the views must already be bound.
     */
    public void setItemVisible(String name, boolean visible) {
        // Hiding uses INVISIBLE rather than GONE, so the dot keeps its space and the icons do not
        // shift.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        if ("seniorCut".equals(name)) {
            cutDot.setVisibility(visibility);
            setButtonBackground(cutButton, R.drawable.meitu_camera__cut,
                    R.drawable.meitu_camera__cut_normal, visibility);
        }
        if ("seniorCorrect".equals(name)) {
            correctDot.setVisibility(visibility);
            setButtonBackground(correctButton, R.drawable.meitu_camera__correct,
                    R.drawable.meitu_camera__correct_normal, visibility);
        }
        if ("seniorLight".equals(name)) {
            highlightDot.setVisibility(visibility);
            setButtonBackground(highlightButton, R.drawable.meitu_camera__highlight,
                    R.drawable.meitu_camera__highlight_normal, visibility);
        }
        if ("seniorContrastRatio".equals(name)) {
            contrastRatioDot.setVisibility(visibility);
            setButtonBackground(contrastRatioButton, R.drawable.meitu_camera_contrastratio,
                    R.drawable.meitu_camera_contrastratio_normal, visibility);
        }
        if ("seniorSaturation".equals(name)) {
            saturationDot.setVisibility(visibility);
            setButtonBackground(saturationButton, R.drawable.meitu_camera__saturation,
                    R.drawable.meitu_camera__saturation_normal, visibility);
        }
        if ("seniorTemperature".equals(name)) {
            temperatureDot.setVisibility(visibility);
            setButtonBackground(temperatureButton, R.drawable.meitu_camera__color_temperature,
                    R.drawable.meitu_camera__color_temperature_normal, visibility);
        }
        if ("seniorHighLight".equals(name)) {
            regulationDot.setVisibility(visibility);
            setButtonBackground(regulationButton, R.drawable.meitu_camera__luminance_regulation,
                    R.drawable.meitu_camera__luminance_regulation_normal, visibility);
        }
        if ("seniorShadows".equals(name)) {
            darkerImprovementDot.setVisibility(visibility);
            setButtonBackground(darkerImprovementButton, R.drawable.meitu_camera__darker_improvement,
                    R.drawable.meitu_camera__darker_improvement_normal, visibility);
        }
        if ("seniorFade".equals(name)) {
            darkerFadeDot.setVisibility(visibility);
            setButtonBackground(darkerFadeButton, R.drawable.meitu_camera__fade,
                    R.drawable.meitu_camera__fade_normal, visibility);
        }
        if ("seniorVignette".equals(name)) {
            darkAngleDot.setVisibility(visibility);
            setButtonBackground(darkAngleButton, R.drawable.meitu_camera__dark_angle,
                    R.drawable.meitu_camera__dark_angle_normal, visibility);
        }
        if ("seniorSharpen".equals(name)) {
            sharpeningDot.setVisibility(visibility);
            setButtonBackground(sharpeningButton, R.drawable.meitu_camera__sharpening,
                    R.drawable.meitu_camera__sharpening_normal, visibility);
        }
        if ("seniorDispersion".equals(name)) {
            dispersionDot.setVisibility(visibility);
            setButtonBackground(dispersionButton, R.drawable.meitu_camera__dispersion,
                    R.drawable.meitu_camera__dispersion_normal, visibility);
        }
        if ("seniorBlur".equals(name)) {
            astheniaDot.setVisibility(visibility);
            setButtonBackground(asteniaButton, R.drawable.meitu_camera__asthenia,
                    R.drawable.meitu_camera__asthenia_normal, visibility);
        }
        // Every call, whatever the key, writes the result of anyDotVisible into the shared
        // PictureData instance. Code reading explicitlySelectedFilterApplied therefore sees the
        // state after the latest change.
        PictureData.getInstance().explicitlySelectedFilterApplied.value = anyDotVisible();
    }

    /**
     * Stores the receiver of tap keys. showModifiedItems also checks this field, so call it before
     * the view is created.
     */
    public void setListener(AbstractCameraFragment listener) {
        this.listener = listener;
    }


    /**
     * Works in two passes over the view id. The first reports an analytics event and returns for
     * an unknown id, and the second forwards the matching key to the listener. For example,
     * tapping iv_edit_regulation reports "camera_specularity" and sends "seniorHighLight". This
     * method never changes a dot itself; that happens only through setItemVisible.
     */
    @Override
    public void onClick(View view) {
        // Without a listener, even the analytics event is skipped.
        if (listener == null) {
            return;
        }
        if (view.getId() == R.id.iv_edit_cut) {
            EventReporter.onEvent("camera_editcutrate");
        } else if (view.getId() == R.id.iv_edit_correct) {
            EventReporter.onEvent("camera_correct");
        } else if (view.getId() == R.id.iv_edit_highlight) {
            EventReporter.onEvent("camera_lightness");
        } else if (view.getId() == R.id.iv_edit_contrastratio) {
            EventReporter.onEvent("camera_contrast");
        } else if (view.getId() == R.id.iv_edit_saturation) {
            EventReporter.onEvent("camera_saturation");
        } else if (view.getId() == R.id.iv_edit_temperature) {
            EventReporter.onEvent("camera_colortemp");
        } else if (view.getId() == R.id.iv_edit_regulation) {
            EventReporter.onEvent("camera_specularity");
        } else if (view.getId() == R.id.iv_edit_darker_improvement) {
            EventReporter.onEvent("camera_shade");
        } else if (view.getId() == R.id.iv_edit_darker_fade) {
            EventReporter.onEvent("camera_fade");
        } else if (view.getId() == R.id.iv_edit_dark_angle) {
            EventReporter.onEvent("camera_vignette");
        } else if (view.getId() == R.id.iv_edit_sharpening) {
            EventReporter.onEvent("camera_sharpening");
        } else if (view.getId() == R.id.iv_edit_dispersion) {
            EventReporter.onEvent("camera_dispersion");
        } else if (view.getId() == R.id.iv_edit_asthenia) {
            EventReporter.onEvent("camera_blur");
        } else {
            // An unknown view stops here, so no key reaches the listener for it.
            return;
        }

        // A new button id must be added to both chains. An id added only here is never reached,
        // because the first chain returns for ids it does not know.
        if (view.getId() == R.id.iv_edit_cut) {
            listener.onTextChanged("seniorCut");
        } else if (view.getId() == R.id.iv_edit_correct) {
            listener.onTextChanged("seniorCorrect");
        } else if (view.getId() == R.id.iv_edit_highlight) {
            listener.onTextChanged("seniorLight");
        } else if (view.getId() == R.id.iv_edit_contrastratio) {
            listener.onTextChanged("seniorContrastRatio");
        } else if (view.getId() == R.id.iv_edit_saturation) {
            listener.onTextChanged("seniorSaturation");
        } else if (view.getId() == R.id.iv_edit_temperature) {
            listener.onTextChanged("seniorTemperature");
        } else if (view.getId() == R.id.iv_edit_regulation) {
            listener.onTextChanged("seniorHighLight");
        } else if (view.getId() == R.id.iv_edit_darker_improvement) {
            listener.onTextChanged("seniorShadows");
        } else if (view.getId() == R.id.iv_edit_darker_fade) {
            listener.onTextChanged("seniorFade");
        } else if (view.getId() == R.id.iv_edit_dark_angle) {
            listener.onTextChanged("seniorVignette");
        } else if (view.getId() == R.id.iv_edit_sharpening) {
            listener.onTextChanged("seniorSharpen");
        } else if (view.getId() == R.id.iv_edit_dispersion) {
            listener.onTextChanged("seniorDispersion");
        } else if (view.getId() == R.id.iv_edit_asthenia) {
            listener.onTextChanged("seniorBlur");
        }
    }

    /**
     * Reads the arguments written by newInstance. With no arguments, the fragment keeps the light
     * theme and a null photoInfo.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            useDarkTheme = arguments.getBoolean(KEY_USE_DARK_THEME, false);
            photoInfo = arguments.getParcelable(KEY_PHOTO_INFO_BEAN);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false, so the container only supplies layout parameters and the fragment
        // framework attaches the returned view.
        View view = inflater.inflate(R.layout.meitu_camera__fragment_senior_edit, container, false);
        LinearLayout rootView = (LinearLayout) view.findViewById(R.id.ly_root);
        // The root row is forced to the screen's short side in width, so the panel has the same
        // width in portrait and landscape.
        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
        layoutParams.width = ScreenInfo.getInstance().getShortSide();
        rootView.setLayoutParams(layoutParams);
        // Views must be bound before the theme block below, which dereferences every field.
        bindViews(view);

        // The dark theme uses a half-transparent black background (alpha 0x80), black icon
        // drawables, white captions and a black variant of the dot image. The icons stay black
        // afterwards, because setButtonBackground ignores the dark theme.
        if (useDarkTheme) {
            rootView.setBackgroundColor(Color.parseColor("#80000000"));
            cutButton.setBackgroundResource(R.drawable.meitu_camera__black_cut);
            cutLabel.setTextColor(getResources().getColor(R.color.white));
            correctButton.setBackgroundResource(R.drawable.meitu_camera__black_correct);
            correctLabel.setTextColor(getResources().getColor(R.color.white));
            highlightButton.setBackgroundResource(R.drawable.meitu_camera__black_highlight);
            contrastRatioButton.setBackgroundResource(R.drawable.meitu_camera_black_contrastratio);
            sharpeningButton.setBackgroundResource(R.drawable.meitu_camera__black_sharpening);
            saturationButton.setBackgroundResource(R.drawable.meitu_camera__black_saturation);
            temperatureButton.setBackgroundResource(R.drawable.meitu_camera__black_color_temperature);
            dispersionButton.setBackgroundResource(R.drawable.meitu_camera__black_dispersion);
            regulationButton.setBackgroundResource(R.drawable.meitu_camera__black_luminance_regulation);
            darkerImprovementButton.setBackgroundResource(R.drawable.meitu_camera__black_darker_improvement);
            darkerFadeButton.setBackgroundResource(R.drawable.meitu_camera__black_fade);
            darkAngleButton.setBackgroundResource(R.drawable.meitu_camera__black_dark_angle);
            asteniaButton.setBackgroundResource(R.drawable.meitu_camera__black_asthenia);

            highlightLabel.setTextColor(getResources().getColor(R.color.white));
            contrastRatioLabel.setTextColor(getResources().getColor(R.color.white));
            sharpeningLabel.setTextColor(getResources().getColor(R.color.white));
            saturationLabel.setTextColor(getResources().getColor(R.color.white));
            colorTemperatureLabel.setTextColor(getResources().getColor(R.color.white));
            dispersionLabel.setTextColor(getResources().getColor(R.color.white));
            regulationLabel.setTextColor(getResources().getColor(R.color.white));
            darkerImprovementLabel.setTextColor(getResources().getColor(R.color.white));
            darkerFadeLabel.setTextColor(getResources().getColor(R.color.white));
            darkAngleLabel.setTextColor(getResources().getColor(R.color.white));
            astheniaLabel.setTextColor(getResources().getColor(R.color.white));

            cutDot.setImageResource(R.drawable.meitu_camera__black_senior_dot);
            correctDot.setImageResource(R.drawable.meitu_camera__black_senior_dot);
            highlightDot.setImageResource(R.drawable.meitu_camera__black_senior_dot);
            contrastRatioDot.setImageResource(R.drawable.meitu_camera__black_senior_dot);
            sharpeningDot.setImageResource(R.drawable.meitu_camera__black_senior_dot);
            saturationDot.setImageResource(R.drawable.meitu_camera__black_senior_dot);
            temperatureDot.setImageResource(R.drawable.meitu_camera__black_senior_dot);
            dispersionDot.setImageResource(R.drawable.meitu_camera__black_senior_dot);
            regulationDot.setImageResource(R.drawable.meitu_camera__black_senior_dot);
            darkerImprovementDot.setImageResource(R.drawable.meitu_camera__black_senior_dot);
            darkerFadeDot.setImageResource(R.drawable.meitu_camera__black_senior_dot);
            darkAngleDot.setImageResource(R.drawable.meitu_camera__black_senior_dot);
            astheniaDot.setImageResource(R.drawable.meitu_camera__black_senior_dot);

            // The outer view gets the same tint as the root row, so the area beside the
            // short-side-wide row is tinted as well.
            view.setBackgroundColor(Color.parseColor("#80000000"));
        } else {
            // The light theme uses a transparent row, "_normal" icons, captions in color_2c2e30
            // and the default dot image. These are the off states that setItemVisible later
            // switches away from.
            rootView.setBackgroundColor(Color.TRANSPARENT);
            cutButton.setBackgroundResource(R.drawable.meitu_camera__cut_normal);
            cutLabel.setTextColor(getResources().getColor(R.color.color_2c2e30));
            correctButton.setBackgroundResource(R.drawable.meitu_camera__correct_normal);
            correctLabel.setTextColor(getResources().getColor(R.color.color_2c2e30));
            highlightButton.setBackgroundResource(R.drawable.meitu_camera__highlight_normal);
            contrastRatioButton.setBackgroundResource(R.drawable.meitu_camera_contrastratio_normal);
            sharpeningButton.setBackgroundResource(R.drawable.meitu_camera__sharpening_normal);
            saturationButton.setBackgroundResource(R.drawable.meitu_camera__saturation_normal);
            temperatureButton.setBackgroundResource(R.drawable.meitu_camera__color_temperature_normal);
            dispersionButton.setBackgroundResource(R.drawable.meitu_camera__dispersion_normal);
            regulationButton.setBackgroundResource(R.drawable.meitu_camera__luminance_regulation_normal);
            darkerImprovementButton.setBackgroundResource(R.drawable.meitu_camera__darker_improvement_normal);
            darkerFadeButton.setBackgroundResource(R.drawable.meitu_camera__fade_normal);
            darkAngleButton.setBackgroundResource(R.drawable.meitu_camera__dark_angle_normal);
            asteniaButton.setBackgroundResource(R.drawable.meitu_camera__asthenia_normal);

            highlightLabel.setTextColor(getResources().getColor(R.color.color_2c2e30));
            contrastRatioLabel.setTextColor(getResources().getColor(R.color.color_2c2e30));
            sharpeningLabel.setTextColor(getResources().getColor(R.color.color_2c2e30));
            saturationLabel.setTextColor(getResources().getColor(R.color.color_2c2e30));
            colorTemperatureLabel.setTextColor(getResources().getColor(R.color.color_2c2e30));
            dispersionLabel.setTextColor(getResources().getColor(R.color.color_2c2e30));
            regulationLabel.setTextColor(getResources().getColor(R.color.color_2c2e30));
            darkerImprovementLabel.setTextColor(getResources().getColor(R.color.color_2c2e30));
            darkerFadeLabel.setTextColor(getResources().getColor(R.color.color_2c2e30));
            darkAngleLabel.setTextColor(getResources().getColor(R.color.color_2c2e30));
            astheniaLabel.setTextColor(getResources().getColor(R.color.color_2c2e30));

            cutDot.setImageResource(R.drawable.meitu_camera__senior_dot);
            correctDot.setImageResource(R.drawable.meitu_camera__senior_dot);
            highlightDot.setImageResource(R.drawable.meitu_camera__senior_dot);
            contrastRatioDot.setImageResource(R.drawable.meitu_camera__senior_dot);
            sharpeningDot.setImageResource(R.drawable.meitu_camera__senior_dot);
            saturationDot.setImageResource(R.drawable.meitu_camera__senior_dot);
            temperatureDot.setImageResource(R.drawable.meitu_camera__senior_dot);
            dispersionDot.setImageResource(R.drawable.meitu_camera__senior_dot);
            regulationDot.setImageResource(R.drawable.meitu_camera__senior_dot);
            darkerImprovementDot.setImageResource(R.drawable.meitu_camera__senior_dot);
            darkerFadeDot.setImageResource(R.drawable.meitu_camera__senior_dot);
            darkAngleDot.setImageResource(R.drawable.meitu_camera__senior_dot);
            astheniaDot.setImageResource(R.drawable.meitu_camera__senior_dot);

            // The outer view is white and shows through the transparent root row.
            view.setBackgroundColor(Color.WHITE);
        }

        // Runs last so that the "on" backgrounds and dots it sets are not overwritten by the theme
        // defaults just applied.
        showModifiedItems();

        return view;
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
