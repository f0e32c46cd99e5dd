package app

import android.app.Application
import com.renvozo.library.application.BaseApplication

/**
 * Hands the running application to code that has no context of its own.
 */
class AppHolder {
    companion object {
        fun get(): Application = BaseApplication.getApplication()
    }
}
