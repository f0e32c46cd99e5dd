/*
 * Runs the handwriting tool panel: a paint/eraser switch, a colour list and a size slider, each
 * reporting to the host through PaintListener when the host implements it. onViewCreated wires the
 * views first, then builds the colour list and the slider's tip popup, so both exist before the
 * user can touch anything. Mode and colour can also be pushed in from outside; a pushed mode
 * updates the radio group without echoing back to the listener.
 */
package app.textsticker.logo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.album2.util.ClickThrottle;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.widget.color.AbsColorBean;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.logo.HandWrittenActivity;
import com.renvozo.util.BeautySeekBarUtils;

import colorpicker.CompactColorList;

import java.util.ArrayList;

public class TextPaintFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    PaintListener listener;
    private RadioGroup modeGroup;
    /**
     * Colour index to select, kept so that a value set before the picker exists is applied when
     * setupColorPicker runs.
     */
    private int selectedIndex = -1;
    private int mode = 0; //0:画笔 1:橡皮擦
    CompactColorList<AbsColorBean> colorPicker;
    RecyclerView colorList;
    private SeekBar sizeSeekBar;
    private PopupWindow popupWindow;
    private TextView popupText;

    private void initViews(View view) {
        colorList = view.findViewById(R.id.rv_color_picker);
        modeGroup = view.findViewById(R.id.bottom_menu);
        modeGroup.setOnCheckedChangeListener(this);

        sizeSeekBar = view.findViewById(R.id.seekbar_text_size);
        sizeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        view.findViewById(R.id.layout_paint_container).setOnClickListener(this);
    }

    private void onColorPicked(AbsColorBean bean, int index) {
        if (listener != null) {
            listener.onColorChanged(bean.getColor());
        }
    }

    private void checkMode(int mode) {
        modeGroup.check(mode == 0 ? R.id.rb_paint : R.id.rb_eraser);
    }


    private void setupColorPicker() {
        TypedArray colors = BaseApplication.getApplication().getResources().obtainTypedArray(com.renvozo.framework.R.array.img_select_text_colors);
        colorPicker = new CompactColorList<>(colorList, new ColorPickListenerAdapter(this), false);
        ArrayList<AbsColorBean> beans = new ArrayList<>();
        // Each resource colour becomes a bean of its red, green and blue components as floats; for
        // example 0xFF3366 gives {255, 51, 102}, and alpha is dropped. The TypedArray is recycled
        // only after all beans are built.
        for (int i = 0; i < colors.length(); i++) {
            int color = colors.getColor(i, 0);
            beans.add(new AbsColorBean(new float[]{Color.red(color), Color.green(color), Color.blue(color)}));
        }
        colorPicker.setColors(beans);
        colors.recycle();
        colorPicker.findColor(selectedIndex, true);
        // The popup is created once per fragment instance; later calls keep the existing window.
        if (popupWindow == null) {
            View popupView = View.inflate(getContext(), R.layout.seekbar_tip_content, null);
            popupText = popupView.findViewById(R.id.pop_text);
            popupWindow = new SecurePopupWindow(popupView, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        }

    }

    public boolean isEraserMode() {
        return mode == 1;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        if (colorPicker != null) {
            colorPicker.findColor(index, true);
        }
    }

    public void setModeAndRefresh(int mode) {
        this.mode = mode;
        if (modeGroup != null) {
            // The check is posted, so it runs later on the UI thread. The check() call triggers
            // onCheckedChanged, which ignores it because no button is pressed.
            modeGroup.post(() -> checkMode(mode));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PaintListener) {
            listener = (PaintListener) context;
        }
    }

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The tip shows progress as a percentage of the maximum using integer division, so
            // progress 30 of max 60 shows 50. It appears only for user drags.
            if (fromUser) {
                BeautySeekBarUtils.showPopupConverted(popupWindow, popupText, seekBar, progress, false);
                popupText.setText(String.valueOf(progress * 100 / seekBar.getMax()));
            }
            // The listener hears every change, programmatic ones included, with dragging true; the
            // final value follows with false from onStopTrackingTouch.
            if (listener != null) {
                listener.onTextSizeChanged(progress, true);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // popupWindow is created in setupColorPicker during onViewCreated, before the user can
            // touch the slider.
            popupWindow.dismiss();
            if (listener != null) {
                listener.onTextSizeChanged(seekBar.getProgress(), false);
            }
        }
    };

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // only react to changes made by the user's touch
        RadioButton radioButton = modeGroup.findViewById(checkedId);
        // Without this guard, check() calls from checkMode would reach the listener as if the user
        // had chosen them.
        if (!radioButton.isPressed()) {
            return;
        }


        int mode = checkedId == R.id.rb_paint ? 0 : 1;
        this.mode = mode;
        if (listener != null) {
            listener.setMode(mode);
        }
    }

    @Override
    public void onClick(View v) {
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        if (v.getId() == R.id.layout_paint_container) {
            ((HandWrittenActivity) getActivity()).onSingleTap();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meitu_text__fragment_paint, container, false);
    }

    @Override
    public void onDetach() {
        if (listener != null) {
            listener = null;
        }
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);

        setupColorPicker();
    }


    public interface PaintListener {
        void onTextSizeChanged(int progress, boolean dragging);

        void onColorChanged(int color);

        void setMode(int mode);
    }

    /**
     * Static bridge that lets code outside this class route a colour pick to the private
     * onColorPicked. The index is passed along, but only the bean's colour reaches the listener.
     */
    public static void dispatchColorPicked(TextPaintFragment fragment, AbsColorBean bean, int index) {
        fragment.onColorPicked(bean, index);
    }
}
