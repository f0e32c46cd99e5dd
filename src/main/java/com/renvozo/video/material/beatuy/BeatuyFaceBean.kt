/*
 * Serializable value holding an id, two names, a config path and configuration text.
 */
package com.renvozo.video.material.beatuy

import java.io.Serializable

data class BeatuyFaceBean(val faceId: Int,val faceName: String,val faceCnName: String,val configPath: String,val configuration: String): Serializable{
}
