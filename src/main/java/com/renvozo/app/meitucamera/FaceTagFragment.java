/*
 * Draws an overlay above the camera preview: a box and a short text tag for each detected face, an
 * optional grid, and a level indicator driven by a motion sensor. updateFaceTags receives a face
 * list on each call. It keeps the tag views it has created keyed by cluster id, creates and
 * reports tags for new faces, repositions known ones and removes views for clusters that are gone.
 * layoutFaceTag turns each face rectangle into ConstraintSet margins for the rotation set by
 * setOrientation, using the preview size computed in onCreate. The grid and level views are bound
 * in onViewCreated, and the sensor is unregistered in onDestroyView.
 */
package com.renvozo.app.meitucamera;

import android.content.Context;
import android.graphics.RectF;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentActivity;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.bean.FaceRect;
import com.renvozo.app.meitucamera.widget.CustomGridView;
import com.renvozo.app.meitucamera.widget.LevelAdjustmentView;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.library.analytics.EventType;
import com.renvozo.util.ShakeDetector;
import com.renvozo.util.ViewAnimUtils;
import com.renvozo.webview.utils.UIHelper;

import anim.EmojiPagerAdapter;
import animation.ViewAnimationUtils;

import display.DensityUtils;

import app.camera.settings.CameraSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import static java.lang.Math.abs;

public class FaceTagFragment extends BaseCameraFragment {
    private ActivityCamera activity;
    private int previewWidth;
    private int previewHeight;
    private ConstraintLayout contentRoot;
    /**
     * Created in initLevelAdjustView and unregistered in onDestroyView.
     */
    private ShakeDetector tiltSensor;
    /**
     * Offset reached at the tilt limit: a tilt equal to tiltLimit maps to an offset of levelScale.
     */
    private final int levelScale = 100;
    /**
     * Largest absolute pitch or roll for which the level view stays shown.
     */
    private final int tiltLimit = 15;
    private LevelAdjustmentView levelView;
    private CustomGridView gridView;
    /**
     * Kept so refreshGridView can restore the grid when the view is created again.
     */
    private boolean gridVisible;

    /**
     * Set through enableFaceTracking and disableFaceTracking; in this file it only gates the level
     * view.
     */
    private boolean faceTrackingEnabled;
    /**
     * These views persist across calls, keyed by cluster id; updateFaceTags prunes those whose
     * cluster is missing.
     */
    private HashMap<Integer, ImageView> tipImageViews = new HashMap<>();//可显示标签
    private HashMap<Integer, TextView> tipTextViews = new HashMap<>();//可显示标签
    /**
     * Rebuilt on each updateFaceTags call with only the clusters in that list; used to decide
     * which persistent views survive.
     */
    private HashMap<Integer, ImageView> tagImageViews = new HashMap<>();//人脸标签
    private HashMap<Integer, TextView> tagTextViews = new HashMap<>();//人脸标签
    /**
     * Rotation applied to the text tags and used by the placement math; set by setOrientation.
     */
    private int rotationDegrees = 0;
    private final EmojiPagerAdapter pagerAdapter = new EmojiPagerAdapter();

    private List<FaceRect> faces = new ArrayList<>();

    public static FaceTagFragment newInstance() {
        return new FaceTagFragment();
    }

    /**
     * 清空界面标签
     */
    public void clearFaceTags() {
        // Only the tip maps are cleared here, because the tag maps are rebuilt on the next update.
        // Before onViewCreated this does nothing.
        if (contentRoot != null) {
            contentRoot.removeAllViews();
            contentRoot.setVisibility(View.GONE);
            tipImageViews.clear();
            tipTextViews.clear();
        }

    }

    /**
     * 隐藏layout布局的网格
     */
    public void hideGrid() {
        gridVisible = false;
        // Before onViewCreated gridView is null, and the flag alone carries the choice.
        if (gridView != null
                && gridView.getVisibility() == View.VISIBLE) {
            gridView.setVisibility(View.GONE);
        }
    }

    public void disableFaceTracking() {
        faceTrackingEnabled = false;
    }

