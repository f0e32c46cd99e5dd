/*
 * Records cutout edits in an undo/redo history and replays them on the editor through
 * CutoutEffectHelper. addEntry passes each new CutoutAction through the HistoryCallback, wires the
 * undo and redo buttons on the first accepted entry, and pushes the action into the ActionChannel.
 * HistoryObserver receives the channel's undo and redo events, stores the action in pendingUndo or
 * pendingRedo, and notifies the callback. A later flushPending call applies the stored action.
 * Applying an action posts it to the activity-scoped CutoutViewModel LiveData and then switches on
 * its action type to call the matching helper method.
 */
package com.renvozo.meitupic.modularembellish;

import android.view.View;
import android.widget.ImageView;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModelProviders;

import com.renvozo.core.cutoutengine.MTCutoutLayerInfo;
import com.renvozo.meitupic.modularembellish.beans.CutoutAction;
import com.renvozo.meitupic.modularembellish.beans.CutoutData;
import com.renvozo.util.ActionChannel;
import com.renvozo.util.DrawableUtils;

import java.util.ArrayList;

public class CutoutHistoryManager {
    /**
     * Shared with HistoryObserver, which reads canUndo and canRedo from it to refresh the buttons'
     * selected state.
     */
    final ActionChannel<CutoutAction> history = new ActionChannel<>(10);
    HistoryCallback callback;
    /**
     * Taken from the activity-scoped CutoutViewModel, so other components of the same activity
     * observe the same replayed actions.
     */
    MediatorLiveData<CutoutAction> stateLiveData;
    private boolean initialized = false;
    private CutoutEffectHelper effectHelper;
    ImageView undoButton;
    ImageView redoButton;


    //暂存的撤销/重做操作，由flushPending处理
    CutoutAction pendingUndo;
    /**
     * HistoryObserver sets these fields. flushPending applies at most one of the pair per call,
     * and pendingUndo takes precedence if both are set.
     */
    CutoutAction pendingRedo;

    public CutoutHistoryManager(CutoutEffectHelper effectHelper, HistoryCallback callback) {
        this.effectHelper = effectHelper;
        this.callback = callback;
        this.stateLiveData = ViewModelProviders.of(effectHelper.getActivity()).get(CutoutViewModel.class).getCutoutActionLiveData();
        // The observer keeps a reference to this manager and writes its pending fields and button
        // states, so it is registered once per manager.
        history.addObserver(new HistoryObserver(this, history));
    }

