/*
 * Shows three private-chat options, marks the one passed in by the caller, and returns the option
 * the user taps. createIntent puts the current value in the PRIVATE_CHAT_SWITCH extra. initView
 * reads that value and makes the matching check icon visible. A row tap sends the chosen
 * SettingBean constant back as an OK result and closes the screen.
 */
package com.renvozo.mtcommunity.setting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.renvozo.library.uxkit.context.PermissionCompatActivity
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.SettingBean
import notch.ActivityCallbacks

class PrivateChatSettingActivity : PermissionCompatActivity(), View.OnClickListener, ActivityCallbacks {

    override fun isAutoCloseActivity(): Boolean {
        return false
    }

    companion object {

        fun createIntent(context: Context, privateChatSwitch: Int): Intent {
            val intent = Intent(context, PrivateChatSettingActivity::class.java)
            intent.putExtra("PRIVATE_CHAT_SWITCH", privateChatSwitch)
            return intent
        }
    }

    /**
     * Each option row puts its constant into a fresh Intent and the screen finishes. The back
     * button matches no branch, so it finishes without setting a result.
     */
    override fun onClick(v: View) {

        val data = Intent()
        when (v.id) {
            R.id.rl_all_person -> {
                data.putExtra("PRIVATE_CHAT_SWITCH", SettingBean.ALL_PERSON)
            }
            R.id.rl_my_follow -> {
                data.putExtra("PRIVATE_CHAT_SWITCH", SettingBean.MY_FOLLOWER)
            }
            R.id.rl_close -> {
                data.putExtra("PRIVATE_CHAT_SWITCH", SettingBean.CLOSE)
            }
        }

        // The extra is present only after an option row was tapped. The hasExtra check is what
        // keeps the back button from returning OK.
        if (data.hasExtra("PRIVATE_CHAT_SWITCH")) {
            setResult(Activity.RESULT_OK, data)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_chat_setting)

        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_toolbar_title).setText(R.string.pick_sbs_chat)
        findViewById<View>(R.id.btn_back).setOnClickListener(this)

        // option rows
        findViewById<View>(R.id.rl_all_person).setOnClickListener(this)
        findViewById<View>(R.id.rl_my_follow).setOnClickListener(this)
        findViewById<View>(R.id.rl_close).setOnClickListener(this)

        // Falls back to 0 when the extra is missing. A value that matches none of the three
        // constants leaves every check icon as the layout sets it.
        val type: Int = intent.getIntExtra("PRIVATE_CHAT_SWITCH", 0)
        if (type == SettingBean.ALL_PERSON) {
            findViewById<View>(R.id.iv_pick_all_person).visibility = View.VISIBLE
        } else if (type == SettingBean.MY_FOLLOWER) {
            findViewById<View>(R.id.iv_pick_my_follow).visibility = View.VISIBLE
        } else if (type == SettingBean.CLOSE) {
            findViewById<View>(R.id.iv_close).visibility = View.VISIBLE
        }
    }
}
