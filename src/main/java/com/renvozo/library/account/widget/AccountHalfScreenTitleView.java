/*
 * A title bar made of a close button and a title, inflated into this ConstraintLayout from a
 * layout resource. The title text, size and color come from XML attributes, and the close button's
 * touch area is widened once after the first layout.
 */
package com.renvozo.library.account.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvozo.library.account.R;

public class AccountHalfScreenTitleView extends ConstraintLayout {

    private ImageView closeButton;
    private TextView titleView;
    private boolean touchDelegateSet;

    public AccountHalfScreenTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.accountsdk_half_screen_titile_bar, this);

        // Must run after inflation, since it looks up the child views that the layout just added.
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        closeButton = findViewById(R.id.btn_close);
        titleView = findViewById(R.id.tv_title);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AccountHalfScreenTitleView);
        String title = typedArray.getString(R.styleable.AccountHalfScreenTitleView_accountText);
        // getDimension returns pixels, and the size is applied in pixels below so the value is not
        // scaled a second time. Without the attribute the size is 10 pixels, and the color falls
        // back to black.
        float titleSize = typedArray.getDimension(R.styleable.AccountHalfScreenTitleView_accountTextSize, 10);
        int textColor = typedArray.getColor(R.styleable.AccountHalfScreenTitleView_accountTextColor, Color.BLACK);
        typedArray.recycle();

        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        titleView.setTextColor(textColor);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        //ImageView touch delegate
        if (!touchDelegateSet && getWidth() > 0 && null != closeButton) {
            // For example, a close button 48 pixels wide with hit rect (0, 0, 48, 48) gives a
            // delta of 24 and a touch rect of (-24, -24, 72, 72), twice its size each way. It is
            // set only once, from the first layout with a nonzero width, with this view as the
            // delegate owner.
            touchDelegateSet = true;
            Rect closeButtonRect = new Rect();
            closeButton.getHitRect(closeButtonRect);
            int delta = closeButton.getWidth() >> 1;
            closeButtonRect.left -= delta;
            closeButtonRect.right += delta;
            closeButtonRect.top -= delta;
            closeButtonRect.bottom += delta;
            setTouchDelegate(new TouchDelegate(closeButtonRect, closeButton));
        }
    }

    public void setBackImageResource(@DrawableRes int resId) {
        if (closeButton != null) {
            closeButton.setImageDrawable(getContext().getResources().getDrawable(resId));
        }
    }

    public void setOnCloseListener(OnClickListener listener) {
        if (closeButton != null) {
            closeButton.setOnClickListener(listener);
        }
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
}
