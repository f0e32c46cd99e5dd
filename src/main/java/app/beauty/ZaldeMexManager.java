/*
 * Keeps one shared manager for cloud beautify effects. loadEffects fetches the effect groups in
 * the background and stores them; the find methods then look up a group or effect for a model, and
 * startProcessing turns the current picture, face points and EXIF data into a beautify task.
 * Nothing is processed until groups are loaded, and reset clears the groups and both kept
 * requests.
 */
package app.beauty;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import app.async.BackgroundExecutor;
import callback.EffectLoadCallback;
import app.filter.ZaldeMexLogger;
import app.beautify.task.BaseTask;
import app.beautify.task.BeautifyListQueryTask;
import app.metadata.BeautifyCallback;
import app.metadata.BeautifyManager;
import app.metadata.BeautifyTask;
import app.metadata.CloudBeautifyData;
import app.metadata.ExifInfo;
import cloud.evvelor.ZaldeMexAnalytics;
import cloud.evvelor.ZaldeMexConfig;
import cloud.evvelor.ZaldeMexPaths;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.library.cloudbeautify.bean.EffectInfo;
import com.renvozo.library.cloudbeautify.bean.GroupInfo;
import com.renvozo.library.cloudbeautify.bean.PointGroup;
import com.renvozo.meitupic.modularcloudfilter.api.ZaldeMexApi;
import com.renvozo.meitupic.modularcloudfilter.model.CFModel;
import com.renvozo.meitupic.modularcloudfilter.util.ZaldeMexUtils;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZaldeMexManager {

    private static ZaldeMexManager instance;

    /**
     * Task from the last startProcessing call, kept so cancelRequest can stop it.
     */
    private BaseTask currentRequest;
    /**
     * List query reused by loadEffects until it is cancelled or reset; cancelCurrentRequest
     * cancels it.
     */
    private BeautifyListQueryTask request;
    /**
     * Groups from the last loadEffects; while null, the find methods return null and
     * startProcessing does nothing.
     */
    private List<GroupInfo> effects = null;

    private ZaldeMexManager() {

    }

    public static ZaldeMexManager getInstance() {
        if (instance == null) {
            instance = new ZaldeMexManager();
        }
        return instance;
    }

    public void cancelRequest() {
        if (currentRequest != null) {
            currentRequest.cancel();
        }
    }

    public void cancelCurrentRequest() {
        if (request != null) {
            request.cancel();
        }
    }

    public EffectInfo findEffect(CFModel model, GroupInfo curGroup) {
        if (effects == null) {
            return null;
        }
        if (model == null) {
            return null;
        }

        if (model.getEffectId() == null || model.getGroupId() == null || curGroup == null) {
            return null;
        }

        // Searches only the given group's effects, matching by effect id.
        List<EffectInfo> eList = curGroup.getEffectList();
        for (int j = 0; j < eList.size(); j++) {
            EffectInfo e = eList.get(j);
            if (e.getEffectId().equals(model.getEffectId())) {
                return e;
            }
        }
        return null;
    }

    public GroupInfo findGroup(CFModel model) {
        if (effects == null) {
            return null;
        }
        if (model == null) {
            return null;
        }

        if (model.getEffectId() == null || model.getGroupId() == null) {
            return null;
        }

        // Returns the first stored group whose id equals the model's group id.
        for (int i = 0; i < effects.size(); i++) {
            GroupInfo tmpGroup = effects.get(i);
            if (model.getGroupId().equals(tmpGroup.getGroupId())) {
                return tmpGroup;
            }
        }
        return null;
    }

    public List<GroupInfo> getGroups() {
        return effects;
    }

    @MainThread
    public void startProcessing(EffectInfo effect, @NonNull BeautifyCallback callback) {
        if (effects == null) {
            return;
        }
        // The session key is sent when non-empty; otherwise a fixed default string takes its
        // place.
        ZaldeMexApi.updateUid(ZaldeMexUtils.getLoginUserId(), !(AccountLoginHelper.getSessionKey().equalsIgnoreCase("")) ? AccountLoginHelper.getSessionKey() : "android_default");

        // The sketch-selfie flag picks both the image path here and, below, which stored face data
        // is used.
        String picPath = ZaldeMexConfig.CategoryState.sketchSelfie ? ZaldeMexPaths.cutEffectBitmapPath : ZaldeMexPaths.originBitmapPath;
        BeautifyTask.Builder builder = new BeautifyTask.Builder(picPath, effect)
                .setCacheEnabled(true)
                .setFaceRectEnabled(true);

        // Picture source is 1 for album pictures; otherwise 2 or 3 depending on the sketch-selfie
        // flag.
        if (ZaldeMexAnalytics.isFromAlbum()) {
            builder.setPictureSource(1);
        } else {
            if (ZaldeMexConfig.CategoryState.sketchSelfie) {
                builder.setPictureSource(2);
            } else {
                builder.setPictureSource(3);
            }
        }

        // 人脸数据处理
        MTFaceData faceData;
        if (ZaldeMexConfig.CategoryState.sketchSelfie) {
            faceData = ZaldeMexConfig.FaceState.firstFace;
        } else {
            faceData = ZaldeMexConfig.FaceState.secondFace;
        }
        // Each face adds one point group built from a copy of its points; with no face data, none
        // are added.
        if (faceData != null && faceData.getFaceCounts() > 0) {
            for (int i = 0; i < faceData.getFaceCounts(); i++) {
                List pList = new ArrayList<>(Arrays.asList(((MTFaceFeature) faceData.getFaceFeautures().get(i)).facePoints));
                PointGroup pointGroup = new PointGroup("106", pList);
                builder.addPoint(pointGroup);
            }
        }

        ExifInterface cameraExif = ZaldeMexConfig.FaceState.exifInfo;
        ExifInfo exifInfo = new ExifInfo();
        // EXIF tags are copied only when present, but the faceLimit value is set either way.
        if (cameraExif != null) {
            exifInfo.setExif(cameraExif);
        }
        exifInfo.setFrontOrBack(ZaldeMexConfig.FaceState.faceLimit);
        builder.setExifInfo(exifInfo);

        currentRequest = BeautifyManager.getInstance().beautify(builder.build(),
                callback);
    }

    public void reset() {
        currentRequest = null;
        request = null;

        effects = null;
        // Also releases the shared BeautifyManager; startProcessing then returns early until
        // loadEffects runs again.
        BeautifyManager.getInstance().release();
    }

    @MainThread
    public void loadEffects(@Nullable final EffectLoadCallback callback) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    // Reuses the previous query unless there is none or it was cancelled.
                    if (request == null || request.isCancelled()) {
                        request = BeautifyManager.createResult(1, null);
                    }
                    CloudBeautifyData data = (CloudBeautifyData) request.execute();
                    // Groups are stored even when the response code is non-zero; only code 0
                    // counts as success.
                    effects = data.getFeatureList();
                    ZaldeMexLogger.logInfo("获取效果列表结果 " + data.getInfo().getCode());
                    success = data.getInfo().getCode() == 0;
                } catch (Exception e) {
                    // Any failure, a null response included, is logged and leaves success false.
                    ZaldeMexLogger.logException("请求效果列表失败", e);
                } finally {
                    // The callback runs once per load, inside the background runnable, whatever
                    // the outcome.
                    if (callback != null) {
                        callback.onLoaded(success);
                    }
                }
            }
        });

    }
}
