/*
 * Holds a video's face beauty settings: a face bean and eleven BeautyData entries, each with an
 * id, a strength and a default. fromMaterial builds them, getBeautyData finds one by id so it can
 * be changed in place, and deepCopy gives entries that can be edited apart from the original.
 */
package com.renvozo.videoedit.edit.bean

import app.beauty.material.BeatuyMaterial
import com.renvozo.video.material.beatuy.BeatuyFaceBean
import java.io.Serializable

/**
 * 视频美颜特效
 */
data class VideoBeauty(
    var beautyFace: BeatuyFaceBean,
    var beautyBuffing: BeautyData,//磨皮
    var beautyWhite: BeautyData,//美白
    var eyeTrans: BeautyData,//大眼
    var faceTrans: BeautyData,//瘦脸
    var jawTrans: BeautyData,//下巴
    var scaleAlaNasi: BeautyData,//鼻翼
    var mouthTrans: BeautyData,//嘴巴
    var face_Whittle: BeautyData,
    var face_Smaller: BeautyData,
    var face_Forehead: BeautyData,
    var nose_Longer: BeautyData
) : Serializable {

    /**
     * Each BeautyData is copied, so changing a strength in the copy leaves this object unchanged;
     * beautyFace is not copied, so both objects hold the same face bean.
     */
    fun deepCopy(): VideoBeauty {
        return copy(
            beautyBuffing = beautyBuffing.copy(), beautyWhite = beautyWhite.copy(), eyeTrans = eyeTrans.copy(),
            faceTrans = faceTrans.copy(), jawTrans = jawTrans.copy(), scaleAlaNasi = scaleAlaNasi.copy(),
            mouthTrans = mouthTrans.copy(), face_Whittle = face_Whittle.copy(), face_Smaller = face_Smaller.copy(),
            face_Forehead = face_Forehead.copy(), nose_Longer = nose_Longer.copy()
        )
    }

    companion object {

        const val BEAUTY_ID_BUFFING = 50001 //磨皮
        const val BEAUTY_ID_WHITE = 50002  //美白

        fun fromMaterial(beautyMaterial: BeatuyMaterial): VideoBeauty {

            // Throws if the material has no face under this key (the !!) or if that face is not a
            // BeatuyFaceBean (the cast).
            val beautyFace =
                beautyMaterial.faces[50001001]!! as BeatuyFaceBean

            // The positional order puts ids 4097 to 4101, 4112 to 4114 and 4111 into the same
            // fields getBeautyData returns for them. Buffing and whitening divide the material
            // value by 100, so a blurValue of 60 gives a value and default of 0.6; the rest start
            // at 0.
            val videoBeauty = VideoBeauty(
                beautyFace,
                BeautyData(
                    BEAUTY_ID_BUFFING,
                    (beautyMaterial.blurValue.toFloat() / 100),
                    (beautyMaterial.blurValue.toFloat() / 100)
                ),
                BeautyData(
                    BEAUTY_ID_WHITE,
                    (beautyMaterial.faceColorValue.toFloat() / 100),
                    (beautyMaterial.faceColorValue.toFloat() / 100)
                ),
                BeautyData(4097, 0f, 0f), BeautyData(4098, 0f, 0f),
                BeautyData(4099, 0f, 0f), BeautyData(4100, 0f, 0f),
                BeautyData(4101, 0f, 0f), BeautyData(4112, 0f, 0f),
                BeautyData(4113, 0f, 0f), BeautyData(4114, 0f, 0f),
                BeautyData(4111, 0f, 0f)
            )

            return videoBeauty
        }

        /**
         * Returns the live entry, not a copy, so writing its value changes videoBeauty; an id not
         * listed falls back to eyeTrans.
         */
        fun getBeautyData(videoBeauty: VideoBeauty, subFormulaId: Int): BeautyData {
            return when (subFormulaId) {
                4097 -> videoBeauty.eyeTrans
                4098 -> videoBeauty.faceTrans
                4099 -> videoBeauty.jawTrans
                4100 -> videoBeauty.scaleAlaNasi
                4101 -> videoBeauty.mouthTrans
                4111 -> videoBeauty.nose_Longer
                4112 -> videoBeauty.face_Whittle
                4113 -> videoBeauty.face_Smaller
                4114 -> videoBeauty.face_Forehead
                BEAUTY_ID_BUFFING -> videoBeauty.beautyBuffing
                BEAUTY_ID_WHITE -> videoBeauty.beautyWhite
                else -> videoBeauty.eyeTrans
            }

        }
    }

    data class BeautyData(
        var id: Int, //美颜id
        var value: Float,//美颜强度
        var defaul: Float //美颜默认值

    ) : Serializable
}
