/*
 * Prepares a picture from one of three sources (camera capture, screen preview or album file) for
 * later editing, using the native bitmap pipeline on a background thread. The public entry points
 * pick a source and a retouch flag and hand off to startPreProcess. startPreProcess resets shared
 * PictureData state and queues runPreProcess, which loads or decodes the source into the pipeline
 * entry "tag_image_original". When retouching, it then detects and matches faces and may remove
 * spots, before copying the result to "tag_image_original__pre_processed". Progress and failure
 * are reported through PictureData flags, CountFlagState events on EventBus and uiMessageWhat
 * messages to the UI handler. All pipeline work runs while holding the static preProcessLock, and
 * cameraConfiguration and photoInfo are read only when the background task runs.
 */
package app.picture.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.album2.util.CameraHelper;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.event.CountFlagState;
import com.renvozo.bean.BeautyFileBean;
import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.core.face.EffectFaceData;
import com.renvozo.core.face.InterPoint;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.processor.FaceFeatureProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.bean.MTImage;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.detect.fr.MTFRExtractor;
import com.renvozo.face.detect.fr.bean.MTFaceRecognition;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ExifHelper2;
import com.renvozo.image_process.FaceManager;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.meitupic.meltenor.module.ModulePaths;
import com.renvozo.pug.core.PugLog;
import com.renvozo.pushagent.bean.ModelAdaptStrategy;
import com.renvozo.util.BeautyFileManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.async.BackgroundExecutor;
import image.cache.QualityCache;
import exif.ExifTags;
import files.FileUtils;
import imageinfo.ImageInfoUtil;
import app.image2.ImageUtils;
import logging.Logger2;
import camera.effect.PictureData;
import nativeprocess.NativeBitmapPipeline;
import org.greenrobot.eventbus.EventBus;
import app.camera.settings.CameraSettings;
import app.camera.settings.PhotoSizeConfig;
import toast.ToastUtil;
import ui.BitmapUtils;

public class PicturePreProcessController extends AbsUIController {
    private static final String TAG = "PicturePreProcessController";

    /**
     * Message code for every failure message this controller sends to its UI handler; album-file
     * failures also set arg1 to 1 so the receiver can tell them apart.
     */
    public static final int uiMessageWhat = AbsUIController.allocateUniqueMessageWhat();
    /**
     * Face recognition extractor, fetched lazily from FaceManager and reused; runPreProcess
     * fetches it again if it is still null when faces are found.
     */
    private MTFRExtractor frExtractor;

    private CameraConfiguration cameraConfiguration;
    
    /**
     * Held for the whole pipeline section of runPreProcess, so only one pre-process touches the
     * shared pipeline at a time; notify() in its finally block wakes one thread waiting on it.
     */
    public static final Object preProcessLock = new Object();

    /**
     * Only consulted for album-file sources, where its beautyAntiAcneEnable flag decides whether
     * spot removal may run; null means it does not.
     */
    @Nullable
    private PhotoInfoBean photoInfo;
    
    public PicturePreProcessController(@NonNull Activity activity) {
        super(activity);
    }
    
