/*
 * Copies detector results for animals, bodies and hands into the AR kernel's JNI interface
 * objects. Each static fill method returns false on missing input, otherwise sends a count first
 * and then fills each index from 0 to count minus 1 through the interface's setters. Rectangles
 * given as two corners are converted to origin plus size before they are sent. The hand path also
 * turns detector gesture numbers into MTARHandActionEnum codes. It packs key points into one
 * static float array that all calls share.
 */
package com.renvozo.library.camera.component.ar;

import android.graphics.PointF;
import android.graphics.RectF;

import com.renvozo.mtlab.MTAiInterface.MTHandModule.MTHand;
import com.renvozo.mtlab.MTAiInterface.MTHandModule.MTHandResult;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelAnimalInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelBodyInterfaceJNI;
import com.renvozo.mtlab.arkernelinterface.core.ARKernelHandInterfaceJNI;
import com.renvozo.mtobjdetect.MTAnimalData;

public class ARDataObject{

    /**
     * Hand action codes sent to the AR kernel, each holding its int code in type, which
     * fillHandData passes to setHandAction; the gesture mapping below never produces COUNT or
     * SHOOT.
     */
    public enum MTARHandActionEnum{
        MTARHandAction_NONE(0),

        MTARHandAction_PALM(1),
        MTARHandAction_THUMB(2),
        MTARHandAction_HOLDFIST(3),
        MTARHandAction_HOLDHAND(4),

        MTARHandAction_LOVE(5),
        MTARHandAction_LOVEONEHAND(6),
        MTARHandAction_OK(7),
        MTARHandAction_YEAH(8),
        MTARHandAction_GUN(9),
        MTARHandAction_FINGER(10),

        MTARHandAction_FIST(11),
        MTARHandAction_666(12),
        MTARHandAction_PRAYER(13),
        MTARHandAction_ILOVEU(14),
        MTARHandAction_SHOOT(15),

        MTARHandAction_COUNT(16),	/// hand action count

        ;

        int type;

        MTARHandActionEnum(int type){
            this.type = type;
        }

        int getType(){
            return type;
        }
    }

    /**
     * Reused across fillHandData calls and across hands within one call; it is only reallocated
     * when a hand's key point count gives a different length.
     */
    private static float[] handKeyPointBuffer;

    public static boolean fillAnimalData(MTAnimalData animalData, ARKernelAnimalInterfaceJNI animalInterfaceJNI){
        if(animalData == null || animalInterfaceJNI == null){
            return false;
        }
        int count = animalData.b();
        animalInterfaceJNI.setAnimalCount(count);
        for(int i=0;i<count;i++){
            int animalID = animalData.c(i);
            animalInterfaceJNI.setAnimalID(i, animalID);
            int label = animalData.e(i);
            // Labels 1 and 2 pass through unchanged; any other value, negatives included, is sent
            // as 0.
            if(label == 2){
                animalInterfaceJNI.setAnimalLabel(i, 2);
            }else if(label == 1){
                animalInterfaceJNI.setAnimalLabel(i, 1);
            }else{
                animalInterfaceJNI.setAnimalLabel(i, 0);
            }
            float score = animalData.g(i);
            animalInterfaceJNI.setScore(i, score);
            float animalRect[] = animalData.d(i);
            // The four values are treated as two corners and sent as origin plus size, so {10, 20,
            // 50, 80} becomes x 10, y 20, width 40, height 60.
            animalInterfaceJNI.setAnimalRect(i, animalRect[0], animalRect[1], animalRect[2] - animalRect[0], animalRect[3] - animalRect[1]);
            animalInterfaceJNI.setLandmark2D(i, animalData.f(i));
        }
        return true;
    }

    public static boolean fillBodyData(int width, int height, float[] data, float[] scores, int[] ids, float[] faceRect, ARKernelBodyInterfaceJNI bodyInterfaceJNI){
        if(bodyInterfaceJNI == null){
            return false;
        }
        // One body is reported when width is positive and none otherwise, whatever the array
        // lengths are.
        int count = 0;
        if(width > 0)
        {
            count = 1;
        }
        bodyInterfaceJNI.setBodyCount(count);
        // The count has already been sent above, so missing data or scores reset it to 0 before
        // the method returns false.
        if(data == null || scores == null)
        {
            bodyInterfaceJNI.setBodyCount(0);
            return false;
        }
        for(int i=0;i<count;i++){
            // Every index gets the same data and scores arrays plus height; since count is at most
            // 1, this runs at most once.
            bodyInterfaceJNI.setBodyData(i, data, scores, height);
        }
        return true;
    }

