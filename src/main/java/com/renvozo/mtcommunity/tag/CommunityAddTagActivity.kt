/*
 * Runs a screen where the user places tags on a set of images or on one video, then hands the
 * edited tag list back to the caller. The companion starters put the media and any existing tags
 * into the intent. onCreate then runs initViews, initIntentData, setupPager and setupIndicator in
 * that order, because each step reads views or fields set by the steps before it. TagPhotoAdapter
 * holds the pages and their tags. It reports tag counts to onTagCountChanged, which drives the
 * guide tip, and it supplies the list that the finish button returns and that onSaveInstanceState
 * keeps. The mute choice is mirrored into ViewStateHolder.state while the screen is open.
 */
package com.renvozo.mtcommunity.tag

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.meitupic.routingannotation.ExportedMethod
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.bean.TagInfo
import com.renvozo.mtcommunity.detail.ViewStateHolder
import com.renvozo.view.SexyIndicator
import tag.photo.TagPhotoAdapter
import prefs.PrefsHelper
import display.DensityUtils
import notch.NotchUtil
import app.window.WindowInsetsUtils

class CommunityAddTagActivity : CommunityBaseActivity(), TagPhotoAdapter.TagCountListener {
    companion object {
        @JvmStatic
        @ExportedMethod
        fun startAddTagActivity(activity: Activity, imageList: List<String>,
                                tagList: List<TagInfo>?, requestCode: Int, currentIndex: Int) {
            val intent = Intent(activity, CommunityAddTagActivity::class.java)
            // The safe cast reuses the caller's list when it is already an ArrayList and otherwise
            // copies it, because the extra must be an ArrayList.
            intent.putStringArrayListExtra("EXTRA_KEY_IMAGE_LIST", imageList as? ArrayList<String> ?: ArrayList(imageList))
            tagList?.let {
                intent.putParcelableArrayListExtra("EXTRA_KEY_TAG_LIST", it as? ArrayList<TagInfo> ?: ArrayList(it))
            }
            // setupPager and setupIndicator read this index back only on a fresh start, not after
            // recreation.
            intent.putExtra("EXTRA_KEY_CURRENT_INDEX", currentIndex)
            activity.startActivityForResult(intent, requestCode)
            activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit)
        }

