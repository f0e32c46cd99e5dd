/*
 * Finds a material's position in a selector panel's adapter and marks a newly seen material as
 * used. findMaterialIndex scans the adapter items in order, comparing materialId. markNewUsed
 * clears the entity's new flag and sets it used. It then hands the two MaterialDataControl updates
 * to BackgroundExecutor and refreshes that adapter row. The companion also keeps one shared id
 * list, exposed read-only through MaterialIds.
 */
package material.helper

import app.async.BackgroundExecutor
import app.material.MaterialDataControl
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment
import com.renvozo.meitupic.meltenor.selector.SelectorPanelAnimator

class MaterialHelper internal constructor() {
    companion object {
        private val materialIds : ArrayList<Long> = arrayListOf()
        val MaterialIds:ArrayList<Long>
            get() = materialIds

        /**
         * Returns the index of the first item whose materialId matches. It returns -1 when the
         * adapter or items are null, the list is empty, or nothing matches. Example: ids [5, 9, 7]
         * with target 9 give 1; target 3 reaches the last index and gives -1.
         */
        fun findMaterialIndex(materialFragment: BaseMaterialFragment, selectedMaterialId: Long) : Int{
            val index = -1
            var i: Int
            return materialFragment.panelAnimator.materialAdapter?.items?.run {
                if (!isNullOrEmpty()) {
                    i = 0
                    val length = size - 1
                    if (0 <= length) {
                        while (selectedMaterialId != this[i].materialId) {
                            if (i == length) {
                                return index
                            } else {
                                ++i
                            }
                        }
                        return i
                    }
                }
                index
            } ?: -1
        }

        private fun reportMaterialUse(entity: MaterialEntity) {
            MaterialDataControl.markMaterialsNotNew(entity.materialId)
            MaterialDataControl.markMaterialUsed(entity.materialId)
        }

        /**
         * Clearing isMelteNorNew first means later calls for the same entity do nothing. If
         * the adapter is null or empty, the flag is still cleared, but hasUsed is left unchanged
         * and nothing is reported.
         */
        fun markNewUsed(materialViewModel:SelectorPanelAnimator,entity: MaterialEntity){
            var i: Int
            // Only material types 0, 1 and 2 that are still flagged new get past this check.
            if ((entity.materialType == 2 || entity.materialType == 0 || entity.materialType == 1)
                && entity.isMelteNorNew) {
                entity.isMelteNorNew = false
                materialViewModel.materialAdapter?.run {
                    if (items.size != 0) {
                        i = items.indexOf(entity)
                        entity.setHasUsed(true)

                        // The two data updates run off the calling thread, while the in-memory
                        // flags and the row refresh take effect at once.
                        BackgroundExecutor.execute { reportMaterialUse(entity) }
                        notifyItemChanged(i)
                    }
                }

            }
        }

    }


}
