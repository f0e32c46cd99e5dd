/*
 * Converts detected face data from MTFaceData and MTFaceFeature into the input objects of several
 * effect and filter engines. It also copies 2D mesh and 3D reconstruction buffers into ARKernel
 * reconstructor interfaces. Each face converter sets the face count, then walks the feature list
 * by index, so entry i fills slot i of the target. Gender and age come from each feature's
 * string-keyed attribute map, and missing attributes fall back to defaults instead of failing.
 */
package com.renvozo.image_process.types;

import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.core.MTFilterGLFaceData;
import com.renvozo.core.MTRtEffectFaceData;
import com.renvozo.core.face.EffectFaceData;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.libmt3dface.data.MTFace2DMesh;
import com.renvozo.libmt3dface.data.MTFace3DReconstructData;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelFace2DReconstructorInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelFace3DReconstructorInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelFaceInterfaceJNI;

import java.util.List;

import logging.Logger2;

public class FaceUtil {

  /**
   * Truncates the stored age to an int, so 27.9 gives 27. It returns -1 when there is no feature,
   * no attribute map or no age entry.
   */
  public static int getAge(@Nullable MTFaceFeature featureF) {
    if(featureF == null){
      return -1;
    }
    if (featureF.attributes == null) {
      return -1;
    }
    Float aFloat = featureF.attributes.get("MTFACE_ATTR_AGE");
    if (aFloat != null) {
      return aFloat.intValue();
    }
    return -1;
  }

  public static MTGender getGender(@Nullable MTFaceFeature featureF) {

    if(featureF == null){
      return MTGender.UNDEFINE_GENDER;
    }

    if (featureF.attributes == null) {
      return MTGender.UNDEFINE_GENDER;
    }

    Float maleF = featureF.attributes.get("MTFACE_ATTR_GENDER_male");
    Float femaleF = featureF.attributes.get("MTFACE_ATTR_GENDER_female");
    // Both scores must be present and positive, and the strictly higher one wins: male 0.6 against
    // female 0.4 gives MALE, while a 0.5 tie gives FEMALE.
    if (maleF != null && femaleF != null && maleF > 0 && femaleF > 0) {

      return maleF > femaleF ? MTGender.MALE : MTGender.FEMALE;

    }
    return MTGender.UNDEFINE_GENDER;
  }

  @NonNull
  public static ARKernelFaceInterfaceJNI fillFaceInterface(@NonNull MTFaceData mtFaceData, ARKernelFaceInterfaceJNI target) {

    // The count comes from getFaceCounts, while the loop below follows the feature list, so slots
    // are filled only for listed features.
    int faceCount = mtFaceData.getFaceCounts();
    target.setFaceCount(faceCount);
    target.setDetectSize(mtFaceData.getDetectWidth(), mtFaceData.getDetectHeight());

    List<MTFaceFeature> mtFaceFeatureList = mtFaceData.getFaceFeautures();
    // Without a feature list the target keeps just the count and the detect size.
    if(mtFaceFeatureList == null){
      return target;
    }
    for (int faceIndex = 0;faceIndex < mtFaceFeatureList.size();faceIndex++){
      MTFaceFeature mtFaceFeature = mtFaceFeatureList.get(faceIndex);

      // The list position, not the feature's own ID, picks the slot; the ID is stored into that
      // slot.
      target.setFaceID(faceIndex, mtFaceFeature.ID);
      target.setFaceRect(faceIndex, mtFaceFeature.faceBounds.left, mtFaceFeature.faceBounds.top, mtFaceFeature.faceBounds.width(), mtFaceFeature.faceBounds.height());

      //2D point
      int point2DCount = mtFaceFeature.facePoints.length;
      target.setPointCount2D(faceIndex, point2DCount);

      if (point2DCount > 0) {
        // Points are interleaved as x then y, so two points become {x0, y0, x1, y1}.
        float[] landmark2D = new float[2 * point2DCount];
        for (int index = 0; index < point2DCount; index++) {
          landmark2D[2 * index] = mtFaceFeature.facePoints[index].x;
          landmark2D[2 * index + 1] = mtFaceFeature.facePoints[index].y;
        }
        target.setFacialLandmark2D(faceIndex, landmark2D);
      }

      //可见性数据可能为空
      float visibility[] = mtFaceFeature.visibility;
      if(visibility != null){

        target.setFacialLandmark2DVisible(faceIndex,visibility);

      }

      //face attribute
      MTGender gender = getGender(mtFaceFeature);
      // This interface codes gender as 1 for male, 2 for female and 3 otherwise, unlike the
      // MTGender ids that toFilterGLFaceData passes on.
      if (gender == MTGender.FEMALE) {
        target.setGender(faceIndex, 2);
      } else if (gender == MTGender.MALE) {
        target.setGender(faceIndex, 1);
      } else {
        target.setGender(faceIndex, 3);
      }

      //emotion
      final float[] emotionFacorArr = {//同获取顺讯保持一致
        attrOrZero(mtFaceFeature, "MTFACE_ATTR_EMOTION_sad"),//难过 0
        attrOrZero(mtFaceFeature, "MTFACE_ATTR_EMOTION_neutral"),//默认 1
        attrOrZero(mtFaceFeature, "MTFACE_ATTR_EMOTION_smile"),//微笑 2
        attrOrZero(mtFaceFeature, "MTFACE_ATTR_EMOTION_laugh"),//大笑 3
        attrOrZero(mtFaceFeature, "MTFACE_ATTR_EMOTION_surprise"),//惊讶 4
        attrOrZero(mtFaceFeature, "MTFACE_ATTR_EMOTION_fear"),//恐惧 5
        attrOrZero(mtFaceFeature, "MTFACE_ATTR_EMOTION_angry"), // 6
        attrOrZero(mtFaceFeature, "MTFACE_ATTR_EMOTION_disgust"),//厌恶 7
      };
      // Missing emotion scores become 0, so the array always holds the 8 entries this count
      // declares. The order gives each score its index.
      target.setFaceEmotionCount(faceIndex, 8);
      target.setFaceEmotionFactor(faceIndex, emotionFacorArr);
    }

    return target;
  }

