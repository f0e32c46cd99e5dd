/*
 * Shows the cutout controls and forwards them to a CutoutView supplied through newInstance or
 * setCutoutView. The radio group switches the view between brush and eraser drawing. The seek bar
 * sets the pen size and shows the view's cursor while it is dragged. Each size change also records
 * the current drawing mode in usedModes, which callers read through getUsedModes. Every listener
 * does nothing while no view has been set.
 */
package app.sticker;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.view.CutoutView;
import screen.ScreenConfig;

public class CutoutFragment extends Fragment {

    private CutoutView cutoutView;
    /**
     * Default used when no arguments exist; onCreate falls back to the same value if the key is
     * missing.
     */
    private long moduleId = 11;
    /**
     * Keyed by DRAWING_MODE ordinal; a true entry means the pen size was changed while that mode
     * was active. Entries are only ever set here, never cleared.
     */
    private SparseBooleanArray usedModes = new SparseBooleanArray();

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (cutoutView != null) {
                // Dividing by 100 turns progress 50 into 0.5, which gives the mid-range pen size.
                applyPenSize(progress / 100F);
                CutoutView.DRAWING_MODE drawMode = cutoutView.getDrawMode();
                int mode = drawMode.ordinal();
                usedModes.put(mode, true);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (cutoutView != null) {
                cutoutView.showCursor();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (cutoutView != null) {
                cutoutView.hideCursor();
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any checked id other than the paint and eraser buttons leaves the drawing mode
            // unchanged.
            if (cutoutView != null) {
                if (checkedId == R.id.cutout_rbtn_paint) {
                    cutoutView.setDrawingMode(CutoutView.DRAWING_MODE.BRUSH);
                } else if (checkedId == R.id.cutout_rbtn_eraser) {
                    cutoutView.setDrawingMode(CutoutView.DRAWING_MODE.ERASER);
                }
            }

        }
    };

    private void applyPenSize(float value) {
        if (cutoutView != null) {
            // 画笔范围是 5px~40px 对应的seekbar是0~100，显示的时候按分辨率
            int progress = (int) ((value * 35 + 5) * ScreenConfig.density);
            cutoutView.setPenSize(progress);
            // Invalidate so the new pen size is drawn without waiting for another change.
            cutoutView.invalidate();
        }

    }

    /**
     * moduleId goes into the arguments bundle so onCreate can restore it; the view is held only in
     * a field and is not part of the bundle.
     */
    public static CutoutFragment newInstance(CutoutView cutoutView,long moduleId) {
        CutoutFragment fragment = new CutoutFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("ARG_FOR_MODULE",moduleId);
        fragment.setArguments(bundle);
        fragment.setCutoutView(cutoutView);
        fragment.moduleId = moduleId;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Overwrites the field with the argument, falling back to 11 when the key is absent.
            moduleId = arguments.getLong("ARG_FOR_MODULE", 11L);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.include_coutout_operation, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RadioGroup radioGroup = view.findViewById(R.id.cutout_operation_radio_group);
        radioGroup.setOnCheckedChangeListener(radioListener);
        SeekBar seekBar = view.findViewById(R.id.seek_bar_cutout__size);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
    }

    public SparseBooleanArray getUsedModes() {
        return usedModes;
    }

    public void setCutoutView(CutoutView cutoutView) {
        this.cutoutView = cutoutView;
        // Starts the view at the mid-range pen size, the same size seek bar progress 50 gives.
        applyPenSize(0.5F);
    }
}
