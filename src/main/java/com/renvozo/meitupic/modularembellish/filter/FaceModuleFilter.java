/*
 * Renders an online filter onto the pipeline's current image, optionally feeding it body, hair or
 * sky mask bitmaps produced by ModuleDownloadManager.extractMask. Callers must call setParams
 * before each configure call, because setParams stores the strength, config path, template type
 * and which of two passes is active. configure then either renders without masks or computes the
 * masks for the active pass and renders with them. Masks live in two parallel sets of fields,
 * primary and secondary, chosen by primaryPass. Each set is computed once and reused on later
 * configure calls until recycleBitmaps frees it.
 */
package com.renvozo.meitupic.modularembellish.filter;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.core.processor.FilterProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.meitupic.meltenor.module.ModuleUtils;

import java.util.List;

import async.task.TaskBatch;

public class FaceModuleFilter implements PipelineCallback {

    private volatile int materialId = -1;
    /**
     * A strength of -1 and a null configPath mean "not configured", and configure skips rendering
     * while either holds.
     */
    private volatile float strength = -1;
    private volatile String configPath = null;
    private volatile boolean showOriginal;
    // 2：人体+头发模型，1024：天空模型
    private int filterType;
    /**
     * Selects which of the two mask sets is filled and passed to the renderer.
     */
    private volatile boolean primaryPass = true;
    private volatile NativeBitmap primaryBodyBitmap, primaryHairBitmap, primarySkyBitmap;
    private volatile NativeBitmap secondaryBodyBitmap, secondaryHairBitmap, secondarySkyBitmap;
    /**
     * Once set, these flags stop the masks from being extracted again for that pass. For type 2
     * the flag is raised only when both masks came back, so a short result is retried on the next
     * configure.
     */
    private volatile boolean primaryBodyHairReady, primarySkyReady;
    private volatile boolean secondaryBodyHairReady, secondarySkyReady;

    /**
     * Fills the mask set for the current pass on first use. Type 2 yields body and hair masks, and
     * type 1024 yields a sky mask. Any other type leaves both sets untouched.
     */
    private void prepareModuleBitmaps(@NonNull NativeBitmap primary) {
        if (primaryPass) {
            if (filterType == 2 && !primaryBodyHairReady) {
                List<NativeBitmap> output = runModuleChain(primary);
                // Reads results by index, body then hair, matching the order the tasks are added
                // in runModuleChain.
                if (output.size() == 2) {
                    primaryBodyBitmap = output.get(0);
                    primaryHairBitmap = output.get(1);
                    primaryBodyHairReady = true;
                }
            } else if (filterType == 1024 && !primarySkyReady) {
                List<NativeBitmap> output = runModuleChain(primary);
                // The sky flag is raised unconditionally after taking the first result.
                primarySkyBitmap = output.get(0);
                primarySkyReady = true;
            }
        } else if (!primaryPass) {
            if (filterType == 2 && !secondaryBodyHairReady) {
                List<NativeBitmap> output = runModuleChain(primary);
                if (output.size() == 2) {
                    secondaryBodyBitmap = output.get(0);
                    secondaryHairBitmap = output.get(1);
                    secondaryBodyHairReady = true;
                }
            } else if (filterType == 1024 && !secondarySkyReady) {
                List<NativeBitmap> output = runModuleChain(primary);
                secondarySkyBitmap = output.get(0);
                secondarySkyReady = true;
            }
        }
    }