  private static float floatOrZero(Float aFloat){
    // Unboxes a score, mapping null to 0.
    return aFloat != null ? aFloat : 0f;
  }

  /**
   * Absent attributes, or an absent attribute map, become 0.
   */
  private static float attrOrZero(MTFaceFeature feature, String key){
    return feature.attributes != null ? floatOrZero(feature.attributes.get(key)) : 0f;
  }

  /**
   * 提供了一个生成特效标准人脸数据的方法。
   *
   * @param mtFaceData mtFaceData
   * @return 返回生成的人脸数据，如果 mtFaceData == null 返回 null
   */
  @NonNull
  public static EffectFaceData toEffectFaceData(@NonNull MTFaceData mtFaceData) {

    if (mtFaceData == null) {
      return null;
    }
    com.renvozo.core.face.EffectFaceData effectFaceData = new EffectFaceData();
    effectFaceData.setFaceCount(mtFaceData.getFaceCounts());
    effectFaceData.setDetectSize(mtFaceData.getDetectWidth(), mtFaceData.getDetectHeight());

    List<MTFaceFeature> mtFaceFeatureList = mtFaceData.getFaceFeautures();
    List<PointF[]> face83List = mtFaceData.getFaceFeature83Points();
    if(mtFaceFeatureList == null){
      return effectFaceData;
    }
    // If the 83-point list is null or shorter than the feature list, the exception ends the loop
    // and is logged, and the faces filled so far are returned.
    try{
      for (int faceIndex = 0;faceIndex < mtFaceFeatureList.size();faceIndex++){
        MTFaceFeature feature = mtFaceFeatureList.get(faceIndex);
        effectFaceData
          .setFaceRect(
            feature
              .faceBounds, faceIndex);
        effectFaceData
          .setFaceLandmark2D(
            feature
              .facePoints, faceIndex);
        effectFaceData
          .setFaceLandmark83(
            face83List
              .get(
                faceIndex), faceIndex);
      }

    }catch (Exception e){
      Logger2.logThrowable("FaceUtil", e);
    }

    return effectFaceData;
  }

