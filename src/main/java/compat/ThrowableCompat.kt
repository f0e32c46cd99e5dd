package compat

import app.util6.ExceptionUtils

open class ThrowableCompat : ExceptionUtils() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Throwable.addSuppressed exists only from API 19, so older platforms fall back to the
        // inherited implementation.
        if (isAtLeastSdk(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    // An unknown SDK level counts as new enough.
    private fun isAtLeastSdk(level: Int): Boolean {
        val sdk = SdkVersion.sdkInt
        return sdk == null || sdk >= level
    }

    private object SdkVersion {
        // Read by reflection; null when the field is missing or not positive.
        val sdkInt: Int? =
            runCatching { Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) }
                .getOrNull()?.run { this as? Int }?.takeIf { it > 0 }
    }
}