    private void initButtons() {
        // The buttons are bound only once; without this guard, every accepted addEntry would
        // rebind the listeners and drawables.
        if (initialized) {
            return;
        }
        initialized = true;
        undoButton = effectHelper.getActivity().findViewById(R.id.iv_undo);
        redoButton = effectHelper.getActivity().findViewById(R.id.iv_redo);

        undoButton.setImageDrawable(DrawableUtils.createSelectorDrawable(effectHelper.getActivity(), R.drawable.meitu_magicphoto__daub_undo_dark, R.drawable.meitu_magicphoto__daub_undo));
        redoButton.setImageDrawable(DrawableUtils.createSelectorDrawable(effectHelper.getActivity(), R.drawable.meitu_magicphoto__daub_redo_dark, R.drawable.meitu_magicphoto__daub_redo));

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected state serves as the enabled flag. HistoryObserver selects a button
                // only while the channel can undo or redo, so a tap on an unselected button does
                // nothing.
                if (view.isSelected()) {
                    history.undo();
                }
            }
        });
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    history.redo();

                }
            }
        });
    }

    /**
     * 处理撤销操作
     */
    private void undo(CutoutAction action) {
        // Despite its name, this method reapplies the action's current data. The result is set
        // before posting so LiveData observers see the data being restored. postValue delivers
        // asynchronously, so observers may run after the helper calls below.
        action.setResult(action.getCurrentData());
        stateLiveData.postValue(action);

        // Action types that share a case share one helper call. Type 12 is replayed like type 1
        // here but like type 10 in redo. Type 11 is replayed like type 6 here but like type 1 in
        // redo.
        switch (action.getActionType()) {
            case 1:
            case 12: {
                CutoutData curCd = action.getCurrentData();
                effectHelper.undoLayerData(curCd);
                break;
            }
            case 2: {
                CutoutData curCd = action.getCurrentData();
                final long filterId = curCd.getFilterId();
                if (filterId == -1) {
                    effectHelper.resetFilter();
                } else {
                    effectHelper.applyFilter(curCd.getEffectPath(), curCd.getFilterAlpha(), curCd.getFilterId());
                }
                break;
            }
            case 3: {
                CutoutData curCd = action.getCurrentData();
                effectHelper.restoreCache(curCd, false);
                break;
            }
            case 4: {
                // getResult was set to the current data just above, so this case applies the same
                // data the other cases read directly.
                effectHelper.applyStrokeData(action.getResult());
                break;
            }
            case 5: {
                CutoutData curCd = action.getCurrentData();
                effectHelper.applyPosition(curCd.getPositionInfo());
                break;
            }
            case 6:
            case 11: {
                CutoutData curCd = action.getCurrentData();
                effectHelper.handleLayerRemoval(curCd.getLayerInfo(), false);
                break;
            }
            case 7: {
                CutoutData prevCd = action.getPreviousData();
                // Like case 8, this case reads the previous data even in this direction; the final
                // false argument is what separates it from the redo call.
                effectHelper.onLayerRestored(prevCd.getLayerInfo(), action.isApplied(), false);
                break;
            }
            case 8: {
                CutoutData prevCd = action.getPreviousData();
                CutoutData curCd = action.getCurrentData();
                effectHelper.swapLayers(prevCd.getLayerInfo(), curCd.getLayerInfo());
                break;
            }
            case 9: {
                CutoutData curCd = action.getCurrentData();
                effectHelper.recoverLayerPublic(curCd.getLayerInfo());
                break;
            }
            case 10: {
                CutoutData curCd = action.getCurrentData();
                effectHelper.onCutoutDataRestored(curCd, false);
                break;
            }
            case 13: {
                CutoutData curCd = action.getCurrentData();
                effectHelper.restoreLayerData(curCd);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 处理重做操作
     */
    private void redo(CutoutAction action) {
        // This is the mirror of undo: it applies the action's previous data. flushPending uses it
        // to roll back an action stored as pendingUndo.
        action.setResult(action.getPreviousData());
        stateLiveData.postValue(action);

        switch (action.getActionType()) {
            case 1:
            case 11: {
                CutoutData prevCd = action.getPreviousData();
                effectHelper.undoLayerData(prevCd);
                break;
            }
            case 2: {
                CutoutData prevCd = action.getPreviousData();
                final long filterId = prevCd.getFilterId();
                if (filterId == -1) {
                    effectHelper.resetFilter();
                } else {
                    effectHelper.applyFilter(prevCd.getEffectPath(), prevCd.getFilterAlpha(), prevCd.getFilterId());
                }
                break;
            }
            case 3: {
                CutoutData prevCd = action.getPreviousData();
                effectHelper.restoreCache(prevCd, true);
                break;
            }
            case 4: {
                effectHelper.applyStrokeData(action.getPreviousData());
                break;
            }
            case 5: {
                CutoutData prevCd = action.getPreviousData();
                effectHelper.applyCommonOperator(prevCd.getPositionInfo());
                // If the previous data is marked invalid, the mask flag is raised and the cached
                // state is recovered after the common operator is applied.
                if (!prevCd.isValid()) {
                    effectHelper.setMaskFlag(true);
                    effectHelper.tryRecoverCache();
                }
                break;
            }
            case 6: {
                CutoutData prevCd = action.getPreviousData();
                effectHelper.handleLayerRemoval(prevCd.getLayerInfo(), true);
                break;
            }
            case 7: {
                CutoutData prevCd = action.getPreviousData();
                effectHelper.onLayerRestored(prevCd.getLayerInfo(), action.isApplied(), true);
                break;
            }
            case 8: {
                CutoutData prevCd = action.getPreviousData();
                CutoutData curCd = action.getCurrentData();
                effectHelper.onLayerSelectionChanged(prevCd.getLayerInfo(), curCd.getLayerInfo());
                break;
            }
            case 9: {
                // Takes no data from the action; it deletes whatever layer the helper currently
                // holds.
                effectHelper.deleteCurrentLayer();
                break;
            }
            case 10:
            case 12: {
                CutoutData prevCd = action.getPreviousData();
                effectHelper.onCutoutDataRestored(prevCd, true);
                break;
            }
            case 13: {
                CutoutData prevCd = action.getPreviousData();
                effectHelper.restoreLayerData(prevCd);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 入栈
     */
    public void addEntry(CutoutAction action) {
        // The callback can reject an action. A rejected action is dropped entirely: the buttons
        // are not initialized and nothing is pushed.
        if (callback.accept(action)) {
            initButtons();
            // The ID and type are read from the previous data before the push. A null layer info
            // leaves both unset on the action.
            if (action.getActionType() == 9) {
                //记录对应图层的ID和类型
                MTCutoutLayerInfo layerInfo = action.getPreviousData().getLayerInfo();
                if (layerInfo != null) {
                    action.setSequenceId(layerInfo.getLayerID());
                    action.setLayerType(layerInfo.getLayerType());
                }
            }
            history.push(action);
        }
    }

    public boolean canUndo() {
        return history.canUndo();
    }

    /**
     * 执行暂存的撤销/重做操作
     */
    public void flushPending() {
        // A pending undo is rolled back through redo(), which applies previous data. A pending
        // redo is reapplied through undo(), which applies current data. Both fields are cleared
        // afterwards, so a call with nothing pending does nothing.
        if (pendingUndo != null) {
            redo(pendingUndo);
        } else if (pendingRedo != null) {
            undo(pendingRedo);
        }
        pendingUndo = pendingRedo = null;
    }

    /**
     * 为栈顶操作设置图层信息列表
     */
    public void setLayerInfo(ArrayList<MTCutoutLayerInfo> infoList) {
        // Only the most recently pushed entry is touched. An empty history or a null list leaves
        // everything unchanged.
        CutoutAction action = history.peek();
        if (action != null) {
            if (infoList != null) {
                action.setLayers(infoList);
            }
        }
    }

    /**
     * accept gates every addEntry. onChanged is called for each action the observer stores as
     * pending, before flushPending applies it.
     */
    public interface HistoryCallback {
        boolean accept(CutoutAction action);

        void onChanged(CutoutAction action);
    }


}
