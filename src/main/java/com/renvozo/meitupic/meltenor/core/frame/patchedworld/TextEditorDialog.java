/*
 * Shows a bottom-anchored text input dialog whose content is capped at a length budget, where CJK
 * characters count 2 and others count 1. The constructor inflates the layout once. Each show()
 * builds a new dialog around it, wires the finish and clear buttons, and adds a TextWatcher that
 * rewrites the field to the last valid text whenever input goes over budget. measureLength fills
 * validText and lastCharAccepted, which the watcher reads right after calling it. Results leave
 * through editorCallback.
 */
package com.renvozo.meitupic.meltenor.core.frame.patchedworld;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renvozo.framework.R;
import com.renvozo.library.uxkit.dialog.SecureDialog;

import logging.Logger2;

/**
 * 文本编辑输入弹窗
 *
 */

public class TextEditorDialog {
    private Context context;
    //限定文本最大长度 
    private int MAXCHAR = 0;
    /**
     * Inflated once in the constructor and reused as the content of every dialog that show()
     * builds.
     */
    private View rootView;

    private String initialText;
    private FrameLayout paddingContainer;

    public TextEditorDialog(Context context, String defaultInput, int maxChar) {
        this.context = context;
        this.initialText = defaultInput;
        this.MAXCHAR = maxChar;
        rootView = LayoutInflater.from(context).inflate(R.layout.module_frame__text_editor, null);
        editText = rootView.findViewById(R.id.text_edit);
    }

    public String getInitialText() {
        return initialText;
    }

    public void setParentContainer(FrameLayout parent) {
        this.paddingContainer = parent;
    }

    /**
     * 设置文本
     *
     * @param str
     */
    public void setText(String str) {
        // Writes straight to the field; the length cap applies only once show() has registered its
        // TextWatcher.
        editText.setText(str);
    }

    /**
     * 用于标记最新的输入是否满足截断规则
     * true: 满足的
     * false: 截断的
     * <p>
     * 满足：记录输入系列的合法性
     * 截断：在连续测量时，上次满足规则的字节数保持不变
     */
    private boolean lastCharAccepted = true;

    // 保存输入过程满足长度限定的合法串, 合法串如果下次输入不合法, 则用于修正输入串
    private StringBuilder validText = new StringBuilder();

    /**
     * EditText的输入处理：
     * 1、统计当前输入串长度（中文计为2）;
     * 2、记录不超过长度限定的合法串;
     *
     * @param str    EditText当前内容
     * @return 统计的长度，不超过限定长度
     */
    private int measureLength(final String str) {
        // Example with MAXCHAR 5 and input ab中文: a and b bring length to 2, and 中 brings it to 4
        // and is kept. 文 reaches 6, one over, so length rolls back to 4 and lastCharAccepted turns
        // false; the result is 4 with validText ab中.
        int length = 0;
        validText = new StringBuilder(); // 获取合法串
        if (!TextUtils.isEmpty(str)) {
            lastCharAccepted = true; // 原本就是合法才会记录， 后面会更新
            final int len = str.length();
            for (int i = 0; i < len; i++) {
                final char cur = str.charAt(i);
                if (isCjkChar(cur)) {
                    // 中文长度统计为2， 超出截断状态，无法记录合法串
                    length += 2;
                    if (length <= MAXCHAR) {
                        validText.append(cur);
                    } else if (length - MAXCHAR == 1) {
                        length = length - 2; // 回滚
                        lastCharAccepted = false;
                    }
                } else {
                    length += 1;
                    if (length <= MAXCHAR) {
                        validText.append(cur);
                    }
                }

                // Clamps so the returned length never exceeds MAXCHAR; for example, MAXCHAR 4 with
                // abcde returns 4 and validText abcd.
                if (length > MAXCHAR) {
                    length = MAXCHAR;
                }
            }
        }

        return length;
    }

    /**
     * 输入框
     */
    private EditText editText;

    /**
     * 获取屏幕的尺寸信息
     *
     * @param context
     * @return
     */
    public static Point getScreenSize(Context context) {
        // Pixel size from the display metrics of the context's resources; show() uses the width
        // for the dialog content.
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /**
     * 判断是否中文符号
     *
     * @param c
     * @return
     */
    private static boolean isCjkChar(char c) {
        // Besides ideographs, this counts general punctuation and fullwidth forms as wide, so an
        // em dash or a fullwidth comma costs 2.
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || block == Character.UnicodeBlock.GENERAL_PUNCTUATION);
    }

