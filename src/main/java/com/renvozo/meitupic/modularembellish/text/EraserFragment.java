/*
 * Hosts the eraser/paint panel of the sticker editor and relays its controls to a host that
 * implements EraserCallback. Two SeekBars hold pen size and hardness as progress values from 0 to
 * 100; scalePenSize and toMaskRatio turn them into the float values the host receives. While the
 * user drags, onStrokeChanged carries both values together. Programmatic changes, drag ends and
 * re-showing the panel send the single-value callbacks instead. Separately, recordStroke collects
 * distinct stroke settings in a set, which reportStrokes turns into one analytics event each and
 * then empties.
 */
package com.renvozo.meitupic.modularembellish.text;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.meitupic.modularembellish.EraserTipsPopup;
import com.renvozo.meitupic.modularembellish.IMGStickerActivity;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.util.BeautySeekBarUtils;

import java.util.HashMap;
import java.util.HashSet;

import display.DensityUtils;

/**
 * The host is captured in onAttach and cleared in onDetach, which is why every callback use below
 * is guarded by a null check.
 */
public class EraserFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
    private EraserCallback callback;
    /**
     * Pen size and hardness are stored as SeekBar progress from 0 to 100, and 50 is the starting
     * value for both. recordStroke compares each against 50.
     */
    private int penSize = 50;
    private int maskSize = 50;
    /**
     * Maps a ratio from 0 to 1 onto 10 to 50 dp and converts it to pixels. For example, progress
     * 50 gives ratio 0.5, then 0.5 × 40 + 10 = 30, which is 60 px at density 2.
     */
    private float scalePenSize(float ratio) {
        return (ratio * 40f + 10f) * DensityUtils.getDensity();
    }
    /**
     * Inverts the progress. Progress 0 gives 1.0, progress 50 gives 0.5 and progress 100 gives
     * 0.0.
     */
    private float toMaskRatio(int progress) {
        return 1 - progress / 100f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement EraserCallback fails here, when the fragment
            // attaches, instead of failing later on first use.
            callback = (EraserCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.getClass().getName() + "should implement interface OnStickerFragmentListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        callback = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meitu_stickers__eraser_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private SeekBar penSizeBar;
    private SeekBar maskSizeBar;
    private RadioGroup modeGroup;
    private PopupWindow tipPopup;
    private TextView tipText;

    /**
     * Holds the checked radio id, either eraser_option or paint_option. recordStroke reads it to
     * tell pen strokes from eraser strokes.
     */
    private int mode;

    /**
     * Packs the three yes/no traits of a stroke into bits: 0x01 for pen, 0x02 for size and 0x04
     * for hardness. Equality and hash compare only these bits, so the set holds at most eight
     * distinct records.
     */
    private static class StrokeRecord {
        private int flags = 0;

        StrokeRecord(boolean isPen, boolean isLarge, boolean isHard) {
            if (isPen) flags |= 0x01;
            if (isLarge) flags |= 0x02;
            if (isHard) flags |= 0x04;
        }

        boolean isPen() { return (flags & 0x01) == 0x01; }
        boolean isLarge() { return (flags & 0x02) == 0x02; }
        boolean isHard() { return (flags & 0x04) == 0x04; }

        @Override
        public boolean equals(Object other) {
            if (other == null) return false;
            return other instanceof StrokeRecord && ((StrokeRecord) other).flags == flags;
        }

        @Override
        public int hashCode() {
            return flags;
        }

        @Override
        public String toString() {
            return "[" +
                    " type=" + (isPen() ? "Pen" : "Eraser") +
                    ", size=" + (isLarge() ? "1" : "0") +
                    ", hardness=" + (isHard() ? "1" : "0") +
                    " ]";
        }
    }

    /**
     * Accumulates one entry per distinct stroke setting between reports; a repeated combination is
     * not added twice.
     */
    private HashSet<StrokeRecord> records = new HashSet<>();

    private void initViews(View view) {
        penSizeBar = view.findViewById(R.id.pen_size);
        // Progress is restored from the fields, so a recreated view keeps the last chosen values.
        penSizeBar.setProgress(penSize);
        penSizeBar.setOnSeekBarChangeListener(penSizeListener);
        maskSizeBar = view.findViewById(R.id.pen_mask_size);
        maskSizeBar.setProgress(maskSize);
        maskSizeBar.setOnSeekBarChangeListener(maskSizeListener);
        // Pushes the starting size and hardness to the host once, so it matches the bars before
        // any touch.
        if (callback != null) {
            callback.onPenSizeChanged(scalePenSize(penSize / 100f));
            callback.onMaskChanged(toMaskRatio(maskSize));
        }
        modeGroup = view.findViewById(R.id.eraser_group);
        modeGroup.setOnCheckedChangeListener(this);
        // The check is posted rather than done right away, so it runs after the listener above is
        // set; the resulting onCheckedChanged then sends setMode(0).
        modeGroup.post(this::checkEraserOption);
        // The popup is built only once and reused if the view is recreated.
        if (tipPopup == null) {
            View tipContent = View.inflate(getContext(), R.layout.seekbar_tip_content, null);
            tipText = tipContent.findViewById(R.id.pop_text);
            tipPopup = new SecurePopupWindow(tipContent, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        }

        EraserTipsPopup.markTipsExhausted();
    }

    private void checkEraserOption() {
        modeGroup.check(R.id.eraser_option);
    }

    private final SeekBar.OnSeekBarChangeListener penSizeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            penSize = progress;
            //fromUser 判断是用户改变的滑块的值
            if (fromUser && seekBar.getWindowToken() != null) {
                if (callback != null) {
                    callback.onStrokeChanged(scalePenSize(penSize / 100f), toMaskRatio(maskSize));
                }
                BeautySeekBarUtils.showPopupConverted(tipPopup, tipText, seekBar, progress, false);
            } else if (callback != null) {
                callback.onPenSizeChanged(scalePenSize(penSize / 100f));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // When the drag ends, the popup is dismissed and the final size is sent again,
            // followed by onTrackingStopped.
            tipPopup.dismiss();
            if (callback != null) {
                callback.onPenSizeChanged(scalePenSize(penSize / 100f));
                callback.onTrackingStopped();
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener maskSizeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            maskSize = progress;
            if (fromUser && seekBar.getWindowToken() != null) {
                BeautySeekBarUtils.showPopupConverted(tipPopup, tipText, seekBar, progress, false);
                if (callback != null) {
                    callback.onStrokeChanged(scalePenSize(penSize / 100f), toMaskRatio(maskSize));
                }
            } else if (callback != null) {
                callback.onMaskChanged(toMaskRatio(maskSize));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (callback != null) {
                callback.onMaskChanged(toMaskRatio(maskSize));
                callback.onTrackingStopped();
            }
            // The mask bar notifies the host before dismissing the popup, which is the reverse of
            // the pen bar's order.
            tipPopup.dismiss();
        }
    };

    /**
     * Records the current settings. Size and hardness count as set only when they differ from the
     * starting 50. For example, paint mode with pen 70 and mask 50 gives flags 0x01 | 0x02 = 3.
     */
    public void recordStroke() {
        StrokeRecord record = new StrokeRecord(
                mode == R.id.paint_option,
                penSize != 50,
                maskSize != 50);
        records.add(record);
    }

    /**
     * Sends one "mh_stickerseraser" event per distinct record, with type, size, hardness and
     * source taken from IMGStickerActivity.isFromPicker. Clearing afterwards means a record is
     * sent only once.
     */
    public void reportStrokes() {
        for (StrokeRecord record : records) {
            HashMap<String, String> map = new HashMap<>();
            map.put("分类", record.isPen() ? "画笔" : "橡皮檫");
            map.put("尺寸", record.isLarge() ? "1" : "0");
            map.put("硬度", record.isHard() ? "1" : "0");
            map.put("来源", IMGStickerActivity.isFromPicker ? "相机" : "美化");
            EventReporter.onEvent("mh_stickerseraser", map);
        }
        records.clear();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // 画笔模式或橡皮檫模式
        if (checkedId == R.id.eraser_option) {
            // The host receives mode 0 for the eraser and 1 for any other checked id. mode is
            // updated only while a host is attached.
            if (callback != null) {
                callback.setMode(0);
                mode = R.id.eraser_option;
            }
        } else {
            if (callback != null) {
                callback.setMode(1);
                mode = R.id.paint_option;
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Each time the panel is shown again, it returns to eraser mode and resends the pen size,
        // while the bars keep their values.
        if (!hidden && callback != null) {
            modeGroup.check(R.id.eraser_option);
            callback.onPenSizeChanged(scalePenSize(penSize / 100f));
        }
        super.onHiddenChanged(hidden);
    }

    public interface EraserCallback {
        void setMode(int mode);

        void onPenSizeChanged(float penSize);

        void onStrokeChanged(float penSize, float mask);

        void onMaskChanged(float maskSize);

        void onTrackingStopped();
    }
}
