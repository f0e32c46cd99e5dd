/*
 * Process-wide map from a string key to saved view states, shared through one static field.
 */
package com.renvozo.meitupic.meltenor.selector;

import android.os.Parcelable;
import android.util.SparseArray;

import java.util.HashMap;

public class ViewStateCache {

    public static final HashMap<String, SparseArray<Parcelable>> states = new HashMap<>();

}
