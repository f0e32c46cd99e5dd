/*
 * Builds and shows alert dialogs through a fluent Builder. The Builder setters only store texts,
 * listeners and flags. create then picks one of two layouts, depending on whether a custom view
 * was given, fills or hides each view that layout contains, and wires the button and close clicks
 * back into the Builder's handlers. The returned CommonAlertDialog records any exception from show
 * or dismiss with PugLog instead of throwing it. The Builder's dismiss listener runs only on a
 * back press, and each create call builds a new dialog from the current settings.
 */
package com.renvozo.library.uxkit.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvozo.framework.R;
import com.renvozo.pug.core.PugLog;

import logging.Logger2;

import ui.BitmapUtils;

import display.DensityUtils;

public class CommonAlertDialog extends SecureDialog {

    /**
     * Filled from the Builder's dismissListener. It runs only from onBackPressed, not when the
     * dialog is dismissed by a button or in code.
     */
    private DismissListener cancelListener;

    public CommonAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    private void setCancelListener(DismissListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void dismiss() {
        // Any exception from the dismissal is recorded and swallowed, so callers never see dismiss
        // fail.
        try {
            super.dismiss();
        } catch (Exception e) {
            PugLog.recordThrowable("CommonAlertDialog", e);
        }
    }

    @Override
    public void onBackPressed() {
        // The listener runs even when setCancelable(false) made the back press do nothing. When
        // create installs its key listener, the key is consumed before it reaches this method, so
        // the listener is not called.
        super.onBackPressed();
        if (cancelListener != null) {
            cancelListener.onDismissed();
        }
    }

    @Override
    public void show() {
        // Like dismiss, any exception while showing is recorded and swallowed, so a failed show
        // leaves the dialog hidden without an error reaching the caller.
        try {
            super.show();
        } catch (Exception e) {
            PugLog.recordThrowable("CommonAlertDialog", e);
        }
    }

    /**
     * Holds mutable settings; nothing is checked until create. The same Builder can create several
     * dialogs, and each one shares the listeners stored here.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String negativeText;
        private String positiveText;
        private boolean richMessage;

        private SpannableString richMessageText;

        /**
         * Zero keeps the layout's own text size. Any other value is applied in dip to both rich
         * and plain messages.
         */
        private int messageTextSize = 0;

        private View customView;
        private Object tag;
        private OnClickListener negativeListener;
        private OnClickListener positiveListener;
        private View.OnClickListener closeClickListener;
        private DismissListener dismissListener;

        /**
         * Only positive values resize the content container. MATCH_PARENT and WRAP_CONTENT are
         * negative, so they keep the layout's own size.
         */
        private int customWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        private int customHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = false;
        private float dimAmount = 0f;
        private int extraPadding = 0;    //追加边界的尺寸
        private int logoResId = 0;
        private boolean showCloseButton = false;
        private boolean fullScreen;
        /**
         * STYLE1 selects btn_close, and any other style selects btn_close_1.
         */
        private CLOSE_BTN_STYLE closeButtonStyle = CLOSE_BTN_STYLE.STYLE1;

        /**
         * Applies only to the positive button; the negative button always dismisses.
         */
        private boolean dismissOnClick = true;

        public Builder(Context context) {
            this.context = context;
        }

        private void onNegativeClick(CommonAlertDialog alertDialog, View clickView) {
            if (negativeListener != null) {
                // The listener runs first and cannot prevent the dismiss that follows.
                negativeListener.onClick(alertDialog, DialogInterface.BUTTON_NEGATIVE);
            }

            alertDialog.dismiss();
        }

        private void onPositiveClick(CommonAlertDialog alertDialog, View clickView) {
            if (positiveListener != null) {
                positiveListener.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
            }

            if (dismissOnClick) {
                alertDialog.dismiss();
            }
        }

        private void onCloseClick(CommonAlertDialog alertDialog, View containerView, View clickView) {
            // cancel runs first, which also triggers any cancel listener on the dialog.
            // closeClickListener then receives containerView, which create sets to the close
            // button itself.
            alertDialog.cancel();

            if (closeClickListener != null) {
                closeClickListener.onClick(containerView);
            }
        }

        /**
         * 设置点击确定按钮后是否自动消失
         */
        public Builder setDismissOnClick(boolean dismissOnClick) {
            this.dismissOnClick = dismissOnClick;
            return this;
        }

        /**
         * 设置是否显示关闭按钮
         */
        public Builder setShowCloseButton(boolean showCloseButton) {
            return setShowCloseButtonWithStyle(showCloseButton, CLOSE_BTN_STYLE.STYLE1);
        }

        public Builder setShowCloseButtonWithStyle(boolean showCloseButton, CLOSE_BTN_STYLE closeButtonStyle) {
            this.showCloseButton = showCloseButton;
            this.closeButtonStyle = closeButtonStyle;
            return this;
        }

        public Builder setTitle(int titleId) {
            if (context != null) {
                // With a null context the title keeps its previous value. The same rule applies to
                // the other resource-id setters.
                title = (String) context.getText(titleId);
            }
            return this;
        }

        public Builder setTitle(String titleStr) {
            title = titleStr;
            return this;
        }

        public Builder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public CommonAlertDialog create() {

            // An anonymous subclass, so show can see the Builder's fullScreen flag at the time it
            // is called.
            CommonAlertDialog alertDialog = new CommonAlertDialog(context, R.style.MeituCommonDialog) {
                @Override
                public void show() {
                    if (fullScreen) {
                        Window window = getWindow();
                        if (window != null) {
                            // The flag is added before super.show so the dialog window is attached
                            // without taking focus from the activity, whose system UI state is
                            // copied next.
                            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        }
                    }
                    super.show();
                    if (fullScreen) {
                        Window window = getWindow();
                        if (window != null) {
                            Context context = getContext();
                            Activity activity;
                            if (context instanceof Activity) {
                                activity = (Activity) context;
                            } else {
                                // With fullScreen set, the dialog's context must be an Activity or
                                // a ContextWrapper wrapping one directly, because of these casts.
                                activity = (Activity) ((ContextWrapper) context).getBaseContext();
                            }
                            final int systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                            window.getDecorView().setSystemUiVisibility(systemUiVisibility);
                            // Focus is restored once the flags are copied, so the dialog can take
                            // input again.
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        }
                    }
                }
            };

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout;
            // A custom view switches to the single-button layout with a close button. The two
            // layouts can differ in which ids exist, which is why every findViewById result below
            // is null-checked.
            if (customView == null) {
                layout = inflater.inflate(R.layout.uxkit_common_dialog_alert, null);
            } else {
                layout = inflater.inflate(R.layout.uxkit_dialog__common_dialog__single_button_with_close_btn_layout, null);
            }
            TextView positiveButton = layout.findViewById(R.id.btn_positive);
            TextView negativeButton = layout.findViewById(R.id.btn_negative);
            TextView titleView = layout.findViewById(R.id.tv_dialog_title);
            TextView messageView = layout.findViewById(R.id.tv_dialog_message);

            // Null or empty text hides the button entirely; otherwise its label is set. The
            // positive button below follows the same rule.
            if (TextUtils.isEmpty(negativeText)) {
                if (negativeButton != null) {
                    negativeButton.setVisibility(View.GONE);
                }
            } else {
                if (negativeButton != null) {
                    negativeButton.setText(negativeText);
                }
            }

            if (TextUtils.isEmpty(positiveText)) {
                if (positiveButton != null) {
                    positiveButton.setVisibility(View.GONE);
                }
            } else {
                if (positiveButton != null) {
                    positiveButton.setText(positiveText);
                }
            }


            if (titleView != null) {
                // The tag goes on the title view even when the title is then hidden.
                if (tag != null) {
                    titleView.setTag(tag);
                }
                if (TextUtils.isEmpty(title)) {
                    titleView.setVisibility(View.GONE);
                } else {
                    titleView.setText(title);
                }
            }

            if (messageView != null) {
                // The rich path shows the view even with null text. LinkMovementMethod makes spans
                // in richMessageText clickable, and a transparent highlight stops a tapped link
                // from flashing a color.
                if (richMessage) {
                    messageView.setVisibility(View.VISIBLE);
                    if (messageTextSize != 0) {
                        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, messageTextSize);
                    }
                    messageView.setText(richMessageText);
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());
                    messageView.setHighlightColor(Color.TRANSPARENT);
                } else {
                    // The plain path hides the message when it is null or empty.
                    if (TextUtils.isEmpty(message)) {
                        messageView.setVisibility(View.GONE);
                    } else {
                        messageView.setText(message);
                        if (messageTextSize != 0) {
                            messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, messageTextSize);
                        }
                    }
                }
            }

            if (negativeButton != null) {
                negativeButton.setOnClickListener(v -> onNegativeClick(alertDialog, v));
            }

            if (positiveButton != null) {
                positiveButton.setOnClickListener(v -> onPositiveClick(alertDialog, v));
            }

            alertDialog.setCancelable(cancelable);
            alertDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            alertDialog.setCancelListener(dismissListener);
            // Only a dialog that can be closed neither by back nor by an outside touch gets the
            // key listener that swallows keys.
            if (!cancelable && !canceledOnTouchOutside) {
                alertDialog.setOnKeyListener((dialog, keyCode, event) -> consumeBackKey(dialog, keyCode, event));
            }

            //两个按钮文字都较长时，将取消按钮放到确定按钮下方
            int middleBtnIds = R.id.btn_positive;
            // Stacks the buttons when both have text and either label is wider than 160dp.
            // Example: at density 3 the threshold is 480px, so a 500px label moves the negative
            // button below the positive one, aligned right. This assumes the buttons sit in a
            // RelativeLayout.
            if (negativeButton != null && positiveButton != null
                    && !TextUtils.isEmpty(negativeText) && !TextUtils.isEmpty(positiveText)
                    && ((negativeButton.getPaint().measureText(negativeText) > DensityUtils.dpToPx(160.0F)) || positiveButton.getPaint().measureText(positiveText) > DensityUtils.dpToPx(160.0F))) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) negativeButton.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.BELOW, middleBtnIds);
                negativeButton.setLayoutParams(layoutParams);
            }

            // A custom view always gets a close button, even if setShowCloseButton was never
            // called.
            if (showCloseButton || customView != null) {
                //显示关闭按钮
                final View closeBtn = layout.findViewById(closeButtonStyle == CLOSE_BTN_STYLE.STYLE1 ? R.id.btn_close : R.id.btn_close_1);
                if (closeBtn != null) {
                    closeBtn.setVisibility(View.VISIBLE);
                    closeBtn.setOnClickListener(v -> onCloseClick(alertDialog, closeBtn, v));
                }
            }

            ImageView logoImage = layout.findViewById(R.id.img_meitu_family);
            // Zero means no logo. A decode failure hides the image, and an invalid bitmap leaves
            // its visibility as the layout set it.
            if (logoImage != null && logoResId != 0) {
                try {
                    Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(), logoResId);
                    if (BitmapUtils.isValid(logoBitmap)) {
                        logoImage.setImageBitmap(logoBitmap);
                        logoImage.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Logger2.logMessage("decode acme family resource error" + e);
                    logoImage.setVisibility(View.GONE);
                }
            }

            //显示 LOGO 时调整对话框位置
            if (logoImage != null && logoImage.getVisibility() == View.VISIBLE) {
                // Centers the window and moves it up by 40dp to make room for the logo. For
                // example, at density 3 params.y decreases by 120px.
                WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
                alertDialog.getWindow().setGravity(Gravity.CENTER);
                params.y -= DensityUtils.dpToPx(40.0F);
                alertDialog.getWindow().setAttributes(params);
            }

            if (customView != null) {
                ViewGroup contentGroup = layout.findViewById(R.id.ll_dialog_content);
                if (contentGroup != null) {
                    // The custom view always fills the content group. Only the group itself is
                    // resized, and only when both custom dimensions are positive; for example, (v,
                    // 600, 400) makes it 600 by 400 px.
                    contentGroup.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    if (customWidth > 0 && customHeight > 0) {
                        ViewGroup.LayoutParams layoutParams = contentGroup.getLayoutParams();
                        if (layoutParams != null) {
                            // The params are changed in place before setContentView attaches the
                            // layout, so the first layout pass uses the new size.
                            layoutParams.width = customWidth;
                            layoutParams.height = customHeight;
                        }
                    }
                }
            }

            alertDialog.setContentView(layout);

            return alertDialog;
        }

        public CommonAlertDialog createWithStyle(int style) {
            return create();
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setCloseClickListener(View.OnClickListener onClickListener) {
            closeClickListener = onClickListener;
            return this;
        }

        public Builder setCustomView(View defaultView) {
            return setCustomViewWithSize(defaultView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        public Builder setCustomViewWithSize(View customView, int customWidth, int customHeight) {
            this.customView = customView;
            this.customWidth = customWidth;
            this.customHeight = customHeight;
            return this;
        }

        public Builder setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
            return this;
        }

        public Builder setMessage(int messageId) {
            if (context != null) {
                message = (String) context.getText(messageId);
            }
            return this;
        }

        public Builder setMessage(String messageStr) {
            message = messageStr;
            return this;
        }

        /**
         * Unlike most setters this returns nothing and cannot be chained; richMessage takes
         * priority over message in create.
         */
        public void setRichMessage(boolean richMessage) {
            this.richMessage = richMessage;
        }

        public void setRichMessageText(SpannableString richMessageText) {
            this.richMessageText = richMessageText;
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            if (context != null) {
                negativeText = (String) context.getText(textId);
            }
            negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(String textString, OnClickListener listener) {
            negativeText = textString;
            negativeListener = listener;
            return this;
        }

        /**
         * Stored on the dialog through setCancelListener, so it fires only on a back press.
         */
        public Builder setDismissListener(DismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            if (context != null) {
                positiveText = (String) context.getText(textId);
            }
            positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(String textString, OnClickListener listener) {
            positiveText = textString;
            positiveListener = listener;
            return this;
        }

        /**
         * Returns true for every key code and action, so no key event reaches the dialog's default
         * handling, back included.
         */
        private static boolean consumeBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            //按back键禁止dialog消失
            return true;
        }
    }

    public interface DismissListener {
        void onDismissed();
    }

    public enum CLOSE_BTN_STYLE {
        STYLE1, STYLE2
    }
}
