/*
 * Shows an AppCompat PopupMenu by reading its private mPopup helper through reflection and calling
 * show(0, 0); if any step throws, it falls back to popup.show().
 */
package app.ads.download

import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu

object PopupMenuHelper {
    fun show3(popup: PopupMenu) {
        try {
            val declaredField = PopupMenu::class.java.getDeclaredField("mPopup")
            declaredField.isAccessible = true
            val menuPopupHelper = declaredField.get(popup) as MenuPopupHelper
            menuPopupHelper.show(0, 0)
        } catch (e: Exception) {
            e.printStackTrace()
            popup.show()
        }
    }
}