  /**
   * 提供了一个生成特效标准人脸数据的方法。
   * 与{@link #toEffectFaceData(MTFaceData)}
   * 的区别在于 toEffectFaceDataBasic 生成的数据中不填充 83 点人脸数据。
   */
  @NonNull
  public static EffectFaceData toEffectFaceDataBasic(@NonNull MTFaceData mtFaceData) {

    if (mtFaceData == null) {
      return null;
    }
    com.renvozo.core.face.EffectFaceData effectFaceData = new EffectFaceData();
    effectFaceData.setFaceCount(mtFaceData.getFaceCounts());
    effectFaceData.setDetectSize(mtFaceData.getDetectWidth(), mtFaceData.getDetectHeight());

    List<MTFaceFeature> mtFaceFeatureList = mtFaceData.getFaceFeautures();
    if(mtFaceFeatureList == null){
      return effectFaceData;
    }
    // An exception stops the loop and is logged, and the faces already filled stay in the result.
    try{
      for (int faceIndex = 0;faceIndex < mtFaceFeatureList.size();faceIndex++){
        MTFaceFeature feature = mtFaceFeatureList.get(faceIndex);
        effectFaceData
          .setFaceRect(
            feature
              .faceBounds, faceIndex);
        effectFaceData
          .setFaceLandmark2D(
            feature
              .facePoints, faceIndex);
      }
    }catch (Exception e){
      Logger2.logThrowable("FaceUtil", e);
    }

    return effectFaceData;
  }

  /**
   * Returns false only when no interface is given. Otherwise it hands over the mesh's vertex,
   * texture-coordinate and triangle-index data with their counts for faceID.
   */
  public static @NonNull boolean fillFace2DMesh(@NonNull MTFace2DMesh mtFace2DMesh,int faceID, ARKernelFace2DReconstructorInterfaceJNI reconstructorInterfaceJNI){
    if(reconstructorInterfaceJNI == null){
      return false;
    }
    reconstructorInterfaceJNI.setFaceID(faceID);
    reconstructorInterfaceJNI.setReconstructVertexs(mtFace2DMesh.ptrVertexs);
    reconstructorInterfaceJNI.setReconstructTextureCoordinates(mtFace2DMesh.ptrTextureCoordinates);
    reconstructorInterfaceJNI.setVertexNum(mtFace2DMesh.nVertex);
    reconstructorInterfaceJNI.setReconstructTriangleIndex(mtFace2DMesh.ptrTriangleIndex);
    reconstructorInterfaceJNI.setTriangleNum(mtFace2DMesh.nTriangle);

    return true;
  }

  /**
   * Returns false only for a null interface. Otherwise it sets faceID, sceneMode and hasLip, marks
   * reconstruction data as present, and copies the mesh, posture, landmark and fit-parameter
   * groups.
   */
  public static @NonNull boolean fillFace3DReconstruct(@NonNull MTFace3DReconstructData mtFace3DReconstructData,
    int faceID,
    int sceneMode,
    boolean hasLip,
    ARKernelFace3DReconstructorInterfaceJNI reconstructorInterfaceJNI) {
    if (reconstructorInterfaceJNI == null) {
      return false;
    }

    reconstructorInterfaceJNI.setFaceID(faceID);
    reconstructorInterfaceJNI.setMode(sceneMode);
    reconstructorInterfaceJNI.setWithLips(hasLip);

    reconstructorInterfaceJNI.setHasFace3DReconstructorData(true);

    //3D Mesh model
    reconstructorInterfaceJNI.setMeshTriangle(mtFace3DReconstructData.Mesh3D.nTriangle);
    reconstructorInterfaceJNI.setMeshVertex(mtFace3DReconstructData.Mesh3D.nVertex);
    reconstructorInterfaceJNI.setReconstructVertexs(mtFace3DReconstructData.Mesh3D.ptrReconstructVertexs);
    reconstructorInterfaceJNI.setTextureCoordinates(mtFace3DReconstructData.Mesh3D.ptrTextureCoordinates);
    reconstructorInterfaceJNI.setTriangleIndex(mtFace3DReconstructData.Mesh3D.ptrTriangleIndex);
    reconstructorInterfaceJNI.setVertexNormals(mtFace3DReconstructData.Mesh3D.ptrVertexNormals);

    //3D Posture
    reconstructorInterfaceJNI.setCameraParam(mtFace3DReconstructData.Posture.ptrCameraParam);
    reconstructorInterfaceJNI.setMatToImage(mtFace3DReconstructData.Posture.ptrMatToImage);
    reconstructorInterfaceJNI.setMatToNDC(mtFace3DReconstructData.Posture.ptrMatToNDC);

    //LandMark
    reconstructorInterfaceJNI.setLandMark(mtFace3DReconstructData.LandMarkInfo.nLandmark);
    reconstructorInterfaceJNI.set2DIndex(mtFace3DReconstructData.LandMarkInfo.ptr2DIndex);
    reconstructorInterfaceJNI.set3DIndex(mtFace3DReconstructData.LandMarkInfo.ptr3DIndex);
    reconstructorInterfaceJNI.setImagePoint2D(mtFace3DReconstructData.LandMarkInfo.ptrImagePoint2D);

    //Fit param
    reconstructorInterfaceJNI.setExpress25(mtFace3DReconstructData.FitParam.ptrExpress25);
    reconstructorInterfaceJNI.setExpressMat25To47(mtFace3DReconstructData.FitParam.ptrExressMat25To47);
    reconstructorInterfaceJNI.setIdentity35(mtFace3DReconstructData.FitParam.ptrIdentity35);

    return true;
  }

