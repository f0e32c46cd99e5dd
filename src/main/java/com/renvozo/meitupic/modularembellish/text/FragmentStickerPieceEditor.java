/*
 * Provides the text-entry and styling panel for a sticker's editable text pieces, or for a single
 * TextSimpleEntity when no preview row is shown. At attach time the host context supplies the
 * data: an EditorListener hands over a TextEntity, which is cloned so hasTextChanged can compare
 * against it, or a SimpleEntityProvider hands over a TextSimpleEntity that is saved back through
 * it as it changes. Typing flows through a TextWatcher into updatePieceText. Callbacks from the
 * child style panel, the font menu and the color list write attributes onto the current piece
 * through StickerTextUtils and then refresh the words preview. A radio group switches between the
 * soft keyboard, a font menu and a style panel; the two panels share style_edit_area, whose height
 * a global layout listener sets to the measured keyboard height. currentPieceIndex,
 * needShowPreview and module are read from the fragment arguments in onCreate and steer most
 * branches.
 */
package com.renvozo.meitupic.modularembellish.text;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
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

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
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

import app.ui.OpenTypeFragment;
import kn.StickerAnalyticsListener;
import app.font.FontListRepository;
import app.font.TypefaceLoader;
import logging.Logger2;
import app.material.observer.PrefOption;
import app.prefs.PreferenceUtils;
import display.DensityUtils;
import app.window.WindowInsetsUtils;
import colorpicker.CompactColorList;
import notch.ActivityCallbacks;
import notch.NotchUtil;
import toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentStickerPieceEditor extends OpenTypeFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, TextPanelBase.TextPanelListener, ViewEditWordsPreview.WordSelectListener, StickerAnalyticsListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Together with the stored count under stickerPrefKey, this preference gates the automatic
     * style tutorial. initViews and showInputOrTutorial only show the tutorial while it is false,
     * and showInputOrTutorial sets it to true the first time it does so.
     */
    private static final PrefOption<Boolean> durationPref = new PrefOption<>("key_duration_app_lifecycle", false);

    /**
     * Selects the layout, the style panel class and several module-specific behaviours. onCreate
     * overwrites it from the arguments, so this initial value only matters until then.
     */
    private String module = "textEdit";

    private EditText textEdit;
    private ImageButton clearButton;
    private RadioButton keyboardSelector;
    private RadioButton fontSelector;
    private TextPanelBase stylePanel;
    private FontMenuFragment fontMenuFragment;
    private CompactColorList<AbsColorBean> colorList;
    private ViewEditWordsPreview wordsPreview;
    private View styleEditArea;
    private RecyclerView colorRecyclerView;
    private CheckBox bgCheckBox;
    private TextView countText;
    private View rootLayout;
    private LinearLayout bottomLayout;
    /**
     * Preference key under which showInputOrTutorial counts how many times the tutorial has been
     * shown; the tutorial runs while that count is below 3.
     */
    private String stickerPrefKey = "sp_key_sticker_edit";
    /**
     * Set in initViews when the tutorial conditions hold. It keeps updateEditTextState from
     * toggling the keyboard away, and it is cleared when the keyboard tab is checked or the
     * fragment is shown again.
     */
    private boolean showTutorial = false;

    /**
     * Posted 100 ms after the global layout listener sees the keyboard close. If the keyboard tab
     * is still checked, the font tab is checked instead, so the area below the edit box shows the
     * font menu rather than nothing. A keyboard reappearing before the delay removes the pending
     * run.
     */
    private final Runnable checkFontRunnable = new Runnable() {
        @Override
        public void run() {
            if (keyboardSelector != null && keyboardSelector.isChecked() && fontSelector != null) {
                fontSelector.setChecked(true);
            }
        }
    };
    /**
     * Only created for the MEIHUA_VIDEO_EDIT module in initViews; it stays null for every other
     * module.
     */
    public BlackBackground blackBackground;
    /**
     * Clone of textEntity taken whenever the entity is (re)loaded, so hasTextChanged can compare
     * piece by piece; it is cleared together with textEntity when the fragment is hidden.
     */
    private TextEntity textEntityCopy = null;
    /**
     * Used instead of textEntity when the host is a SimpleEntityProvider; with needShowPreview
     * false, most handlers act on this object and save it back through the provider.
     */
    private TextSimpleEntity simpleEntity = null;

    /**
     * Index into textEntity.userOptEditableTextPieces that style, font, color and text changes
     * apply to. It is reset to 0 when it falls outside the piece count in updateEditTextState and
     * onCheckedChanged.
     */
    private int currentPieceIndex = 0;
    /**
     * Last keyboard visibility the global layout listener saw; it turns each change into one
     * transition, so the selector switching and the delayed font runnable run once per open or
     * close.
     */
    private boolean keyboardShown = false;
    /**
     * Last measured keyboard height in pixels; style_edit_area is only resized when a new
     * measurement differs from this.
     */
    private int keyboardHeight = 0;
    /**
     * Set just before refreshEditorContent puts a piece's default text, or an empty string, into
     * the EditText, so the TextWatcher skips that one change and does not store the text as user
     * input.
     */
    private boolean skipNextTextChange = false;
    /**
     * Activity-scoped view model obtained in initViews; its message LiveData receives the font
     * name of the current piece whenever the font menu is shown or the content is refreshed.
     */
    private FontListRepository fontRepository;

    private TextEntity textEntity;

    private EditorListener editorListener;
    private SimpleEntityProvider entityProvider;
    private StyleChangeListener styleChangeListener;
    /**
     * Orientation codes passed to onTextColorChanged; only a value equal to ORIENTATION_VERTICAL
     * makes pieces vertical, and any other value makes them horizontal.
     */
    public static int ORIENTATION_HORIZONTAL = 0;
    public static int ORIENTATION_VERTICAL = 1;


    /**
     * 水墨画的最大文字输入数
     */
    private final int maxLength = 30;
    /**
     * Characters still allowed by filterMagicInput in the obvaVik module, counted the way that
     * filter weighs characters; it is shown in countText.
     */
    private int remainingCount = maxLength;
    //needShowPreview 传进来的判断有无预览框

    private boolean needShowPreview;
    /**
     * Created when the fragment is constructed and used only to delay checkFontRunnable and the
     * hide after finishing.
     */
    private final Handler handler = new Handler();
    /**
     * Kept so onDestroyView can remove the same listener instance from the view tree observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     * Optional host callbacks, set in onAttach only when the context implements this interface;
     * they are invoked after color, typeface and alpha changes to the current piece.
     */
    public interface StyleChangeListener {
        void onColorChanged(int pieceIndex, int color);

        void onTypefaceChanged(Typeface typeface);

        void onAlphaChanged(int alpha);
    }

    /**
     * One of the two host contracts onAttach accepts. It supplies the TextEntity being edited and
     * the sticker whose lastEditingTextPieceIndex is updated, and it receives onFinish with the
     * hasTextChanged result plus onEditorHidden.
     */
    public interface EditorListener {
        TextEntity getEditingEntity();

        TextEntity getSticker();

        void onFinish(boolean hasChanged);

        void onEditorHidden();
    }

    /**
     * The alternative host contract for single-text editing; handlers call saveSimpleEntity after
     * each change to the TextSimpleEntity and when the fragment is hidden.
     */
    public interface SimpleEntityProvider {
        TextSimpleEntity getSimpleEntity();

        void saveSimpleEntity(TextSimpleEntity simpleEntity);
    }

    /**
     * Hides the soft keyboard for the window holding the EditText; used when the font or style tab
     * is tapped.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) (textEdit.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
    }

    /**
     * The three values are read back in onCreate under the same keys. The position becomes
     * currentPieceIndex, the flag selects piece editing (true) or single-entity editing (false),
     * and the module string chooses the layout and panel variants.
     */
    public static FragmentStickerPieceEditor newInstance(final int pieceIndex, boolean needShowPreview, String module) {
        FragmentStickerPieceEditor fragment = new FragmentStickerPieceEditor();

        Bundle args = new Bundle();
        args.putInt("key_extra_edit_position", pieceIndex);
        args.putBoolean("key_extra_need_show_preview", needShowPreview);
        args.putString("key_extra_module", module);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from onCreateView. It wires every view, loads the entity from whichever host listener
     * onAttach set, applies module-specific options, and installs the keyboard-height listener.
     * The order matters: the entity must be loaded before updateEditTextState runs and before the
     * keyboard tab is checked, because both read it.
     */
    private void initViews(final View view, Bundle savedInstanceState) {

        bgCheckBox = view.findViewById(R.id.cb_color_bg);
        colorRecyclerView  = view.findViewById(R.id.rv_color_picker);

        // The background checkbox is hidden for face_q_text_edit; for other modules this fragment
        // listens to it through onCheckedChanged(CompoundButton, boolean).
        if ("face_q_text_edit".equalsIgnoreCase(module)) {
            if (bgCheckBox != null) {
                bgCheckBox.setVisibility(View.GONE);
            }
        } else {
            if (bgCheckBox != null) {
                bgCheckBox.setVisibility(View.VISIBLE);
                bgCheckBox.setOnCheckedChangeListener(this);
            }
        }

        // Builds the color list from the framework's text color array. Each entry becomes an
        // AbsColorBean of its red, green and blue channels as floats in the 0 to 255 range; for
        // example 0xFF3366 gives {255, 51, 102}. A color missing from the array reads as 0.
        if (colorRecyclerView != null) {

            final TypedArray colorsTypedArray = BaseApplication.getApplication().getResources()
                    .obtainTypedArray(com.renvozo.framework.R.array.img_select_text_colors);

            // Picks made in this list go through StickerPieceColorListener, which calls
            // dispatchColorPicked back on this fragment.
            colorList = new CompactColorList<>(colorRecyclerView,
                    new StickerPieceColorListener(this), false);

            final ArrayList<AbsColorBean> colors = new ArrayList<>();
            for (int i = 0; i < colorsTypedArray.length(); i++) {
                final int colorInt = colorsTypedArray.getColor(i, 0);
                colors.add(new AbsColorBean(new float[]{Color.red(colorInt), Color.green(colorInt), Color.blue(colorInt)}));
            }

            colorList.setColors(colors);
            // The TypedArray is recycled only after every color has been read, since it cannot be
            // read afterwards.
            colorsTypedArray.recycle();
        }

        rootLayout = view.findViewById(R.id.root_layout);
        // The clone is taken before any editing so hasTextChanged later compares against the state
        // the editor opened with.
        if (editorListener != null) {
            textEntity = editorListener.getEditingEntity();
            if (textEntity != null) {
                textEntityCopy = (TextEntity) textEntity.clone();
            }
        }

        if (entityProvider != null) {
            simpleEntity = entityProvider.getSimpleEntity();
        }
        wordsPreview = view.findViewById(R.id.edit_words_preview);
        // Without the preview row, the edit row is fixed at 54 dp and requestLayout applies the
        // new height.
        if (!needShowPreview) {
            wordsPreview.setVisibility(View.GONE);
            view.findViewById(R.id.ll_edit_text).getLayoutParams().height = DensityUtils.dpToPx(getContext(), 54);
            view.findViewById(R.id.ll_edit_text).requestLayout();
        }
        wordsPreview.setOnEditWordsPreviewListener(this);

        countText = view.findViewById(R.id.tv_num);

        clearButton = view.findViewById(R.id.btn_edit_clear);
        clearButton.setOnClickListener(this);
        textEdit = view.findViewById(R.id.text_edit);
        textEdit.setOnClickListener(this);

        wordsPreview.setFromModel(module);

        // Only the obvaVik module limits input, through filterMagicInput, and shows the
        // remaining-count label.
        if ("obvaVik".equals(module)) {
            textEdit.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
                return filterMagicInput(source, start, end, dest, dstart, dend);
            }});

            countText.setVisibility(View.VISIBLE);

        }

        // Every text change is written to the current piece unless skipNextTextChange was set just
        // before a programmatic setText. The clear button is shown only while the text is
        // non-empty.
        textEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (StickerTextUtils.getInstance().isShowPinyin() && s.toString().contains("\n")) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.meitu_text__line_no_support_pinyin));
                }
                // The flag is consumed by exactly one callback, so the next real edit is saved
                // normally.
                if (!skipNextTextChange) {
                    updatePieceText(currentPieceIndex, s.toString());
                } else {
                    skipNextTextChange = false;
                }

                clearButton.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Gaining focus reloads the current piece into the editor; updateEditTextState and
        // onWordSelected rely on this by calling requestFocus when the field is not yet focused.
        textEdit.setOnFocusChangeListener((v, hasFocus) -> {
            handleFocusChange(v, hasFocus);
        });

        styleEditArea = view.findViewById(R.id.style_edit_area);
        bottomLayout = view.findViewById(R.id.ll_bottom);

        // Tutorial mode for textEdit: the style area starts at a fixed 223 dp, because no keyboard
        // height has been measured yet, and the bottom bar is shown.
        if (PreferenceUtils.getInt(BaseApplication.getApplication(), stickerPrefKey) < 3 && !durationPref.getBoolean()
                && module.equals("textEdit")) {
            showTutorial = true;

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(223));
            styleEditArea.setLayoutParams(lp);

            view.findViewById(R.id.ll_bottom).setVisibility(View.VISIBLE);
        }
        // Runs after the entity fields are loaded; it clamps currentPieceIndex, preselects the
        // color and focuses the EditText.
        updateEditTextState(showTutorial);

        // For face_q_text_edit the style tab is removed and the weight sum lowered to 2 so the
        // remaining tabs share the row.
        RadioGroup radioSelector = view.findViewById(R.id.style_group);
        if ("face_q_text_edit".equalsIgnoreCase(module)) {
            radioSelector.setWeightSum(2);
            view.findViewById(R.id.style_selector).setVisibility(View.GONE);
        }
        radioSelector.setOnCheckedChangeListener(this);

        fontSelector = view.findViewById(R.id.font_selector);
        keyboardSelector = view.findViewById(R.id.keyboard_selector);

        // Only a fresh start checks the keyboard tab; after recreation the RadioGroup restores its
        // own checked state. Checking it calls onCheckedChanged(RadioGroup, int) with
        // keyboard_selector.
        if (null == savedInstanceState) {
            keyboardSelector.setChecked(true);
        }

        view.findViewById(R.id.finish_edit).setOnClickListener(this);

        // Detects the soft keyboard by comparing the root height with the bottom of the visible
        // window frame. For example, root height 2000, r.bottom 1200 and no notch give heightDiff
        // 800: the keyboard counts as shown, and style_edit_area is resized to 800 px so the font
        // and style panels take the keyboard's place.
        view.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View view = getView();
                if (view == null) {
                    return;
                }
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);
                int navigationBarHeight = 0;
                // On notched displays the status bar height is added to the difference, except on
                // the Build.MODEL values listed below when the host activity does not implement
                // ActivityCallbacks.
                if (NotchUtil.isXiaomiNotch(view.getContext()) || NotchUtil.hasNotch()) {
                    navigationBarHeight = WindowInsetsUtils.getStatusBarHeight();
                }
                String str = Build.MODEL;
                if (("PACM00".equals(str) || "vivo X21A".equals(str) || "vivo X21UD A".equals(str))
                        && !(ActivityUtils.getActivity(view) instanceof ActivityCallbacks)) {
                    navigationBarHeight = 0;
                }
                int heightDiff = rootLayout.getHeight() - r.bottom + navigationBarHeight;
                Logger2.log("FragmentStickerPieceEditor", "heightDifference:" + heightDiff + ",root height:" + rootLayout
                        .getHeight() + ",r.bottom:" + r.bottom + ",navig:" + navigationBarHeight);

                // 使用底部距离差>0判断键盘显隐，并判断是否已弹出
                if (heightDiff > 0) {
                    // On the transition to shown, any pending switch to the font tab is cancelled
                    // and the keyboard tab is checked to match.
                    if (!keyboardShown) {
                        keyboardShown = true;
                        handler.removeCallbacks(checkFontRunnable);
                        //如果已经打开了（比如样式编辑），则把键盘设为选中状态
                        if (keyboardSelector != null && !keyboardSelector.isChecked()) {
                            keyboardSelector.setChecked(true);
                        }
                    }

                    // Resizing only when the height changes avoids a relayout on every global
                    // layout pass.
                    if (keyboardHeight != heightDiff) {
                        Logger2.log("FragmentStickerPieceEditor", "start init height,KeyboardHeight:" + keyboardHeight);
                        keyboardHeight = heightDiff;

                        // A one-shot listener: it removes itself on the first layout of
                        // style_edit_area and, if the bounds moved, reveals ll_bottom when it was
                        // INVISIBLE.
                        styleEditArea.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                v.removeOnLayoutChangeListener(this);
                                Logger2.log("gwtest", "onLayoutChange:" + left + "," + top + "," + right + "," + bottom + ","
                                        + oldLeft + "," + oldTop + "," + oldRight + "," + oldBottom);
                                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                                    View bottomView = getView().findViewById(R.id.ll_bottom);
                                    if (bottomView.getVisibility() == View.INVISIBLE) {
                                        bottomView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        });
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                keyboardHeight);

                        styleEditArea.setLayoutParams(params);
                        styleEditArea.requestLayout();

                        // The color list is rebound after the resize so its items lay out in the
                        // new area height.
                        if (colorRecyclerView != null) {
                            colorRecyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }

                } else {
                    // On the transition to hidden, checkFontRunnable is reposted so the font tab
                    // is selected 100 ms later if nothing else changes the tab first.
                    if (keyboardShown) {
                        keyboardShown = false;
                        handler.removeCallbacks(checkFontRunnable);
                        handler.postDelayed(checkFontRunnable, 100);
                    }

                }

                Logger2.log("Keyboard Size", "Size: " + heightDiff + "isVisible:" + isDetached() + ":" + isInLayout());
            }
        });
        // Posted so it runs after the view is attached and laid out, when the EditText has a
        // window token to show the keyboard on.
        view.post(() -> {
            showInputOrTutorial(view);
        });

        // Scoped to the host activity, so the same FontListRepository instance is returned to
        // anything else in that activity that asks for it.
        fontRepository = ViewModelProviders.of(getHostActivity()).get(FontListRepository.class);

        if ("MEIHUA_VIDEO_EDIT".equals(module)) {
            blackBackground = new BlackBackground();
            blackBackground.setBlackBackground(view);
        }
    }

    /**
     * Compares each current piece with the piece at the same index in textEntityCopy. A null text
     * or font name falls back to the default text or DEFAULT_FONT_NAME on both sides. Only text,
     * font name, bold, shadow, alpha and color are compared. For example, changing only the text
     * color from white to red returns true, while changing only stroke width, orientation,
     * alignment or background returns false.
     */
    private boolean hasTextChanged() {
        if (textEntity == null) {
            return false;
        }

        // Iterates over the current list's size and indexes the copy with the same values, so the
        // copy must hold at least as many pieces.
        for (int i = 0; i < textEntity.userOptEditableTextPieces.size(); i++) {

            TextEntity.AreaTextEntity piece = textEntity.userOptEditableTextPieces.get(i);
            TextEntity.AreaTextEntity oldPiece = textEntityCopy.userOptEditableTextPieces.get(i);

            String text = piece.text != null ? piece.text : piece.defaultText;
            String fontName = piece.fontName != null ? piece.fontName : piece.DEFAULT_FONT_NAME;
            int textColor = piece.textColor;
            int alpha = piece.textAlpha;
            boolean bold = piece.isBold;
            boolean shadow = piece.showShadow;

            String oldText = oldPiece.text != null ? oldPiece.text : oldPiece.defaultText;
            String oldFontName = oldPiece.fontName != null ? oldPiece.fontName : oldPiece.DEFAULT_FONT_NAME;
            int oldTextColor = oldPiece.textColor;
            int oldAlpha = oldPiece.textAlpha;
            boolean oldBold = oldPiece.isBold;
            boolean oldShadow = oldPiece.showShadow;

            if (!TextUtils.equals(text, oldText) || !TextUtils.equals(fontName, oldFontName) ||
                    bold != oldBold || shadow != oldShadow || alpha != oldAlpha || textColor != oldTextColor) {
                return true;
            }
        }

        return false;
    }

    /** Lets StickerPieceColorListener reach the private applyPickedColor. */
    public static void dispatchColorPicked(FragmentStickerPieceEditor editor, AbsColorBean color, int position) {
        editor.applyPickedColor(color, position);
    }

    /**
     * The picked color reaches the piece through onStrokeChanged, which applies it as the text
     * color, and then an analytics event records where the change happened.
     */
    private void applyPickedColor(AbsColorBean color, int position) {
        onStrokeChanged(stylePanel, color.getColor());

        HashMap<String, String> pickerParams = new HashMap<>(2);
        // The source value depends on the static IMGTextActivity.fromPicker flag at the moment of
        // the pick.
        pickerParams.put("来源", IMGTextActivity.fromPicker ? "相机" : "美化");
        pickerParams.put("调节位置", "文字编辑页的样式");
        EventReporter.onEvent("mh_textcolourchange", pickerParams);
    }

    /**
     * InputFilter for the obvaVik module. Returning "" rejects the inserted text and returning
     * null keeps it unchanged. The length rule weighs each CJK character as 1 and every other
     * character as one half, rounded down over the total, and allows at most maxLength. countText
     * is updated as a side effect.
     */
    private CharSequence filterMagicInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (source.toString().contentEquals("\n")) {//不允许输入换行符号
            return "";
        }

        // Rebuilds the text that would result from the edit: the kept prefix, the kept suffix and
        // the inserted source. Order does not matter because only counts are taken.
        String allStr = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()).toString() + source;

        int chineseNum = countChineseChars(allStr);

        // Example: "ab中" has one CJK character and two others, so num is 1 + 2 / 2 = 2; a single
        // extra Latin letter adds nothing until a second one joins it, since (3) / 2 is still 1.
        int num = chineseNum + (allStr.length() - chineseNum) / 2;

        // Once an earlier accepted edit left no remaining count, any further non-empty insertion
        // into non-empty text is refused here, before the new total is checked.
        if (num != 0 && end > 0 && remainingCount <= 0 && dest.length() != 0) {//输入失败
            ToastUtil.showResToast(R.string.meitu_velnedor__magic_input_text_tips);
            return "";
        }

        // Example: 29 CJK characters already present plus two more typed gives num 31, which
        // exceeds 30, so the whole insertion is refused and the tip toast is shown.
        if (num > maxLength) {
            ToastUtil.showResToast(R.string.meitu_velnedor__magic_input_text_tips);
            return "";
        }

        // Reaching exactly the limit paints the zero count red; any smaller total shows the
        // remaining count in white.
        if (num == maxLength) {//输入成功
            remainingCount = maxLength - num;
            countText.setText(remainingCount + "");
            countText.setTextColor(Color.RED);
        } else if (num < maxLength) {//输入成功
            remainingCount = maxLength - num;
            countText.setText(remainingCount + "");
            countText.setTextColor(Color.WHITE);
        }

        return null;
    }

    /**
     * Focus loss does nothing; only gaining focus reloads the current piece into the editor.
     */
    private void handleFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            refreshEditorContent(currentPieceIndex);
        }
    }

    /**
     * While the stored show count is below 3, the tutorial flag is unset and the module is
     * textEdit, this records one more showing, sets the flag and checks the style tab so the style
     * panel opens instead of the keyboard. Otherwise the soft keyboard is requested for the
     * EditText.
     */
    private void showInputOrTutorial(View view) {
        int showCount = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), stickerPrefKey, 0);
        //自动教学最多3次
        if (showCount < 3 && !durationPref.getBoolean() && module.equals("textEdit")) {
            // The pre-increment stores the new count, so the third showing stores 3 and the next
            // check fails.
            PreferenceUtils.putInt(BaseApplication.getApplication(), stickerPrefKey, ++showCount);
            durationPref.set(true);

            RadioButton selector = view.findViewById(R.id.style_selector);
            selector.setChecked(true);
        } else {
            InputMethodManager inputManager = (InputMethodManager) (textEdit.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE));
            inputManager.showSoftInput(textEdit, 0);
            inputManager.showSoftInputFromInputMethod(textEdit.getWindowToken(), 0);
        }
    }

    /**
     * The hide is committed with state loss allowed, and any exception from the transaction is
     * printed rather than rethrown. Hiding triggers onHiddenChanged(true), which reports to the
     * host and clears the entity fields.
     */
    private void hideSelf() {
        try {
            getFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .hide(FragmentStickerPieceEditor.this)
                    .commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the current piece, or the simple entity, into the EditText, color list, font
     * repository and style panel, then marks pieceIndex in the preview. The index checks apply to
     * pieceIndex, but the piece is read at currentPieceIndex; every caller passes
     * currentPieceIndex.
     */
    private void refreshEditorContent(int pieceIndex) {
        if (needShowPreview) {
            if (textEntity == null) {
                return;
            }

            if (textEntity.userOptEditableTextPieces == null ||
                    pieceIndex < 0 || pieceIndex >= textEntity.userOptEditableTextPieces.size()) {
                return;
            }
        }

        //单个文字
        if (!needShowPreview && simpleEntity == null) {
            return;
        }

        // Records the piece being edited on the host's sticker, so updateEditTextState can later
        // read it back as lastEditingTextPieceIndex.
        if (editorListener != null) {
            StickerEntity entity = editorListener.getSticker();
            if (entity != null) {
                entity.lastEditingTextPieceIndex = currentPieceIndex;
            }
        }

        TextEntity.AreaTextEntity piece = null;

        if (textEntity != null) {
            piece = textEntity.userOptEditableTextPieces.get(currentPieceIndex);
        }

        // An empty string when there is no piece, so the default-text branch below is skipped.
        String defaultText = (piece == null ? "" : piece.getDefaultShowText());

        if (piece != null) {
            if (colorList != null) {
                colorList.findColor(piece.textColor, true);
            }
            // Existing text is selected in full so typing replaces it. This setText goes through
            // the TextWatcher, which writes the same text back to the piece.
            if (!TextUtils.isEmpty(piece.text)) {
                textEdit.setText(piece.text);
                textEdit.setSelection(0, piece.text.length());
            } else if (!TextUtils.isEmpty(defaultText)) {
                // Default text is only displayed: the skip flag keeps the TextWatcher from saving
                // it as the piece's own text, so piece.text stays empty.
                skipNextTextChange = true;
                textEdit.setText(defaultText);
                textEdit.setSelection(0, defaultText.length());
            }
        } else if (simpleEntity != null) {
            // For the simple entity the cursor goes to the end instead of selecting all; empty
            // text is set with the skip flag so nothing is saved back.
            if (!TextUtils.isEmpty(simpleEntity.text)) {
                textEdit.setText(simpleEntity.text);
                textEdit.setSelection(simpleEntity.text.length());
            } else {
                skipNextTextChange = true;
                textEdit.setText("");
                textEdit.setSelection(0);
            }
        }

        // Without a piece or simple entity the font name falls back to "SystemFont"; a piece's
        // font name is passed as is, even when null.
        if (fontMenuFragment != null) {
            String fontName;
            if (piece != null) {
                fontName = piece.fontName;
            } else {
                fontName = simpleEntity != null ? simpleEntity.fontName : "SystemFont";
            }
            fontRepository.getMessageLiveData().setValue(fontName);
        }

        if (stylePanel != null) {
            if (piece != null) {
                stylePanel.onStickerPieceSelected(textEntity, piece);
            } else if (simpleEntity != null) {
                stylePanel.onTextEntitySelected(simpleEntity);
            }
        }

        // Saving the simple entity here also pushes it to the provider when only a piece was
        // refreshed; entityProvider is null in that case because onAttach sets only one of the
        // two.
        wordsPreview.setSelectedIndex(pieceIndex);

        if (entityProvider != null) {
            entityProvider.saveSimpleEntity(simpleEntity);
        }
    }

    /**
     * Writes the color both through StickerTextUtils and onto the piece field, so the stored color
     * that hasTextChanged and the color list read matches what was applied.
     */
    private void setPieceColor(int color) {
        TextEntity.AreaTextEntity piece = textEntity.userOptEditableTextPieces.get(currentPieceIndex);
        if (piece != null) {
            StickerTextUtils.getInstance().setPieceTextColor(textEntity, currentPieceIndex, color);
            piece.textColor = color;
        }
    }

    /**
     * Either way this calls InputMethodManager.toggleSoftInput, which flips the keyboard's current
     * visibility. The flag only sets how a hide behaves, and the false path also re-checks the
     * keyboard tab.
     */
    private void toggleKeyboard(boolean show) {

        InputMethodManager imm;
        if (!show) {
            imm = (InputMethodManager) (textEdit.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE));
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);

            if (keyboardSelector != null) {
                keyboardSelector.setChecked(true);
            }
        } else {
            imm = (InputMethodManager) (textEdit.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE));
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Clamps currentPieceIndex to the available pieces, where a simple entity counts as one piece.
     * It then preselects the color and background state from the last edited piece, and finally
     * focuses the editor so its content loads. Example: with three pieces and currentPieceIndex 5,
     * the index becomes 0.
     */
    private void updateEditTextState(boolean showTutorial) {
        Logger2.log("gwtest", "updateEditText");
        int pieceCount = 0;
        if (needShowPreview) {
            if (textEntity != null && textEntity.userOptEditableTextPieces != null) {
                pieceCount = textEntity.userOptEditableTextPieces.size();
            }
        } else if (simpleEntity != null) {
            pieceCount = 1;
        }

        if (currentPieceIndex < 0 || currentPieceIndex >= pieceCount) {
            currentPieceIndex = 0;
        }

        TextEntity.AreaTextEntity piece;
        int selectedColor = 0;
        // This reads lastEditingTextPieceIndex, which refreshEditorContent stores on the sticker,
        // rather than currentPieceIndex; the bound check only covers an index that is too large.
        if (textEntity != null && textEntity.userOptEditableTextPieces != null &&
                textEntity.userOptEditableTextPieces.size() > textEntity.lastEditingTextPieceIndex) {
            piece = textEntity.userOptEditableTextPieces.get(textEntity.lastEditingTextPieceIndex);
            if (bgCheckBox != null) {
                if ("face_q_text_edit".equalsIgnoreCase(module)) {
                    bgCheckBox.setVisibility(View.GONE);
                } else if (StickerTextUtils.hasEditablePieces(textEntity)) {
                    bgCheckBox.setVisibility(View.VISIBLE);
                    bgCheckBox.setChecked(piece.mDrawBg);
                } else {
                    bgCheckBox.setVisibility(View.GONE);
                }
            }
            selectedColor = piece.textColor;
        } else if (simpleEntity != null) {
            selectedColor = simpleEntity.color;
        }

        if (colorList != null) {
            colorList.findColor(selectedColor, true);
        }

        // When there are no pieces and no simple entity, the editor is neither focused nor
        // toggled.
        if (pieceCount > 0) {

            //如果当前未编辑，先选中
            if (textEdit.hasFocus()) {
                refreshEditorContent(currentPieceIndex);
            } else {
                textEdit.requestFocus();
            }
            // Tests the window's soft input mode for the visible bit, which is set for the visible
            // and always-visible modes. This local variable is separate from the keyboardShown
            // field.
            int softInputMode = getHostActivity().getWindow().getAttributes().softInputMode;
            boolean keyboardShown = (softInputMode & WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) != 0;
            // The toggle is skipped during the textEdit tutorial so the style panel that
            // showInputOrTutorial opens stays in view.
            if (keyboardShown && (!showTutorial || !module.equals("textEdit"))) {
                toggleKeyboard(false);
            }

        }
    }


    /**
     * Switches pinyin display: on a TextEntity it updates the flag and lets StickerTextUtils apply
     * it to the whole entity, and on a simple entity it only stores needPinYin and saves.
     */
    @Override
    public void onEditModeChanged(TextPanelBase panel, boolean showPinyin) {
        if (needShowPreview && textEntity != null) {
            textEntity.isUserOptShowPinyin = showPinyin;
            StickerTextUtils.getInstance().setPinyinEnabled(textEntity, showPinyin, true, getContext());

            this.wordsPreview.refresh();
        } else if (!needShowPreview && simpleEntity != null) {
            //保存注入实体
            if (entityProvider != null) {
                simpleEntity.needPinYin = showPinyin;
                entityProvider.saveSimpleEntity(simpleEntity);
            }
        }
    }

    /**
     * Despite the parameter name, the value is written to showShadow: on the current piece through
     * setPieceShadow, or on the simple entity.
     */
    @Override
    public void onFontPanelToggled(TextPanelBase panel, boolean isBold) {
        if (needShowPreview && textEntity != null) {
            if (textEntity.userOptEditableTextPieces != null &&
                    textEntity.userOptEditableTextPieces.size() > 0) {
                TextEntity.AreaTextEntity piece = textEntity.userOptEditableTextPieces.get(currentPieceIndex);
                if (piece != null) {
                    piece.showShadow = isBold;
                    StickerTextUtils.getInstance().setPieceShadow(textEntity, currentPieceIndex, isBold);
                }

                this.wordsPreview.refresh();
            }
        } else if (!needShowPreview && simpleEntity != null) {
            if (entityProvider != null) {
                simpleEntity.showShadow = isBold;
                entityProvider.saveSimpleEntity(simpleEntity);
            }
        }
    }

    /**
     * The integer received here is an orientation code. Every piece becomes vertical when it
     * equals ORIENTATION_VERTICAL and horizontal otherwise, and each piece is relaid out. Simple
     * entities are not affected.
     */
    @Override
    public void onTextColorChanged(TextPanelBase panel, int orientation) {
        if (textEntity != null) {

            for (TextEntity.AreaTextEntity piece : textEntity.userOptEditableTextPieces) {
                piece.isVerticalText = orientation == ORIENTATION_VERTICAL;
                StickerTextUtils.getInstance().relayoutPiece(textEntity, piece);
            }

            this.wordsPreview.refresh();
        }
    }

    /**
     * Counts characters in the CJK range that isChineseChar accepts; null counts as 0.
     * filterMagicInput uses this to weigh input length.
     */
    public int countChineseChars(String text) {
        if (text == null) {
            return 0;
        }
        int count = 0;
        char[] array = text.toCharArray();
        for (char c : array) {
            if (isChineseChar(c)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Accepts the CJK Unified Ideographs block from U+4E00 to U+9FA5 only; punctuation and
     * characters outside that block count as non-CJK.
     */
    public static boolean isChineseChar(char c) {
        return c >= 0x4E00 && c <= 0x9FA5;
    }

    /**
     * The value received is applied as a stroke width to all pieces. The return value tells the
     * panel whether it was accepted: false for no TextEntity or for a refused stroke, true
     * otherwise.
     */
    @Override
    public boolean onTextScaleChanged(TextPanelBase panel, float scale) {
        if (textEntity != null) {

            for (TextEntity.AreaTextEntity piece : textEntity.userOptEditableTextPieces) {
                // Stroke and background cannot be combined. A positive stroke is refused, before
                // any piece is changed, when a piece draws a background.
                if (scale > 0 && piece.mDrawBg) {
                    ToastUtil.showResToast(R.string.meitu_text__tips_storke_not_with_bg);
                    return false;
                }
            }
            // A positive width also sets each stroke color to a contrast of that piece's own text
            // color; a width of 0 leaves the old stroke color in place.
            for (TextEntity.AreaTextEntity piece : textEntity.userOptEditableTextPieces) {
                piece.textStrokeWidth = scale;
                if (scale > 0) {
                    piece.textStrokeColor = StickerTextUtils.contrastingColor(piece.textColor);
                }
                // Relayout is skipped for entities with a background image or without editable
                // pieces; the width is still stored on the piece.
                if (textEntity.backgroundImagePath != null || textEntity.editableTextPieces == null ||
                        textEntity.userOptEditableTextPieces == null || textEntity.userOptEditableTextPieces.size() <= 0) {
                    continue;
                } else {
                    StickerTextUtils.getInstance().relayoutPiece(textEntity, piece);
                }
            }

            this.wordsPreview.refresh();
            return true;
        }
        return false;
    }

    /**
     * Sets alpha on the current piece and notifies the style listener, or stores it on the simple
     * entity. The first branch does not check needShowPreview, only that pieces exist.
     */
    @Override
    public void onTextAlphaChanged(TextPanelBase panel, int alpha) {
        if (textEntity != null && textEntity.userOptEditableTextPieces != null &&
                textEntity.userOptEditableTextPieces.size() > 0) {

            TextEntity.AreaTextEntity piece = textEntity.userOptEditableTextPieces.get(currentPieceIndex);
            if (piece != null) {
                piece.textAlpha = alpha;
                StickerTextUtils.getInstance().setPieceAlpha(textEntity, currentPieceIndex, alpha);
                if (styleChangeListener != null) {
                    styleChangeListener.onAlphaChanged(alpha);
                }
            }

            this.wordsPreview.refresh();
        } else if (!needShowPreview && simpleEntity != null) {
            if (entityProvider != null) {
                simpleEntity.alpha = alpha;
                entityProvider.saveSimpleEntity(simpleEntity);
            }
        }
    }

    /**
     * The integer received is an alignment applied to every piece on the axis that matches its
     * orientation, while the other axis is reset to 1. For example, with align 2 a vertical piece
     * gets verticalAlign 2 and align 1. Entities with a background bitmap are left unchanged.
     */
    @Override
    public void onShadowChanged(TextPanelBase panel, int align) {
        if (textEntity != null && textEntity.backgroundBitmap == null) {

            for (TextEntity.AreaTextEntity piece : textEntity.userOptEditableTextPieces) {
                if (piece.isVerticalText) {
                    piece.verticalAlign = align;
                    piece.align = 1;
                } else {
                    piece.align = align;
                    piece.verticalAlign = 1;
                }
                StickerTextUtils.getInstance().relayoutPiece(textEntity, piece);
            }

            this.wordsPreview.refresh();
        }
    }

    /**
     * The boolean received sets bold, on the current piece through setPieceBold or on the simple
     * entity.
     */
    @Override
    public void onAlignmentChanged(TextPanelBase panel, boolean drawBg) {
        if (needShowPreview && textEntity != null) {

            if (textEntity.userOptEditableTextPieces != null &&
                    textEntity.userOptEditableTextPieces.size() > 0) {

                TextEntity.AreaTextEntity piece = textEntity.userOptEditableTextPieces.get(currentPieceIndex);
                if (piece != null) {
                    piece.isBold = drawBg;
                    StickerTextUtils.getInstance().setPieceBold(textEntity, currentPieceIndex, drawBg);
                }
                this.wordsPreview.refresh();

            }
        } else if (!needShowPreview && simpleEntity != null) {
            if (entityProvider != null) {
                simpleEntity.isBold = drawBg;
                entityProvider.saveSimpleEntity(simpleEntity);
            }
        }
    }

    /**
     * Called by the TextWatcher on every edit. It stores the text on the given piece and refreshes
     * the preview only when setPieceText returns true, or it stores and saves the simple entity.
     * Only the upper bound of pieceIndex is checked.
     */
    public void updatePieceText(int pieceIndex, String text) {
        if (needShowPreview) {
            if (textEntity == null) {
                return;
            }

            if (textEntity.userOptEditableTextPieces == null ||
                    pieceIndex >= textEntity.userOptEditableTextPieces.size()) {
                return;
            }
        }

        //单个文字
        if (!needShowPreview && simpleEntity == null) {
            return;
        }

        if (textEntity != null) {
            TextEntity.AreaTextEntity piece = textEntity.userOptEditableTextPieces.get(pieceIndex);
            if (piece != null) {
                piece.text = text;
                if (StickerTextUtils.getInstance().setPieceText(textEntity, pieceIndex, text)) {
                    wordsPreview.refresh();
                }
            }
        } else if (simpleEntity != null) { //注入实体
            simpleEntity.text = text;
            if (entityProvider != null) {
                entityProvider.saveSimpleEntity(simpleEntity);
            }
        }
    }

    /**
     * The integer received is a text color: applied to the current piece through setPieceColor and
     * reported with the piece index, or stored on the simple entity. applyPickedColor routes
     * color-list picks through here.
     */
    @Override
    public void onStrokeChanged(TextPanelBase panel, int stroke) {

        if (needShowPreview && textEntity != null) {

            if (textEntity.userOptEditableTextPieces != null && textEntity.userOptEditableTextPieces.size() > 0) {
                setPieceColor(stroke);

                this.wordsPreview.refresh();

                if (styleChangeListener != null) {
                    styleChangeListener.onColorChanged(currentPieceIndex, stroke);
                }
            }
        } else if (!needShowPreview && simpleEntity != null) {
            if (entityProvider != null) {
                simpleEntity.color = stroke;
                entityProvider.saveSimpleEntity(simpleEntity);
            }
        }
    }

    /**
     * Lets the host move the color list selection without applying a color to any piece.
     */
    public void setColorPickerColor(@ColorInt int color) {
        if (colorList != null) {
            colorList.findColor(color, true);
        }
    }

    /**
     * Only stores the index; nothing is refreshed until the editor next gains focus or
     * updateEditTextState runs.
     */
    public void setCurrentPieceIndex(int pieceIndex) {
        currentPieceIndex = pieceIndex;
    }

    /**
     * Selecting a word in the preview switches currentPieceIndex and reloads the editor. Invalid
     * indexes and the already-selected index only toggle the keyboard. Every path ends with
     * toggleKeyboard(false).
     */
    @Override
    public void onWordSelected(int pieceIndex) {

        if (needShowPreview) {
            if (textEntity == null) {
                toggleKeyboard(false);
                return;
            }

            if (textEntity.userOptEditableTextPieces == null || pieceIndex < 0
                    || pieceIndex >= textEntity.userOptEditableTextPieces.size() || pieceIndex == currentPieceIndex) {
                toggleKeyboard(false);
                return;
            }
        }

        if (!needShowPreview && simpleEntity == null) {
            toggleKeyboard(false);
            return;
        }

        currentPieceIndex = pieceIndex;//重要,决定了下文使用到currentIndex的结果是否正确

        //选中已经有焦点的view，要手动刷新，没焦点的会触发onfocuschage
        if (textEdit.hasFocus()) {
            refreshEditorContent(currentPieceIndex);
        } else {
            textEdit.requestFocus();
        }

        toggleKeyboard(false);
    }

    /**
     * The host must implement EditorListener or SimpleEntityProvider, otherwise attaching throws.
     * When it implements both, only editorListener is set, which puts the fragment on the
     * TextEntity path.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof EditorListener) {
            editorListener = (EditorListener) context;
        } else if (context instanceof SimpleEntityProvider) {
            entityProvider = (SimpleEntityProvider) context;
        } else {
            throw new RuntimeException("Text Activity must implement OnStickerPieceEditorListener");
        }

        // Independent of the check above: any host may also receive style callbacks.
        if (context instanceof StyleChangeListener) {
            styleChangeListener = (StyleChangeListener) context;
        }
    }

    /**
     * Handles the background checkbox only. Checking it clears the shadow option on a
     * TextStyleMenuNewFragment panel, and it is refused with a toast, then unchecked, when piece 0
     * already has a stroke. The flag is written to piece 0 only.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (compoundButton.getId() == R.id.cb_color_bg) {
            if (b) {
                if (stylePanel != null && stylePanel instanceof TextStyleMenuNewFragment) {
                    ((TextStyleMenuNewFragment) stylePanel).uncheckShadow();
                }
            }

            if (textEntity != null) {
                TextEntity.AreaTextEntity textEntityPiece = textEntity.userOptEditableTextPieces.get(0);
                if (textEntityPiece.textStrokeWidth > 0 && b) {
                    ToastUtil.showResToast(R.string.meitu_text__tips_storke_not_with_bg);
                    compoundButton.setChecked(false);
                    return;
                }
                textEntityPiece.mDrawBg = b;
            }
            this.wordsPreview.refresh();
        }
    }

    /**
     * Finish reports the change result to the host, hides the keyboard, then hides this fragment
     * 150 ms later. The clear button empties the EditText, which the TextWatcher saves as empty
     * text. Tapping the EditText re-selects the keyboard tab.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.finish_edit) {
            View view = getView();
            if (editorListener != null) {
                editorListener.onFinish(hasTextChanged());
            }
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            handler.postDelayed(() -> hideSelf(), 150);
        } else if (id == R.id.btn_edit_clear) {
            if (textEdit != null) {
                textEdit.setText("");
            }
        } else if (id == R.id.text_edit) {
            if (keyboardSelector != null && !keyboardSelector.isChecked()) {
                keyboardSelector.setChecked(true);
            }
        }
    }

    /**
     * A fragment saved while hidden is hidden again right after recreation, using the flag
     * onSaveInstanceState stores. Without arguments the index is 0, no preview row is used and the
     * module is textEdit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.getBoolean("key_extra_is_hidden", false)) {
            getFragmentManager().beginTransaction().hide(this).commit();
        }

        currentPieceIndex = getArguments() != null ? getArguments().getInt("key_extra_edit_position") : 0;
        needShowPreview = getArguments() != null ? getArguments().getBoolean("key_extra_need_show_preview") : false;
        module = getArguments() != null ? getArguments().getString("key_extra_module") : "textEdit";
    }

    /**
     * Four modules share the main editor layout and every other module inflates the _pre variant;
     * initViews then wires whichever layout was inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = null;
        if (module.equals("MEIHUA_VIDEO_EDIT") || module.equals("textEdit") || module.equalsIgnoreCase("face_q_text_edit") || module.equals("logoEdit")) {

            root = inflater.inflate(R.layout.meitu_text__activity_edit_sticker_editor, container, false);
        } else {
            root = inflater.inflate(R.layout.meitu_text__activity_edit_sticker_editor_pre, container, false);
        }

        initViews(root, savedInstanceState);

        return root;
    }

    /**
     * Removes the keyboard-height listener before the view goes away so it no longer runs against
     * a destroyed view.
     */
    @Override
    public void onDestroyView() {
        if (getView() != null && globalLayoutListener != null) {
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
        globalLayoutListener = null;
        super.onDestroyView();
    }

    /**
     * Hiding forces the keyboard hidden, reports onFinish and onEditorHidden, saves the simple
     * entity and drops all entity references. Showing again reloads the entity and its comparison
     * clone, returns to the keyboard tab without the tutorial, and reruns updateEditTextState.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {

        if (hidden) {
            getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            if (editorListener != null) {
                editorListener.onFinish(hasTextChanged());
                editorListener.onEditorHidden();
            }
            if (entityProvider != null) {
                entityProvider.saveSimpleEntity(simpleEntity);
            }

            // Clearing these makes every handler's null checks turn later callbacks into no-ops
            // until the fragment is shown again.
            textEntity = null;
            simpleEntity = null;
            textEntityCopy = null;
        } else {
            if (editorListener != null) {
                textEntity = editorListener.getEditingEntity();
                if (textEntity != null) {
                    textEntityCopy = (TextEntity) textEntity.clone();
                }
            }

            if (entityProvider != null) {
                simpleEntity = entityProvider.getSimpleEntity();
            }

            PreferenceUtils.getInt(BaseApplication.getApplication(), stickerPrefKey);

            // Checking the keyboard tab runs onCheckedChanged(RadioGroup, int), which requests the
            // visible soft input mode.
            keyboardSelector.setChecked(true);

            showTutorial = false;

            if (wordsPreview != null) {
                wordsPreview.refresh();
            }

            updateEditTextState(showTutorial);
        }
    }

    /**
     * Saves the hidden state so onCreate can re-hide the fragment after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("key_extra_is_hidden", isHidden());
    }

    /**
     * Required by the panel listener interface; downloaded fonts need no action here.
     */
    @Override
    public void onDownloadedFonts(@NonNull List<FontEntity> fonts) {
    }

    /**
     * Copies the font's name, path, id and file name onto the current piece and applies a
     * typeface: loaded by name when the path is empty, otherwise from the path. For a simple
     * entity only the font name is stored and saved.
     */
    @Override
    public void onFontSelected(@NonNull FontEntity font) {

        if (textEntity != null && textEntity.userOptEditableTextPieces != null &&
                textEntity.userOptEditableTextPieces.size() > 0) {

            TextEntity.AreaTextEntity piece = textEntity.userOptEditableTextPieces.get(currentPieceIndex);
            if (piece != null) {
                piece.fontName = font.getFontName();
                piece.fontPath = font.getFontPath();
                piece.fontId = font.getFontId();
                piece.ttfName = font.getTtfName();

                Typeface typeface = TextUtils.isEmpty(font.getFontPath()) ? TypefaceLoader.getTypeface(font.getFontName(), true)
                        : TypefaceLoader.getTypefaceOrDefault(font.getFontPath());
                StickerTextUtils.getInstance().setPieceTypeface(textEntity,
                        currentPieceIndex, typeface);
                if (styleChangeListener != null) {
                    styleChangeListener.onTypefaceChanged(typeface);
                }
            }
            this.wordsPreview.refresh();
        } else if (simpleEntity != null) {
            simpleEntity.fontName = font.getFontName();

            if (entityProvider != null) {
                entityProvider.saveSimpleEntity(simpleEntity);
            }
        }
    }

    /**
     * Switches the area below the edit box between keyboard, font menu and style panel. It returns
     * early when there is no entity, the activity is gone or finishing, or this fragment is
     * hidden. The two panels are child fragments added once by tag and then shown or hidden.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (needShowPreview && textEntity == null) {
            return;
        }

        if (needShowPreview && textEntity.userOptEditableTextPieces == null) {
            return;
        }

        //单个文字
        if (!needShowPreview && simpleEntity == null) {
            return;
        }

        if (getHostActivity() == null || getHostActivity().isFinishing() || isHidden()) {
            return;
        }

        // The RadioGroup also reports the button being unchecked, so only the button that is now
        // checked proceeds.
        RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
        if (radioButton != null && !radioButton.isChecked()) {
            return;
        }

        // Guards against an index left outside the piece list by an earlier entity.
        if (needShowPreview && (currentPieceIndex < 0 || currentPieceIndex >= textEntity.userOptEditableTextPieces.size())) {
            currentPieceIndex = 0;
        }

        TextEntity.AreaTextEntity piece = null;

        if (textEntity != null && currentPieceIndex < textEntity.userOptEditableTextPieces.size()) {
            piece = textEntity.userOptEditableTextPieces.get(currentPieceIndex);
        }

        if (checkedId == R.id.keyboard_selector) {
            if (showTutorial && module.equals("textEdit")) {
                showTutorial = false;
            }
            // isPressed is only true while the user is touching the button, so programmatic
            // setChecked calls from the layout listener or runnables do not toggle the keyboard.
            if (radioButton != null && radioButton.isPressed()) {
                toggleKeyboard(false);
            }

            getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else if (checkedId == R.id.font_selector) {
            // A user tap on the font tab closes the keyboard, and the window's soft input mode is
            // set to hidden for the panel.
            if (radioButton != null && radioButton.isPressed()) {
                hideKeyboard();
            }

            getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();

            fontMenuFragment = (FontMenuFragment) getChildFragmentManager().findFragmentByTag("fontEditor");

            // The font menu is created once and tagged fontEditor; its initial font name argument
            // is only set when there is a piece.
            if (fontMenuFragment == null) {
                fontMenuFragment = new FontMenuFragment();
                Bundle args = new Bundle();
                if (piece != null) {
                    args.putString("ARG_KEY_INIT_FONT_NAME", piece.fontName);
                }

                fontMenuFragment.setArguments(args);

                ft.add(R.id.style_edit_area, fontMenuFragment, "fontEditor");
            } else {
                if (fontMenuFragment.isHidden()) {
                    ft.show(fontMenuFragment);
                }
            }

            // Publishing the font name lets anything observing the repository's LiveData, such as
            // the font list, highlight the current font.
            if (piece != null) {
                fontRepository.getMessageLiveData().setValue(piece.fontName);
            } else if (simpleEntity != null) {
                fontRepository.getMessageLiveData().setValue(simpleEntity.fontName);
            }

            // The style panel is looked up again by tag so the field refers to the attached
            // instance before it is hidden.
            stylePanel = (TextPanelBase) getChildFragmentManager().findFragmentByTag("styleEditor");

            if (stylePanel != null) {
                ft.hide(stylePanel);
            }

            ft.commitAllowingStateLoss();
        } else if (checkedId == R.id.style_selector) {
            // Mirrors the font branch: the keyboard closes on a user tap and the window's soft
            // input mode is set to hidden.
            if (radioButton != null && radioButton.isPressed()) {
                hideKeyboard();
            }

            getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();

            stylePanel = (TextPanelBase) getChildFragmentManager().findFragmentByTag("styleEditor");

            // The panel class depends on the module: TextStyleMenuNewFragment for textEdit and
            // logoEdit, TextStylePickerFragment for MEIHUA_VIDEO_EDIT, and TextStyleMenuFragment
            // for the rest. The current piece or simple entity is handed over before it is added.
            if (stylePanel == null) {

                if (module.equals("textEdit") || module.equals("logoEdit")) {
                    stylePanel = new TextStyleMenuNewFragment();
                } else if (module.equals("MEIHUA_VIDEO_EDIT")) {
                    stylePanel = new TextStylePickerFragment();
                } else {
                    stylePanel = new TextStyleMenuFragment();
                }

                if (piece != null) {
                    stylePanel.onStickerPieceSelected(textEntity, piece);
                } else if (simpleEntity != null) {
                    stylePanel.onTextEntitySelected(simpleEntity);
                }

                ft.add(R.id.style_edit_area, stylePanel, "styleEditor");
            } else {
                if (piece != null) {
                    stylePanel.onStickerPieceSelected(textEntity, piece);
                } else if (simpleEntity != null) {
                    stylePanel.onTextEntitySelected(simpleEntity);
                }
                if (stylePanel.isHidden()) {
                    ft.show(stylePanel);
                }

            }

            // The "obvaVik" module opens the style panel at index 4, and every other module at
            // index 0.
            if ("obvaVik".equals(module)) { //水墨笔直接切到第5项
                stylePanel.onIndexChanged(4);
            } else {
                stylePanel.onIndexChanged(0);
            }

            // Hiding the font menu in the same transaction means only one panel is visible in
            // style_edit_area after the commit.
            fontMenuFragment = (FontMenuFragment) getChildFragmentManager().findFragmentByTag("fontEditor");
            if (fontMenuFragment != null) {
                ft.hide(fontMenuFragment);
            }

            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Lightweight text settings edited when needShowPreview is false; it is passed through
     * SimpleEntityProvider and can be written into a Parcel.
     */
    public static class TextSimpleEntity implements Parcelable {

        /**
         * Builds instances through the Parcel constructor, which reads the fields in
         * writeToParcel's order.
         */
        public static final Parcelable.Creator<TextSimpleEntity> CREATOR = new Parcelable.Creator<TextSimpleEntity>() {
            @Override
            public TextSimpleEntity createFromParcel(Parcel source) {
                return new TextSimpleEntity(source);
            }

            @Override
            public TextSimpleEntity[] newArray(int size) {
                return new TextSimpleEntity[size];
            }
        };

        /**
         * Public fields are written directly by this fragment's handlers and then saved through
         * the provider.
         */
        public String text;
        @ColorInt
        public int color;
        public int alpha;
        public boolean isBold;
        public boolean showShadow;
        public boolean needPinYin;
        public String fontName;
        public boolean stroke;
        public boolean isShadowSupported;

        public TextSimpleEntity() {
        }

        /**
         * Booleans are written as single bytes, 1 or 0. The order of the nine writes must match
         * the reads in the Parcel constructor exactly, or every later field reads the wrong value.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeInt(color);
            dest.writeInt(alpha);
            dest.writeByte((byte) (isBold ? 1 : 0));
            dest.writeByte((byte) (showShadow ? 1 : 0));
            dest.writeByte((byte) (needPinYin ? 1 : 0));
            dest.writeString(fontName);
            dest.writeByte((byte) (stroke ? 1 : 0));
            dest.writeByte((byte) (isShadowSupported ? 1 : 0));
        }

        /**
         * Any non-zero byte reads as true.
         */
        protected TextSimpleEntity(Parcel in) {
            text = in.readString();
            color = in.readInt();
            alpha = in.readInt();
            isBold = in.readByte() != 0;
            showShadow = in.readByte() != 0;
            needPinYin = in.readByte() != 0;
            fontName = in.readString();
            stroke = in.readByte() != 0;
            isShadowSupported = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

}
