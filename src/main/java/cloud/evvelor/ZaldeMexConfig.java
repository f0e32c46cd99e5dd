/*
 * Holds the state of one capture session in static fields, grouped into category settings,
 * multi-face info and face data. applyJson fills these fields from a JSON string, and reset clears
 * them. Other classes read and write the fields directly, so values persist until reset runs or
 * the next applyJson overwrites them.
 */
package cloud.evvelor;

import androidx.exifinterface.media.ExifInterface;

import com.renvozo.core.face.InterPoint;
import com.renvozo.face.ext.MTFaceData;

import org.json.JSONException;
import org.json.JSONObject;

public class ZaldeMexConfig {
    /**
     * Raw string last passed to applyJson, kept even if it failed to parse; reset sets it back to
     * empty.
     */
    private static String json = "";

    public static void reset() {
        json = "";
        CategoryState.reset();
        MultiFaceInfo.reset();
        FaceState.reset();
    }

    //分类信息，如分类id，是否多脸参与等
    public static class CategoryState {
        //类别，由jsoninfo附加字段中获取
        public static int categoryId;
        //是否为速写自拍
        public static boolean sketchSelfie;
        //是否选脸
        public static boolean multiFace;
        //图片尺寸，宽高比限制
        public static double photoRatioLimit;
        //拍摄提示
        public static String cameraTips;
        //是否有红包功能
        public static boolean redEnvelope;

        static void reset() {
            clearValues();
        }

        private static void clearValues() {
            categoryId = 0;
            sketchSelfie = false;
            multiFace = false;
            photoRatioLimit = 0.0d;
            cameraTips = null;
            redEnvelope = false;
        }
    }

    //多人脸参与的相关信息
    public static class MultiFaceInfo {
        public static String name;
        public static int categoryId;

        static void reset() {
            clearValues();
        }

        private static void clearValues() {
            name = null;
            categoryId = 0;
        }
    }

    //在拍摄过程中使用到的某些数据
    public static class FaceState {
        public static InterPoint firstPoint, secondPoint;
        public static MTFaceData firstFace, secondFace;
        public static ExifInterface exifInfo;
        /**
         * Defaults to 3, and reset restores 3, unlike the other fields, which go back to null.
         */
        public static int faceLimit = 3;

        static void reset() {
            clearValues();
        }

        private static void clearValues() {
            firstPoint = null;
            firstFace = null;
            secondPoint = null;
            secondFace = null;
            exifInfo = null;
            faceLimit = 3;
        }
    }

    public static boolean featureEnabled = false;
    public static boolean featureActive = false;

    public static String getJson() {
        return json;
    }

    /**
     * Fields are not cleared first, so a key missing from the JSON leaves the earlier value in
     * place unless reset ran before.
     */
    public static void applyJson(String json) {
        ZaldeMexConfig.json = json;
        JSONObject jo = null;
        try {
            jo = json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A null or unparsable string is stored but changes no field.
        if (jo == null) {
            return;
        }
        // Each group sits in its own try block, so a missing key stops only the later keys of that
        // group; for example, without "multiFace", photoRatioLimit keeps its old value but
        // redEnvelope is still read.
        try {
            CategoryState.categoryId = jo.getInt("categoryId");
            CategoryState.sketchSelfie = jo.getBoolean("isSketchSelfie");
            CategoryState.multiFace = jo.getBoolean("multiFace");
            CategoryState.photoRatioLimit = jo.getDouble("photoRatioLimit");//图片尺寸 宽高比限制
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            CategoryState.redEnvelope = jo.getBoolean("redEnvelope");
            CategoryState.cameraTips = jo.getString("cameraTips");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONObject multiFaceInfo = jo.getJSONObject("multiFaceInfo");
            MultiFaceInfo.name = multiFaceInfo.getString("name");
            MultiFaceInfo.categoryId = multiFaceInfo.getInt("categoryId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
