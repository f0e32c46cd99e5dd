/*
 * Menu fragment for picking a video template. It inflates its layout, wires the cancel and OK
 * buttons to the activity handler, and hosts a VideoTemplateSelectorFragment as a child. Analytics
 * events are reported on entry, back and confirm. Views are looked up through a per-id cache that
 * is emptied in onDestroyView.
 */
package com.renvozo.videoedit.edit.menu.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.menu.AbsMenuFragment
import video.template.VideoTemplateSelectorFragment

/**
 * 一键成片 - 模板选择
 */
class VideoTemplateMenuFragment : AbsMenuFragment() {

    companion object {

        /**
         * The argument bundle is attached but empty.
         */
        fun create(): VideoTemplateMenuFragment {
            val bundle = Bundle()
            return VideoTemplateMenuFragment().apply {
                arguments = bundle
            }
        }
    }

    private var templateSelectorFragment: VideoTemplateSelectorFragment? = null

    override fun getLayoutResId(): Int {
        // Returns the pixel size of the higher menu height dimension.
        return BaseApplication.getApplication().resources.getDimensionPixelSize(R.dimen.meitu_app__video_edit_menu_higher_height)
    }

    override fun onBackPressed(): Boolean {
        // The event is reported before the base class handles back.
        EventReporter.onEvent("sp_onekeyno")
        return super.onBackPressed()
    }

    override fun onPrepareEnter() {
        super.onPrepareEnter()
        EventReporter.onEvent("sp_onekey")
    }


    override fun getReportKey(): String {
        return "sp_onekeypage"
    }

    override fun onClick(v: View?) {
        when (v) {
            findCachedViewById(R.id.btn_cancel) -> {
                activityHandler?.onCancel()
            }
            findCachedViewById(R.id.btn_ok) -> {
                // Only confirm reports an event here; cancel just delegates.
                activityHandler?.onConfirm()
                EventReporter.onEvent("sp_onekeyyes")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_menu_template, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so the view lookups in bindClickListeners can find the buttons.
        setupView(view)
        bindClickListeners()
        initTemplateSelector()
    }

    private fun setupView(view: View) {
    }

    private fun bindClickListeners() {
        (findCachedViewById(R.id.btn_cancel) as ImageView).setOnClickListener(this)
        (findCachedViewById(R.id.btn_ok) as ImageView).setOnClickListener(this)
    }

    private fun initTemplateSelector() {
        // 选择框
        childFragmentManager.beginTransaction().apply {
            // An existing child under this tag, such as one restored by the fragment manager, is
            // reused instead of creating a second one.
            templateSelectorFragment = childFragmentManager.findFragmentByTag("VideoTemplateSelectorFragment") as VideoTemplateSelectorFragment?
            val selector = templateSelectorFragment ?: VideoTemplateSelectorFragment.newInstance().also {
                templateSelectorFragment = it
            }
            replace(R.id.layout_video_template_container, selector, "VideoTemplateSelectorFragment")
            // Allows the commit after state is saved, at the risk of losing the transaction if
            // state is later restored.
            commitAllowingStateLoss()
        }
    }

    override fun clearCache() {
        viewCache.clear()
    }

    override fun getFunctionTag(): String {
        return "VideoEditTemplate"
    }

    /**
     * Holds only successful lookups; a missing id is looked up again on every call.
     */
    private val viewCache = mutableMapOf<Int, View>()

    fun findCachedViewById(id: Int): View? {
        // Falls back to the fragment's view, which is null before onCreateView and after
        // onDestroyView.
        return viewCache[id] ?: (view?.findViewById<View>(id)?.also {
            viewCache[id] = it
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptying the cache here keeps views from the destroyed hierarchy from being returned
        // after the view is recreated.
        clearCache()
    }
}
