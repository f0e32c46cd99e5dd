/*
 * Keeps per-image editing records in section objects and moves them to and from JPEG EXIF data.
 * The sections are serialized to a JSON string stored as the UserComment tag, while date and GPS
 * values go to their own EXIF tags. Writes go through parseJsonInfo, which fills a JSONObject via
 * MLabExifData and also receives a previously stored record. The result is then written by a
 * native MlabExifJNI instance or by ExifMetadataUtil. Reads try ExifMetadataUtil first and fall
 * back to the native reader when it yields nothing, and readExifUserCommentInfoFromJson rebuilds a
 * record from the JSON. Each native instance runs createExifInfo, then its get or set calls, then
 * writeExifInfoToJpg when writing, then releaseInstance.
 */
package com.renvozo.core.MTExifCore;

import android.util.Log;
import android.util.Pair;

import androidx.exifinterface.media.ExifInterface;

import exif.ExifTags;
import exiftags.GpsTags;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance holds one record: the section objects built in the constructor, which setters
 * mutate. The static methods convert between such a record, its JSON text and the metadata of an
 * image file, so callers fill an instance with setters and pass it to a static writer.
 */
public class MTExifUserCommentManager {
    /**
     * True opens a native instance in read mode and false opens it in write mode. The same
     * constants are also used as plain booleans: !READ_EXIF_OPERATOR selects the metadata-reader
     * path in readUserCommentFromExifInfo, and WRITE_EXIF_OPERATOR is passed as the last flag of
     * parseJsonInfo. Changing either value therefore changes those paths too.
     */
    private static final boolean READ_EXIF_OPERATOR  = true;
    private static final boolean WRITE_EXIF_OPERATOR = false;

    /**
     * Writes a ready-made comment string read from srcFilePath into dstFilePath through the native
     * encoder. A null comment returns false without touching either file, and both paths must end
     * in .jpg or .jpeg.
     */
    public static boolean addExifInfoInImage(String user_comment, String srcFilePath, String dstFilePath) {
        if (user_comment != null) {
            return addExifInfoIntoImageWithExifMetadata(user_comment, srcFilePath, dstFilePath, Boolean.TRUE);
        }

        return false;
    }

    private static boolean addExifInfoIntoImageWithExifInterface(JSONObject userCommon, String imagePath) {
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (userCommon != null && exifInterface != null) {
            exifInterface.setAttribute(ExifInterface.TAG_USER_COMMENT, userCommon.toString());
            try {
                exifInterface.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return true;
        }

        return false;
    }

    /**
     * Returns true as soon as both checks pass, whatever the write steps below do. With
     * useJniEncode true, the native instance opens srcFilePath and saves to dstFilePath, so the
     * two paths may differ. Otherwise ExifMetadataUtil updates srcFilePath alone, which is why the
     * single-path overload passes the same path twice.
     */
    private static boolean addExifInfoIntoImageWithExifMetadata(String user_comment, String srcFilePath, String
            dstFilePath, Boolean useJniEncode) {
        if (!checkJpgPicture(srcFilePath) || !checkJpgPicture(dstFilePath)) {
            Log.v("exifdev", "Write Error:This path is not jpg image:" + "srcPath:" + srcFilePath + ",\t\tdstPath:" +
                    dstFilePath);

            return false;
        }

        // The comment is checked only after the paths, so a bad path is logged even when the
        // comment is null.
        if (user_comment == null) {
            return false;
        }

        if (useJniEncode) {
            // The native calls run in a fixed order: open the source in write mode, set the
            // comment, write the destination, then release the instance.
            MlabExifJNI mlabExifJNI = new MlabExifJNI();
            mlabExifJNI.createExifInfo(srcFilePath, WRITE_EXIF_OPERATOR);
            mlabExifJNI.setExifUserComment(user_comment);
            mlabExifJNI.writeExifInfoToJpg(dstFilePath);
            mlabExifJNI.releaseInstance();
        } else {
            ExifMetadataUtil.updateExif(srcFilePath, ExifTags.USER_COMMENT, user_comment);
        }

        return true;
    }

    /**
     * Updates the comment in place through ExifMetadataUtil rather than the native encoder, using
     * the same path as both source and destination.
     */
    public static boolean addExifInfoInImage(String user_comment, String filePath) {
        if (user_comment != null) {
            return addExifInfoIntoImageWithExifMetadata(user_comment, filePath, filePath, Boolean.FALSE);
        }

        return false;
    }

    /**
     * Serializes the record with no previous record and writes the JSON text as UserComment via
     * the native encoder. A null record returns false. So does a JSONException during
     * serialization; the exception is only printed.
     */
    public static boolean addExifInfoInImage(MTExifUserCommentManager userCommentManager, String srcFilePath, String
            dstFilePath) {

        if (userCommentManager != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = parseJsonInfo(userCommentManager, null, WRITE_EXIF_OPERATOR);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonObject != null) {
                return addExifInfoIntoImageWithExifMetadata(jsonObject.toString(), srcFilePath, dstFilePath, Boolean.TRUE);
            }

            return false;
        }

        return false;
    }

    /**
     * Writes only the date and GPS values of the record, in place, through the native encoder. The
     * extension check runs before the null check, so a non-JPEG path returns false even for a
     * valid record. True here only means the write was attempted.
     */
    public static boolean addSystemExifInfoInImage(MTExifUserCommentManager userCommentManager, String imagePath) {
        if (!checkJpgPicture(imagePath)) {
            Log.v("exifdev", "Write Error:This path is not jpg image:srcPath:" + imagePath);

            return false;
        }

        if (userCommentManager != null) {
            writeExifSystemInfoIntoImageWithExifMetadata(userCommentManager, imagePath, imagePath);
            return true;
        }

        return false;
    }

