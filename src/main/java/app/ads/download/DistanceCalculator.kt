/*
 * Great-circle distance in meters between two points given as longitude then latitude in degrees,
 * using the haversine formula on a sphere of radius EARTH_RADIUS.
 */
package app.ads.download

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Distance calculation using Haversine formula.
 */
object DistanceCalculator {
    private const val EARTH_RADIUS = 6378137.0 // Earth radius in meters

    fun calculateDistance(longitude1: Double, latitude1: Double,
                          longitude2: Double, latitude2: Double): Double {
        val radLat1 = toRadians(latitude1)
        val radLat2 = toRadians(latitude2)
        val deltaLat = radLat1 - radLat2
        val deltaLon = toRadians(longitude1) - toRadians(longitude2)

        val a = 2 * asin(sqrt(
            sin(deltaLat / 2).pow(2) + 
            cos(radLat1) * cos(radLat2) * sin(deltaLon / 2).pow(2)
        ))

        val distance = EARTH_RADIUS * a
        // Rounds to four decimal places: 1234.56789 becomes 12345678.9, which rounds to 12345679
        // and gives 1234.5679.
        return Math.round(distance * 10000) / 10000.0
    }

    private fun toRadians(degrees: Double): Double {
        return degrees * PI / 180.0
    }
}
