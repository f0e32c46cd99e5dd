/*
 * Models a sticker material as image pieces plus editable and uneditable text pieces, with
 * face-placement, flip and source-size settings. An instance travels in two ways. Through a
 * Parcel, writeToParcel and the Parcel constructor must keep the same field order. Through a
 * Bundle, onSaveInstanceState and restoreInstanceState keep a smaller set of fields. Extra fields
 * are filled in by initExtraParamsIfNeed, which hands the entity to StickerXmlParser and reports
 * the result through isFullyInitialized. hashCode, allEquals and copyDefaultUserPrefFieldsFrom are
 * all driven by the editable text pieces, whose style and text live in InnerPiece; SCENARIO holds
 * per-editing-context sizing constants.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.xml.ParcelUtils;
import app.xml.WeatherFormatter;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.sticker.StickerXmlParser;
import display.DensityUtils;

import java.util.ArrayList;

/**
 * 贴纸素材实体：由图片子项与文字子项组成，并实现了{@link android.os.Parcelable}接口的(反)序列化逻辑。
 */
public class StickerEntity extends MaterialEntity implements Parcelable {
    private static final String TAG = StickerEntity.class.getSimpleName();
    /**
     * Bundle keys shared by onSaveInstanceState and restoreInstanceState; renaming one makes a
     * bundle saved under the old name restore that field as missing (null or 0).
     */
    private static final String KEY_EXTRA_BACKGROUND_IMAGE = "extra_background_image";
    private static final String KEY_EXTRA_STICK_POS = "extra_stick_position";
    private static final String KEY_EXTRA_STICK_LR = "extra_stick_left_or_right";
    private static final String KEY_EXTRA_IMAGE_PIECES = "extra_image_pieces";
    private static final String KEY_EXTRA_UNEDITABLE_TEXT_PIECES = "extra_uneditable_text_pieces";
    private static final String KEY_EXTRA_EDITABLE_TEXT_PIECES = "extra_editable_text_pieces";
    private static final String KEY_EXTRA_STATISTICS_ID = "extra_statistics_id";
    private static final String KEY_EXTRA_LAST_EDITING_TEXT_PIECE_INDEX = "extra_last_editing_text_piece_index";
    public static final int RES_TYPE_ASSETS = 1;
    public static final int RES_TYPE_SDCARD = 2;

    /**
     * 素材类型：简单模式
     */
    public static final int STICKER_TYPE_SIMPLE = 1;
    /**
     * 素材类型：炫彩模式
     */
    public static final int STICKER_TYPE_STYLED_TEXT = 2;

    /**
     * 默认值为0
     */
    public static final int DEFAULT_SHADOW_COLOR = 0;

    /**
     * 默认值为143
     */
    public static final int DEFAULT_SHADOW_ALPHA = 143;

    /**
     * 此贴纸应该显示到脸部的位置：默认为图片的中心
     */
    public static final int STICKER_POS_DEFAULT = 0;
    /**
     * 此贴纸应该显示到脸部的位置：前额
     */
    public static final int STICKER_POS_FOREHEAD = 1;

    /**
     * 此贴纸应该显示到脸部的位置：眉毛
     */
    public static final int STICKER_POS_EYEBROW = 2;

    /**
     * 此贴纸应该显示到脸部的位置：眼睛
     */
    public static final int STICKER_POS_EYES = 3;

    /**
     * 此贴纸应该显示到脸部的位置：耳朵
     */
    public static final int STICKER_POS_EARS = 4;

    /**
     * 此贴纸应该显示到脸部的位置：鼻子
     */
    public static final int STICKER_POS_NOSE = 5;

    /**
     * 此贴纸应该显示到脸部的位置：脸颊
     */
    public static final int STICKER_POS_CHEEK = 6;

    /**
     * 此贴纸应该显示到脸部的位置：嘴巴
     */
    public static final int STICKER_POS_MOUTH = 7;

    /**
     * 此贴纸应该显示到脸部的位置：下巴
     */
    public static final int STICKER_POS_CHIN = 8;

    /**
     * 此贴纸应该显示到脸部的位置：脸部垂直上方
     */
    public static final int STICKER_POS_VERTICAL_TOP = 9;

    /**
     * 此贴纸应该显示到脸部的位置：脸部垂直中央
     */
    public static final int STICKER_POS_VERTICAL_CENTER = 10;

    /**
     * 此贴纸应该显示到脸部的位置：脸部垂直下方
     */
    public static final int STICKER_POS_VERTICAL_BOTTOM = 11;

    /**
     * 此贴纸应该显示到脸部的位置：头
     */
    public static final int STICKER_POS_HEAD = 12;

    /**
     * 此贴纸应该显示到脸部的位置：脖子
     */
    public static final int STICKER_POS_NECK = 13;

    /**
     * 此贴纸应该显示到脸部的位置：脸
     */
    public static final int STICKER_POS_FACE = 14;

    /**
     * 此贴纸应该显示到脸部的位置：耳垂
     */
    public static final int STICKER_POS_EARLOBE = 15;

    /**
     * 此贴纸应该显示到脸部的哪一侧 :默认为两侧
     */
    public static final int STICKER_POS_LR_BOTH = 0;

    /**
     * 此贴纸应该显示到脸部的哪一侧 :左侧
     */
    public static final int STICKER_POS_LR_LEFT = 1;

    /**
     * 此贴纸应该显示到脸部的哪一侧 :右侧
     */
    public static final int STICKER_POS_LR_RIGHT = 2;

