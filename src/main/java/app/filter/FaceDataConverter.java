/*
 * Copies face-detection output into a makeup face container. The face count is set first, then
 * each face's bounding rectangle and 2D landmark points are stored at the same index i, so both
 * objects keep the same face order.
 */
package app.filter;

import androidx.annotation.NonNull;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.makeup.core.MakeupFaceData;

import java.util.List;

public class FaceDataConverter {

    @NonNull
    public static MakeupFaceData toMakeupFaceData(@NonNull MTFaceData mtFaceData) {
        //Face SDK人脸定位
        MakeupFaceData makeupFaceData = new MakeupFaceData();
        makeupFaceData.setFaceCount(mtFaceData.getFaceCounts());
        List<MTFaceFeature> currentFacesFeatures = mtFaceData.getFaceFeautures();
        // A null feature list still yields a container with the count set but no rectangles or
        // landmarks.
        if (currentFacesFeatures != null) {
            for (int i = 0; i < currentFacesFeatures.size(); i++) {
                MTFaceFeature features = currentFacesFeatures.get(i);
                makeupFaceData.setFaceRect(features.faceBounds, i);
                makeupFaceData.setFaceLandmark2D(features.facePoints, i);
            }
        }
        return makeupFaceData;
    }
}