    /**
     * Turns a bracketed, comma-separated list into floats, e.g. "[0.5, 1.2]" gives {0.5f, 1.2f};
     * Float.parseFloat trims the spaces. An empty list leaves one empty token, which makes
     * parseFloat throw NumberFormatException, and a null input throws on replace.
     */
    public float[] parseFaceCoefficients(String coefficientStr) {
        coefficientStr = coefficientStr.replace("[","");
        coefficientStr = coefficientStr.replace("]", "");

        String[] s1 = coefficientStr.split(",");
        float[] floats = new float[s1.length];
        for (int i = 0 ; i < s1.length; i++) {
            floats[i] = Float.parseFloat(s1[i]);
        }
        return floats;
    }
    /**
     * Builds a personal face mask for the first detected face, or returns null when no usable mask
     * or face data exists; runPreProcess passes the result into spot removal.
     */
    private NativeBitmap processFaceMask(NativeBitmap processedFace){
        BeautyFileBean beautyFileBean = BeautyFileManager.getInstance().getBeautyFileBean();
        // The stored mask is used only if BeautyFileManager reports a face match, its bean exists
        // with status "1", and the mask bitmap is valid; any failed check returns null below.
        NativeBitmap maskBitmap = BeautyFileManager.getInstance().isFaceMatched() &&
                (beautyFileBean != null) &&
                "1".equals(beautyFileBean.getStatus()) &&
                BitmapUtil.isBitmapValid(beautyFileBean.getMaskNativeBitmap()) ? beautyFileBean.getMaskNativeBitmap() : null;
        if(maskBitmap == null){
            return null;
        }

        // The coefficients string comes from the same bean that passed the checks above, so it is
        // read only when a mask was found.
        float[] face_coefficients = parseFaceCoefficients(beautyFileBean.getFace_coefficient());
        MTFaceData mtFaceData = PictureData.getInstance().faceData.value;
        if (mtFaceData != null && mtFaceData.getFaceCounts() != 0) {
            //人脸信息参数预处理值
            EffectFaceData effectFaceData = FaceUtil.toEffectFaceData(mtFaceData);
            String modePath = ModulePaths.rootPath + File.separator + "3DFaceModels";
            ArrayList<MTFaceFeature> mtFaceFeatures = mtFaceData.getFaceFeautures();
            if (mtFaceFeatures == null || mtFaceFeatures.size() == 0) {
                return null;
            }
            // Currently only deformed with first face features , may lead to problem !!!
            MTFaceFeature featrueInfo = mtFaceFeatures.get(0);
            List faceList = Arrays.asList(featrueInfo.facePoints);

            NativeBitmap bitmap;
            int faceNum = 0;
            // The native call combines the mask, the face bitmap, the coefficients and the first
            // face's points and bounds, using the 3D face models under ModulePaths.rootPath and
            // the "model/mtskin" asset path.
            bitmap = FaceFeatureProcessor.processUserFaceFeatureMaskWithJudge(maskBitmap,
                    processedFace,
                    face_coefficients,
                    effectFaceData,
                    faceNum,
                    new ArrayList<>(faceList),
                    featrueInfo.faceBounds,
                    modePath,
                    "model/mtskin",
                    BaseApplication.getApplication().getAssets());
            return bitmap;
        }
        return null;
    }
    /**
     * Body of the background task; fromFile means an album path, fromPreview means the
     * screen-captured preview bitmap, and neither means camera capture data. Each early return
     * still sets previewPreProcessed so waiters are not left blocked on that flag.
     */
    private void runPreProcess(boolean fromFile, final boolean fromPreview, String filePath, boolean retouch) {
        // Album EXIF user comments are read before decoding; any Throwable is only logged, so a
        // bad comment never stops the load.
        if (fromFile && !fromPreview) {
            try {
                PictureData.getInstance().albumFileExifComment.value =
                        MTExifUserCommentManager.readExifUserCommentInfoFromImage(filePath);
            } catch (Throwable throwable) {
                Logger2.error(TAG, throwable);
            }
        }
        if (fromFile && !fromPreview) {
            // loadPicture has already reported the failure to the UI and EventBus, so only the
            // flag is set here.
            if (!loadPicture(filePath)) {
                PictureData.getInstance().previewPreProcessed.value = true;
                return;
            }
        }
        else {
            if (!fromFile && !isPreProcessEnabled() && !fromPreview) {
                PictureData.getInstance().previewPreProcessed.value = true;
                return;
            }
            // checkEffectBitmap reports a missing preview bitmap itself; here it just ends the
            // run.
            if (fromPreview && !checkEffectBitmap() && !fromFile) {
                PictureData.getInstance().previewPreProcessed.value = true;
                return;
            }
        }

        Logger2.debug("PictureData", "start initializing NativeBitmap Pipeline...");
    
        NativeBitmapPipeline pipeline = NativeBitmapPipeline.getOriginal();
        // Everything from here on runs under preProcessLock, and the finally block always marks
        // both flags done, recycles retained pipeline bitmaps and notifies.
        synchronized (preProcessLock) {
            try {
                PictureData.getInstance().originalPreProcessed.value = false;

                // True only for camera capture, when both fromFile and fromPreview are false; it
                // is passed as the second argument of every copyTo below.
                boolean isFirstRun = fromFile || fromPreview ? false : true;
                // 1 only when the original comes from the album file
                int isFromLfp = 0;
                
                if (isFirstRun) {
                    // Devices on the capture-one-frame strategy take the original from the
                    // screen-captured originalBitmap instead of decoding JPEG bytes.
                    boolean captureOneFrame = ModelAdaptStrategy.takePicByCaptureOneFrame();
                    if (captureOneFrame) {
                        if (BitmapUtils.isValid(PictureData.getInstance().originalBitmap.value)) {
                            pipeline.createFromBitmap("tag_image_original", PictureData.getInstance().originalBitmap.value);
                            Logger2.debug("PictureData",
                                                         "create original bitmap in pipeline from screen capture original bitmap");
                        }
                    } else {
                        RectF squareRect = PictureData.getInstance().squareRect.value;
                        // Without capture bytes or a crop rectangle nothing is created, so the
                        // camera path leaves "tag_image_original" unset.
                        if (PictureData.getInstance().data != null && squareRect != null) {
                            // EXIF is read from the JPEG bytes before decoding. An IOException is
                            // printed, and pictureExif is cleared.
                            if (CameraSettings.overseaFlag
                                    && PictureData.getInstance().tag instanceof MTCamera.JpegData) {
                                MTCamera.JpegData data = (MTCamera.JpegData) PictureData.getInstance().tag;
                                long time = System.currentTimeMillis();
        
                                try {
                                    ExifInterface exifInterface = new ExifInterface(new ByteArrayInputStream(data.data));
                                    PictureData.getInstance().pictureExif.value = ExifHelper2.readExifAttributes(exifInterface, ExifTags.ATTRIBUTES);
                                    Logger2.info(TAG, "## exif: " + (System.currentTimeMillis() - time));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    PictureData.getInstance().pictureExif.value = null;
                                }
                            }
    
                            // Decodes the JPEG bytes at the configured picture size, then crops to
                            // squareRect, taking the EXIF orientation into account.
                            pipeline.createFromBytes("tag_image_original", PictureData.getInstance().data,
                                                  PhotoSizeConfig.getPictureSize(), false)
                                               .selectBitmap("tag_image_original")
                                               .cutWithExif(squareRect, PictureData.getInstance().exifOrientation.value.intValue());
    
                            Logger2.debug("PictureData", "create original bitmap in pipeline from camera data");
    
                            // Camera configuration is applied to the decoded image in place,
                            // before the entry is aliased.
                            CameraHelper.applyConfiguration(pipeline.getBitmap("tag_image_original").getImage(),
                                                                            cameraConfiguration);
    
                            pipeline.alias("tag_image_original");
                        }
                    }
                }
                
                else if (fromPreview && BitmapUtils.isValid(PictureData.getInstance().previewBitmap.value)) {
                    // Preview source: the effect bitmap captured from the screen becomes the
                    // original.
                    pipeline.createFromBitmap("tag_image_original",
                            PictureData.getInstance().previewBitmap.value);
                    // The configuration is applied to the preview bitmap after it is handed to the
                    // pipeline.
                    if (CameraHelper.isEnabled()) {
                        CameraHelper.applyConfiguration(PictureData.getInstance().previewBitmap.value,
                                cameraConfiguration);
                    }

                    Logger2.debug("PictureData",
                            "create original bitmap in pipeline from screen capture effect bitmap");
                }
                //来自相册，走file这条基本路
                else if (fromFile && BitmapUtil.isBitmapValid(PictureData.getInstance().loadFromAlbumOriNativeBitmap.value)) {
                    // Album source: the 960 px decode from loadPicture may be replaced with a
                    // larger decode here before it enters the pipeline.
                    loadScaledBitmap();

                    pipeline.createFromNative("tag_image_original",
                                                    PictureData.getInstance().loadFromAlbumOriNativeBitmap.value);

                    Logger2.debug("PictureData", "create original bitmap in pipeline from file");
                    // Marks the album source so the anti-acne gate below checks photoInfo.
                    isFromLfp = 1;
                }

                NativeBitmap original = pipeline.getBitmap("tag_image_original");
                
                // For album files the preview bitmap is replaced with the pipeline's original
                // image, so later preview code shows the possibly larger decode.
                if (fromFile) {
                    PictureData.getInstance().previewBitmap.value = original.getImage();
                }

                if (retouch) {
                    Logger2.debug("PictureData", "start preprocess image: process retouch");

                     // startPreProcess clears faceData before every run, so detection normally
                     // happens here on the pipeline original.
                     if (PictureData.getInstance().faceData.value == null) {
                         if (original != null && !original.isRecycled()) {
                             MTFaceData faceData = FaceManager.genderDetect_NativeBitmap(original,
                                                                                         MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA);
                             PictureData.getInstance().faceData.value = faceData;
                             int faceCounts = faceData.getFaceCounts();
                             // faceGenderKnown ends up true only when exactly one face is found
                             // and it is classed male; zero faces, several faces or a female face
                             // all give false.
                             if (faceCounts <= 1) {
                                 if (faceCounts != 0) {
                                     MTFaceFeature info = faceData.getFaceFeautures().get(0);
                                     if (FaceUtil.MTGender.MALE == FaceUtil.getGender(info)) {
                                         Logger2.debug("camera_gender", "boy");
                                         PictureData.getInstance().faceGenderKnown.value = true;
                                     } else {
                                         Logger2.debug("camera_gender", "girl");
                                         PictureData.getInstance().faceGenderKnown.value = false;
                                     }
                                 } else {
                                     PictureData.getInstance().faceGenderKnown.value = false;
                                 }
                             } else {
                                 PictureData.getInstance().faceGenderKnown.value = false;
                             }
    
                             // Unlike the flag above, previewFaceGender follows the first face
                             // even when several are found, and is UNDEFINE_GENDER with none.
                             if (faceCounts > 0) {
                                 MTFaceFeature info = faceData.getFaceFeautures().get(0);
                                 if (FaceUtil.MTGender.MALE == FaceUtil.getGender(info)) {
                                     PictureData.getInstance().previewFaceGender.value = FaceUtil.MTGender.MALE;
                                 } else {
                                     PictureData.getInstance().previewFaceGender.value = FaceUtil.MTGender.FEMALE;
                                 }
                             } else {
                                 PictureData.getInstance().previewFaceGender.value = FaceUtil.MTGender.UNDEFINE_GENDER;
                             }
                         }
                     }
    
                    NativeBitmap mask = null;
                    MTFaceData faceData = PictureData.getInstance().faceData.value;
                    // With faces, recognition runs on the primary detect image and the original
                    // features, and BeautyFileManager matches the results before processFaceMask
                    // checks the match; with none, the match is cleared so no stale mask is used.
                    if (faceData != null && faceData.getFaceCounts() > 0) {
                        // initialize the first trigger of face match
                        if (frExtractor == null) {
                            frExtractor = FaceManager.getFrExtractorInstance();
                        }
                        MTImage portraitImg = faceData.getPrimaryDetectImage();
                        ArrayList<MTFaceFeature> mtFaceFeatures = faceData.getFaceFeaturesOriginal();
                        if (portraitImg != null && mtFaceFeatures != null && mtFaceFeatures.size() != 0) {
                            ArrayList<MTFaceRecognition> recognitions = frExtractor.detect(portraitImg, mtFaceFeatures);
                            BeautyFileManager.getInstance().matchFaces(recognitions);
                        }
                        mask = processFaceMask(original);
                    } else {
                        BeautyFileManager.getInstance().setFaceMatched(false);
                    }
                    
                    // Spot removal needs at least one detected face.
                    boolean enableFaceBressRemove = PictureData.getInstance().faceData != null
                                                    && PictureData.getInstance().faceData.value != null
                                                    && PictureData.getInstance().faceData.value.getFaceCounts() > 0;
                    
                    // Album files retouch only when photoInfo enables anti-acne; camera and
                    // preview sources always may.
                    boolean retouchEnable = false;
                    if (isFromLfp == 1) {
                        if (photoInfo != null && photoInfo.beautyAntiAcneEnable) {
                            retouchEnable = true;
                        }
                    }
                    else {
                        retouchEnable = true;
                    }

                    if (enableFaceBressRemove && retouchEnable) {
                        // Acne removal is forced when the applied galtaRen material has the id
                        // compared here, even if the removeAcne setting is off.
                        boolean isGaltaRenApplied = PictureData.getInstance().galtaRenApplied.value != null &&
                            PictureData.getInstance().galtaRenApplied.value.getMaterialId() ==
                            200199999L;

                        // InterPoint is computed from the original and the face data and then
                        // passed into removeSpotsForFaces.
                        InterPoint interPoint = new InterPoint();
                        interPoint.run(pipeline.getBitmap("tag_image_original"),
                                FaceUtil.toEffectFaceData(PictureData.getInstance().faceData.value));
                        
                        // The original is copied first, so spot removal changes only the
                        // pre-processed copy and "tag_image_original" stays untouched.
                        pipeline.selectBitmap("tag_image_original")
                                .copyTo("tag_image_original__pre_processed", isFirstRun)
                                .selectBitmap("tag_image_original__pre_processed")
                                .selectBitmap("tag_image_original__pre_processed")
                                .removeSpotsForFaces(PictureData.getInstance().faceData.value, interPoint,
                                        CameraSettings.removeAcne.getBoolean()||isGaltaRenApplied, mask)
                                .alias("tag_image_original__pre_processed");
                    } else {
                        // Without faces or permission, the pre-processed entry is a plain copy of
                        // the original, so later steps can always read it.
                        pipeline.selectBitmap("tag_image_original")
                                .copyTo("tag_image_original__pre_processed", isFirstRun);
                    }
                    Logger2.debug("PictureData", "finish preprocessing retouch");
                } else {
                    pipeline.selectBitmap("tag_image_original")
                            .copyTo("tag_image_original__pre_processed", isFirstRun);
                    Logger2.debug("PictureData", "finish preprocessing");
                }

                // Success posts CountFlagState with first argument 2 and true; the failure path
                // below posts it with false.
                PictureData.getInstance().previewPreProcessed.value = true;
                EventBus.getDefault().post(new CountFlagState(2, true));
                Logger2.debug("PictureData", "notify ActivityPicturePostProcess pre-process finish");
            } catch (Exception e) {
                Logger2.error(TAG, e);
                // Failures notify the UI handler, with arg1 = 1 for album files, matching
                // loadPicture's failure message.
                Message msg = getUiHandler().obtainMessage(uiMessageWhat);
                if (fromFile) {
                    msg.arg1 = 1;
                }
                msg.sendToTarget();
                EventBus.getDefault().post(new CountFlagState(2, false));
            } finally {
                // The flags are set even after an exception, so code waiting on them can continue
                // and check for the failure message instead.
                PictureData.getInstance().previewPreProcessed.value = true;
                PictureData.getInstance().originalPreProcessed.value = true;
                pipeline.recycleRetained();
                // notify() is legal here because the thread still holds preProcessLock inside the
                // synchronized block.
                preProcessLock.notify();
            }
        }
    }
    
