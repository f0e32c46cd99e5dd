/*
 * Hosts CityLandmarkFragment under a toolbar titled with the city name. The city uid and name come
 * from the launcher's intent extras. Tapping the top bar scrolls the fragment to the top. The back
 * button finishes the activity through onClick. After recreation, the fragment already restored by
 * the fragment manager is reused by tag instead of being added again.
 */
package com.renvozo.mtcommunity.landmark.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import app.landmark2.CityLandmarkFragment
import click.SingleClickListener
import clickutil.RapidActionGuard
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.pug.core.PugLog

class CommunityCityLandmarkActivity : CommunityBaseActivity(), View.OnClickListener {
    /**
     * This is assigned in onCreate, either by tag lookup or by creating a new instance. The
     * top-bar click reads it when a tap occurs.
     */
    private var fragment: CityLandmarkFragment? = null

    companion object CityLandmarkLauncher {

        /**
         * 启动城市地标页面
         *
         * @param activity 父Activity对象
         * @param uid      id
         * @param cityName   城市名称
         */
        fun start(activity: Activity, uid: Long, cityName: String) {
            // Invalid arguments are only logged, and the activity is still launched with them.
            if (TextUtils.isEmpty(cityName) || uid == 0L) {
                PugLog.recordLevel1Format("Pug", "参数错误")
            }
            val i = Intent()
            i.setClass(activity, CommunityCityLandmarkActivity::class.java)
            i.putExtra("city_uid", uid)
            i.putExtra("city_name", cityName)
            activity.startActivity(i)
        }
    }

    @SuppressLint("StringFormatMatches")
    private fun bindToolbar(listener: View.OnClickListener, topbar: ViewGroup, city_name: String?) {
        val topBarTittle: TextView = topbar.findViewById(R.id.tv_toolbar_title)
        // The cast requires the listener to also be a Context; onCreate passes the activity
        // itself. The city name fills the format string's argument.
        topBarTittle.text = (listener as Context).getString(R.string.community_city_landmark_str, city_name)
        topbar.findViewById<ImageButton?>(R.id.btn_back).setOnClickListener(listener)
        // INVISIBLE rather than GONE, so the button still takes up its space in the bar.
        topbar.findViewById<ImageButton?>(R.id.btn_toolbar_right_navi).visibility = View.INVISIBLE

    }

    /**
     * 处理按钮监听事件
     */
    override fun onClick(v: View) {
        // Any view using this listener finishes the activity, and only the back button is
        // registered. Rapid repeat taps are ignored.
        if (RapidActionGuard.isRapidTap()) return
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.renvozo.mtcommunity.R.layout.community_activity_city_landmark)

        PageStatisticsObserver.observe(lifecycle, "world_citylandmark") { this }

        val uid = intent.getLongExtra("city_uid", 0)
        val city_name = intent.getStringExtra("city_name")


        val topBar = findViewById<ViewGroup>(R.id.top_bar)
        topBar.setOnClickListener(object : SingleClickListener() {
            override fun onSingleClick(v: View) {
                fragment?.scrollToTop()
            }

        })
        // The activity serves as both the click listener and the Context that bindToolbar needs.
        bindToolbar(this, topBar, city_name)

        // After recreation the fragment manager already holds the tagged fragment, so it is looked
        // up rather than added a second time.
        if (savedInstanceState != null) {
            fragment = supportFragmentManager.findFragmentByTag(
                "CityLandmarkFragment"
            ) as CityLandmarkFragment?
        }

        if (fragment == null) {
            // The uid defaults to 0 when the extra is missing.
            fragment = CityLandmarkFragment.newInstance(uid)
            val ft = supportFragmentManager.beginTransaction()
            ft.add(
                R.id.fl_content, fragment!!,
                "CityLandmarkFragment"
            )
            ft.commit()
        }


    }


}
