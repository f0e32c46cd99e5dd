/*
 * Opens the album preview screen from one of three entry points: a single feed, a list of feeds,
 * or local file paths. Each entry point turns its source into a flat ArrayList of
 * MelveBexPreviewMediaBean and packs it into Intent extras together with a start position and
 * context flags. onCreate reads the same string keys back, closes at once if the list is empty,
 * and hands everything to a MelveBexMediaPreviewFragment placed in the container. The starters and
 * finish use the same fade animation pair, so opening and closing look alike.
 */
package com.renvozo.community.album.ui.preview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.renvozo.community.album.R
import com.renvozo.community.album.base.preview.bean.MelveBexPreviewMediaBean
import com.renvozo.community.album.bean.AlbumFeedBean
import com.renvozo.community.album.ui.base.MelveBexBaseActivity

/**
 * 私秘相册图片预览Activity
 */
class MelveBexMediaPreviewActivity : MelveBexBaseActivity() {

    /**
     * 统一添加入口
     */
    companion object {

        /**
         * 指定Feed列表项作为初始预览项
         */
        fun startWithFeed(context: Context, albumFeedBean: AlbumFeedBean, position: Int = 0, albumOwnerUid: Long = 0) {
            val intent = Intent(context, MelveBexMediaPreviewActivity::class.java)
            val wrapperBeans = ArrayList<MelveBexPreviewMediaBean>()
            // Every media item of the feed becomes one preview bean, in the feed's own order. The
            // eighth argument, which startWithFeedList fills with the feed index, is 0 here
            // because only this one feed is involved.
            albumFeedBean.medias.forEach {
                wrapperBeans.add(
                    MelveBexPreviewMediaBean(
                        it.mediaId,
                        it.url,
                        it.getCoverUrl(),
                        it.type,
                        it.width,
                        it.height,
                        it.original,
                        0,
                        it.fileSize
                    )
                )
            }
            // The position is passed through as given and used as an index into the bean list.
            intent.putExtra("extra_key_medias_pos", position)
            intent.putParcelableArrayListExtra("extra_key_media_wrappers", wrapperBeans)

            // The owner, album id, feed author uid and feed id link the preview to this one feed.
            // startWithFeedList sets only the owner key and sends the feed list instead, so
            // onCreate reads 0 for the other three.
            intent.putExtra("extra_key_album_owner_uid", albumOwnerUid)
            intent.putExtra("extra_key_album_id", albumFeedBean.albumId)
            intent.putExtra("extra_key_album_feed_uid", albumFeedBean.user.uid)
            intent.putExtra("extra_key_album_feed_id", albumFeedBean.feedId)

            // The transition is applied only when the context is an Activity, right after
            // startActivity.
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(
                R.anim.private_album_fade_in,
                R.anim.private_album_fade_out
            )
        }

        /**
         * 指定Feed列表作为预览项数据集合，并找到指定Feed Item作为初始预览定位
         */
        fun startWithFeedList(
            context: Context,
            feedBeenList: List<AlbumFeedBean>,
            feedPosition: Int,
            mediaPosition: Int,
            albumOwnerUid: Long
        ) {
            val intent = Intent(context, MelveBexMediaPreviewActivity::class.java)
            val wrapperBeans = ArrayList<MelveBexPreviewMediaBean>()
            var totalMedias = 0
            var medias: Int
            var albumPos = 0
            // Flattens all feeds into one bean list and tags each bean with the index of its
            // source feed. It also converts the pair (feedPosition, mediaPosition) into a single
            // index in that flat list.
            for ((postion, feedBean) in feedBeenList.withIndex()) {
                for (media in feedBean.medias) {
                    wrapperBeans.add(
                        MelveBexPreviewMediaBean(
                            media.mediaId,
                            media.url,
                            media.getCoverUrl(),
                            media.type,
                            media.width,
                            media.height,
                            media.original,
                            postion,
                            media.fileSize
                        )
                    )
                }
                if (postion == feedPosition) {
                    // totalMedias still counts only the media of earlier feeds at this point,
                    // because this feed's size is added just below. Example: feeds with 3, 2 and 4
                    // media, with feedPosition 1 and mediaPosition 1, give 3 + 1 = 4, the second
                    // media of the second feed. If no index matches feedPosition, albumPos stays
                    // 0.
                    albumPos = totalMedias + mediaPosition
                }
                medias = feedBean.medias.size
                totalMedias += medias
            }
            // Clamps the index to the last flat position. With the 9 media above, mediaPosition 10
            // on feed 1 gives 13, which is reduced to 8. With no media at all this yields -1, but
            // onCreate finishes on the empty list before using it.
            intent.putExtra("extra_key_medias_pos", Math.min(albumPos, totalMedias - 1))
            intent.putExtra("extra_key_show_feed_info", true)
            intent.putExtra("extra_key_album_owner_uid", albumOwnerUid)
            intent.putParcelableArrayListExtra("extra_key_media_wrappers", wrapperBeans)
            // The feed beans themselves are sent as well, copied into an ArrayList for the
            // parcelable list extra.
            intent.putParcelableArrayListExtra("extra_key_album_beans", ArrayList<AlbumFeedBean>(feedBeenList))
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(
                R.anim.private_album_fade_in,
                R.anim.private_album_fade_out
            )
        }

        /**
         * 预览本地相册文件
         */
        fun startWithPaths(context: Context, path: List<String>, position: Int, isVideo: Boolean) {
            val intent = Intent(context, MelveBexMediaPreviewActivity::class.java)
            // Each path becomes a bean with id 0 and zero width and height. The single isVideo
            // flag gives every path type 2, or every path type 1.
            val wrapperBeans = ArrayList<MelveBexPreviewMediaBean>(
                path.map {
                    MelveBexPreviewMediaBean(
                        0,
                        it,
                        type = if (isVideo) 2 else 1,
                        width = 0,
                        height = 0
                    )
                }
            )
            intent.putExtra("extra_key_medias_pos", position)
            intent.putExtra("extra_key_show_feed_info", false)
            // The local flag is set and feed info is off. No owner, album or feed keys are sent,
            // so onCreate reads them as 0 and the album bean list as null.
            intent.putExtra("extra_key_album_local_flag", true)
            intent.putParcelableArrayListExtra("extra_key_media_wrappers", wrapperBeans)
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(
                R.anim.private_album_fade_in,
                R.anim.private_album_fade_out
            )
        }
    }


