/*
 * Shows a PopupMenu raised above the soft keyboard. On Android 8.0 and above, when the anchor's
 * activity window uses adjustPan, it reads the private anchor and popup helper by reflection. It
 * then shows the popup with a negative vertical offset equal to the last measured keyboard height.
 * Every other case uses the standard show.
 */
package ui.popup

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import com.renvozo.community.album.base.extension.ViewExtension
import com.renvozo.community.album.util.SoftKeyboardMonitor

/**
 * Android 8.0 及以上，窗口为 adjustPan 时将菜单上移键盘高度显示
 */

@SuppressLint("RestrictedApi")
class FixedPopupMenu @JvmOverloads constructor(
        context: Context,
        anchor: View
) : PopupMenu(context, anchor) {

    override fun show() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // The anchor is not exposed, so the private field is read to find the hosting
                // activity.
                val anchorField = PopupMenu::class.java.getDeclaredField("mAnchor")
                anchorField.isAccessible = true
                val anchor = anchorField.get(this) as View
                val activity = ViewExtension.run { anchor.findActivity() }
                val softInputMode = activity?.window?.attributes?.softInputMode
                // Only adjustPan windows are shifted. A missing activity or any other input mode
                // shows the menu normally.
                if (activity != null && softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) {
                    val popupField = PopupMenu::class.java.getDeclaredField("mPopup")
                    popupField.isAccessible = true
                    val popup = popupField.get(this) as MenuPopupHelper
                    // Shifts the menu up by the keyboard height. Example: a height of 800 gives a
                    // y offset of -800.
                    popup.show(0, -SoftKeyboardMonitor.lastKeyboardHeight)
                } else {
                    super.show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                super.show()
            }

        } else {
            super.show()
        }
    }
}