    /**
     * Builds a batch of mask-extraction tasks that all read the same input bitmap and returns what
     * runAll produces. Type 2 adds body then hair, type 1024 adds sky, and other types add no
     * task.
     */
    @SuppressWarnings("unchecked")
    private List<NativeBitmap> runModuleChain(@NonNull NativeBitmap bitmapToProcess) {
        // Raw TaskBatch types are used here, hence the unchecked suppression above.
        TaskBatch batch = new TaskBatch<>();
        TaskBatch.Task bodyTask = new TaskBatch.Task<NativeBitmap, NativeBitmap>(bitmapToProcess) {
            @Override
            public NativeBitmap run(@NonNull NativeBitmap input) {
                return ModuleDownloadManager.extractMask(input, ModuleEnum.MODULE_BODY);
            }
        };
        TaskBatch.Task hairTask = new TaskBatch.Task<NativeBitmap, NativeBitmap>
                (bitmapToProcess) {
            @Override
            public NativeBitmap run(@NonNull NativeBitmap input) {
                return ModuleDownloadManager.extractMask(input, ModuleEnum.MODULE_HAIR);
            }
        };
        TaskBatch.Task skyTask = new TaskBatch.Task<NativeBitmap, NativeBitmap>
                (bitmapToProcess) {
            @Override
            public NativeBitmap run(@NonNull NativeBitmap input) {
                return ModuleDownloadManager.extractMask(input, ModuleEnum.MODULE_PIC_SKY);
            }
        };
        if (filterType == 2) {
            batch.addTask(bodyTask).addTask(hairTask);
        } else if (filterType == 1024) {
            batch.addTask(skyTask);
        }
        return batch.runAll();
    }

    @Override
    public void configure(ImageProcessPipeline pipeline) {
        // Nothing is drawn unless a pipeline is supplied, strength has been set and configPath is
        // non-empty.
        if (pipeline != null && strength != -1 && !TextUtils.isEmpty(configPath)) {
            boolean hasAnyModule = ModuleUtils.hasAnyModule(filterType);
            // Masks are used only if a module exists for the type and, for type 2, at least one
            // face was detected. Sky filters do not need faces.
            boolean valid = hasAnyModule && (filterType != 2 || pipeline
                    .getFaceCount() != 0);
            if (!valid) { //如果当前的滤镜，不使用模型，直接走普通滤镜渲染逻辑
                FilterProcessor.renderProc_online(
                        pipeline.current(),
                        FaceUtil.toEffectFaceData(pipeline.getFaceData()),
                        pipeline.getInterPoint(),
                        configPath, showOriginal, strength);
            } else { //否则为模型滤镜，需要计算module的中间bitmap
                prepareModuleBitmaps(pipeline.current());
                // Masks not produced for the type are passed as null. For example, with type 1024
                // only the sky bitmap is non-null.
                if (primaryPass) {
                    FilterProcessor.renderProc_online(
                            pipeline.current(),
                            FaceUtil.toEffectFaceData(pipeline.getFaceData()),
                            pipeline.getInterPoint(),
                            configPath, showOriginal, strength,
                            primaryBodyBitmap, primaryHairBitmap, primarySkyBitmap);
                } else {
                    FilterProcessor.renderProc_online(
                            pipeline.current(),
                            FaceUtil.toEffectFaceData(pipeline.getFaceData()),
                            pipeline.getInterPoint(),
                            configPath, showOriginal, strength,
                            secondaryBodyBitmap, secondaryHairBitmap, secondarySkyBitmap);
                }
            }
        }
    }

    /**
     * Frees the native memory of every cached mask that exists, across both passes.
     */
    public void recycleBitmaps() {
        if (primaryBodyBitmap != null) {
            primaryBodyBitmap.recycle();
        }
        if (primaryHairBitmap != null) {
            primaryHairBitmap.recycle();
        }
        if (primarySkyBitmap != null) {
            primarySkyBitmap.recycle();
        }
        if (secondaryBodyBitmap != null) {
            secondaryBodyBitmap.recycle();
        }
        if (secondaryHairBitmap != null) {
            secondaryHairBitmap.recycle();
        }
        if (secondarySkyBitmap != null) {
            secondarySkyBitmap.recycle();
        }
    }

    /**
     * Package-private, and returns this so calls can chain. templateType becomes filterType and
     * firstPass picks the mask set. materialId is stored but not read in this class.
     */
    FaceModuleFilter setParams(
            int materialId, float strength, String configPath, boolean showOriginal, int templateType, boolean
            firstPass) {
        this.materialId = materialId;
        this.strength = strength;
        this.configPath = configPath;
        this.showOriginal = showOriginal;
        this.filterType = templateType;
        this.primaryPass = firstPass;
        return this;
    }

}
