package com.renvozo.library.uxkit.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Unread badge: shows the unread count, "99+" above 99. Its host shows and hides it.
 */
public class UnreadTextView extends AppCompatTextView {

    private static final int MAX_SHOWN = 99;

    public UnreadTextView(Context context) {
        super(context);
    }

    public UnreadTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUnreadNum(int unreadNum) {
        setText(unreadNum > MAX_SHOWN ? MAX_SHOWN + "+" : String.valueOf(unreadNum));
    }
}
