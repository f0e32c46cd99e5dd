/*
 * Drives the FaceFeatureTracker singleton with lists of face features that differ only by ID, on a
 * blank 4 by 4 frame. The test then checks FaceRecognitionCache's trash entries directly. Once a
 * cluster is written for face 7, that cluster must survive a repeat frame and a frame that adds
 * face 8. setUp clears the static cache and installs a fresh extractor because the tracker and the
 * cache outlive each test.
 */
package app.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.bean.MTImage;
import com.renvozo.face.detect.fr.MTFRExtractor;
import com.renvozo.library.application.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Faces seen in frame after frame keep their trash entry, and with it the cluster recognised for them. */
@RunWith(RobolectricTestRunner.class)
public class FaceFeatureTrackerTest {
    /**
     * A 4 by 4 RGBA image needs 4 × 4 × 4 = 64 bytes, which the array supplies; the pixel contents
     * play no part in the checks.
     */
    private final MTImage frame = MTImage.createImageFromFormatByteArray(4, 4, new byte[64], MTImage.PixelFormat.RGBA, 0, 16);

    @Before
    public void setUp() {
        // The application is registered before the cache or the extractor are touched.
        BaseApplication.setApplication(RuntimeEnvironment.getApplication());
        FaceRecognitionCache.clearTrash();
        FaceFeatureTracker.getInstance().setExtractor(new MTFRExtractor(RuntimeEnvironment.getApplication()));
    }

    /**
     * Only the ID is set on each feature; every other field keeps its default.
     */
    private static ArrayList<MTFaceFeature> faces(int... ids) {
        ArrayList<MTFaceFeature> list = new ArrayList<>();
        for (int id : ids) {
            MTFaceFeature face = new MTFaceFeature();
            face.ID = id;
            list.add(face);
        }
        return list;
    }

    @Test
    public void aFaceKeepsItsClusterOverFrames() {
        FaceFeatureTracker tracker = FaceFeatureTracker.getInstance();
        // The result callback is empty because the test checks the cache, not what the tracker
        // reports.
        tracker.processFeatures(frame, faces(7), result -> { });
        // recognition put face 7 in cluster 3
        FaceRecognitionCache.updateTrashCluster(7, 3);

        tracker.processFeatures(frame, faces(7), result -> { });
        // Face 7 appears again in the next frame and keeps cluster 3 instead of getting a fresh
        // entry.
        assertEquals(3, FaceRecognitionCache.findTrashById(7).clusterId);

        // a second face comes into view: the first one stays known
        tracker.processFeatures(frame, faces(7, 8), result -> { });
        // A newly seen ID gets its own trash entry while 7's entry stays unchanged.
        assertNotNull(FaceRecognitionCache.findTrashById(8));
        assertEquals(3, FaceRecognitionCache.findTrashById(7).clusterId);
    }
}
