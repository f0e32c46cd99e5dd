/*
 * A full-screen text editor for writing a post caption over a preview of the saved image or video,
 * opened through startPublishActivity with its settings passed as intent extras. onCreate reads
 * those extras, fills the preview, the editor and the post button, and slides the editor in from
 * the caller's position. The text is handed back through EventBus as a PublishText: marked true by
 * onPostClick, or false when the screen is left without posting. Before leaving, syncTopicName
 * matches "#name#" tokens in the text against topics and writes the result into the shared
 * PublishStore.beautyTeam.
 */
package com.renvozo.mtcommunity.publish

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.DrawableRes
import app.bitmap.BitmapUtil
import app.bridge.ModuleBridge
import app.file.FileUtils
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.library.uxkit.util.codingUtil.TextLengthUtil
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.BeautyTeamPublishBean
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.pug.core.PugLog
import frame.GlideRequestsFactory
import notch.ActivityCallbacks
import org.greenrobot.eventbus.EventBus
import toast.ToastUtil
import display.DensityUtils
import community2.TopicStatusStore
import java.io.File

class SaveAndSharePublishActivity : CommunityBaseActivity(), ActivityCallbacks {

    /**
     * Set in onCreate; used to hide the keyboard on back and to show it in requestEditFocus.
     */
    private var inputMethodManager: InputMethodManager? = null

    private var contentEditText: EditText? = null

    private var postTextView: TextView? = null

    /**
     * Path from the "publish_image" extra; when empty, the preview image is left untouched.
     */
    private var publishImagePath: String? = null

    private var postLayout: View? = null

    /**
     * Set true by onPostClick just before it calls onBackPressed, so that path skips the 201
     * result and the false PublishText event.
     */
    private var isPosted = false

    private var isVideoSource = false

    /**
     * Only topics picked with allow_retouch == 1 are kept here; syncTopicName searches them before
     * TopicStatusStore.topicList. Picking the same topic again adds a second entry.
     */
    private var selectedTopics: ArrayList<TopicBean> = ArrayList()

