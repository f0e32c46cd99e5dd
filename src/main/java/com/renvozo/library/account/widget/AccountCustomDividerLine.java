/*
 * A divider view whose height is forced to 0.5dp converted to pixels, with the width left to the
 * parent. The XML constructor also gives it the account_color_cccccc background.
 */
package com.renvozo.library.account.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.renvozo.library.account.R;

import account.eventbus.AccountSdkFacade;

import display.DensityUtils;

public class AccountCustomDividerLine extends View {

    private static int dividerHeight;

    public AccountCustomDividerLine(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pixel height is kept in a static and computed once for all dividers; a result of 0
        // would be recomputed on each measure.
        if (dividerHeight == 0) {
            dividerHeight = DensityUtils.dpToPx(0.5F);
        }
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(dividerHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public AccountCustomDividerLine(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        AccountSdkFacade.getAccountInfo();
        setBackgroundColor(context.getResources().getColor(R.color.account_color_cccccc));
    }
}
