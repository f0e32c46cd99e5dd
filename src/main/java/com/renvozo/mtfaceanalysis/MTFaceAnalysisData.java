/*
 * Holds the analysis output for one face: the native result plus public attribute, necklace and
 * wrinkle fields with their has-flags, left for callers to fill. Freeing goes through result, and
 * finalize calls recycle, which skips a null or already recycled result.
 */
package com.renvozo.mtfaceanalysis;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;

public class MTFaceAnalysisData {

    /**
     * Owns the native result; recycling this object destroys it.
     */
    public MTFaceAnalysisDLResult result;

    public HashMap<String, Float> attribute;

    public boolean hasNeclace = false;
    public class MTNecklace {
        public RectF neckBounding;
        public ArrayList<PointF> neckPoints;
    }
    public MTNecklace necklace;

    public boolean hasWrinkle = false;
    public class MTWrinkle {
        public ArrayList<PointF> wrinkleETou;
        public ArrayList<PointF> wrinkleYuWeiLeft;
        public ArrayList<PointF> wrinkleYuWeiRight;
        public ArrayList<PointF> wrinkleFaLingLeft;
        public ArrayList<PointF> wrinkleFaLingRight;

        public boolean hasWrinkleETou = false;
        public boolean hasWrinkleYuWeiLeft = false;
        public boolean hasWrinkleYuWeiRight = false;
        public boolean hasWrinkleFaLingLeft = false;
        public boolean hasWrinkleFaLingRight = false;
    }
    public MTWrinkle wrinkle;

    public MTFaceAnalysisData(MTFaceAnalysisDLResult res) {
        result = res;
    }

    @Override
    protected void finalize() throws Throwable {
        recycle();
        super.finalize();
    }

    public boolean isRecycle() {
        // A null result counts as recycled, so recycle then does nothing.
        if(result != null)
            return result.isRecycle();
        else
            return true;
    }

    public void recycle() {
        // result.recycle is guarded as well, so a repeated call from finalize cannot destroy the
        // handle twice.
        if(!isRecycle())
            result.recycle();
    }
}
