/*
 * Event pairing an album bean with whether it is currently selected.
 */
package album.event

import com.renvozo.community.album.bean.AlbumBean

class AlbumBeanEvent(val albumBean: AlbumBean, val selected: Boolean)
