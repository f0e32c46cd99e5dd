package app.model

import com.renvozo.mtcommunity.common.bean.FavoritesBean

class FavoritesTabState(
    private val position: Int,
    private val mFavoritesBean: FavoritesBean
) {

    companion object {
        val MODE_HEART = 0b01
        val MODE_RETURN = 0b10
        val MODE_NONE = 0b00

        /**
         * 3 is MODE_HEART and MODE_RETURN combined, since 0b01 or 0b10 gives 0b11.
         */
        val MODE_INDEX = 3

        val MODE_OTHER = 4

        /** Changes to one favorites folder, posted by its page for the lists that show it. */
        val MODE_BUILD = 5
        val MODE_EDIT = 6
        val MODE_DELETE = 7
        val MODE_MOVE = 8
        val MODE_REMOVE_FEEDS = 9
    }
}