    /**
     * Resets shared state on the calling thread, then runs runPreProcess on BackgroundExecutor, so
     * exceptions there never reach the caller.
     */
    private void startPreProcess(boolean retouch, boolean fromFile, String imgPath, final boolean fromPreview) {
        Logger2.debug("PictureData", "preProcessImageInNativeBitmapPipeline");
        
        // Preview runs keep the existing flags and only clear faceData; the other sources restart
        // from not processed.
        if (!fromPreview) {
            PictureData.getInstance().previewPreProcessed.value = false;
            PictureData.getInstance().originalPreProcessed.value = false;
            PictureData.getInstance().originalFromCapture.value = false;
        }
        // Cleared for every source, so runPreProcess always runs face detection again when
        // retouching.
        PictureData.getInstance().faceData.value = null;
        if (fromFile) {
            Logger2.debug("PictureData", "reset previewBitmap in preProcessImageInNativeBitmapPipelineGL");
            // Album pictures do not use the camera's screen or device orientation, so both are
            // reset.
            PictureData.getInstance().screenRotation.reset();
            PictureData.getInstance().deviceOrientation.reset();
        }
        // Fetched here on the calling thread, so the background task normally finds it ready.
        if (frExtractor == null) {
            frExtractor = FaceManager.getFrExtractorInstance();
        }
    
        BackgroundExecutor.execute(() -> runPreProcess(fromFile, fromPreview, imgPath, retouch));
    }