    override fun finish() {
        super.finish()
        // Replaces the default exit with a fade-out, whichever path closes the screen.
        overridePendingTransition(0, R.anim.fade_out)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Topic picker result; 3 is also passed to PublishTextWatcher's base class.
            3 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val topic =
                        data.getSerializableExtra("key_result_topic")
                    // An extra that is missing or not a TopicBean is treated as null, so no text
                    // is inserted and nothing is stored.
                    val topicBean: TopicBean? = if (topic is TopicBean) {
                        topic
                    } else {
                        null
                    }
                    if (!TextUtils.isEmpty(topicBean?.topic_name)) {
                        // Only the name and a closing "# " are inserted at the cursor; if a "#"
                        // already sits before the cursor, typing "#" then picking "Makeup" gives
                        // "#Makeup# ", the form syncTopicName looks for.
                        val topic_text = topicBean?.topic_name + "# "
                        contentEditText?.editableText?.insert(
                            contentEditText?.selectionStart ?: 0,
                            topic_text
                        )
                    }
                    if (topicBean != null && topicBean.allow_retouch == 1) {
                        selectedTopics.add(topicBean)
                    }
                }
            }
            // Friend picker result; 4098 is also passed to PublishTextWatcher's base class.
            4098 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val user = data.getParcelableExtra<UserBean>("RESULT_SELECT_FRIEND")
                    if (user != null && !TextUtils.isEmpty(user.screen_name)) {
                        // Inserts the friend's screen_name plus a space at the cursor; an empty
                        // name inserts nothing.
                        contentEditText?.editableText?.insert(
                            contentEditText?.selectionStart ?: 0,
                            user.screen_name + " "
                        )
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        if(inputMethodManager != null) {
            inputMethodManager?.hideSoftInputFromWindow(contentEditText?.windowToken, 0)
        }
        // Leaving without posting sets result code 201 and posts the current text with false.
        if (!isPosted) {
            setResult(201)
            EventBus.getDefault().post(PublishText(contentEditText?.editableText.toString(), false))
        }
        // Runs on every exit, so after a post the topic match is computed a second time on the
        // same text.
        syncTopicName(contentEditText?.editableText.toString())
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_and_share_publish_top)
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        publishImagePath = intent.getStringExtra("publish_image");
        isVideoSource = intent.getBooleanExtra("source_type", false)
        // TextUtils.isEmpty treats a null path as empty, so a missing extra skips the whole
        // preview setup.
        if (!TextUtils.isEmpty(publishImagePath)) {
            val imageView = findViewById<ImageView>(R.id.saved_photo_publish_preview)
            val margin = DensityUtils.dp2px(8.0f)
            val params = imageView.layoutParams as ViewGroup.MarginLayoutParams
            params.leftMargin = margin
            imageView.layoutParams = params
            if(isVideoSource) {
                // For video, the frame at time 0 is shown only if BitmapUtil.isValid accepts it;
                // the video flag is shown either way.
                val bm = ModuleBridge.getFrameAtTime(publishImagePath, 0)
                if(BitmapUtil.isValid(bm)) {
                    imageView.setImageBitmap(bm)
                }
                findViewById<View>(R.id.saveShareVideoFlag).visibility = View.VISIBLE
            } else {
                // Images load from the file without the memory cache, sized to 150 dp,
                // center-cropped, with 4 dp rounded corners.
                GlideRequestsFactory.with(this).load(File(publishImagePath)).skipMemoryCache(true)
                    .override(
                        DensityUtils.dp2px(
                            150.0f
                        )
                    ).transform(
                    CenterCrop(), RoundedCorners(
                        DensityUtils.dp2px(
                            4.0f
                        )
                    )
                ).into(imageView)
            }
        }
        val openAlbum = intent.getBooleanExtra("post_to_private_album", false)
        if (openAlbum) {
            val imageView = findViewById<ImageView>(R.id.saveSharePostBtnIv)
            imageView.visibility = View.VISIBLE
        }
        postTextView = findViewById(R.id.community_save_share_publish_post_tv)
        postLayout = findViewById(R.id.community_save_share_publish_post_ll)
        // Starts with the enabled background; PublishTextWatcher switches it as the length
        // changes.
        postLayout?.setBackgroundResource(getBackgroundRes(true))
        postLayout?.setOnClickListener(this::onPostClick)
        val countView =
            findViewById<TextView>(R.id.save_share_publish_count_tv)
        contentEditText =
            findViewById<EditText>(R.id.community_save_share_post_publish_content_et)
        // The watcher is attached before setText, so the prefilled text also goes through it.
        val textWatcher = PublishTextWatcher(countView, this, contentEditText!!)
        contentEditText?.addTextChangedListener(textWatcher)
        val contentHint = intent.getStringExtra("publish_content")
        contentEditText?.setText(contentHint)
        try {
            // Puts the cursor after the prefilled text; any exception from setSelection is logged
            // instead of crashing onCreate.
            contentEditText?.setSelection(contentEditText?.text?.length ?: 0)
        } catch (e: Exception) {
            PugLog.recordThrowable("SaveAndSharePublishActivity", e)
        }
        val contentButton = intent.getStringExtra("publish_content_hint")
        contentEditText?.hint = contentButton

        val contentHintText = intent.getStringExtra("publish_button_content")
        postTextView?.text = contentHintText
        val publishDescScrollView =
            findViewById<ScrollView>(R.id.community_save_share_publish_scrollView)
        // Asks to scroll to the bottom; ScrollView clamps the value to its real scroll range.
        publishDescScrollView.scrollTo(0, Int.MAX_VALUE)
        val margin = DensityUtils.dp2px(8.0f)
        val params = publishDescScrollView.layoutParams as ViewGroup.MarginLayoutParams
        params.rightMargin = margin
        publishDescScrollView.layoutParams = params
        publishDescScrollView.setBackgroundResource(R.drawable.community_save_share_top_text_bg_exper1)
        // A tap on the layer outside the editor closes the screen the same way as back.
        findViewById<View>(R.id.community_save_share_publish_layer).setOnClickListener(
            this::onCloseClick
        )
        val toppointY = intent.getIntExtra("edit_content_top", 0)
        val defaultBarHeight = getDefaultBarHeight()
        // If the caller's top is below the default bar height, the editor starts shifted down and
        // animates up. Example: toppointY 300 px, bar 174 px (58 dp at 3x) gives a 126 px start
        // offset that animates to 0.
        if(toppointY > defaultBarHeight) {
            val parentTop = toppointY - defaultBarHeight
            val contentLayout = findViewById<View>(R.id.edit_content_cl)
            contentLayout.translationY = parentTop.toFloat()
            contentLayout.animate().translationY(0f).start()
        }
    }

    override fun onResume() {
        super.onResume()
        // Focus and the keyboard are requested 100 ms after each resume, posted through the
        // EditText.
        contentEditText?.postDelayed({
            requestEditFocus()
        }, 100)
    }

    private fun onPostClick(v: View) {
        // Topics are synced before the storage check, so PublishStore is updated even when the
        // post is refused.
        syncTopicName(contentEditText?.editableText.toString())
        if(!FileUtils.isExternalStorageAvailable()) {
            ToastUtil.showResToast(R.string.storage_no_enough)
            return
        }
        val length =  TextLengthUtil.getTextLength(
            contentEditText?.editableText.toString(), true
        )
        // The confirm event is reported before the length check, so an over-long attempt is
        // reported too. The second argument is whether the text length is above zero.
        reportPublishEvent(true, length > 0);
        // Over 300 the screen stays open with a toast that shows the 300 limit; the text is kept.
        if (length > 300) {
            ToastUtil.showShortToast(
                getString(
                    R.string.meitu_community_publish_tip_text_count_reach_max,
                    300
                )
            )
        } else {
            EventBus.getDefault().post(PublishText(contentEditText?.editableText.toString(), true))
            isPosted = true
            // With isPosted already true, onBackPressed only hides the keyboard, syncs topics
            // again and finishes.
            onBackPressed()
            // Disabling the post layout afterwards stops further clicks on it while the screen
            // closes.
            postLayout?.isEnabled = false
        }
    }

    private fun onCloseClick(v: View) {
        onBackPressed()
    }

    private fun requestEditFocus() {
        contentEditText?.requestFocus()
        inputMethodManager?.showSoftInput(contentEditText, 0)
    }

    /**
     * Connects the base watcher, built with the EditText and the two request codes also used in
     * onActivityResult, to this screen's counter and post button.
     */
    private class PublishTextWatcher(
        countView: TextView,
        activity: SaveAndSharePublishActivity,
        text: EditText
    ) : PublishDescWatcher(
        text,
        3,
        4098
    ) {
        private val countView: TextView
        private val activity: SaveAndSharePublishActivity?
        init {
            this.countView = countView
            this.activity = activity
        }
        /**
         * Shows the counter text as given; a negative leftCount switches the post button to the
         * disabled background, zero or more to the enabled one.
         */
        override fun showWordCount(availableString: String, leftCount: Int) {
            countView.text = availableString
            if (leftCount < 0) {
                activity?.postLayout?.setBackgroundResource(getBackgroundRes(false))
            } else {
                activity?.postLayout?.setBackgroundResource(getBackgroundRes(true))
            }
        }
    }

    /**
     * 找出输入文本中的话题名称，与选择的话题列表进行匹配，同步美容话题的名称
     */
    private fun syncTopicName(content: String) {

        // The first selected topic whose "#name#" appears anywhere in the text wins and ends the
        // search. Example: text "so pretty #Makeup# today" with "Makeup" selected sets
        // beautyTeam's name to "Makeup".
        for (topic in selectedTopics) {  //已经选择的话题
            if(content.contains("#${topic.topic_name}#")) {
                // A BeautyTeamPublishBean is created with 1 and the name only when none exists
                // yet; otherwise just its name is changed.
                if(PublishStore.beautyTeam == null) {
                    PublishStore.beautyTeam = BeautyTeamPublishBean(1, topic.topic_name)
                } else {
                    PublishStore.beautyTeam!!.setTopicName(topic.topic_name)
                }
                return
            }
        }

        // Fallback: the same match against the shared topic list, which may be null and is then
        // skipped.
        val topicList: List<TopicBean>? = TopicStatusStore.topicList
        if (topicList != null) {
            for (topic in topicList){
                if(content.contains("#${topic.topic_name}#")) {
                    if(PublishStore.beautyTeam == null) {
                        PublishStore.beautyTeam = BeautyTeamPublishBean(1, topic.topic_name)
                    } else {
                        PublishStore.beautyTeam!!.setTopicName(topic.topic_name)
                    }
                    return
                }
            }
        }
        //没有找到匹配话题，清除美容话题名称
        if(PublishStore.beautyTeam != null) {
            // With no match, an existing beautyTeam keeps its object but gets an empty name; if
            // none exists, it stays null.
            PublishStore.beautyTeam?.setTopicName("")
        }
    }

    companion object {
        /**
         * Converted once, when the companion object is first used.
         */
        private val topBarHeight = DensityUtils.dp2px(58f)

        @JvmStatic
        fun startPublishActivity(
            activity: Activity,
            content: String,
            hint: String,
            publishImage: String,
            postBtnText: String,
            type: Int,
            videoOrNot: Boolean,
            toppointY: Int,
            openAlbum: Boolean
        ) {
            val intent = Intent(activity, SaveAndSharePublishActivity::class.java)
            intent.putExtra("publish_content", content)
            intent.putExtra("publish_content_hint", hint)
            intent.putExtra("publish_button_content", postBtnText)
            intent.putExtra("publish_image", publishImage)
            intent.putExtra("source", type)
            intent.putExtra("source_type", videoOrNot)
            intent.putExtra("edit_content_top", toppointY)

            intent.putExtra("post_to_private_album", openAlbum)

            activity.startActivityForResult(intent, 100)

            // A start point above the bar height fades the screen in. Otherwise there is no
            // transition, because onCreate slides the editor in when the point is strictly below
            // the bar; at exactly the bar height neither effect runs.
            if(toppointY < getDefaultBarHeight()) {
                activity.overridePendingTransition(R.anim.fade_in, 0)
            } else {
                activity.overridePendingTransition(0, 0)
            }
        }

        /**
         * 顶部UI 默认起始高度
         */
        @JvmStatic
        fun getDefaultBarHeight() = topBarHeight

        /**
         * 发布按钮背景
         */
        @JvmStatic
        @DrawableRes
        fun getBackgroundRes(enabled: Boolean) =
            if (enabled) R.drawable.meitu_camera_video_edit_tips_bg else R.drawable.save_and_share_post_btn_bg_disable_exper

        /**
         * 上报发布事件
         */
        @JvmStatic
        fun reportPublishEvent(confirmOrCancel:Boolean, haveTopic:Boolean ) {
            // The source parameter is read from PublishStore.publishType when the event is sent.
            val params = ArrayList<EventParam.Param>()
            params.add(
                EventParam.Param(
                    "source",
                    PublishStore.publishType.toString()
                )
            )
            // Only confirm events add recreate "0" and go to "publish_confirm"; cancel events go
            // to "publish_cancel".
            if (confirmOrCancel) {
                params.add(
                    EventParam.Param(
                        "recreate",
                        "0"
                    )
                )
            }
            params.add(EventParam.Param("feed_type", "0"))
            params.add(EventParam.Param("feed_cnt", "1"))
            params.add(EventParam.Param("location_id", ""))

            params.add(
                EventParam.Param(
                    "is_describe",
                    if (haveTopic) "1" else "0"
                )
            ) //	是否有描述文字 1==有
            params.add(EventParam.Param("is_red", "0"))
            if (confirmOrCancel) {
                PageTracker.getInstance()
                    .trackEventWithId(1, 9999, "publish_confirm", 0, 1, params);
            } else {
                PageTracker.getInstance()
                    .trackEventWithId(1, 9999, "publish_cancel", 0, 0, params);
            }
        }
    }
}
