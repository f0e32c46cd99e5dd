/*
 * Lets the user drag the makeup landmark points of one face, shown through a MakeupPointLayer on a
 * MultiFaceView, and keeps a bounded undo/redo history of those edits. The fragment arguments pick
 * the face index and the eye-pupil mode. onCreateView binds the views and then loads that face's
 * points from FaceDataManager, keeping an untouched copy for cancel. Each finished drag runs
 * ApplyPointsTask on the background executor: commitPoints pushes the previous snapshot onto the
 * undo stack, merges the layer's normalized points into the face data, and the host is told
 * through MakeupCallback to refresh. Cancel writes the original points back; confirm asks the host
 * to apply the edits.
 */
package com.renvozo.meitupic.modularbeautify.makeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.async.BackgroundExecutor;
import app.launch.TipsLauncher;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.ar.ARMakeupFilter;
import com.renvozo.bean.PointBean;
import com.renvozo.meitupic.modularbeautify.R;
import com.renvozo.util.FaceDataManager;
import com.renvozo.view.MultiFaceBaseView;

import logging.Logger2;
import ui.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeautyAdjustFragment extends Fragment
        implements View.OnClickListener, MakeupPointLayer.PointLayerListener, MultiFaceBaseView.BeautyMakeupViewListener {

    public static String TAG = "BeautyAdjustFragment";
    /**
     * Only read in onClick, where it gates the undo and redo buttons.
     */
    private boolean canOperate = true;

    private void openTip() {//打开提示
        TipsLauncher.showTips(getActivity(), 1704);
    }

    /**
     * 上一步
     */
    private synchronized void undo() {
        // Guards against a null stack so the redo push below cannot throw.
        if (redoStack == null) {
            redoStack = new ArrayList<HashMap<String, PointBean>>();
        }
        if (undoStack != null && undoStack.size() > 0) {
            // The newest snapshot is the last element. applyCurrent commits it without recording
            // history, so undoing never pushes a fresh undo entry.
            HashMap<String, PointBean> undoPoints = undoStack.get(undoStack.size() - 1);
            makeupManager.setPoints(undoPoints);
            applyCurrent();
            // undo and commitPoints lock the same fragment, so the commit started by applyCurrent
            // cannot replace lastPoints until this method returns. The state being undone is
            // therefore what lands on the redo stack.
            redoStack.add(lastPoints);
            undoStack.remove(undoStack.size() - 1);
            if (undoStack.size() <= 0) {
                backButton.setEnabled(false);
            }
            if (redoStack.size() <= 0) {
                nextButton.setEnabled(false);
            } else {
                nextButton.setEnabled(true);
            }

        }
    }

    /**
     * 下一步
     */
    private void redo() {
        if (redoStack != null && redoStack.size() > 0) {
            // restorePoints records history, so the pre-redo lastPoints is pushed onto the undo
            // stack, and the task's onPostExecute re-enables the back button.
            HashMap<String, PointBean> redoPoints = redoStack.get(redoStack.size() - 1);
            makeupManager.setPoints(redoPoints);
            restorePoints();

            redoStack.remove(redoStack.size() - 1);
            if (redoStack.size() <= 0) {
                nextButton.setEnabled(false);
            }
        }
    }

    /**
     * The argument keys written here are the ones onCreate reads back.
     */
    public static BeautyAdjustFragment newInstance(int faceIndex, boolean isEyePupil) {
        BeautyAdjustFragment fragment = new BeautyAdjustFragment();
        Bundle args = new Bundle();
        args.putInt("face", faceIndex);
        args.putBoolean("isEyePupil", isEyePupil);
        fragment.setArguments(args);
        return fragment;
    }

    //data
    private int faceIndex = 0;
    private boolean isEyePupil = false;
    /**
     * Working map for the face: commitPoints merges edits into it and saves it to FaceDataManager.
     */
    private HashMap<String, PointBean> currentPoints = new HashMap<String, PointBean>();
    /**
     * Snapshot taken at load time that SaveMakeupTask writes back when the user cancels.
     */
    private HashMap<String, PointBean> originalPoints = new HashMap<String, PointBean>();
    /**
     * Set on the first point selection; decides whether cancel restores data and whether confirm
     * marks the host dirty.
     */
    private boolean hasChanges = false;
    /**
     * True from point selection until the point is released; onClick ignores every button while it
     * is set.
     */
    private boolean isProcessing = false;

    /**
     * Cap on undo entries: with 10 stored, the 11th commit drops index 0 and appends, so the size
     * stays 10.
     */
    private int maxHistorySize = 10;
    //undo
    HashMap<String, PointBean> lastPoints = new HashMap<String, PointBean>();
    /**
     * Oldest entry at index 0 and newest at the end; undo pops from the end.
     */
    private ArrayList<HashMap<String, PointBean>> undoStack = new ArrayList<HashMap<String, PointBean>>();
    private ArrayList<HashMap<String, PointBean>> redoStack = new ArrayList<HashMap<String, PointBean>>();

    private boolean shouldInit = true;
    private List<MaskBean> maskBeans = new ArrayList<MaskBean>();
    private List<MaskBean> tempMaskBeans = new ArrayList<MaskBean>();

    /**
     * Must run after bindViews, because it uses makeupManager and faceView. HashMap.clone is
     * shallow, so both copies share PointBean objects with currentPoints.
     */
    private void loadPoints() {//初始化点位数据
        currentPoints = FaceDataManager.getInstance().getPoints(faceIndex);
        originalPoints = (HashMap<String, PointBean>) currentPoints.clone();
        lastPoints = (HashMap<String, PointBean>) currentPoints.clone();
        makeupManager.setCopyAll(isEyePupil);
        makeupManager.setPoints(currentPoints);
        faceView.invalidate();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {//人脸数据
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            faceIndex = getArguments().getInt("face");
            isEyePupil = getArguments().getBoolean("isEyePupil");//是否是瞳孔
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Integer.toHexString yields "0" only for 0, which means no animation resource was given,
        // so the default handling is kept.
        if (Integer.toHexString(nextAnim).equals("0")) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            // The loaded animation reports its end to the host, so the host knows when the
            // transition is over.
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {//动画监听
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (callback != null) {
                        callback.onAnimationFinished();
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            return animation;
        }
    }

    /**
     * Neither bitmap is assigned in this class; both are only recycled in onDestroy.
     */
    private Bitmap originalBitmap;
    private Bitmap tempBitmap;
    private MultiFaceView faceView;
    private MakeupPointLayer makeupManager;
    private ImageView nextButton;//前进
    private ImageView backButton;//撤销

    /**
     * Set in onAttach and cleared in onDestroy; every use checks it for null first.
     */
    private MakeupCallback callback;

    private void bindViews(View root) {
        root.findViewById(R.id.btn_cancel).setOnClickListener(this);
        root.findViewById(R.id.btn_ok).setOnClickListener(this);

        // Both history buttons start disabled because both stacks are empty after loading.
        backButton = root.findViewById(R.id.v3_beauty_adjust_operate_back);
        backButton.setOnClickListener(this);
        backButton.setEnabled(false);

        nextButton = root.findViewById(R.id.v3_beauty_adjust_operate_next);
        nextButton.setOnClickListener(this);
        nextButton.setEnabled(false);

        faceView = root.findViewById(R.id.v3_beauty_adjust_v);
        faceView.setDoubleClick(false);//禁止双击放大
        faceView.setIsSupportGlass(true);
        faceView.setBeautyMakeupViewListener(this);
        // The point layer is registered both as a listener for point edits and as a drawn layer
        // under its own TAG.
        makeupManager = new MakeupPointLayer(faceView);//点位图层

        makeupManager.addListener(this);//点位图层-监听
        faceView.addLayer(MakeupPointLayer.TAG, makeupManager);

        // The host is told only after the point layer is attached to the view.
        if (callback != null) {
            callback.onViewBound();
        }
        View tipsView = root.findViewById(R.id.tip_tv);
        tipsView.setOnClickListener(this);
    }

    private boolean hasPendingFlush = false;


    @Override
    public void onDestroy() {//释放资源
        super.onDestroy();
        // Running tasks are cancelled with interruption so their onPostExecute no longer touches
        // the views or the callback.
        if (applyTask != null) {
            applyTask.cancel(true);
            applyTask = null;
        }
        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask = null;
        }


        BitmapUtils.recycle(originalBitmap);
        BitmapUtils.recycle(tempBitmap);

        if (callback != null) {
            callback = null;
        }
        // Drops a pending zoom refresh so it does not run on a view being torn down.
        if (refreshRunnable != null && faceView != null) {
            faceView.removeCallbacks(refreshRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        //在Attach中初始化
        try {
            // Only a MakeUpActivity host becomes the callback. If it does not implement
            // MakeupCallback, the cast throws, the error is logged, and the callback stays null.
            if (activity instanceof MakeUpActivity) {
                callback = (MakeupCallback) activity;
            }
        } catch (Exception e) {
            Logger2.error(e);
            callback = null;
        }

    }

    /**
     * Runs on cancel. If any point was edited, it saves originalPoints back for the face and asks
     * the host to refresh it. The result is true when hasChanges was set or selectedIndices is
     * non-empty.
     */
    public class SaveMakeupTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // With no host there is nothing to restore or notify, so the task reports no change.
            if (callback == null) {
                return false;
            }
            boolean changed = false;
            if (hasChanges) {
                FaceDataManager.getInstance().savePoints(originalPoints, faceIndex);//恢复原始点位数据
                changed = true;
                callback.refreshFace(faceIndex);
            }
            if (selectedIndices != null && selectedIndices.size() > 0) {
                for (Integer i : selectedIndices) {
                    changed = true;//有变化
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Both branches hide the loading indicator shown in onPreExecute.
            if (result) {
                if (callback != null) {
                    // Only the changed branch clears the host timeout; both branches clear the
                    // dirty flag, since cancelling leaves nothing to save.
                    callback.setTimeout(0L);
                    callback.hideLoading3();
                    callback.setDirty(false);
                }
            } else {//原始数据，没有改变
                if (callback != null) {
                    callback.hideLoading3();
                }
                if (callback != null) {
                    callback.setDirty(false);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) {
                callback.showLoading3();
            }
        }


    }

    private SaveMakeupTask saveTask;

    /**
     * Cancel restores the loaded points asynchronously. Confirm asks the host to apply the edits
     * and marks it dirty only if a point was actually edited.
     */
    public void finishEdit(boolean cancel) {
        if (cancel) {//取消
            saveTask = new SaveMakeupTask();
            saveTask.executeOnExecutor(BackgroundExecutor.getExecutor());

        } else {//确认
            int selectedCount = 0;
            if (selectedIndices != null) {
                selectedCount = selectedIndices.size();
            }
            if (callback != null) {
                if (hasPendingFlush) {
                    callback.setTimeout(0L);
                }
                callback.applyChanges();
                callback.setDirty(hasChanges);//未改动不需要保存
            }
        }
    }

    /**
     * Commits the layer's points on the background executor, showing the host's loading indicator
     * around the work; recordHistory decides whether the previous state is pushed for undo.
     */
    public class ApplyPointsTask extends AsyncTask<Void, Void, Void> {

        private boolean recordHistory;


        public ApplyPointsTask(boolean recordHistory) {
            this.recordHistory = recordHistory;
        }

        @Override
        protected Void doInBackground(Void... params) {
            commitPoints(recordHistory);//是否记录到撤销栈中
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the commit, so the back button reflects the undo stack
            // as commitPoints left it.
            if (undoStack != null && undoStack.size() > 0) {
                backButton.setEnabled(true);
            } else {
                backButton.setEnabled(false);
            }
            if (callback != null) {
                callback.refreshFace(faceIndex);//刷新
                callback.setTimeout(0L);
                callback.hideLoading3();
            }
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) {
                callback.showLoading3();
            }
        }
    }

    private ApplyPointsTask applyTask;


    /**
     * Commit that records history; redo goes through here.
     */
    public void restorePoints() {
        applyTask = new ApplyPointsTask(true);
        applyTask.executeOnExecutor(BackgroundExecutor.getExecutor());
    }

    @Override
    public void onPointSelected() {//点位选择监听
        hasChanges = true;//有编辑
        isProcessing = true;
    }

    @Override
    public void onPointCleared() {//点位编辑结束
        isProcessing = false;
        // A finished drag is a new step: it is committed with history, and the redo chain is
        // discarded because it no longer follows from the current state.
        applyTask = new ApplyPointsTask(true);
        applyTask.executeOnExecutor(BackgroundExecutor.getExecutor());
        if (redoStack != null) {
            redoStack.clear();
            nextButton.setEnabled(false);
        }
    }

    /**
     * Commit without history; undo uses this so that restoring a snapshot is not itself undoable.
     */
    public void applyCurrent() {
        applyTask = new ApplyPointsTask(false);
        applyTask.executeOnExecutor(BackgroundExecutor.getExecutor());
    }

    /**
     * Called from ApplyPointsTask's background thread; the lock keeps it from interleaving with
     * undo's stack changes.
     */
    private synchronized void commitPoints(boolean saveToHistory) {
        if (saveToHistory) {//记录到撤销栈中
            if (undoStack != null) {//添加到撤销数据栏
                if (undoStack.size() < maxHistorySize) {//最多保存maxHistorySize步操作
                    // A clone is pushed so that later changes to lastPoints do not alter the
                    // stored step.
                    undoStack.add((HashMap<String, PointBean>) lastPoints.clone());//点位数据
                } else if (undoStack.size() >= maxHistorySize) {
                    undoStack.remove(0);//末尾为最后一步操作
                    undoStack.add((HashMap<String, PointBean>) (lastPoints.clone()));
                }
            }
        }
        HashMap<String, PointBean> points = makeupManager.getNormalizedPoints();//标准化当前点位
        // An empty normalization leaves currentPoints, the saved data and lastPoints untouched.
        if (points == null || points.isEmpty()) {
            return;
        }
        for (Map.Entry<String, PointBean> pointBeanEntry : points.entrySet()) {
            String tag = pointBeanEntry.getKey();
            PointBean pointBean = pointBeanEntry.getValue();
            // Only non-null beans overwrite, and keys missing from the normalized map keep their
            // previous values.
            if (pointBean != null) {
                currentPoints.put(tag, pointBean);
            }
        }
        FaceDataManager.getInstance().savePoints(currentPoints, faceIndex);
        // The normalized map itself becomes lastPoints; it is cloned when the next recorded commit
        // pushes it.
        lastPoints = points;
    }


    @Override
    public void onClick(View v) {

        // Ignores clicks while a point is being dragged, so cancel, confirm and undo cannot race
        // an unfinished edit.
        if (isProcessing) {
            return;
        }

        if (v.getId() == R.id.btn_cancel) {//取消
            EventReporter.onEvent("mr_makeupfaceadno");
            finishEdit(true);
        } else if (v.getId() == R.id.btn_ok) {//确认
            EventReporter.onEvent("mr_makeupfaceadyes");
            finishEdit(false);
        } else if (v.getId() == R.id.v3_beauty_adjust_operate_back) {//后退
            if (canOperate) {
                undo();
            }
        } else if (v.getId() == R.id.v3_beauty_adjust_operate_next) {//前进
            if (canOperate) {
                redo();
            }
        } else if (v.getId() == R.id.tip_tv) {//提示
            openTip();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.meitu_makeup__v3_beauty_adjust_fragment, container, false);
        // bindViews must run first, because loadPoints needs the point layer and the view it
        // creates.
        bindViews(v);
        loadPoints();


        return v;
    }

    @Override
    public void onViewSizeReady() {
        // Locks the view, then zooms to the makeup region 400 ms later through RefreshRunnable.
        faceView.setLock(true);
        refreshRunnable = new RefreshRunnable();
        faceView.postDelayed(refreshRunnable, 400L);
    }

    @Override
    public void onRotateReset() {

    }

    private class RefreshRunnable implements Runnable {//延迟刷新

        @Override
        public void run() {
            // Reads makeupType when it runs, so setMakeupType still takes effect if called before
            // the delay ends. Mouth uses a 0.5 scale, the other listed types use 0.8, auto and
            // cheek both fit the whole face, and any other type leaves the view as is.
            if (makeupType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_AUTO) {
                faceView.setScaleSize(0.8f);//设置缩放比例
                faceView.fitRect(FaceDataManager.getInstance().getFaceBounds(faceIndex));
                faceView.invalidate();
            } else if (makeupType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_MOUTH) {
                faceView.setScaleSize(0.5f);//设置缩放比例
                faceView.fitRect(FaceDataManager.getInstance().getMouthBounds(faceIndex));
                faceView.invalidate();
            } else if (makeupType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYE) {
                faceView.setScaleSize(0.8f);//设置缩放比例
                faceView.fitRect(FaceDataManager.getInstance().getEyeBounds(faceIndex));
                faceView.invalidate();
            } else if (makeupType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_EYEBROW) {
                faceView.setScaleSize(0.8f);//设置缩放比例
                faceView.fitRect(FaceDataManager.getInstance().getEyebrowBounds(faceIndex));
                faceView.invalidate();
            } else if (makeupType == ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_CHEEK) {//腮红
                faceView.setScaleSize(0.8f);//设置缩放比例
                faceView.fitRect(FaceDataManager.getInstance().getFaceBounds(faceIndex));
                faceView.invalidate();
            }
        }
    }

    private RefreshRunnable refreshRunnable;

    /**
     * Mouth is the default region when the host never calls setMakeupType.
     */
    private ARMakeupFilter.MakeupTypeEnum makeupType = ARMakeupFilter.MakeupTypeEnum.MAKEUP_TYPE_MOUTH;

    public void setMakeupType(ARMakeupFilter.MakeupTypeEnum type) {
        makeupType = type;
    }


    private ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
    private int[] levelOffsets = new int[]{5, 7, 11, 10};

    /**
     * Does nothing before bindViews, since faceView is still null then.
     */
    public void setBitmap(Bitmap bitmap, boolean resetViewport) {
        MultiFaceBaseView view = faceView;
        if (view != null) {
            view.setBitmapAndInvalidate(bitmap, resetViewport);
        }
    }

}
