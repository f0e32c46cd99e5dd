/*
 * Media record mapped from JSON by Gson, where each property reads the snake_case key named in its
 * SerializedName annotation; all properties are mutable and default to empty or zero values.
 */
package app.model3

import com.google.gson.annotations.SerializedName

data class AlbumMediaBean(
        @SerializedName("encoded_url")
        var encodedUrl: String? = "",
        @SerializedName("thumb")
        var thumb: String? = "",
        @SerializedName("exif")
        var exif: String? = "",
        @SerializedName("width")
        var width: Int = 0,
        @SerializedName("height")
        var height: Int = 0,
        @SerializedName("duration")
        var duration: Double = 0.0,
        @SerializedName("is_original")
        var isOriginal: Int = 0
)