    /**
     * Returns whether a valid preview bitmap exists, posting CountFlagState with first argument 1
     * and the result; on failure it also sends uiMessageWhat without arg1.
     */
    private boolean checkEffectBitmap() {
        if (BitmapUtils.isValid(PictureData.getInstance().previewBitmap.value)) {
            EventBus.getDefault().post(new CountFlagState(1, true));
            return true;
        } else {
            Message msg = getUiHandler().obtainMessage(uiMessageWhat);
            msg.sendToTarget();
            EventBus.getDefault().post(new CountFlagState(1, false));
            return false;
        }
    }

    private boolean isPreProcessEnabled() {
        return true;
    }

    /**
     * Records the album path, decodes the file at 960 px into the preview state and reports the
     * result; it returns false, after notifying the UI and setting loadFromAlbumFail, when
     * decoding fails.
     */
    private boolean loadPicture(String imgPath) {
        PictureData.getInstance().loadFromAlbumFilePath.value = imgPath;
        
        // The EXIF-aware size is stored for loadScaledBitmap, which uses it to decide whether a
        // larger decode is worth doing.
        int[] oriDimension = ImageInfoUtil.getImageSizeWithExif(imgPath);
        PictureData.getInstance().oriDimension = oriDimension;

        NativeBitmap originalImageBitmap = MteImageLoader.loadImageFromFileToNativeBitmap(imgPath,
                960,
                true,
                false);

        if (BitmapUtil.isBitmapValid(originalImageBitmap)) {
            PictureData.getInstance().loadFromAlbumOriNativeBitmap.value = originalImageBitmap;
            Bitmap bitmap = originalImageBitmap.getImage();
            PictureData.getInstance().previewBitmap.value = bitmap;
            // Aspect ratio is height over width, e.g. a 720 x 960 decode gives 960 / 720 ≈ 1.333.
            PictureData.getInstance().aspectRatio.value = bitmap.getHeight() / (float)bitmap.getWidth();
            EventBus.getDefault().post(new CountFlagState(1, true));
            // On the oversea flag, EXIF attributes are read from the file; an IOException clears
            // pictureExif and the load still succeeds.
            if (CameraSettings.overseaFlag) {
                try {
                    ExifInterface exifInterface = new ExifInterface(imgPath);
                    PictureData.getInstance().pictureExif.value = ExifHelper2.readExifAttributes(exifInterface, ExifTags.ATTRIBUTES);
                } catch (IOException e) {
                    e.printStackTrace();
                    PictureData.getInstance().pictureExif.value = null;
                }
            }
            return true;
        } else {
            Message msg = getUiHandler().obtainMessage(uiMessageWhat);
            msg.arg1 = 1;
            msg.sendToTarget();
            EventBus.getDefault().post(new CountFlagState(1, false));
            PictureData.getInstance().loadFromAlbumFail.value = true;
            return false;
        }
    }
    
