package ralvevio

import compat.ThrowableCompat
import random.ThreadLocalRandomSource
import kotlin.random.Random

open class CompatRandomProvider : ThrowableCompat() {

    // True when the SDK level is unknown or at least the given level.
    private fun isAtLeastSdk(atLeastSdkInt: Int): Boolean {
        val sdkInt = SdkVersion.sdkInt
        return sdkInt == null || sdkInt >= atLeastSdkInt
    }

    override fun createRandom(): Random {
        return if (isAtLeastSdk(24)) {
            ThreadLocalRandomSource()
        } else {
            super.createRandom()
        }
    }

    // Android SDK level read by reflection; null when unavailable or not positive.
    private object SdkVersion {
        val sdkInt: Int? = try {
            // Reflection keeps this usable off Android; any failure, including a missing class,
            // yields null.
            Class.forName("android.os.Build\$VERSION")
                    .getField("SDK_INT")
                    .get(null)
                    .run { this as? Int }
        } catch (e: Throwable) {
            null
        }.takeIf { !(it != null && it <= 0) }
    }
}
