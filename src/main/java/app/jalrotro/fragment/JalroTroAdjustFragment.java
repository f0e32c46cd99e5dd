/*
 * Drives a panel of three centre-zero sliders that reshape one facial part at a time on the host
 * ActivityCamera, with currentFeature choosing face, eye, eyebrow, mouth or nose. Each slider
 * change turns progress 0..100 into a value in -50..50. It then stores the value as a string in
 * JalroTroConstant's face-feature settings map under a per-part key. Finally applyAdjustment maps
 * it to a scale or offset that applyAction sends to the activity. That settings map is the shared
 * state: parseConstant, loadValues and restoreProgress read it back, while writeValues,
 * resetValues and commitValues overwrite it. snapshotValues copies all five parts into
 * featureValues, so the close button can push that copy back through applyStoredValues, whereas OK
 * and the focus view keep the current values and report them. onAttach must run before any
 * adjustment reaches the activity, and initViews must run before the click and tab code touches
 * views.
 */
package app.jalrotro.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.ActivityCamera;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;
import com.renvozo.ar.JalroTroHelper;
import com.renvozo.ar.JalroTroHelper.JalroTroAction;
import com.renvozo.ar.JalroTroHelper.JalroTroPosition;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.widget.NodeSeekBar;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.util.BeautySeekBarUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/*
 * JalroTro 五官微调界面
 */

public class JalroTroAdjustFragment extends Fragment implements OnClickListener, RefreshTimer {

    /**
     * Selected part, as the listener branches and updateTabs read it: 1 face, 2 eye, 3 eyebrow, 4
     * mouth, 5 nose. It starts on face; hideAdjustFragment and selectCategory can change it before
     * the view exists. Any other value makes the sliders store and apply nothing.
     */
    private int currentFeature = 1;
    private ImageView resetButton;
    private AppCompatImageView faceTab, eyeTab, eyebrowTab, mouthTab, noseTab;
    private AppCompatImageView closeButton, okButton;
    private NodeSeekBar sizeSeekBar;
    private NodeSeekBar heightSeekBar;
    /**
     * One popup and its text view are shared by all three sliders. Both are created in initViews
     * before initSeekBars, so the listeners never see them null.
     */
    private TextView popupText;
    private PopupWindow popupWindow;
    /**
     * Last value in -50..50 from the size slider, written in its onProgressChanged. heightValue
     * and distanceValue follow the same rule, and updateResetAlpha reads all three.
     */
    private int sizeValue;
    private int heightValue;
    private TextView minHeightText, maxHeightText;
    private TextView minSizeText, maxSizeText;
    /**
     * Set through setCallback. The close, OK and focus branches of onClick and the hidden branch
     * of onHiddenChanged call it unchecked, so it must be set before the panel is shown or hidden.
     */
    JalroTroBottomFragment callback;

    /**
     * Looked up at the end of initViews; setControlsVisible returns early while this is still
     * null.
     */
    private View bottomGroup;

    /**
     * Filled by onAttach with a cast of the context, so the fragment must be hosted by
     * ActivityCamera. It stays null before attach, which makes applyAction a no-op.
     */
    private ActivityCamera activity;
    /**
     * Snapshot of each part's values keyed 1..5, filled by snapshotValues and read by commitValues
     * and applyStoredValues. It is empty until snapshotValues runs, so closing before that sends
     * and writes nothing.
     */
    private SparseArray<FaceValues> featureValues = new SparseArray<>(4);
    private NodeSeekBar distanceSeekBar;
    private int distanceValue;
    /**
     * Row holding the distance slider, shown only for eye and eyebrow (parts 2 and 3).
     */
    private View distanceLayout;
    /**
     * Set by hideAdjustFragment. When it is set before the view is built, initViews hides the
     * buttons and bottom group instead of revealing the buttons after 500 ms.
     */
    private boolean deferredShow = false;

    /**
     * Dims the reset button to 0.3 alpha when all three current slider values are 0 and shows it
     * fully otherwise. For example, size 0, height 0 and distance 5 give full alpha.
     */
    private void updateResetAlpha() {
        if (heightValue == 0 && sizeValue == 0 && distanceValue == 0) {
            resetButton.setAlpha(0.3f);
        } else {
            resetButton.setAlpha(1f);
        }
    }