    /**
     * Static, so one value is shared by every StickerEntity in the process; it stays -1 until
     * recordSingleCompareBaseHash replaces it.
     */
    private static int sSingleCompareBaseHash = -1;

    /**
     * transient only affects Java serialization; writeToParcel still writes this field first, so
     * it survives parceling but not the Bundle path, where a restored entity gets
     * STICKER_TYPE_SIMPLE.
     */
    public transient int type = STICKER_TYPE_SIMPLE;//素材类型

    /**
     * 素材的扩展参数是否已初始化
     */
    protected boolean isExtraMaterialParamInit = false;

    public String backgroundImagePath;
    public String thumbnailPath = null;//缩略图路径
    public String mStatisticsId;
    /**
     * Holds one of the STICKER_POS_* values (0 to 15); restoreInstanceState reads 0, the default
     * position, when the key is absent.
     */
    public int stickPosition = STICKER_POS_DEFAULT;		//脸部贴图位置
    /**
     * Holds one of the STICKER_POS_LR_* values; 0 (both sides) is also what a missing Bundle key
     * restores to.
     */
    public int stickLeftOrRight = STICKER_POS_LR_BOTH;		//脸部贴图位置
    public boolean isHorizontalFlip = false; // 是否水平翻转
    public boolean showPinyin = false;
    /**
     * Source image size in pixels of the default image; both start at 0 and are carried through
     * the Parcel and copy constructor but not through the Bundle.
     */
    public int srcWidth = 0, srcHeight = 0; // 默认图片的宽高
    public long resID = 0; // 素材id
    public int version = 1; // 素材的版本号

    /**
     * 以下是增加的一些字段
     */
    public ArrayList<InnerPiece> imagePieces = null;
    /**
     * All three piece lists may be null, and every method here null-checks them before iterating.
     */
    public ArrayList<InnerPiece> uneditableTextPieces = null;//不可编辑的文字
    public ArrayList<InnerPiece> editableTextPieces = null;
    /**
     * Saved and restored with the Bundle, but nothing in this class checks it against the size of
     * editableTextPieces.
     */
    public int lastEditingTextPieceIndex = 0; // 上一次编辑的文字是哪一个
    /**
     * Parceled by ordinal, so reordering the SCENARIO constants changes what already-parceled data
     * means.
     */
    public SCENARIO scenario = SCENARIO.PICTURE_VELNEDOR;
    /**
     * Copied by the copy constructor but not written by writeToParcel, so an entity rebuilt from a
     * Parcel has -1 here.
     */
    public int fromRecentPosition = -1;

    /**
     * Android calls this to rebuild entities from a Parcel; it simply delegates to the Parcel
     * constructor, which must mirror writeToParcel.
     */
    public static final Creator<StickerEntity> CREATOR = new Creator<StickerEntity>() {
        public StickerEntity createFromParcel(Parcel source) {
            return new StickerEntity(source);
        }

        public StickerEntity[] newArray(int size) {
            return new StickerEntity[size];
        }
    };

    /**
     * Overwrites the shared static value; the last caller wins for all instances.
     */
    public static void recordSingleCompareBaseHash(int extraSingleCompareHashKey) {
        sSingleCompareBaseHash = extraSingleCompareHashKey;
    }

    /**
     * Leaves every field at its declared initializer; restoreInstanceState relies on this and then
     * fills in only the saved fields.
     */
    public StickerEntity() {
    }

    /**
     * 深克隆
     */
    @Override
    public Object clone() {
        // super.clone() yields a field-by-field copy whose lists would be the same objects as this
        // one's, so each list is replaced by a fresh ArrayList before being filled. The clone's
        // three lists are therefore never null, even when this entity's lists are.
        StickerEntity newDup = (StickerEntity) super.clone();
        newDup.imagePieces = new ArrayList<>();
        newDup.editableTextPieces = new ArrayList<>();
        newDup.uneditableTextPieces = new ArrayList<>();
        // Each list is filled through ParcelUtils.copyParcelableList with InnerPiece.CREATOR, the
        // piece type's Parcel rebuild path.
        ParcelUtils.copyParcelableList(imagePieces, newDup.imagePieces, InnerPiece.CREATOR);
        ParcelUtils.copyParcelableList(editableTextPieces, newDup.editableTextPieces, InnerPiece.CREATOR);
        ParcelUtils.copyParcelableList(uneditableTextPieces, newDup.uneditableTextPieces, InnerPiece.CREATOR);
        return newDup;
    }