        /**
         * Video mode has no marker of its own: initIntentData reads these video extras only when
         * EXTRA_KEY_IMAGE_LIST is missing. A single tag is wrapped in a one-element list so both
         * modes share EXTRA_KEY_TAG_LIST.
         */
        fun startVideoTagActivity(activity: Activity, videoPath: String?, audioPath: String?,
                                  videoWidth: Int, videoHeight: Int, info: TagInfo?, requestCode: Int) {
            val intent = Intent(activity, CommunityAddTagActivity::class.java)
            intent.putExtra("EXTRA_KEY_VIDEO_PATH", videoPath)
            intent.putExtra("EXTRA_KEY_AUDIO_PATH", audioPath)
            intent.putExtra("EXTRA_KEY_VIDEO_WIDTH", videoWidth)
            intent.putExtra("EXTRA_KEY_VIDEO_HEIGHT", videoHeight)
            info?.let {
                val list = ArrayList<TagInfo>(1)
                list.add(it)
                intent.putParcelableArrayListExtra("EXTRA_KEY_TAG_LIST", list)
            }
            activity.startActivityForResult(intent, requestCode)
            activity.overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit)
        }

        /**
         * The guide tip is limited across launches by a counter in preferences, and to once per
         * process by isShownThisTime. For example, a stored count of 2 shows the tip and writes 3,
         * so every later launch hides it.
         */
        private const val KEY_SHOW_GUIDE_COUNT = "show_guide_count"
        private const val TOTOAL_SHOW_GUIDE_COUNT = 3
        private var isShownThisTime = false
    }

    private var viewPager: ViewPager? = null
    private var indicator: SexyIndicator? = null
    private var tipView: TextView? = null
    private var adapter: TagPhotoAdapter? = null
    private var videoPath: String? = null
    private var audioPath: String? = null
    private var videoWidth = 0
    private var videoHeight = 0
    private var imageList: ArrayList<String>? = null
    private var tagList: ArrayList<TagInfo>? = null
    private var tipRunnable: Runnable? = null
    private var tipStepRunnable: Runnable? = null
    private var muteCheckBox: CheckBox? = null
    // 进入页面时的状态，退出时恢复
    private val initialViewState = ViewStateHolder.state

    /**
     * initViews must run first, because the else branch below dereferences tipView with !!.
     */
    private fun initIntentData(savedInstanceState: Bundle?) {
        val intent = intent
        if (intent == null) {
            finish()
        } else {
            imageList = intent.getStringArrayListExtra("EXTRA_KEY_IMAGE_LIST")
            if (imageList == null) {
                videoPath = intent.getStringExtra("EXTRA_KEY_VIDEO_PATH")
                audioPath = intent.getStringExtra("EXTRA_KEY_AUDIO_PATH")
                videoWidth = intent.getIntExtra("EXTRA_KEY_VIDEO_WIDTH", 0)
                videoHeight = intent.getIntExtra("EXTRA_KEY_VIDEO_HEIGHT", 0)
            }
            // After recreation the tags come from the bundle written by onSaveInstanceState, so
            // edits made before the restart survive instead of reverting to the caller's list.
            tagList = if (savedInstanceState == null) {
                intent.getParcelableArrayListExtra("EXTRA_KEY_TAG_LIST")
            } else {
                savedInstanceState.getParcelableArrayList("EXTRA_KEY_TAG_LIST")
            }
        }
        val sharedPreferences = PrefsHelper.getSharedPreferences("community_add_tag")
        val showGuideCount = sharedPreferences.getInt(KEY_SHOW_GUIDE_COUNT, 0)
        // The preference counter grows only when the tip is kept visible, so hidden launches do
        // not use up the three showings.
        if (showGuideCount < TOTOAL_SHOW_GUIDE_COUNT && !isShownThisTime) {
            isShownThisTime = true
            PrefsHelper.putInt("community_add_tag", KEY_SHOW_GUIDE_COUNT, showGuideCount + 1)
        } else {
            tipView!!.visibility = View.GONE
        }
    }

    private fun setupPager(savedInstanceState: Bundle?) {
        // With no video path and no images, the screen closes. finish() does not stop onCreate, so
        // setupIndicator still runs, but its null adapter check turns it into a no-op.
        if (videoPath == null && (imageList == null || imageList!!.size == 0)) {
            finish()
            return
        }
        // An empty image list falls through to the video constructor. videoPath is non-null here
        // because of the check above.
        adapter = if (imageList == null || imageList!!.size == 0) {
            TagPhotoAdapter(videoPath!!, audioPath, videoWidth, videoHeight, tagList)
        } else {
            TagPhotoAdapter(imageList!!, tagList)
        }
        // Registering this activity as TagCountListener is what routes page tag counts into
        // onTagCountChanged.
        adapter!!.setTagDragLayoutListener(this)
        viewPager!!.adapter = adapter
        if (savedInstanceState == null) {
            val currentIndex = intent.getIntExtra("EXTRA_KEY_CURRENT_INDEX", 0)
            if (currentIndex > 0) {
                // The jump is posted to the pager's queue, so it runs after onCreate has set the
                // adapter. The false argument skips the scroll animation. Index 0 needs no call
                // because it is already the default page.
                viewPager!!.post { viewPager!!.setCurrentItem(currentIndex, false) }
            }
        }
    }

    private fun setupIndicator(savedInstanceState: Bundle?) {
        // Only image mode binds the indicator; in video mode it stays untouched.
        if (imageList != null && adapter != null) {
            // After recreation the pager has already restored its own page, so that page is used
            // instead of the intent index.
            val currentIndex: Int = if (savedInstanceState == null) intent.getIntExtra("EXTRA_KEY_CURRENT_INDEX", 0) else viewPager!!.currentItem
            indicator!!.updateIndicator(adapter!!.count, currentIndex)
            indicator!!.bindPager(viewPager)
        }
    }

    private fun initViews() {
        viewPager = findViewById(R.id.meitu_app__add_tag_vp)
        indicator = findViewById(R.id.meitu_app__add_tag_indicator)
        tipView = findViewById(R.id.meitu_app__add_tag_tip_tv)
        val cancelView = findViewById<View>(R.id.meitu_app__add_tag_cancel)
        cancelView.setOnClickListener { v: View -> onCancelClicked(v) }
        val finishView = findViewById<View>(R.id.meitu_app__add_tag_finish)
        finishView.setOnClickListener { v: View -> onFinishClicked(v) }
        muteCheckBox = findViewById(R.id.meitu_app__add_tag_mute_cb)
        // On notched screens the title moves down by the status bar height less 5dp. For example,
        // a 24px bar at density 2 adds 24 - 10 = 14px to the top margin.
        if (NotchUtil.hasNotch()) {
            val titleView = findViewById<View>(R.id.meitu_app__add_tag_title_tv)
            val params = titleView.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin += WindowInsetsUtils.getStatusBarHeight()
            params.topMargin = params.topMargin - DensityUtils.dp2px(5f)
            titleView.requestLayout()
        }
        // The mute checkbox is used only when the intent carries a non-empty video path; otherwise
        // it is hidden and has no listener.
        if (TextUtils.isEmpty(intent.getStringExtra("EXTRA_KEY_VIDEO_PATH"))) {
            if (muteCheckBox != null) {
                muteCheckBox!!.visibility = View.GONE
            }
        } else {
            if (muteCheckBox != null) {
                muteCheckBox!!.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean -> onMuteChecked(buttonView, isChecked) }
            }
        }
    }

    private fun onCancelClicked(v: View) {
        finish()
    }

    /**
     * The result carries the adapter's current tags and the visible page index. If the adapter was
     * never built, the tap does nothing and the screen stays open.
     */
    private fun onFinishClicked(v: View) {
        if (adapter == null) {
            return
        }
        val tagInfoList = adapter!!.tagInfos
        setResult(Activity.RESULT_OK,
                Intent().putParcelableArrayListExtra("RESULT_EXTRA_KEY_TAG_LIST", tagInfoList)
                        .putExtra("RESULT_EXTRA_KEY_INDEX", viewPager!!.currentItem))
        finish()
    }

    private fun onMuteChecked(buttonView: CompoundButton?, isChecked: Boolean) {
        adapter!!.setMuted(isChecked)
        // State 1 stands for muted and 2 for unmuted, the same mapping that onStart uses.
        ViewStateHolder.state = if (isChecked) 1 else 2
    }

    private val isFinishingOrDestroyed: Boolean
        private get() = isDestroyed || isFinishing

    /**
     * Every exit path gets the close animation, including cancel, finish and missing input.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit)
    }

    /**
     * Counts from pages other than the visible one are ignored. Once the tip has been hidden,
     * whether by the guide limit or by hideTip, nothing here runs again.
     */
    override fun onTagCountChanged(position: Int, count: Int) {
        if (viewPager!!.currentItem != position || tipView!!.visibility != View.VISIBLE) {
            return
        }
        val clickToAddText = resources.getText(R.string.meitu_app__add_tag_tip_click_to_add)
        val clickToReverseText = resources.getText(R.string.meitu_app__add_tag_tip_click_to_reverse)
        // The tip sequence runs as follows. After a 50ms delay the fade plays forward and then in
        // reverse (repeatCount 1, REVERSE), and the text swaps at the repeat. Three seconds after
        // the end, alpha fades to 0 over 400ms, and 400ms later the view is gone. A non-null
        // tipRunnable stops a second sequence from starting while one is pending or running.
        if (count > 0) {
            if (tipRunnable == null) {
                val animation: Animation = AnimationUtils.loadAnimation(this, R.anim.meitu_app_tag_view_tip_fade)
                animation.repeatCount = 1
                animation.repeatMode = Animation.REVERSE
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationEnd(animation: Animation) {
                        if (tipView == null) {
                            return
                        }
                        tipStepRunnable = Runnable { fadeOutTip() }
                        tipView!!.postDelayed(tipStepRunnable, 3000)
                    }

                    override fun onAnimationRepeat(animation: Animation) {
                        if (tipView == null) {
                            return
                        }
                        // The text is compared as a CharSequence against the resource text, so
                        // each repeat toggles between the two strings.
                        if (clickToAddText == tipView!!.text) {
                            tipView!!.text = clickToReverseText
                        } else {
                            tipView!!.text = clickToAddText
                        }
                    }

                    override fun onAnimationStart(animation: Animation) {}
                    private fun fadeOutTip() {
                        // These posted steps can fire after the activity has started closing; the
                        // check keeps them from touching the view then.
                        if (isFinishingOrDestroyed) {
                            return
                        }
                        tipView!!.animate().alpha(0f).setDuration(400).setInterpolator(DecelerateInterpolator()).start()
                        tipStepRunnable = Runnable { hideTip() }
                        tipView!!.postDelayed(tipStepRunnable, 400)
                    }

                    private fun hideTip() {
                        if (isFinishingOrDestroyed) {
                            return
                        }
                        tipView!!.clearAnimation()
                        tipView!!.visibility = View.GONE
                    }
                })
                tipRunnable = Runnable { startTipAnimation(animation) }
                tipView!!.postDelayed(tipRunnable, 50)
            }
        } else {
            // Count dropped to zero: reset the text, alpha and animation, and cancel any pending
            // start, fade or hide. The listener is dropped first: clearing a running animation
            // still posts its end, which would queue the fade again. The next tag then restarts
            // the sequence.
            tipView!!.text = clickToAddText
            tipView!!.animation?.setAnimationListener(null)
            tipView!!.clearAnimation()
            tipView!!.removeCallbacks(tipStepRunnable)
            tipStepRunnable = null
            tipView!!.animate().cancel()
            tipView!!.alpha = 1f
            tipView!!.removeCallbacks(tipRunnable)
            tipRunnable = null
        }
    }

    private fun startTipAnimation(animation: Animation) {
        if (isFinishingOrDestroyed) {
            return
        }
        tipView!!.startAnimation(animation)
    }

    /**
     * For request 2020 with RESULT_OK, the returned TagBean under key_result_tag is added to the
     * tag layout of the visible page. A missing tag or a null layout is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            2020 -> if (resultCode == Activity.RESULT_OK) {
                val tag: TagBean? = data!!.getParcelableExtra("key_result_tag")
                if (tag != null) {
                    adapter!!.getTagLayout(viewPager!!.currentItem)?.addTag(tag)
                }
            }
        }
    }

    /**
     * The call order matters: views first, then intent data, which needs tipView, then the pager,
     * which needs the media fields, then the indicator, which needs the adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.community_activity_add_tag)
        PageStatisticsObserver.observe(lifecycle, "tag_set_page") { this@CommunityAddTagActivity }
        initViews()
        initIntentData(savedInstanceState)
        setupPager(savedInstanceState)
        setupIndicator(savedInstanceState)
    }

    /**
     * This cancels the pending tip start and any running animation. Posted fade and hide steps are
     * not removed here but bail out through isFinishingOrDestroyed. The mute state goes back to
     * the value captured at construction.
     */
    override fun onDestroy() {
        super.onDestroy()
        adapter?.stopMedia()
        tipView?.removeCallbacks(tipRunnable)
        tipView?.clearAnimation()
        ViewStateHolder.state = initialViewState
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The same key as the intent extra is used, so initIntentData reads either source with one
        // name.
        outState.putParcelableArrayList("EXTRA_KEY_TAG_LIST", adapter!!.tagInfos)
    }

    override fun onStart() {
        super.onStart()
        adapter!!.resumeMedia()
        // The media counts as muted when there is no checkbox or the box is checked. Because this
        // runs on every start, playback and the shared state are reapplied after returning from
        // another screen.
        val mute = muteCheckBox == null || muteCheckBox!!.isChecked
        adapter!!.setMuted(mute)
        ViewStateHolder.state = if (!mute) 2 else 1
    }

    override fun onStop() {
        super.onStop()
        // Playback pauses whenever the screen leaves view; onStart resumes it.
        adapter!!.pauseMedia()
    }
}