    /**
     * Re-decodes the album file at a larger size when both the original and the quality limit
     * exceed 960 px; the 960 px bitmap stays if the new decode is invalid. It returns false only
     * when the size or path is missing.
     */
    private boolean loadScaledBitmap() {
        int screenWidth = PhotoSizeConfig.getPictureSize();
        int maxSize = new QualityCache(screenWidth, screenWidth, PictureData.getInstance().loadFromAlbumFilePath.value).maxSize();
        
        int[] size = PictureData.getInstance().oriDimension;
    
        if (size == null || size.length != 2 || TextUtils.isEmpty(PictureData.getInstance().loadFromAlbumFilePath.value)) {
            return false;
        }
        // For example, a 4000 x 3000 file with a maxSize of 2048 needs scaling, and a 900 x 700
        // file does not.
        boolean needScale = (size[0] > 960 || size[1] > 960) && maxSize > 960;
        if (needScale) {
            // The limit never exceeds the file's longer side: 4000 x 3000 with maxSize 2048 stays
            // 2048, and 1500 x 1000 with maxSize 2048 becomes 1500.
            maxSize = Math.min(maxSize, Math.max(size[0], size[1]));
            
            NativeBitmap originalBitmap = MteImageLoader.loadImageFromFileToNativeBitmap(PictureData
                    .getInstance().loadFromAlbumFilePath.value, maxSize, true, false);
            if (BitmapUtil.isBitmapValid(originalBitmap)) {
                PictureData.getInstance().loadFromAlbumOriNativeBitmap.value = originalBitmap;
            }
        }
        return true;
    }
    
