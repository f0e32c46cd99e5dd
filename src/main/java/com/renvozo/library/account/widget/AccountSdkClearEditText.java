/*
 * A single-line edit field that shows a clear icon at its right end while it has focus and holds
 * text, and empties the field when that icon is tapped. It listens to its own focus and text
 * changes to toggle the icon, so replacing its focus listener would stop the icon from appearing
 * on focus.
 */
package com.renvozo.library.account.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvozo.library.account.R;

import account.eventbus.AccountSdkFacade;

public class AccountSdkClearEditText extends BaseAccountSdkEditText
        implements View.OnFocusChangeListener,
        TextWatcher {

    private boolean hasFocus;
    private Drawable clearIcon;

    private static Drawable clearIconDrawable;

    public AccountSdkClearEditText(Context context) {
        this(context, null);
    }

    public AccountSdkClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public AccountSdkClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setSingleLine(true);
        // An icon set as the right compound drawable in XML is used. Otherwise a single drawable,
        // loaded once, is shared by every field.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            if (clearIconDrawable == null){
                clearIconDrawable = getResources().getDrawable(R.drawable.accountsdk_login_clear_ic);
            }
            clearIcon = clearIconDrawable;
        }
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // The icon starts hidden, since a new field has no focus yet.
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
        AccountSdkFacade.getAccountInfo();
        setHintTextColor(getContext().getResources().getColor(R.color.account_color_cccccc));
    }

    /**
     * Only the right slot changes; the other three compound drawables are kept.
     */
    private void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        this.hasFocus = hasFocus;
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (this.hasFocus) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // For example, with width 600, right padding 20, no drawable padding and a 40-pixel icon,
        // the total right padding is 60, so x must lie between 540 and 580. With height 100, y
        // must lie between 30 and 70. While the icon is hidden the total right padding equals the
        // plain padding, so no x passes.
        if (clearIcon != null && event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            boolean touchable = x > (getWidth() - getTotalPaddingRight())
                    && (x < ((getWidth() - getPaddingRight())));

            int height = clearIcon.getBounds().height();
            int y = (int) event.getY();
            int distance = (getHeight() - height) / 2;
            boolean heightTouchable = y > distance && y < (distance + height);
            if (heightTouchable && touchable) {
                this.setText("");
            }
        }
        return super.onTouchEvent(event);
    }
}