  /**
   * Sets the face count and, for each listed face, its rect, its 2D landmarks and its gender as
   * the MTGender id (-1, 0 or 1). No detect size is set here.
   */
  @NonNull
  public static MTFilterGLFaceData toFilterGLFaceData(@NonNull MTFaceData mtFaceData) {
    MTFilterGLFaceData filterGLFaceData = new MTFilterGLFaceData();

    filterGLFaceData.setFaceCount(mtFaceData.getFaceCounts());

    List<MTFaceFeature> mtFaceFeatureList = mtFaceData.getFaceFeautures();
    if(mtFaceFeatureList == null){
      return filterGLFaceData;
    }
    for(int faceIndex = 0;faceIndex<mtFaceFeatureList.size();faceIndex++){
      MTFaceFeature mtFaceFeature = mtFaceFeatureList.get(faceIndex);
      filterGLFaceData.setFaceRect(mtFaceFeature.faceBounds,faceIndex);
      filterGLFaceData.setFaceLandmark2D(mtFaceFeature.facePoints,faceIndex);
      filterGLFaceData.setGender(getGender(mtFaceFeature).id,faceIndex);
    }

    return filterGLFaceData;
  }

  /**
   * Fills the target in place with the count and detect size. For each listed face it sets the ID,
   * the rect, the landmarks when there are any, the gender and the age.
   */
  public static void fillRtEffectFaceData(MTFaceData data, MTRtEffectFaceData rtEffectFaceData){
    rtEffectFaceData.setFaceCount(data.getFaceCounts());
    rtEffectFaceData.setDetectSize(data.getDetectWidth(),data.getDetectHeight());
    List<MTFaceFeature> mtFaceFeatures = data.getFaceFeautures();
    if(mtFaceFeatures == null){
      return;
    }

    for(int faceIndex = 0;faceIndex<mtFaceFeatures.size();faceIndex++){
      MTFaceFeature mtFaceFeature = mtFaceFeatures.get(faceIndex);
      rtEffectFaceData.setFaceID(faceIndex,mtFaceFeature.ID);
      rtEffectFaceData.setFaceRect(faceIndex,mtFaceFeature.faceBounds);

      if(mtFaceFeature.facePoints.length >0){
        rtEffectFaceData.setFaceLandmark2D(mtFaceFeature.facePoints,faceIndex);
      }

      //face attribute
      MTGender mtGender = FaceUtil.getGender(mtFaceFeature);
      if (mtGender == MTGender.FEMALE) {
        rtEffectFaceData.setGender(faceIndex,MTRtEffectFaceData.RtEffectGender.FEMALE);
      } else if (mtGender == MTGender.MALE) {
        rtEffectFaceData.setGender(faceIndex,MTRtEffectFaceData.RtEffectGender.MALE);
      } else {
        rtEffectFaceData.setGender(faceIndex,MTRtEffectFaceData.RtEffectGender.UNDEFINE_GENDER);
      }

      // An age of 0, which is also what a missing entry gives, leaves the age unset. Otherwise the
      // age is truncated, so 31.6 becomes 31.
      float age = attrOrZero(mtFaceFeature, "MTFACE_ATTR_AGE");
      if(age != 0){
        rtEffectFaceData.setAge(faceIndex,(int)age);
      }

    }
  }

  /**
   * Gender labels whose id is what toFilterGLFaceData passes on.
   */
  public enum MTGender {
    /**
     * 未定义性别
     */
    UNDEFINE_GENDER(-1),
    /**
     * 女
     */
    FEMALE(0),
    /**
     * 男
     */
    MALE(1);

    public int id;

    MTGender(int id) {
      this.id = id;
    }

    /**
     * Picks the name by comparing ids; the three ids differ, so each constant gets its own name.
     */
    @Override
    public String toString() {

      if (this.id == UNDEFINE_GENDER.id) {
        return "UNDEFINE_GENDER";
      } else if (this.id == FEMALE.id) {
        return "FEMALE";
      } else if (this.id == MALE.id) {
        return "MALE";
      } else {
        return super.toString();
      }
    }
  }
}
