/*
 * Drives a leg-editing panel with two sliders and two draggable boundary lines that sit over the
 * photo. The sliders write centred values (progress minus 100) into the pose parameters shared
 * through the callback, which are leg length and thigh width. Each slider shows a value popup
 * while it is dragged and commits through callback.commitEdit when released. The lines set the
 * vertical band that the length change applies to. They are clamped to the effect's limit rect,
 * and on release their positions go back to the effect as fractions of the surface height.
 * onViewCreated must run initParam before initViews, because the listeners and resets write into
 * poseParam.
 */
package app.body;

import android.graphics.RectF;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvozo.core.openglEffect.MTPoseEffect;
import com.renvozo.core.openglEffect.MTPoseEffectParam;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.meitupic.meltenor.core.utils.ARFeatureSwitch;
import com.renvozo.meitupic.modularbeautify.R;
import com.renvozo.meitupic.modularbeautify.widget.RectBoundIndicateLine;
import com.renvozo.meitupic.modularbeautify.widget.RectIndicateBlock;
import com.renvozo.modularbeautify.bodyutils.BodyMTSurfaceView;
import com.renvozo.modularbeautify.bodyutils.BodyTwoDirSeekBar;
import com.renvozo.util.BeautySeekBarUtils;

import app.launch.TipsLauncher;

import toast.ToastUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Handles clicks for the help button and touch events for both boundary lines, since
 * setupIndicators registers this fragment as their touch listener.
 */
public class LegFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener
{
    private BodyTwoDirSeekBar heightSeekBar;
    private BodyTwoDirSeekBar thickSeekBar;
    private MTPoseEffectParam poseParam;
    private View thickSeekBarContainer;
    private TextView tipText = null;
    private PopupWindow tipPopup;
    private TextView legsTitle;
    private View helpButton;
    private RectIndicateBlock indicateBlock;
    // upper and lower boundary lines of the adjustable area
    private ArrayList<RectBoundIndicateLine> indicateLines = new ArrayList<RectBoundIndicateLine>(2);
    private BodyMTSurfaceView surfaceView;
    // the line currently being dragged
    private RectBoundIndicateLine activeLine;
    private ViewGroup imageContainer;
    // area the boundary lines may be moved in, in view coordinates
    private RectF limitRect;
    // area the effect is currently applied to, in view coordinates
    private RectF effectRect;
    /**
     * True once a drag has actually moved a line and its new position has not yet been applied or
     * discarded.
     */
    private boolean adjusting = false;
    /**
     * Set when the current gesture has travelled at least 8 pixels vertically and stays set until
     * the next ACTION_DOWN.
     */
    private boolean moved = false;
    /**
     * Cleared on ACTION_DOWN and set again only when the first pointer lifts while another finger
     * stays down; while it is true, ACTION_UP and ACTION_MOVE are ignored.
     */
    private boolean idle = true;
    /**
     * Offset of the dragged line at ACTION_DOWN, so each move is computed from the gesture start
     * rather than added up step by step.
     */
    private int startOffset = 0;
    private int startY = 0;

    private void addIndicators(ViewGroup container)
    {
        RectBoundIndicateLine line1 = (RectBoundIndicateLine) View.inflate(BaseApplication.getApplication(), R.layout.meitu_height__indicate_line2, null);
        line1.setType(1);
        indicateLines.add(line1);
        container.addView(line1);
        RectBoundIndicateLine line2 = (RectBoundIndicateLine) View.inflate(BaseApplication.getApplication(), R.layout.meitu_height__indicate_line2, null);
        line2.setType(2);
        indicateLines.add(line2);
        container.addView(line2);
        setLinesVisible(false);
        indicateBlock = (RectIndicateBlock) View.inflate(BaseApplication.getApplication(), R.layout.meitu_height__indicate_block2, null);
        indicateBlock.setIndicateText(getString(R.string.meitu_height__area_indicate));
        container.addView(indicateBlock);
        hideIndicators();
        setBlockVisible(false);
    }

    private void onHelpClicked()
    {
        if (getActivitySafe() != null)
        {
            TipsLauncher.showTips(getActivitySafe(), 1707);
        }
    }

