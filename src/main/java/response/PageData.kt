package response

import com.google.gson.annotations.SerializedName

/**
 * One page of a list response: its items and, while more follow, the cursor of the next page.
 */
class PageData<T> {
    @SerializedName("items")
    val items: List<T>? = null

    @SerializedName("next_cursor")
    val nextCursor: String? = null
}
