/*
 * Connects a RecyclerView of feed detail pages to view statistics, page tracking and the actions a
 * user takes on each page. A snap helper reports the selected page, and selectPosition then
 * releases media on the old page, reports it as viewed to the FeedStreamStat presenter and resumes
 * media on the new one. detailLayoutListener receives every callback from the per-item
 * ImageDetailLayout views: it sets PageTracker out-segments from the feed's list index, forwards
 * numbered events to the presenter and opens topics, landmarks, comments or the same-effect flows.
 * Adding a feed to favorites goes through FavoritesApi, guarded by a busy flag, and ends in a
 * FeedEvent post. Call setVideoMode before attachSnapHelper and initPresenter before statistics
 * are expected, since both read state set by those calls.
 */
package com.renvozo.mtcommunity.detail

import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.MainThread
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.DetailPagerSnapHelper
import androidx.appcompat.widget.VideoPagerSnapHelper
import androidx.collection.ArrayMap
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DetailSnapHelper
import androidx.recyclerview.widget.OnDetailPageSelected
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.album2.picker.MagicPhotoBean
import com.renvozo.album2.picker.PickerHelper
import com.renvozo.album2.picker.PickerMagicPhotoInfo
import com.renvozo.album2.picker.PickerMaterialAPI
import com.renvozo.album2.util.ClickThrottle
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.meltenor.core.redirect.RedirectMaterialControl
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.common.FeedPresenter
import com.renvozo.mtcommunity.common.bean.CommentBean
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FeedMedia
import com.renvozo.mtcommunity.common.bean.StatisticsTopicBean
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.favorites.dialog.FavoritesResultTipsPopWindow
import com.renvozo.mtcommunity.landmark.activity.CommunityLandmarkActivity
import com.renvozo.mtcommunity.publish.PublishStore
import com.renvozo.mtcommunity.topic.CommunityTopicsActivity
import com.renvozo.mtcommunity.widget.ImageDetailLayout
import com.renvozo.mtcommunity.widget.LikeAnimationController
import com.renvozo.mtcommunity.widget.dialogFragment.BottomShareDialogFragment
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreLayout
import com.renvozo.mtcommunity.widget.player.VideoPlayerLayoutNew
import com.renvozo.music.MusicSelectViewModel
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ActivityUtils
import analytics.report.FeedStreamStat
import analytics.report.ReportHelper
import api.requests.FavoritesApi
import app.async.CameraLauncher
import app.bridge.ModuleBridge
import app.bridge.TextDesignLauncher
import feed.detail.ImageViewHolder
import feed.detail.MultiImageViewHolder
import feed.detail.VideoViewHolder
import link.LinkSpan
import events.EventDispatcher
import toast.ToastUtil
import utils.NetworkUtils

/**
 * This class manages feed detail list basic operations. Also considers
 * feed stat report {@see FeedStreamStat}.
 */