    /**
     * Copies field by field, but the three piece lists are assigned by reference, so both entities
     * share the same ArrayLists and InnerPiece objects and a text edit through one shows in the
     * other; use clone() for separate lists. isExtraMaterialParamInit and base-class state are not
     * copied here.
     */
    public StickerEntity(StickerEntity source) {
        type = source.type;
        backgroundImagePath = source.backgroundImagePath;
        thumbnailPath = source.thumbnailPath;
        stickPosition = source.stickPosition;
        stickLeftOrRight = source.stickLeftOrRight;
        mStatisticsId = source.mStatisticsId;
        isHorizontalFlip = source.isHorizontalFlip;
        showPinyin = source.showPinyin;
        srcWidth = source.srcWidth;
        srcHeight = source.srcHeight;
        resID = source.resID;
        version = source.version;
        imagePieces = source.imagePieces;
        uneditableTextPieces = source.uneditableTextPieces;
        editableTextPieces = source.editableTextPieces;
        lastEditingTextPieceIndex = source.lastEditingTextPieceIndex;
        scenario = source.scenario;
        fromRecentPosition = source.fromRecentPosition;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one method
     * must be added to the other at the same position, or every later read is shifted.
     */
    public StickerEntity(Parcel source) {
        type = source.readInt();
        backgroundImagePath = source.readString();
        thumbnailPath = source.readString();
        stickPosition = source.readInt();
        stickLeftOrRight = source.readInt();
        mStatisticsId = source.readString();
        // Booleans travel as single bytes, nonzero meaning true, matching the (byte) 1/0 writes.
        isHorizontalFlip = source.readByte() != 0;
        showPinyin = source.readByte() != 0;
        srcWidth = source.readInt();
        srcHeight = source.readInt();
        resID = source.readLong();
        version = source.readInt();

        // A list written as null by writeTypedList comes back as null from createTypedArrayList
        // rather than as an empty list.
        imagePieces = source.createTypedArrayList(InnerPiece.CREATOR);
        uneditableTextPieces = source.createTypedArrayList(InnerPiece.CREATOR);
        editableTextPieces = source.createTypedArrayList(InnerPiece.CREATOR);
        lastEditingTextPieceIndex = source.readInt();
        // The ordinal indexes SCENARIO.values(); a value outside 0..1 throws
        // ArrayIndexOutOfBoundsException.
        scenario = SCENARIO.values()[source.readInt()];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor's read order field for field.
        dest.writeInt(type);
        dest.writeString(backgroundImagePath);
        dest.writeString(thumbnailPath);
        dest.writeInt(stickPosition);
        dest.writeInt(stickLeftOrRight);
        dest.writeString(mStatisticsId);
        dest.writeByte((byte) (isHorizontalFlip ? 1 : 0));
        dest.writeByte((byte) (showPinyin ? 1 : 0));
        dest.writeInt(srcWidth);
        dest.writeInt(srcHeight);
        dest.writeLong(resID);
        dest.writeInt(version);
        dest.writeTypedList(imagePieces);
        dest.writeTypedList(uneditableTextPieces);
        dest.writeTypedList(editableTextPieces);
        dest.writeInt(lastEditingTextPieceIndex);
        // Written as an ordinal int, read back through SCENARIO.values() in the Parcel
        // constructor.
        dest.writeInt(scenario.ordinal());
    }

    @Override
    public String toString() {
        // Gives the resID followed by one line per editable piece; for example resID 42 with a
        // single piece gives "42 edit piece[0]: " plus that piece's toString and a newline.
        String ret = resID + "";
        if (editableTextPieces != null) {
            for (int i = 0; i < editableTextPieces.size(); i++) {
                ret += " edit piece[" + i + "]: " + editableTextPieces.get(i).toString() + "\n";
            }
        }
        return ret;
    }

    /**
     * 连同水平翻转状态一起比较两个贴纸是否相同
     */
    public boolean allEquals(StickerEntity entity) {
        // Builds strings such as "123_true" from each side's hashCode() and flip state and
        // compares their hashes. The result therefore depends only on what hashCode() covers plus
        // isHorizontalFlip.
        return (entity.hashCode() + "_" + entity.isHorizontalFlip).hashCode()
                == (hashCode() + "_" + isHorizontalFlip).hashCode();
    }

    /**
     * 从同一素材的另一实例中拷贝用户偏好的字段
     */
    public void copyDefaultUserPrefFieldsFrom(StickerEntity entity) {
        // A null entity or one with a different resID leaves this entity untouched.
        if (entity != null && resID == entity.resID) {
            showPinyin = entity.showPinyin;
            isHorizontalFlip = entity.isHorizontalFlip;
            // Pieces are matched by index and copied only when the other entity has at least as
            // many editable pieces; any extra pieces on its side are ignored. When it has fewer,
            // no piece is copied, though showPinyin and the flip state above still are.
            if (editableTextPieces != null && entity.editableTextPieces != null
                    && entity.editableTextPieces.size() >= editableTextPieces.size()) {
                for (int i = 0; i < editableTextPieces.size(); i++) {
                    editableTextPieces.get(i).copyUserPrefFieldsFrom(entity.editableTextPieces.get(i));
                }
            }
        }
    }

    @Override
    public int hashCode() {
        // With at least one editable piece, the key is "_" plus each piece's hash in list order,
        // then "_" and showPinyin. For example, piece hashes 5 and -7 with showPinyin false hash
        // the string "_5_-7_false". A null or empty list falls back to the base-class hash.
        if (editableTextPieces != null && editableTextPieces.size() != 0) {
            String key = "";
            for (InnerPiece piece : editableTextPieces) {
                key += "_" + piece.hashCode();
            }
            return (key + "_" + showPinyin).hashCode();
        }
        return super.hashCode();
    }

    /**
     * 恢复保存的实体信息
     */
    public static StickerEntity restoreInstanceState(Bundle savedInstanceState) {

        // Stays null when the bundle is null or none of the four content keys were saved, so
        // callers must handle a null result.
        StickerEntity stickerEntity = null;

        if (null != savedInstanceState) {

            String backgroundImagePath
                    = savedInstanceState.getString(KEY_EXTRA_BACKGROUND_IMAGE, null);
            //noinspection unchecked
            ArrayList<InnerPiece> imagePieces
                    = savedInstanceState.getParcelableArrayList(KEY_EXTRA_IMAGE_PIECES);
            //noinspection unchecked
            ArrayList<InnerPiece> unEditableTextPieces
                    = savedInstanceState.getParcelableArrayList(KEY_EXTRA_UNEDITABLE_TEXT_PIECES);
            //noinspection unchecked
            ArrayList<InnerPiece> editableTextPieces
                    = savedInstanceState.getParcelableArrayList(KEY_EXTRA_EDITABLE_TEXT_PIECES);

            // One present key is enough to build an entity; any missing list stays null.
            if (null != backgroundImagePath || null != imagePieces || null != unEditableTextPieces || null != editableTextPieces) {

                stickerEntity = new StickerEntity();
                stickerEntity.backgroundImagePath = backgroundImagePath;
                // Bundle.getInt returns 0 for an absent key, which matches STICKER_POS_DEFAULT and
                // STICKER_POS_LR_BOTH.
                stickerEntity.stickPosition = savedInstanceState.getInt(KEY_EXTRA_STICK_POS);
                stickerEntity.stickLeftOrRight = savedInstanceState.getInt(KEY_EXTRA_STICK_LR);
                stickerEntity.imagePieces = imagePieces;
                stickerEntity.uneditableTextPieces = unEditableTextPieces;
                stickerEntity.editableTextPieces = editableTextPieces;
                // Only the fields onSaveInstanceState writes come back; type, resID, flip, pinyin,
                // size, version and scenario keep their declared defaults.
                stickerEntity.mStatisticsId = savedInstanceState.getString(KEY_EXTRA_STATISTICS_ID);
                stickerEntity.lastEditingTextPieceIndex = savedInstanceState.getInt(KEY_EXTRA_LAST_EDITING_TEXT_PIECE_INDEX);
            }
        }

        return stickerEntity;
    }

    /**
     * 保存当前实体信息
     *
     * @param outState
     */
    public void onSaveInstanceState(Bundle outState) {

        // An empty path is not stored, so restoreInstanceState reads it back as null rather than
        // "".
        if (!TextUtils.isEmpty(backgroundImagePath)) {
            outState.putString(KEY_EXTRA_BACKGROUND_IMAGE, backgroundImagePath);
        }
        // These three ints are always written, even when no content key is, so
        // restoreInstanceState relies on the content keys alone to decide whether anything was
        // saved.
        outState.putInt(KEY_EXTRA_STICK_POS, stickPosition);
        outState.putInt(KEY_EXTRA_STICK_LR, stickLeftOrRight);
        outState.putInt(KEY_EXTRA_LAST_EDITING_TEXT_PIECE_INDEX, lastEditingTextPieceIndex);

        // The lists are put into the Bundle by reference; each one is skipped when null, and
        // restore then yields null for it.
        if (null != imagePieces) {
            outState.putParcelableArrayList(KEY_EXTRA_IMAGE_PIECES, imagePieces);
        }
        if (null != uneditableTextPieces) {
            outState.putParcelableArrayList(KEY_EXTRA_UNEDITABLE_TEXT_PIECES, uneditableTextPieces);
        }
        if (null != editableTextPieces) {
            outState.putParcelableArrayList(KEY_EXTRA_EDITABLE_TEXT_PIECES, editableTextPieces);
        }
        if (null != mStatisticsId) {
            outState.putString(KEY_EXTRA_STATISTICS_ID, mStatisticsId);
        }
    }

    public void setUserPreFieldsToDefault() {
    }

    @Override
    public boolean initExtraFieldsIfNeed() {
        // Delegates to initExtraParamsIfNeed, so both entry points share the same flag handling.
        return initExtraParamsIfNeed();
    }

    public boolean initExtraParamsIfNeed() {
        // An online material whose download status is not 2 returns false without calling the
        // parser or changing isExtraMaterialParamInit.
        if (isOnline() && getDownloadStatus() != 2) {
            return false;
        } else {
            // For a category other than CAMERA_WATERMARK whose flag is still false, the parse
            // result is stored in the flag. For a watermark, or once the flag is already true, the
            // else branch clears the flag and reparses without storing the result, so
            // isFullyInitialized reports false afterwards.
            if (getCategoryId() != Category.CAMERA_WATERMARK.getCategoryId() && !isExtraMaterialParamInit) {
                return isExtraMaterialParamInit = StickerXmlParser.getInstance().loadSticker(this);
            } else {
                isExtraMaterialParamInit = false;
                return StickerXmlParser.getInstance().loadSticker(this);
            }
        }
    }

    /**
     * 判断是否含有默认的海拔、速度或地点文本
     *
     * @return 是否为默认文本内容
     */
    public boolean isAllTextContentDefault() {

        // Returns true when both lists are null. Otherwise it returns true as soon as any piece's
        // default text matches a listed default, and false when none do, including when both lists
        // are non-null but empty.
        if (null == editableTextPieces && null == uneditableTextPieces) {
            return true;
        }

        if (null != uneditableTextPieces) {

            for (InnerPiece piece : uneditableTextPieces) {

                if (null != piece) {

                    // getDefaultShowText may format the text and cache it in the piece as a side
                    // effect of this check.
                    final String text = piece.getDefaultShowText();
                    if (InnerPiece.DEFAULT_ALTITUDE_TEXT.equals(text)
                            || InnerPiece.DEFAULT_SPEED_TEXT.equals(text)) {
                        return true;
                    }
                }
            }
        }

        if (null != editableTextPieces) {

            for (InnerPiece piece : editableTextPieces) {

                if (null != piece) {

                    // Editable pieces also match the location default "The Earth"; uneditable
                    // pieces are checked only against the altitude "50" and speed "0" defaults.
                    final String text = piece.getDefaultShowText();
                    if (InnerPiece.DEFAULT_ALTITUDE_TEXT.equals(text)
                            || InnerPiece.DEFAULT_SPEED_TEXT.equals(text)
                            || InnerPiece.DEFAULT_LOCATION.equals(text)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 判断可编辑的文本是否都未被用户修改
     *
     * @return 是否没有与默认文本不同的输入内容
     */
    public boolean isEditableContentEmpty() {
        // A null list counts as unedited.
        if (null == editableTextPieces) {
            return true;
        }

        for (InnerPiece piece : editableTextPieces) {
            // Pieces with empty text are skipped, so only typed text can make the result false.
            if (null != piece && !TextUtils.isEmpty(piece.text)) {
                //如果不为空，就与默认的比较，判断一波
                if (null != piece.defaultShowText && !piece.defaultShowText.equals(piece.text)) {
                    return false;
                }
            }
        }

        return true;
    }

    public void setUserInputTextFromDefaultIfEmpty() {
        // A null list is a no-op.
        if (null == editableTextPieces) {
            return;
        }
        for (InnerPiece piece : editableTextPieces) {
            if (null != piece && TextUtils.isEmpty(piece.text)) {
                // Copies the cached defaultShowText field, which is null if getDefaultShowText or
                // setDefaultShowText has not run for that piece.
                piece.text = piece.defaultShowText;
            }
        }
    }

    @Override
    public boolean isFullyInitialized() {
        // Reflects only the last outcome recorded by initExtraParamsIfNeed; see the flag handling
        // there.
        return isExtraMaterialParamInit;
    }

    /**
     * 炫彩效果素材分割子项的描述信息
     */
    public static class InnerPiece implements Parcelable {

        /**
         * 子项类型：文字类型的子项
         */
        public static final int PIECE_TYPE_TEXT = 20;

        /**
         * 子项类型：图像类型的子项
         */
        public static final int PIECE_TYPE_IMAGE = 10;

        /**
         * 文本子项内容类型：其他类型/未知类型
         */
        public static final int PIECE_CONTENT_TYPE_NONE = -1;

        /**
         * 文本子项内容类型：普通文本类型
         */
        public static final int PIECE_CONTENT_TYPE_TEXT__COMMON = 0;

        /**
         * 文本子项内容类型：日期
         */
        public static final int PIECE_CONTENT_TYPE_TEXT__DATE = 1;

        /**
         * 文本子项内容类型：地点
         */
        public static final int PIECE_CONTENT_TYPE_TEXT__LOCATION = 2;

        /**
         * 文本子项内容类型：天气
         */
        public static final int PIECE_CONTENT_TYPE_TEXT__WEATHER = 3;

        /**
         * 文本子项内容类型：温度
         */
        public static final int PIECE_CONTENT_TYPE_TEXT__TEMPERATURE = 4;

        /**
         * 文本子项内容类型：步数
         */
        public static final int PIECE_CONTENT_TYPE_TEXT__STEPS = 5;

        /**
         * 文本子项内容类型：海拔
         */
        public static final int PIECE_CONTENT_TYPE_TEXT__ALTITUDE = 6;

        /**
         * 文本子项内容类型：速度
         */
        public static final int PIECE_CONTENT_TYPE_TEXT__SPEED = 7;

        /**
         * 图像子项内容类型：普通图像
         */
        public static final int PIECE_CONTENT_TYPE_IMAGE__COMMON = 0;

        /**
         * 图像子项内容类型：天气图
         */
        public static final int PIECE_CONTENT_TYPE_IMAGE__WEATHER_ICON = 1;

        /**
         * 文本泡泡的默认内容：无任何文字
         */
        public static final String DEFAULT_TEXT_BUBBLE_TEXT = "";

        /**
         * 文本泡泡的默认内容：50
         */
        public static final String DEFAULT_ALTITUDE_TEXT = "50";

        /**
         * 文本泡泡的默认内容：0
         */
        public static final String DEFAULT_SPEED_TEXT = "0";

        /**
         * 文本泡泡的默认内容：The Earth
         */
        public static final String DEFAULT_LOCATION = "The Earth";

        /**
         * 文本居左
         */
        public static final int HORIZONTAL_LEFT = 0;

        /**
         * 文本居中
         */
        public static final int HORIZONTAL_CENTER = 1;

        /**
         * 文本居右
         */
        public static final int HORIZONTAL_RIGHT = 2;

        /**
         * 垂直顶部
         */
        public static final int VERTICAL_TOP = 0;

        /**
         * 垂直中部
         */
        public static final int VERTICAL_CENTER = 1;

        /**
         * 垂直底部
         */
        public static final int VERTICAL_BOTTOM = 2;

        /**
         * 没有描边宽度
         */
        public static final float NONE_STROKE_WIDTH = -1f;

        /**
         * Computed once, when InnerPiece is first loaded, as 1 dp converted to pixels by
         * DensityUtils.
         */
        public static final float RECOMMAND_STROKE_WIDTH = DensityUtils.dpToPx(1);

        /**
         * 是否可编辑
         */
        public boolean editable;

        /**
         * 是否可以改变图片的颜色
         */
        public boolean canChangeImageColor = false;

        /**
         * 此素材子项的类型
         */
        public int pieceType;

        /**
         * 子项区域：框框
         */
        public RectF contentFrame;

        /**
         * 子项为文本类型的属性：对齐方式
         */
        public int align;

        /**
         * 子项为文本类型的属性：字体颜色
         */
        public int textColor;

        /**
         * 子项为文本类型的属性：alpha值 (a percentage, as the style panels and the paint read it;
         * a template's piece, which names none, is opaque)
         */
        public int textAlpha = 100;

        /**
         * 子项为文本类型的属性：加粗
         */
        public boolean isBold;

        /**
         * 子项为文本类型的属性：阴影
         */
        public boolean showShadow;

        /**
         * 是否竖排
         */
        public boolean isVerticalText = false;

        /**
         * 阴影的偏移，为null时表示未设置
         */
        public PointF shadowOffset;

        /**
         * 是否是自右至左的排列
         */
        public boolean isOrientationRTL = true;

        /**
         * 文本提供者的语言
         */
        public String language;

        /**
         * 阴影的颜色
         */
        public int shadowColor;

        /**
         * 实际加载的阴影颜色
         */
        public int rawShadowColor;

        /**
         * 字体名
         */
        public String fontName = "SystemFont";

        /**
         * 字体在assets中的名称
         */
        public String ttfName;

        /**
         * 字体id
         */
        public long fontId = -1;

        /**
         * 字体名展示
         */
        public String fontDisplayName = "SystemFont";

        /**
         * 字体全路径
         */
        public String fontPath = null;

        /**
         * 文本类型的子项的文本内容
         */
        public String text;

        /**
         * 文本类型的子项的文本的纵向对齐方式:默认居中
         */
        public int verticalAlign = VERTICAL_CENTER;

        /**
         * 类型为文本的子项的默认文字
         */
        public String defaultText = DEFAULT_TEXT_BUBBLE_TEXT;

        /**
         * 文本类型的子项的内容类型
         */
        public int contentType;

        /**
         * 文本类型的最大高度
         */
        public float maxTextHeight;

        /**
         * 文本类型的最小高度
         */
        public float minTextHeight;

        /**
         * 时间换算的格式
         */
        public String format;

        /**
         * 文本大小写转换方行
         */
        public int textCase;

        /**
         * 文字描边色彩
         */
        public int textStrokeColor;

        /**
         * 文字描边宽度
         */
        public float textStrokeWidth;

        /**
         * 图片类型的子项的图片路径
         */
        public String imagePath;

        /**
         * 天气图标的颜色
         */
        public int weatherIconColor;

        /**
         * Carried through the Parcel, copied by copyUserPrefFieldsFrom and printed by nothing
         * here; equals and hashCode ignore it.
         */
        public String mPinyinWords; // 拼音文字

        public boolean mDrawBg; // 是否绘制背景

        /**
         * Cache for the formatted default text, filled by getDefaultShowText or
         * setDefaultShowText. It is not parceled, so a rebuilt piece starts with null here and
         * equals and hashCode fall back to it only after it is filled.
         */
        private String defaultShowText;

        /**
         * Sets only the type; every other field keeps its declared initializer until a parser or
         * caller fills it.
         */
        public InnerPiece(int pieceType) {
            this.pieceType = pieceType;
        }

        /**
         * Must read in exactly the order writeToParcel writes; see the matching write method.
         */
        public InnerPiece(Parcel source) {
            pieceType = source.readInt();
            contentType = source.readInt();
            imagePath = source.readString();
            canChangeImageColor = source.readByte() != 0;
            weatherIconColor = source.readInt();
            defaultText = source.readString();
            text = source.readString();
            editable = source.readByte() != 0;
            format = source.readString();
            language = source.readString();
            align = source.readInt();
            textCase = source.readInt();
            fontName = source.readString();
            ttfName = source.readString();
            fontId = source.readLong();
            fontDisplayName = source.readString();
            fontPath = source.readString();
            textColor = source.readInt();
            textAlpha = source.readInt();
            isBold = source.readByte() != 0;
            showShadow = source.readByte() != 0;
            shadowColor = source.readInt();
            // Reads the RectF with its own class loader to match writeParcelable; a null frame
            // written there comes back as null.
            contentFrame = source.readParcelable(RectF.class.getClassLoader());
            isVerticalText = source.readByte() != 0;
            isOrientationRTL = source.readByte() != 0;
            verticalAlign = source.readInt();
            maxTextHeight = source.readFloat();
            minTextHeight = source.readFloat();
            mPinyinWords = source.readString();
            // mDrawBg travels as an int, unlike the other booleans that travel as bytes.
            mDrawBg = source.readInt() == 1 ? true : false;
            textStrokeWidth = source.readFloat();
            textStrokeColor = source.readInt();
            // The vertical flag is read a second time from a later int slot written from the same
            // field; this later read is the one that stands.
            isVerticalText = source.readInt() == 1 ? true : false;
            // A flag byte says whether an offset was set, and two floats always follow either way.
            // An unset offset stays null instead of becoming (0,0), which equals and
            // copyUserPrefFieldsFrom treat as different.
            if (source.readByte() != 0) {
                shadowOffset = new PointF(source.readFloat(), source.readFloat());
            } else {
                source.readFloat();//保持读写位置一致
                source.readFloat();//保持读写位置一致
            }
            rawShadowColor = source.readInt();
        }

        /**
         * 拷贝用户偏好的字段
         */
        public void copyUserPrefFieldsFrom(InnerPiece piece) {
            // A null source is a no-op. Template fields such as pieceType, contentType,
            // defaultText, format, editable and imagePath are not copied, so the target keeps its
            // own template.
            if (piece != null) {
                text = piece.text;
                textAlpha = piece.textAlpha;
                textColor = piece.textColor;
                showShadow = piece.showShadow;
                // The offset is copied into a new PointF so the two pieces do not share it.
                shadowOffset = piece.shadowOffset == null ? null : new PointF(piece.shadowOffset.x, piece.shadowOffset.y);
                shadowColor = piece.shadowColor;
                rawShadowColor = piece.rawShadowColor;
                isBold = piece.isBold;
                fontName = piece.fontName;
                ttfName = piece.ttfName;
                fontId = piece.fontId;
                fontDisplayName = piece.fontDisplayName;
                fontPath = piece.fontPath;
                // The frame is assigned by reference, so both pieces share one RectF afterwards.
                contentFrame = piece.contentFrame;
                mPinyinWords = piece.mPinyinWords;
                isVerticalText = piece.isVerticalText;
                mDrawBg = piece.mDrawBg;
                textStrokeWidth = piece.textStrokeWidth;
                textStrokeColor = piece.textStrokeColor;
                align = piece.align;
                textStrokeColor = piece.textStrokeColor;
                textStrokeWidth = piece.textStrokeWidth;
                verticalAlign = piece.verticalAlign;
            }
        }

        @Override
        public boolean equals(Object o) {

            // A null argument is unequal; an argument of another type throws ClassCastException in
            // the cast below, which the catch turns into false.
            if (o == null) {
                return false;
            }

            try {

                InnerPiece d = (InnerPiece) o;
                boolean isSame0 = false;
                boolean isSame1 = false;
                boolean isSame2 = false;

                // 属性改要记得改这里
                if (textAlpha == d.textAlpha && textColor == d.textColor
                        && showShadow == d.showShadow && isBold == d.isBold
                        && rawShadowColor == d.rawShadowColor) {

                    // Offsets match only when both are null or both hold equal coordinates.
                    if ((shadowOffset == null && d.shadowOffset == null)
                            || (shadowOffset != null && shadowOffset.equals(d.shadowOffset))) {
                        if (isVerticalText == d.isVerticalText) {
                            if (align == d.align && verticalAlign == d.verticalAlign) {
                                if (textStrokeWidth == d.textStrokeWidth && textStrokeColor == d.textStrokeColor) {
                                    isSame0 = true;
                                }
                            }
                        }
                    }
                }

                // Fonts match when both names are empty or the names are equal. A null name on
                // this side paired with a non-empty one throws NullPointerException, and the catch
                // returns false.
                if ((TextUtils.isEmpty(fontName) && TextUtils.isEmpty(d.fontName))
                        || fontName.equals(d.fontName)) {
                    isSame1 = true;
                }

                // An empty text is compared by its cached defaultShowText field, as in hashCode().
                String cObject = TextUtils.isEmpty(text) ? defaultShowText : text;
                String dObject = TextUtils.isEmpty(d.text) ? d.defaultShowText : d.text;
                // TextUtils.equals treats two nulls as equal, so two pieces with no text and no
                // cached default match on text.
                if (TextUtils.equals(cObject, dObject)) {
                    isSame2 = true;
                }

                // All three groups must agree; hashCode covers a subset of these same fields, so
                // pieces equal here also hash alike.
                return isSame0 && isSame1 && isSame2;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Formats through WeatherFormatter from contentType, defaultText, format, language and
         * textCase, then caches the result. An empty result is retried on every call. Changing
         * those inputs later does not refresh a non-empty cache unless setDefaultShowText replaces
         * it.
         */
        public String getDefaultShowText() {
            if (TextUtils.isEmpty(defaultShowText)) {
                defaultShowText =
                        WeatherFormatter.getInstance().formatTemplate(contentType, defaultText, format, language, textCase);
            }
            return defaultShowText;
        }

        @Override
        public int hashCode() {
            // Empty text falls back to the cached default and an empty font to "SystemFont",
            // mirroring equals. For example, no text, default "The Earth", color -1, alpha 100,
            // not bold, no shadow, align 1, stroke -1f, vertical 1 and no font give "The
            // Earth_-1_100_false_false_1_-1.0_1_SystemFont".
            String cObject = TextUtils.isEmpty(text) ? defaultShowText : text;
            String fObject = TextUtils.isEmpty(fontName) ? "SystemFont" : fontName;
            String key = cObject + "_" + textColor + "_" + textAlpha + "_" + isBold + "_" +
                    showShadow + "_" + align + "_" + textStrokeWidth + "_" + verticalAlign + "_" + fObject;
            return key.hashCode();
        }

        public void setDefaultShowText(String defaultShowText) {
            this.defaultShowText = defaultShowText;
        }

        @Override
        public String toString() {
            // The first line shows the same hash that feeds the entity-level hashCode, which helps
            // trace why two stickers compare alike.
            String content = String.format("hashCode: %d, ", hashCode());
            content += "\ttext: " + text + " textColor: "
                    + textColor + " textAlpha: " + textAlpha + "\n";
            content += "\tisBold: " + isBold + " showShadow: " + showShadow + " fontName: " + fontName + "\n";
            content += "\tisVertical: " + isVerticalText + " strokeWidth: " + textStrokeWidth + " align: " + align
                    + "\n\trawShadowColor: " + rawShadowColor + " shadowOffset: "
                    + (shadowOffset == null ? "null" : shadowOffset.toString()) + "\n";
            return content;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order here defines the Parcel layout read by the Parcel constructor; keep the two in
            // step.
            dest.writeInt(pieceType);
            dest.writeInt(contentType);
            dest.writeString(imagePath);
            dest.writeByte((byte) (canChangeImageColor ? 1 : 0));
            dest.writeInt(weatherIconColor);
            dest.writeString(defaultText);
            dest.writeString(text);
            dest.writeByte((byte) (editable ? 1 : 0));
            dest.writeString(format);
            dest.writeString(language);
            dest.writeInt(align);
            dest.writeInt(textCase);
            dest.writeString(fontName);
            dest.writeString(ttfName);
            dest.writeLong(fontId);
            dest.writeString(fontDisplayName);
            dest.writeString(fontPath);
            dest.writeInt(textColor);
            dest.writeInt(textAlpha);
            dest.writeByte((byte) (isBold ? 1 : 0));
            dest.writeByte((byte) (showShadow ? 1 : 0));
            dest.writeInt(shadowColor);
            dest.writeParcelable(contentFrame, 0);
            dest.writeByte((byte) (isVerticalText ? 1 : 0));
            dest.writeByte((byte) (isOrientationRTL ? 1 : 0));
            dest.writeInt(verticalAlign);
            dest.writeFloat(maxTextHeight);
            dest.writeFloat(minTextHeight);
            dest.writeString(mPinyinWords);
            dest.writeInt(mDrawBg ? 1 : 0);
            dest.writeFloat(textStrokeWidth);
            dest.writeInt(textStrokeColor);
            // The vertical flag is written a second time, as an int, to fill the slot the Parcel
            // constructor reads last for it.
            dest.writeInt(isVerticalText ? 1 : 0);
            // Always writes a flag byte plus two floats, with zeros standing in for an unset
            // offset, so the layout has a fixed size either way.
            if (shadowOffset != null) {
                dest.writeByte((byte) 1);
                dest.writeFloat(shadowOffset.x);
                dest.writeFloat(shadowOffset.y);
            } else {
                dest.writeByte((byte) 0);
                dest.writeFloat(0);
                dest.writeFloat(0);
            }
            dest.writeInt(rawShadowColor);
        }

        /**
         * Used by createTypedArrayList in StickerEntity's Parcel constructor and by clone to
         * rebuild pieces.
         */
        public static final Creator<InnerPiece> CREATOR = new Creator<InnerPiece>() {

            @Override
            public InnerPiece createFromParcel(Parcel source) {
                return new InnerPiece(source);
            }

            @Override
            public InnerPiece[] newArray(int size) {
                return new InnerPiece[size];
            }
        };
    }

    /**
     * 屏幕适配专用
     */
    public interface StickerFactoryUser {
        /**
         * 让当前实例采用特定的适配器进行适配。
         *
         * @param thiz 适配器实例
         * @param entity 包含文本信息的实体
         * @return 是否处理成功
         */
        boolean useStickerFactory(Object thiz, TextEntity entity);
    }

    /**
     * Per-context sizing constants. The StickerEntity Parcel path stores the ordinal, so new
     * constants belong at the end.
     */
    public enum SCENARIO {
        PICTURE_VELNEDOR(900, 11, 6.5F, .75F),      //照片编辑
        VIDEO_EDIT(750, 11, 1, (4 / 15F));            //视频编辑

        /**
         * Set only by the constructor and exposed through the getters below, with no setters.
         */
        private float MAX_BUBBLE_XY;
        private float DEFAULT_TEXT_LINE_FOR_VERTICAL;
        private float DEFAULT_TEXT_LINE_FOR_HORIZONTAL;
        private float DEFAULT_CONTENT_RATIO;

        /**
         * The argument order is limit, vertical lines, horizontal lines, ratio, while the fields
         * below are assigned in a different order. For PICTURE_VELNEDOR this gives 11 vertical
         * lines, 6.5 horizontal lines and a content ratio of 0.75. For VIDEO_EDIT it gives 11, 1
         * and 4/15 (about 0.267).
         */
        SCENARIO(float xyLimit, float textLineForVertical, float textLineForHorizontal, float contentRatio) {
            this.MAX_BUBBLE_XY = xyLimit;
            this.DEFAULT_TEXT_LINE_FOR_HORIZONTAL = textLineForHorizontal;
            this.DEFAULT_TEXT_LINE_FOR_VERTICAL = textLineForVertical;
            this.DEFAULT_CONTENT_RATIO = contentRatio;
        }

        /**
         * 900 for photo editing and 750 for video editing, as passed first to the constructor.
         */
        public float getMAX_BUBBLE_XY() {
            return MAX_BUBBLE_XY;
        }

        public float getDEFAULT_TEXT_LINE_FOR_VERTICAL() {
            return DEFAULT_TEXT_LINE_FOR_VERTICAL;
        }

        public float getDEFAULT_TEXT_LINE_FOR_HORIZONTAL() {
            return DEFAULT_TEXT_LINE_FOR_HORIZONTAL;
        }

        public float getDEFAULT_CONTENT_RATIO() {
            return DEFAULT_CONTENT_RATIO;
        }
    }
}
