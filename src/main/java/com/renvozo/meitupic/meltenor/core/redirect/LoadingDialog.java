/*
 * Cancelable loading dialog built from common_loading_dialog_layout, with an optional cancel
 * button. A title set before onCreate is buffered and applied once the view is inflated; later
 * calls update the TextView directly.
 */
package com.renvozo.meitupic.meltenor.core.redirect;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.SecureAlertDialog;

public class LoadingDialog extends SecureAlertDialog implements View.OnClickListener {
    private CharSequence title;
    private TextView titleView;
    /**
     * Only the two-argument boolean constructor changes this; the theme constructor keeps true.
     */
    private boolean showCancelButton = true;

    /**
     * Instantiates a new Loading dialog.
     */
    public LoadingDialog(Context context) {
        this(context, true);
    }

    /**
     * Instantiates a new Loading dialog.
     *
     * @param context          the context
     * @param showCancelButton the show cancel button
     */
    public LoadingDialog(Context context, boolean showCancelButton) {
        // Always uses the progressDialog style; the flag is set after the theme constructor
        // returns.
        this(context, R.style.progressDialog);
        this.showCancelButton = showCancelButton;
    }

    /**
     * Instantiates a new Loading dialog.
     *
     * @param context    the context
     * @param themeResId the theme res id
     */
    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Sets title.
     *
     * @param title the title
     */
    @Override
    public void setTitle(CharSequence title) {
        // Before onCreate titleView is null, so the text is stored; afterwards, an empty or null
        // title hides the view.
        if (titleView != null) {
            if (!TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }
        } else {
            this.title = title;
        }
    }


    @Override
    public void setTitle(int titleId) {
        // The string is resolved from the application's Resources, not the dialog's context.
        setTitle(BaseApplication.getApplication().getResources().getString(titleId));
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void onClick(View view) {
        // Uses cancel rather than dismiss, so a cancel listener fires just as it would for the
        // back key.
        cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(getContext(), R.layout.common_loading_dialog_layout, null);
        // Without the button, the back key still cancels because setCancelable(true) is set, but
        // outside touches do not.
        if (showCancelButton) {
            view.findViewById(R.id.btn_negative).setOnClickListener(this);
        } else {
            view.findViewById(R.id.btn_negative).setVisibility(View.GONE);
        }
        titleView = (TextView) view.findViewById(R.id.title);
        // Applies any title buffered before the view existed.
        setTitle(title);

        setContentView(view);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }
}