    // Tag ids: 36867 is EXIF DateTimeOriginal; GPS 1/2/3/4 are LatitudeRef/Latitude/LongitudeRef/Longitude
    private static boolean writeExifSystemInfoIntoImageWithExifMetadata(MTExifUserCommentManager userCommentManager,
                                                                        String srcFilePath, String dstFilePath) {

        // Each value is written only when non-null, so values missing from the record are skipped
        // rather than written as empty.
        MlabExifJNI mlabExifJNI = new MlabExifJNI();
        mlabExifJNI.createExifInfo(srcFilePath, WRITE_EXIF_OPERATOR);

        if (userCommentManager.getSystemExifDateTime() != null) {
            mlabExifJNI.setExifCommonInfo(36867, userCommentManager.getSystemExifDateTime(), 2, 2);
        }

        if (userCommentManager.getSystemGpsLatitudeInfo() != null) {
            // Spaces are stripped before the native call. A latitude stored by the read path as
            // 30.0°  15.0' 10.5" is passed on as 30.0°15.0'10.5".
            mlabExifJNI.setExifGpsInfo(2, userCommentManager.getSystemGpsLatitudeInfo().replace(" ", ""));
        }

        if (userCommentManager.getSystemGpsLongitudeInfo() != null) {
            // Longitude gets the same space stripping as latitude.
            mlabExifJNI.setExifGpsInfo(4, userCommentManager.getSystemGpsLongitudeInfo().replace(" ", ""));
        }

        if (userCommentManager.getSystemGpsLatitudeRefInfo() != null) {
            mlabExifJNI.setExifCommonInfo(1, userCommentManager.getSystemGpsLatitudeRefInfo(), 3, 2);
        }

        if (userCommentManager.getSystemGpsLongitudeRefInfo() != null) {
            mlabExifJNI.setExifCommonInfo(3, userCommentManager.getSystemGpsLongitudeRefInfo(), 3, 2);
        }

        // writeExifInfoToJpg runs once, after all set calls. The method returns true whichever
        // values were present.
        mlabExifJNI.writeExifInfoToJpg(dstFilePath);
        mlabExifJNI.releaseInstance();

        return true;
    }


    /**
     * Public entry for reading date and GPS values. Unlike the comment readers, it checks only
     * that the file exists, not its extension.
     */
    public static MTExifUserCommentManager readSystemExifInfoFromImage(String imagePath) {
        return readExifSystemInfoIntoImageWithExifMetadata(imagePath);
    }

    /**
     * Returns null when the file does not exist. Otherwise returns a new record whose other
     * sections hold constructor defaults. A null date leaves the system section's own default in
     * place, because setSystemExifDateTime ignores null, while null GPS values are stored as null.
     */
    private static MTExifUserCommentManager readExifSystemInfoIntoImageWithExifMetadata(String imagePath) {

        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            return null;
        }

        MTExifUserCommentManager userCommentManager = new MTExifUserCommentManager();

        MlabExifJNI mlabExifJNI = new MlabExifJNI();
        // The native instance is opened in read mode before any lookup so it is ready for every
        // fallback below. It is released only after all five values are collected.
        mlabExifJNI.createExifInfo(imagePath, READ_EXIF_OPERATOR);

        // Values missing from the metadata reader are read through the native library instead
        String systemDateTime = ExifMetadataUtil.readValueOnExifWithString(imagePath, ExifTags.DATE_TIME_ORIGINAL);
        // For the date and both reference letters, only null triggers the native lookup. The
        // coordinate values below also fall back on an empty result.
        if (systemDateTime == null) {
            systemDateTime = mlabExifJNI.getExifCommonInfo(36867, 100, 2);
        }

        String systemExifGpsLatitudeRefInfo = ExifMetadataUtil.readValueOnExifWithString(imagePath, GpsTags
                .LATITUDE_REF);
        if (systemExifGpsLatitudeRefInfo == null) {
            systemExifGpsLatitudeRefInfo = mlabExifJNI.getExifCommonInfo(1, 100, 3);
        }

        // appendGpsInfoWithDoubleValues returns an empty string rather than null when fewer than
        // three values come back, so this check tests isEmpty as well as null before asking the
        // native reader.
        String systemExifGpsLatitudeInfo = appendGpsInfoWithDoubleValues(ExifMetadataUtil.readValueOnExifWithString
                (imagePath, GpsTags.LATITUDE));

        if (systemExifGpsLatitudeInfo == null || systemExifGpsLatitudeInfo.isEmpty()) {
            // The native coordinate text is split on commas by appendGpsInfo into degree, minute
            // and second parts.
            systemExifGpsLatitudeInfo = appendGpsInfo(mlabExifJNI.getExifGpsInfo(2));
        }

        String systemExifGpsLongitudeRefInfo = ExifMetadataUtil.readValueOnExifWithString(imagePath, GpsTags.LONGITUDE_REF);
        if (systemExifGpsLongitudeRefInfo == null) {
            systemExifGpsLongitudeRefInfo = mlabExifJNI.getExifCommonInfo(3, 100, 3);
        }

        String systemExifGpsLongitudeInfo = appendGpsInfoWithDoubleValues(ExifMetadataUtil.readValueOnExifWithString
                (imagePath, GpsTags.LONGITUDE));

        if (systemExifGpsLongitudeInfo == null || systemExifGpsLongitudeInfo.isEmpty()) {
            systemExifGpsLongitudeInfo = appendGpsInfo(mlabExifJNI.getExifGpsInfo(4));
        }

        // The record is filled only after every lookup, so each value has had both sources
        // consulted before anything is stored.
        userCommentManager.setSystemExifDateTime(systemDateTime);
        userCommentManager.setSystemExifGpsLongitudeInfo(systemExifGpsLongitudeInfo);
        userCommentManager.setSystemExifGpsLongitudeRefInfo(systemExifGpsLongitudeRefInfo);
        userCommentManager.setSystemExifGpsLatitudeInfo(systemExifGpsLatitudeInfo);
        userCommentManager.setSystemExifGpsLatitudeRefInfo(systemExifGpsLatitudeRefInfo);

