/*
 * Runs an editing panel for a sticker's editable text pieces, or for a single simple text entity
 * when the preview strip is turned off in the arguments. onAttach takes the host activity in one
 * of two listener roles, plus an optional style role. initViews and onHiddenChanged read the
 * current entity from that host and, for sticker text, keep a clone for later change detection.
 * Edits from the text box, the color list, the child font and style panels and the word preview
 * are written into the piece at pieceIndex through StickerTextUtils and the preview is refreshed,
 * or they go into the simple entity, which is handed back to the host. A global layout listener
 * measures the on-screen keyboard and sizes the panel area to match, the radio group switches
 * between keyboard, font and style panels, and hiding the fragment reports changes and drops the
 * entity references.
 */
package com.renvozo.meitupic.modularembellish.text;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.color.AbsColorBean;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextUtils;
import com.renvozo.meitupic.modularembellish.IMGTextActivity;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.widget.ViewEditWordsPreview;
import com.renvozo.util.ActivityUtils;

import kn.StickerAnalyticsListener;
import colorpicker.CompactColorList;
import display.DensityUtils;
import app.font.FontListRepository;
import app.font.TypefaceLoader;
import logging.Logger2;
import notch.ActivityCallbacks;
import notch.NotchUtil;
import app.prefs.PreferenceUtils;
import app.window.WindowInsetsUtils;
import app.material.observer.PrefOption;
import toast.ToastUtil;
import app.ui.OpenTypeFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 文字添加编辑
 */