    protected int dpToPx(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 50 dp at density 2.75 is 137.5, and adding 0.5 gives 138.
        return (int) (dp * density + 0.5f);
    }

    /**
     * 更新预览size
     */
    public void updatePreviewSize() {
        previewWidth = DensityUtils.getScreenWidth();
        previewHeight = DensityUtils.getScreenHeight();
        // Exact float match. 1.3333334f makes the height width*4/3, so a width of 1080 gives 1440.
        // 1.0 makes it square. Any other ratio keeps the full screen height.
        float ratio = CameraSettings.ratioConfig.getFloat();
        if (ratio == 1.3333334f) {
            previewHeight = (int) (previewWidth * ratio);
        } else if (ratio == 1.0f) {
            previewHeight = (int) (previewWidth * 1.0f);
        }
    }

    /**
     * 显示标签与布局
     */
    public void showContentRoot() {
        if (contentRoot != null) {
            contentRoot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示标签，随后淡出隐藏
     */
    private void showTagThenHide(final ImageView imageView, final TextView textView) {
        // Tags are created INVISIBLE and only become visible here.
        imageView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);

        // When each fade ends its view goes GONE. The view stays in the maps, so later updates
        // still reposition it without showing it again.
        ViewAnimationUtils.playAnimation(imageView, R.anim.fade_out_fill_after, 1, new ViewAnimationUtils.AnimationEndListener() {
            @Override
            public void onAnimationStart() {
            }

            @Override
            public void onAnimationEnd() {
                imageView.setVisibility(View.GONE);
            }
        }, new EmojiPagerAdapter(), new Handler(), 3500);
        ViewAnimationUtils.playAnimation(textView, R.anim.fade_out_fill_after, 1, new ViewAnimationUtils.AnimationEndListener() {
            @Override
            public void onAnimationStart() {
            }

            @Override
            public void onAnimationEnd() {
                textView.setVisibility(View.GONE);
            }
        }, new EmojiPagerAdapter(), new Handler(), 3500);
    }

    /**
     * 显示网格
     */
    public void showGrid() {
        gridVisible = true;
        if (gridView != null
                && gridView.getVisibility() == View.GONE) {
            gridView.setVisibility(View.VISIBLE);
        }
    }

    public void enableFaceTracking() {
        faceTrackingEnabled = true;
    }

    /**
     * 更新界面标签
     *
     * @param faceRectList
     */
    public void updateFaceTags(List<FaceRect> faceRectList) {
        // The tag maps are rebuilt for this list, while the tip maps keep every view created so
        // far.
        tagImageViews.clear();
        tagTextViews.clear();
        // faceRectList must not be null, since addAll reads it.
        faces.clear();
        faces.addAll(faceRectList);
        // With no faces, every tag view and map entry is dropped, but contentRoot keeps its
        // visibility.
        if (faces == null || faces.size() == 0) {
            tipTextViews.clear();
            tipImageViews.clear();
            contentRoot.removeAllViews();
            return;
        }
        // While hidden, nothing is created or pruned, and the tag maps stay empty until a visible
        // update.
        if (contentRoot.getVisibility() == View.GONE) { //如果显示标签时layout被隐藏 直接返回
            return;
        }

        final FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        for (int i = 0; i < faces.size(); i++) {
            FaceRect rect = faces.get(i);
            RectF rectF = rect.getRectF();
            FaceUtil.MTGender gender = faces.get(i).getGender();
            // Views made by an earlier call for the same cluster are carried into this call's
            // maps.
            ImageView tmpFaceImageView = tipImageViews.get(rect.getClusterID());
            if (tmpFaceImageView != null) {
                tagImageViews.put(rect.getClusterID(), tmpFaceImageView);
            }

            TextView tmpFaceTextView = tipTextViews.get(rect.getClusterID());
            if (tmpFaceTextView != null) {
                tagTextViews.put(rect.getClusterID(), tmpFaceTextView);
            }

            // A face that was already shown is only repositioned; layoutFaceTag does nothing if
            // either view is missing.
            if (!rect.isNeedShow()) { //之前显示过的tag不再重绘
                layoutFaceTag(tmpFaceImageView, tmpFaceTextView, gender, rectF);
                continue;
            }
            // A face marked for showing that already has both views is left as it is.
            if (tmpFaceImageView == null || tmpFaceTextView == null) { //如果人脸标签不存在，直接创建，并layout
                ImageView faceImageView = new ImageView(activity);
                // Generated ids are needed because ConstraintSet addresses children by id.
                faceImageView.setId(View.generateViewId());

                TextView tv = new TextView(activity);
                tv.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tv.setId(View.generateViewId());
                tv.setTextSize(11);
                tv.setTextColor(getResources().getColor(R.color.white));
                tv.setText(rect.getTips());
                tv.setGravity(Gravity.CENTER);
                tv.setSingleLine(true);
                int padding = dpToPx(50);
                tv.setPadding(padding, 0, padding, 0);

                // INVISIBLE rather than GONE keeps the views measured, so layoutFaceTag can read
                // the real text width and height on rotated layouts.
                faceImageView.setVisibility(View.INVISIBLE);
                tv.setVisibility(View.INVISIBLE);

                tv.setRotation(rotationDegrees);

                contentRoot.addView(faceImageView);
                contentRoot.addView(tv);
                tagImageViews.put(rect.getClusterID(), faceImageView);
                tagTextViews.put(rect.getClusterID(), tv);

                tipImageViews.put(rect.getClusterID(), faceImageView);
                tipTextViews.put(rect.getClusterID(), tv);
                // The string tags carry the cluster id; the pruning loop below matches persistent
                // views to current ones through them.
                faceImageView.setTag("imageView" + rect.getClusterID());
                tv.setTag("layout" + rect.getClusterID());

                // One analytics event per new tag, with gender, age, title and whether the front
                // or back camera is in use.
                HashMap<String, String> map = new HashMap<>(4);
                map.clear();
                map.put("性别", "" + (rect.getGender() == FaceUtil.MTGender.MALE ? "男" : "女"));
                map.put("年龄", "" + (rect.getAge()));
                map.put("称谓", rect.getTips());
                map.put("分类", CameraSettings.shutterModeSetting.getValue() == CameraInfo.CAMERA_FACING_FRONT ? "前置" : "后置");
                EventReporter.onEvent("camera_facetagshow", map, EventType.AUTO);
                layoutFaceTag(faceImageView, tv, gender, rectF);//设置控件的位置
                // Shown one second after being laid out, then faded out by showTagThenHide.
                tv.postDelayed(() -> showTagThenHide(faceImageView, tv), 1000);
            }
        }
        // Removes the views of clusters absent from this call. For example, with tip keys 3 and 7
        // and only cluster 3 present, the scan for key 7 ends with index equal to the tag map size
        // of 1, so its views and entries are removed. iterator.remove is used because the map is
        // being iterated.
        for (Iterator<Integer> iterator = tipImageViews.keySet().iterator(); iterator.hasNext(); ) {
            Integer integer = iterator.next();
            int index = 0;
            for (Integer integerFace : tagImageViews.keySet()) {
                if (tipImageViews.get(integer).getTag().equals(tagImageViews.get(integerFace).getTag())) {
                    break;
                }
                index++;
            }
            if (index == tagImageViews.size()) {
                // 可显示标签没有人脸标签时，移除这些控件
                contentRoot.removeView(tipImageViews.get(integer));
                contentRoot.removeView(tipTextViews.get(integer));
                tipTextViews.remove(integer);
                iterator.remove();
            }
        }
    }

    public void setOrientation(int orientation) {
        // Four codes map to 0, 180, 90 and 270 degrees; any other value keeps the last rotation.
        if (orientation == 256) {
            rotationDegrees = 0;
        } else if (orientation == 259) {
            rotationDegrees = 180;
        } else if (orientation == 257) {
            rotationDegrees = 90;
        } else if (orientation == 258) {
            rotationDegrees = 270;
        }
    }

    /**
     * 标签位置设置
     *
     * @param ivFace  头像显示控件
     * @param tvTip   标签显示控件
     * @param gender  性别
     * @param rectF   人脸位置属性值
     */
    public void layoutFaceTag(ImageView ivFace, TextView tvTip, FaceUtil.MTGender gender, RectF rectF) {
        if (ivFace != null && tvTip != null) {
            // No position can be computed until the preview size is known.
            if (previewWidth == 0 || previewHeight == 0) {
                return;
            }
            if (tvTip.getRotation() != rotationDegrees) {
                tvTip.setRotation(rotationDegrees);
            }

            if (gender == FaceUtil.MTGender.MALE) {
                ivFace.setBackgroundResource(R.drawable.meitu_beauty__bg_choose_face_male);
                tvTip.setBackgroundResource(R.drawable.meitu_beauty__bg_tip_face_male);
            } else {
                ivFace.setBackgroundResource(R.drawable.meitu_beauty__bg_choose_face_female);
                tvTip.setBackgroundResource(R.drawable.meitu_beauty__bg_tip_face_female);
            }
            ivFace.setScaleType(ImageView.ScaleType.FIT_XY);

            // Cloning keeps the constraints of every other child. A target id of 0 is
            // ConstraintSet.PARENT_ID, the parent.
            ConstraintSet set = new ConstraintSet();
            set.clone(contentRoot);
            set.constrainWidth(ivFace.getId(), (int) rectF.width());
            set.constrainHeight(ivFace.getId(), (int) rectF.height());

// The face box takes the rectangle's size and is offset from the parent's start and top; rotated
// layouts mirror the rectangle against the preview size. For example, at 180 with a preview width
// of 1080 and rect.right of 600, the start margin is 480.
if (rotationDegrees == 0) {
                set.connect(ivFace.getId(), ConstraintSet.START, 0, ConstraintSet.START, (int) rectF.left);
                set.connect(ivFace.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP, (int) rectF.top);
            } else if (rotationDegrees == 90) {
                set.connect(ivFace.getId(), ConstraintSet.START, 0, ConstraintSet.START, previewWidth - (int) rectF.bottom);
                set.connect(ivFace.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP, (int) rectF.left);
            } else if (rotationDegrees == 180) {
                set.connect(ivFace.getId(), ConstraintSet.START, 0, ConstraintSet.START, previewWidth - (int) rectF.right);
                set.connect(ivFace.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP, previewHeight - (int) rectF.bottom);
            } else if (rotationDegrees == 270) {
                set.connect(ivFace.getId(), ConstraintSet.START, 0, ConstraintSet.START, (int) rectF.top);
                set.connect(ivFace.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP, previewHeight - (int) rectF.right);
            }

            // All text anchors are cleared first, so constraints from an earlier rotation do not
            // remain.
            set.clear(tvTip.getId(), ConstraintSet.LEFT);
            set.clear(tvTip.getId(), ConstraintSet.RIGHT);
            set.clear(tvTip.getId(), ConstraintSet.TOP);
            set.clear(tvTip.getId(), ConstraintSet.BOTTOM);

            set.clear(tvTip.getId(), ConstraintSet.BASELINE);
            set.clear(tvTip.getId(), ConstraintSet.START);
            set.clear(tvTip.getId(), ConstraintSet.END);

            // At 0 the text sits above the box and at 180 below it, centred across the box's
            // width. At 90 and 270 it is centred vertically beside the box and shifted by its own
            // height, which lies sideways once the text is rotated.
            if (rotationDegrees == 0) {
                set.connect(tvTip.getId(), ConstraintSet.START, ivFace.getId(), ConstraintSet.START, 0);
                set.connect(tvTip.getId(), ConstraintSet.END, ivFace.getId(), ConstraintSet.END, 0);
                set.connect(tvTip.getId(), ConstraintSet.BOTTOM, ivFace.getId(), ConstraintSet.TOP, 0);
                set.applyTo(contentRoot);
                tvTip.setTranslationX(0);
            } else if (rotationDegrees == 90) {
                set.connect(tvTip.getId(), ConstraintSet.TOP, ivFace.getId(), ConstraintSet.TOP, 0);
                set.connect(tvTip.getId(), ConstraintSet.BOTTOM, ivFace.getId(), ConstraintSet.BOTTOM, 0);
                set.connect(tvTip.getId(), ConstraintSet.START, ivFace.getId(), ConstraintSet.END, -tvTip.getWidth());
                set.applyTo(contentRoot);
                tvTip.setTranslationX(-tvTip.getHeight());
            } else if (rotationDegrees == 180) {
                set.connect(tvTip.getId(), ConstraintSet.START, ivFace.getId(), ConstraintSet.START, 0);
                set.connect(tvTip.getId(), ConstraintSet.END, ivFace.getId(), ConstraintSet.END, 0);
                set.connect(tvTip.getId(), ConstraintSet.TOP, ivFace.getId(), ConstraintSet.BOTTOM, 0);
                set.applyTo(contentRoot);
                tvTip.setTranslationX(0);
            } else if (rotationDegrees == 270) {
                set.connect(tvTip.getId(), ConstraintSet.TOP, ivFace.getId(), ConstraintSet.TOP, 0);
                set.connect(tvTip.getId(), ConstraintSet.BOTTOM, ivFace.getId(), ConstraintSet.BOTTOM, 0);
                set.connect(tvTip.getId(), ConstraintSet.END, ivFace.getId(), ConstraintSet.START, 0);
                set.applyTo(contentRoot);
                tvTip.setTranslationX(tvTip.getHeight());
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an ActivityCamera, otherwise this cast throws.
        activity = (ActivityCamera) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preview size is computed once here; a later ratio change needs another
        // updatePreviewSize call.
        updatePreviewSize();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meitu_camera__mongo_fragment_layout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the sensor listener set up in initLevelAdjustView; that method must have run
        // first, which onViewCreated ensures.
        tiltSensor.unregister();
    }

    /**
     * 刷新网格
     *
     * @param view
     */
    private void refreshGridView(View view) {
        // Rebinds the grid to the new view and applies the remembered visibility.
        gridView = view.findViewById(R.id.grid_view);
        gridView.invalidate();
        if (gridVisible) {
            gridView.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.GONE);
        }
    }

    /**
     * 绑定布局
     *
     * @param view 父布局
     */
    private void bindContentRoot(View view) {
        contentRoot = view.findViewById(R.id.rl_content_root);
    }

    /**
     * 初始化横屏水平显示
     *
     * @param view 父布局
     */
    private void initLevelAdjustView(View view) {
        levelView = view.findViewById(R.id.level_adjust);

        // Showing and hiding the level view are posted to the UI thread through UIHelper.
        tiltSensor = new ShakeDetector(getContext());
        tiltSensor.setListener(new ShakeDetector.MotionListener() {

            private void showLevelView() {
                ViewAnimUtils.setVisible(levelView);
            }

            private void hideLevelView() {
                ViewAnimUtils.setGone(levelView);
            }

            @Override
            public void onShake() {
            }

            @Override
            public void onOrientation(double pitch, double roll, double azimuth) {


                // The level view is shown only with face tracking on, the rear camera, a non-zero
                // reading on at least one axis, and both pitch and roll under tiltLimit.
                final boolean frontFace = CameraSettings.shutterModeSetting.getValue() == CameraInfo.CAMERA_FACING_FRONT;
                final boolean supportLevel = abs(roll) != 0 || abs(pitch) != 0;

                if (faceTrackingEnabled && !frontFace && supportLevel && abs(roll) < (double) tiltLimit && abs(pitch) < (double) tiltLimit) {
                    // level
                    if (levelView.getVisibility() != View.VISIBLE) {
                        UIHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLevelView();
                            }
                        });
                    }
                    // Scales the tilt against the limit: pitch 6 and roll -3 give offsets of 40
                    // and -20.
                    levelView.setOffset(pitch / (double) tiltLimit * (double) levelScale, roll / (double) tiltLimit * (double) levelScale);
                } else if (levelView.getVisibility() != View.GONE) {
                    UIHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLevelView();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // contentRoot must be bound before updateFaceTags runs, and initLevelAdjustView must run
        // before onDestroyView unregisters the sensor.
        bindContentRoot(view);
        refreshGridView(view);
        initLevelAdjustView(view);

    }
}
