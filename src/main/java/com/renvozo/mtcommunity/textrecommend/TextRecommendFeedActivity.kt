/*
 * Shows one hot-feed fragment, set up for the old text-recommend tab, in a container below a back
 * button, and records a page statistic for as long as the screen's lifecycle lasts. The static
 * starter only builds an explicit intent. onCreate reuses a fragment already registered under the
 * "text_recommend" tag before it creates a new one, so the feed is never added twice.
 */
package com.renvozo.mtcommunity.textrecommend

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentTransaction
import app.community.hot.HotFeedFragment
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.meitupic.routingannotation.ExportedMethod
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.InitBean

class TextRecommendFeedActivity : CommunityBaseActivity() {

    companion object {
        @ExportedMethod
        @JvmStatic
        fun startTextRecommendFeedActivity(context: Context) {
            val intent = Intent(context, TextRecommendFeedActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community_text_recommend)
        findViewById<View>(R.id.btn_back).setOnClickListener(this::onBackClick)
        // After recreation the fragment manager has already restored the fragment under this tag,
        // so the lookup finds it and no second instance is built.
        var fragment = supportFragmentManager.findFragmentByTag("text_recommend")
        if (fragment == null) {
            fragment = HotFeedFragment.newInstance(InitBean.TabInfo.TAB_TEXT_RECOMMEND_OLD)
            fragment.setVisibleToUser(true)
        }
        // A restored fragment is already attached, so the transaction runs only for a newly
        // created one; commitAllowingStateLoss does not throw if the state has already been saved.
        if (!fragment.isAdded) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, fragment, "text_recommend")
                    .setTransition(FragmentTransaction.TRANSIT_NONE)
                    .commitAllowingStateLoss()
        }

        // 统计：wzcy_recommend
        PageStatisticsObserver.observe(lifecycle, "mtsq_wzcy_recommend_page") { this }
    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }
}
