/*
 * Assembles the JSON body for the pic/handle request. The body holds the effect and group ids, the
 * business type, an exif block read from the image file and merged with caller hints, optional
 * face points, the language, a signature and optional image settings. buildRequestJson drives the
 * process and calls the two private builders. A JSONException from any of them stops the building,
 * and the partly filled body is still returned. Other failures from the helpers, such as problems
 * reading the file, are rethrown unchecked to the caller.
 */
package app.metadata;

import com.renvozo.library.cloudbeautify.bean.ImageConfig;
import com.renvozo.library.cloudbeautify.bean.PointGroup;
import com.renvozo.secret.SigEntity;

import java.io.File;
import java.util.Date;
import java.util.List;

import common.HttpUtils;
import logging.Logger2;
import app.beautify.util.TimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求json body 封装
 *
 */
public class RequestJsonBuilder
{

    public static JSONObject buildRequestJson(String token, int bizType, File source, String effectId, String groupId, List<PointGroup> pointList, ExifInfo exifInfo, ImageConfig imageConfig, int picSource){
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("fromApp", bizType);
            requestBody.put("effectId", effectId);
            requestBody.put("groupId", groupId);
            JSONObject exif = buildExifJson(source, exifInfo);
            JSONObject face = buildPointsJson(pointList);
            // facePoints is nested inside the exif object, not placed at the top level of the
            // body.
            if (face != null){
                exif.put("facePoints", face);
            }
            requestBody.put("exif", exif);
            if (exifInfo != null && exifInfo.getExtraInfo() != null) {
                requestBody.put("extra_info", exifInfo.getExtraInfo());
            }

            String lang = HttpUtils.getLanguage();
            String version = "1.3.1";
            requestBody.put("version", version);
            requestBody.put("lang", lang);

            // The signature covers, in this order, the token (empty when null), groupId, effectId
            // and bizType as text, plus the app key from GlobalState; changing the order or the
            // fields changes the signature.
            SigEntity sigInfo = SigEntity.generatorSig(
                    "pic/handle",
                    new String[]{token == null ? "" : token,
                            groupId,
                            effectId,
                            String.valueOf(bizType)},
                    GlobalState.getAppKey());
            requestBody.put("sig", sigInfo.sig);
            requestBody.put("sigTime", sigInfo.sigTime);
            requestBody.put("sigVersion", sigInfo.sigVersion);

            // Without an ImageConfig, the four image fields are left out entirely.
            if (imageConfig != null){
                requestBody.put("maxPixels", imageConfig.getMaxPixels());
                requestBody.put("quality", imageConfig.getQuality());
                requestBody.put("isFaceRect", imageConfig.getFaceRect());
                requestBody.put("isMinEdge", imageConfig.getMinEdge());
            }
            requestBody.put("pic_source", picSource);
        } catch (JSONException e) {
            Logger2.error("", e);
        }
        return requestBody;
    }

    /**
     * 直接从本地获取exif信息
     */
    private static JSONObject buildExifJson(File source, ExifInfo exifInfo)
    {
        JSONObject exif = new JSONObject();
        try {
            Date now = new Date();

            // Built from the file and the current time; every value below comes from this object,
            // except FrontOrBack and any non-zero caller coordinates.
            ExifInfo2 exifInterface = new ExifInfo2(source, now);
            String uploadTime = TimeFormatter.formatTime(exifInterface.getCaptureDate());
            exif.put("UploadTime", uploadTime);

            double longitude = exifInterface.getLongitude();
            double latitude = exifInterface.getLatitude();

            // FrontOrBack is written only when caller hints exist, so it is absent otherwise.
            if (exifInfo != null) {
                exif.put("FrontOrBack", exifInfo.getFrontOrBack());

                // Zero caller values keep the file's coordinates.
                if (exifInfo.getLongitude() != 0) {
                    // Example: a file longitude of 116.4 and a caller value of 121.5 give 121.5,
                    // while a caller value of 0 keeps 116.4.
                    longitude = exifInfo.getLongitude();
                }
                if (exifInfo.getLatitude() != 0) {
                    latitude = exifInfo.getLatitude();
                }
            }

            exif.put("Longitude", longitude);
            exif.put("Latitude", latitude);
            exif.put("CreateTime", TimeFormatter.formatExifTime(exifInterface.getDateTimeOriginal()));
            exif.put("IsoSensitive", exifInterface.getIsoSpeed());
            exif.put("Aperture", exifInterface.getFNumber());
            exif.put("ExposureTime", exifInterface.getExposureTime());
            exif.put("ColorSpace", exifInterface.getColorSpace());
            exif.put("FocalLength", exifInterface.getFocalLength());
            exif.put("MeteringMode", exifInterface.getMeteringMode());
            exif.put("ExposureCompensation", exifInterface.getExposureBias());
            exif.put("ApertureVal", exifInterface.getAperture());

            exif.put("FlashLight", exifInterface.getFlash());

            exif.put("Width", exifInterface.getWidth());
            exif.put("Height", exifInterface.getHeight());
            return exif;
        } catch (Throwable t) {
            // Rethrown unchanged and without wrapping, so callers see the original exception type.
            throw sneakyThrow(t);
        }
    }

    /**
     * 构造脱敏点的json对象
     */
    private static JSONObject buildPointsJson(List<PointGroup> pointList)
    {
        try {
            // A null or empty list returns null, and the caller then adds no facePoints.
            if (pointList == null || pointList.isEmpty()) {
                return null;
            }

            String type;
            JSONObject points = new JSONObject();
            boolean head = false;
            StringBuilder sb = new StringBuilder();
            for (PointGroup group : pointList) {
                // Null groups are skipped without adding a separator.
                if (group == null) {
                    continue;
                }

                // Only the first non-null group's label becomes pointType. Example: groups A,
                // null, B give points "A;B" built from their toString values, with A's label. If
                // every group is null, the result holds only an empty points string.
                if (!head) {
                    type = group.getLabel();
                    points.put("pointType", type);
                    head = true;
                } else {
                    sb.append(";");
                }
                String key = group.toString();
                sb.append(key);
            }
            points.put("points", sb.toString());

            return points;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * 将异常原样抛出，无需声明受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape without a throws clause; the
        // RuntimeException return type exists only so callers can write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
