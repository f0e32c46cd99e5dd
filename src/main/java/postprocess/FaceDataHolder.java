package postprocess;

import com.renvozo.face.ext.MTFaceData;

/**
 * The faces found in the picked photo, handed from the album to the screen that lets the user
 * choose one of several faces.
 */
public class FaceDataHolder {
    public static MTFaceData faceData;
}
