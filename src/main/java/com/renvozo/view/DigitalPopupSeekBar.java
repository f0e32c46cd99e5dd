/*
 * A seek bar that shows the current progress number in a popup bubble while the user drags. During
 * construction it registers its own listener directly with the parent class and overrides
 * setOnSeekBarChangeListener to only store the caller's listener, so the internal listener stays
 * attached and forwards each callback after its own work. The bubble is shown and positioned
 * through BeautySeekBarUtils on user changes and dismissed when tracking stops.
 */
package com.renvozo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvozo.framework.R;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.widget.MTSeekBar;
import com.renvozo.util.BeautySeekBarUtils;

/**
 * 带浮层上方参数展示的 SeekBar
 *
 *
 */
public class DigitalPopupSeekBar extends MTSeekBar {

    private PopupWindow popupWindow;
    private TextView popupText;

    /**
     * Null by default; every forwarding call checks it before use.
     */
    private SeekBar.OnSeekBarChangeListener externalListener;

    public DigitalPopupSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupPopup();
    }

    public DigitalPopupSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupPopup();
    }

    private void setupPopup() {
        //初始化气泡部分
        View view = View.inflate(getContext(),
                R.layout.seekbar_tip_content, null);
        popupText = (TextView) view.findViewById(R.id.pop_text);
        // Built from the inflated tip layout with sizes from BeautySeekBarUtils, then reused for
        // every drag.
        popupWindow = new SecurePopupWindow(
                view, BeautySeekBarUtils.thumbWidth,
                BeautySeekBarUtils.popupOffsetY);
        // Calls the parent directly because the overridden setter would only store the listener as
        // the external one.
        super.setOnSeekBarChangeListener(internalListener);
    }

    /**
     * Field initializers run before the constructor body, so this is already set when setupPopup
     * registers it.
     */
    private SeekBar.OnSeekBarChangeListener internalListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(final SeekBar seekbar, int progress, boolean fromUser) {

            // Programmatic progress changes skip the bubble and are only forwarded.
            if (fromUser){
                BeautySeekBarUtils.showProgressPopupValue(popupWindow, popupText, seekbar);
                popupText.setText(String.valueOf(progress));
            }
            if (externalListener != null)
                externalListener.onProgressChanged(seekbar, progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {
            if (externalListener != null)
                externalListener.onStartTrackingTouch(seekbar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
            // Dismissing when the finger lifts hides the bubble until the next user change.
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            if (externalListener != null)
                externalListener.onStopTrackingTouch(seekbar);
        }
    };

    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        // Does not call the parent, so the internal listener keeps receiving events; null just
        // stops forwarding.
        externalListener = listener;
    }
}
