/*
 * Links a cutout material panel to selection events and material IDs: it finds the matching
 * MaterialEntity in the panel's adapter, marks it used and downloaded, and selects or scrolls to
 * its row. Selection events flow from observeEffectSelect through handleEffectSelect and
 * findBackgroundMaterialIndex, which saves flags on BackgroundExecutor, to scrollToMaterialOrExit
 * on the UI thread. The two locate functions return the index at once, while the real scroll runs
 * later through runOnUiThread and a 150 or 200 ms postDelayed. All state lives in the fragment and
 * SelectorPanelAnimator passed in; the companion object keeps only TAG.
 */
package com.renvozo.meitupic.modularembellish

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import app.async.BackgroundExecutor
import com.renvozo.meitupic.meltenor.core.baseentities.Category
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment
import com.renvozo.meitupic.meltenor.selector.SelectorPanelAnimator
import com.renvozo.meitupic.modularembellish.beans.PathList
import com.renvozo.meitupic.modularembellish.menu.effect.CutoutBackGroundFragment
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ActivityStateUtils
import app.material.dialog.UpdateVersionDialogManager
import display.DensityUtils
import app.material.MaterialDataControl
import app.selector.data.SelectableViewHolder

class CutoutLiveDataHelper {
    companion object {
        val TAG = "CutoutLiveDataHelper"
        /**
         * 观察效果面板的素材选中事件
         */
        fun observeEffectSelect(context: BaseMaterialFragment, effectSelectLiveData: MediatorLiveData<PathList>,
                                materialViewModel: SelectorPanelAnimator) {
            // The fragment is the LifecycleOwner here, so callbacks arrive only while it is active
            // and stop once it is destroyed; each new PathList value is handled once.
            effectSelectLiveData.observe(context, Observer { dataBean: PathList ->
                handleEffectSelect(materialViewModel, context, dataBean)
            })
        }

        /**
         * 处理效果面板的素材选中事件
         * 列表滚动到素材位置
         */
        private fun handleEffectSelect(materialViewModel: SelectorPanelAnimator, context: BaseMaterialFragment, dataBean: PathList) {
            val list = dataBean.paths
            // A null or empty path list is ignored entirely: no scroll and no reset of the
            // selected index.
            if (list != null && list.isNotEmpty()) {
                materialViewModel.materialAdapter?.also { currentMaterialAdapter ->
                    val targetIndex = findBackgroundMaterialIndex(list, currentMaterialAdapter)
                    // selectedIndex is stored before scrolling and may be -1 here; the -1 case is
                    // then undone by resetSelectedIndex in scrollToMaterialOrExit.
                    if (context is CutoutBackGroundFragment) {
                        context.selectedIndex = targetIndex
                    }
                    // If the fragment has no activity, the scroll and reset are skipped even
                    // though selectedIndex was already written.
                    context.activity?.runOnUiThread {
                        scrollToMaterialOrExit(targetIndex, materialViewModel, context)
                    }
                }
            }
        }

        fun findBackgroundMaterialIndex(
            list: List<String>?,
            currentMaterialAdapter: GroupedMaterialAdapter<SelectableViewHolder>
        ): Int {
            // Stays -1 when no path matches, when no matching item has type 0 or 1, or when the
            // version check fails.
            var backgroundMaterialIndex = -1
            if (!list.isNullOrEmpty()) {
                BREAK@ for (str in list) {
                    // Only paths whose text begins with the decimal digits of the background
                    // category id are tried; a matching path must also parse as a Long, since
                    // toLong throws otherwise.
                    val isBackground = str.startsWith(Category.CUTOUT_IMG__BACK_GROUND.categoryId.toString())
                    if (isBackground) {
                        PugLog.recordLevel1Format(TAG, "$str 起始4位是不是背景分类$isBackground")
                        // Items are treated as MaterialEntity; the first item whose id equals the
                        // path is checked, but a rejected type lets the scan go on to later items
                        // and paths.
                        for ((index, mEntity) in (currentMaterialAdapter.items as List<MaterialEntity>).withIndex()) {
                            if (str.toLong() == mEntity.materialId) {
                                //判断当前版本是否是在版本区间
                                if (!UpdateVersionDialogManager.checkVersionRange(mEntity)) {
                                    backgroundMaterialIndex = -1
                                    break@BREAK
                                }
                                if (mEntity.materialType == 0 || mEntity.materialType == 1) {
                                    // The in-memory entity is updated at once so the list shows
                                    // the new state, while the database writes run off the UI
                                    // thread.
                                    mEntity.isMelteNorNew = false
                                    mEntity.downloadStatus = 2
                                    BackgroundExecutor.execute {
                                        MaterialDataControl.markMaterialsNotNew(mEntity.materialId)
                                        MaterialDataControl.markMaterialUsed(mEntity.materialId)
                                        MaterialDataControl.saveMaterialDownloadStatus(mEntity)
                                    }
                                    // The first accepted match wins: with paths [a, b] that both
                                    // match, the index of a is returned.
                                    backgroundMaterialIndex = index
                                    break@BREAK
                                }
                            }
                        }
                    }
                }
            }
            return backgroundMaterialIndex
        }

        /**
         *  处理效果面板的素材选中事件
         *
         *  outFlag  素材索引
         */
        private fun scrollToMaterialOrExit(
            outFlag: Int,
            materialViewModel: SelectorPanelAnimator,
            context: BaseMaterialFragment
        ) {
            PugLog.recordLevel1Format(TAG, "素材在列表中的位置:$outFlag")
            // A non-negative index scrolls to and selects the row; -1 resets the background
            // fragment's selection and tells the panel controller that nothing matched.
            if (outFlag >= 0) {
                materialViewModel.materialRecycler.scrollToPosition(outFlag)
                materialViewModel.materialAdapter.selectPosition(outFlag, true)
            } else {
                if (context is CutoutBackGroundFragment) {
                    context.resetSelectedIndex()
                }
                context.panelController().onMaterialNotMatched()
            }
        }

        fun downloadMaterialById(context: BaseMaterialFragment, l: Long, materialViewModel: SelectorPanelAnimator) {
            // With no adapter there is nothing to mark, so the call does nothing.
            materialViewModel.materialAdapter ?: return
            var targetM: MaterialEntity? = null
            // The loop does not break, so if an id appears twice the last entity with it is the
            // one used.
            for (m in materialViewModel.materialAdapter.items) {
                if (l == m.materialId) {
                    targetM = m as MaterialEntity
                }
            }
            if (targetM != null && l == targetM.materialId && UpdateVersionDialogManager.checkVersionRange(targetM)) {
                //判断当前版本是否是在版本区间
                if (targetM.materialType == 0 || targetM.materialType == 1) {
                    val final = targetM
                    // Unlike findBackgroundMaterialIndex, the entity's fields change on the
                    // background thread, and no index is returned and no scroll is made.
                    BackgroundExecutor.execute {
                        final.isMelteNorNew = false
                        MaterialDataControl.markMaterialsNotNew(final.materialId)
                        MaterialDataControl.markMaterialUsed(final.materialId)
                        final.downloadStatus = 2
                        MaterialDataControl.saveMaterialDownloadStatus(final)
                    }
                }
            }
        }

        /**
         * 定位素材位置
         */
        fun locateMaterialPosition(context: BaseMaterialFragment, l: Long, materialViewModel: SelectorPanelAnimator): Int {
            PugLog.recordLevel1Format(TAG, "dealMaterialIdTranLocation 需要定位的素材id:$l")
            // -1 means no material to locate and leads straight to the scroll-to-top branch.
            if (l != -1L) {
                if (materialViewModel.materialAdapter != null
                        && materialViewModel.materialAdapter.items.isNotEmpty()) {
                    val itemList = materialViewModel.materialAdapter?.items
                    if (itemList != null && itemList.isNotEmpty()) {
                        PugLog.recordLevel1Format(TAG, "要处理的素材id:$l")
                        for (i in 0 until materialViewModel.materialAdapter.items.size) {
                            val materialEntity = materialViewModel.materialAdapter.items[i] as MaterialEntity
                            val materialId = materialEntity.materialId
                            PugLog.recordLevel1Format(TAG, "当前素材在素材数组的位置${i},id:$materialId")
                            if (materialId == l) {
                                PugLog.recordLevel1Format(TAG, "==========目标素材的位置${i},id:$materialId")
                                context.activity?.runOnUiThread {
                                    scheduleScrollToPosition(context, materialViewModel, i)
                                }
                                // The index is returned at once, although the selection and scroll
                                // happen at least 150 ms later on the UI thread.
                                return i
                            }
                        }
                        //通过素材id没有找到对应的素材
                        context.panelController().onMaterialIdNotFound()
                    }
                    // 0 is returned both for a match at the first row and for an id that was not
                    // found, so callers cannot tell them apart by the result.
                    return 0
                }
            }
            //素材id为无效值或列表为空，不去定位，直接滚到顶部
            context.activity?.runOnUiThread {
                scheduleScrollToTop(context, materialViewModel)
            }
            return 0
        }
        /**
         * 定位素材位置，并将素材滚动到列表中间
         */
        fun locateMaterialPositionCentered(context: BaseMaterialFragment, l: Long, materialViewModel: SelectorPanelAnimator): Int {
            PugLog.recordLevel1Format(TAG, "dealMaterialIdTranLocation 需要定位的素材id:$l")
            if (l != -1L) {
                if (materialViewModel.materialAdapter != null
                        && materialViewModel.materialAdapter.items.isNotEmpty()) {
                    val itemList = materialViewModel.materialAdapter?.items
                    if (itemList != null && itemList.isNotEmpty()) {
                        PugLog.recordLevel1Format(TAG, "要处理的素材id:$l")
                        for (i in 0 until materialViewModel.materialAdapter.items.size) {
                            val materialEntity = materialViewModel.materialAdapter.items[i] as MaterialEntity
                            val materialId = materialEntity.materialId
                            PugLog.recordLevel1Format(TAG, "当前素材在素材数组的位置${i},id:$materialId")
                            if (materialId == l) {
                                PugLog.recordLevel1Format(TAG, "==========目标素材的位置${i},id:$materialId")
                                context.activity?.runOnUiThread {
                                    scheduleCenterScroll(context, i)
                                }
                                return i
                            }
                        }
                        //通过素材id没有找到对应的素材
                        context.panelController().onMaterialIdNotFound()
                    }
                    return 0
                }
            }
            //素材id为无效值或列表为空，不去定位，直接滚到顶部
            context.activity?.runOnUiThread {
                scrollToTop(materialViewModel, context)
            }
            return 0
        }

        private fun scheduleScrollToTop(context: BaseMaterialFragment, materialViewModel: SelectorPanelAnimator) {
            // The delayed block does not check whether the context is still alive, unlike
            // scheduleScrollToPosition.
            context.panelAnimator.materialRecycler.postDelayed({
                materialViewModel.materialAdapter?.also { currentMaterialAdapter ->
                    materialViewModel.materialRecycler?.also {
                        currentMaterialAdapter.selectPosition(0, true)
                        context.panelAnimator.materialRecycler.scrollToPosition(0)
                    }
                }
            }, 150)
        }

        private fun scheduleScrollToPosition(context: BaseMaterialFragment, materialViewModel: SelectorPanelAnimator, i: Int) {
            context.panelAnimator.materialRecycler.postDelayed({
                // The fragment may detach during the 150 ms delay, so the scroll is skipped when
                // its context is no longer alive.
                if (ActivityStateUtils.isContextAlive(context.context)) {
                    materialViewModel.materialAdapter.selectPosition(i, true)
                    context.panelAnimator.materialRecycler.scrollToPosition(i)
                }
            }, 150)
        }
        private fun scheduleCenterScroll(context: BaseMaterialFragment, i: Int) {
            context.panelAnimator.materialRecycler.postDelayed({ scrollToCenter(context, i) }, 200)
        }

        private fun scrollToTop(materialViewModel: SelectorPanelAnimator, context: BaseMaterialFragment) {
            // Runs directly inside runOnUiThread with no delay.
            materialViewModel.materialAdapter?.selectPosition(0, true)
            context.panelAnimator.materialRecycler.scrollToPosition(0)
        }

        // 将第 i 个素材水平滚动到屏幕中间
        private fun scrollToCenter(context: BaseMaterialFragment, i: Int) {
            // Also checked after the 200 ms delay, since the fragment may have detached by then.
            if (ActivityStateUtils.isContextAlive(context.context)) {
                val scaleItemSize = DensityUtils.dpToPx(context.context, 60f)
                // Left edge that a 60 dp item needs to sit centred: half the screen width minus
                // half the item width.
                val halfMaterSize = DensityUtils.screenWidth(context.context) / 2 - DensityUtils.dpToPx(context.context, 60f) / 2
                val scrollX = context.panelAnimator.materialRecycler.computeHorizontalScrollOffset()
                // The layout is taken as 60 dp items, an 8 dp gap and a 16 dp leading offset.
                // Example at 1 px per dp, a 360 px screen, i = 3 and scrollX = 0: half is 180 - 30
                // = 150, and dx = 180 + 16 + 24 - 150 - 0 = 70, so the item moves to 150..210,
                // centred on 180.
                val dx = i * scaleItemSize + DensityUtils.dpToPx(context.context, 16f) + i * DensityUtils.dpToPx(context.context, 8f) - halfMaterSize - scrollX
                // A negative dx scrolls left, for an item that is already past the centre.
                context.panelAnimator.materialRecycler.scrollBy(dx, 0)
            }
        }
    }
}