        mlabExifJNI.releaseInstance();

        return userCommentManager;
    }

    /**
     * Formats a comma-separated degree, minute and second string as text. For list items 30, 15
     * and 10 the pieces join to 30°  15' 10", with two spaces after the degree sign and one after
     * the minute mark. A null or empty list yields an empty string. A null item drops its number,
     * its unit and the space that follows it.
     */
    private static String appendGpsInfo(String origin) {
        List list = MLabExifData.stringToListArray(origin, ",");
        String latLong = "";

        if ((list != null) && !list.isEmpty()) {
            List doubleList = new ArrayList();

            if (list.get(0) != null) {
                doubleList.add(list.get(0));
                doubleList.add("°");
                doubleList.add("  ");
            }

            if (list.get(1) != null) {
                doubleList.add(list.get(1));
                doubleList.add("'");
                doubleList.add(" ");
            }

            if (list.get(2) != null) {
                doubleList.add(list.get(2));
                doubleList.add("\"");
            }


            for (int i = 0; i < doubleList.size(); i++) {
                latLong += doubleList.get(i);
            }
        }

        return latLong;
    }

    /**
     * Uses the same layout as appendGpsInfo but starts from numbers: {30.0, 15.0, 10.5} gives
     * 30.0°  15.0' 10.5". Null or fewer than three values give an empty string, which the caller
     * treats as missing. Entries past index 2 are ignored.
     */
    private static String appendGpsInfoWithDoubleValues(double[] values) {
        String latLong = "";

        if ((values != null) && (values.length >= 3)) {
            latLong += Double.toString(values[0]);
            latLong += "°";
            latLong += "  ";
            latLong += Double.toString(values[1]);
            latLong += "'";
            latLong += " ";
            latLong += Double.toString(values[2]);
            latLong += "\"";
        }

        return latLong;
    }

    /**
     * Serializes the new record alone, passes that JSON and the last record through the
     * two-argument overload, then parses the result back into a fresh record. If the new record is
     * null, the first step yields null and the result is built from the last record alone. If the
     * last record is null, the new record's JSON passes through unchanged. Both null gives null.
     */
    public static MTExifUserCommentManager parseExifInfoFromManager(MTExifUserCommentManager newUserCommentManager,
                                                                    MTExifUserCommentManager lastUserCommentManager) {

        String userCommentJsonInfo = parseExifInfoFromManager(newUserCommentManager);
        userCommentJsonInfo = parseExifInfoFromManager(userCommentJsonInfo, lastUserCommentManager);

        return readExifUserCommentInfoFromJson(userCommentJsonInfo);
    }

    /**
     * The argument roles cross over: the JSON text is parsed and passed to parseJsonInfo as the
     * previous record, while userCommentManager supplies the values being serialized. Text that is
     * null or not JSON becomes a null previous record. When userCommentManager is null or
     * serialization throws, the original text is returned unchanged.
     */
    public static String parseExifInfoFromManager(String lastUserCommentInfo, MTExifUserCommentManager
            userCommentManager) {

        MTExifUserCommentManager lastUserCommentManager = readExifUserCommentInfoFromJson(lastUserCommentInfo);

        if (userCommentManager != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = parseJsonInfo(userCommentManager, lastUserCommentManager, WRITE_EXIF_OPERATOR);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonObject != null) {
                LogUtil.v("exifdev", "parseExifInfoFromManager->user_comment===" + jsonObject.toString());
                return jsonObject.toString();
            }
        }

        return lastUserCommentInfo;
    }

    /**
     * Returns the record as JSON text with no previous record. A null record or a JSONException
     * gives null.
     */
    public static String parseExifInfoFromManager(MTExifUserCommentManager userCommentManager) {

        if (userCommentManager != null) {
            JSONObject jsonObject = null;

            try {
                jsonObject = parseJsonInfo(userCommentManager, null, WRITE_EXIF_OPERATOR);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonObject != null) {
                return jsonObject.toString();
            }

            return null;
        }

        return null;
    }

    /**
     * Builds the JSON section by section through MLabExifData, passing the previous record to
     * every setter, and a null record yields an empty object rather than null. The current
     * record's system section is not handed to any setter here; date and GPS reach the file
     * through writeExifSystemInfoIntoImageWithExifMetadata. readExifUserCommentInfoFromJson looks
     * sections up by fixed key names, so the keys MLabExifData writes must match them for a round
     * trip.
     */
    private static JSONObject parseJsonInfo(MTExifUserCommentManager mMTBeautyInfo, MTExifUserCommentManager
            lastMTbeautyInfo, boolean isSaveTOScard) throws JSONException {

		JSONObject jsonObject = new JSONObject();

        if (mMTBeautyInfo != null) {
            MLabExifData.setExifVersionInfo(jsonObject);
            MLabExifData.setExifBeautyInfo(mMTBeautyInfo.mBeautyInfo, lastMTbeautyInfo, jsonObject);
            MLabExifData.setExifFaceliftInfo(mMTBeautyInfo.mFaceliftInfo, lastMTbeautyInfo, jsonObject);
            MLabExifData.setExifFilterInfo(mMTBeautyInfo.mFilterInfo, lastMTbeautyInfo, jsonObject);
            MLabExifData.setExifARInfo(mMTBeautyInfo.mARInfo, lastMTbeautyInfo, jsonObject);
            MLabExifData.setExifMakeupInfo(mMTBeautyInfo.mMakeUpInfo, lastMTbeautyInfo, jsonObject);
            MLabExifData.setExifHandlerInfo(mMTBeautyInfo.mHandlerInfo, lastMTbeautyInfo, jsonObject);
            MLabExifData.setExifSoftHairInfo(mMTBeautyInfo.mSoftHairInfo, lastMTbeautyInfo, jsonObject);
        }

		if(isSaveTOScard)
		{
			saveJsonDataToScard(jsonObject);
		}

		return jsonObject;
	}

    /**
     * Returns the raw UserComment text. It returns null for a non-JPEG path, a missing file, or
     * when neither reader finds a comment. The false flag puts ExifMetadataUtil ahead of the
     * native fallback.
     */
    public static String readExifUserCommentJsonFromImage(String imagePath) {
        if (!checkJpgPicture(imagePath)) {
            Log.v("exifdev", "Read Error:This path is not jpg image" + imagePath);

            return null;
        }

        return readUserCommentFromExifInfo(imagePath, !READ_EXIF_OPERATOR);
    }

    public static String readExifUserCommentJsonFromImage(String imagePath, String user_comment) {
        if (!checkJpgPicture(imagePath)) {
            Log.v("exifdev", "Read Error:This path is not jpg image" + imagePath);

            return null;
        }

        return readUserCommentFromExifInfo(imagePath, !READ_EXIF_OPERATOR);
    }

    /**
     * Reads and parses in one step, without the extension check the JSON reader applies. Null
     * comes back if the file is missing, no comment is found, or the text is not JSON.
     */
    public static MTExifUserCommentManager readExifUserCommentInfoFromImage(String imagePath) {
        String userCommentInfo = readUserCommentFromExifInfo(imagePath, !READ_EXIF_OPERATOR);

        return readExifUserCommentInfoFromJson(userCommentInfo);
    }

    /**
     * Parses UserComment JSON into a new record; null text or text that is not a JSON object gives
     * null. Any section absent from the JSON keeps the default object built by the constructor,
     * and mVersion keeps its constructor value unless a Version key is present. Each section that
     * is present is handed to an MLabExifData reader, which fills the matching section object of
     * the new record.
     */
    public static MTExifUserCommentManager readExifUserCommentInfoFromJson(String userCommentInfo) {
        MTExifUserCommentManager userCommentManager = null;
        if (userCommentInfo != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(userCommentInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonObject != null) {
                userCommentManager = new MTExifUserCommentManager();
                if (jsonObject.has("Version")) {
                    userCommentManager.mVersion = jsonObject.optString("Version");
                }

                if (jsonObject.has("BeautyInfo")) {
                    JSONObject beautyInfo = jsonObject.optJSONObject("BeautyInfo");
                    MLabExifData.getExifBeautyInfo(userCommentManager.mBeautyInfo, beautyInfo);
                }

                if (jsonObject.has("FaceliftInfo")) {
                    JSONObject facelifetInfo = jsonObject.optJSONObject("FaceliftInfo");
                    MLabExifData.getExifFaceliftInfo(userCommentManager.mFaceliftInfo, facelifetInfo);
                }

                if (jsonObject.has("FilterInfo")) {
                    JSONObject filterInfo = jsonObject.optJSONObject("FilterInfo");
                    MLabExifData.getExifFilterInfo(userCommentManager.mFilterInfo, filterInfo);
                }

                if (jsonObject.has("ARInfo")) {
                    JSONObject arInfo = jsonObject.optJSONObject("ARInfo");
                    MLabExifData.getExifARInfo(userCommentManager.mARInfo, arInfo);
                }

                if (jsonObject.has("MakeupInfo")) {
                    JSONObject makeUpInfo = jsonObject.optJSONObject("MakeupInfo");
                    MLabExifData.getExifMakeupInfo(userCommentManager.mMakeUpInfo, makeUpInfo);
                }

                if (jsonObject.has("HandlerInfo")) {
                    JSONObject handlerInfo = jsonObject.optJSONObject("HandlerInfo");
                    MLabExifData.getExifHandlerInfo(userCommentManager.mHandlerInfo, handlerInfo);
                }

                if (jsonObject.has("SoftHairInfo")) {
                    JSONObject softHairInfo = jsonObject.optJSONObject("SoftHairInfo");
                    MLabExifData.getExifSoftHairInfo(userCommentManager.mSoftHairInfo, softHairInfo);
                }
            }
        }

        return userCommentManager;
    }

    private static void saveJsonDataToScard(JSONObject jsonObject) {
        String json_info = jsonObject.toString();
        String dict_file_path = "/mnt/sdcard" + "/dict.json";

        File file = new File(dict_file_path);
        if (file.exists()) {
            Log.i("exifdev", "文件存在");
        } else {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.i("exifdev", "文件创建成功");
        }

        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(json_info.getBytes());
            fos.close();
            Log.i("exifdev", "json数据保存到成功！！！");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing file returns null before any reader runs. The flag picks the first reader. When
     * that reader gives null, a short-lived native instance in read mode supplies the comment
     * instead, and its answer, which may also be null, is returned as is.
     */
    private static String readUserCommentFromExifInfo(String imagePath, boolean isReadwithExifInterface) {
        File imageFile = new File(imagePath);
        if (!imageFile.exists()) { //判断文件是否存在

            return null;
        }

        ExifInterface exifInterface = null;
        String user_comment = null;
        if (isReadwithExifInterface) {
            try {
                exifInterface = new ExifInterface(imagePath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            exifInterface.getAttribute(ExifInterface.TAG_EXIF_VERSION);
            user_comment = exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT);
            Log.v("[exifdev]", "[exifdev]-java---comment:" + user_comment);
        } else {
            user_comment = ExifMetadataUtil.readValueOnExifWithString(imagePath, ExifTags.USER_COMMENT);
            Log.v("[exifdev]", "[exifdev]-java---comment:" + user_comment);
        }

        // The fallback runs only on null, so an empty string from the first reader is returned
        // without asking the native reader.
        if (user_comment == null) {
            MlabExifJNI mlabExifJNI = new MlabExifJNI();
            mlabExifJNI.createExifInfo(imagePath, READ_EXIF_OPERATOR);
            user_comment = mlabExifJNI.getExifUserComment();
            mlabExifJNI.releaseInstance();

            Log.v("[exifdev]", "[exifdev]-get UserComment from C++:usercommet:" + user_comment);
        }

        return user_comment;
    }

    /**
     * Only the text after the last dot is checked, ignoring case, and null returns false.
     * photo.JPG and a.jpeg pass; a.jpg.png and a path with no dot fail. A dot in a directory name
     * with an extensionless file also fails, e.g. dir.v2/photo, whose tail v2/photo is compared.
     */
    private static boolean checkJpgPicture(String filePath) {
        if (filePath == null) {
            return false;
        }

        int lastIndex = filePath.lastIndexOf('.');
        if (lastIndex != -1) {
            String ext = filePath.substring(lastIndex + 1).toLowerCase();
            if (ext.compareTo("jpg") == 0 || ext.compareTo("jpeg") == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Exif版本相关
     */
    private String mVersion;

    /**
     * 美颜信息
     */
    private MLabExifData.MTExifBeautyInfo mBeautyInfo;

    /**
     * 美型信息
     */
    private MLabExifData.MTExifFaceliftInfo mFaceliftInfo;

    /**
     * 滤镜信息
     */
    private MLabExifData.MTExifFilterInfo mFilterInfo;

    /**
     * AR信息
     */
    private MLabExifData.MTExifARInfo mARInfo;

    /**
     * 美妆信息
     */
    private MLabExifData.MTExifMakeUpInfo mMakeUpInfo;

    /**
     * 图片处理信息
     */
    private MLabExifData.MTExifHandlerInfo mHandlerInfo;

    /**
     * 系统信息
     */
    private MLabExifData.MTExifSystemInfo mSystemInfo;

    /**
     * 扣发信息
     */
    private MLabExifData.MTExifSoftHairInfo mSoftHairInfo;

    /**
     * Reports whether a stored version string matches this code's version, paired with that
     * version. Null counts as current: null and "1.0.0" both give (true, "1.0.0"), while "0.9"
     * gives (false, "1.0.0").
     */
    public static Pair checkExifVerison(String version) {
        boolean isCurrentVersion = version == null || version.equals("1.0.0");
        return new Pair<>(isCurrentVersion, "1.0.0");
    }

    /**
     * Every section object is created here, and records parsed from JSON start from these defaults
     * too. The version literal matches the one in checkExifVerison, so changing one without the
     * other makes fresh records report as not current.
     */
    private void initExifUserCommentManager() {
        mVersion = "1.0.0";
        mBeautyInfo = new MLabExifData.MTExifBeautyInfo();
        mFaceliftInfo = new MLabExifData.MTExifFaceliftInfo();
        mFilterInfo = new MLabExifData.MTExifFilterInfo();
        mARInfo = new MLabExifData.MTExifARInfo();
        mMakeUpInfo = new MLabExifData.MTExifMakeUpInfo();
        mHandlerInfo = new MLabExifData.MTExifHandlerInfo();
        mSystemInfo = new MLabExifData.MTExifSystemInfo();
        mSoftHairInfo = new MLabExifData.MTExifSoftHairInfo();
    }

    public MTExifUserCommentManager() {
        initExifUserCommentManager();
    }

    public String getExifVersion() {
        return mVersion;
    }

    /* 美颜 */
    public void setIsOldBeauty(boolean mIsOldBeauty) {
        // The setters below do nothing when their section is null, and the getters fall back to
        // false, 0 or null. The constructor creates every section, so these fallbacks do not arise
        // for records built by this class.
        if (mBeautyInfo != null) {
            mBeautyInfo.bIsOldBeauty = mIsOldBeauty;
        }
    }

    public void setOldBeautyCount(int mOldBeautyCount) {
        if (mBeautyInfo != null) {
            mBeautyInfo.nOldBeautyCount = mOldBeautyCount;
        }
    }


    public void setIsReduceBlackEyes(boolean mReduceBlackEyes) {
        if (mBeautyInfo != null) {
            mBeautyInfo.bReduceBlackEyes = mReduceBlackEyes;
        }
    }

    public void setIsBrightEyes(boolean mBrightEyes) {
        if (mBeautyInfo != null) {
            mBeautyInfo.bBrightEyes = mBrightEyes;
        }
    }

    public void setIsSharpen(boolean mIsSharpen) {
        if (mBeautyInfo != null) {
            mBeautyInfo.bIsSharpen = mIsSharpen;
        }
    }

    public void setSharpenCount(int mSharpenCount) {
        if (mBeautyInfo != null) {
            mBeautyInfo.nSharpenCount = mSharpenCount;
        }
    }


    public void setIsSkinColour(boolean mIsSkinColour) {
        if (mBeautyInfo != null) {
            this.mBeautyInfo.bIsSkinColour = mIsSkinColour;
        }
    }

    public void setSkinColourCount(int mSkinColourCount) {
        if (mBeautyInfo != null) {
            mBeautyInfo.nSkinColourCount = mSkinColourCount;
        }
    }

    public void setSwitchMedicatedAcne(boolean switchMedicatedAcne) {
        if (mBeautyInfo != null) {
            mBeautyInfo.bSwitchMedicatedAcne = switchMedicatedAcne;
        }
    }

    public void setSwitchMedicatedAcneCount(int switchMedicatedAcne_Count) {
        if (mBeautyInfo != null) {
            mBeautyInfo.nSwitchMedicatedAcneCount = switchMedicatedAcne_Count;
        }
    }

    public void setIsAIBeauty(boolean IsAIBeauty) {
        if (mBeautyInfo != null) {
            mBeautyInfo.bIsAIBeauty = IsAIBeauty;
        }
    }

    public void setAIBeautyCount(int AIBeauty_Count) {
        if (mBeautyInfo != null) {
            mBeautyInfo.nAIBeautyCount = AIBeauty_Count;
        }
    }

    /**
     * The Float setters append to a list rather than replace a value, so calling one twice leaves
     * two entries. The matching getter returns that same list.
     */
    public void setAIBLurSkinValue(Float AIBLurSkin_Valuue) {
        if (mBeautyInfo != null) {
            mBeautyInfo.fAIBLurSkinValue.add(AIBLurSkin_Valuue);
        }
    }

    public void setOldBeautyValue(Float oldBeautyValue) {
        if (mBeautyInfo != null) {
            mBeautyInfo.fOldBeautyValue.add(oldBeautyValue);
        }
    }

    public void setReduceBlackEyesValue(Float ReduceBlackEyesValue) {
        if (mBeautyInfo != null) {
            mBeautyInfo.fReduceBlackEyes.add(ReduceBlackEyesValue);
        }
    }

    public void setBrightEyesValue(Float BrightEyesValue) {
        if (mBeautyInfo != null) {
            mBeautyInfo.fBrightEyes.add(BrightEyesValue);
        }
    }

    public void setSharpenValue(Float sharpenValue) {
        if (mBeautyInfo != null) {
            mBeautyInfo.fSharpenValues.add(sharpenValue);
        }
    }

    public void setSkinColourValue(Float skinColour_Valuue) {
        if (mBeautyInfo != null) {
            mBeautyInfo.fSkinColourValue.add(skinColour_Valuue);
        }
    }


    public boolean getIsOldBeauty() {
        if (mBeautyInfo != null) {
            return mBeautyInfo.bIsOldBeauty;
        } else {
            return false;
        }
    }

    public int getOldBeautyCount() {
        if (mBeautyInfo != null) {
            return mBeautyInfo.nOldBeautyCount;
        } else {
            return 0;
        }
    }

    public boolean getIsReduceBlackEyes() {
        if (mBeautyInfo != null) {
            return mBeautyInfo.bReduceBlackEyes;
        } else {
            return false;
        }
    }

    public boolean getIsBrightEyes() {
        if (mBeautyInfo != null) {
            return mBeautyInfo.bBrightEyes;
        } else {
            return false;
        }
    }

    public boolean getIsSharpen() {
        if (mBeautyInfo != null) {
            return mBeautyInfo.bIsSharpen;
        } else {
            return false;
        }
    }

    public int getSharpenCount() {
        if (mBeautyInfo != null) {
            return mBeautyInfo.nSharpenCount;
        } else {
            return 0;
        }
    }

    public boolean getIsSkinColour() {
        if (mBeautyInfo != null) {
            return mBeautyInfo.bIsSkinColour;
        } else {
            return false;
        }
    }

    public int getSkinColourCount() {
        if (mBeautyInfo == null) {
            return 0;
        } else {
            return mBeautyInfo.nSkinColourCount;
        }
    }

    public boolean getSwitchMedicatedAcne() {
        if (mBeautyInfo != null) {
            return mBeautyInfo.bSwitchMedicatedAcne;
        } else {
            return false;
        }
    }

    public int getSwitchMedicatedAcneCount() {
        if (mBeautyInfo != null) {
            return mBeautyInfo.nSwitchMedicatedAcneCount;
        } else {
            return 0;
        }
    }

    public boolean getIsAIBeauty() {
        if (mBeautyInfo != null) {
            return mBeautyInfo.bIsAIBeauty;
        } else {
            return false;
        }
    }

    public int getAIBeautyCount() {
        if (mBeautyInfo != null) {
            return mBeautyInfo.nAIBeautyCount;
        } else {
            return 0;
        }
    }


    /**
     * List getters hand out the section's own list, not a copy, so changes the caller makes to it
     * alter the record.
     */
    public List<Float> getAIBLurSkinValue() {
        if (mBeautyInfo != null) {
            return mBeautyInfo.fAIBLurSkinValue;
        }

        return null;
    }

    public List<Float> getOldBeautyValue() {
        if (mBeautyInfo != null) {
            return mBeautyInfo.fOldBeautyValue;
        }

        return null;
    }

    public List<Float> getReduceBlackEyesValue() {
        if (mBeautyInfo != null) {
            return mBeautyInfo.fReduceBlackEyes;
        }

        return null;
    }

    public List<Float> getBrightEyesValue() {
        if (mBeautyInfo != null) {
            return mBeautyInfo.fBrightEyes;
        }

        return null;
    }

    public List<Float> getSharpenValue() {
        if (mBeautyInfo != null) {
            return mBeautyInfo.fSharpenValues;
        }

        return null;
    }


    public List<Float> getSkinColourValue() {
        if (mBeautyInfo == null) {
            return null;
        } else {
            return mBeautyInfo.fSkinColourValue;
        }
    }

    /* 美型 */
    public boolean getIsChangeFacelift() {
        if (mFaceliftInfo != null) {
            return mFaceliftInfo.bIsChangeFacelift;
        } else {
            return false;
        }
    }

    public boolean getIsChangeFaceChin() {
        if (mFaceliftInfo != null) {
            return mFaceliftInfo.bIsChangeFaceChin;
        } else {
            return false;
        }
    }

    public boolean getIsChangeEyeLift() {
        if (mFaceliftInfo != null) {
            return mFaceliftInfo.bIsChangeEyeLift;
        } else {
            return false;
        }
    }

    public boolean getIsChangeThinFace() {
        if (mFaceliftInfo != null) {
            return mFaceliftInfo.bIsChangeThinFace;
        } else {
            return false;
        }
    }

    public boolean getIsChangeNose() {
        if (mFaceliftInfo != null) {
            return mFaceliftInfo.bIsChangeNose;
        } else {
            return false;
        }
    }

    public boolean getIsChangeMouth() {
        if (mFaceliftInfo != null) {
            return mFaceliftInfo.bIsChangeMouth;
        } else {
            return false;
        }
    }

    public void setIsChangeFacelift(boolean isChangeFacelift) {
        if (mFaceliftInfo != null) {
            mFaceliftInfo.bIsChangeFacelift = isChangeFacelift;
        }
    }

    public void setIsChangeFaceChin(boolean isChangeFaceChin) {
        if (mFaceliftInfo != null) {
            mFaceliftInfo.bIsChangeFaceChin = isChangeFaceChin;
        }
    }

    public void setIsChangeEyeLift(boolean isChangeEyeLift) {
        if (mFaceliftInfo != null) {
            mFaceliftInfo.bIsChangeEyeLift = isChangeEyeLift;
        }
    }

    public void setIsChangeThinFace(boolean isChangeThinFace) {
        if (mFaceliftInfo != null) {
            mFaceliftInfo.bIsChangeThinFace = isChangeThinFace;
        }
    }

    public void setIsChangeNose(boolean changeNose) {
        if (mFaceliftInfo != null) {
            mFaceliftInfo.bIsChangeNose = changeNose;
        }
    }

    public void setIsChangeMouth(boolean changeMouth) {
        if (mFaceliftInfo != null) {
            mFaceliftInfo.bIsChangeMouth = changeMouth;
        }
    }

    /**
     * Face-shape values also accumulate, one entry per call, like the beauty values.
     */
    public void setFaceChinValue(Float FaceChinValue) {
        if (mFaceliftInfo != null) {
            mFaceliftInfo.fFaceChinValue.add(FaceChinValue);
        }
    }

    public void setThinFaceValue(Float ThinFaceValue) {
        if (mFaceliftInfo != null) {
            mFaceliftInfo.fThinFaceValue.add(ThinFaceValue);
        }
    }

    public void setNoseValue(Float NoseValue) {
        if (mFaceliftInfo != null) {
            mFaceliftInfo.fNoseValue.add(NoseValue);
        }
    }

    public void setEyeLiftValue(Float EyeLiftValue) {
        if (mFaceliftInfo != null) {
            mFaceliftInfo.fEyeLiftValue.add(EyeLiftValue);
        }
    }

    public void setMouthValue(Float MouthValue) {
        if (mFaceliftInfo != null) {
            mFaceliftInfo.fMouthValue.add(MouthValue);
        }
    }

    public List<Float> getFaceChinValue() {
        if (mFaceliftInfo != null) {
            return mFaceliftInfo.fFaceChinValue;
        }

        return null;
    }

    public List<Float> getThinFaceValue() {
        if (mFaceliftInfo != null) {
            return mFaceliftInfo.fThinFaceValue;
        }

        return null;
    }

    public List<Float> getNoseValue() {
        if (mFaceliftInfo != null) {
            return mFaceliftInfo.fNoseValue;
        }

        return null;
    }

    public List<Float> getEyeLiftValue() {
        if (mFaceliftInfo != null) {
            return mFaceliftInfo.fEyeLiftValue;
        }

        return null;
    }

    public List<Float> getMouthValue() {
        if (mFaceliftInfo != null) {
            return mFaceliftInfo.fMouthValue;
        }

        return null;
    }

    /* 滤镜 */
    public boolean getIsUseFilter() {
        if (mFilterInfo != null) {
            return mFilterInfo.bIsUseFilter;
        } else {
            return false;
        }
    }

    public int getFilterCount() {
        if (mFilterInfo != null) {
            return mFilterInfo.nFilterCount;
        } else {
            return 0;
        }
    }


    /**
     * Appends one id to the filter id list. nFilterCount is set separately by setFilterCount and
     * is not derived from the list, so callers keep the two consistent themselves.
     */
    public void setFilterList(Long filter_List) {
        if (mFilterInfo != null) {
            mFilterInfo.strFilterList.add(filter_List);
        }
    }

    public void setFilterCount(int filter_Count) {
        if (mFilterInfo != null) {
            mFilterInfo.nFilterCount = filter_Count;
        }
    }

    public void setIsUseFilter(boolean isUseFilter) {
        if (mFilterInfo != null) {
            mFilterInfo.bIsUseFilter = isUseFilter;
        }
    }

    /**
     * Appends all elements after any ids already stored; earlier ids are not replaced.
     */
    public void setFilter(List<Long> filterList) {
        if (mFilterInfo != null) {
            mFilterInfo.strFilterList.addAll(filterList);
        }
    }


    public void setFilterValue(Float FilterValue) {
        if (mFilterInfo != null) {
            mFilterInfo.strFilterValueList.add(FilterValue);
        }
    }

    public void setFilterValueList(List<Float> filterList) {
        if (mFilterInfo != null) {
            mFilterInfo.strFilterValueList.addAll(filterList);
        }
    }


    public List<Long> getFilterList() {
        if (mFilterInfo != null) {
            return mFilterInfo.strFilterList;
        }

        return null;
    }

    public List<Float> getFilterValueList() {
        if (mFilterInfo != null) {
            return mFilterInfo.strFilterValueList;
        }

        return null;
    }

    /* AR信息 */
    public boolean getIsUseAR() {
        if (mARInfo != null) {
            return mARInfo.bIsUseAR;
        } else {
            return false;
        }
    }


    public void setIsUseAR(boolean isUseAR) {
        if (mARInfo != null) {
            mARInfo.bIsUseAR = isUseAR;
        }
    }

    /**
     * Appends one AR id; setARList appends many, and neither removes earlier ids.
     */
    public void setAR(Long aRList) {
        if (mARInfo != null) {
            mARInfo.strARList.add(aRList);
        }
    }

    public void setARList(List<Long> arList) {
        if (mARInfo != null) {
            mARInfo.strARList.addAll(arList);
        }
    }

    public List<Long> getARList() {
        if (mARInfo != null) {
            return mARInfo.strARList;
        }

        return null;
    }


    /* 美妆信息 */

    public boolean getIsUseMakeup() {
        if (mMakeUpInfo != null) {
            return mMakeUpInfo.bIsUseMakeup;
        }

        return false;
    }


    public void setIsUseMakeup(boolean isUseMakeuo) {
        if (mMakeUpInfo != null) {
            mMakeUpInfo.bIsUseMakeup = isUseMakeuo;
        }
    }

    /**
     * Makeup ids and values sit in two separate lists that are appended independently; nothing
     * here keeps their lengths equal.
     */
    public void setMakeupList(List<Integer> makeupList) {
        if (mMakeUpInfo != null) {
            mMakeUpInfo.strMakeupList.addAll(makeupList);
        }
    }

    public void setMakeupValueList(List<Float> MakeupValueList) {
        if (mMakeUpInfo != null) {
            mMakeUpInfo.strMakeupValueList.addAll(MakeupValueList);
        }
    }


    public List<Float> getMakeupValueList() {
        if (mMakeUpInfo != null) {
            return mMakeUpInfo.strMakeupValueList;
        }

        return null;
    }

    public List<Integer> getMakeupList() {
        if (mMakeUpInfo != null) {
            return mMakeUpInfo.strMakeupList;
        }

        return null;
    }

    /* 图片 信息处理信息 */
    public MLabExifData.MTExifHandlerInfo getHandlerInfo() {
        // Returns the section object itself, so callers can change handler fields directly.
        return mHandlerInfo;
    }

    public int getImageType() {
        if (mHandlerInfo != null) {
            return mHandlerInfo.nImageType;
        }

        return 0;
    }

    /**
     * Treats the stored app value as a bit mask and reports whether any bit of the argument is set
     * in it. Stored 5 with argument 4 gives true; with argument 2 it gives false. A null section
     * counts as 0, giving false, and an argument of 0 always gives false.
     */
    public boolean hasAppProcess(int mAppName) {
        int handlerAppName = 0;
        if (mHandlerInfo != null) {
            handlerAppName = mHandlerInfo.mAppName;
        }

        int handleredAppName = handlerAppName & mAppName;
        return handleredAppName != 0;
    }

    public void setImageType(int nImageType) {
        if (mHandlerInfo != null) {
            mHandlerInfo.nImageType = nImageType;
        }
    }

    public void setAppProcessed(int appName) {
        if (mHandlerInfo != null) {
            // ORs the flag into the mask, so marks accumulate and are not cleared here: marking 1,
            // then 4, then 4 again leaves 5.
            mHandlerInfo.mAppName = mHandlerInfo.mAppName | appName;
        }
    }

    /*系统信息*/
    public String getSystemExifDateTime() {
        if (mSystemInfo != null) {
            return mSystemInfo.strImageDateTime;
        } else {
            return null;
        }
    }


    public void setSystemExifDateTime(String svstemDateTime) {
        // Unlike the GPS setters, this one ignores null, so a failed date read leaves the earlier
        // value in place while a failed GPS read stores null.
        if (mSystemInfo != null && svstemDateTime != null) {
            mSystemInfo.strImageDateTime = svstemDateTime;
        }
    }

    public String getSystemGpsLatitudeInfo() {
        if (mSystemInfo != null) {
            return mSystemInfo.strGpsLatitudeInfo;
        } else {
            return null;
        }
    }

    public void setSystemExifGpsLatitudeInfo(String strGpsLatitudeInfo) {
        if (mSystemInfo != null) {
            mSystemInfo.strGpsLatitudeInfo = strGpsLatitudeInfo;
        }
    }

    public String getSystemGpsLongitudeInfo() {
        if (mSystemInfo != null) {
            return mSystemInfo.strGpsLongitudeInfo;
        } else {
            return null;
        }
    }

    public void setSystemExifGpsLongitudeInfo(String strGpsLongitudeInfo) {
        if (mSystemInfo != null) {
            mSystemInfo.strGpsLongitudeInfo = strGpsLongitudeInfo;
        }
    }

    public String getSystemGpsLongitudeRefInfo() {
        if (mSystemInfo != null) {
            return mSystemInfo.strGpsLongitudeRefInfo;
        } else {
            return null;
        }
    }

    public void setSystemExifGpsLongitudeRefInfo(String strGpsLongitudeRefInfo) {
        if (mSystemInfo != null) {
            mSystemInfo.strGpsLongitudeRefInfo = strGpsLongitudeRefInfo;
        }
    }

    public String getSystemGpsLatitudeRefInfo() {
        if (mSystemInfo != null) {
            return mSystemInfo.strGpsLatitudeRefInfo;
        } else {
            return null;
        }
    }

    public void setSystemExifGpsLatitudeRefInfo(String strLatitiudeRefInfo) {
        if (mSystemInfo != null) {
            mSystemInfo.strGpsLatitudeRefInfo = strLatitiudeRefInfo;
        }
    }

    public boolean getIsSoftHair() {
        if (mSoftHairInfo != null) {
            return mSoftHairInfo.IsUseSoftHair;
        } else
            return false;
    }


    public void setIsSoftHair(boolean isUseSoftHair) {
        if (mSoftHairInfo != null) {
            mSoftHairInfo.IsUseSoftHair = isUseSoftHair;
        }
    }


    public List<Float> getSoftHairValue() {
        if (mSoftHairInfo == null) {
            return null;
        } else {
            return mSoftHairInfo.fSoftHairValueList;
        }
    }

    public void setSoftHairValue(Float strSoftHairValue) {
        if (mSoftHairInfo != null) {
            // Soft-hair values append one entry per call, like the other value lists.
            mSoftHairInfo.fSoftHairValueList.add(strSoftHairValue);
        }
    }

}