public class TextEditorFragment extends OpenTypeFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, TextPanelBase.TextPanelListener, ViewEditWordsPreview.WordSelectListener, StickerAnalyticsListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Host role for sticker text: it supplies the entity to edit and is told whether the edits
     * changed it. onEditorShown is called from the hide branch of onHiddenChanged, after the
     * change report.
     */
    public interface StickerEditListener {
        TextEntity getTextEntity();

        TextEntity getStickerEntity();

        void notifyTextChanged(boolean textChanged);

        void onEditorShown();
    }

    /**
     * Host role for single-text mode: the fragment reads the entity each time it is shown and
     * writes it back through updateSimpleEntity after each change.
     */
    public interface SimpleTextListener {
        FragmentStickerPieceEditor.TextSimpleEntity getSimpleEntity();

        void updateSimpleEntity(FragmentStickerPieceEditor.TextSimpleEntity entity);
    }

    /**
     * Optional host role that mirrors the color, typeface and alpha of the current piece; it is
     * set in onAttach only when the host implements it, so every call site checks for null.
     */
    public interface TextStyleListener {
        void setPieceColor(int pieceIndex, int textColor);

        void setPieceTypeface(Typeface typeface);

        void setPieceAlpha(int alpha);
    }

    private StickerEditListener stickerEditListener;
    private SimpleTextListener simpleEditListener;
    private TextStyleListener styleListener;
    private CheckBox colorBgCheckBox;
    private RecyclerView colorRecycler;
    private CompactColorList<AbsColorBean> colorPicker;
    private View rootLayout;
    private static final PrefOption<Boolean> appLifecycleKey = new PrefOption<>("key_duration_app_lifecycle", Boolean.FALSE);
    /**
     * Compared with the orientation value in onTextColorChanged: a value equal to
     * ORIENTATION_VERTICAL makes every piece vertical text, and any other value makes them
     * horizontal.
     */
    public static int ORIENTATION_HORIZONTAL = 0;
    public static int ORIENTATION_VERTICAL = 1;
    private String stickerEditPrefKey = "sp_key_sticker_edit";
    private TextView textCountView;
    private ImageButton clearButton;
    private EditText textEdit;
    private View styleEditArea;
    private RadioButton fontSelector;
    private RadioButton keyboardSelector;
    /**
     * Passed to updateEditText and reset to false each time the fragment is shown again.
     */
    private boolean keyboardVisible = false;
    /**
     * Chooses the editing mode. True edits the pieces of textEntity and shows the word preview
     * strip. False edits simpleEntity as one piece and hides the strip.
     */
    private boolean needShowPreview;

    //region Runnable
    private final Runnable restoreFontSelectorRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs 100 ms after the layout listener sees the keyboard close. If the keyboard tab
            // is still checked it switches to the font tab, so the panel area below the text box
            // shows the font panel and is not left empty.
            if (keyboardSelector != null && keyboardSelector.isChecked() && fontSelector != null) {
                fontSelector.setChecked(true);
            }
        }
    };

    //endregion
    private TextEntity originalTextEntity;
    /**
     * The entity being edited, taken from the host. originalTextEntity holds a clone taken at the
     * same moment, and isTextChanged compares the two piece by piece.
     */
    private TextEntity textEntity = null;
    private FragmentStickerPieceEditor.TextSimpleEntity simpleEntity = null;
    /**
     * Index into userOptEditableTextPieces for the piece being edited. updateEditText and the
     * radio-group handler reset it to 0 when it falls outside the list.
     */
    private int pieceIndex = 0;
    private LinearLayout bottomLayout;

    /**
     * Last keyboard state and height in pixels seen by the layout listener. Keeping them lets the
     * listener react only to open/close transitions and to real height changes.
     */
    private boolean keyboardOpen = false;
    private int keyboardHeight = 0;
    private FontMenuFragment fontEditorFragment;
    private TextPanelBase styleEditorFragment;
    /**
     * Set before a placeholder is written into the edit box by code, so the text watcher does not
     * store that placeholder as user text. The watcher clears it on its next call.
     */
    private boolean suppressNextTextChange = false;
    private ViewEditWordsPreview wordsPreview;
    private final int initialTextLimit = 30;
    private int textLimit = initialTextLimit;
    private FontListRepository fontViewModel;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the fragment. It carries the delayed font-tab restore and the delayed hide.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Kept so that onDestroyView can remove the same listener instance that initViews added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     * Uses the edit box's window token. It is called when the user taps the font or style tab.
     */
    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) textEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
    }

    /**
     * 构建编辑器fragment
     *
     * @param showPreview 是否显示顶部预览
     * @return TextEditorFragment
     */
    public static TextEditorFragment newInstance(int pos, boolean showPreview, String fromModel) {
        // onCreate reads back the position and preview flag stored under these keys.
        TextEditorFragment fragment = new TextEditorFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("key_extra_edit_position", pos);
        bundle.putBoolean("key_extra_need_show_preview", showPreview);
        bundle.putString("key_extra_module", fromModel);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds the view state from onCreateView. The entities are loaded before updateEditText runs,
     * because it counts pieces and reads colors from them. The keyboard is requested through
     * view.post, so the request comes after the view is attached and has a window token.
     */
    @SuppressWarnings("ConstantConditions")
    private void initViews(View view, Bundle savedInstanceState) {
        colorBgCheckBox = view.findViewById(R.id.cb_color_bg);
        colorRecycler = view.findViewById(R.id.rv_color_picker);
        if (colorBgCheckBox != null) {
            colorBgCheckBox.setVisibility(View.VISIBLE);
            colorBgCheckBox.setOnCheckedChangeListener(this);
        }
        if (colorRecycler != null) {
            Resources resources = BaseApplication.getApplication().getResources();
            // Each color in the array becomes an AbsColorBean built from its red, green and blue
            // parts only, so alpha is dropped. For example, 0xFF336699 becomes {51, 102, 153}.
            TypedArray colorTypedArray = resources.obtainTypedArray(com.renvozo.framework.R.array.img_select_text_colors);
            colorPicker = new CompactColorList<>(colorRecycler, new TextColorListener(this), false);
            List<AbsColorBean> list = new ArrayList<>();
            for (int i = 0; i < colorTypedArray.length(); i++) {
                int color = colorTypedArray.getColor(i, 0);
                AbsColorBean absColorBean = new AbsColorBean(new float[]{Color.red(color), Color.green(color), Color.blue(color)});
                list.add(absColorBean);
            }
            colorPicker.setColors(list);
            // The TypedArray is recycled once all colors are copied, because the loop above needs
            // it until then.
            colorTypedArray.recycle();
        }
        rootLayout = view.findViewById(R.id.root_layout);

        //init entities
        if (stickerEditListener != null) {
            textEntity = stickerEditListener.getTextEntity();
            if (textEntity != null) {
                //保存一份副本，用于判断文字是否改动
                originalTextEntity = (TextEntity) textEntity.clone();
            }
        }

        if (simpleEditListener != null) {
            simpleEntity = simpleEditListener.getSimpleEntity();
        }
        //edit words preview
        wordsPreview = view.findViewById(R.id.edit_words_preview);

        // Without the preview, the strip is removed and the edit row gets a fixed height of 54 dp,
        // converted to pixels for the current screen density.
        if (!needShowPreview) {
            wordsPreview.setVisibility(View.GONE);
            View editTextLayout = view.findViewById(R.id.ll_edit_text);
            editTextLayout.getLayoutParams().height = DensityUtils.dpToPx(getContext(), 54.0F);
            view.findViewById(R.id.ll_edit_text).requestLayout();
        }
        wordsPreview.setOnEditWordsPreviewListener(this);

        // 文字数量
        textCountView = view.findViewById(R.id.tv_num);

        // 清除按钮
        clearButton = view.findViewById(R.id.btn_edit_clear);
        clearButton.setOnClickListener(this);

        //edit text
        textEdit = view.findViewById(R.id.text_edit);
        textEdit.setOnClickListener(this);
        // The preview is always given the same fixed module tag here, whatever was passed to
        // newInstance.
        wordsPreview.setFromModel("MEIHUA_VIDEO_EDIT");
        //init text change listener, 可能跟onWordSelected重复调用，待优化
        textEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
	            // When pinyin display is on and the text holds a line break, a toast is shown. The
	            // text is still stored below.
	            if (StickerTextUtils.getInstance().isShowPinyin()) {
		            if (s.toString().contains("\n")) {
			            ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication()
					            .getString(R.string.meitu_text__line_no_support_pinyin));
		            }
	            }

                // A normal edit is written into the current piece. A programmatic placeholder
                // write only consumes the suppress flag, so the stored text stays empty and the
                // default keeps showing.
                if (!suppressNextTextChange) {
                    updatePieceText(pieceIndex, s.toString());
                } else {
                    suppressNextTextChange = false;
                }
                // The clear button is hidden, but still takes its space, while the box is empty.
                clearButton.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // 编辑按钮焦点
        textEdit.setOnFocusChangeListener(this::onEditFocusChanged);

        styleEditArea = view.findViewById(R.id.style_edit_area);
        bottomLayout = view.findViewById(R.id.ll_bottom);
        // Clamps pieceIndex, syncs the color list and focuses the edit box. Focusing in turn loads
        // the piece text through onEditFocusChanged.
        updateEditText(keyboardVisible);

        //RadioGroup
        final RadioGroup styleGroup = view.findViewById(R.id.style_group);
        // The radio group drives the switch between the keyboard, font and style panels through
        // onCheckedChanged(RadioGroup, int).
        styleGroup.setOnCheckedChangeListener(this);
        fontSelector = view.findViewById(R.id.font_selector);
        keyboardSelector = view.findViewById(R.id.keyboard_selector);
        // The keyboard tab is checked only on a fresh creation. After a restore, the radio buttons
        // keep the state the framework saved for them.
        if (savedInstanceState == null) {
            keyboardSelector.setChecked(true);
        }

        //完成按钮，关闭编辑页面
        view.findViewById(R.id.finish_edit).setOnClickListener(this);

        //键盘变化
        view.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Treats a shrink of the visible window as the soft keyboard. It opens the keyboard
            // tab when the keyboard appears, sizes the panel area to the keyboard height, and
            // schedules the font-tab restore when the keyboard goes away.
            @Override
            public void onGlobalLayout() {
                // The listener can fire after the view is gone, and then it does nothing.
                View rootView = getView();
                if (rootView == null) {
                    return;
                }
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // On screens with a notch, the status bar height is added back, because the
                // visible frame's bottom is measured in window coordinates that start below that
                // bar.
                int nagativeHeight = 0;
                if (NotchUtil.isXiaomiNotch(rootView.getContext()) || NotchUtil.hasNotch()) {
                    nagativeHeight = WindowInsetsUtils.getStatusBarHeight();
                }
                //针对X21等机型的适配
                String model = Build.MODEL;
                // On a short list of device models the notch offset is dropped again, unless the
                // hosting activity implements ActivityCallbacks.
                if (("PACM00".equals(model) || "vivo X21A".equals(model) || "vivo X21UD A".equals(model))
                        && !(ActivityUtils.getActivity(rootView) instanceof ActivityCallbacks)) {
                    nagativeHeight = 0;
                }
                // Keyboard height is the root height minus the visible bottom plus the offset. For
                // example, root 1920 and visible bottom 1100 with no offset give 820, so the
                // keyboard counts as open. A visible bottom of 1920 gives 0, so it counts as
                // closed.
                int heightDifference = rootLayout.getHeight() - r.bottom + nagativeHeight;
                Logger2.debug("FragmentStickerPieceEditor", "heightDifference:" + heightDifference + ",root height:" + rootLayout.getHeight() + ",r.bottom:" + r.bottom + ",navig:" + nagativeHeight);
                if (heightDifference > 0) {
                    // Runs only on the closed-to-open transition. It cancels a pending switch to
                    // the font tab and checks the keyboard tab, so the radio buttons match the
                    // keyboard that is now on screen.
                    if (!keyboardOpen) {
                        keyboardOpen = true;
                        uiHandler.removeCallbacks(restoreFontSelectorRunnable);
                        if (keyboardSelector != null && !keyboardSelector.isChecked()) {
                            keyboardSelector.setChecked(true);
                        }
                    }
                    // The panel area is resized only when the measured height changes. Setting
                    // layout parameters causes another layout pass, which fires this listener
                    // again, and this check stops a loop.
                    if (keyboardHeight != heightDifference) {
                        Logger2.debug("FragmentStickerPieceEditor", "start init height,KeyboardHeight:" + keyboardHeight);
                        keyboardHeight = heightDifference;

                        //更新编辑区域高度
                        styleEditArea.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                // A one-shot listener that removes itself at once. If the panel
                                // area's bounds really moved, it makes the bottom bar visible when
                                // it is still invisible.
                                v.removeOnLayoutChangeListener(this);
                                Logger2.debug("gwtest", "onLayoutChange:" + left + "," + top + "," + right + "," + bottom
                                        + "," + oldLeft + "," + oldTop + "," + oldRight + "," + oldBottom);
                                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                                    View rootView = getView();
                                    View childView = rootView.findViewById(R.id.ll_bottom);
                                    if (childView.getVisibility() == View.INVISIBLE) {
                                        childView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                        // The panel area takes exactly the keyboard's height, so the font and
                        // style panels fill the space the keyboard used when the user switches
                        // tabs.
                        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(ViewGroup
                                .LayoutParams.MATCH_PARENT, keyboardHeight);
                        styleEditArea.setLayoutParams(editParams);
                        styleEditArea.requestLayout();
                        //刷新颜色列表
                        if (colorRecycler != null) {
                            // The color list is redrawn to fit its container's new height.
                            colorRecycler.getAdapter().notifyDataSetChanged();
                        }
                    }
                } else {
                    // When the keyboard closes, any earlier restore is cancelled and a new one is
                    // posted for 100 ms later, so only one is ever pending.
                    if (keyboardOpen) {
                        keyboardOpen = false;
                        uiHandler.removeCallbacks(restoreFontSelectorRunnable);
                        uiHandler.postDelayed(restoreFontSelectorRunnable, 100);
                    }
                }
                Logger2.debug("Keyboard Size", "Size: " + heightDifference + "isVisible:" + isDetached() + ":" + isInLayout());
            }
        });

        //弹出键盘
        view.post(this::showKeyboard);
        // The provider is scoped to the host activity, so every fragment of that activity that
        // asks for FontListRepository gets this same instance and its message LiveData.
        fontViewModel = ViewModelProviders.of(getHostActivity()).get(FontListRepository.class);
    }

    /**
     * Returns true when any piece differs from the clone in text, font name, bold, shadow, alpha
     * or color, and it stops at the first difference. A null text is compared as its defaultText,
     * and a null font as DEFAULT_FONT_NAME. So text null with default "A" against a clone holding
     * "A" counts as unchanged. Stroke, orientation and alignment are not compared. It needs
     * originalTextEntity to have been cloned from this entity, with at least as many pieces.
     */
    private boolean isTextChanged() {
        if (textEntity == null) {
            return false;
        }
        for (int i = 0; i < textEntity.userOptEditableTextPieces.size(); i++) {
            boolean isTextChanged = false;
            boolean isFontChanged = false;
            boolean isBoldChanged = false;
            boolean isShadowChanged = false;
            boolean isOpacityChanged = false;
            boolean isColorChanged = false;
            TextEntity.AreaTextEntity innerPiece = textEntity.userOptEditableTextPieces.get(i);
            final String text = innerPiece.text == null ? innerPiece.defaultText : innerPiece.text;
            final String fontName = innerPiece.fontName == null ? innerPiece.DEFAULT_FONT_NAME : innerPiece.fontName;
            final int color = innerPiece.textColor;
            final int opacity = innerPiece.textAlpha;
            final boolean isBold = innerPiece.isBold;
            final boolean shadow = innerPiece.showShadow;
            TextEntity.AreaTextEntity areaTextEntity = originalTextEntity.userOptEditableTextPieces.get(i);
            final String originalText = areaTextEntity.text == null ? areaTextEntity.defaultText : areaTextEntity.text;
            final String originalFontName = areaTextEntity.fontName == null ? areaTextEntity.DEFAULT_FONT_NAME : areaTextEntity.fontName;
            final int originalColor = areaTextEntity.textColor;
            final int originalOpacity = areaTextEntity.textAlpha;
            final boolean originalIsBold = areaTextEntity.isBold;
            final boolean originalShadow = areaTextEntity.showShadow;
            isTextChanged = !TextUtils.equals(text, originalText);
            isFontChanged = !TextUtils.equals(fontName, originalFontName);
            isBoldChanged = isBold != originalIsBold;
            isShadowChanged = shadow != originalShadow;
            isOpacityChanged = opacity != originalOpacity;
            isColorChanged = color != originalColor;
            if (isTextChanged || isFontChanged || isBoldChanged || isShadowChanged || isOpacityChanged || isColorChanged) {
                return true;
            }
        }
        return false;
    }

    //文字颜色改变
    private void onColorPicked(AbsColorBean item, int checking) {
        // A color chosen in the list is sent through onStrokeChanged, which in the shown code sets
        // the current piece's text color. Then a color-change event is reported with two fields.
        onStrokeChanged(styleEditorFragment, item.getColor());
        HashMap<String, String> map = new HashMap<>(2);
        map.put("\u6765\u6e90", IMGTextActivity.fromPicker ? "\u76f8\u673a" : "\u7f8e\u5316");
        map.put("\u8c03\u8282\u4f4d\u7f6e", "\u6587\u5b57\u7f16\u8f91\u9875\u7684\u6837\u5f0f");
        // The event records whether IMGTextActivity.fromPicker is set.
        EventReporter.onEvent("mh_textcolourchange", map);
    }

    /**
     * Each time the edit box gains focus, the current piece is loaded into it. updateEditText and
     * onWordSelected depend on this when they call requestFocus.
     */
    private void onEditFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            refreshTextPiece(pieceIndex);
        }
    }

    //弹出键盘
    private void showKeyboard() {
        PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), stickerEditPrefKey, 0);
        // Both calls ask the input method to show for the edit box; the second works through the
        // box's window token.
        InputMethodManager inputMethodManager = (InputMethodManager) textEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(textEdit, 0);
        inputMethodManager.showSoftInputFromInputMethod(textEdit.getWindowToken(), 0);
    }

    /**
     * The fragment is hidden, not removed, so its state survives and onHiddenChanged(true) runs
     * and reports changes. Because it runs from a delayed post, it commits allowing state loss and
     * catches any failure, such as getFragmentManager returning null once the fragment is
     * detached.
     */
    private void hideEditor() {
        try {
            getFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .hide(TextEditorFragment.this)
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshTextPiece(int pos) {
        // In preview mode, an index outside the piece list stops the refresh and leaves the edit
        // box as it is.
        if (needShowPreview && (textEntity == null || textEntity.userOptEditableTextPieces == null || pos < 0 || pos >= textEntity.userOptEditableTextPieces.size())) {
            return;
        }
        if (!needShowPreview && simpleEntity == null) {
            return;
        }
        //更新文字编辑框
        String defaultText = "";
        TextEntity.AreaTextEntity textPiece;
        // The host's sticker entity records pieceIndex as its last edited piece. updateEditText
        // reads that field back to pick the color and background checkbox state.
        if (stickerEditListener != null) {
            StickerEntity stickerEntity = stickerEditListener.getStickerEntity();
            if (stickerEntity != null) {
                stickerEntity.lastEditingTextPieceIndex = pieceIndex;
            }
        }

        textPiece = textEntity == null ? null : textEntity.userOptEditableTextPieces.get(pieceIndex);
        if (textPiece == null) {
            defaultText = "";
        } else {
            defaultText = textPiece.getDefaultShowText();
        }
        if (textPiece != null) {
            if (colorPicker != null) {
                colorPicker.findColor(textPiece.textColor, true);
            }

            // A piece with its own text is loaded with all of it selected. That setText fires the
            // watcher, which writes the same text back into the piece. A piece with only a default
            // gets the default as a placeholder with the suppress flag set, so the default is
            // never stored as typed text.
            if (!TextUtils.isEmpty(textPiece.text)) {
                textEdit.setText(textPiece.text);
                textEdit.setSelection(0, textPiece.text.length());
            } else if (!TextUtils.isEmpty(defaultText)) {
                //全选
                suppressNextTextChange = true;
                textEdit.setText(defaultText);
                textEdit.setSelection(0, defaultText.length());
            }
        } else if (simpleEntity != null) {
            // In simple mode the cursor goes to the end of existing text. Empty text is written
            // with the suppress flag set, so the watcher does not push an empty update.
            if (!TextUtils.isEmpty(simpleEntity.text)) {
                textEdit.setText(simpleEntity.text);
                textEdit.setSelection(simpleEntity.text.length());
            } else {
                suppressNextTextChange = true;
                textEdit.setText("");
                textEdit.setSelection(0);
            }
        }

        //更新UI
        if (fontEditorFragment != null) {
            // The font panel is told the current font through the shared LiveData. It falls back
            // to "SystemFont" when there is neither a piece nor a simple entity.
            String fontName = "SystemFont";
            if (textPiece != null) {
                fontName = textPiece.fontName;
            } else if (simpleEntity != null) {
                fontName = simpleEntity.fontName;
            }
            fontViewModel.getMessageLiveData().setValue(fontName);
        }
        //更新UI
        if (styleEditorFragment != null) {
            if (textPiece != null) {
                styleEditorFragment.onStickerPieceSelected(textEntity, textPiece);
            } else if (simpleEntity != null) {
                styleEditorFragment.onTextEntitySelected(simpleEntity);
            }
        }
        //刷新“已选中”
        wordsPreview.setSelectedIndex(pos);
        // The simple entity is handed back to the host after every refresh, even when nothing in
        // it changed.
        if (simpleEditListener != null) {
            simpleEditListener.updateSimpleEntity(simpleEntity);
        }
    }

    /**
     * Updates the rendered piece through StickerTextUtils and also the piece's own textColor
     * field, so isTextChanged and later refreshes see the new color.
     */
    private void applyPieceColor(int textColor) {
        TextEntity.AreaTextEntity textPiece = textEntity.userOptEditableTextPieces.get(pieceIndex);
        if (textPiece != null) {
            StickerTextUtils.getInstance().setPieceTextColor(textEntity, pieceIndex, textColor);
            textPiece.textColor = textColor;
        }
    }

    /**
     * toggleSoftInput switches the keyboard state rather than forcing it, with HIDE_NOT_ALWAYS or
     * HIDE_IMPLICIT_ONLY as the hide flag. The show path also checks the keyboard tab so the radio
     * group agrees.
     */
    private void toggleKeyboard(boolean hide) {
        if (hide) {
            ((InputMethodManager) textEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            ((InputMethodManager) textEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            if (keyboardSelector != null) {
                keyboardSelector.setChecked(true);
            }
        }
    }

    private void updateEditText(boolean needHideKeyboard) {
        Logger2.debug("gwtest", "updateEditText");
        // Piece count is the list size in preview mode when the list exists, 1 in simple mode when
        // simpleEntity exists, and 0 otherwise. With 0 the edit box is left alone.
        int editableTextPieceSize = 0;
        if ((!needShowPreview || textEntity != null && textEntity.userOptEditableTextPieces != null)
                && (needShowPreview || simpleEntity != null)) {
            if (needShowPreview) {
                editableTextPieceSize = textEntity.userOptEditableTextPieces.size();
            } else {
                editableTextPieceSize = 1;
            }
        }
        // For example, with 3 pieces, a pieceIndex of 5 or -1 is reset to 0, and a pieceIndex of 2
        // is kept.
        if (pieceIndex < 0 || pieceIndex >= editableTextPieceSize) {
            pieceIndex = 0;
        }
        //-----------------初始化面板显示----------------------
        int colorValue = 0;
        StickerEntity.InnerPiece pieceEntity = null;
        // The color and background checkbox come from the entity's lastEditingTextPieceIndex, not
        // from pieceIndex. The checkbox is hidden when StickerTextUtils reports no editable
        // pieces.
        if (textEntity != null && textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > textEntity.lastEditingTextPieceIndex) {
            pieceEntity = textEntity.userOptEditableTextPieces.get(textEntity.lastEditingTextPieceIndex);
            if (colorBgCheckBox != null) {
                if (StickerTextUtils.hasEditablePieces(textEntity)) {
                    colorBgCheckBox.setVisibility(View.VISIBLE);
                    colorBgCheckBox.setChecked(pieceEntity.mDrawBg);
                } else {
                    colorBgCheckBox.setVisibility(View.GONE);
                }
            }
            colorValue = pieceEntity.textColor;

        } else {
            if (simpleEntity != null) {
                colorValue = simpleEntity.color;
            }
        }

        if (colorPicker != null) {
            colorPicker.findColor(colorValue, true);
        }
        if (editableTextPieceSize > 0) {
            // If the box already has focus, the piece is loaded directly. Otherwise requestFocus
            // triggers onEditFocusChanged, which loads it, so the load is never done twice.
            if (textEdit.hasFocus()) {
                refreshTextPiece(pieceIndex);
            } else {
                textEdit.requestFocus();
            }

            // This tests the SOFT_INPUT_STATE_VISIBLE bit of the window's soft input mode. The
            // keyboard tab sets that state, and the always-visible state also carries that bit.
            boolean keyBoardVisisble = (getHostActivity().getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) != 0;
            if (keyBoardVisisble) {
                toggleKeyboard(false);
            }
        }
    }

    /**
     * In preview mode, sets pinyin display on the whole entity through StickerTextUtils and
     * redraws the preview. In simple mode, the flag is stored only when a simple listener exists,
     * and is pushed to it.
     */
    @Override
    public void onEditModeChanged(TextPanelBase menu, boolean isShowYingLian) {
        if (needShowPreview && textEntity != null) {
            textEntity.isUserOptShowPinyin = isShowYingLian;
            StickerTextUtils.getInstance().setPinyinEnabled(textEntity, isShowYingLian, true, getContext());
            wordsPreview.refresh();
        } else if (!needShowPreview && simpleEntity != null) {
            if (simpleEditListener != null) {
                simpleEntity.needPinYin = isShowYingLian;
                simpleEditListener.updateSimpleEntity(simpleEntity);
            }
        }
    }

    /**
     * Turns the current piece's shadow on or off, both on the piece field and through
     * StickerTextUtils. In simple mode, it sets the simple entity's shadow flag instead.
     */
    @Override
    public void onFontPanelToggled(TextPanelBase menu, boolean isOn) {
        if (needShowPreview && textEntity != null && textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > 0) {
            TextEntity.AreaTextEntity textPiece = textEntity.userOptEditableTextPieces.get(pieceIndex);
            if (textPiece != null) {
                textPiece.showShadow = isOn;
                StickerTextUtils.getInstance().setPieceShadow(textEntity, pieceIndex, isOn);
            }
            wordsPreview.refresh();
        } else if (!needShowPreview && simpleEntity != null) {
            if (simpleEditListener != null) {
                simpleEntity.showShadow = isOn;
                simpleEditListener.updateSimpleEntity(simpleEntity);
            }
        }
    }

    /**
     * Sets the text orientation of every piece, not only the current one, and lays each one out
     * again before the preview is redrawn.
     */
    @Override
    public void onTextColorChanged(TextPanelBase menu, int leftRight) {
        if (textEntity != null) {
            for (TextEntity.AreaTextEntity innerPiece : textEntity.userOptEditableTextPieces) {
                innerPiece.isVerticalText = leftRight == ORIENTATION_VERTICAL;
                StickerTextUtils.getInstance().relayoutPiece(textEntity, innerPiece);
            }
            wordsPreview.refresh();
        }
    }

    /**
     * Sets the stroke width of every piece. It returns false when there is no entity, or when a
     * positive width is refused because some piece draws a background. It returns true once all
     * pieces are updated.
     */
    @Override
    public boolean onTextScaleChanged(TextPanelBase menu, float scaleValue) {
        if (textEntity != null) {
            for (TextEntity.AreaTextEntity innerPiece : textEntity.userOptEditableTextPieces) {
                // A stroke and a drawn background cannot be combined. The method stops with false,
                // before any piece is changed, when a piece has a background.
                if (scaleValue > 0 && innerPiece.mDrawBg) {
                    // In that case the refusal toast is shown and no piece is touched.
                    ToastUtil.showResToast(R.string.meitu_text__tips_storke_not_with_bg);
                    return false;
                }
            }
            for (TextEntity.AreaTextEntity innerPiece : textEntity.userOptEditableTextPieces) {
                innerPiece.textStrokeWidth = scaleValue;
                // A positive width also sets the stroke color to the contrasting color of the
                // piece's text color. A width of 0 leaves the last stroke color in place.
                if (scaleValue > 0) {
                    innerPiece.textStrokeColor = StickerTextUtils.contrastingColor(innerPiece.textColor);
                }
                // A piece is laid out again only when the entity has no background image path and
                // both piece lists exist.
                if (textEntity.backgroundImagePath == null && textEntity.editableTextPieces != null
                        && textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > 0) {
                    StickerTextUtils.getInstance().relayoutPiece(textEntity, innerPiece);
                }
            }
            wordsPreview.refresh();
            return true;
        }
        return false;
    }

    @Override
    public void onTextAlphaChanged(TextPanelBase textPanelBase, int alpha) {
        // In preview mode the alpha goes into the current piece, through StickerTextUtils, and to
        // the optional style listener. Simple mode is reached only when the preview is off.
        if (textEntity != null && textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > 0) {
            TextEntity.AreaTextEntity textPiece = textEntity.userOptEditableTextPieces.get(pieceIndex);
            if (textPiece != null) {
                textPiece.textAlpha = alpha;
                StickerTextUtils.getInstance().setPieceAlpha(textEntity, pieceIndex, alpha);
                if (styleListener != null) {
                    styleListener.setPieceAlpha(alpha);
                }
            }
            wordsPreview.refresh();
        } else if (!needShowPreview && simpleEntity != null) {
            if (simpleEditListener != null) {
                simpleEntity.alpha = alpha;
                simpleEditListener.updateSimpleEntity(simpleEntity);
            }
        }
    }

    /**
     * Sets the alignment of every piece. It is skipped when the entity has a background bitmap.
     */
    @Override
    public void onShadowChanged(TextPanelBase menu, int upDown) {
        if (textEntity != null && textEntity.backgroundBitmap == null) {
            for (TextEntity.AreaTextEntity innerPiece : textEntity.userOptEditableTextPieces) {
                //垂直文字，水平朝向
                if (innerPiece.isVerticalText) {
                    // Vertical text takes the value as its vertical alignment and gets horizontal
                    // alignment 1. Horizontal text takes the value as horizontal alignment and
                    // gets vertical alignment 1.
                    innerPiece.verticalAlign = upDown;
                    innerPiece.align = 1;
                } else {
                    //水平、垂直朝向
                    innerPiece.align = upDown;
                    innerPiece.verticalAlign = 1;
                }
                StickerTextUtils.getInstance().relayoutPiece(textEntity, innerPiece);
            }
            wordsPreview.refresh();
        }
    }

    /**
     * Called by the text watcher for each edit. If a sticker entity is set, it is written first,
     * before the simple entity is considered. The preview is redrawn only when StickerTextUtils
     * reports that the rendered text changed.
     */
    public void updatePieceText(int pos, String text) {
        if (needShowPreview && (textEntity == null || textEntity.userOptEditableTextPieces == null || pos >= textEntity.userOptEditableTextPieces.size())) {
            return;
        }
        if (!needShowPreview && simpleEntity == null) {
            return;
        }
        TextEntity.AreaTextEntity textPiece;
        if (textEntity != null) {
            textPiece = textEntity.userOptEditableTextPieces.get(pos);
            if (textPiece != null) {
                textPiece.text = text;
                boolean textChanged = StickerTextUtils.getInstance().setPieceText(textEntity, pos, text);
                if (textChanged) {
                    wordsPreview.refresh();
                }
            }
        } else if (simpleEntity != null) {
            simpleEntity.text = text;
            if (simpleEditListener != null) {
                simpleEditListener.updateSimpleEntity(simpleEntity);
            }
        }
    }

    /**
     * No range check is done here. updateEditText and the radio-group handler reset an
     * out-of-range index to 0.
     */
    public void setPieceIndex(int pieceIndex) {
        this.pieceIndex = pieceIndex;
    }

    /**
     * Sets bold on the current piece in preview mode, or on the simple entity in simple mode.
     */
    @Override
    public void onAlignmentChanged(TextPanelBase textPanelBase, boolean isBold) {
        if (needShowPreview && textEntity != null && textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > 0) {
            StickerEntity.InnerPiece textPiece = textEntity.userOptEditableTextPieces.get(pieceIndex);
            if (textPiece != null) {
                textPiece.isBold = isBold;
                StickerTextUtils.getInstance().setPieceBold(textEntity, pieceIndex, isBold);
            }
            wordsPreview.refresh();
        } else if (!needShowPreview && simpleEntity != null) {
            if (simpleEditListener != null) {
                simpleEntity.isBold = isBold;
                simpleEditListener.updateSimpleEntity(simpleEntity);
            }
        }
    }

    /**
     * Sets the text color of the current piece, redraws the preview and mirrors the color to the
     * style listener. It is also the path taken by picks from the color list.
     */
    @Override
    public void onStrokeChanged(TextPanelBase menu, int color) {
        if (needShowPreview && textEntity != null && textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > 0) {
            applyPieceColor(color);
            wordsPreview.refresh();
            if (styleListener != null) {
                styleListener.setPieceColor(pieceIndex, color);
            }
        } else if (!needShowPreview && simpleEntity != null) {
            if (simpleEditListener != null) {
                simpleEntity.color = color;
                simpleEditListener.updateSimpleEntity(simpleEntity);
            }
        }
    }

    @Override
    public void onWordSelected(int pos) {
        //没有编辑对象 或 所点和当前选中一样
        if (needShowPreview && (textEntity == null || textEntity.userOptEditableTextPieces == null || pos < 0 || pos >= textEntity.userOptEditableTextPieces.size() || pos == pieceIndex)) {
            // Tapping the piece already selected, or an invalid position, only re-shows the
            // keyboard.
            toggleKeyboard(false);
            return;
        }
        if (!needShowPreview && simpleEntity == null) {
            toggleKeyboard(false);
            return;
        }
        // The new index is loaded through the same focus path as updateEditText, then the keyboard
        // is shown.
        pieceIndex = pos;
        if (textEdit.hasFocus()) {
            refreshTextPiece(pieceIndex);
        } else {
            textEdit.requestFocus();
        }
        toggleKeyboard(false);
    }

    /**
     * The host must take one of the two listener roles or this throws. If it implements both, it
     * is used only as the sticker listener. The style role is checked on its own.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof StickerEditListener) {
            stickerEditListener = (StickerEditListener) context;
        } else if (context instanceof SimpleTextListener) {
            simpleEditListener = (SimpleTextListener) context;
        } else {
            throw new RuntimeException("Text Activity must implement OnStickerPieceEditorListener");
        }
        if (context instanceof TextStyleListener) {
            styleListener = (TextStyleListener) context;
        }
    }

    /**
     * Handles the background checkbox. Checking it turns off shadow in the style panel when that
     * panel is a TextStyleMenuNewFragment. The background flag is stored only on the first piece.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.cb_color_bg) {
            if (isChecked) {
                if (styleEditorFragment != null && styleEditorFragment instanceof TextStyleMenuNewFragment) {
                    ((TextStyleMenuNewFragment) styleEditorFragment).uncheckShadow();
                }
            }
            if (textEntity != null) {
                // When the first piece has a stroke, checking is refused: the box unchecks itself,
                // which calls this method again with false and stores false, and then this call
                // returns.
                TextEntity.AreaTextEntity pieceEntity = textEntity.userOptEditableTextPieces.get(0);
                if (pieceEntity.textStrokeWidth > 0 && isChecked) {
                    ToastUtil.showResToast(R.string.meitu_text__tips_storke_not_with_bg);
                    buttonView.setChecked(false);
                    return;
                }
                pieceEntity.mDrawBg = isChecked;
            }
            wordsPreview.refresh();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Finish reports whether anything changed, closes the keyboard with the root view's token,
        // and hides the editor 150 ms later through the handler instead of at once.
        if (id == R.id.finish_edit) {
            final View view = getView();
            if (stickerEditListener != null) {
                stickerEditListener.notifyTextChanged(isTextChanged());
            }
            if (view != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideEditor();
                }
            }, 150);
        } else if (id == R.id.btn_edit_clear) {
            // Clearing fires the text watcher, which stores the empty text in the current piece.
            if (textEdit != null) {
                textEdit.setText("");
            }
        } else if (id == R.id.text_edit) {
            // Tapping the edit box moves the radio group back to the keyboard tab.
            if (keyboardSelector != null && !keyboardSelector.isChecked()) {
                keyboardSelector.setChecked(true);
            }
        }
    }

    /**
     * If the saved state says the fragment was hidden, it is hidden again after being recreated.
     * Then the position and preview mode are read from the arguments, with 0 and false when there
     * are none.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getBoolean("key_extra_is_hidden", false)) {
            //因异常被回收恢复
            getFragmentManager().beginTransaction().hide(this).commit();
        }
        pieceIndex = getArguments() != null ? getArguments().getInt("key_extra_edit_position") : 0;
        needShowPreview = getArguments() == null ? false : getArguments().getBoolean("key_extra_need_show_preview");
    }

    /**
     * Inflates the editor layout and builds all view state at once through initViews, which also
     * registers the layout listener.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meitu_text__activity_edit_video_editor, container, false);
        initViews(view, savedInstanceState);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The global layout listener is removed while the view still exists, so it no longer runs
        // against this fragment's views after they are destroyed.
        if (getView() != null && globalLayoutListener != null) {
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
        globalLayoutListener = null;
        super.onDestroyView();
    }

    /**
     * When shown, the entity is read again from the host and cloned again, so change detection
     * covers only this showing. Then the keyboard tab is checked and the edit box is refreshed.
     * When hidden, the keyboard state is set to hidden, changes are reported, the simple entity is
     * handed back, and every entity reference is cleared.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            //显示编辑框时，更新TextEntity引用
            if (stickerEditListener != null) {
                textEntity = stickerEditListener.getTextEntity();
                if (textEntity != null) {
                    //保存一份副本，用于判断文字是否改动
                    originalTextEntity = (TextEntity) textEntity.clone();
                }
            }
            if (simpleEditListener != null) {
                simpleEntity = simpleEditListener.getSimpleEntity();
            }
            // The stored preference value is read here, but the result is not kept.
            PreferenceUtils.getInt(BaseApplication.getApplication(), stickerEditPrefKey);
            //弹出键盘
            keyboardSelector.setChecked(true);
            // keyboardVisible is set back to false before it is passed to updateEditText.
            keyboardVisible = false;
            if (wordsPreview != null) {
                wordsPreview.refresh();
            }
            updateEditText(keyboardVisible);
        } else {
            // Hiding sets the window's soft input state to hidden before it reports to the host.
            getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            if (stickerEditListener != null) {
                stickerEditListener.notifyTextChanged(isTextChanged());
                stickerEditListener.onEditorShown();
            }
            if (simpleEditListener != null) {
                simpleEditListener.updateSimpleEntity(simpleEntity);
            }
            // The references are dropped, so a later callback cannot edit an entity that belongs
            // to an editor no longer on screen. The next showing fetches fresh ones.
            textEntity = null;
            simpleEntity = null;
            originalTextEntity = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to hide the fragment again after recreation.
        outState.putBoolean("key_extra_is_hidden", isHidden());
    }

    @Override
    public void onDownloadedFonts(@NonNull List<FontEntity> list) {
    }

    /**
     * Copies the chosen font's name, path, id and file name into the current piece and applies its
     * typeface. A font with no path is loaded by name; otherwise it is loaded from the file,
     * falling back to a default typeface. In simple mode only the font name is stored.
     */
    @Override
    public void onFontSelected(@NonNull FontEntity font) {
        final TextEntity.AreaTextEntity textPiece;
        if (textEntity != null && textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > 0) {
            textPiece = textEntity.userOptEditableTextPieces.get(pieceIndex);
            if (textPiece != null) {
                textPiece.fontName = font.getFontName();
                textPiece.fontPath = font.getFontPath();
                textPiece.fontId = font.getFontId();
                textPiece.ttfName = font.getTtfName();
                Typeface typeface;
                if (TextUtils.isEmpty(font.getFontPath())) {
                    typeface = TypefaceLoader.getTypeface(font.getFontName(), true);
                } else {
                    typeface = TypefaceLoader.getTypefaceOrDefault(font.getFontPath());
                }
                StickerTextUtils.getInstance().setPieceTypeface(textEntity, pieceIndex, typeface);
                if (styleListener != null) {
                    styleListener.setPieceTypeface(typeface);
                }
            }
            wordsPreview.refresh();
        } else if (simpleEntity != null) {
            simpleEntity.fontName = font.getFontName();
            if (simpleEditListener != null) {
                simpleEditListener.updateSimpleEntity(simpleEntity);
            }
        }
    }

    /**
     * Guards against a missing entity, a finishing activity, a hidden fragment and an unchecked
     * button. It also resets an out-of-range pieceIndex to 0 in preview mode. Then it switches
     * panels for the checked tab.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (needShowPreview) {
            if (textEntity == null || textEntity.userOptEditableTextPieces == null) {
                return;
            }
        }
        if (!needShowPreview) {
            if (simpleEntity == null) {
                return;
            }
        }
        if (getHostActivity() == null || getHostActivity().isFinishing() || isHidden()) {
            return;
        }
        RadioButton button = group.findViewById(checkedId);
        // The listener also fires for buttons that were just unchecked, and those calls are
        // ignored.
        if (button != null && !button.isChecked()) {
            return;
        }
        //索引越界时
        if (needShowPreview && (pieceIndex < 0 || pieceIndex >= textEntity.userOptEditableTextPieces.size())) {
            //将第一个字选中
            pieceIndex = 0;
        }

        TextEntity.AreaTextEntity pieceEntity = null;
        if (textEntity != null && pieceIndex < textEntity.userOptEditableTextPieces.size()) {
            pieceEntity = textEntity.userOptEditableTextPieces.get(pieceIndex);
        }
        if (checkedId == R.id.keyboard_selector) {
            // isPressed tells a user tap from a setChecked call in code. Only a tap toggles the
            // keyboard, but the window's soft input state is set either way.
            if (button != null && button.isPressed()) {
                toggleKeyboard(false);
            }
            getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else if (checkedId == R.id.font_selector) {
            //隐藏键盘
            if (button != null && button.isPressed()) {
                hideSoftKeyboard();
            }
            // For the font tab, the window's soft input state is set to hidden before the child
            // panels are swapped.
            getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            // The font and style panels share the panel area and are found by tag, so panels that
            // survived a recreation are reused instead of being added twice.
            fontEditorFragment = (FontMenuFragment) getChildFragmentManager().findFragmentByTag("fontEditor");
            // The first time, the font panel is created with the piece's font name as its starting
            // font, a fixed color set and a light theme, and it is added to the panel area.
            if (fontEditorFragment == null) {
                fontEditorFragment = new FontMenuFragment();
                Bundle bundle = new Bundle();
                if (pieceEntity != null) {
                    bundle.putString("ARG_KEY_INIT_FONT_NAME", pieceEntity.fontName);
                }
                fontEditorFragment.setColors(Color.BLACK, getResources().getColor(R.color.video_blue), Color.WHITE);
                fontEditorFragment.setLightTheme(true);
                fontEditorFragment.setArguments(bundle);
                fragmentTransaction.add(R.id.style_edit_area, fontEditorFragment, "fontEditor");
            } else if (fontEditorFragment.isHidden()) {
                fragmentTransaction.show(fontEditorFragment);
            }
            // The current font is published on the shared LiveData every time the tab opens, not
            // only when the panel is first created.
            if (pieceEntity != null) {
                fontViewModel.getMessageLiveData().setValue(pieceEntity.fontName);
            } else if (simpleEntity != null) {
                fontViewModel.getMessageLiveData().setValue(simpleEntity.fontName);
            }
            // The style panel, if present, is hidden in the same transaction, so only the font
            // panel is showing.
            styleEditorFragment = (TextPanelBase) getChildFragmentManager().findFragmentByTag("styleEditor");
            if (styleEditorFragment != null) {
                fragmentTransaction.hide(styleEditorFragment);
            }
            // The commit allows state loss because this can run while the fragment's state is
            // already saved.
            fragmentTransaction.commitAllowingStateLoss();
        } else if (checkedId == R.id.style_selector) {
            //隐藏键盘
            if (button != null && button.isPressed()) {
                hideSoftKeyboard();
            }
            // For the style tab, the soft input state is set to hidden, the same as for the font
            // tab.
            getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            styleEditorFragment = (TextPanelBase) getChildFragmentManager().findFragmentByTag("styleEditor");
            // The style panel is created on the first visit. Whether new or reused, it is given
            // the current piece or the simple entity before it is shown.
            if (styleEditorFragment == null) {
                styleEditorFragment = new TextStylePickerFragment();
                if (pieceEntity != null) {
                    styleEditorFragment.onStickerPieceSelected(textEntity, pieceEntity);
                } else if (simpleEntity != null) {
                    styleEditorFragment.onTextEntitySelected(simpleEntity);
                }
                fragmentTransaction.add(R.id.style_edit_area, styleEditorFragment, "styleEditor");
            } else {
                if (pieceEntity != null) {
                    styleEditorFragment.onStickerPieceSelected(textEntity, pieceEntity);
                } else if (simpleEntity != null) {
                    styleEditorFragment.onTextEntitySelected(simpleEntity);
                }
                if (styleEditorFragment.isHidden()) {
                    fragmentTransaction.show(styleEditorFragment);
                }
            }
            // The style panel is reset to index 0 every time the tab opens. The font panel is then
            // hidden in the same transaction.
            styleEditorFragment.onIndexChanged(0);
            fontEditorFragment = (FontMenuFragment) getChildFragmentManager().findFragmentByTag("fontEditor");
            if (fontEditorFragment != null) {
                fragmentTransaction.hide(fontEditorFragment);
            }
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    // 颜色列表选中回调入口
    public static void notifyColorPicked(TextEditorFragment fragment, AbsColorBean item, int checking) {
        // Static entry for color-list picks; it forwards to the private onColorPicked on the given
        // fragment.
        fragment.onColorPicked(item, checking);
    }
}
