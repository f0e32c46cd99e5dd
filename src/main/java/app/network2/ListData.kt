package app.network2

import com.google.gson.annotations.SerializedName

/**
 * One page of a list response: its items and, while more follow, the cursor of the next page.
 */
class ListData<T> {
    @SerializedName("items")
    val items: List<T>? = null

    @SerializedName("next_cursor")
    val nextCursor: String? = null
}
