package album.bean

import com.google.gson.annotations.SerializedName
import com.renvozo.community.album.bean.AlbumBean

/**
 * One page of the user's albums: the albums, their total count and the cursor of the next page
 * (absent on the last page).
 */
class AlbumListResponse(
    @SerializedName("albums") val albums: List<AlbumBean>? = null,
    @SerializedName("count") val count: Int = 0,
    @SerializedName("cursor") val cursor: String? = null
)
