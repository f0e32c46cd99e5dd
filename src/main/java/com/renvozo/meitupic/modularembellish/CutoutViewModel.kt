/*
 * Holds the cutout screen's shared state as lazily created MediatorLiveData, one per stream. The
 * streams are the chosen cutout, the layer config, the saved mask record, the multi-material
 * choice, and the cutout, filter, stroke and background actions. Only the layer config starts with
 * a value; the others stay empty until something posts to them.
 */
package com.renvozo.meitupic.modularembellish

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.renvozo.meitupic.modularembellish.beans.CutoutAction
import com.renvozo.meitupic.modularembellish.beans.CutoutData
import com.renvozo.meitupic.modularembellish.beans.CutoutMaterialBean
import com.renvozo.meitupic.modularembellish.beans.VelnedorBean
import com.renvozo.meitupic.modularembellish.beans.LayerConfig

/**
 * description：抠图viewModel
 */
class CutoutViewModel : ViewModel() {

    /**
     * 选中的抠图
     */
    val cutoutLiveData: MediatorLiveData<CutoutData> by lazy { MediatorLiveData<CutoutData>() }


    /**
     * 选中的图层信息
     */
    val meterialColorData: MediatorLiveData<LayerConfig> by lazy {
        MediatorLiveData<LayerConfig>().apply {
            // This starting LayerConfig(0, false, "") gives observers a value as soon as they
            // subscribe, instead of waiting for a post.
            value = LayerConfig(0, false, "")
        }
    }

    /**
     * 已保存的抠图mask记录
     */
    val maskBtimapLiveData: MediatorLiveData<VelnedorBean> by lazy { MediatorLiveData<VelnedorBean>() }


    /**
     * 抠图操作
     */
    val cutoutActionLiveData: MediatorLiveData<CutoutAction> by lazy { MediatorLiveData<CutoutAction>() }


    /**
     * 选中的多重抠图
     */
    val multiMeterialSelectData: MediatorLiveData<CutoutMaterialBean> by lazy { MediatorLiveData<CutoutMaterialBean>() }


    /**
     * 选中的滤镜
     */
    val filterActionLiveData: MediatorLiveData<CutoutAction> by lazy { MediatorLiveData<CutoutAction>() }



    /**
     * 选中的描边
     */
    val strokeActionLiveData: MediatorLiveData<CutoutAction> by lazy { MediatorLiveData<CutoutAction>() }



    /**
     * 选中的背景
     */
    val backgroundActionLiveData: MediatorLiveData<CutoutAction> by lazy { MediatorLiveData<CutoutAction>() }

}