class FeedDetailController (private val hostActivity: FragmentActivity?, private val recyclerView: RecyclerView,
                            private val feedAdapter: FeedPresenter?,
                            private val listHost: DetailKeyboardHelper?,
                            private val sourceType: Int, private val gated: Boolean,
                            private val listener: DetailControllerListener): FeedStreamStat.StatListener {

    /**
     * Statistics collector, created in initPresenter; every forwarding call uses ?. so events
     * before initPresenter are dropped silently.
     */
    private var presenter: FeedStreamStat? = null

    /**
     * Chosen in attachSnapHelper from videoMode and later read by currentPosition and
     * onLayoutAttached to find the snapped page.
     */
    private var detailSnapHelper: DetailSnapHelper? = null
    private var touchHandler: LikeAnimationController? = null

    /**
     * Feed of the latest favorites request; favoritesCallback reads it when the response arrives.
     */
    private var currentFeed: FeedBean? = null

    private var videoMode: Boolean = false
    private var paused: Boolean = false
    private var resumed = false

    /**
     * Board chosen in the latest favorites request; only replaced when a board is passed, and
     * compared with the response's feedCount to set isAlreadyFavorites.
     */
    private var favorites: FavoritesBean? = null

    /**
     * Layout that raised the latest favorites selection, used as the anchor of the result popup.
     */
    private var currentLayout: ImageDetailLayout? = null
    /**
     * Set when a favorites request starts and cleared by either callback; while true, further
     * requests are ignored.
     */
    private var favoriteRequesting = false

    /**
     * Host hooks: mapPosition turns an adapter position into a dataList index, canPlay gates
     * playback and statistics, and onSelected is told of each snapped page.
     */
    abstract class DetailControllerListener: MainThreadCallback {

        abstract fun mapPosition(position: Int): Int

        abstract fun canPlay(): Boolean

        abstract fun onSelected(position: Int)

    }

    /**
     * Lets the host release and restore its own playback around the magic-photo flow, which calls
     * onReleased before the network request and onPrepared when it finishes.
     */
    interface MainThreadCallback {

        @MainThread
        fun onPrepared()

        @MainThread
        fun onReleased()

    }

    /**
     * Upper bound for reporting a left page when sourceType is 12; it starts at 0, so for that
     * source type only positions below this value are reported.
     */
    private var positionLimit: Int = 0
    /**
     * Adapter position of the page that is currently selected, or -1 (RecyclerView.NO_POSITION)
     * before any selection or after resetCurrentPosition.
     */
    private var selectedPosition: Int = -1
    /**
     * Start time in milliseconds of the page being timed, keyed by feed_id; trackViewTime adds one
     * only after accumulateViewTime has drained the previous one, so it holds at most one entry.
     */
    private val viewStartTimes: ArrayMap<String, Long> = ArrayMap()
    /**
     * Accumulated viewing time in milliseconds per feed_id; getViewTime removes the entry when it
     * reports it, so each span is counted once.
     */
    private val viewDurations: ArrayMap<String, Long> = ArrayMap()

    /**
     * Shared by all detail layouts through getDetailLayoutListener. Most handlers use the feed's
     * 1-based list index: for sourceType 2 the segment pair is a fixed area name plus that index,
     * otherwise the index with a suffix plus a position, e.g. the third feed gives "3_content" and
     * "0".
     */
    private val detailLayoutListener = object : ImageDetailLayout.DetailLayoutListener {

        // For sourceType 2 the pair is ("bottom", list position); otherwise the media index inside
        // the feed is used, e.g. feed 2 at media 0 gives ("2_collect", "1").
        override fun onMediaChanged(feedBean: FeedBean, currentPlayPos: Int) {
            val userLayoutPosition = indexOfFeed(feedBean)+1
            val channelName: String
            val position: String
            if (sourceType == 2) {
                channelName = "bottom"
                position = userLayoutPosition.toString()
            } else {
                channelName = "${userLayoutPosition}_collect"
                position = (currentPlayPos + 1).toString()
            }
            PageTracker.getInstance().setOutSegments(channelName, position)
            this@FeedDetailController.presenter?.addEvent24(feedBean)
        }

        // Tag selection records the same "middle" or "_content" segments as trends, avatar and
        // topic clicks, then forwards event 21.
        override fun onTagSelected(feedBean: FeedBean, tagBean: TagBean) {
            val userLayoutPosition = indexOfFeed(feedBean)+1
            val channelName: String
            val position: String
            if (sourceType == 2) {
                channelName = "middle"
                position = userLayoutPosition.toString()
            } else {
                channelName = "${userLayoutPosition}$DETAIL_SEGMENT_C_SUFFIX"
                position = "0"
            }
            PageTracker.getInstance().setOutSegments(channelName, position)
            this@FeedDetailController.presenter?.addEvent21(feedBean)
        }

        override fun onTrendsClick(feedBean: FeedBean) {
            val userLayoutPosition = indexOfFeed(feedBean)+1
            val channelName: String
            val position: String
            if (sourceType == 2) {
                channelName = "middle"
                position = userLayoutPosition.toString()
            } else {
                channelName = "${userLayoutPosition}$DETAIL_SEGMENT_C_SUFFIX"
                position = "0"
            }
            PageTracker.getInstance().setOutSegments(channelName, position)
            this@FeedDetailController.presenter?.addEvent23(feedBean)
        }

        // Share segments are also handed to BottomShareDialogFragment statically, so the share
        // dialog opened afterwards reports with them; fromHeader picks "top" over "bottom" for
        // sourceType 2.
        override fun onShareClick(feedBean: FeedBean, fromHeader: Boolean) {
            this@FeedDetailController.presenter?.addEvent11(feedBean)

            val userLayoutPosition = indexOfFeed(feedBean)+1
            val segC: String
            val segD: String
            if (sourceType == 2) {
                segC = if(fromHeader) "top" else "bottom"
                segD = userLayoutPosition.toString()
            } else {
                segC = "${userLayoutPosition}$DETAIL_SEGMENT_C_SUFFIX"
                segD = "0"
            }
            BottomShareDialogFragment.setSpmSegC(segC)
            BottomShareDialogFragment.setSpmSegD(segD)
            // media is dereferenced with !!, so a feed reaching this handler must have media;
            // media type 2 is reported as "1" and every other type as "0".
            FeedEventReporter.reportShareClickWithTarget(feedBean.feed_id, if (feedBean.media!!.type == 2) "1" else "0", feedBean, segC, segD)
        }

        // For sourceType 2 the area is "middle" when isLiked is true and "bottom" otherwise; the
        // other source types ignore isLiked for segments.
        override fun onDislikeChanged(feedBean: FeedBean, isLiked: Boolean) {
            val userLayoutPosition = indexOfFeed(feedBean)+1
            val channelName: String
            val position: String
            if (sourceType == 2) {
                channelName = if (isLiked) "middle" else "bottom"
                position = userLayoutPosition.toString()
            } else {
                channelName = "${userLayoutPosition}$DETAIL_SEGMENT_C_SUFFIX"
                position = "0"
            }
            // When the feed is already marked liked, isLiked false reports a cancel and true
            // reports a plain like click; when it is not liked, the like click is reported with
            // the flag true. The type-37 click report with detail info comes before the like
            // report in both branches.
            if (feedBean.is_liked == 1) {
                if (!isLiked) {
                    if (feedBean.detailInfo != null && feedBean.type == 37) {
                        ReportHelper.reportClickEvent(feedBean.report, if (!isLiked) "12006" else "12034", "10", "mt_feed_video", "4")
                    }
                    FeedEventReporter.reportLikeCancel(feedBean, channelName, position)
                } else {
                    FeedEventReporter.reportLikeClick(feedBean, if (isLiked) 1 else 0, false, channelName, position)
                }
            } else {
                if (feedBean.detailInfo != null && feedBean.type == 37) {
                    ReportHelper.reportClickEvent(feedBean.report, if (!isLiked) "12006" else "12034", "3", "mt_feed_video", "4")
                }
                FeedEventReporter.reportLikeClick(feedBean, if (isLiked) 1 else 0, true, channelName, position)
            }
            this@FeedDetailController.presenter?.addEvent10(feedBean)
        }

        override fun onLikeChanged(feedBean: FeedBean, isLiked: Boolean) {
            this@FeedDetailController.presenter?.addEvent18Or19(feedBean, isLiked)
        }

        // Sets segments from the comment position (position 0 gives "1"), reports the type-37
        // click, opens the comment panel at that comment and then forwards event 6.
        override fun onCommentClick(feedBean: FeedBean, position: Int) {
            val userLayoutPosition = indexOfFeed(feedBean) + 1
            if (sourceType == 2) {
                PageTracker.getInstance().setOutSegments("bottom", userLayoutPosition.toString())
            } else {
                val channelName = "${userLayoutPosition}$DETAIL_SEGMENT_COMMENT_SUFFIX"
                PageTracker.getInstance().setOutSegments(channelName, (position + 1).toString())
            }

            if (feedBean.detailInfo != null && feedBean.type == 37) {
                ReportHelper.reportClickEvent(feedBean.report, "12014", "3", "mt_feed_video", "4")
            }
            openComments(feedBean, position)
            this@FeedDetailController.presenter?.addEvent6(feedBean)
        }

        override fun onFeedExposed(feedBean: FeedBean) {
            this@FeedDetailController.presenter?.addEvent5(feedBean)
        }

        // For sourceType 2 a non-comment location with commentPosition at most -1 maps to "top",
        // everything else to "bottom".
        override fun onLocationOpened(feedBean: FeedBean, commentPosition: Int, isComment: Boolean) {
            val userLayoutPosition = indexOfFeed(feedBean)+1
            if (sourceType == 2) {
                val channelName = if (commentPosition <= -1 && !isComment) "top" else "bottom"
                PageTracker.getInstance().setOutSegments(channelName, userLayoutPosition.toString())
            } else {
                val channelName: String
                val position: Int
                // Three cases for other sources: a non-comment location inside a media list gives
                // "_collect" with commentPosition + 1, a plain non-comment location gives
                // "_content" with 0, and a comment gives "_comment" with commentPosition + 1; e.g.
                // comment 0 of feed 4 gives ("4_comment", "1").
                if (!isComment && commentPosition > -1) {
                    channelName = "${userLayoutPosition}_collect"
                    position = commentPosition + 1
                } else if (!isComment) {
                    channelName = "${userLayoutPosition}$DETAIL_SEGMENT_C_SUFFIX"
                    position = 0
                } else {
                    channelName = "${userLayoutPosition}$DETAIL_SEGMENT_COMMENT_SUFFIX"
                    position = commentPosition + 1
                }
                PageTracker.getInstance().setOutSegments(channelName, position.toString())
            }
            this@FeedDetailController.presenter?.addEvent12(feedBean)
        }

        override fun onDownloadClick(feedBean: FeedBean) {
            this@FeedDetailController.presenter?.addEvent8(feedBean)
        }

        // Runs the same-effect flow for one media item: throttles rapid taps, records segments,
        // then acts only after login, branching on the media's bt_type.
        override fun onMediaClick(feedBean: FeedBean, media: FeedMedia, activity: AppCompatActivity) {
            if (ClickThrottle.isRapidClick()) {
                return
            }
            val userLayoutPosition = indexOfFeed(feedBean) + 1
            val channelName: String
            val position: String
            if (sourceType == 2) {
                channelName = "middle"
                position = userLayoutPosition.toString()
            } else {
                channelName = "${userLayoutPosition}$DETAIL_SEGMENT_C_SUFFIX"
                position = "0"
            }
            PageTracker.getInstance().setOutSegments(channelName, position)
            FeedEventReporter.reportSameParagraphClick(channelName, feedBean.feed_id)

            // The activity is checked again here and inside the login callback because the login
            // step can finish after the activity has gone.
            if (activity.isDestroyed || activity.isFinishing) {
                return
            }
            ContinueActionAfterLoginHelper.getInstance().action(activity, object : ContinueActionAfterLoginHelper.LoginActionCallback() {
                override fun onLoggedIn() {
                    if (activity.isDestroyed || activity.isFinishing) {
                        return
                    }

                    // The publish state is reset and its type set before any branch, so every
                    // bt_type starts from a fresh PublishStore.
                    PublishStore.reset()
                    PublishStore.publishType = 9
                    if (media.bt_type == 1) {
                        ToastUtil.showResToast(R.string.meitu_community_same_effect_unuseable_toast)
                    } else if (media.bt_type == 2) {
                        TextDesignLauncher.startTextDesignForPicSameEffect(activity, feedBean.feed_id, media.media_id.toString())
                    } else if (media.bt_type == 3) {
                        // The picker helper keeps the media and feed ids statically, so the album
                        // screen opened next can read them.
                        PickerHelper.mCacheMediaId = media.media_id.toString()
                        PickerHelper.mCacheFeedId = feedBean.feed_id
                        CameraLauncher.openAlbumWithCallback(activity, 0, 12, false, 25, null)
                    } else if (media.bt_type == 4) {//魔法照片同款
                        // The magic-photo branch checks the network before clearing the cached
                        // photo and music, so a failed check leaves the previous caches in place.
                        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                            ToastUtil.showResToast(R.string.material_center_feedback_error_network)
                            return
                        }
                        MagicPhotoBean.sMagicPhotoBeanCache = null
                        MagicPhotoBean.sMusicItemEntity = null
                        // Host playback is released before the request; each later path that goes
                        // on (null result, null photo, no music, failure, music loaded) calls
                        // onPrepared to restore it.
                        listener.onReleased()

                        val materialAPI = PickerMaterialAPI()
                        materialAPI.getMediaEffects(media.media_id.toString(), feedBean.feed_id, object : BaseResponseCallback<PickerMagicPhotoInfo.ResultMediaBean>() {
                            override fun handleResponseSuccess(bean: PickerMagicPhotoInfo.ResultMediaBean?, fromCache: Boolean) {
                                super.handleResponseSuccess(bean, fromCache)

                                // The callback can arrive after the activity has died, so UI work
                                // is wrapped in runIfAlive; a finishing activity returns without
                                // calling onPrepared.
                                ActivityUtils.runIfAlive(activity) {
                                    if (bean == null) {
                                        listener.onPrepared()
                                        return@runIfAlive
                                    }

                                    if (ActivityUtils.isActivityFinishing(activity)) {
                                        return@runIfAlive
                                    }
                                    //缓存
                                    val magicPhotoBean = bean.get()
                                    if (magicPhotoBean == null) {
                                        listener.onPrepared()
                                        return@runIfAlive
                                    }

                                    // Cached statically so the album and editor screens opened
                                    // afterwards can read the effect.
                                    MagicPhotoBean.sMagicPhotoBeanCache = magicPhotoBean

                                    // A material redirect is built only when material_id is
                                    // positive; a zero or negative id skips it and continues with
                                    // the music step.
                                    if (magicPhotoBean.material_id > 0L) {
                                        val redirect = ModuleBridge.processRedirect(Uri.parse("meituxiuxiu://meihua/magicPhoto?type=0&id=" + magicPhotoBean.material_id
                                        ))
                                        RedirectMaterialControl.getInstance().redirect(redirect)
                                    }

                                    //下载音乐
                                    if (magicPhotoBean.music_id > 0L) {
                                        // With a music id the album is opened later by
                                        // onMusicLoaded once the track is resolved; without one it
                                        // is opened at once with the same arguments.
                                        PugLog.recordLevel1Format(TAG, "应用魔法照片同款效果，有音乐，musicID=${magicPhotoBean.music_id}")
                                        loadMagicPhotoMusic(magicPhotoBean)
                                    } else {
                                        PugLog.recordLevel1Format(TAG, "应用魔法照片同款效果，无音乐")
                                        listener.onPrepared()
                                        CameraLauncher.openAlbumWithCallback(activity, 0, 12, false, 26, null)
                                    }
                                }
                            }

                            // On failure the host is restored only if the activity is alive, but
                            // the network toast is shown either way.
                            override fun handleResponseFailure(response: ResponseBean) {
                                super.handleResponseFailure(response)
                                ActivityUtils.runIfAlive(activity) {
                                    listener.onPrepared()
                                }
                                ToastUtil.showResToast(R.string.material_center_feedback_error_network)
                            }

                        })
                    }
                }

                override fun onNotLoggedIn() {
                    AccountLoginHelper.loginWithDefaultTag(activity, 18)
                }
            })
        }

        // For sourceType 2 the segments use the list position, while the big-picture report still
        // receives position + 1 with "bottom"; a comment without media reports media id 0.
        override fun onCommentReply(feedBean: FeedBean, commentBean: CommentBean, position: Int) {
            val userLayoutPosition = indexOfFeed(feedBean) + 1
            val channelName: String
            if (sourceType == 2) {
                channelName = "bottom"
                PageTracker.getInstance().setOutSegments("bottom", userLayoutPosition.toString())
            } else {
                channelName = "${userLayoutPosition}$DETAIL_SEGMENT_COMMENT_SUFFIX"
                PageTracker.getInstance().setOutSegments(channelName, (position+1).toString())
            }

            val commentId = commentBean.comment_id
            val mediaId = commentBean.feedMedia?.media_id ?: 0L
            FeedEventReporter.reportBigPictureClick(feedBean, commentId, mediaId, channelName, (position+1).toString())
        }

        // Only reports when the feed's is_liked equals 1; the follow state becomes the 1 or 0 flag
        // of the report.
        override fun onFollowChanged(feedBean: FeedBean, isFollowed: Boolean) {
            val userLayoutPosition = indexOfFeed(feedBean) + 1
            val channelEvent: String
            val positionEvent: String
            if (sourceType == 2) {
                channelEvent = if(isFollowed) "middle" else "bottom"
                positionEvent = userLayoutPosition.toString()
            } else {
                channelEvent = "${userLayoutPosition}$DETAIL_SEGMENT_C_SUFFIX"
                positionEvent = "0"
            }

            if (feedBean.is_liked ==1){
                FeedEventReporter.reportLikeSuccess(feedBean, if (isFollowed) 1 else 0, channelEvent, positionEvent)
            }
        }

        // Avatar taps use the "top" area for sourceType 2 and then forward event 13.
        override fun onAvatarClick(feedBean: FeedBean) {
            val userLayoutPosition = indexOfFeed(feedBean) + 1
            val channelName: String
            val position: String
            if (sourceType == 2) {
                channelName = "top"
                position = userLayoutPosition.toString()
            } else {
                channelName = "${userLayoutPosition}$DETAIL_SEGMENT_C_SUFFIX"
                position = "0"
            }
            PageTracker.getInstance().setOutSegments(channelName, position)
            this@FeedDetailController.presenter?.addEvent13(feedBean)
        }

        override fun onFeedFollowed(feedBean: FeedBean) {
            this@FeedDetailController.presenter?.addEvent16(feedBean)
        }

        override fun onReportClick(feedBean: FeedBean) {

        }

        override fun onTopicClick(feedBean: FeedBean, topic: String) {
            this@FeedDetailController.presenter?.addEvent15(feedBean)
            val userLayoutPosition = indexOfFeed(feedBean) + 1
            val channelName: String
            val position: String
            if (sourceType == 2) {
                channelName = "middle"
                position = userLayoutPosition.toString()
            } else {
                channelName = "${userLayoutPosition}$DETAIL_SEGMENT_C_SUFFIX"
                position = "0"
            }
            PageTracker.getInstance().setOutSegments(channelName, position)

            // Drops the first and last characters of the topic before reporting and opening it,
            // e.g. a 7-character topic yields its middle 5.
            val topicStrip = topic.substring(1, topic.length - 1)
            // Event 15 and the segments are recorded before this check, so they are kept even
            // without a host activity.
            val act = hostActivity ?: return
            StatisticsTopicBean.statisticClickTopic(topicStrip, "", "10")
            FeedEventReporter.reportTopicClick(topicStrip, "", channelName, position)
            val intent = CommunityTopicsActivity.createTopicIntent(act, topicStrip)
            act.startActivity(intent)
        }

        override fun onLandmarkClick(feedBean: FeedBean) {
            presenter?.addEvent14(feedBean)
            // With sourceType 10 the host activity is finished instead of opening a landmark page,
            // after event 14 has been forwarded.
            if (sourceType == 10) {
                hostActivity?.finish()
                return
            }
            val userLayoutPosition = indexOfFeed(feedBean) + 1
            val channelName: String
            val position: String
            if (sourceType == 2) {
                channelName = "top"
                position = userLayoutPosition.toString()
            } else {
                channelName = "${userLayoutPosition}$DETAIL_SEGMENT_C_SUFFIX"
                position = "0"
            }
            PageTracker.getInstance().setOutSegments(channelName, position)
            val act = hostActivity ?: return
            val landmarkBean = feedBean.landmark
            val intent = CommunityLandmarkActivity.createIntentFromBean(act, landmarkBean)
            act.startActivity(intent)
        }

        // When a page attaches while a different view is snapped, the list scrolls by the snap
        // distance of the new layout so it becomes the snapped page.
        override fun onLayoutAttached(detailLayout: ImageDetailLayout) {
            val layoutManager = recyclerView.layoutManager ?: return
            // Scroll detailLayout into the snapped position when another view is snapped.
            val targetSnapView = if (detailSnapHelper != null) detailSnapHelper!!.findSnapView(layoutManager) else null
            if (targetSnapView != null && detailLayout !== targetSnapView) {
                val snapDistance = if (detailSnapHelper != null) detailSnapHelper!!.calculateDistanceToFinalSnap(layoutManager, detailLayout) else null
                if (snapDistance != null) {
                    recyclerView.smoothScrollBy(snapDistance[0], snapDistance[1])
                }
            }
        }

        // Only sets segments; the comment flag picks "bottom" over "middle" for sourceType 2 and
        // "_comment" over "_content" otherwise.
        override fun onTextLinkClick(feedBean: FeedBean, linkSpan: LinkSpan, clickedText: String, isComment: Boolean) {
            val userLayoutPosition = indexOfFeed(feedBean) + 1
            val channelName: String
            val position: String
            if (sourceType == 2) {
                channelName = if(isComment) "bottom" else "middle"
                position = userLayoutPosition.toString()
            } else {
                channelName = "${userLayoutPosition}${if (isComment) DETAIL_SEGMENT_COMMENT_SUFFIX else DETAIL_SEGMENT_C_SUFFIX}"
                position = "0"
            }
            PageTracker.getInstance().setOutSegments(channelName, position)
        }

        // The display mode handed to layouts and to the comment fragment is the source type value
        // itself.
        override val displayMode: Int
            get() = sourceType // use source type as display mode

        // Reports a big-picture click for the media at curShowMediaPos before any check, then
        // returns true without forwarding event 1 when isHostBusy is true.
        override fun isFeedEditable(feedBean: FeedBean): Boolean {
            val userLayoutPosition = indexOfFeed(feedBean) + 1
            val channelName: String
            val position: String
            if (sourceType == 2) {
                channelName = "middle"
                position = userLayoutPosition.toString()
            } else {
                channelName = "${userLayoutPosition}$DETAIL_SEGMENT_C_SUFFIX"
                position = "0"
            }
            val mediaId = feedBean.medias[feedBean.curShowMediaPos].media_id
            FeedEventReporter.reportBigPictureClick(feedBean, null, mediaId, channelName, position)
            PageTracker.getInstance().setOutSegments(channelName, position)

            if (this@FeedDetailController.isHostBusy()) {
                return true
            }
            this@FeedDetailController.presenter?.addEvent1(feedBean)
            return false
        }

        // True only for sourceType 1 and only for the first feed in the data list.
        override fun isFavorite(feedBean: FeedBean): Boolean {
            return sourceType == 1 && indexOfFeed(feedBean) == 0
        }

        // Forwards event 22 and reports the collect click; the request itself goes through
        // onFavoritesSelected.
        override fun onFavoriteAction(feedBean: FeedBean) {
            this@FeedDetailController.presenter?.addEvent22(feedBean)

            val userLayoutPosition = indexOfFeed(feedBean) + 1
            val channelEvent: String
            val positionEvent: String
            if (sourceType == 2) {
                channelEvent = "bottom"
                positionEvent = userLayoutPosition.toString()
            } else {
                channelEvent = "${userLayoutPosition}$DETAIL_SEGMENT_C_SUFFIX"
                positionEvent = "0"
            }

            FeedEventReporter.reportCollectClick(feedBean, channelEvent, positionEvent)
            PageTracker.getInstance().setOutSegments(channelEvent, positionEvent)
        }

        // The like animation controller is created lazily on the first touch that has a host
        // activity and reused afterwards.
        override fun onTouchMedia(event: MotionEvent, position: Int, parentView: FrameLayout) {
            val activity = hostActivity
            if (touchHandler == null && activity != null) {
                touchHandler = LikeAnimationController(activity)
            }
            touchHandler?.showLikeAnimation(event, position, parentView)
        }

        // Records the layout so the result popup has an anchor, then starts the request, which is
        // ignored while another is running.
        override fun onFavoritesSelected(imageDetailLayout: ImageDetailLayout, favorites: FavoritesBean?, feedBean: FeedBean) {
            currentLayout = imageDetailLayout
            requestFavorites(favorites, feedBean)
        }

        override fun onDoubleTap2(feedBean: FeedBean) {
            this@FeedDetailController.presenter?.addEvent20(feedBean)
        }

        override fun onFeedTapped(feedBean: FeedBean) {
            this@FeedDetailController.presenter?.addEvent17(feedBean)
        }

        // Returns early when the host disallows playback or no page is current.
        override fun onFeedDetailAction(feedBean: FeedBean) {
            if (!listener.canPlay()) {
                return
            }
            val position = currentPosition
            if (position < 0) {
                return
            }
            getFeedAtPosition(position) == feedBean
        }

        override fun onUrlClick(feedBean: FeedBean, comment: String) {
            this@FeedDetailController.isHostBusy()
        }

    }

    private val favoritesRequester = FavoritesApi()
    /**
     * Both callbacks clear the busy flag first, so a new request may start before the UI work
     * below runs.
     */
    private val favoritesCallback: BaseResponseCallback<FavoritesBean> = object : BaseResponseCallback<FavoritesBean>() {
        override fun handleResponseFailure(response: ResponseBean) {
            super.handleResponseFailure(response)
            favoriteRequesting = false
        }

        override fun handleResponseSuccess(bean: FavoritesBean?, fromCache: Boolean) {
            super.handleResponseSuccess(bean, fromCache)
            // The feed and board are read before the hop to the UI thread, so a request started
            // meanwhile cannot change what this response updates.
            val requestedFeed = currentFeed
            val requestedFavorites = favorites
            favoriteRequesting = false
            val activity = hostActivity ?: return
            activity.runOnUiThread {
                if (bean != null) { // 收藏成功
                    if (requestedFeed != null) {
                        val media = requestedFeed.media
                        if (media != null) {
                            val thumbs = ArrayList<String>()
                            // Media type 2 contributes its thumb to the preview list and any other
                            // type its url; a feed without media leaves the response's thumbs as
                            // they are.
                            if (media.type == 2) {
                                thumbs.add(media.thumb)
                            } else {
                                thumbs.add(media.url)
                            }
                            bean.thumbs = thumbs
                        }
                    }
                    FeedEventReporter.reportCollectSuccess(requestedFeed, bean.id.toString())
                    // The popup appears only when the activity is alive and a layout was recorded;
                    // the success report and the FeedEvent are sent either way.
                    if (!activity.isFinishing && !activity.isDestroyed && currentLayout != null) {
                        FavoritesResultTipsPopWindow(activity, bean, R.string.meitu_community_favorites_already_text)
                                .showAtBottom(currentLayout!!)
                    }
                    val feed = requestedFeed
                    if (feed != null) {
                        feed.is_favorites = 1
                        val feedEvent = FeedEvent(7)
                        feedEvent.favoritesId = bean.id
                        feedEvent.feedBean = feed
                        feedEvent.feedId = feed.feed_id
                        // Counted as already in favorites when a board was chosen and its
                        // feedCount did not change, e.g. 5 before and 5 in the response.
                        feedEvent.isAlreadyFavorites = requestedFavorites != null && bean.feedCount == requestedFavorites.feedCount
                        EventDispatcher.getInstance().post(feedEvent)
                    }
                }
            }
        }
    }

    /**
     * Maps the adapter position through the host, so headers or offsets are handled there; an
     * index outside dataList is caught and gives null.
     */
    private fun getFeedAtPosition(position: Int): FeedBean? {
        val dataPosition = listener.mapPosition(position)
        val adapter = feedAdapter ?: return null

        return try {
            adapter.dataList[dataPosition]
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns NO_POSITION (-1) when there is no adapter or the feed is absent, so callers
     * computing index + 1 get 0 in that case.
     */
    private fun indexOfFeed(bean: FeedBean): Int {
        val adapter = feedAdapter ?: return RecyclerView.NO_POSITION
        return adapter.dataList.indexOf(bean)
    }

    /**
     * Reports a feed as viewed with its adapter position, used by onStatFlush for the current
     * page.
     */
    private fun notifyFeedSelected(bean: FeedBean, position: Int) {
        presenter?.onItemViewed(bean, position)
    }

    /**
     * Releases the media of the page at that position; a page that has scrolled out of the list
     * has no holder and is skipped.
     */
    private fun pauseLayoutAt(position: Int) {
        val layout = getLayoutAt(position) ?: return
        layout.releaseMedia()
    }

    /**
     * While a request is in flight, later taps are dropped; a null board adds the feed without a
     * board id and keeps the previous favorites value.
     */
    private fun requestFavorites(bean: FavoritesBean?, feedBean: FeedBean) {
        if (favoriteRequesting) {// 防抖
            return
        }
        favoriteRequesting = true
        currentFeed = feedBean
        if (bean == null) {// 没有选择默认面板
            favoritesRequester.addFeed(null, feedBean.feed_id, favoritesCallback)
        } else {// 选择面板
            favorites = bean
            favoritesRequester.addFeed(bean.id.toString(), feedBean.feed_id, favoritesCallback)
        }
    }

    /**
     * Observer of the music selection status; null events, such as the reset in
     * loadMagicPhotoMusic, are ignored, and the flag keeps the album from opening twice.
     */
    private fun onMusicLoaded(flag: BooleanArray, bean: MagicPhotoBean, event: MusicSelectViewModel.MusicStatusEvent?) {
        if (event == null) {
            return
        }
        if (flag[0]) {// 防抖
            return
        }
        val musicEntity = event.entity
        if (musicEntity != null) {
            PugLog.recordLevel1Format("magicphoto", "downloadSameEffectMusic: musicItemEntity=$musicEntity")
            musicEntity.musicVolume = 50
            // The start time is multiplied by 1000 and the volume set to 50 before the entity is
            // cached, e.g. 3 becomes 3000.
            musicEntity.startTime = bean.music_start_time.toLong() * 1000
            MagicPhotoBean.sMusicItemEntity = musicEntity
        } else {
            PugLog.recordLevel1Format("magicphoto", "downloadSameEffectMusic: musicItemEntity = null")
        }
        listener.onPrepared()
        CameraLauncher.openAlbumWithCallback(hostActivity, 0, 12, false, 26, null)
        // The flag is set after opening, so any later status event for this bean returns early.
        flag[0] = true
    }

    /**
     * 加载魔法照片音乐
     */
    private fun loadMagicPhotoMusic(bean: MagicPhotoBean) {
        // A one-element array serves as a mutable flag shared with the observer lambda across
        // status events.
        val flag = booleanArrayOf(false)
        // Requires a host activity: the ViewModel and the LiveData observer are both scoped to it.
        val act = hostActivity!!
        val musicSelectViewModel = ViewModelProviders.of(act).get(MusicSelectViewModel::class.java)
        // 先重置
        musicSelectViewModel.statusLiveData.value = null
        // 开始观察音乐
        musicSelectViewModel.statusLiveData.observe(act, Observer { event -> onMusicLoaded(flag, bean, event) })
        // 加载数据
        musicSelectViewModel.selectMusic(bean.music_id)
    }

    /**
     * Returns null when there is no layout manager or no snap helper yet.
     */
    private fun findSnapView(layoutManager: RecyclerView.LayoutManager?): View? {
        if (layoutManager == null) return null
        return detailSnapHelper?.findSnapView(layoutManager)
    }

    /**
     * A focused position from the keyboard helper wins; otherwise the snapped child's adapter
     * position is used, or NO_POSITION when nothing is snapped.
     */
    val currentPosition: Int
        get() {
            val listHost = listHost
            if (listHost != null && listHost.getFocusedPosition() >= 0) {
                return listHost.getFocusedPosition()
            }
            val snapView = findSnapView(recyclerView.layoutManager)
            val position = snapView?.let { recyclerView.getChildAdapterPosition(snapView) } ?: RecyclerView.NO_POSITION
            // A snapped load-more footer counts as the feed before it, e.g. a footer at adapter
            // position 10 gives 9.
            return if (snapView != null && snapView is LoadMoreLayout) {
                position - 1
            } else position
        }

    /**
     * Returns the detail layout of the three shown holder types; other holders or positions
     * without a bound holder give null.
     */
    fun getLayoutAt(position: Int): ImageDetailLayout? {
        val holder = recyclerView.findViewHolderForAdapterPosition(position) ?: return null
        if (holder is VideoViewHolder) {
            return holder.imageDetailLayout
        } else if (holder is ImageViewHolder) {
            return holder.imageDetailLayout
        } else if (holder is MultiImageViewHolder) {
            return holder.imageDetailLayout
        }
        return null
    }

    fun getDetailLayoutListener(): ImageDetailLayout.DetailLayoutListener {
        return detailLayoutListener
    }

    /**
     * Must run after setVideoMode, which picks the pager type; calling it again replaces the
     * stored helper.
     */
    fun attachSnapHelper() {
        detailSnapHelper = if (videoMode) VideoPagerSnapHelper(true) else DetailPagerSnapHelper(false)
        detailSnapHelper!!.attachToRecyclerView(recyclerView)
        detailSnapHelper!!.setDetailPageSelected(object : OnDetailPageSelected {
            override fun onPageSelected(position: Int) {
                // Every snap marks the presenter playing and notifies the host, while the page
                // itself is selected only when resumed and allowed to play.
                this@FeedDetailController.setPresenterPlaying(true)
                listener.onSelected(position)
                if (this@FeedDetailController.isResumed() && listener.canPlay()) {
                    this@FeedDetailController.onPageSelected2(position)
                }
            }
        })
    }

    /**
     * The presenter is created once; repeated calls hand the existing instance back only for
     * sourceType 1 and 2. The adapter's current feed, when present, becomes the top feed.
     */
    fun initPresenter() {
        if (presenter == null) {
            presenter = FeedStreamStat(sourceType, this)
        } else if (sourceType == 2 || sourceType == 1) {
            presenter?.takeOverInstance()
        }
        val adapter = feedAdapter
        if (adapter?.getCurrentFeed() != null) {
            presenter?.setTopFeed(adapter.getCurrentFeed()!!)
        }
    }

    fun isResumed(): Boolean {
        return resumed
    }

    /**
     * Leaving a different valid page releases its media and reports it as viewed before the new
     * page is timed and resumed.
     */
    fun selectPosition(position: Int) {
        if (selectedPosition >= 0 && selectedPosition != position) {
            pauseLayoutAt(selectedPosition)
            if (selectedPosition >= 0) {
                val feed = getFeedAtPosition(selectedPosition)
                // With sourceType 12 only positions below positionLimit are reported; all other
                // sources always report.
                if (sourceType != 12 || selectedPosition < positionLimit) {
                    presenter?.onItemViewed(feed, selectedPosition)
                }
            }
        }
        // For sourceType 2 the timer starts only once the adapter has refreshed; other sources
        // start it on every selection.
        if (sourceType != 2 || (feedAdapter != null && feedAdapter.isRefreshed)) {
            presenter?.startTimer()
        }
        // Timing runs before selectedPosition is updated, so the previous page's span is closed
        // first.
        trackViewTime(position)
        selectedPosition = position
        // The new position is stored even when its holder is not bound, in which case no guide is
        // shown and no media resumed.
        val layout = getLayoutAt(position) ?: return
        DetailGuideManager.instance.showGuide(layout)
        layout.resumeMedia()
    }

    fun pausePresenter() {
        presenter?.release()
    }

    fun markPaused() {
        resumed = false
    }

    /**
     * Marks the controller resumed and binds the presenter unless gated is set and the host
     * disallows playback.
     */
    fun markResumed() {
        resumed = true
        val presenter = presenter
        if (presenter != null && (!gated || listener.canPlay())) {
            presenter.bindInstance()
        }
    }

    /**
     * Ignores NO_POSITION and empty data; the focused position is cleared so currentPosition falls
     * back to the snapped page.
     */
    fun onPageSelected2(position: Int) {
        if (paused) {
            return
        }
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        val adapter = feedAdapter
        if (adapter == null || adapter.dataList.isEmpty()) {
            return
        }
        listHost?.resetFocusedPosition()
        this.selectPosition(position)
    }

    /**
     * Does nothing while a presenter exists but is not started. The pending span is always closed
     * first, then a new one starts only for a valid position whose feed has media type 1.
     */
    fun trackViewTime(position: Int) {
        if (presenter != null && !presenter!!.isStarted) {
            return
        }
        this.accumulateViewTime()
        if (gated && !listener.canPlay()) {
            return
        }
        if (position < 0) {
            return
        }
        val bean = getFeedAtPosition(position) ?: return
        if (bean.media?.type == 1) {
            viewStartTimes[bean.feed_id] = System.currentTimeMillis()
        }
    }

    /**
     * Removes the feed from the presenter's records, used by onStatFlush when the data list is
     * empty.
     */
    fun notifyFeedChanged(bean: FeedBean) {
        presenter?.removeFeed(bean)
    }

    fun stopPresenter() {
        presenter?.release()
    }

    /**
     * After this the next selectPosition treats the page as a first selection and reports nothing
     * for a previous page.
     */
    fun resetCurrentPosition() {
        selectedPosition = RecyclerView.NO_POSITION
    }

    fun setVideoMode(videoMode: Boolean) {
        this.videoMode = videoMode
    }

    fun notifyPlayTime(videoTime: Long) {
        presenter?.setCollectId(videoTime)
    }

    fun setPresenterPlaying(playing: Boolean) {
        presenter?.setSkipNext(playing)
    }

    fun notifyDuration(duration: Long) {
        presenter?.setLandmarkId(duration)
    }

    fun notifySimilarFeed(similarFeedId: String) {
        presenter?.setSimilarFeedId(similarFeedId)
    }

    fun notifyTabChanged(tabId: String) {
        presenter?.setTabId(tabId)
    }

    fun notifyTagSelected(tagName: String) {
        presenter?.setTagName(tagName)
    }

    fun notifyTopicSelected(topicName: String) {
        presenter?.setTopicName(topicName)
    }

    /**
     * Called by FeedStreamStat when it flushes; with empty data the displayed layout's feed is
     * removed from its records.
     */
    override fun onStatFlush() {
        val adapter = this.feedAdapter
        val data = adapter?.dataList
        val currentPosition = currentPosition
        if (data == null || data.isEmpty()) {
            // Handle empty data case
            if (currentPosition >= 0) {
                val layout = getLayoutAt(currentPosition)
                if (layout != null) {
                    val feedBean = layout.feedBean ?: return
                    notifyFeedChanged(feedBean)
                }
            }
            return
        }
        if (currentPosition == RecyclerView.NO_POSITION) {
            return
        }
        // With data present the current page is reported as viewed and its player stopped.
        val layout = getLayoutAt(currentPosition)
        if (layout != null) {
            layout.feedBean?.let { notifyFeedSelected(it, currentPosition) }
            layout.stopPlayer()
        }
    }

    /**
     * Opens comments without a source page or origin, locating the given comment when the index is
     * in range.
     */
    fun openComments(feedBean: FeedBean?, commentPosition: Int) {
        showCommentFragment(feedBean, null, null, commentPosition)
    }

    /**
     * Media type 1 returns closed viewing time in seconds with two decimals, e.g. 12345 ms gives
     * 1234 then 12.34; media type 2 returns the player's cached progress and other types 0.
     */
    override fun getViewTime(bean: FeedBean): Float {
        if (bean.media?.type == 1) {
            accumulateViewTime()
            val durationMs = viewDurations.remove(bean.feed_id)
            return if (durationMs != null) (durationMs / 10).toFloat() / 100f else 0f
        } else if (bean.media?.type == 2) {
            return VideoPlayerLayoutNew.getCachedProgress(bean.feed_id)
        }
        return 0f
    }

    /**
     * A null feed shows the network error toast and opens nothing; the keyboard is hidden and
     * layouts paused before the host is checked.
     */
    fun showCommentFragment(feedBean: FeedBean?, sourcePage: String?, comeFrom: String?, commentPosition: Int) {
        if (feedBean == null) {
            ToastUtil.showResToast(R.string.feedback_error_network)
            return
        }
        if (listHost != null) {
            listHost.cancelHideKeyboard()
            listHost.setLayoutPaused(true)
            listHost.hideKeyboard()
        }
        if (hostActivity == null) {
            return
        }
        // Any earlier comment fragment is removed first so only one is ever added under the
        // "CommentFragment" tag.
        val commentFragment: Fragment? = hostActivity.supportFragmentManager?.findFragmentByTag("CommentFragment")
        if (commentFragment != null) {
            hostActivity.supportFragmentManager.beginTransaction().remove(commentFragment).commitAllowingStateLoss()
        }
        val bean = feedBean
        val displayMode = detailLayoutListener.displayMode
        val fav = detailLayoutListener.isFavorite(bean)
        val fragment = FeedCommentFragment.newInstance(bean, sourcePage, comeFrom, displayMode, fav, videoMode)
        // A pending comment is set only for an index inside the feed's comment list, so negative
        // or out-of-range positions open the panel at its default spot.
        if (commentPosition >= 0 && bean.comments != null && commentPosition < bean.comments.size) {
            fragment.setPendingComment(bean.comments[commentPosition])
            fragment.setNeedLocateComment(false)
        }
        // On close, page tracking restarts for the host and layouts are unpaused, reversing the
        // stop below and the pause above.
        fragment.setCommentCloseListener(object : FeedCommentFragment.CommentCloseListener {
            override fun onCommentClosed() {
                val act = hostActivity
                if (act is ImageDetailActivity) {
                    PageTracker.getInstance().startPageTrack(act, 2, act.getTeemoPageName(), act.getFeedPageName(), ArrayList())
                } else {
                    PageTracker.getInstance().startPageTrack(hostActivity, 2, "world_followpage", "world_followpage", ArrayList())
                }
                listHost?.setLayoutPaused(false)
            }
        })
        val act = hostActivity
        if (act is ImageDetailActivity) {
            PageTracker.getInstance().stopPageTrack(act, act.getTeemoPageName(), ArrayList())
        } else {
            PageTracker.getInstance().stopPageTrack(hostActivity, "world_followpage", ArrayList())
        }
        // commitAllowingStateLoss lets the add go through after the activity has saved its state,
        // at the cost of that transaction not being restored.
        hostActivity.supportFragmentManager.beginTransaction()
                .add(R.id.comment_container, fragment, "CommentFragment")
                .commitAllowingStateLoss()
    }

    /**
     * Returns whatever hideKeyboard reports, and false when there is no keyboard helper.
     */
    fun isHostBusy(): Boolean {
        return listHost?.hideKeyboard() ?: false
    }

    /**
     * Closes the pending span: the elapsed time since its start is added to any total stored for
     * that feed, e.g. a stored 2000 ms plus 1500 ms now gives 3500.
     */
    fun accumulateViewTime() {
        if (presenter != null && !presenter!!.isStarted) {
            return
        }
        if (viewStartTimes.isEmpty()) return
        val feedId = viewStartTimes.keyAt(0)
        val startTime = viewStartTimes.remove(feedId) ?: return
        val viewDuration = viewDurations[feedId]
        val duration = if (viewDuration == null) (System.currentTimeMillis() - startTime) else (viewDuration + (System.currentTimeMillis() - startTime))
        viewDurations[feedId] = duration
    }

    companion object {

        /**
         * Suffixes appended to the 1-based list index to form segment names, e.g. index 2 gives
         * "2_content" or "2_comment".
         */
        private const val DETAIL_SEGMENT_C_SUFFIX = "_content"
        private const val DETAIL_SEGMENT_COMMENT_SUFFIX = "_comment"
    }

}
