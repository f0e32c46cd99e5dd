/*
 * A RelativeLayout that blocks focus handling. Child focus changes are not passed up the
 * hierarchy, and the layout turns down focus requests made on itself.
 */
package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class KeyBoardRelativeLayout extends RelativeLayout {


    public KeyBoardRelativeLayout(Context context, AttributeSet set, int def) {
        super(context, set, def);
    }

    public KeyBoardRelativeLayout(Context context, AttributeSet set) {
        super(context, set);
    }

    // 子控件获取焦点时不做处理，避免布局随键盘滚动
    @Override
    public void requestChildFocus(View child, View focused) {
    }

    /**
     * Returning false without calling super means this call never moves focus to the layout or any
     * of its children.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return false;
    }
}
