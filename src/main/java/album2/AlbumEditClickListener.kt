/*
 * Click callbacks for the album edit screen's actions, each given the clicked View.
 */
package album2

import android.view.View

interface AlbumEditClickListener {
    fun onChangeCoverClick(view: View)
    fun onFinishClick(view: View)
    fun onDeleteAlbumClick(view: View)
    fun onCancelClick(view: View)
}
