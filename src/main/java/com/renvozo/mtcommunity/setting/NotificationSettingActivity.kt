/*
 * Lets the user edit eight push-notification flags, each stored as an int where 1 means on, and
 * returns the edited set to the caller. The caller passes a SettingBean through createIntent.
 * initView keeps that bean as the baseline and makes a separate working copy, then sets each
 * switch from the copy. Tapping a row toggles its switch, and a switch change flips the matching
 * flag in the copy. When the screen closes, finish compares the copy with the baseline and hands
 * the copy back as the result only if at least one flag differs.
 */
package com.renvozo.mtcommunity.setting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.renvozo.library.uxkit.context.PermissionCompatActivity
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.SettingBean
import notch.ActivityCallbacks

class NotificationSettingActivity : PermissionCompatActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener,
    ActivityCallbacks {

    /**
     * The bean read from the intent extra. It is never modified after initView, so it stays the
     * baseline that isSettingChanged compares against.
     */
    private var originalSetting: SettingBean? = null
    /**
     * The working copy that onCheckedChanged edits and finish returns. It is a separate object, so
     * edits never reach originalSetting.
     */
    private var currentSetting: SettingBean? = null

    private var newFansSwitch: SwitchCompat? = null
    private var likeSwitch: SwitchCompat? = null
    private var collectionSwitch: SwitchCompat? = null
    private var commentSwitch: SwitchCompat? = null
    private var atMeSwitch: SwitchCompat? = null
    private var privateChatSwitch: SwitchCompat? = null
    private var followerTrendsSwitch: SwitchCompat? = null
    private var mtRecommendSwitch: SwitchCompat? = null

    override fun isAutoCloseActivity(): Boolean {
        return false
    }

    companion object {
        fun createIntent(context: Context, settingBean: SettingBean): Intent {
            val intent = Intent(context, NotificationSettingActivity::class.java)
            intent.putExtra("EXTRA_SETTING_DATA", settingBean)
            return intent
        }
    }

    /**
     * Calls setResult only when a flag differs, so an unchanged screen leaves the caller with
     * Android's default cancelled result and no data.
     */
    override fun finish() {
        if (isSettingChanged()) {
            val data = Intent()
            data.putExtra("EXTRA_SETTING_DATA", currentSetting)
            setResult(Activity.RESULT_OK, data)
        }
        super.finish()
    }

    /**
     * Copies all eight flags field by field into a fresh bean. Without this, currentSetting and
     * originalSetting would be the same object and isSettingChanged would always return false.
     */
    private fun copySettingBean(settingBean: SettingBean): SettingBean = SettingBean().apply {
        push_comment_on = settingBean.push_comment_on
        push_conversation_on = settingBean.push_conversation_on
        push_fan_on = settingBean.push_fan_on
        push_fav_on = settingBean.push_fav_on
        push_feed_on = settingBean.push_feed_on
        push_like_on = settingBean.push_like_on
        push_mention_on = settingBean.push_mention_on
        push_mt_on = settingBean.push_mt_on
    }

    /**
     * Compares the eight flags with null-safe access. If no bean was passed, both sides are null
     * for every field and the result is false. A flag toggled twice, for example 1 to 0 to 1, also
     * counts as unchanged.
     */
    private fun isSettingChanged(): Boolean {
        return currentSetting?.push_mt_on != originalSetting?.push_mt_on
                || currentSetting?.push_feed_on != originalSetting?.push_feed_on
                || currentSetting?.push_conversation_on != originalSetting?.push_conversation_on
                || currentSetting?.push_mention_on != originalSetting?.push_mention_on
                || currentSetting?.push_comment_on != originalSetting?.push_comment_on
                || currentSetting?.push_fav_on != originalSetting?.push_fav_on
                || currentSetting?.push_like_on != originalSetting?.push_like_on
                || currentSetting?.push_fan_on != originalSetting?.push_fan_on
    }

    /**
     * Only the value 1 shows as checked; 0 or any other value leaves the switch unchecked. The
     * method does nothing while currentSetting is null, so the switches keep their layout
     * defaults.
     */
    private fun updateSwitches() {
        currentSetting?.let {
            newFansSwitch?.isChecked = (it.push_fan_on == 1)
            likeSwitch?.isChecked = (it.push_like_on == 1)
            collectionSwitch?.isChecked = (it.push_fav_on == 1)
            commentSwitch?.isChecked = (it.push_comment_on == 1)
            atMeSwitch?.isChecked = (it.push_mention_on == 1)
            privateChatSwitch?.isChecked = (it.push_conversation_on == 1)
            followerTrendsSwitch?.isChecked = (it.push_feed_on == 1)
            mtRecommendSwitch?.isChecked = (it.push_mt_on == 1)
        }
    }

    /**
     * Flips the stored flag instead of copying isChecked, which relies on the flag and the switch
     * staying in step. For example, push_like_on = 1 becomes 0 when the like switch changes. A
     * value other than 1 becomes 1.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.switch_new_fans -> currentSetting?.let {
                it.push_fan_on = (if ((it.push_fan_on == 1)) 0 else 1)
            }
            R.id.switch_like -> {
                currentSetting?.let {
                    it.push_like_on = (if ((it.push_like_on == 1)) 0 else 1)
                }
            }
            R.id.switch_collection -> {
                currentSetting?.let {
                    it.push_fav_on = (if ((it.push_fav_on == 1)) 0 else 1)
                }
            }
            R.id.switch_comment -> {
                currentSetting?.let {
                    it.push_comment_on = (if ((it.push_comment_on == 1)) 0 else 1)
                }
            }
            R.id.switch_at_me -> {
                currentSetting?.let {
                    it.push_mention_on = (if ((it.push_mention_on == 1)) 0 else 1)
                }
            }
            R.id.switch_private_chat -> {
                currentSetting?.let {
                    it.push_conversation_on = (if ((it.push_conversation_on == 1)) 0 else 1)
                }
            }
            R.id.switch_follower_trends -> {
                currentSetting?.let {
                    it.push_feed_on = (if ((it.push_feed_on == 1)) 0 else 1)
                }
            }
            R.id.switch_mt_recommend -> {
                currentSetting?.let {
                    it.push_mt_on = (if ((it.push_mt_on == 1)) 0 else 1)
                }
            }
        }
    }

    /**
     * A row tap calls toggle on its switch, and the switch then reaches onCheckedChanged, so the
     * flag flips on this one path. The back button goes through finish, so it also returns the
     * result.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_back -> {
                finish()
            }
            R.id.rl_new_fans -> newFansSwitch?.toggle()
            R.id.rl_like -> likeSwitch?.toggle()
            R.id.rl_collection -> collectionSwitch?.toggle()
            R.id.rl_comment -> commentSwitch?.toggle()
            R.id.rl_at_me -> atMeSwitch?.toggle()
            R.id.rl_private_chat -> privateChatSwitch?.toggle()
            R.id.rl_follower_trends -> followerTrendsSwitch?.toggle()
            R.id.rl_mt_recommend -> mtRecommendSwitch?.toggle()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push_setting)
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_toolbar_title).setText(R.string.meitu_community_push_notification)
        findViewById<View>(R.id.btn_back).setOnClickListener(this)

        newFansSwitch = findViewById(R.id.switch_new_fans)
        likeSwitch = findViewById(R.id.switch_like)
        collectionSwitch = findViewById(R.id.switch_collection)
        commentSwitch = findViewById(R.id.switch_comment)
        atMeSwitch = findViewById(R.id.switch_at_me)
        privateChatSwitch = findViewById(R.id.switch_private_chat)
        followerTrendsSwitch = findViewById(R.id.switch_follower_trends)
        mtRecommendSwitch = findViewById(R.id.switch_mt_recommend)

        // The safe cast yields null when the extra is missing or is not a SettingBean. After that,
        // toggles change nothing and no result is set.
        originalSetting = intent.getSerializableExtra("EXTRA_SETTING_DATA") as? SettingBean
        currentSetting = originalSetting?.let { copySettingBean(it) }

        // Runs before any check-change listener is attached. Setting isChecked here must not reach
        // onCheckedChanged, or the flags would be flipped away from their loaded values.
        updateSwitches()

        // rows toggle their switch
        findViewById<View>(R.id.rl_new_fans).setOnClickListener(this)
        findViewById<View>(R.id.rl_like).setOnClickListener(this)
        findViewById<View>(R.id.rl_collection).setOnClickListener(this)
        findViewById<View>(R.id.rl_comment).setOnClickListener(this)
        findViewById<View>(R.id.rl_at_me).setOnClickListener(this)
        findViewById<View>(R.id.rl_private_chat).setOnClickListener(this)
        findViewById<View>(R.id.rl_follower_trends).setOnClickListener(this)
        findViewById<View>(R.id.rl_mt_recommend).setOnClickListener(this)

        // switch
        newFansSwitch?.setOnCheckedChangeListener(this)
        likeSwitch?.setOnCheckedChangeListener(this)
        collectionSwitch?.setOnCheckedChangeListener(this)
        commentSwitch?.setOnCheckedChangeListener(this)
        atMeSwitch?.setOnCheckedChangeListener(this)
        privateChatSwitch?.setOnCheckedChangeListener(this)
        followerTrendsSwitch?.setOnCheckedChangeListener(this)
        mtRecommendSwitch?.setOnCheckedChangeListener(this)

    }
}