    override fun finish() {
        // The fade pair is applied after super.finish so that closing matches the starters'
        // opening animation.
        super.finish()
        overridePendingTransition(
            R.anim.private_album_fade_in, R.anim.private_album_fade_out
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.private_album_preview_activity)
        val mediaWrapperBeans =
            intent.getParcelableArrayListExtra<MelveBexPreviewMediaBean>("extra_key_media_wrappers")!!
        // An empty list leaves nothing to show, so the screen closes before any fragment is built.
        if (mediaWrapperBeans.isEmpty()) {
            finish()
            return
        }
        val initialMedia =
            intent.getIntExtra("extra_key_medias_pos", 0)
        // This reads every starter's extras. Keys a starter did not set come back as 0, false or
        // null.
        val previewFragment = MelveBexMediaPreviewFragment(
            mediaWrapperBeans,
            initialMedia,
            true,
            intent.getBooleanExtra("extra_key_show_feed_info", false),
            intent.getLongExtra("extra_key_album_owner_uid", 0),
            intent.getParcelableArrayListExtra("extra_key_album_beans"),
            intent.getLongExtra("extra_key_album_id", 0),
            intent.getLongExtra("extra_key_album_feed_id", 0),
            intent.getLongExtra("extra_key_album_feed_uid", 0),
            intent.getBooleanExtra("extra_key_album_local_flag", false)
        )
        supportFragmentManager.beginTransaction()
            .replace(R.id.melveBexPreviewFragmentContainer, previewFragment)
            .commit()
    }

}
