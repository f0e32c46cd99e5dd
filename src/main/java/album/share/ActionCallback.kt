/*
 * Single-method callback that AlbumFacade.runAfterLogin either runs at once or passes on to login.
 */
package album.share

interface ActionCallback {

    fun onAction()
}
