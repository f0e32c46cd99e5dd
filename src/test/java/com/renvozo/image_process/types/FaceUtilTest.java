/*
 * Fills an ARKernelFaceInterfaceJNI from face data holding two faces, the first with no attributes
 * map at all, and reads back each face's gender. The null map on face 0 must neither stop the loop
 * nor shift face 1's data into slot 0.
 */
package com.renvozo.image_process.types;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelFaceInterfaceJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FaceUtilTest {

    @Test
    public void aFaceWithoutAttributesStillLetsTheNextFaceBeFilled() {
        MTFaceFeature bare = new MTFaceFeature();
        // Empty point arrays give each face a value without needing any landmarks.
        bare.facePoints = new PointF[0];
        MTFaceFeature man = new MTFaceFeature();
        man.facePoints = new PointF[0];
        man.attributes = new HashMap<>();
        // With male at 0.9 over female at 0.1, face 1 is expected to come out as the kernel's male
        // code.
        man.attributes.put("MTFACE_ATTR_GENDER_male", 0.9f);
        man.attributes.put("MTFACE_ATTR_GENDER_female", 0.1f);
        ArrayList<MTFaceFeature> faces = new ArrayList<>();
        faces.add(bare);
        faces.add(man);
        MTFaceData data = new MTFaceData();
        data.setFeatures(faces);

        ARKernelFaceInterfaceJNI target = FaceUtil.fillFaceInterface(data, new ARKernelFaceInterfaceJNI());

        // the kernel codes 1 male, 3 undefined
        assertEquals(3, target.getGender(0));
        assertEquals(1, target.getGender(1));
    }
}
