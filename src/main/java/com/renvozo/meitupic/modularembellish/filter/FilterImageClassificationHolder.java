/*
 * Static holder for one image classification id, volatile so a write is seen by every thread.
 * ActivityFilter fills it from the source procedure, resets it to -1 on destroy, and exposes it
 * through the exported getter; it reads 0 until first set.
 */
package com.renvozo.meitupic.modularembellish.filter;

import com.renvozo.meitupic.routingannotation.ExportedMethod;

public class FilterImageClassificationHolder {
    private static volatile int imageClassification;

    public static void reset() {
        imageClassification = -1;
    }

    public static void setImageClassification(int imageClassification) {
        FilterImageClassificationHolder.imageClassification = imageClassification;
    }

    @ExportedMethod
    public static int getImageClassification(){
        return imageClassification;
    }

}