    /**
     * Sets up an album picture for editing: it clears capture state, picks a new save path under
     * the storage directory, then starts the file pre-process.
     */
    public void prepareImage(String filePath) {
        PictureData.getInstance().previewPreProcessed.value = false;
        PictureData.getInstance().originalPreProcessed.value = false;

        try {
            PictureData.getInstance().exifInterface = null;

            String dirPath = PhotoSizeConfig.getStoragePath();
            FileUtils.ensureDirectory(dirPath);
            PictureData.getInstance().pictureSavePath.value = dirPath + ImageUtils.makeOriginalFileName();
            PictureData.getInstance().data = null;
            
            // Movie-filter mode forces a 16:9 ratio, i.e. 16 / 9f ≈ 1.778.
            if (PictureData.getInstance().movieFilterApplied.value.booleanValue()) {
                PictureData.getInstance().aspectRatio.value = 16 / 9f;
            }

            preProcessImage(filePath);
        } catch (Throwable throwable) {
            PugLog.recordThrowable(TAG, throwable);
            ToastUtil.showToastWithContext(BaseApplication.getApplication(),
                                           BaseApplication.getApplication().getString(R.string.load_pic_failed_restart_app));
        }
    }
    
    /**
     * Runs with retouch = true, fromFile = true, the given path and fromPreview = false.
     */
    public void preProcessImage(String filePath) {
        startPreProcess(true, true, filePath, false);
    }
    
