package com.renvozo.videoedit.edit.bean

import java.io.Serializable

/*
    speed: 速度值
 */
data class CurveSpeedItem(var scaleTime: Float, var speed: Float): Serializable
