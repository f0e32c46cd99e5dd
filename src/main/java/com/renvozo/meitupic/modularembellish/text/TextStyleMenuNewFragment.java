/*
 * Style panel for a selected text sticker that adds stroke, text orientation and alignment to
 * alpha, bold, shadow and pinyin. Selection callbacks store values in fields, and refreshViews
 * applies them to the widgets, with per-button ignore counters separating programmatic check
 * changes from user clicks. User actions go to the TextPanelListener found in onAttach.
 * Orientation and alignment arrive through the RadioGroup callback, and the toggles through the
 * CompoundButton callback. Orientation and pinyin are linked: vertical text unchecks pinyin and
 * swaps in a touch listener that shows a toast instead, and any orientation change relabels the
 * alignment buttons and resets alignment to centre.
 */
package com.renvozo.meitupic.modularembellish.text;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.widget.icon.IconCheckRadioButton;
import com.renvozo.library.uxkit.widget.icon.IconRadioButton;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextUtils;
import com.renvozo.meitupic.modularembellish.IMGTextActivity;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.view.TextColorPickerView;
import display.DensityUtils;
import toast.ToastUtil;

import java.util.HashMap;
import java.util.List;

/**
 * Implements two onCheckedChanged overloads: the RadioGroup one for orientation and alignment, and
 * the CompoundButton one for the toggle buttons.
 */
public class TextStyleMenuNewFragment extends TextPanelBase implements TextColorPickerView.ColorPickerListener,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener {

