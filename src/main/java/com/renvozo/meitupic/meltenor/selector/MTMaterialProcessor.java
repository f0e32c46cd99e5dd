/*
 * Handles a material reported as invalid: it records the id, shows a loading state, resets or
 * re-extracts the material on a background thread, refreshes its adapter row on the UI thread, and
 * tells the hosting activity's UI handler whether the material was online. It also wraps the
 * entity's extra-field initialisation so that a null entity or any thrown error becomes false.
 */
package com.renvozo.meitupic.meltenor.selector;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import app.async.BackgroundExecutor;

import app.material.MaterialDataControl;

public class MTMaterialProcessor {

    /**
     * Material id to subcategory id for each reported material; a second report for the same id
     * overwrites the earlier value.
     */
    private static HashMap<Long, Long> materialSubCategoryMap = new HashMap<>();
    private static String invalidJsonPath = Environment.getExternalStorageDirectory().getPath() + "/1_camera_detail_501_cid_2001_invalid.json";
    private static File invalidJsonFile = new File(invalidJsonPath);

    public static boolean tryInitExtraFields(final MaterialEntity materialEntity) {
        try {
            // Catches Throwable, not only Exception, so errors raised during initialisation also
            // come back as false.
            return materialEntity != null && initExtraFields(materialEntity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on the background executor. Both branches re-check the position before posting, since
     * the adapter may have changed while the work ran; the loading indicator is hidden in either
     * case.
     */
    private static void updateMaterialState(final MaterialEntity materialEntity, final GroupedMaterialAdapter adapter,
                                            final int position, @NonNull final BaseMaterialFragment materialFragment) {
        if (materialEntity.isOnline()) {
            materialEntity.setDownloadProgress(0);
            materialEntity.setDownloadStatus(0);
            // Persists a fresh entity built from just the id and subcategory id plus fixed values,
            // not the passed object.
            MaterialDataControl.saveMaterialDownloadStatus(new MaterialEntity(materialEntity.getMaterialId(),
                    materialEntity.getSubCategoryId(), 0, -1, -1L));
            if (adapter.isValidPosition(position)) {
                materialFragment.runOnUiThread(() -> notifyOnlineItemChanged(adapter, position));
            }
        } else {
            MaterialDataControl.extractMaterialFile(materialEntity);
            if (adapter.isValidPosition(position)) {
                materialFragment.runOnUiThread(() -> notifyOfflineItemChanged(adapter, position));
            }
        }
        materialFragment.setLoadingVisible(false);
    }

    private static void notifyOnlineItemChanged(final GroupedMaterialAdapter adapter, final int position) {
        adapter.notifyItemChanged(position);
    }

    private static void notifyOfflineItemChanged(final GroupedMaterialAdapter adapter, final int position) {
        adapter.notifyItemChanged(position);
    }

    public static boolean initExtraFields(final MaterialEntity materialEntity) {
        return materialEntity != null && materialEntity.initExtraFieldsIfNeed();
    }

    public static void reportInvalidMaterial(final GroupedMaterialAdapter adapter, final int position,
                                             final MaterialEntity materialEntity,
                                             @NonNull final BaseMaterialFragment materialFragment) {
        Log.d("findErrorMaterial", "id = " + materialEntity.getMaterialId() + ", scid = " + materialEntity.getSubCategoryId());
        materialSubCategoryMap.put(materialEntity.getMaterialId(), materialEntity.getSubCategoryId());
        materialFragment.setLoadingVisible(true);
        // 在后台线程更新素材状态
        BackgroundExecutor.execute(() -> updateMaterialState(materialEntity, adapter, position, materialFragment));
        // The message is sent right after the work is queued, without waiting for it, so its
        // handler may run before the state update finishes. arg1 is 1 for an online material and 0
        // otherwise; nothing is sent unless the activity is a CentralController with a handler.
        FragmentActivity activity = materialFragment.getActivity();
        if (activity instanceof CentralController) {
            Handler uiHandler = ((CentralController) activity).getUiHandler();
            if (uiHandler != null) {
                Message message = uiHandler.obtainMessage(BaseMaterialFragment.UI_MESSAGE_WHAT);
                message.arg1 = materialEntity.isOnline() ? 1 : 0;
                message.sendToTarget();
            }
        }
    }

    /**
     * Serializable holder for a list of material id and subcategory id pairs.
     */
    static class InvalidMaterialBeans implements Serializable {

        public List<InvalidMaterialBean> data;

        public static class InvalidMaterialBean implements Serializable {
            public long materialId;
            public long subCategoryId;
        }
    }
}
