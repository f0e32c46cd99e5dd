/*
 * Provides the default sticker text as a function object, reading the localized string from
 * application resources on each call.
 */
package com.renvozo.videoedit.edit.menu.main

import com.renvozo.library.application.BaseApplication
import com.renvozo.videoedit.R

internal object DefaultStickerText : () -> String {
    override fun invoke(): String {
        return BaseApplication.getApplication()
            .getString(R.string.meitu_velnedor__img_click_input_text)
    }
}
