/*
 * Panel for styling a selected text sticker: colour, opacity, bold, shadow and pinyin. Selection
 * callbacks (onStickerPieceSelected, onTextEntitySelected) copy the sticker's values into fields.
 * refreshViews then pushes those fields onto the widgets once they exist, so selections can arrive
 * before onCreateView. User edits travel the other way, from the picker, seek bar and switches to
 * the TextPanelListener found in onAttach. Per-switch ignore counters let refreshViews flip a
 * switch without the resulting callback being reported to EventReporter as a user click, while the
 * listener is still told the new state.
 */
package com.renvozo.meitupic.modularembellish.text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextUtils;
import com.renvozo.meitupic.modularembellish.IMGTextActivity;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.view.TextColorPickerView;

import java.util.HashMap;

/**
 * 文字贴纸的颜色、透明度、粗体、阴影与拼音设置
 */
public class TextStyleMenuFragment extends TextPanelBase implements TextColorPickerView.ColorPickerListener,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    private SwitchCompat boldSwitch = null;
    private SwitchCompat shadowSwitch = null;
    private SwitchCompat pinyinSwitch = null;
    private TextView pinyinText = null;
    private TextView alphaText;
    private View colorPreview = null;
    private TextColorPickerView colorPicker;
    private SeekBar alphaSeekBar;
    /**
     * Colour copied from the last selection. White also selects the dedicated white preview
     * drawable instead of a tinted shape.
     */
    private int textColor = Color.WHITE;
    private boolean pinyinChecked = false;
    private boolean pinyinEnabled = false;
    private boolean pinyinVisible = false;
    private boolean shadowOn = false;
    private boolean boldOn = false;
    /**
     * Opacity as a percentage, shown in the label and used directly as the seek bar progress.
     * Starts at 100.
     */
    private int textAlpha = 100;
    private View controlBar;
    /**
     * Number of pending bold switch callbacks caused by refreshViews rather than the user. Each
     * one is consumed in onCheckedChanged to skip the analytics event.
     */
    private int boldIgnoreCount = 0;
    private int shadowIgnoreCount = 0;
    private int pinyinIgnoreCount = 0;
    /**
     * Set by onIndexChanged but read only in onCreateView, so a change takes effect the next time
     * the view is created.
     */
    private boolean controlBarVisible = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.meitu_text__style_menu, container, false);
        // Consumes every touch on the panel background so it does not reach views behind the
        // panel.
        mainView.findViewById(R.id.main_layout).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        colorPreview = mainView.findViewById(R.id.view_current_color);
        colorPicker = (TextColorPickerView) mainView.findViewById(R.id.text_color_picker);
        colorPicker.setWhiteBgEdition(true);
        colorPicker.setListener(this);
        alphaText = (TextView) mainView.findViewById(R.id.textview_text_alpha);
        alphaSeekBar = (SeekBar) mainView.findViewById(R.id.seekbar_text_alpha);
        alphaSeekBar.setOnSeekBarChangeListener(this);
        boldSwitch = (SwitchCompat) mainView.findViewById(R.id.btn_bold_text);
        shadowSwitch = (SwitchCompat) mainView.findViewById(R.id.btn_shadow_text);
        pinyinSwitch = (SwitchCompat) mainView.findViewById(R.id.btn_pinyin_text);
        pinyinText = (TextView) mainView.findViewById(R.id.tv_pinyin_text);

        controlBar = mainView.findViewById(R.id.text_style_control_bar);
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the panel height does
        // not depend on the index.
        if (controlBarVisible) {
            controlBar.setVisibility(View.VISIBLE);
        } else {
            controlBar.setVisibility(View.INVISIBLE);
        }
        boldSwitch.setOnCheckedChangeListener(this);
        shadowSwitch.setOnCheckedChangeListener(this);

        // The pinyin switch is treated as optional in the layout, and every later use checks it
        // for null.
        if (pinyinSwitch != null) {
            pinyinSwitch.setOnCheckedChangeListener(this);
        }
        // Applies state stored by selection callbacks that ran before the view existed. Listeners
        // are attached first, so changes made here are forwarded to styleListener too.
        refreshViews();

        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the picker's preview so it does not stay on screen while the fragment is
        // paused.
        releaseColorPicker();
    }

    private void releaseColorPicker() {
        if (colorPicker != null) {
            colorPicker.dismissPreview();
        }
    }

    /**
     * Receives every style change. It is set in onAttach and stays null if neither the activity
     * nor the parent fragment implements TextPanelListener.
     */
    private TextPanelListener styleListener = null;

    @Override
    public void onColorChanged(TextColorPickerView view, int position) {
        int color = 0;
        try {
            color = view.colorAt(position);

            if (colorPreview != null) {
                // A non-white colour first reapplies the shape resource, so the cast below finds a
                // GradientDrawable even after the white drawable was shown. White gets its own
                // drawable instead of a tint.
                if (color != Color.WHITE) {
                    colorPreview.setBackgroundResource(R.drawable.shape_text_color_preview);
                    ((GradientDrawable) colorPreview.getBackground()).setColor(color);
                } else {
                    colorPreview.setBackgroundResource(R.drawable.meitu_text__sticker_piece_editor__current_color_view_white);
                }
            }
            styleListener.onStrokeChanged(this, color);
        } catch (ClassCastException e) {
            throw new ClassCastException("颜色预览视图背景色一定要为一个ShapeDrawable对象");
        }
    }

    @Override
    public void onAttach(Context context) {
        // Looks for the listener on the host activity first, then on the parent fragment.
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
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (boldSwitch == buttonView) {
            if (boldIgnoreCount > 0) {
                boldIgnoreCount--;
            } else {
                EventReporter.onEvent("mh_textsampleswitch", "粗体", isChecked ? "点击开" : "点击关");
            }
            styleListener.onAlignmentChanged(this, isChecked);
        } else if (shadowSwitch == buttonView) {
            if (shadowIgnoreCount > 0) {
                shadowIgnoreCount--;
            } else {
                EventReporter.onEvent("mh_textsampleswitch", "阴影", isChecked ? "点击开" : "点击关");
            }
            styleListener.onFontPanelToggled(this, isChecked);
        } else if (pinyinSwitch == buttonView) {
            if (pinyinIgnoreCount > 0) {
                pinyinIgnoreCount--;
            } else {
                EventReporter.onEvent("mh_textsampleswitch", "拼音", isChecked ? "点击开" : "点击关");
            }
            styleListener.onEditModeChanged(this, isChecked);
        }
    }

    /**
     * Copies the stored fields onto whichever widgets exist. Before onCreateView every widget is
     * null and nothing happens.
     */
    public void refreshViews() {
        if (colorPreview != null) {
            if (textColor != Color.WHITE) {
                colorPreview.setBackgroundResource(R.drawable.shape_text_color_preview);
                ((GradientDrawable) colorPreview.getBackground()).setColor(textColor);
            } else {
                colorPreview.setBackgroundResource(R.drawable.meitu_text__sticker_piece_editor__current_color_view_white);
            }
        }
        if (alphaText != null && alphaSeekBar != null) {
            alphaText.setText(textAlpha + "%");
            alphaSeekBar.setProgress(textAlpha);
        }
        if (boldSwitch != null) {
            // The counter rises only when the state will really change, because CompoundButton
            // calls its listener only on a change. An unneeded increment would stay behind and
            // hide the next real click.
            if (boldSwitch.isChecked() != boldOn) {
                boldIgnoreCount++;
            }
            boldSwitch.setChecked(boldOn);
        }
        if (shadowSwitch != null) {
            if (shadowSwitch.isChecked() != shadowOn) {
                shadowIgnoreCount++;
            }
            shadowSwitch.setChecked(shadowOn);
        }
        if (pinyinSwitch != null) {
            // When not visible, the pinyin row is hidden with GONE. When visible, the enabled
            // state and label colour follow pinyinEnabled, and the check state follows
            // pinyinChecked in both cases.
            if (pinyinVisible) {
                if (pinyinText != null) {
                    pinyinText.setVisibility(View.VISIBLE);
                }
                pinyinSwitch.setVisibility(View.VISIBLE);
                if (pinyinEnabled) {
                    if (pinyinText != null) {
                        pinyinText.setTextColor(getResources().getColor(R.color.ios7_white));
                    }
                    if (pinyinSwitch.isChecked() != pinyinChecked) {
                        pinyinIgnoreCount++;
                    }
                    pinyinSwitch.setEnabled(true);
                    pinyinSwitch.setChecked(pinyinChecked);
                } else {
                    if (pinyinText != null) {
                        // Fixed label colour for the disabled state.
                        pinyinText.setTextColor(0xFF343134);
                    }
                    if (pinyinSwitch.isChecked() != pinyinChecked) {
                        pinyinIgnoreCount++;
                    }
                    pinyinSwitch.setEnabled(false);
                    pinyinSwitch.setChecked(pinyinChecked);
                }
            } else {
                if (pinyinText != null) {
                    pinyinText.setVisibility(View.GONE);
                }
                pinyinSwitch.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        alphaText.setText(progress + "%");
        styleListener.onTextAlphaChanged(this, progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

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
        if (piece != null) {
            textColor = piece.textColor;
            boldOn = piece.isBold;
            textAlpha = piece.textAlpha;
            shadowOn = piece.showShadow;
            if (textEntity != null) {
                pinyinVisible = StickerTextUtils.hasEditablePieces(textEntity);
                pinyinChecked = StickerTextUtils.getInstance().isShowPinyin();
                pinyinEnabled = StickerTextUtils.needsPinyin(textEntity);
            }
            refreshViews();
        }
    }

    @Override
    public void onTextEntitySelected(FragmentStickerPieceEditor.TextSimpleEntity entity) {
        if (entity != null) {
            textColor = entity.color;
            boldOn = entity.isBold;
            textAlpha = entity.alpha;
            shadowOn = entity.showShadow;
            pinyinVisible = entity.needPinYin;
            pinyinChecked = entity.needPinYin;
            pinyinEnabled = entity.needPinYin;
            refreshViews();
        }
    }

    @Override
    public void onTouchEnd() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("来源", IMGTextActivity.fromPicker ? "相机" : "美化");
        params.put("调节位置", "文字编辑页的样式");
        EventReporter.onEvent("mh_textcolourchange", params);
    }


}
