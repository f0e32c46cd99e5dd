/*
 * Keeps a small draggable preview and a bottom removal bar on screen as two overlay windows added
 * through WindowManager. The companion launcher sends intents to this service, and handleIntent
 * shows, hides or removes the windows in response; the first show builds both views through
 * initWindow. Dragging moves the preview and keeps it above the bar, releasing it over the bar
 * removes everything, and a tap opens one of two editor screens chosen by fromType. Lifecycle
 * callbacks and a close-system-dialogs receiver hide the preview while the preview screen or the
 * home screen is in front. The static running flag decides which launcher calls send an intent at
 * all.
 */
package com.renvozo.mtcommunity.detail

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.event.StatusEvent
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.util.codingUtil.DeviceConfig
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.detail.fullscreen.CommunityMediaPreviewActivity
import app.cache2.BitmapHolder
import org.greenrobot.eventbus.EventBus
import display.DensityUtils
import kotlin.math.abs
import kotlin.math.min

/**
 * Floating preview window shown over other screens; tapping it returns to the editor,
 * dragging it onto the bottom bar removes it.
 */
class FloatingWindowService : Service() {

    /**
     * Created in addFloatView and reused for every drag update, so x and y here always mirror posX
     * and posY.
     */
    private var layoutParams: WindowManager.LayoutParams? = null
    private var windowManager: WindowManager? = null
    private var floatView: View? = null
    private var touchStartX = 0f
    private var touchStartY = 0f
    /**
     * Set once in initWindow. A drag only counts as a move when the finger travels more than this
     * many pixels from the touch-down point.
     */
    private var touchSlop = 0
    /**
     * Written by the touch listener and returned from onTouch. When it is true on ACTION_UP, the
     * event is consumed and the click listener does not fire.
     */
    private var moved = false
    /**
     * Window offsets from the top-left corner, because the float view uses TOP|START gravity. posY
     * is capped at maxY while dragging, but posX has no limit.
     */
    private var posX = 0
    private var posY = 0
    private var bottomView: View? = null
    private var homeKeyReceiver: HomeKeyEventReceiver? = null
    /**
     * Set only by the home-key receiver. It lets the next resume of any activity other than the
     * preview screen bring the window back.
     */
    private var hidden = false
    /**
     * Screen height minus the bar height. With a 2000px screen and a 150px bar (50dp at density
     * 3), maxY is 1850.
     */
    private var maxY = 0
    /**
     * Comes from the KEY_FROM_TYPE extra. It picks the label, the editor target and the analytics
     * category, and it is posted back in StatusEvent when the window is deleted.
     */
    private var fromType = 0
    /**
     * The preview screen hides the window while it is resumed and asks for it again when it
     * pauses, unless the home key hid it. Any other resumed activity restores a home-key hide.
     */
    private val lifecycleCallbacks: Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {
            if (activity is CommunityMediaPreviewActivity) {
                hideFloatWindowFromLauncher(activity)
            } else if (hidden) {
                hidden = false
                showOrAddFloatView()
            }
        }

        override fun onActivityPaused(activity: Activity) {
            if (activity is CommunityMediaPreviewActivity) {
                if (!hidden) {
                    showFloatWindowOnly(activity)
                }
            }
        }

        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Class.forName can throw ClassNotFoundException, which onFloatViewClick catches. The map
     * value is the category label sent with the analytics event.
     */
    private fun openEditActivity() {
        val map = HashMap<String, String>(1)
        val cls: Class<*>
        if (fromType == StatusEvent.STATE_TWO) {
            cls = Class.forName("com.renvozo.mtxx.img.IMGMainActivity")
            map["分类"] = "返回美化"
        } else {
            cls = Class.forName("com.mt.mtxx.mtxx.beauty.BeautyMainActivity")
            map["分类"] = "返回美容"
        }
        EventReporter.onEvent("recommendbacktoedit_click", map)
        val intent = Intent(applicationContext, cls)
        // CLEAR_TOP with SINGLE_TOP brings back an existing editor instance rather than stacking a
        // new one. NEW_TASK is needed because the start comes from a Service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("KEY_FROM_FLOAT_WINDOW", true)
        startActivity(intent)
    }

    private fun hideFloatWindow() {
        hidden = true
        hideFloatView()
    }

    /**
     * Removes both overlays and clears running before stopSelf, so launcher calls made before
     * onDestroy already see the service as stopped.
     */
    private fun dismissWindows() {
        windowManager?.removeView(floatView)
        windowManager?.removeView(bottomView)
        running = false
        stopSelf()
    }

    private fun hideBottomView() {
        bottomView?.visibility = View.INVISIBLE
    }

    private fun hideFloatView() {
        floatView?.visibility = View.INVISIBLE
    }

