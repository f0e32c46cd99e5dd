/*
 * Database-mapped face material that keeps nine face-shape strengths as float strings, where a
 * column default of -1 means unset. initExtraFieldsIfNeed loads per-part defaults from a plist in
 * the content directory into mDefaultValue, and fills the fields from it if any are still unset.
 * It then caches readiness in mIsFullyInit, based on module readiness and the thumbnail file. The
 * getters parse the strings leniently to floats, while isFullyInitialized also rechecks the
 * fields, because the setters can unset them again later.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import android.content.res.AssetManager;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.renvozo.core.parse.MteDict;
import com.renvozo.core.parse.MtePlistParser;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;

import db.meta.ColumnMeta;
import db.meta.TableMeta;

import java.io.File;
import java.util.HashMap;

import files.FileUtils;

/**
 * 脸型实体
 */
@Keep
@TableMeta(name = "CAMERA_FACE", simpleName = "CF", version = 54)
public class FaceEntity extends MaterialEntity {

    /**
     * initExtraFieldsIfNeed calls reset() for the material with this id before reading the plist.
     */
    public static final long ADVANCED_FACE_ID_NONE = 5001505000L; //高级脸型--无
    public static final long AR_FACE_CUSTOME = 50001000L; //自定义脸型
    public static final long AR_FACE_BORN_ID = 50001001L;
    public static final long AR_FACE_BABY_ID = 50001002L;// 返老还童
    public static final long AR_FACE_GOD_ID = 50001003L;// 一键封神
    public static final long AR_FACE_SUPER_MODEL_ID = 50001004L;// 超模
    public static final long AR_FACE_FIRST_LOVE_ID = 50001005L;// 初恋
    public static final long AR_FACE_BOY_FRIEND_ID = 50001006L;// 男友

    public static final int DEGREE_PROPORTION = 100;

    /**
     * reset() uses this for the five parts that are not given a 0.5 default.
     */
    private static final String DEFAULT_VALUE = "0";

    public static final String DEFAULT_SMALL_FACE = "0.5";
    public static final String DEFAULT_CHIN = "0.5";
    public static final String DEFAULT_HUMERUS = "0.5";
    public static final String DEFAULT_NARROW_FACE = "0.2";
    public static final String DEFAULT_SHORT_FACE = "0.2";
    public static final String DEFAULT_ENLARGE_EYE = "0.3";
    public static final String DEFAULT_SLIM_NOSE = "0.2";
    public static final String DEFAULT_MOUTHTYPE = "0.5";
    public static final String DEFAULT_FOREHEAD = "0.5";
    public static final String DEFAULT_CENTER_VALUE = "0.5";
    public static final String DEFAULT_COLOR_EFFECT = "0.5";

    /**
     * initExtraFieldsIfNeed reads this name directly under the content dir, while getConfigPath
     * places it under the ar folder.
     */
    public static final String CONFIG_NAME = "configuration.plist";
    private static final String CONFIG_AR_FOLDER_NAME = "ar";
    public static final String ROOT_CONFIG_KEY__SMALL_FACE = "SmallFace";
    public static final String ROOT_CONFIG_KEY__CHIN = "Chin";
    public static final String ROOT_CONFIG_KEY__HUMERUS = "Cheekbone";
    public static final String ROOT_CONFIG_KEY__NARROW_FACE = "NarrowFace";
    public static final String ROOT_CONFIG_KEY__SHORT_FACE = "ShortFace";
    public static final String ROOT_CONFIG_KEY__BIG_EYES = "BigEyes";
    public static final String ROOT_CONFIG_KEY__THIN_NOSE = "ThinNose";
    public static final String ROOT_CONFIG_KEY__MOUTH_SHAPE = "MouthShape";
    public static final String ROOT_CONFIG_KEY__FOREHEAD = "Forehead";
    public static final String ROOT_CONFIG_KEY__COLOR_ALPHA = "ColorValue";

