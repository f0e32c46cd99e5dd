/*
 * Holds one face's skin result as public mutable fields with no logic between them: every list,
 * array and rect starts null and every number 0 or false until something assigns it, so readers
 * must check for null. Three small nested types wrap integer codes: FLECK_TYPE and PANDAEYE_LEVEL
 * each keep one int as given, while PANDAEYE_TYPE maps a code to an enum constant by its position.
 */
package com.renvozo.core.skin;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * One face's skin analysis result: the native result object that MteSkinAnalysisDL.analysis fills,
 * and the fields it reads out of it (rects and path points in 0..1 of the image).
 */
public class MTSkinData {

    /** A flaw's class, by the label code the flaw classifier gives each rect. */
    public static final class FLECK_TYPE {
        /**
         * Kept exactly as passed, with no check against any set of known codes.
         */
        public final int label;

        private FLECK_TYPE(int label) {
            this.label = label;
        }

        /**
         * Builds a new object on every call, and the class keeps Java's identity equals, so two
         * results for the same label are neither == nor equal; compare their label fields instead.
         */
        public static FLECK_TYPE get(int label) {
            return new FLECK_TYPE(label);
        }
    }

    /** A dark circle's kind: 0 vascular (xueGuan), 1 shadow (yinYing), 2 pigmented (seSu). */
    public enum PANDAEYE_TYPE {
        /**
         * The declaration order is the code mapping: create(0) gives VASCULAR, 1 SHADOW and 2
         * PIGMENTED, so reordering these constants changes what every stored code means.
         */
        VASCULAR, SHADOW, PIGMENTED;

        public static PANDAEYE_TYPE create(int type) {
            // Indexes values() directly, so a code below 0 or above 2 throws
            // ArrayIndexOutOfBoundsException rather than returning null; values() also builds a
            // fresh array on each call.
            return values()[type];
        }
    }

    /** A dark circle kind's level, as the fine-grained classifier scores it. */
    public static final class PANDAEYE_LEVEL {
        public final int level;

        private PANDAEYE_LEVEL(int level) {
            this.level = level;
        }

        /**
         * Like FLECK_TYPE.get, returns a fresh instance each time with no range check, so compare
         * the level ints, not the objects.
         */
        public static PANDAEYE_LEVEL create(int level) {
            return new PANDAEYE_LEVEL(level);
        }
    }

    /**
     * Final and created with this object, so the reference is never null and never replaced; only
     * its contents can change.
     */
    public final MTSkinResult result = new MTSkinResult();

    public boolean hasWrinkleLeft;
    public boolean hasWrinkleRight;
    public boolean hasFineLineLeft;
    public boolean hasFineLineRight;
    /**
     * The outer list is null until assigned; each inner list holds one path's points.
     */
    public ArrayList<ArrayList<PointF>> leftEyeWrinklePathPoints;
    public float leftEyeWrinkleAreaPercent;
    public ArrayList<ArrayList<PointF>> rightEyeWrinklePathPoints;
    public float rightEyeWrinkleAreaPercent;
    public boolean hasCrowFeedLeft;
    public boolean hasCrowFeedRight;
    public ArrayList<ArrayList<PointF>> leftCrowFeedPathPoints;
    public ArrayList<ArrayList<PointF>> rightCrowFeedPathPoints;
    public float leftCrowFeedAreaPercent;
    public float rightCrowFeedAreaPercent;
    public boolean hasNasolabialFoldsLeft;
    public boolean hasNasolabialFoldsRight;
    public ArrayList<ArrayList<PointF>> leftNasolabialFoldsPath;
    public ArrayList<ArrayList<PointF>> rightNasolabialFoldsPath;
    public float leftNasolabialFoldsAreaPercent;
    public float rightNasolabialFoldsAreaPercent;
    public boolean hasPoresForeHead;
    public boolean hasPoresBetweenBrow;
    public boolean hasPoresRightCheek;
    public boolean hasPoresLeftCheek;
    public boolean hasForeHeadWrinkle;
    public ArrayList<ArrayList<PointF>> foreHeadWrinklePathPoints;
    public float foreHeadWrinkleAreaPercent;
    public float nevusAreaPercent;
    public ArrayList<RectF> nevusRects;
    public float[] nevusRectConf;
    public float nevusScore;
    public ArrayList<RectF> generalAcneRects;
    public float[] generalAcneRectsConfidence;
    public ArrayList<RectF> acneAcneMarkRects;
    public float[] acneAcneMarkAreaRectConf;
    public float generalAcneScore;
    public boolean hasRosaceaNose;
    public boolean hasRosaceaForehead;
    public boolean hasRosaceaChin;
    public boolean hasRosaceaRightcheek;
    public boolean hasRosaceaLeftcheek;
    public RectF rosaceaNoseRect;
    public RectF rosaceaRightcheekRect;
    public RectF rosaceaLeftcheekRect;
    public RectF rosaceaForeheadRect;
    public RectF rosaceaChinRect;
    public ArrayList<RectF> acneMarkRects;
    public float[] acneMarkAreaRectConf;
    public float acneMarkScore;
    public ArrayList<RectF> flawRects;
    public float[] flawRectConfs;
    /**
     * These are FLECK_TYPE wrappers, so tell flaw classes apart by each element's label.
     */
    public ArrayList<FLECK_TYPE> flawLabels;
    public float skinAge;
    public boolean hasFrontNasolabialFoldsLeft;
    public boolean hasFrontNasolabialFoldsRight;
    public ArrayList<ArrayList<PointF>> leftFrontNasolabialFoldsPathPoints;
    public ArrayList<ArrayList<PointF>> rightFrontNasolabialFoldsPathPoints;
    public boolean hasFrontCrowFeedLeft;
    public boolean hasFrontCrowFeedRight;
    public ArrayList<ArrayList<PointF>> leftFrontCrowFeedPathPoints;
    public ArrayList<ArrayList<PointF>> rightFrontCrowFeedPathPoints;
    public boolean hasFrontForeheadWrinkleSeg;
    public ArrayList<ArrayList<PointF>> frontForeheadWrinkleSegPathPoints;
    public int skinToneID;
    public int skinBrightLvl;
    public int skinHueDelta;
    public int[] skinBGRValues;
    public int[] skinHSVValues;
    public int[] matchColorBGRValues;
    public ArrayList<ArrayList<PointF>> leftTearThroughPathPoints;
    public ArrayList<ArrayList<PointF>> rightTearThroughPathPoints;
    public ArrayList<ArrayList<PointF>> blackHeadPathPoints;
    public boolean hasPandaEyeLeft;
    public boolean hasPandaEyeRight;
    public boolean hasPandaEyeLeftShadow;
    public boolean hasPandaEyeRightShadow;
    public boolean hasPandaEyeLeftNonShadow;
    public boolean hasPandaEyeRightNonShadow;
    public boolean hasBlackEyeLeft;
    public boolean hasBlackEyeRight;
    /**
     * Elements are enum constants, so unlike the level lists they can be compared with ==.
     */
    public ArrayList<PANDAEYE_TYPE> leftBlackEyeType;
    public ArrayList<ArrayList<PointF>> leftBlackEyePathPoints;
    public ArrayList<PANDAEYE_TYPE> rightBlackEyeType;
    public ArrayList<ArrayList<PointF>> rightBlackEyePathPoints;
    public ArrayList<PANDAEYE_LEVEL> leftBlackEyeLevel;
    public ArrayList<PANDAEYE_LEVEL> rightBlackEyeLevel;
    public int skinTone24;
}