    private IconCheckRadioButton boldButton = null;
    private IconCheckRadioButton shadowButton = null;
    /**
     * Set to null in onCreateView when the language check fails, which switches off every pinyin
     * branch through its null checks.
     */
    private IconCheckRadioButton pinyinButton = null;
    private IconCheckRadioButton strokeButton = null;
    private SeekBar alphaSeekBar;
    private RadioGroup alignGroup = null;
    private RadioGroup orientationGroup = null;
    private boolean pinyinChecked = false;
    private boolean pinyinEnabled = false;
    private boolean pinyinVisible = false;
    private boolean shadowOn = false;
    private boolean boldOn = false;
    /**
     * True when the selected piece has a stroke width above 0, or when the simple entity reports a
     * stroke.
     */
    private boolean strokeOn = false;
    private int textAlpha = 100;
    private View controlBar;
    private int boldIgnoreCount = 0;
    private int shadowIgnoreCount = 0;
    private int pinyinIgnoreCount = 0;
    /**
     * Counts stroke check changes made by refreshViews. The callback consumes each one and only
     * updates the icon, without calling the listener.
     */
    private int strokeIgnoreCount = 0;
    private boolean controlBarVisible = true;
    private View orientationLayout;
    private LinearLayout materialLayout;
    /**
     * Position of the alignment button to check among alignGroup's children. Starts at 1 and is
     * taken from the piece's align or verticalAlign.
     */
    private int alignIndex = 1;
    /**
     * Created once and kept across view recreations because of the null check in onCreateView.
     */
    private PopupWindow popupWindow;
    private TextView popupText;
    private TextPanelListener styleListener = null;
    /**
     * Attached to the pinyin button whenever it is made non-checkable, so a tap explains why
     * pinyin is unavailable.
     */
    private PinyinTouchListener pinyinTouchListener = new PinyinTouchListener();
    /**
     * Last entity passed to onStickerPieceSelected. refreshViews reads the orientation of its
     * first editable piece.
     */
    private TextEntity textEntity = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.meitu_text__style_menu_new, container, false);
        // Consumes every touch on the panel background so it does not reach views behind the
        // panel.
        mainView.findViewById(R.id.main_layout).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        alphaSeekBar = (SeekBar) mainView.findViewById(R.id.seekbar_text_alpha);
        alphaSeekBar.setOnSeekBarChangeListener(this);

        orientationLayout = mainView.findViewById(R.id.text_style_orientation_layout);
        materialLayout = (LinearLayout) mainView.findViewById(R.id.layout_text_style_material_layout);
        boldButton = (IconCheckRadioButton) mainView.findViewById(R.id.btn_bold_text);
        shadowButton = (IconCheckRadioButton) mainView.findViewById(R.id.btn_shadow_text);
        pinyinButton = (IconCheckRadioButton) mainView.findViewById(R.id.btn_pinyin_text);
        orientationGroup = (RadioGroup) mainView.findViewById(R.id.text_orientation_rg);
        alignGroup = (RadioGroup) mainView.findViewById(R.id.text_align_rg);
        strokeButton = (IconCheckRadioButton) mainView.findViewById(R.id.btn_stroke_text);
        controlBar = mainView.findViewById(R.id.text_style_control_bar);
        // INVISIBLE rather than GONE keeps the bar's space, so the panel height does not depend on
        // the index.
        if (controlBarVisible) {
            controlBar.setVisibility(View.VISIBLE);
        } else {
            controlBar.setVisibility(View.INVISIBLE);
        }

        boldButton.setOnCheckedChangeListener(this);
        shadowButton.setOnCheckedChangeListener(this);
        strokeButton.setOnCheckedChangeListener(this);
        orientationGroup.setOnCheckedChangeListener(this);
        alignGroup.setOnCheckedChangeListener(this);

        // 拼音按钮只在该语言配置下可用
        if (AppConfig.getInstance().getAppLanguage(BaseApplication.getApplication(), true) == 1) {
            pinyinButton.setOnCheckedChangeListener(this);
        } else {
            // INVISIBLE keeps the button's slot in the row. Nulling the field makes every later
            // pinyin branch, including the listener attachment in refreshViews, skip the button.
            pinyinButton.setVisibility(View.INVISIBLE);
            pinyinButton = null;
        }
        // The value popup for the seek bar is built only on the first view creation. Later
        // creations reuse it together with the popupText from that first inflation.
        if (popupWindow == null) {
            View popupView = View.inflate(getContext(), R.layout.seekbar_tip_content, null);
            popupText = (TextView) popupView.findViewById(R.id.pop_text);
            popupWindow = new SecurePopupWindow(popupView, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        }
        // Applies values stored before the view existed. Listeners are already attached, so the
        // changes made here reach styleListener as well.
        refreshViews();

        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onColorChanged(TextColorPickerView view, int position) {
        int color = 0;
        try {
            color = view.colorAt(position);
            styleListener.onStrokeChanged(this, color);
        } catch (ClassCastException e) {
            throw new ClassCastException("颜色预览视图背景色一定要为一个ShapeDrawable对象");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TextPanelListener) {
            styleListener = (TextPanelListener) context;
        } else {
            Fragment parentFragment = getParentFragment();
            if (parentFragment != null && parentFragment instanceof TextPanelListener) {
                styleListener = ((TextPanelListener) parentFragment);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.btn_horizontal_text) {
            styleListener.onTextColorChanged(this, FragmentStickerPieceEditor.ORIENTATION_HORIZONTAL);
            // Pinyin becomes checkable again only if the current text allows it (pinyinEnabled).
            // Otherwise the toast listener stays attached.
            if (pinyinButton != null && pinyinEnabled) {
                pinyinButton.setCheckable(true);
                pinyinButton.setOnTouchListener(null);
            }
            updateAlignButtons(false);
        } else if (checkedId == R.id.btn_vertical_text) {
            // Vertical text cannot keep pinyin. The button is unchecked first and then locked with
            // the toast listener.
            if (pinyinButton != null) {
                if (pinyinButton.isChecked()) {
                    pinyinButton.setChecked(false);
                }
                pinyinButton.setCheckable(false);
                pinyinButton.setOnTouchListener(pinyinTouchListener);
            }
            styleListener.onTextColorChanged(this, FragmentStickerPieceEditor.ORIENTATION_VERTICAL);
            // Relabels the alignment buttons for vertical text and resets alignment to centre.
            updateAlignButtons(true);
        } else if (checkedId == R.id.btn_left_text) {
            styleListener.onShadowChanged(this, 0);
        } else if (checkedId == R.id.btn_right_text) {
            styleListener.onShadowChanged(this, 2);
        } else if (checkedId == R.id.btn_center_text) {
            styleListener.onShadowChanged(this, 1);
        }
    }

    /**
     * Every child of alignGroup is cast to IconRadioButton, so the group must hold only those. In
     * vertical mode left and right become top and bottom, while centre keeps its text and changes
     * only its icon.
     */
    private void updateAlignButtons(boolean isVertical) {
        int count = alignGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            IconRadioButton button = (IconRadioButton) alignGroup.getChildAt(i);
            if (button.getId() == R.id.btn_left_text) {
                button.setText(isVertical ? R.string.meitu_text__top_text : R.string.meitu_text__left_text);
                button.setDrawableTexts(-1, isVertical ? R.string.icon_velnedor_text_top : R.string.icon_velnedor_text_left, -1, -1);
            } else if (button.getId() == R.id.btn_right_text) {
                button.setText(isVertical ? R.string.meitu_text__bottom_text : R.string.meitu_text__right_text);
                button.setDrawableTexts(-1, isVertical ? R.string.icon_velnedor_text_bottom : R.string.icon_velnedor_text_right, -1, -1);
            } else if (button.getId() == R.id.btn_center_text) {
                button.setDrawableTexts(-1, isVertical ? R.string.icon_velnedor_text_center_v : R.string.icon_velnedor_text_center_h, -1, -1);
            }
        }
        // RadioGroup.check skips an id that is already checked. So after an orientation change,
        // alignment 1 is sent through onShadowChanged only if centre was not checked before.
        alignGroup.check(R.id.btn_center_text);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("来源", IMGTextActivity.fromPicker ? "相机" : "美化");
        if (boldButton == buttonView) {
            if (boldIgnoreCount > 0) {
                boldIgnoreCount--;
            } else {
                eventMap.put("粗体", isChecked ? "点击开" : "点击关");
            }
            styleListener.onAlignmentChanged(this, isChecked);
        } else if (shadowButton == buttonView) {
            if (shadowIgnoreCount > 0) {
                shadowIgnoreCount--;
            } else {
                eventMap.put("阴影", isChecked ? "点击开" : "点击关");
            }
            styleListener.onFontPanelToggled(this, isChecked);
        } else if (pinyinButton == buttonView) {
            if (pinyinIgnoreCount > 0) {
                pinyinIgnoreCount--;
            } else {
                eventMap.put("拼音", isChecked ? "点击开" : "点击关");
            }
            styleListener.onEditModeChanged(this, isChecked);
        } else if (strokeButton == buttonView) {
            // A stroke change from refreshViews only needs its icon swapped. Returning early keeps
            // the stored stroke from being sent back to the listener.
            if (strokeIgnoreCount > 0) {
                strokeIgnoreCount--;
                strokeButton.setDrawableTexts(-1, isChecked ? R.string.icon_velnedor_stroke_empty : R.string.icon_velnedor_stroke, -1, -1);
                return;
            }
            // When checked, the listener gets the recommended stroke width passed through
            // DensityUtils.dpToPx. When unchecked, it gets -1.0F.
            float scale = strokeButton.isChecked() ? DensityUtils.dpToPx(StickerEntity.InnerPiece.RECOMMAND_STROKE_WIDTH) : -1.0F;

            boolean canScale = styleListener.onTextScaleChanged(this, scale);

            // When the listener returns false the button is unchecked. The icon below is therefore
            // chosen from the button's final state, not from isChecked.
            if (!canScale) {
                strokeButton.setChecked(false);
            }

            int iconStrokesId = strokeButton.isChecked() ? R.string.icon_velnedor_stroke_empty : R.string.icon_velnedor_stroke;
            strokeButton.setDrawableTexts(-1, iconStrokesId, -1, -1);

            // The stroke click is added to the event map only when the listener accepted the
            // change.
            if (canScale) {
                eventMap.put("描边", isChecked ? "点击开" : "点击关");
            }
        }
    }

    /**
     * Order matters here. An orientation is checked before the alignment button because checking
     * an orientation runs updateAlignButtons, which resets alignment to centre. The stored
     * alignIndex is applied last to override that reset.
     */
    public void refreshViews() {
        if (alphaSeekBar != null) {
            alphaSeekBar.setProgress(textAlpha);
        }
        if (boldButton != null) {
            if (boldButton.isChecked() != boldOn) {
                boldIgnoreCount++;
            }
            boldButton.setChecked(boldOn);
        }
        if (shadowButton != null) {
            if (shadowButton.isChecked() != shadowOn) {
                shadowIgnoreCount++;
            }
            shadowButton.setChecked(shadowOn);
        }

        if (pinyinButton != null) {
            // The button is shown when the text has editable pieces, and is only INVISIBLE
            // otherwise, so its slot stays. A text that does not allow pinyin gets an unchecked,
            // non-checkable button with the toast listener.
            if (pinyinVisible) {
                pinyinButton.setVisibility(View.VISIBLE);
                if (pinyinEnabled) {
                    if (pinyinButton.isChecked() != pinyinChecked) {
                        pinyinIgnoreCount++;
                    }
                    pinyinButton.setCheckable(true);
                    pinyinButton.setChecked(pinyinChecked);
                    pinyinButton.setOnTouchListener(null);
                } else {
                    pinyinButton.setChecked(false);
                    pinyinButton.setCheckable(false);
                    pinyinButton.setOnTouchListener(pinyinTouchListener);
                }
            } else {
                pinyinButton.setVisibility(View.INVISIBLE);
            }
        }
        if (textEntity != null) {
            // Orientation is taken from the first editable piece and applied only when
            // pinyinVisible. Vertical text locks pinyin in the same way as the RadioGroup
            // callback.
            List<TextEntity.AreaTextEntity> userOptEditableTextPieces = textEntity.userOptEditableTextPieces;
            if (userOptEditableTextPieces != null) {
                if (orientationGroup != null && pinyinVisible) {
                    if (userOptEditableTextPieces.get(0).isVerticalText) {
                        orientationGroup.check(R.id.btn_vertical_text);
                        if (pinyinButton != null) {
                            pinyinButton.setChecked(false);
                            pinyinButton.setCheckable(false);
                            pinyinButton.setOnTouchListener(pinyinTouchListener);
                        }
                    } else {
                        orientationGroup.check(R.id.btn_horizontal_text);
                    }
                }

            }
        }
        // pinyinVisible also controls the stroke button and the orientation row. When true they
        // are shown and the material row is aligned left; when false they are hidden and the row
        // is centred.
        if (orientationGroup != null) {
            if (pinyinVisible) {
                strokeButton.setVisibility(View.VISIBLE);
                orientationLayout.setVisibility(View.VISIBLE);
                materialLayout.setGravity(Gravity.LEFT);
            } else {
                materialLayout.setGravity(Gravity.CENTER);
                strokeButton.setVisibility(View.INVISIBLE);
                orientationLayout.setVisibility(View.GONE);
            }
        }
        if (strokeButton != null) {
            // A change here goes through onCheckedChanged, which only updates the icon.
            if (strokeButton.isChecked() != strokeOn) {
                strokeIgnoreCount++;
            }
            strokeButton.setChecked(strokeOn);
        }
        // Uses alignIndex as a child position, so the result depends on the order of the buttons
        // inside alignGroup. A position past the last child gives null and leaves the current
        // check as it is.
        if (alignGroup != null) {
            View child = alignGroup.getChildAt(alignIndex);
            if (child != null) {
                alignGroup.check(child.getId());
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            BeautySeekBarUtils.showProgressPopupValue(popupWindow, popupText, seekBar);
        }
        styleListener.onTextAlphaChanged(this, progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onIndexChanged(int newIndex) {
        if (newIndex == 0) {
            controlBarVisible = true;
        } else {
            controlBarVisible = false;
        }
    }

    @Override
    public void onStickerPieceSelected(TextEntity textEntity, StickerEntity.InnerPiece piece) {
        this.textEntity = textEntity;
        if (piece != null) {
            boldOn = piece.isBold;
            textAlpha = piece.textAlpha;
            shadowOn = piece.showShadow;
            if (textEntity != null) {
                pinyinVisible = StickerTextUtils.hasEditablePieces(textEntity);
                pinyinChecked = StickerTextUtils.getInstance().isShowPinyin();
                pinyinEnabled = StickerTextUtils.needsPinyin(textEntity);
                strokeOn = piece.textStrokeWidth > 0;
                alignIndex = piece.isVerticalText ? piece.verticalAlign : piece.align;
            }
            refreshViews();
        }
    }

    @Override
    public void onTextEntitySelected(FragmentStickerPieceEditor.TextSimpleEntity entity) {
        if (entity != null) {
            boldOn = entity.isBold;
            textAlpha = entity.alpha;
            shadowOn = entity.showShadow;
            pinyinVisible = entity.needPinYin;
            pinyinChecked = entity.needPinYin;
            pinyinEnabled = entity.needPinYin;
            strokeOn = entity.stroke;
            refreshViews();
        }
    }

    /**
     * Unchecks shadow from outside the panel. Unlike refreshViews, it does not raise
     * shadowIgnoreCount.
     */
    public void uncheckShadow() {
        if (shadowButton != null) {
            shadowButton.setChecked(false);
        }
    }

    @Override
    public void onTouchEnd() {
        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("来源", IMGTextActivity.fromPicker ? "相机" : "美化");
        eventMap.put("调节位置", "文字编辑页的样式");
    }

    /**
     * Installed while the pinyin button is not checkable. On press it shows one toast giving the
     * reason: vertical orientation first, then a line break flagged by
     * StickerTextUtils.hasLineBreak, and otherwise the meitu_text__non_chinese_no_support_pinyin
     * message.
     */
    private class PinyinTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // performClick on release still lets the click listener and accessibility services see
            // the tap, even though the touch is consumed.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (orientationGroup != null && orientationGroup.getCheckedRadioButtonId() == R.id.btn_vertical_text) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.meitu_text__verticle_no_support_pinyin));
                } else if (StickerTextUtils.hasLineBreak) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.meitu_text__line_no_support_pinyin));
                } else {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.meitu_text__non_chinese_no_support_pinyin));
                }
            }
            // Returning true keeps the button from handling the touch a second time.
            return true;
        }
    }
}
