/*
 * A joint-puzzle poster that trims its patched world to the number of photos the user can select.
 * Patches the world says to ignore are removed, and the world's photo count is kept in step. Each
 * remaining patch without an anchor is pinned to the bottom of the last selectable slot.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PatchedWorld;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.PosterPhotoPatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.VisualPatch;

import java.util.Iterator;
import java.util.List;

public class NewPuzzleJointEntity extends PosterEntity {

    /**
     * 过滤掉无效的拼图素材
     */
    @Override
    public void filterInvalidVisualPatch(int viewPagerSelectAbleCount) {
        PatchedWorld patchedWorld = this.patchedWorld;
        if (patchedWorld != null) {
            List<VisualPatch> patches = patchedWorld.getLayeredPatches();
            if (patches != null) {
                // The lock is the world's layered patch list, and removal goes through the
                // iterator. This is what allows deleting entries while walking the list.
                synchronized (this.patchedWorld.getLayeredPatches()) {
                    Iterator<VisualPatch> it = patches.iterator();
                    while (it.hasNext()) {
                        VisualPatch patch = it.next();
                        if (this.patchedWorld.shouldIgnorePatch(patch, viewPagerSelectAbleCount)) {
                            it.remove();
                            if (patch instanceof PosterPhotoPatch) {
                                // Each removed photo patch lowers the stored photo count by one,
                                // so the count keeps matching the photo patches left in the list.
                                this.patchedWorld.setPhotoPatchNumber(this.patchedWorld.getPhotoPatchNumber() - 1);
                            }
                        } else {
                            // An address of -1 means the patch has no anchor. With 4 selectable
                            // photos, it gets anchored to the bottom of address 3.
                            if (patch.getAnchorPatchAddress() == -1) {
                                patch.setAnchorBottom(true);
                                patch.setAnchorPatchAddress(viewPagerSelectAbleCount - 1);
                            }
                        }
                    }
                }
            }
        }
    }
}
