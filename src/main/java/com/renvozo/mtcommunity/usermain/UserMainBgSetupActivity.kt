/*
 * Shows a list of background pictures for the user's main page and returns the one picked to the
 * caller. A caller starts it with launchUserMainBgSetup, passing the current picture URL, which
 * onCreate reads before asking UserApi for the available pictures. The response callback turns
 * each returned string into a SettingValue, marking the one equal to the current URL as enabled.
 * It then appends them on the UI thread to backgroundBeans, the list the adapter reads. Tapping a
 * row sets RESULT_OK with that row's URL under "url" and finishes, so the caller gets it in
 * onActivityResult under the request code from getRequestCode().
 */
package com.renvozo.mtcommunity.usermain

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.renvozo.bean.SettingValue
import com.renvozo.meitupic.routingannotation.ExportedMethod
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

import api.requests.UserApi

import app.ads.download.PlaceHolderView

import app.window.StatusBarUtils2

import frame.GlideRequestsFactory

import display.DensityUtils

class UserMainBgSetupActivity:CommunityBaseActivity() {
    companion object {
        /**
         * Callers compare the request code in onActivityResult against getRequestCode() to
         * recognise this screen's result.
         */
        private val REQUEST_CODE = 9101
        fun getRequestCode()= REQUEST_CODE

        @ExportedMethod
        @JvmStatic
        fun launchUserMainBgSetup(activity: Activity, url:String?) {
            val intent = Intent(activity, UserMainBgSetupActivity::class.java)
            intent.putExtra("url", url)
            activity.startActivityForResult(intent, getRequestCode())
        }
    }
    private lateinit var recyclerView:RecyclerView
    private var url:String? = null
    private var backgroundRequest:UserApi? = null
    /**
     * Backing list for BackgroundAdapter; it is changed only inside runOnUiThread, so it never
     * changes on another thread while the adapter reads it.
     */
    private val backgroundBeans = arrayListOf<SettingValue>()
    private var stateLayout:PlaceHolderView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils2.setFullScreenLayout(this)
        setContentView(R.layout.activity_user_main_bg_setup)
        // Must run before the request starts, because both callback paths dereference stateLayout
        // with !!.
        initStateLayout(window.decorView)
        // The full-screen layout draws under the status bar, so the root is padded by its height
        // to keep content below it.
        findViewById<View>(R.id.root_view).setPadding(0, StatusBarUtils2.getStatusBarHeight(), 0, 0)
        url = intent.getStringExtra("url")
        backgroundRequest = UserApi()
        findViewById<View>(R.id.icon_back).setOnClickListener {
            onBackClick(it)
        }
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = BackgroundAdapter()
        recyclerView.addItemDecoration(SpacingDecoration())
        backgroundRequest!!.loadBackgroundPics(object : BaseResponseCallback<String>() {
            override fun handleResponseSuccess(response: ResponseBean?, paramRef: String, params: Boolean) {
                super.handleResponseSuccess(response, paramRef, params)
                // A missing response or data leaves the list empty without showing the empty
                // placeholder.
                val dataArray = response?.data?.asJsonArray ?: return
                val loadedBeans = arrayListOf<SettingValue>()
                for (bg in dataArray) {
                    val bgValue = bg.asString
                    val bean = SettingValue().apply {
                        text = bgValue
                        // Example: url "a.jpg" and data ["a.jpg", "b.jpg"] give the first bean
                        // isEnabled true and the second false.
                        isEnabled = TextUtils.equals(this@UserMainBgSetupActivity.url, bgValue)
                    }
                    loadedBeans.add(bean)
                }
                // The entries are collected on the callback's thread; the shared list and the view
                // are updated on the UI thread.
                runOnUiThread {
                    // Appends rather than replaces; onCreate issues the request once, so entries
                    // are not doubled.
                    backgroundBeans.addAll(loadedBeans)
                    showEmptyOrRefresh()
                }
            }

            override fun handleResponseFailure(response: ResponseBean) {
                super.handleResponseFailure(response)
                runOnUiThread { 
                    showErrorState()
                }
            }

            private fun showErrorState() {
                stateLayout!!.showError()
            }


            // An empty result shows the placeholder; otherwise the whole list is new, so the
            // adapter is told to redraw everything.
            private fun showEmptyOrRefresh() {
                if(backgroundBeans.isEmpty()) {
                    stateLayout!!.showEmpty()
                } else {
                    recyclerView.adapter!!.notifyDataSetChanged()
                }
            }
        })
    }

    private fun initStateLayout(v: View) {
        // Builds the placeholder from the vs_place_holder stub with an empty state and a
        // network-error state, each with its own text and image.
        PlaceHolderView.Builder()
                .setViewStub(v.findViewById<ViewStub>(R.id.vs_place_holder))
                .putState(1, R.string.page_no_feed_his,R.drawable.community_icon_music_page_no_feed)
                .putState(2,R.string.community_net_error, R.drawable.bg_nonetwork)
                .build().also { stateLayout = it }
    }


    private fun onBackClick(view: View) {
        finish()
    }

    inner class BackgroundAdapter:RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = backgroundBeans.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // onCreateViewHolder only creates BackgroundViewHolder, so this check always passes
            // for holders from this adapter.
            if(holder is BackgroundViewHolder) {
                backgroundBeans[position].also {
                    holder.bind(it)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val root = LayoutInflater.from(this@UserMainBgSetupActivity).inflate(R.layout.item_user_main_setup, parent, false)
            return BackgroundViewHolder(root)
        }
    }

    inner class BackgroundViewHolder(view:View):RecyclerView.ViewHolder(view) {
        private val coverImage:ImageView = view.findViewById(R.id.cover)
        private val checkLabel:TextView = view.findViewById(R.id.check_label)
        private val checkedIcon:ImageView = view.findViewById(R.id.icon_checked)

        private fun onItemClick(backgroundBean: SettingValue, activity: UserMainBgSetupActivity, view: View) {
            // The tapped URL is returned even when it is already the current one.
            activity.setResult(Activity.RESULT_OK, Intent().apply { putExtra("url", backgroundBean.text) })
            activity.finish()
        }

        fun bind(backgroundBean: SettingValue) {
            GlideRequestsFactory.with(this@UserMainBgSetupActivity)
                    .load(backgroundBean.text)
                    .transform(RoundedCorners(6))
                    .placeholder(R.color.divider_grey)
                    .error(R.color.divider_grey)
                    .into(coverImage)
            // The selected row shows the check icon and hides the label; every other row does the
            // reverse.
            checkedIcon.visibility = if(backgroundBean.isEnabled) View.VISIBLE else View.GONE
            checkLabel.visibility = if(backgroundBean.isEnabled) View.GONE else View.VISIBLE
            // Holders are recycled, so the listener is set again on each bind to point at the
            // current bean.
            itemView.setOnClickListener { onItemClick(backgroundBean, this@UserMainBgSetupActivity, it) }
        }
    }

    inner class SpacingDecoration : RecyclerView.ItemDecoration() {
        /**
         * Converted once per decoration; with density 2, 16 dp gives 32 px.
         */
        private val spacing:Int = DensityUtils.dpToPx(16f)
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // Each item gets half the spacing on top and the last one also half below. With 32 px
            // spacing that is 32 px at the sides, 16 px between items and 16 px at both ends of
            // the list.
            val pos = parent.getChildAdapterPosition(view)
            outRect.left = spacing
            outRect.right = spacing
            outRect.top = spacing / 2
            if(pos == parent.adapter!!.itemCount - 1) {
                outRect.bottom = spacing / 2
            }
        }
    }
}