    public static boolean fillHandData(MTHandResult mtHandResult, ARKernelHandInterfaceJNI handInterfaceJNI){
        if(mtHandResult == null || handInterfaceJNI == null){
            return false;
        }
        // A result without a hands array still sets the kernel's hand count to 0 before the method
        // reports false.
        if(mtHandResult.hands == null)
        {
            handInterfaceJNI.setHandCount(0);
            return false;
        }
        handInterfaceJNI.setHandCount(mtHandResult.hands.length);
        for(int i=0;i<mtHandResult.hands.length;i++){
            MTHand curHand = mtHandResult.hands[i];
            // The id sent is the array position i, not a value taken from the hand.
            handInterfaceJNI.setHandID(i, i);
            handInterfaceJNI.setHandScore(i, curHand.score);
            handInterfaceJNI.setHandActionScore(i, curHand.score);  //action score uses the hand score
            RectF r = curHand.handBounds;
            // Bounds go out as left, top, width, height, so a RectF from (10,20) to (50,80) is
            // sent as 10, 20, 40, 60.
            handInterfaceJNI.setHandRect(i, r.left, r.top , r.width(), r.height());
            PointF p = curHand.handPoint;
            handInterfaceJNI.setHandPoint(i, p.x, p.y);
            int gesture = curHand.gesture;
            // map detector gesture ids to AR kernel hand actions, unknown gestures become -1
            int action = -1;
            // For example, gesture 8 becomes PALM (1) and gesture 7 becomes NONE (0), while a
            // gesture such as 0 or 16 matches no branch and stays -1.
            if(gesture == 8){
                action = ARDataObject.MTARHandActionEnum.MTARHandAction_PALM.getType();
            }else if(gesture == 2){
                action = ARDataObject.MTARHandActionEnum.MTARHandAction_THUMB.getType();
            }else if(gesture == 1){
                action = ARDataObject.MTARHandActionEnum.MTARHandAction_HOLDFIST.getType();
            }else if(gesture == 9){
                action = ARDataObject.MTARHandActionEnum.MTARHandAction_HOLDHAND.getType();
            }else if(gesture == 5){
                action = ARDataObject.MTARHandActionEnum.MTARHandAction_LOVE.getType();
            }else if(gesture == 4){
                action = ARDataObject.MTARHandActionEnum.MTARHandAction_LOVEONEHAND.getType();
            }else if(gesture == 3){
                action = ARDataObject.MTARHandActionEnum.MTARHandAction_OK.getType();
            }else if(gesture == 6){
                action = ARDataObject.MTARHandActionEnum.MTARHandAction_YEAH.getType();
            }else if(gesture == 10){
                action = ARDataObject.MTARHandActionEnum.MTARHandAction_GUN.getType();
            }else if(gesture == 11){
                action = ARDataObject.MTARHandActionEnum.MTARHandAction_FINGER.getType();
            }else if(gesture == 12){
                action = ARDataObject.MTARHandActionEnum.MTARHandAction_FIST.getType();
            }else if(gesture == 13){
                action = ARDataObject.MTARHandActionEnum.MTARHandAction_666.getType();
            }else if(gesture == 14){
                action = ARDataObject.MTARHandActionEnum.MTARHandAction_PRAYER.getType();
            }else if(gesture == 15){
                action = ARDataObject.MTARHandActionEnum.MTARHandAction_ILOVEU.getType();
            }else if(gesture == 7){
                action = ARDataObject.MTARHandActionEnum.MTARHandAction_NONE.getType();
            }
            handInterfaceJNI.setHandAction(i, action);
            PointF[] keyPoints = curHand.handPosePoints;
            if(keyPoints != null && keyPoints.length != 0){
                // The buffer holds x and y interleaved, so 21 key points need 42 floats; a new
                // array is made only when that size differs from the current one.
                if(handKeyPointBuffer == null || handKeyPointBuffer.length != keyPoints.length * 2){
                    handKeyPointBuffer = new float[keyPoints.length * 2];
                }
                for(int keyPointIndex=0;keyPointIndex<keyPoints.length;keyPointIndex++){
                    PointF keyPoint = keyPoints[keyPointIndex];
                    handKeyPointBuffer[keyPointIndex * 2 + 0] = keyPoint.x;
                    handKeyPointBuffer[keyPointIndex * 2 + 1] = keyPoint.y;
                }
                // The count passed is the number of points, which is half the buffer length.
                handInterfaceJNI.setHandKeyPointsCount(i, keyPoints.length);
                handInterfaceJNI.setHandKeyPoints(i, handKeyPointBuffer);
            }else{
                // With null or empty key points only a zero count is sent, and the shared buffer
                // is left untouched.
                handInterfaceJNI.setHandKeyPointsCount(i, 0);
            }
        }
        return true;
    }
}