    /**
     * Runs the camera-capture source (both fromFile and fromPreview false) with retouch on.
     */
    public void preProcessPreview() {
        startPreProcess(true, false, null, false);
    }
    
    /**
     * Stores a valid captured bitmap as the preview. When originalInput is true it also marks both
     * stages done, clears EXIF and flags the original as captured. completeRunnable runs on the
     * calling thread even when the bitmap is invalid.
     */
    public void saveScreenCapture(Bitmap bitmap, boolean originalInput, Runnable completeRunnable) {
        if (BitmapUtils.isValid(bitmap)) {
            Logger2.debug("PictureData", "save screen capture bitmap to PictureData.previewBitmap.value");
            PictureData.getInstance().previewBitmap.value = bitmap;
            if (originalInput) {
                PictureData.getInstance().previewPreProcessed.value = true;
                PictureData.getInstance().pictureExif.value = null;
                PictureData.getInstance().originalPreProcessed.value = true;
                PictureData.getInstance().originalFromCapture.value = true;
                PictureData.getInstance().aspectRatio.value = bitmap.getHeight() / (float)bitmap.getWidth();
            }
        }
        
        if (completeRunnable != null) {
            completeRunnable.run();
        }
    }
    
    /**
     * Runs the preview source (fromPreview = true) with retouch = false, so no face detection or
     * spot removal happens.
     */
    public void preProcessRetouch() {
        startPreProcess(false, false, null, true);
    }
    
    public void setCameraConfiguration(@NonNull CameraConfiguration cameraConfiguration) {
        this.cameraConfiguration = cameraConfiguration;
    }

    public void setPhotoInfo(@Nullable PhotoInfoBean photoInfo) {
        this.photoInfo = photoInfo;
    }
}
