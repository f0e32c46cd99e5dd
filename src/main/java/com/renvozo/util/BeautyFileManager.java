/*
 * Singleton that keeps the local beauty profile, a staging copy of the remote profile, the
 * face-match result and the latest face-feature output. A profile handed to setBeautyFileBean
 * starts an asynchronous Glide load of its mask, which is stored as a NativeBitmap and saved.
 * matchFaces compares detected faces against the stored fr JSON. uploadBeauty copies the staged
 * remote values and the feature mask into the local bean, saves it, and then sends it through the
 * API client. saveToPreferences writes the bean as JSON without its mask and writes the mask
 * separately as a JPEG file.
 */
package com.renvozo.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.reflect.TypeToken;
import com.renvozo.bean.BeautyFileBean;
import com.renvozo.bean.BeautyFileWrapperBean;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.openglEffect.FaceFeaturesProcessResult;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.detect.fr.MTFRUtils;
import com.renvozo.face.detect.fr.bean.MTFaceRecognition;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.mtxx.global.config.AppPaths;
import com.renvozo.webview.utils.GsonHelper;

import frame.GlideRequestsFactory;
import ui.BitmapUtils;
import app.network.BeautyProfileApi;
import app.prefs.PreferenceUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * @Description: BeautyFileManager 美颜调取，单例
 */
public class BeautyFileManager {

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully built
     * instance.
     */
    private volatile static BeautyFileManager instance = null;

    /**
     * Starts with a default local profile whose status is "1", an empty remote profile, no match
     * and a FlagState that is valid but not ready.
     */
    private BeautyFileManager() {
        this.apiClient = new BeautyProfileApi();
        this.matchIndex = -1;
        this.flagState = new FlagState();
        initState(false);
    }