    public static final String COLUMN_CN_SMALL_FACE_VALUE = "CN_SMALL_FACE_VALUE";
    public static final String COLUMN_CN_CHIN_VALUE = "CN_CHIN_VALUE";
    public static final String COLUMN_CN_HUMERUS_VALUE = "CN_HUMERUS_VALUE";
    public static final String COLUMN_CN_NARROW_FACE_VALUE = "CN_NARROW_FACE_VALUE";
    public static final String COLUMN_CN_SHORT_FACE_VALUE = "CN_SHORT_FACE_VALUE";
    public static final String COLUMN_CN_ENLARGE_EYE_VALUE = "CN_ENLARGE_EYE_VALUE";
    public static final String COLUMN_CN_SLIM_NOSE_VALUE = "CN_SLIM_NOSE_VALUE";
    public static final String COLUMN_CN_MOUTH_TYPE_VALUE = "CN_MOUTH_TYPE_VALUE";
    public static final String COLUMN_CN_FOREHEAD_VALUE = "CN_FOREHEAD_VALUE";

    @ColumnMeta(columnName = "MATERIAL_ID", primaryKey = true, interfaceName = "material_id")
    public Long id4;

    /**
     * Every face column defaults to -1, which needResetParams treats as unset.
     */
    @ColumnMeta(columnName = COLUMN_CN_SMALL_FACE_VALUE, interfaceName = "small_face_value", defaultValue = "-1", version = 54)
    private String smallFaceValue;

    @ColumnMeta(columnName = COLUMN_CN_CHIN_VALUE, interfaceName = "chin_value", defaultValue = "-1", version = 54)
    private String chinValue;

    /*颧骨*/
    @ColumnMeta(columnName = COLUMN_CN_HUMERUS_VALUE, interfaceName = "humerus_value", defaultValue = "-1", version = 55)
    private String humerusValue;

    /*瘦脸*/
    @ColumnMeta(columnName = COLUMN_CN_NARROW_FACE_VALUE, interfaceName = "narrow_face_value", defaultValue = "-1", version = 84)
    private String narrowFaceValue;
    /*短脸*/
    @ColumnMeta(columnName = COLUMN_CN_SHORT_FACE_VALUE, interfaceName = "short_face_value", defaultValue = "-1", version = 84)
    private String shortFaceValue;
    @ColumnMeta(columnName = COLUMN_CN_ENLARGE_EYE_VALUE, interfaceName = "enlarge_eye_value", defaultValue = "-1", version = 54)
    private String enlargeEyeValue;
    @ColumnMeta(columnName = COLUMN_CN_SLIM_NOSE_VALUE, interfaceName = "slim_nose_value", defaultValue = "-1", version = 84)
    private String slimNoseValue;
    @ColumnMeta(columnName = COLUMN_CN_MOUTH_TYPE_VALUE, interfaceName = "mouth_type_value", defaultValue = "-1", version = 54)
    private String mouthTypeValue;

    /*额头*/
    @ColumnMeta(columnName = COLUMN_CN_FOREHEAD_VALUE, interfaceName = "forehead_value", defaultValue = "-1", version = 54)
    private String foreheadValue;

    /**
     * It is transient, so it is not persisted; it is written only at the end of
     * initExtraFieldsIfNeed.
     */
    private transient volatile boolean mIsFullyInit = false;

    /**
     * It is keyed by the ROOT_CONFIG_KEY names and filled from the plist, and it also holds
     * ColorValue, which has no matching field.
     */
    private HashMap<String, String> mDefaultValue = new HashMap<String, String>();

    // 映射为 2x - x²
    public static float mapFaceTuneToEyeTune(float smallFaceValue) {
        // Worked example: 0.5 gives 1.0 - 0.25 = 0.75, 0 gives 0, and 1 gives 1.
        return (smallFaceValue * 2.0f) + (-1.0f * (float) Math.pow(smallFaceValue, 2));
    }

