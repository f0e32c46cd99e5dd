/*
 * Lets the user pick normal or high-definition camera preview quality with a radio group. onCreate
 * reads the stored choice from CameraSettings.flashModeSetting, checks the matching button and
 * then attaches this activity as the checked-change listener. A change logs the choice, writes the
 * new value and closes the screen. When the HD write returns true, a warning tip is shown and the
 * close is delayed.
 */
package com.renvozo.app.meitucamera

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import app.camera.settings.CameraSettings
import app.material.feedback.TipBar
import com.renvozo.library.uxkit.context.PermissionCompatActivity
import com.renvozo.library.uxkit.util.divideUX.CentralController
import com.renvozo.pug.core.PugLog
import notch.ActivityCallbacks

class PreviewQualitySettingActivity : PermissionCompatActivity(),
    ActivityCallbacks,
    CentralController,
    RadioGroup.OnCheckedChangeListener {

    private var statePromptPresenter: TipBar<PreviewQualitySettingActivity>? =
        null

    override fun getUiHandler(): Handler {
        return Handler()
    }

    override fun runOnUi(runnable: Runnable?) {
    }

    override fun setUiDelay(delay: Long) {
    }

    override fun setUiEnabled(enabled: Boolean) {
    }

    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * Looks a view up once and keeps it. A null result is not stored, so that lookup is retried on
     * the next call.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.meitu_camera__setting_preview_quality_layout)
        val tvTitle = findViewById<View>(R.id.tv_toolbar_title) as TextView
        tvTitle.setText(R.string.meitu_camera__setting_preview_quality)
        findViewById<View>(R.id.btn_back).setOnClickListener(::finishOnBackClick)
        // This must run before the listener is attached, because check() on a RadioGroup fires
        // onCheckedChanged. Reversing the two steps would write the setting again and finish the
        // screen as soon as it opens.
        updateQualityChoice(CameraSettings.flashModeSetting.int)
        (findCachedView(R.id.rg_camera) as RadioGroup).setOnCheckedChangeListener(this@PreviewQualitySettingActivity)
        statePromptPresenter = TipBar<PreviewQualitySettingActivity>(this, R.id.state_prompt)
    }

    private fun updateQualityChoice(qualityId: Int) {
        // A stored value of 1 maps to HD, and any other value, including 0, checks normal.
        if (qualityId == 1) {
            (findCachedView(R.id.rg_camera) as RadioGroup).check(R.id.rb_camera_hd)
        } else {
            (findCachedView(R.id.rg_camera) as RadioGroup).check(R.id.rb_camera_normal)
        }
    }

    private fun finishOnBackClick(v: View) {
        finish()
    }

    override fun onDestroy() {

        super.onDestroy()
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        when (checkedId) {
            R.id.rb_camera_normal -> {
                PugLog.recordLevel1Format("LocalFps", "## 主动选择非高清画质")
                CameraSettings.initiativeChooseNonHigh.set(true)
                CameraSettings.flashModeSetting.set(0)
                finish()
            }
            R.id.rb_camera_hd -> {
                PugLog.recordLevel1Format("LocalFps", "## 主动选择高清画质")
                CameraSettings.initiativeChooseHighV8100.set(true)
                // When the write reports true, the tip shows for 2000 ms and the finish is posted
                // with the same delay so the tip stays visible. Otherwise the screen closes at
                // once.
                if (CameraSettings.flashModeSetting.set(1)) {
                    statePromptPresenter?.showResource(R.string.meitu_camera__high_preview_warning, 2000)
                    group.postDelayed(this@PreviewQualitySettingActivity::finishDelayed, 2000)
                } else {
                    finish()
                }
            }
        }
    }

    private fun finishDelayed() {
        finish()
    }

    override fun isAutoCloseActivity(): Boolean {
        return false
    }
}
