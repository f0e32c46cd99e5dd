/*
 * Decides whether a set of numeric ids lies outside the cutout group. It converts each id to
 * decimal text and tests whether that text contains the id of any of the four cutout categories.
 */
package app.material

import com.renvozo.meitupic.meltenor.core.baseentities.Category

class CutoutGroupFilter {
    companion object {
        @JvmStatic
        fun isNotCutoutGroup(ls: LongArray?): Boolean {
            if (ls != null && ls.isNotEmpty()) {
                for (l in ls) {
                    // The match is on text, not on equality. If a category id were 5, an id such
                    // as 150 would also match. The first hit returns false at once.
                    if (l.toString().contains(Category.CUTOUT_IMG__EFFECT.categoryId.toString() + "", false)) {
                        return false
                    }
                    if (l.toString().contains(Category.CUTOUT_IMG__FILTER.categoryId.toString() + "", false)) {
                        return false
                    }
                    if (l.toString().contains(Category.CUTOUT_IMG__BACK_GROUND.categoryId.toString() + "", false)) {
                        return false
                    }
                    if (l.toString().contains(Category.CUTOUT_IMG__STROKE.categoryId.toString() + "", false)) {
                        return false
                    }
                }
            }
            // Null, empty, or no id containing any cutout category id gives true.
            return true
        }
    }
}