    public static int getProgress(float alpha) {
        // The cast truncates toward zero, for example 0.557 gives 55 and 0.999 gives 99.
        return (int) (alpha * 100);
    }

    private float alphaConversion(String alpha) {
        // Null, empty or unparsable strings all give 0 instead of throwing.
        if (TextUtils.isEmpty(alpha)) {
            return 0;
        } else {
            try {
                return Float.parseFloat(alpha);
            } catch (Exception e) {
                return 0;
            }
        }
    }

    private boolean needResetParams() {
        // True if any of the nine fields is empty or parses to -1, and it stops at the first such
        // field. Unlike alphaConversion, a non-numeric value makes Float.parseFloat throw
        // NumberFormatException here.
        return TextUtils.isEmpty(smallFaceValue) || Float.parseFloat(smallFaceValue) == -1 ||
                TextUtils.isEmpty(chinValue) || Float.parseFloat(chinValue) == -1 ||
                TextUtils.isEmpty(narrowFaceValue) || Float.parseFloat(narrowFaceValue) == -1 ||
                TextUtils.isEmpty(shortFaceValue) || Float.parseFloat(shortFaceValue) == -1 ||
                TextUtils.isEmpty(enlargeEyeValue) || Float.parseFloat(enlargeEyeValue) == -1 ||
                TextUtils.isEmpty(slimNoseValue) || Float.parseFloat(slimNoseValue) == -1 ||
                TextUtils.isEmpty(mouthTypeValue) || Float.parseFloat(mouthTypeValue) == -1 ||
                TextUtils.isEmpty(foreheadValue) || Float.parseFloat(foreheadValue) == -1 ||
                TextUtils.isEmpty(humerusValue) || Float.parseFloat(humerusValue) == -1;
    }

    public float getNarrowFaceValue() {
        return alphaConversion(narrowFaceValue);
    }

    public float getShortFaceValue() {
        return alphaConversion(shortFaceValue);
    }

    public float getSlimNoseValue() {
        return alphaConversion(slimNoseValue);
    }

    public float getForeheadAlpha() {
        // This maps the value through whole-number progress, so it is cut to steps of 0.01: 0.737
        // gives progress 73, then 0.5 + 23/100 = 0.73.
        return 0.5f + (getProgress((getForeheadValue())) - 50.0f) / 100;
    }

    public float getForeheadValue() {
        return alphaConversion(foreheadValue);
    }

    public float getEnlargeEyeValue() {
        return alphaConversion(enlargeEyeValue);
    }

    public float getMouthAlpha() {
        // Same stepping as getForeheadAlpha, for example 0.5 gives progress 50 and 0.5 + 0/100 =
        // 0.5.
        return 0.5f + (getProgress((getMouthTypeValue())) - 50.0f) / 100;
    }

    public float getMouthTypeValue() {
        return alphaConversion(mouthTypeValue);
    }

    public float getChinValue() {
        return alphaConversion(chinValue);
    }

    public float getHumerusValue() {
        return alphaConversion(humerusValue);
    }

    public float getSmallFaceValue() {
        return alphaConversion(smallFaceValue);
    }

    public String getConfigPath() {
        // Example: content dir D gives D + "ar" + separator + "configuration.plist".
        return getContentDir() + CONFIG_AR_FOLDER_NAME + File.separator + CONFIG_NAME;
    }

    public float getPartDefaultValue(String key) {
        // A key missing from the map yields null, and alphaConversion turns that into 0.
        if (mDefaultValue != null) {
            return alphaConversion(mDefaultValue.get(key));
        }
        return 0;
    }

    public HashMap<String, String> getDefaultValue() {
        // Returns the live map, so a caller's changes also change this entity's defaults.
        return mDefaultValue;
    }

    public void setChinValue(String chinValue) {
        this.chinValue = chinValue;
    }