    private fun initWindow() {
        // The bar sits at the very bottom, so its top edge is where a dragged window's y offset is
        // capped.
        maxY = Resources.getSystem().displayMetrics.heightPixels - bottomViewHeight
        touchSlop = ViewConfiguration.get(applicationContext).scaledTouchSlop
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The bar is added before the preview, so the preview window lies above the bar when they
        // overlap.
        addBottomView()
        addFloatView()
    }

    private fun applyWindowParams(params: WindowManager.LayoutParams) {
        // TYPE_PHONE is used below Android O and TYPE_APPLICATION_OVERLAY from O on. NOT_FOCUSABLE
        // and NOT_TOUCH_MODAL let keys and touches outside the window reach the app underneath.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_PHONE
        } else {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        params.format = PixelFormat.RGBA_8888
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupTouchListener() {
        floatView?.setOnClickListener { v: View -> onFloatViewClick(v) }
        floatView?.setOnTouchListener(object : View.OnTouchListener {
            private var lastX = 0f
            private var lastY = 0f
            private var deltaX = 0f
            private var deltaY = 0f
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        run {
                            touchStartX = event.rawX
                            touchStartY = event.rawY
                            lastX = touchStartX
                            lastY = touchStartY
                            moved = false
                        }
                    }
                    // Each move adds the change since the last event to posX and posY, then
                    // recomputes moved against the touch-down point. Dragging back within the slop
                    // therefore clears moved again.
                    MotionEvent.ACTION_MOVE -> {
                        deltaX = event.rawX - lastX
                        deltaY = event.rawY - lastY
                        posX += deltaX.toInt()
                        posY += deltaY.toInt()
                        // Only the lower edge is limited; the window can still move above the top
                        // or past the sides.
                        posY = min(maxY, posY)
                        layoutParams?.x = posX
                        layoutParams?.y = posY
                        windowManager?.updateViewLayout(floatView, layoutParams)
                        lastX = event.rawX
                        lastY = event.rawY
                        moved = Math.abs(lastX - touchStartX) > touchSlop || Math.abs(lastY - touchStartY) > touchSlop
                        if (moved) {
                            // Highlight the bottom bar once the window is dragged close to it
                            showBottomView(abs(maxY - posY) < bottomViewHeight)
                        }
                    }
                    // The test uses posY, not the finger position. With maxY 1850 and a 150px bar,
                    // releasing at posY 1750 gives 100 < 150, so the window is deleted. A tap that
                    // does not move can also delete it if posY is already inside that band.
                    MotionEvent.ACTION_UP -> {
                        // Released over the bottom bar: remove the floating window
                        if (abs(maxY - posY) < bottomViewHeight) {
                            reportDeleteEvent()
                            dismissWindows()
                        } else {
                            hideBottomView()
                        }
                    }
                }
                return moved
            }
        })
    }

    /**
     * The windows are dismissed even when the editor class cannot be found, so a failed tap never
     * leaves the overlay behind.
     */
    private fun onFloatViewClick(v: View) {
        // Both windows are removed once the editor has been started.
        try {
            openEditActivity()
            dismissWindows()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            dismissWindows()
        }
    }

    private fun reportDeleteEvent() {
        // Posts fromType back so subscribers know which flow's window was removed.
        EventBus.getDefault().post(StatusEvent(fromType))
        val map = HashMap<String, String>(1)
        if (fromType == StatusEvent.STATE_TWO) {
            map["分类"] = "美化"
        } else {
            map["分类"] = "美容"
        }
        EventReporter.onEvent("floatingwindow_delete", map)
    }

    /**
     * Only the first matching key is acted on. KEY_SHOW_FLOAT_WINDOW stores fromType before
     * building the views, because addFloatView reads it to choose the label.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent != null && intent.extras != null) {
            val extras = intent.extras ?: return
            if (extras.containsKey("KEY_SHOW_FLOAT_WINDOW")) {
                fromType = extras.getInt("KEY_FROM_TYPE")
                showOrAddFloatView()
            } else if (extras.containsKey("KEY_SHOW_FLOAT_WINDOW_ONLY")) {
                showOrAddFloatView()
            } else if (extras.containsKey("KEY_HIDE_FLOAT_WINDOW")) {
                hideFloatView()
            } else if (extras.containsKey("KEY_DISMISS_FLOAT_WINDOW")) {
                dismissWindows()
            }
        }
    }

    /**
     * The bar becomes fully opaque when a release would delete the window, and stays at 0.85 alpha
     * otherwise.
     */
    private fun showBottomView(willDelete: Boolean) {
        bottomView?.visibility = View.VISIBLE
        if (willDelete) {
            bottomView?.alpha = 1f
        } else {
            bottomView?.alpha = 0.85f
        }
    }

    @SuppressLint("InflateParams")
    private fun addBottomView() {
        // The view is inflated from the application context because it belongs to an overlay
        // window, not to an activity.
        bottomView = LayoutInflater.from(BaseApplication.getApplication()).inflate(R.layout.mtcommunity_float_window_bottom_view, null)
        val params = WindowManager.LayoutParams()
        applyWindowParams(params)
        params.gravity = Gravity.BOTTOM
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = bottomViewHeight
        bottomView?.visibility = View.INVISIBLE
        windowManager?.addView(bottomView, params)
    }

    @SuppressLint("InflateParams")
    private fun addFloatView() {
        floatView = LayoutInflater.from(BaseApplication.getApplication()).inflate(
            R.layout.mtcommunity_float_window_view, null
        )
        val ivPreview = floatView?.findViewById<ImageView>(R.id.iv_preview)
        // The holder's bitmap is given to the preview and the holder is then set to null, so a
        // later rebuild of the view does not reuse the same image.
        ivPreview?.setImageBitmap(BitmapHolder.getBitmap())
        BitmapHolder.setBitmap(null)
        val tvBottom: TextView? = floatView?.findViewById(R.id.tv_bottom)
        if (fromType == StatusEvent.STATE_TWO) {
            tvBottom?.setText(R.string.meitu_app__save_continue_beauty)
        } else {
            tvBottom?.setText(R.string.share_community_continue_hairdressing)
        }
        layoutParams = WindowManager.LayoutParams()
        applyWindowParams(layoutParams!!)
        setupTouchListener()
        layoutParams?.width = windowWidth
        layoutParams?.height = windowHeight
        // Starts near the top-right corner: 24dp in from the right edge of the short side and 48dp
        // down. At density 3 with a 1080px short side, that is x 816 and y 144.
        posX = DeviceConfig.getInstance().shortSide - windowWidth - DensityUtils.dp2px(24f)
        posY = DensityUtils.dp2px(48f)
        layoutParams?.x = posX
        layoutParams?.y = posY
        layoutParams?.gravity = Gravity.TOP or Gravity.START
        windowManager?.addView(floatView, layoutParams)
    }

    private fun showOrAddFloatView() {
        // A non-null parent means the view is still attached to the window manager, so only its
        // visibility needs restoring. Otherwise both windows are built again.
        if (windowManager != null && floatView != null && floatView?.parent != null) {
            if (floatView?.visibility != View.VISIBLE) {
                floatView?.visibility = View.VISIBLE
            }
        } else {
            initWindow()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set here rather than in onStartCommand, so the launcher's running checks switch as soon
        // as the service is created.
        running = true
        (applicationContext as Application).registerActivityLifecycleCallbacks(lifecycleCallbacks)
        homeKeyReceiver = HomeKeyEventReceiver()
        registerReceiver(homeKeyReceiver, IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }

    override fun onDestroy() {
        // Clears any bitmap still left in the holder, such as when the service stops before the
        // views were built.
        BitmapHolder.setBitmap(null)
        running = false
        (applicationContext as Application).unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        unregisterReceiver(homeKeyReceiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handleIntent(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    inner class HomeKeyEventReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action != null) {
                if (action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS) {
                    // Only the "homekey" and "fs_gesture" reasons hide the window, and they do so
                    // through hideFloatWindow, so it can come back on the next activity resume.
                    val reason = intent.getStringExtra("reason")
                    if (reason != null) {
                        if (reason == "homekey" || reason == "fs_gesture") {
                            hideFloatWindow()
                        }
                    }
                }
            }
        }
    }

    /**
     * running gates every launcher call. showFloatWindow sends an intent only while the service is
     * not running, and the other three calls send one only while it is running.
     */
    companion object FloatingWindowLauncher {
        private var running = false
        private val windowWidth = DensityUtils.dp2px(64f)
        private val windowHeight = DensityUtils.dp2px(64f)
        /**
         * Height of the bottom bar window and the distance from maxY within which a release
         * deletes the preview.
         */
        private val bottomViewHeight = DensityUtils.dp2px(50f)
        fun showFloatWindowOnly(context: Context) {
            if (running) {
                val intent = Intent(context, FloatingWindowService::class.java)
                intent.putExtra("KEY_SHOW_FLOAT_WINDOW_ONLY", true)
                context.startService(intent)
            }
        }

        fun hideFloatWindowFromLauncher(context: Context) {
            if (running) {
                val intent = Intent(context, FloatingWindowService::class.java)
                intent.putExtra("KEY_HIDE_FLOAT_WINDOW", true)
                context.startService(intent)
            }
        }

        fun dismissFloatWindowFromLauncher(context: Context) {
            if (running) {
                val intent = Intent(context, FloatingWindowService::class.java)
                intent.putExtra("KEY_DISMISS_FLOAT_WINDOW", true)
                context.startService(intent)
            }
        }

        /**
         * Carries fromType in the intent so the service can choose the label and the editor screen
         * before it builds the views.
         */
        fun showFloatWindow(context: Context, fromType: Int) {
            if (!running) {
                val intent = Intent(context, FloatingWindowService::class.java)
                intent.putExtra("KEY_SHOW_FLOAT_WINDOW", true)
                intent.putExtra("KEY_FROM_TYPE", fromType)
                context.startService(intent)
            }
        }
    }
}
