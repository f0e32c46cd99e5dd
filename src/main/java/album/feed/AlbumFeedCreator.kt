/*
 * Posts a new album feed: createFeed turns the album id, text, media string and music choice into
 * string form fields, sets source to "1", and sends them to the feed create endpoint, with the
 * reply going to the callback.
 */
package album.feed

import com.renvozo.community.album.bean.AlbumFeedBean
import com.renvozo.community.album.util.AlbumHttpClient
import com.renvozo.community.album.util.PlainHttpCallback

class AlbumFeedCreator {

    /**
     * 创建动态
     */
    fun createFeed(albumId: Long, text: String, medias: String, musicSource: Int, feedMusicId: Long, musicOp: String?, albumCallback: PlainHttpCallback<AlbumFeedBean>) {
        val params: MutableMap<String, String> = HashMap()
        params["album_id"] = albumId.toString()
        params["text"] = text
        params["source"] = "1"
        params["medias"] = medias
        params["music_source"] = musicSource.toString()
        params["feed_music_id"] = feedMusicId.toString()
        // A null musicOp is sent as an empty string, so the music_op field is always posted.
        params["music_op"] = musicOp ?: ""
        AlbumHttpClient.post("album/feed/create.json", params, albumCallback)
    }
}