    public void setShortFaceValue(String shortFaceValue) {
        this.shortFaceValue = shortFaceValue;
    }

    public void setForeheadValue(String foreheadValue) {
        this.foreheadValue = foreheadValue;
    }

    public void setNarrowFaceValue(String narrowFaceValue) {
        this.narrowFaceValue = narrowFaceValue;
    }

    public void setSlimNoseValue(String slimNoseValue) {
        this.slimNoseValue = slimNoseValue;
    }

    public void setSmallFaceValue(String smallFaceValue) {
        this.smallFaceValue = smallFaceValue;
    }

    public void setMouthTypeValue(String mouthTypeValue) {
        this.mouthTypeValue = mouthTypeValue;
    }

    public void setHumerusValue(String humerusValue) {
        this.humerusValue = humerusValue;
    }

    public void setEnlargeEyeValue(String enlargeEyeValue) {
        this.enlargeEyeValue = enlargeEyeValue;
    }

    /**
     * 重置人脸为默认参数
     */
    public void reset() {
        // No value set here is empty or -1, so needResetParams is false right after reset.
        setSmallFaceValue(DEFAULT_VALUE);
        setSlimNoseValue(DEFAULT_VALUE);
        setChinValue(DEFAULT_CHIN);
        setEnlargeEyeValue(DEFAULT_VALUE);
        setForeheadValue(DEFAULT_FOREHEAD);
        setMouthTypeValue(DEFAULT_MOUTHTYPE);
        setNarrowFaceValue(DEFAULT_VALUE);
        setShortFaceValue(DEFAULT_VALUE);
        setHumerusValue(DEFAULT_HUMERUS);
    }

    /**
     * 将所有部位的Alpha（也就是progress）设成一致
     */
    public void setAllAlpha(String alpha) {
        // The same string goes to all nine parts, so passing "-1" marks every part unset.
        setEnlargeEyeValue(alpha);
        setSmallFaceValue(alpha);
        setChinValue(alpha);
        setForeheadValue(alpha);
        setHumerusValue(alpha);
        setMouthTypeValue(alpha);
        setSlimNoseValue(alpha);
        setNarrowFaceValue(alpha);
        setShortFaceValue(alpha);
    }

    /**
     * The cached flag alone is not enough, because a setter may later store an empty value or -1.
     */
    @Override
    public boolean isFullyInitialized() {
        //假如需要重置,就表示未初始化完全
        return mIsFullyInit && !needResetParams();
    }