    /**
     * All three sliders get the same setup: max 100 and start at 50 in centre style, so the middle
     * position is value 0 and means no change.
     */
    private void initSeekBars(View view) {
        distanceSeekBar = (NodeSeekBar) view.findViewById(R.id.seekBarDistance);
        distanceSeekBar.setBgColor(0x332B99BB);
        distanceSeekBar.setMax(100);
        // Progress is set before the listener is attached, so the initial 50 fires no callback and
        // nothing is stored or sent at creation.
        distanceSeekBar.setProgress(50);
        distanceSeekBar.setIsCenterStyle(true);
        distanceSeekBar.setShowStandard(true);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0..100 becomes -50..50; for example, 80 becomes 30.
                distanceValue = progressToValue(progress);
                if (fromUser) {
                    // The popup shows only for drags. Programmatic setProgress calls from
                    // restoreProgress still run the store and apply steps below, and
                    // restoreProgress relies on that to re-send stored values.
                    BeautySeekBarUtils.showProgressPopup(popupWindow, popupText, distanceSeekBar, distanceValue);
                }

                updateResetAlpha();
                // Writes the value under the current part's distance key; parts other than eye and
                // eyebrow store nothing.
                reportDistance(distanceValue);


                // Moves horizontally, with min 15 and max -15, so the direction is inverted. -50
                // gives 15, 50 gives -15 and -25 gives 8, while 0 gives 1 through applyAdjustment.
                // Face, mouth and nose ignore this slider.
                JalroTroAction action = JalroTroAction.MOVE_X;
                if (currentFeature == 2) {
                    JalroTroPosition position = JalroTroPosition.EYE;

                    applyAdjustment(position, action, 15, -15, distanceValue);
                } else if (currentFeature == 3) {
                    JalroTroPosition position = JalroTroPosition.EYEBROW;
                    applyAdjustment(position, action, 15, -15, distanceValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // This local shadows the field and reads the current progress, so the popup and
                // the stored value appear on touch-down before any change event.
                int distanceValue = progressToValue(seekBar.getProgress());
                reportDistance(distanceValue);
                BeautySeekBarUtils.showProgressPopup(popupWindow, popupText, distanceSeekBar, distanceValue);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Hides the popup on release, then stores the final value once more.
                popupWindow.dismiss();

                int distanceValue = progressToValue(seekBar.getProgress());
                reportDistance(distanceValue);
            }
        });

        sizeSeekBar = (NodeSeekBar) view.findViewById(R.id.seekBarSize);
        sizeSeekBar.setBgColor(0x332B99BB);
        sizeSeekBar.setMax(100);
        sizeSeekBar.setProgress(50);
        sizeSeekBar.setIsCenterStyle(true);
        sizeSeekBar.setShowStandard(true);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same conversion as the distance slider: progress 30 gives -20.
                sizeValue = progressToValue(progress);
                if (fromUser) {
                    // Shows the popup only for a drag.
                    BeautySeekBarUtils.showProgressPopup(popupWindow, popupText, sizeSeekBar, sizeValue);
                }

                updateResetAlpha();
                reportSize(sizeValue);

