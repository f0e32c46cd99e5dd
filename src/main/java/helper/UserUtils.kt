package helper

import app.ads.download.UserDisplayHelper
import com.bumptech.glide.request.RequestOptions

/**
 * Helpers for showing a user.
 */
object UserUtils {
    /** Glide options drawing an avatar round, with the badge of the user's identity type. */
    @JvmStatic
    fun getAvatarRequestOptionsByIdentityType(identityType: Int): RequestOptions =
        RequestOptions.bitmapTransform(UserDisplayHelper.buildAvatarOptions(identityType))
}