    public static BeautyFileManager getInstance() {
        // The unlocked check avoids taking the lock once the instance exists. The second check
        // inside the lock stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (BeautyFileManager.class) {
                if (instance == null) {
                    instance = new BeautyFileManager();
                }
            }
        }
        return instance;
    }

    private BeautyProfileApi apiClient;
    private BeautyFileBean beautyFileBean; //美颜对象
    private BeautyFileBean remoteBean; //美颜对象，用于暂存远端数据；
    private boolean faceMatched; //人脸匹配结果；
    private int matchIndex; //人脸匹配索引；
    private FlagState flagState; //状态标示管理器；
    private FaceFeaturesProcessResult featureResult; //人脸特征输出结果，用于作为上传的入参；

    /**
     * The mask is kept out of the preferences JSON and stored only at this path as a JPEG.
     */
    public static final String maskFilePath = AppPaths.getSaveDirectory() + File.separator + ".beautyFile" + File.separator + "beauty_file_mask.jpg";

    /**
     * Defaults that initState writes into every fresh local profile, passed to the bean as
     * strings.
     */
    private final String defaultBeautyValue = "0.3";
    private final String faceThreshold = "0.4";
    private final String faceObject = "50001001";

    /**
     * 加载mask
     */
    private void loadMask(String maskUrl) {
        // The bitmap arrives later. It is attached to whatever beautyFileBean holds at that
        // moment, and the whole profile, mask file included, is saved again.
        GlideRequestsFactory.with(BaseApplication.getApplication())
                .asBitmap()
                .load(maskUrl)
                .into(new SimpleTarget<Bitmap>() {

                          @Override
                          public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                              // An invalid bitmap is dropped: nothing is attached or saved, and
                              // there is no retry.
                              if (BitmapUtils.isValid(resource)) {
                                  NativeBitmap bitmap = NativeBitmap.createBitmap(resource);
                                  beautyFileBean.setMaskNativeBitmap(bitmap);
                                  saveToPreferences();
                              }
                          }
                      }
                );
    }

    /**
     * 初始化美颜Bean；
     *
     * @param reset true，表示重置，将美颜设置为无
     */
    private void initState(boolean reset) {
        this.faceMatched = false;

        this.matchIndex = -1;

        this.beautyFileBean = new BeautyFileBean();
        this.beautyFileBean.setBeauty_value(defaultBeautyValue);
        this.beautyFileBean.setFace_object(faceObject);
        this.beautyFileBean.setFace_value(faceThreshold);

        // Status "0" makes isAvailable return false whatever fr holds; "1" leaves the decision to
        // fr.
        if (reset) {
            this.beautyFileBean.setStatus("0");
        } else {
            this.beautyFileBean.setStatus("1");
        }

        // The staging bean starts with status "1", so copying it into the local bean keeps the
        // profile on unless its status is changed first.
        this.remoteBean = new BeautyFileBean();
        this.remoteBean.setStatus("1");

        this.featureResult = new FaceFeaturesProcessResult();
    }

    /**
     * 清除方法
     */
    public void clear() {
        // Resets to the switched-off state and saves it, so a later read of the preferences sees
        // status "0".
        initState(true);
        saveToPreferences();
    }

    /**
     * 复制远端Bean对数据至本地；
     */
    public void copyRemoteToLocal() {
        // Copies into the existing local bean field by field instead of replacing it. The mask
        // bitmap comes from featureResult, not from remoteBean; remoteBean supplies only the
        // feature_mask value.
        this.beautyFileBean.setBeauty_value(this.remoteBean.getBeauty_value());

        this.beautyFileBean.setMaskNativeBitmap(this.featureResult.uvMaskBitmap);

        this.beautyFileBean.setFace_coefficient(this.remoteBean.getFace_coefficient());
        this.beautyFileBean.setFace_object(this.remoteBean.getFace_object());
        this.beautyFileBean.setFace_value(this.remoteBean.getFace_value());
        this.beautyFileBean.setFeature_count(this.remoteBean.getFeature_count());
        this.beautyFileBean.setFeature_mask(this.remoteBean.getFeature_mask());
        this.beautyFileBean.setFr(this.remoteBean.getFr());
        this.beautyFileBean.setStatus(this.remoteBean.getStatus());
    }

    /**
     * 上传美颜方法；
     */
    public void uploadBeauty(BaseResponseCallback<ResponseBean> callback) {
        // The local bean is overwritten and saved before the request is sent, so the local change
        // stays even if the upload fails.
        this.copyRemoteToLocal();
        this.saveToPreferences();

        apiClient.addBeautyProfile(
                this.beautyFileBean.getFr(),
                this.beautyFileBean.getFeature_count(),
                this.beautyFileBean.getFace_coefficient(),
                this.beautyFileBean.getFace_object(),
                this.beautyFileBean.getFace_value(),
                this.beautyFileBean.getBeauty_value(),
                this.beautyFileBean.getFeature_mask(),
                callback
        );
    }

    public void fetchBeauty(BaseResponseCallback<ResponseBean> callback) {
        apiClient.deleteBeautyProfile(callback);
    }

    public BeautyFileBean getBeautyFileBean() {
        return beautyFileBean;
    }

    public FlagState getFlagState() {
        return flagState;
    }

    public int getMatchIndex() {
        return matchIndex;
    }

    public BeautyFileBean getRemoteBean() {
        return remoteBean;
    }

    public FaceFeaturesProcessResult getFeatureResult() {
        return featureResult;
    }

    public boolean isAvailable() {
        // Reads through the singleton rather than this. A profile counts as usable only with
        // status "1" and a non-empty fr.
        BeautyFileBean bean = BeautyFileManager.getInstance().getBeautyFileBean();
        return bean != null
                && "1".equals(bean.getStatus())
                && !TextUtils.isEmpty(bean.getFr());
    }

    public boolean isFaceMatched() {
        return faceMatched;
    }

    /**
     * 获取美颜列表
     */
    public void fetchBeautyList(BaseResponseCallback<BeautyFileWrapperBean> callback) {
        apiClient.getBeautyProfile(callback);
    }

    public void setBeautyFileBean(BeautyFileBean beautyFileBean) {
        this.beautyFileBean = beautyFileBean;

        //顺带加载mask；
        if (beautyFileBean != null) {
            loadMask(beautyFileBean.getFeature_mask());
        }
    }

    public void setFaceMatched(boolean faceMatched) {
        this.faceMatched = faceMatched;
    }

    public void setFeatureResult(FaceFeaturesProcessResult featureResult) {
        this.featureResult = featureResult;
    }

    /**
     * Flags that callers read and write directly. isComplete requires both valid and ready.
     */
    public class FlagState {
        public boolean valid = true;
        public boolean ready = false;
        /** The face values were touched, and changed, on the edit page. */
        public boolean touched = false;
        public boolean changed = false;

        public boolean isComplete() {
            return this.valid && this.ready;
        }

    }

    public void matchFaces(ArrayList<MTFaceRecognition> faces) {
        // The match is reset first, so every early return below leaves "no match".
        this.matchIndex = -1;
        this.faceMatched = false;

        if (faces == null || faces.size() == 0) {
            return;
        }

        // Without stored fr data there is nothing to compare against.
        if (this.beautyFileBean == null || TextUtils.isEmpty(this.beautyFileBean.getFr())) {
            return;
        }

        Type type = new TypeToken<MTFaceRecognition>() {
        }.getType();

        float[] scores = MTFRUtils.batchCompare(
                faces,
                (MTFaceRecognition) GsonHolder.get().fromJson(this.beautyFileBean.getFr(), type)
        );

        // The loop never breaks, so the last face scoring above the threshold wins. For example,
        // scores {0.5, 0.2, 0.7} give matchIndex 2 and faceMatched true.
        for (int index = 0; index < scores.length; index++) {
            float score = scores[index];
            // This 0.4 is a literal; changing the faceThreshold string stored in the bean does not
            // change it.
            if (score > 0.4) {
                //已匹配到；
                this.matchIndex = index;
                this.faceMatched = true;
            }
        }
    }

    public void fetchById(int id, BaseResponseCallback<ResponseBean> callback) {
        apiClient.getBeautyProfileStatus(id + "", callback);
    }

    /**
     * 保存到SP；
     * 注意：mask 单独抽出，单独存储；
     */
    public void saveToPreferences() {
        try {
            // The clone lets the mask be cleared for serialisation without removing it from the
            // live bean. A null bean fails here, the catch takes it, and nothing is saved.
            BeautyFileBean temp = (BeautyFileBean) this.beautyFileBean.clone();

            temp.setMaskNativeBitmap(null);

            String data = GsonHelper.getInstance().toJson(temp, new TypeToken<BeautyFileBean>() {
            }.getType());

            PreferenceUtils.putString2(
                    BaseApplication.getApplication(),
                    "KEY_BEAUTY_VALUE_SP",
                    data
            );

            // The mask file is written at quality 100 only when the mask is valid. Otherwise any
            // earlier file stays on disk.
            if (this.beautyFileBean != null && BitmapUtil.isBitmapValid(this.beautyFileBean.getMaskNativeBitmap())) {
                MteImageLoader.saveImageToDisk(
                        this.beautyFileBean.getMaskNativeBitmap(),
                        maskFilePath, 100
                );
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