                // 根据feature和美型类型，确定xyz组合
                if (currentFeature == 1) {
                    JalroTroPosition position = JalroTroPosition.FACE;
                    JalroTroAction action = JalroTroAction.SCALE_Y;

                    applyAdjustment(position, action, 0.88f, 1.3f, sizeValue);
                } else if (currentFeature == 2) {
                    JalroTroPosition position = JalroTroPosition.EYE;
                    JalroTroAction action = JalroTroAction.SCALE_X;
                    applyAdjustment(position, action, 0.5f, 1.5f, sizeValue);
                    action = JalroTroAction.SCALE_Y;
                    applyAdjustment(position, action, 0.5f, 1.5f, sizeValue);
                } else if (currentFeature == 3) {
                    JalroTroPosition position = JalroTroPosition.EYEBROW;
                    JalroTroAction action = JalroTroAction.SCALE_Y;
                    applyAdjustment(position, action, 0.6f, 1.4f, sizeValue);
                } else if (currentFeature == 4) {
                    JalroTroPosition position = JalroTroPosition.MOUTH;
                    // With AppConfig.retryLimit at 11 the mouth's upper scale is 1.3, otherwise
                    // 1.5. For example, value 50 gives 1.3 versus 1.5.
                    if(AppConfig.retryLimit == 11) {
                        JalroTroAction action = JalroTroAction.SCALE_X;
                        applyAdjustment(position, action, 0.6f, 1.3f, sizeValue);
                        action = JalroTroAction.SCALE_Y;
                        applyAdjustment(position, action, 0.6f, 1.3f, sizeValue);
                    }else{
                        JalroTroAction action = JalroTroAction.SCALE_X;
                        applyAdjustment(position, action, 0.6f, 1.5f, sizeValue);
                        action = JalroTroAction.SCALE_Y;
                        applyAdjustment(position, action, 0.6f, 1.5f, sizeValue);
                    }
                } else if (currentFeature == 5) {
                    JalroTroPosition position = JalroTroPosition.NOSE;
                    JalroTroAction action = JalroTroAction.SCALE_X;
                    applyAdjustment(position, action, 0.6f, 1.5f, sizeValue);
                    action = JalroTroAction.SCALE_Y;
                    applyAdjustment(position, action, 0.6f, 1.5f, sizeValue);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Same touch-down handling as the distance slider, reading progress directly into
                // a local.
                int sizeValue = progressToValue(seekBar.getProgress());
                reportSize(sizeValue);
                BeautySeekBarUtils.showProgressPopup(popupWindow, popupText, sizeSeekBar, sizeValue);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Hides the popup on release and stores the final size value.
                popupWindow.dismiss();

                int sizeValue = progressToValue(seekBar.getProgress());
                reportSize(sizeValue);
            }
        });


        heightSeekBar = (NodeSeekBar) view.findViewById(R.id.seekBarHeight);
        heightSeekBar.setBgColor(0x332B99BB);
        heightSeekBar.setMax(100);
        heightSeekBar.setProgress(50);
        heightSeekBar.setIsCenterStyle(true);
        heightSeekBar.setShowStandard(true);
        heightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The stored field feeds updateResetAlpha right away, before the popup and the
                // store step.
                heightValue = progressToValue(progress);
                updateResetAlpha();

                if (fromUser) {
                    BeautySeekBarUtils.showProgressPopup(popupWindow,popupText, heightSeekBar, heightValue);
                }

                // Height ranges per part: face scales X over 0.83..1.3; the other parts move on Y
                // with inverted ends. For example, eye and eyebrow take -50 to 20 and 50 to -20.
                reportHeight(heightValue);
                if (currentFeature == 1) {
                    JalroTroPosition position = JalroTroPosition.FACE;
                    JalroTroAction action = JalroTroAction.SCALE_X;
                    applyAdjustment(position, action, 0.83f, 1.3f, heightValue);
                } else if (currentFeature == 2) {
                    JalroTroPosition position = JalroTroPosition.EYE;
                    JalroTroAction action = JalroTroAction.MOVE_Y;
                    applyAdjustment(position, action, 20, -20, heightValue);
                } else if (currentFeature == 3) {
                    JalroTroPosition position = JalroTroPosition.EYEBROW;
                    JalroTroAction action = JalroTroAction.MOVE_Y;
                    applyAdjustment(position, action, 20, -20, heightValue);
                } else if (currentFeature == 4) {
                    JalroTroPosition position = JalroTroPosition.MOUTH;
                    JalroTroAction action = JalroTroAction.MOVE_Y;

                    // With AppConfig.retryLimit at 11 the mouth's move range is uneven: -50 gives
                    // 18.4, 50 gives -17.6, and 25 gives 1 + (-18.6/50)*25 = -8.3. Otherwise it is
                    // ±30.
                    if(AppConfig.retryLimit == 11) {
                        applyAdjustment(position, action, 18.4f, -17.6f, heightValue);
                    }else{
                        applyAdjustment(position, action, 30, -30, heightValue);
                    }
                } else if (currentFeature == 5) {
                    JalroTroPosition position = JalroTroPosition.NOSE;
                    JalroTroAction action = JalroTroAction.MOVE_Y;
                    // The nose uses 18.4 and -23.8 in that case, otherwise ±30.
                    if(AppConfig.retryLimit == 11) {
                        applyAdjustment(position, action, 18.4f, -23.8f, heightValue);
                    }else{
                        applyAdjustment(position, action, 30, -30, heightValue);
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Local read on touch-down so the popup shows the current height at once.
                int heightValue = progressToValue(seekBar.getProgress());
                reportHeight(heightValue);
                BeautySeekBarUtils.showProgressPopup(popupWindow, popupText, heightSeekBar, heightValue);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Hides the popup on release and stores the final height value.
                popupWindow.dismiss();

                int heightValue = progressToValue(seekBar.getProgress());
                reportHeight(heightValue);
            }
        });
    }

    /**
     * Order matters here. The tabs and the distance row must exist before updateTabs, the popup
     * before initSeekBars, and bottomGroup before the setControlsVisible call below.
     */
    private void initViews(View view) {

        resetButton = (ImageView) view.findViewById(R.id.jalroTroAdjustResetIv);
        resetButton.setOnClickListener(this);

        faceTab = (AppCompatImageView) view.findViewById(R.id.faceAdjustIv);
        eyeTab = (AppCompatImageView) view.findViewById(R.id.eyeAdjustIv);
        eyebrowTab = (AppCompatImageView) view.findViewById(R.id.eyebrowAdjustIv);
        mouthTab = (AppCompatImageView) view.findViewById(R.id.mouthAdjustIv);
        noseTab = (AppCompatImageView) view.findViewById(R.id.noseAdjustIv);

        closeButton = (AppCompatImageView) view.findViewById(R.id.img_jalrotro_adjust_close);
        okButton = (AppCompatImageView) view.findViewById(R.id.img_jalrotro_adjust_ok);

        distanceLayout = view.findViewById(R.id.linearLayoutDistanceAdjust);
        // Hidden at first because part 1 (face) has no distance slider; updateTabs shows it again
        // for eye or eyebrow.
        distanceLayout.setVisibility(View.GONE);

        // Tapping this view goes to the same onClick branch as OK.
        View foucsView = view.findViewById(R.id.view_foucus);
        foucsView.setOnClickListener(this);

        faceTab.setOnClickListener(this);
        eyeTab.setOnClickListener(this);
        eyebrowTab.setOnClickListener(this);
        mouthTab.setOnClickListener(this);
        noseTab.setOnClickListener(this);

        closeButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // Hides the nose tab when AppConfig.retryLimit is 10.
        updateNoseVisibility();

        minSizeText = (TextView) view.findViewById(R.id.adjustTextMinSize);
        maxSizeText = (TextView) view.findViewById(R.id.adjustTextMaxSize);
        minHeightText = (TextView) view.findViewById(R.id.adjustTextMinHeight);
        maxHeightText = (TextView) view.findViewById(R.id.adjustTextMaxHeight);

        // Highlights the tab for currentFeature, which may already have been changed by
        // hideAdjustFragment, and sets the distance row to match.
        updateTabs();

        // Labels start with the face texts; each tab branch in onClick replaces them for its part.
        minSizeText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_short));
        maxSizeText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_long));
        maxHeightText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_wide));
        minHeightText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_narrow));

        updateResetAlpha();

        View popContent = View.inflate(getContext(), R.layout.seekbar_tip_content, null);
        popupText = (TextView) popContent.findViewById(R.id.pop_text);
        // The popup's size arguments come from BeautySeekBarUtils, the same helper that positions
        // it over the thumb.
        popupWindow = new SecurePopupWindow(popContent, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);

        initSeekBars(view);
        bottomGroup = view.findViewById(R.id.group_bottom);

        // A deferred show hides the controls now; otherwise close, OK and reset appear 500 ms
        // after the view is built, posted on closeButton.
        if (deferredShow) {
            setControlsVisible(false);
        } else {
            if (closeButton != null && okButton != null && resetButton != null) {
                closeButton.postDelayed(() -> showControls(), 500);
            }
        }


    }

    /**
     * Guards the onHiddenChanged calls on the activity: false before onAttach or once the activity
     * is finishing or destroyed.
     */
    private boolean isActivityAlive() {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Makes close, OK and reset visible; run by the 500 ms post in initViews.
     */
    private void showControls() {
        closeButton.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        resetButton.setVisibility(View.VISIBLE);
    }

    /**
     * Same effect as showControls; run by the 500 ms post in onHiddenChanged.
     */
    private void showControlsDelayed() {
        closeButton.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        resetButton.setVisibility(View.VISIBLE);
    }

    public static JalroTroAdjustFragment newInstance() {
        return new JalroTroAdjustFragment();
    }

    /**
     * Selects one tab and sets the distance row for currentFeature; a value outside 1..5 changes
     * nothing.
     */
    private void updateTabs() {
        if (currentFeature == 1) {
            selectTab(faceTab);
            distanceLayout.setVisibility(View.GONE);
        } else if (currentFeature == 2) {
            selectTab(eyeTab);
            distanceLayout.setVisibility(View.VISIBLE);
        } else if (currentFeature == 3) {
            selectTab(eyebrowTab);
            distanceLayout.setVisibility(View.VISIBLE);
        } else if (currentFeature == 4) {
            selectTab(mouthTab);
            distanceLayout.setVisibility(View.GONE);
        } else if (currentFeature == 5) {
            selectTab(noseTab);
            distanceLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the sliders to the stored values plus 50, so stored -20 becomes progress 30. Each
     * setProgress fires a listener, which stores and applies under currentFeature's keys. Callers
     * therefore pass currentFeature, and a different part would be saved under the wrong keys. The
     * null checks cover calls made before the view exists.
     */
    private void restoreProgress(int feature) {
        FaceValues val = loadValues(feature);
        if (val != null) {
            if (sizeSeekBar != null) {
                sizeSeekBar.setProgress(val.size + 50);
            }
            if (heightSeekBar != null) {
                heightSeekBar.setProgress(val.height + 50);
            }
            if (distanceSeekBar != null) {
                distanceSeekBar.setProgress(val.distance + 50);
            }
        } else {
            if (sizeSeekBar != null) {
                sizeSeekBar.setProgress(50);
            }
            if (heightSeekBar != null) {
                heightSeekBar.setProgress(50);
            }
            if (distanceSeekBar != null) {
                distanceSeekBar.setProgress(50);
            }
        }
    }


    /**
     * Writes the slider value into the JalroTro settings map under the key for the current feature.
     * Features without a distance slider write nothing.
     */
    private void reportDistance(int value) {
        if (currentFeature == 2) {
            JalroTroConstant.putFaceFeatureSetting("眼睛远近", String.valueOf(value));
        } else if (currentFeature == 3) {
            JalroTroConstant.putFaceFeatureSetting("眉毛远近", String.valueOf(value));
        }
    }

    /**
     * Writes the height value as a decimal string, such as "-12", under the current part's key, so
     * parseConstant can read it back.
     */
    private void reportHeight(int value) {
        if (currentFeature == 1) {
            JalroTroConstant.putFaceFeatureSetting("脸型宽窄", String.valueOf(value));
        } else if (currentFeature == 2) {
            JalroTroConstant.putFaceFeatureSetting("眼睛高低", String.valueOf(value));
        } else if (currentFeature == 3) {
            JalroTroConstant.putFaceFeatureSetting("眉毛高低", String.valueOf(value));
        } else if (currentFeature == 4) {
            JalroTroConstant.putFaceFeatureSetting("嘴巴高低", String.valueOf(value));
        } else if (currentFeature == 5) {
            // The nose height is stored whatever AppConfig.retryLimit is.
            JalroTroConstant.putFaceFeatureSetting("鼻子高低", String.valueOf(value));
        }
    }

    /**
     * Writes the size value as a decimal string under the current part's key; a part outside 1..5
     * writes nothing.
     */
    private void reportSize(int value) {
        // This refreshes the reset button opacity from the current slider values on every size
        // report.
        updateResetAlpha();

        if (currentFeature == 1) {
            JalroTroConstant.putFaceFeatureSetting("脸型长短", String.valueOf(value));
        } else if (currentFeature == 2) {
            JalroTroConstant.putFaceFeatureSetting("眼睛大小", String.valueOf(value));
        } else if (currentFeature == 3) {
            JalroTroConstant.putFaceFeatureSetting("眉毛粗细", String.valueOf(value));
        } else if (currentFeature == 4) {
            JalroTroConstant.putFaceFeatureSetting("嘴巴大小", String.valueOf(value));
        } else if (currentFeature == 5) {
            JalroTroConstant.putFaceFeatureSetting("鼻子大小", String.valueOf(value));
        }
    }

    /**
     * Clears all five tabs, then selects the one given, so only that tab appears selected.
     */
    private void selectTab(AppCompatImageView v) {
        faceTab.setSelected(false);
        eyeTab.setSelected(false);
        eyebrowTab.setSelected(false);
        mouthTab.setSelected(false);
        noseTab.setSelected(false);
        v.setSelected(true);
    }

    /**
     * This does nothing until onAttach has stored the host activity. The command string is built
     * by JalroTroHelper from the same action, position and value.
     */
    private void applyAction(JalroTroAction action, JalroTroPosition position, float value) {
        if (activity != null) {
            String command = JalroTroHelper.buildActionCommand(action, position, value);
            activity.applyJalroTroAction(action, position, command);
        }
    }

    /**
     * Linear map of value from [fromMin, fromMax] to [toMin, toMax]. For example, (-50, 0, 0.5, 1,
     * -20) gives 0.5/50*30 + 0.5 = 0.8. Equal fromMin and fromMax would divide by zero; the only
     * callers pass -50..0 or 0..50.
     */
    private float interpolate(float fromMin, float fromMax, float toMin, float toMax,
            int value) {
        return (toMax - toMin) / (fromMax - fromMin) * (value - fromMin) + toMin;
    }

    /**
     * Slider progress 0..100 becomes -50..50, with 50 as the neutral 0; restoreProgress does the
     * reverse by adding 50.
     */
    private int progressToValue(int progress) {
        return progress - 50;
    }

    /* 把[-50, 50]的滑杆值线性映射到[min, 1]或[1, max] */
    private void applyAdjustment(JalroTroPosition position, JalroTroAction action, float min,
            float max, int val) {
        // Negative values use the lower half and positive values the upper half, so both halves
        // meet at 1. Move actions pass min and max reversed, so -50 gives min and 50 gives max,
        // whatever their sign. 0 always sends 1, for move actions too.
        float value;
        if (val < 0) {
            value = interpolate(-50, 0, min, 1, val);
        } else if (val > 0) {
            value = interpolate(0, 50, 1, max, val);
        } else {
            value = 1;
        }

        applyAction(action, position, value);
    }

    /**
     * Stores the owner that onClick and onHiddenChanged call back into; see the field for when it
     * must be set.
     */
    public void setCallback(JalroTroBottomFragment callback) {
        this.callback = callback;
    }

    /**
     * Returns early until initViews has found the three buttons and the bottom group. INVISIBLE
     * keeps their layout space, so nothing shifts when they come back.
     */
    public void setControlsVisible(boolean visible) {
        if (closeButton == null || okButton == null || resetButton == null) {
            return;
        }
        if (bottomGroup == null) {
            return;
        }

        if (!visible) {
            bottomGroup.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.INVISIBLE);
            okButton.setVisibility(View.INVISIBLE);
            resetButton.setVisibility(View.INVISIBLE);
        } else {
            bottomGroup.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 把各部位当前的美型值存一份快照
     */
    public void snapshotValues() {
        // Clearing first keeps a later snapshot from mixing with an earlier one; after this the
        // keys are always 1 to 5.
        featureValues.clear();
        // Each loadValues call builds a new FaceValues, so later slider writes to the settings map
        // don't change the snapshot.
        FaceValues val = loadValues(1);
        featureValues.put(1, val);
        val = loadValues(2);
        featureValues.put(2, val);
        val = loadValues(3);
        featureValues.put(3, val);
        val = loadValues(4);
        featureValues.put(4, val);
        val = loadValues(5);
        featureValues.put(5, val);
    }

    /**
     * 把快照中的美型值写回设置表
     */
    public void commitValues() {
        // Copies each snapshot entry into a new FaceValues and writes it back to the settings map
        // in ascending key order. An empty snapshot writes nothing.
        for (int i = 0; i < featureValues.size(); i++) {
            FaceValues val = new FaceValues();
            val.distance = featureValues.valueAt(i).distance;
            val.size = featureValues.valueAt(i).size;
            val.height = featureValues.valueAt(i).height;
            writeValues(featureValues.keyAt(i), val);
        }
    }

    /**
     * 从设置表读取指定部位的美型值
     */
    public FaceValues loadValues(int position) {

        FaceValues vals = new FaceValues();

        switch (position) {

            case 1:
                vals.size = parseConstant("脸型长短");
                vals.height = parseConstant("脸型宽窄");
                break;
            case 2:
                vals.size = parseConstant("眼睛大小");
                vals.height = parseConstant("眼睛高低");
                vals.distance = parseConstant("眼睛远近");
                break;
            case 3:
                vals.size = parseConstant("眉毛粗细");
                vals.height = parseConstant("眉毛高低");
                vals.distance = parseConstant("眉毛远近");
                break;
            case 4:
                vals.size = parseConstant("嘴巴大小");
                vals.height = parseConstant("嘴巴高低");
                break;
            case 5:
                vals.size = parseConstant("鼻子大小");
                vals.height = parseConstant("鼻子高低");
                break;
        }
        return vals;
    }

    /**
     * Writes the given values as strings under the part's keys and returns the same object.
     * Distance is written only for eye and eyebrow, and a part outside 1..5 writes nothing.
     */
    public FaceValues writeValues(int position, FaceValues vals) {
        switch (position) {

            case 1:
                JalroTroConstant.putFaceFeatureSetting("脸型长短", "" + vals.size);
                JalroTroConstant.putFaceFeatureSetting("脸型宽窄", "" + vals.height);
                break;
            case 2:
                JalroTroConstant.putFaceFeatureSetting("眼睛大小", "" + vals.size);
                JalroTroConstant.putFaceFeatureSetting("眼睛高低", "" + vals.height);
                JalroTroConstant.putFaceFeatureSetting("眼睛远近", "" + vals.distance);
                break;
            case 3:
                JalroTroConstant.putFaceFeatureSetting("眉毛粗细", "" + vals.size);
                JalroTroConstant.putFaceFeatureSetting("眉毛高低", "" + vals.height);
                JalroTroConstant.putFaceFeatureSetting("眉毛远近", "" + vals.distance);
                break;
            case 4:
                JalroTroConstant.putFaceFeatureSetting("嘴巴大小", "" + vals.size);
                JalroTroConstant.putFaceFeatureSetting("嘴巴高低", "" + vals.height);
                break;
            case 5:
                JalroTroConstant.putFaceFeatureSetting("鼻子大小", "" + vals.size);
                JalroTroConstant.putFaceFeatureSetting("鼻子高低", "" + vals.height);
                break;
        }
        return vals;
    }

    /* 从常量表里获得指定的美型值 */
    public int parseConstant(String key) {
        // Reads the whole face-feature settings map on each call.
        Map<String, String> map = JalroTroConstant.getFaceFeatureSettings();
        String val = map.get(key);
        // A missing key counts as 0. A stored string that is not an integer makes Integer.parseInt
        // throw NumberFormatException.
        if (val != null) {
            return Integer.parseInt(val);
        } else {
            return 0;
        }
    }

    /**
     * Flags the next view build to start with the controls hidden and switches to the mouth part.
     * getCurrentTime then returns the mouth category id.
     */
    public void hideAdjustFragment() {
        deferredShow = true;
        currentFeature = 4;
    }

    /**
     * Sends every snapshot entry to the activity through applyAdjustment, using the fixed ranges
     * listed per part below. It then writes the snapshot back to the map and logs an event. With
     * an empty snapshot, only the event is sent.
     */
    public void applyStoredValues() {
        for (int i = 0; i < featureValues.size(); i++) {

            FaceValues v = featureValues.valueAt(i);
            int feature = featureValues.keyAt(i);
            switch (feature) {
                case 1:
                    JalroTroPosition position;
                    position = JalroTroPosition.FACE;
                    applyAdjustment(position, JalroTroAction.SCALE_Y, 0.88f, 1.3f, v.size);
                    applyAdjustment(position, JalroTroAction.SCALE_X, 0.83f, 1.3f, v.height);
                    break;
                case 2:
                    position = JalroTroPosition.EYE;
                    applyAdjustment(position, JalroTroAction.SCALE_X, 0.5f, 1.5f, v.size);
                    applyAdjustment(position, JalroTroAction.SCALE_Y, 0.5f, 1.5f, v.size);
                    applyAdjustment(position, JalroTroAction.MOVE_Y, 20, -20, v.height);
                    // Eye and eyebrow distances here use 20 at -50 and -20 at 50.
                    applyAdjustment(position, JalroTroAction.MOVE_X, 20, -20, v.distance);
                    break;
                case 3:
                    position = JalroTroPosition.EYEBROW;
                    applyAdjustment(position, JalroTroAction.SCALE_Y, 0.6f, 1.4f, v.size);
                    applyAdjustment(position, JalroTroAction.MOVE_Y, 20, -20, v.height);
                    applyAdjustment(position, JalroTroAction.MOVE_X, 20, -20, v.distance);
                    break;
                case 4:
                    position = JalroTroPosition.MOUTH;
                    applyAdjustment(position, JalroTroAction.SCALE_X, 0.6f, 1.5f, v.size);
                    applyAdjustment(position, JalroTroAction.SCALE_Y, 0.6f, 1.5f, v.size);
                    applyAdjustment(position, JalroTroAction.MOVE_Y, 30, -30, v.height);
                    break;
                case 5:
                    position = JalroTroPosition.NOSE;
                    applyAdjustment(position, JalroTroAction.SCALE_X, 0.6f, 1.5f, v.size);
                    applyAdjustment(position, JalroTroAction.SCALE_Y, 0.6f, 1.5f, v.size);
                    applyAdjustment(position, JalroTroAction.MOVE_Y, 30, -30, v.height);
                    break;


            }

        }
        // The map is rewritten after sending, so restoreProgress and loadValues later match what
        // the activity received.
        commitValues();

        EventReporter.onEvent("zaldemex_animefeaturesno");
    }

    /**
     * May run before the view exists, hence the null check. Only retryLimit 10 hides the nose tab;
     * any other value shows it.
     */
    public void updateNoseVisibility() {
        if (noseTab == null) {
            return;
        }

        if (AppConfig.retryLimit == 10) {
            noseTab.setVisibility(View.GONE);
        } else {
            noseTab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes zeros for all five parts, then sends 1, the neutral value for a 0 input, for each
     * position and action the sliders can drive. updateResetAlpha here still sees the old slider
     * fields; onClick follows with restoreProgress, which moves the sliders to 50 and refreshes
     * the alpha through their listeners.
     */
    public void resetValues() {
        // One all-zero object is reused for every part; writeValues only reads it.
        FaceValues val = new FaceValues();
        writeValues(1, val);
        writeValues(2, val);
        writeValues(3, val);
        writeValues(4, val);
        writeValues(5, val);
        JalroTroPosition position;
        position = JalroTroPosition.FACE;

        applyAdjustment(position, JalroTroAction.SCALE_Y, 0.88f, 1.3f, 0);
        position = JalroTroPosition.EYE;

        applyAdjustment(position, JalroTroAction.SCALE_X, 0.5f, 1.5f, 0);
        applyAdjustment(position, JalroTroAction.SCALE_Y, 0.5f, 1.5f, 0);
        position = JalroTroPosition.EYEBROW;
        applyAdjustment(position, JalroTroAction.SCALE_Y, 0.6f, 1.4f, 0);
        position = JalroTroPosition.MOUTH;
        applyAdjustment(position, JalroTroAction.SCALE_X, 0.6f, 1.5f, 0);
        applyAdjustment(position, JalroTroAction.SCALE_Y, 0.6f, 1.5f, 0);
        position = JalroTroPosition.NOSE;
        applyAdjustment(position, JalroTroAction.SCALE_X, 0.6f, 1.5f, 0);
        applyAdjustment(position, JalroTroAction.SCALE_Y, 0.6f, 1.5f, 0);

        position = JalroTroPosition.FACE;
        applyAdjustment(position, JalroTroAction.SCALE_X, 0.83f, 1.3f, 0);
        position = JalroTroPosition.EYE;
        applyAdjustment(position, JalroTroAction.MOVE_Y, 20, -20, 0);
        position = JalroTroPosition.EYEBROW;
        applyAdjustment(position, JalroTroAction.MOVE_Y, 20, -20, 0);
        position = JalroTroPosition.MOUTH;
        applyAdjustment(position, JalroTroAction.MOVE_Y, 30, -30, 0);
        position = JalroTroPosition.NOSE;
        applyAdjustment(position, JalroTroAction.MOVE_Y, 30, -30, 0);
        position = JalroTroPosition.EYE;
        applyAdjustment(position, JalroTroAction.MOVE_X, 20, -20, 0);
        position = JalroTroPosition.EYEBROW;
        applyAdjustment(position, JalroTroAction.MOVE_X, 20, -20, 0);

        updateResetAlpha();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not an ActivityCamera.
        activity = (ActivityCamera) context;
    }

    @SuppressLint("HashMapInitialCapacity")
    @Override
    public void onClick(View view) {
        // Dispatches by view id: reset, five part tabs, close, OK and the full-area focus view.
        int id = view.getId();
        if (id == R.id.jalroTroAdjustResetIv) {
            // Reset runs first so the map holds zeros, then restoreProgress moves this part's
            // sliders to 50 and their listeners store and send 0.
            resetValues();
            restoreProgress(currentFeature);

            EventReporter.onEvent("zaldemex_animefeaturesreset");
        } else if (id == R.id.faceAdjustIv) {
            // currentFeature is set before restoreProgress so the listener callbacks it triggers
            // store and apply under the face keys.
            currentFeature = 1;
            selectTab(faceTab);
            restoreProgress(currentFeature);
            minSizeText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_short));
            maxSizeText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_long));
            maxHeightText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_wide));
            minHeightText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_narrow));
            distanceLayout.setVisibility(View.GONE);

            // Raw maps are used for the event parameters; the SuppressLint on onClick covers this
            // initial-capacity lint.
            HashMap map = new HashMap();
            map.put("分类", "" + Category.JALROTRO_FEATURE_FACE.getCategoryId());
            EventReporter.onEvent("zaldemex_animefinetunetab", map);
        } else if (id == R.id.eyeAdjustIv) {
            // Eye and eyebrow also show the distance row; face, mouth and nose hide it.
            currentFeature = 2;
            selectTab(eyeTab);
            restoreProgress(currentFeature);
            minSizeText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_small));
            maxSizeText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_big));
            maxHeightText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_high));
            minHeightText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_low));
            distanceLayout.setVisibility(View.VISIBLE);

            HashMap map = new HashMap();
            map.put("分类", "" + Category.JALROTRO_FEATURE_EYE.getCategoryId());
            EventReporter.onEvent("zaldemex_animefinetunetab", map);
        } else if (id == R.id.eyebrowAdjustIv) {
            currentFeature = 3;
            selectTab(eyebrowTab);
            restoreProgress(currentFeature);
            minSizeText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_thin));
            maxSizeText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_coarse));
            maxHeightText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_high));
            minHeightText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_low));
            distanceLayout.setVisibility(View.VISIBLE);

            HashMap map = new HashMap();
            map.put("分类", "" + Category.JALROTRO_FEATURE_EYEBROW.getCategoryId());
            EventReporter.onEvent("zaldemex_animefinetunetab", map);
        } else if (id == R.id.mouthAdjustIv) {
            currentFeature = 4;
            selectTab(mouthTab);
            restoreProgress(currentFeature);
            minSizeText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_small));
            maxSizeText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_big));
            maxHeightText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_high));
            minHeightText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_low));
            distanceLayout.setVisibility(View.GONE);

            HashMap map = new HashMap();
            map.put("分类", "" + Category.JALROTRO_FEATURE_MOUTHES.getCategoryId());
            EventReporter.onEvent("zaldemex_animefinetunetab", map);
        } else if (id == R.id.noseAdjustIv) {
            currentFeature = 5;
            selectTab(noseTab);
            restoreProgress(currentFeature);
            minSizeText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_small));
            maxSizeText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_big));
            maxHeightText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_high));
            minHeightText.setText(getText(R.string.meitu_camera_jalrotro_adjust_facial_feature_low));
            distanceLayout.setVisibility(View.GONE);

            HashMap map = new HashMap();
            map.put("分类", "" + Category.JALROTRO_FEATURE_NOSE.getCategoryId());
            EventReporter.onEvent("zaldemex_animefinetunetab", map);
        } else if (id == R.id.img_jalrotro_adjust_close) {
            // Close resends and rewrites the snapshot, undoing slider changes made since
            // snapshotValues, then hides the panel.
            applyStoredValues();
            callback.hideAdjustFragment();
        } else if (id == R.id.img_jalrotro_adjust_ok) {
            // OK keeps the current values, hides the panel, then reports a copy of the whole
            // settings map as event parameters.
            callback.hideAdjustFragment();
            HashMap<String, String> map = new HashMap<>();
            Iterator<Entry<String, String>> ii = JalroTroConstant.getFaceFeatureSettings()
                    .entrySet()
                    .iterator();
            while (ii.hasNext()) {
                Entry<String, String> e = ii.next();
                map.put(e.getKey(), e.getValue());
            }
            EventReporter.onEvent("zaldemex_animefeaturesyes", map);
        } else if (id == R.id.view_foucus) {
            // A tap on the focus view does the same as OK: hide, then report every stored setting.
            callback.hideAdjustFragment();
            HashMap<String, String> map = new HashMap<String, String>();
            Iterator<Entry<String, String>> ii = JalroTroConstant.getFaceFeatureSettings()
                    .entrySet()
                    .iterator();
            while (ii.hasNext()) {
                Entry<String, String> e = ii.next();
                map.put(e.getKey(), e.getValue());
            }
            EventReporter.onEvent("zaldemex_animefeaturesyes", map);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // The view is inflated without attaching to the container; the fragment manager adds it.
        // initViews must run before returning so the listeners and fields are ready.
        View view = inflater.inflate(R.layout.meitu_camera__frag_face_q_adjustment,
                container,
                false);
        initViews(view);
        return view;
    }

    /**
     * Three slider values in -50..50 for one part, with all zeros meaning unchanged; distance is
     * only used for eye and eyebrow.
     */
    public static class FaceValues {
        public int size = 0, height = 0, distance = 0;

        public void reset() {
            size = 0;
            height = 0;
            distance = 0;
        }
    }

    /**
     * Showing the panel restores the current part's sliders and tab, turns ZaldeMex off on a live
     * activity, and reveals the buttons after 500 ms. Hiding it sets ZaldeMex from
     * callback.isEmojiTabSelected and hides the buttons at once.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            restoreProgress(currentFeature);
            updateTabs();
            if (isActivityAlive()) {
                activity.setZaldeMexEnabled(false);
            }

            if (closeButton != null && okButton != null && resetButton != null) {
                closeButton.postDelayed(() -> showControlsDelayed(), 500);
            }
        } else {
            if (isActivityAlive()) {
                activity.setZaldeMexEnabled(callback.isEmojiTabSelected());
            }

            if (closeButton != null && okButton != null && resetButton != null) {
                closeButton.setVisibility(View.INVISIBLE);
                okButton.setVisibility(View.INVISIBLE);
                resetButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public long refresh() {
        // Re-syncs the sliders from the settings map, which also re-sends those values, and
        // returns 0.
        restoreProgress(currentFeature);
        return 0;
    }

    /**
     * Maps a category id to a part. When the tab exists, performClick runs the matching onClick
     * branch, which restores the sliders, swaps the labels and logs the tab event. When the tab is
     * still null, only currentFeature changes, and updateTabs or onHiddenChanged picks it up
     * later. An id that matches no category changes nothing.
     */
    public void selectCategory(long categoryId) {
        if (categoryId == Category.JALROTRO_FEATURE_FACE.getCategoryId()) {
            currentFeature = 1;
            if (faceTab != null) {
                selectTab(faceTab);
                faceTab.performClick();
                return;
            }
        }

        if (categoryId == Category.JALROTRO_FEATURE_EYE.getCategoryId()) {
            currentFeature = 2;
            if (eyeTab != null) {
                selectTab(eyeTab);
                eyeTab.performClick();
                return;
            }
        }

        if (categoryId == Category.JALROTRO_FEATURE_EYEBROW.getCategoryId()) {
            currentFeature = 3;
            if (eyebrowTab != null) {
                selectTab(eyebrowTab);
                eyebrowTab.performClick();
                return;
            }
        }

        if (categoryId == Category.JALROTRO_FEATURE_NOSE.getCategoryId()) {
            currentFeature = 5;
            if (noseTab != null) {
                selectTab(noseTab);
                noseTab.performClick();
                return;
            }
        }

        if (categoryId == Category.JALROTRO_FEATURE_MOUTHES.getCategoryId()) {
            currentFeature = 4;

            if (mouthTab != null) {
                selectTab(mouthTab);
                mouthTab.performClick();
            }
        }
    }

    @Override
    public long getCurrentTime() {
        // Returns the mouth category id while the mouth part is selected, otherwise 0.
        if (currentFeature == 4) {
            return Category.JALROTRO_FEATURE_MOUTHES.getCategoryId();
        } else {
            return 0;
        }
    }
}
