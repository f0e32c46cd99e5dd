/*
 * An app-compatible button whose enabled look is set through setButtonEnabled; the XML constructor
 * also turns off the font padding.
 */
package com.renvozo.library.account.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.renvozo.library.account.R;

import account.eventbus.AccountSdkFacade;

public class AccountCustomButton extends AppCompatButton {

    private Drawable backgroundDrawable;

    public AccountCustomButton(Context context) {
        super(context);
    }

    /**
     * Changes only the look, not the view's enabled state. With a background drawable it dims to
     * half opacity; otherwise it swaps between the enabled and disabled background resources.
     */
    public void setButtonEnabled(boolean enabled) {
        if (backgroundDrawable != null) {
            if (enabled) {
                setAlpha(1f);
            } else {
                setAlpha(0.5f);
            }
        } else {
            if (enabled) {
                setBackgroundResource(R.drawable.accountsdk_common_button_enable_true);
            } else {
                setBackgroundResource(R.drawable.accountsdk_common_button_enable_false);
            }
        }
    }

    public AccountCustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIncludeFontPadding(false);
        AccountSdkFacade.getAccountInfo();
    }
}
