/*
 * Cancelable waiting dialog with an optional title and a negative button that cancels it; a title
 * set before the view exists is kept and applied in onCreate.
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

public class RedirectWaitingDialog extends SecureAlertDialog implements View.OnClickListener {

    private TextView titleView;
    /**
     * Holds a title set before onCreate created titleView.
     */
    private CharSequence pendingTitle;

    public RedirectWaitingDialog(Context context) {
        this(context, R.style.progressDialog);
    }

    public RedirectWaitingDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(getContext(), R.layout.common__redirect_waiting_dialog__layout, null);
        view.findViewById(R.id.btn_negative).setOnClickListener(this);

        titleView = (TextView) view.findViewById(R.id.title);
        // Applies any title set before the view existed; an empty one hides the title.
        setTitle(pendingTitle);

        setContentView(view);

        // Back cancels the dialog, but touches outside it do not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void setTitle(int resid) {
        // Resolved through the application's resources, not the dialog context.
        setTitle(BaseApplication.getApplication().getResources().getString(resid));
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleView != null) {
            // An empty or null title hides the view instead of leaving blank space.
            if (!TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }
        } else {
            pendingTitle = title;
        }
    }

    @Override
    public void show() {
        super.show();
    }
}
