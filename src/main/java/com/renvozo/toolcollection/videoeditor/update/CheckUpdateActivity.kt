package com.renvozo.toolcollection.videoeditor.update

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.analytics.AnalyticsAgent
import com.renvozo.library.uxkit.dialog.CommonProgressDialog
import com.renvozo.meitupic.framework.pushagent.helper.PushUpdateHelper
import com.renvozo.meitupic.framework.web.AbsOperateWebviewActivity
import com.renvozo.mtxx.global.config.AppConfig
import com.renvozo.pushagent.bean.UpdateData
import com.renvozo.toolcollection.videoeditor.PermissionRequester
import com.renvozo.toolcollection.videoeditor.R
import com.renvozo.toolcollection.videoeditor.TipsActivity
import utils.NetworkUtils
import notch.ActivityCallbacks
import toast.ToastUtil
import app.update.UpgradeCheckTask
import java.util.Calendar
import java.util.Locale

/**
 * 版本更新
 */
class CheckUpdateActivity : AbsOperateWebviewActivity(), View.OnClickListener,
    ActivityCallbacks, PushUpdateHelper.PushUpdateListener {

    /**
     * True while a check is in flight; read and set under the activity lock in checkUpdate and
     * onPause, and cleared from callbacks that may run on other threads, hence volatile.
     */
    @Volatile
    private var updating: Boolean = false

    private var progressDialog: CommonProgressDialog? = null

    private fun initView() {
        (findViewById<View>(R.id.toolbar).findViewById<View>(R.id.tv_toolbar_title) as TextView).setText(R.string.meitu_app__st_checkupdate)
        (findViewById<View>(R.id.toolbar).findViewById<View>(R.id.btn_back)).setOnClickListener(this)
        (findViewById<View>(R.id.updateBtn) as TextView).setOnClickListener(this)
        (findViewById<View>(R.id.tips) as TextView).setOnClickListener(this)
        val calendar = Calendar.getInstance(Locale.getDefault())
        calendar.timeInMillis = System.currentTimeMillis()
        val year = calendar.get(Calendar.YEAR)
        val copyRight: TextView = findViewById<View>(R.id.tv_copy_right) as TextView
        val copyRightStr = String.format(Locale.getDefault(), "©%d", year)
        copyRight.text = copyRightStr

        PushUpdateHelper.setPushListener(this)
        // The check only starts automatically when the launching intent sets "doCheck" to true; a
        // missing extra means false.
        val doCheck = intent.getBooleanExtra("doCheck", false)
        if (doCheck) {
            checkUpdate()
        }
        val version: String
        // The beta label wins over the test-build label when both config checks would hold,
        // because the beta label is tested first.
        if (AppConfig.isChannelOption2()) {
            version = resources.getString(R.string.meitu_app__beta_version)
        } else if (AppConfig.isNotRestricted()) {
            version = resources.getString(R.string.meitu_app__ceshiban)
        } else {
            version = resources.getString(R.string.meitu_app__zhengshiban)
        }
        val mVersionNum = findViewById<View>(R.id.versionId) as TextView
        // Builds the text shown as version name, a space, then the build label.
        val versionNum =
            String.format("%s %s", AppConfig.getInstance().getVersionName(), version)
        mVersionNum.text = versionNum

        //长按复制gid
        (findViewById<View>(R.id.ll_content) as LinearLayout).setOnLongClickListener { v ->
            copyGidToClipboard()
            // Returning false leaves the long click unconsumed, so other long-click handling still
            // runs after the copy.
            false
        }
    }

    private fun copyGidToClipboard() {
        val gid = AnalyticsAgent.getGid()
        // A null or empty gid copies nothing and shows no toast.
        if (TextUtils.isEmpty(gid)) {
            return
        }
        val clipboardManager =
            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText("mtxx", gid)
        clipboardManager.setPrimaryClip(clipData)
        ToastUtil.showShortToast("\\(^o^)/")
    }

    private fun dismissProgress() {
        progressDialog?.dismiss()
    }

    private fun dismissProgressOnUi() {
        // Posts the dismissal to the main thread so the push callbacks can call it from any
        // thread.
        runOnUiThread {
            dismissProgress()
        }
    }

    @Synchronized
    private fun checkUpdate() {
        // The network check comes before the flag is set, so an offline tap leaves updating false.
        if (!NetworkUtils.isNetworkAvailable(applicationContext)) {
            ToastUtil.showResToast(R.string.feedback_error_network);
            return
        }
        // A repeat tap while a check is running only shows the "checking" toast.
        if (updating) {
            ToastUtil.showResToast(R.string.meitu_app__checking_update);
            return
        }
        // The flag is set before the permission request, and every exit path clears it: the denied
        // runnable, or the task's finish callback once permission is granted. Without those resets
        // every later check would be refused.
        updating = true
        requestPermission2(Manifest.permission.WRITE_EXTERNAL_STORAGE, Runnable {
            Toast.makeText(this@CheckUpdateActivity, R.string.begin_update, Toast.LENGTH_SHORT)
                .show()
            UpgradeCheckTask(this@CheckUpdateActivity, true, UpgradeCheckTask.FinishCallback { updating = false })
                .run()
        }, Runnable {
            Toast.makeText(this@CheckUpdateActivity, R.string.no_storage_permission, Toast.LENGTH_SHORT).show()
            updating = false
        })
    }

    override fun onUpdateDataReceived(updateData: UpdateData) {
        // The dialog is created on the main thread, while the flag is cleared under the same lock
        // that checkUpdate holds.
        runOnUiThread {
            PushUpdateHelper.createPushDialog(
                this@CheckUpdateActivity, updateData, null, false
            )
        }
        dismissProgressOnUi()
        synchronized(this@CheckUpdateActivity) {
            updating = false
        }
    }

    override fun onPushError(code: Int) {
        // Code 105 shows the no-update message; every other code shows the retry-later network
        // message.
        if (code == 105) {
            ToastUtil.showResToast(R.string.meitu_app__no_update);
        } else {
            ToastUtil.showResToast(R.string.meitu_app__bad_net_checkupdate_later)
        }
        dismissProgressOnUi()
        synchronized(this@CheckUpdateActivity) {
            updating = false
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_back -> finish()
            R.id.updateBtn -> {
                EventReporter.onEvent("setting_aboutmtxx", "点击项目", "检查更新")
                checkUpdate()
            }
            com.renvozo.puzzle.R.id.tips -> {
                EventReporter.onEvent("setting_aboutmtxx", "点击项目", "美化图片小技巧")
                TipsActivity.startActivity(this@CheckUpdateActivity)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.meitu_app__setting_update)
        initView()
    }

    /**
     * Synchronized so that reading updating matches checkUpdate's lock. The dialog is dismissed
     * only while a check runs, then the listener is removed until onResume registers it again.
     */
    @Synchronized
    override fun onPause() {
        super.onPause()
        if (updating) {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
        PushUpdateHelper.setPushListener(null)
    }

    override fun onResume() {
        super.onResume()
        PushUpdateHelper.setPushListener(this)
    }

    fun requestPermission2(
        permission: String,
        grantedRunnable: Runnable?,
        deniedRunnable: Runnable?
    ) {
        // If the permission is already held, the granted runnable runs at once on the calling
        // thread. Otherwise both runnables are handed to PermissionRequester with request code
        // 6666.
        if (ContextCompat.checkSelfPermission(
                this,
                permission
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            grantedRunnable?.run()
        } else {
            PermissionRequester.PermissionRequesterBuilder(this)
                .setRequestCode(6666)
                .addPermission(
                    permission,
                    grantedRunnable,
                    deniedRunnable
                )
                .build()
        }
    }

    override fun isAutoCloseActivity(): Boolean {
        return false
    }
}