    /**
     * 展现弹窗
     *
     * @param callback 输入完成后的处理的回调
     */
    public void show(final editorCallback callback) {
        SecureDialog dialog = new SecureDialog(context, R.style.EditInputDialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (paddingContainer != null) {
                    paddingContainer.setPadding(0, 0, 0, 0);
                }
            }
        });
        editText.requestFocus();
        editText.requestFocusFromTouch();//稍微保险点从弹出到获取焦点弹出输入法

        TextView exitBtn = rootView.findViewById(R.id.finish_edit);
        ImageButton clearBtn = rootView.findViewById(R.id.btn_edit_clear);

        final Animation slideInToBottom = AnimationUtils.loadAnimation(context, R.anim.top_down);
        slideInToBottom.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                //empty;
            }

            public void onAnimationRepeat(Animation animation) {
                //empty;
            }

            // Dismissal is posted to the view's queue, so it runs after the animation callback
            // returns rather than inside it.
            public void onAnimationEnd(Animation animation) {
                rootView.post(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        });

        //完成编辑，回调后播放收起动画并关闭
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback gets the field's text as it is, before the slide-out starts; the
                // dialog closes when that animation ends.
                callback.onEditFinished(editText.getText().toString());
                rootView.startAnimation(slideInToBottom);
            }
        });

        //取消按钮
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only notifies the callback; the field and the dialog are left as they are.
                callback.onCancel();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String temp = s.toString();
                if (!temp.equals(s.toString())) {
                    try {
                        editText.setText(temp);
                        editText.setSelection(temp.length());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    // At or above the budget, the field is reset to validText when the two differ.
                    // The setText call re-enters this watcher, and that nested pass finds nothing
                    // left to trim. Every pass ends by sending validText to onTextEdited, so a
                    // pass that resets the field also yields a second call from the nested pass.
                    final int measuredLength = measureLength(s.toString());
                    if (measuredLength >= MAXCHAR) {
                        // The caret position is saved because setText moves it; it is restored
                        // below, clamped to the shorter text.
                        int selectionEnd = Selection.getSelectionEnd(s);

                        // 保留合法串
                        String vt = validText.toString();
                        if (!s.toString().equals(vt)) {
                            editText.setText(vt);
                            Logger2.logMessage("ShowEditTextDialog", "onTextChanged reset text");
                        }

                        Editable newEe = editText.getText();
                        if (selectionEnd > newEe.length()) {
                            Selection.setSelection(newEe, newEe.length());
                        } else {
                            Selection.setSelection(newEe, selectionEnd);
                        }
                    } else {
                        // Below the budget, but a CJK character overshot by one and was dropped,
                        // so the field is reset to validText with the caret at its end.
                        if (!lastCharAccepted) {
                            editText.setText(validText);
                            try {
                                editText.setSelection(validText.length());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // 回调中展现
                    callback.onTextEdited(validText.toString());
                }
            }
        });

        // Set after the watcher is added, so the initial text is trimmed like typed input and
        // reported through onTextEdited.
        if (!TextUtils.isEmpty(initialText)) {
            editText.setText(initialText);
            try {
                editText.setSelection(editText.getText().length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Window win = dialog.getWindow();
        if (win != null) {
            win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            win.setGravity(Gravity.BOTTOM | Gravity.START);
            win.setWindowAnimations(R.style.uxkit_dialog__common_items_dialog_animation_style);
        }

        final Animation slideInFromTop = AnimationUtils.loadAnimation(context, R.anim.top_up);
        rootView.startAnimation(slideInFromTop);

        Point screenPoint = getScreenSize(context);
        dialog.setContentView(rootView, new ViewGroup.LayoutParams(screenPoint.x, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);
        // Back or an outside touch cancels and reports onDismiss; the finish path calls dismiss(),
        // which does not run this listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onDismiss();
            }
        });
        dialog.show();
    }


    /**
     * onTextEdited receives the trimmed text after each change and onEditFinished the raw field
     * text. onCancel comes from the clear button, and onDismiss comes only from cancellation.
     */
    public interface editorCallback {

        /**
         * 文本变化，回传合法串
         * @param text
         */
        void onTextEdited(String text);

        /**
         * 完成
         */
        void onEditFinished(String text);

        /**
         * 取消
         */
        void onCancel();

        /**
         * 弹窗关闭
         */

        void onDismiss();
    }
}