    @Override
    public boolean initExtraFieldsIfNeed() {
        if (isOnline() && getDownloadStatus() != 2) {
            // 联网资源,未下载完成直接返回
            return false;
        }
        if (TextUtils.isEmpty(getContentDir())) {
            //必须有本地存储路径
            return false;
        }
        // An entity that is already complete returns before the plist is read again.
        if (isFullyInitialized()) {
            //已初始化完毕
            return true;
        }

        // This path is the content dir plus configuration.plist, with no ar folder.
        String protected_data_path = getContentDir() + CONFIG_NAME;

        //读取plist配置
        AssetManager mgr = BaseApplication.getApplication().getAssets();
        MtePlistParser plistParser = new MtePlistParser();
        try {
            MteDict dict = plistParser.parse(protected_data_path, mgr);
            if (dict != null) {
                // Every nested dict overwrites mDefaultValue, so the last one sets the defaults.
                // Later entries refill the fields only while something is still unset.
                for (int i = 0; i < dict.size(); i++) {
                    MteDict temp = (MteDict) dict.objectForIndex(i);
                    if (temp != null) {

                        // After reset no field is unset, so the plist values are stored as
                        // defaults but never copied into this material's fields.
                        if (getMaterialId() == ADVANCED_FACE_ID_NONE) {
                            reset();
                        }

                        // Each value is cast to String; a non-string entry throws
                        // ClassCastException, which the catch below swallows, leaving the map
                        // partly filled.
                        mDefaultValue.put(ROOT_CONFIG_KEY__SMALL_FACE, (String) temp.objectForKey(ROOT_CONFIG_KEY__SMALL_FACE));
                        mDefaultValue.put(ROOT_CONFIG_KEY__CHIN, (String) temp.objectForKey(ROOT_CONFIG_KEY__CHIN));
                        mDefaultValue.put(ROOT_CONFIG_KEY__NARROW_FACE, (String) temp.objectForKey(ROOT_CONFIG_KEY__NARROW_FACE));
                        mDefaultValue.put(ROOT_CONFIG_KEY__SHORT_FACE, (String) temp.objectForKey(ROOT_CONFIG_KEY__SHORT_FACE));
                        mDefaultValue.put(ROOT_CONFIG_KEY__BIG_EYES, (String) temp.objectForKey(ROOT_CONFIG_KEY__BIG_EYES));
                        mDefaultValue.put(ROOT_CONFIG_KEY__THIN_NOSE, (String) temp.objectForKey(ROOT_CONFIG_KEY__THIN_NOSE));
                        mDefaultValue.put(ROOT_CONFIG_KEY__MOUTH_SHAPE, (String) temp.objectForKey(ROOT_CONFIG_KEY__MOUTH_SHAPE));
                        mDefaultValue.put(ROOT_CONFIG_KEY__FOREHEAD, (String) temp.objectForKey(ROOT_CONFIG_KEY__FOREHEAD));
                        mDefaultValue.put(ROOT_CONFIG_KEY__HUMERUS, (String) temp.objectForKey(ROOT_CONFIG_KEY__HUMERUS));
                        mDefaultValue.put(ROOT_CONFIG_KEY__COLOR_ALPHA, (String) temp.objectForKey(ROOT_CONFIG_KEY__COLOR_ALPHA));

                        //假如依旧存在未初始化的参数,使用资源中的值
                        if (needResetParams()) {
                            // All nine fields are overwritten here, including ones that were
                            // already set, not only the unset ones.
                            smallFaceValue = (String) temp.objectForKey(ROOT_CONFIG_KEY__SMALL_FACE);
                            chinValue = (String) temp.objectForKey(ROOT_CONFIG_KEY__CHIN);
                            narrowFaceValue = (String) temp.objectForKey(ROOT_CONFIG_KEY__NARROW_FACE);
                            shortFaceValue = (String) temp.objectForKey(ROOT_CONFIG_KEY__SHORT_FACE);
                            enlargeEyeValue = (String) temp.objectForKey(ROOT_CONFIG_KEY__BIG_EYES);
                            slimNoseValue = (String) temp.objectForKey(ROOT_CONFIG_KEY__THIN_NOSE);
                            mouthTypeValue = (String) temp.objectForKey(ROOT_CONFIG_KEY__MOUTH_SHAPE);
                            foreheadValue = (String) temp.objectForKey(ROOT_CONFIG_KEY__FOREHEAD);
                            humerusValue = (String) temp.objectForKey(ROOT_CONFIG_KEY__HUMERUS);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure is only logged, and the readiness check below still runs; fields
            // left unset make it return false.
            e.printStackTrace();
        }

        try {
            //缩略图磁盘路径是否有效
            boolean isValid = ModuleDownloadManager.getInstance().isModuleReady(this);
            // Local resources pass without a thumbnail file; online ones need the file at
            // getThumbnailPath.
            final boolean isValidThumbnail = !isOnline()//本地资源,不关注
                    || FileUtils.isFileExists(getThumbnailPath());

            // If a field holds non-numeric text, needResetParams throws here, and the catch
            // returns false without updating mIsFullyInit.
            final boolean fullyInit = isValid && isValidThumbnail && !needResetParams();
            mIsFullyInit = fullyInit;
            return fullyInit;
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Reached only when the readiness check threw, so the cached flag keeps its previous
        // value.
        return false;
    }
}