    private final SeekBar.OnSeekBarChangeListener heightListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser)
            {
                // The slider is centred at progress 100, so 100 maps to 0 and 130 maps to 30.
                int rPro = progress - 100;
                showTip(rPro, seekBar);
                poseParam.increasedParam[MTPoseEffectParam.IncreasedLength] = rPro;
                // Changes that come from code (fromUser false), such as the resets to 100, skip
                // this branch and leave poseParam untouched.
                callback.setTouchBusy(false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            int pro = seekBar.getProgress() - 100;
            showTip(pro, seekBar);
            callback.setTouchBusy(true);
            // The boundary lines are hidden while the length is being changed and are put back at
            // the new effect edges in onStopTrackingTouch.
            hideIndicators();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            int pro = seekBar.getProgress() - 100;
            poseParam.increasedParam[MTPoseEffectParam.IncreasedLength] = pro;
            // The final value is written again before committing, so the commit sees the released
            // position even if the last change callback was skipped.
            callback.commitEdit();
            dismissTipPopup();
            // The effect area can change with the new length, so the rects are read again before
            // the lines are placed on the new top and bottom edges by type.
            updateLimitRects();
            for (RectBoundIndicateLine line : indicateLines)
            {
                if (line.getType() == 1)
                {
                    line.setOffsetTop((int) effectRect.top);
                }
                else
                {
                    line.setOffsetTop((int) effectRect.bottom);
                }
            }
            showIndicators();
        }
    };

    /**
     * Set by resetHeight only when the height slider was away from its neutral 100.
     */
    public boolean progressChanged;
    private final SeekBar.OnSeekBarChangeListener thighListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser)
            {
                // Same centring as the height slider; progress 70 gives a thigh width of -30.
                int rPro = progress - 100;
                showTip(rPro, seekBar);
                poseParam.thighParam[MTPoseEffectParam.ThighWidth] = rPro;
                callback.setTouchBusy(false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            int pro = seekBar.getProgress() - 100;
            showTip(pro, seekBar);
            callback.setTouchBusy(true);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            int pro = seekBar.getProgress() - 100;
            poseParam.thighParam[MTPoseEffectParam.ThighWidth] = pro;
            callback.commitEdit();
            dismissTipPopup();
        }
    };

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btn_help)
        {
            onHelpClicked();
        }
    }

    private void dismissTipPopup()
    {
        if (tipPopup != null && tipPopup.isShowing())
        {
            tipPopup.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.meitu_body__fragment_leg, container, false);
    }

    // converts the effect's relative rects (top, bottom, left, right) into view coordinates
    private void updateLimitRects()
    {
        if (limitRect == null)
        {
            limitRect = new RectF();
        }
        if (effectRect == null)
        {
            effectRect = new RectF();
        }
        float[] lrf = ((MTPoseEffect) surfaceView.mProcessor).getLimitIncreasedRect();
        int w = surfaceView.getWidth();
        int h = surfaceView.getHeight();
        if (lrf != null)
        {
            // The effect reports fractions ordered top, bottom, left, right. For example, {0.4,
            // 0.9, 0, 1} on a 1080x1920 surface gives (0, 768, 1080, 1728). A null array keeps the
            // previous values, which are zero on the first call.
            limitRect.set(lrf[2] * w, lrf[0] * h, lrf[3] * w, lrf[1] * h);
        }
        float[] erf = ((MTPoseEffect) surfaceView.mProcessor).getEffectIncreasedRect();
        if (erf != null)
        {
            effectRect.set(erf[2] * w, erf[0] * h, erf[3] * w, erf[1] * h);
        }
    }

    private void initParam()
    {
        poseParam = callback.getPoseParam();
    }

    private void initViews(View root)
    {
        heightSeekBar = root.findViewById(R.id.height_seekbar_intensity);
        thickSeekBar = root.findViewById(R.id.thick_seekbar_intensity);
        thickSeekBar.setOnSeekBarChangeListener(thighListener);
        heightSeekBar.setOnSeekBarChangeListener(heightListener);
        legsTitle = root.findViewById(R.id.text_legs_title);
        thickSeekBarContainer = root.findViewById(R.id.thick_seekbar_intensity_fl);
        helpButton = root.findViewById(R.id.btn_help);
        helpButton.setOnClickListener(this);
        // The popup content is inflated once and reused; showTip only changes its text and
        // position.
        View popup_content = getLayoutInflater().inflate(R.layout.meitu_body__seekbar_tip_content, null);
        tipText = popup_content.findViewById(R.id.pop_text);

        tipPopup = new SecurePopupWindow(popup_content, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);

        // This runs after both seekbars are found, because it enables or disables the thigh
        // slider.
        updateSeekBarsEnabled();
        if (getHostActivity() != null)
        {
            surfaceView = getHostActivity().findViewById(R.id.img_photo);
            imageContainer = getHostActivity().findViewById(R.id.ImageViewMain);
            // The indicators are added to the host activity's image container rather than to this
            // fragment's view, so the check stops a second set being added when the view is
            // recreated.
            if (indicateBlock == null)
            {
                addIndicators(imageContainer);
            }
            // Posting delays setupIndicators until the surface has been laid out, so getWidth and
            // getHeight are no longer zero when the rects are converted.
            surfaceView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    setupIndicators();
                }
            });
        }

        // When the feature is unsupported, only the thigh slider, its title and the help button
        // are hidden; the height slider stays usable.
        if (!ARFeatureSwitch.isSupported())
        {
            hideLegViews();
        }
    }

    private void resetHeight()
    {
        if (heightSeekBar.getProgress() != 100)
        {
            progressChanged = true;
        }
        // setProgress from code does not count as fromUser, so the parameter is cleared explicitly
        // on the next line.
        heightSeekBar.setProgress(100);
        poseParam.increasedParam[MTPoseEffectParam.IncreasedLength] = 0;
    }

    private void resetHeightLater()
    {
        // Passed to the effect as the callback of setIncreasedRect, so the height slider returns
        // to neutral after a new area has been applied.
        runOnUi(() -> resetHeight());
    }

    // passes the boundary line positions to the effect as its new area
    private void applyIncreasedRect()
    {
        float[] erf = ((MTPoseEffect) surfaceView.mProcessor).getEffectIncreasedRect();
        if (erf != null)
        {
            int top0 = indicateLines.get(0).getOffsetTop();
            int top1 = indicateLines.get(1).getOffsetTop();
            // The float cast comes before dividing to avoid integer division. min and max make the
            // order of the lines irrelevant: tops of 1200 and 600 on a 1920-high surface give
            // 0.3125 and 0.625. Left and right keep the effect's values.
            erf[0] = (float) Math.min(top0, top1) / surfaceView.getHeight();
            erf[1] = (float) Math.max(top0, top1) / surfaceView.getHeight();
            ((MTPoseEffect)surfaceView.mProcessor).setIncreasedRect(erf, poseParam, this::resetHeightLater);
        }
    }

    private void showIndicators()
    {
        for (RectBoundIndicateLine rbil : indicateLines)
        {
            rbil.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike showIndicators, this also hides the block, and it uses GONE rather than the INVISIBLE
     * that setLinesVisible and setBlockVisible use.
     */
    private void hideIndicators()
    {
        if (indicateBlock != null)
        {
            indicateBlock.setVisibility(View.GONE);
        }
        for (RectBoundIndicateLine rbil : indicateLines)
        {
            rbil.setVisibility(View.GONE);
        }
    }

    private void setBlockVisible(boolean visible)
    {
        indicateBlock.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible)
        {
            // The limit rect is refreshed each time a drag starts, so the clamping in ACTION_MOVE
            // uses the effect's current bounds.
            updateLimitRects();
        }
    }

    private void setLinesVisible(boolean visible)
    {
        for (RectBoundIndicateLine line : indicateLines)
        {
            line.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void showTip(int p, SeekBar seekBar)
    {
        // The pattern "0" prints the whole value with its sign, so -20 appears as "-20".
        NumberFormat formatter = new DecimalFormat("0");

        tipText.setText(formatter.format(p));
        BeautySeekBarUtils.showProgressPopupValue(tipPopup, null, seekBar);
    }

    // places both boundary lines at the edges of the effect area
    public void setupIndicators()
    {
        // Both lines get the same bounding rect, which spans the full surface width and the
        // effect's height. Index 0 rests on the top edge and index 1 on the bottom edge, and that
        // resting offset is stored as each line's default.
        updateLimitRects();
        int size = indicateLines.size();
        for (int i = 0; i < size; i++)
        {
            int top = (int) effectRect.top;
            int offset;
            if (i == 1)
            {
                offset = (int) (top + effectRect.height());
            }
            else
            {
                offset = top;
            }
            RectBoundIndicateLine line = indicateLines.get(i);
            line.setRect(0, top, surfaceView.getWidth(), (int) (top + effectRect.height()));
            line.setOffsetTop(offset);
            line.setOffsetBottom(0);
            line.setDefaultTopOffset(offset);
            line.setOnTouchListener(this);
        }
        updateBlockPosition();
        setLinesVisible(true);
    }

    public void resetProgress()
    {
        // The guard returns early when this is called before initViews has found the seekbars.
        if (thickSeekBar == null || heightSeekBar == null)
        {
            return;
        }
        // Only the thigh slider is reset here. Applying the current line area makes the effect
        // call resetHeightLater, which resets the height slider.
        thickSeekBar.setProgress(100);
        applyIncreasedRect();
        adjusting = false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // The lines are shown again, but the block is not; it appears only while a line is
        // pressed.
        if (!hidden)
        {
            showIndicators();
        }
        else
        {
            hideIndicators();
        }
    }

    private RectBoundIndicateLine getOtherLine(RectBoundIndicateLine line)
    {
        // Lines are compared by identity, so any view that is not one of the two lines gets null.
        if (indicateLines != null)
        {
            if (line == indicateLines.get(0))
            {
                return indicateLines.get(1);
            }
            else if (line == indicateLines.get(1))
            {
                return indicateLines.get(0);
            }
        }
        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // performClick is called for accessibility, and true is returned so the line keeps
        // receiving the rest of the gesture.
        v.performClick();
        if (v instanceof RectBoundIndicateLine)
        {
            RectBoundIndicateLine line = (RectBoundIndicateLine) v;
            // only one line can be dragged at a time
            if (activeLine != null && activeLine != line)
            {
                return false;
            }
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                    idle = false;
                    moved = false;
                    v.setPressed(true);
                    // Bringing the pressed line to the front draws it above the block and the
                    // other line while it is dragged.
                    v.bringToFront();
                    updateBlockPosition();
                    startOffset = line.getOffsetTop();
                    // Raw screen Y is used because the line itself moves during the drag, so its
                    // local coordinates would shift under the finger.
                    startY = (int) event.getRawY();
                    activeLine = line;
                    adjusting = false;
                    setBlockVisible(true);
                    break;
                case MotionEvent.ACTION_UP:
                    if (idle)
                    {
                        break;
                    }
                    startOffset = 0;
                    v.setPressed(false);
                    activeLine = null;
                    setBlockVisible(false);
                    // A tap without movement only hides the block; the effect area is sent again
                    // only after a real drag.
                    if (adjusting)
                    {
                        applyIncreasedRect();
                        setLinesVisible(true);
                        adjusting = false;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                {
                    // This runs when the first finger lifts while another stays down. The drag
                    // ends and is discarded: the effect is not updated and the height slider
                    // returns to 100. That reset comes from code, so the listener does not change
                    // poseParam.
                    if (event.getActionIndex() == 0)
                    {
                        startOffset = 0;
                        v.setPressed(false);
                        activeLine = null;
                        setBlockVisible(false);
                        idle = true;
                        if (adjusting)
                        {
                            heightSeekBar.setProgress(100);
                            setLinesVisible(true);
                            adjusting = false;
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    int offsetY = (int) (event.getRawY() - startY);
                    // small movements are not treated as a drag
                    if (Math.abs(offsetY) >= 8)
                    {
                        moved = true;
                    }
                    if (idle)
                    {
                        break;
                    }
                    if (!moved)
                    {
                        break;
                    }

                    // The position is clamped to the limit rect. With startOffset 700 and limits
                    // 768 to 1728, a move of +150 gives 850, while a move of -100 gives 600, which
                    // is raised to 768.
                    int top = startOffset + offsetY;
                    int minTop = (int) limitRect.top;
                    top = Math.max(minTop, top);
                    top = Math.min((int) (minTop + limitRect.height()), top);
                    RectBoundIndicateLine otherLine = getOtherLine(line);
                    // keep the two lines from overlapping
                    if (otherLine != null && otherLine.getOffsetTop() == top)
                    {
                        // A line that would land on the other line is moved 1 pixel toward the
                        // inside of the limits, downward only when it is at or next to the top
                        // limit, so the two tops never match.
                        if (top > minTop + 1)
                        {
                            line.setOffsetTop(top - 1);
                        }
                        else
                        {
                            line.setOffsetTop(top + 1);
                        }
                    }
                    else
                    {
                        line.setOffsetTop(top);
                    }
                    updateBlockPosition();
                    adjusting = true;
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    // orders the lines by position and fits the indicator block between them
    private void updateBlockPosition()
    {
        // The drag handling keeps the two tops distinct, so each key in the SparseArray maps to
        // its own line. Sorting then tells which line is higher, and the types are reassigned.
        // After two lines cross, type 1 is still the upper one, which onStopTrackingTouch depends
        // on.
        int k = indicateLines.size();
        SparseArray<RectBoundIndicateLine> linePositions = new SparseArray<RectBoundIndicateLine>();
        int[] tops = new int[k];
        for (int i = 0; i < k; i++)
        {
            RectBoundIndicateLine line = indicateLines.get(i);
            tops[i] = line.getOffsetTop();
            linePositions.append(tops[i], line);
        }
        Arrays.sort(tops);
        RectBoundIndicateLine up = linePositions.get(tops[0]);
        RectBoundIndicateLine dn = linePositions.get(tops[1]);
        up.setType(1);
        dn.setType(2);


        int top = up.getOffsetTop();
        int bottom = dn.getOffsetTop();

        // The block takes its horizontal extent from the effect rect and its vertical extent from
        // the lines, so it is only correct once updateLimitRects has filled effectRect.
        int left = (int) effectRect.left;
        int width = (int) effectRect.width();
        indicateBlock.updateLayout(left, top, width, bottom - top);
    }

    private void hideLegViews()
    {
        helpButton.setVisibility(View.GONE);
        thickSeekBarContainer.setVisibility(View.GONE);
        legsTitle.setVisibility(View.GONE);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // initParam must run first because initViews and the listeners write into poseParam.
        initParam();
        initViews(view);
    }

    @Override
    public void onDestroy()
    {
        // All listeners are removed, including the activity-owned lines, which would otherwise
        // keep a reference to this fragment.
        if (thickSeekBarContainer != null)
        {
            thickSeekBarContainer.setOnTouchListener(null);
        }
        if (heightSeekBar != null)
        {
            heightSeekBar.setOnSeekBarChangeListener(null);
        }
        if (thickSeekBar != null)
        {
            thickSeekBar.setOnSeekBarChangeListener(null);
        }
        for (RectBoundIndicateLine line : indicateLines)
        {
            line.setOnTouchListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        // The lines and block live in the activity's container, so they are hidden here or they
        // would stay on screen after the fragment leaves.
        hideIndicators();
        super.onDetach();
    }

    @Override
    public void updateSeekBarsEnabled()
    {
        boolean atLeastOneFaceDetected = false;
        int[] hidIndex = callback.getFaceStatus();


        // This becomes true when the callback or the face data reports more than one face, and in
        // that case the thigh slider is disabled.
        if (callback.getFaceCount() > 1 || (callback.getFaceData() != null && callback.getFaceData().getFaceCounts() > 1))
        {
            atLeastOneFaceDetected = true;
        }
        // The thigh slider is enabled only when the face status at indexExtra is 1 and no more
        // than one face is reported. Otherwise a touch on its container shows the reason.
        if (hidIndex != null && hidIndex[indexExtra] == 1 && !atLeastOneFaceDetected)
        {
            thickSeekBar.setEnabled(true);
            thickSeekBarContainer.setOnTouchListener(null);
        }
        else
        {
            thickSeekBar.setEnabled(false);
            thickSeekBarContainer.setOnTouchListener(new NoFaceTipListener());
        }
    }

    // shows why the thigh slider is disabled when it is touched
    private class NoFaceTipListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            v.performClick();
            int action = event.getAction();
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    // One or fewer reported faces selects the first message. Several faces, or a
                    // face status other than 1, selects the second.
                    boolean isSDKFaceDetecError = callback.getFaceCount() <= 1 && (callback.getFaceData() == null || callback.getFaceData().getFaceCounts() <= 1);
                    if (isSDKFaceDetecError)
                    {
                        ToastUtil.showToastWithContext(BaseApplication.getApplication(), getString(R.string.meitu_body__leg_no_exist));
                    }
                    else
                    {
                        ToastUtil.showToastWithContext(BaseApplication.getApplication(), getString(R.string.meitu_body__face_uncorrect_tips));
                    }
                    break;
                }
                default:
                    break;
            }
            // Returning false lets the touch reach the disabled slider's container as usual; the
            // listener only adds the toast.
            return false;
        }
    }
}
