package bm;

import android.app.Activity;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;

/**
 * The UI side of the material selector: runs work on the UI thread, gives its activity, and hears
 * sub categories removed and its visibility changed.
 */
public interface MaterialDataListener {

    void runOnUiThread(Runnable action);

    Activity getActivitySafe();

    void onSubCategoryRemoved(long categoryId, long subCategoryId, int position, SubCategoryEntity subCategory);

    boolean onVisibilityChanged(boolean isVisible);
}
