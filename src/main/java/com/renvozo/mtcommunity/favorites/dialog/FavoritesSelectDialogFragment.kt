/*
 * Shows a bottom dialog that lists a user's favorites folders in two columns and lets the user
 * pick one or ask to create a new one, reporting the choice through
 * OnSelectOrCreateFavoritesListener. onCreate reads the arguments written by newInstance.
 * onViewCreated then builds the views, requests the folders for the uid, wires the clicks and
 * observes the result, and onStart sizes the window. handleResource turns each result into UI: an
 * empty list reports a null selection and closes the dialog, an error shows its message and closes
 * it, and a non-empty list fills the adapter.
 */
package com.renvozo.mtcommunity.favorites.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.FavoritesSelectAdapter
import com.renvozo.common.SafeDialogFragment
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import toast.ToastUtil
import display.DensityUtils

class FavoritesSelectDialogFragment : SafeDialogFragment() {

    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    private val mViewModel by lazy {
        ViewModelProviders.of(this).get(FavoritesSelectDialogFragmentViewModel::class.java)
    }

    private fun getViewModel() = mViewModel

    private var uid: String? = null
    private var dialogTitle: String? = null
    private var blackMode = false

    private var rootLayout: LinearLayout? = null
    private var buildButton: TextView? = null
    private var listener: OnSelectOrCreateFavoritesListener? = null
    private var adapter: FavoritesSelectAdapter? = null
    /**
     * This must be set before the view is created, because initViews and onStart both read it.
     */
    private var dimBackground = false

    private fun setupData() {

    }

    /**
     * Background and text colours follow blackMode. The folder request is only sent when a uid
     * came in the arguments.
     */
    private fun initViews(view: View) {
        rootLayout = view.findViewById(R.id.root_select_favorites_view)
        rootLayout?.setBackgroundResource(
            if (blackMode) R.drawable.community_bg_select_dialog_black else R.drawable.community_bg_favorites_select_dialog
        )
        // With dimBackground set, the sheet stays invisible while loading, and handleResource
        // makes it visible once a non-empty list arrives.
        if (dimBackground) {
            rootLayout?.visibility = View.INVISIBLE
        } else {
            rootLayout?.visibility = View.VISIBLE
        }
        val titleText = view.findViewById<TextView>(R.id.tv_title)
        buildButton = view.findViewById(R.id.tv_build)
        val recycler = view.findViewById<RecyclerView>(R.id.rv_list)
        titleText.setTextColor(resources.getColor(if (blackMode) R.color.color_a2a7ae else R.color.color444648))
        buildButton?.setTextColor(resources.getColor(if (blackMode) R.color.color_a2a7ae else R.color.color444648))
        titleText.text = dialogTitle
        recycler.layoutManager = GridLayoutManager(context, 2)
        adapter = FavoritesSelectAdapter(view.context, blackMode)
        recycler.adapter = adapter
        // The request starts before observeResults attaches an observer. LiveData hands its latest
        // value to a new active observer, so a result that is already stored still reaches
        // handleResource.
        uid?.let { getViewModel().requestFavorites(it) }
    }

    private fun observeResults() {
        getViewModel().favoritesBeanList.observe(this, Observer {
            handleResource(it)
        })
    }

    private fun setListeners() {
        buildButton?.setOnClickListener {
            // The folder limit is only checked once a list has loaded; before that, the create
            // request passes straight through. For example, with a maximum of 10 and 10 folders
            // loaded, a toast names 10 and the dialog stays open.
            if (getViewModel().favoritesBeanList.value?.data != null) {
                val favoritesNum: Int = getViewModel().favoritesBeanList.value?.data?.size
                    ?: -1
                if (favoritesNum >= CommonConfigUtil.getMaxFavoriteFolderNum()) {
                    val format = getString(R.string.meitu_community_can_create_max_favorites_format)
                    val content = String.format(format, "" + CommonConfigUtil.getMaxFavoriteFolderNum())
                    ToastUtil.showShortToast(content)
                    return@setOnClickListener
                }
            }
            // Both paths notify the listener first and then close the dialog, and a listener that
            // was never set simply receives nothing.
            listener?.onCreateFavorites()
            dismissAllowingStateLoss()
        }
        adapter?.setOnItemClickListener {
            listener?.onFavoriteSelected(it)
            dismissAllowingStateLoss()
        }
    }

    fun setDimBackground(dimBackground: Boolean) {
        this.dimBackground = dimBackground
    }

    fun setOnSelectOrCreateFavoritesListener(onSelectOrCreateFavoritesListener: OnSelectOrCreateFavoritesListener) {
        this.listener = onSelectOrCreateFavoritesListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The keys must match the ones newInstance writes. The title falls back to the default
        // string only when its key is absent.
        val arguments = arguments
        if (arguments != null) {
            uid = arguments.getString("key_uid")
            dialogTitle = arguments.getString("key_dialog_title", getString(R.string.meitu_community_select_favorites))
            blackMode = arguments.getBoolean("KEY_BLACK_MODE")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The no-title feature has to be requested before content is attached to the dialog, which
        // is why it happens here before inflation returns the view.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.community_dialog_fragment_favorites_select, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The window spans the screen width, is 333dp tall and is pinned to the bottom. Under
        // dimBackground its dim starts at 0 and is raised to 0.4 only when data arrives.
        if (dialog!!.window != null) {
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val params = dialog!!.window!!.attributes
            if (dimBackground) {
                params.dimAmount = 0f
            }
            params.width = DensityUtils.getScreenWidth()
            params.height = DensityUtils.dip2px(333f)
            params.gravity = Gravity.BOTTOM
            dialog!!.window!!.attributes = params
        }
        dialog!!.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val window = dialog!!.window
        window?.setWindowAnimations(R.style.dialog_show_bottom_style)
        initViews(view)
        setupData()
        setListeners()
        observeResults()
    }


    /**
     * The cache is cleared with the view so that it does not hold views from a destroyed layout.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    interface OnSelectOrCreateFavoritesListener {
        fun onCreateFavorites()

        fun onFavoriteSelected(favoritesBean: FavoritesBean?)
    }

    companion object {
        fun newInstance(
            uid: String,
            dialogTitle: String,
            blackMode: Boolean
        ): FavoritesSelectDialogFragment {
            val args = Bundle()
            args.putString("key_uid", uid)
            args.putString("key_dialog_title", dialogTitle)
            args.putBoolean("KEY_BLACK_MODE", blackMode)
            val fragment = FavoritesSelectDialogFragment()
            fragment.setArguments(args)
            return fragment
        }

        /**
         * Declared as an extension in the companion, it can reach the fragment's private fields. A
         * null resource is ignored.
         */
        private fun FavoritesSelectDialogFragment.handleResource(resource: Resource<*>?) {
            if (resource == null) {
                return
            }
            when (resource.status) {
                Resource.Status.SUCCESS -> {
                    // With no folders to choose from, the listener gets null as the selection and
                    // the dialog closes, so the caller can handle the empty case itself.
                    if (resource.data == null || (resource.data as MutableList<*>).isEmpty()) {
                        listener?.onFavoriteSelected(null)
                        dismissAllowingStateLoss()
                    } else {
                        // This undoes what initViews and onStart did under dimBackground: the
                        // sheet becomes visible and the dim rises from 0 to 0.4.
                        if (dimBackground) {
                            rootLayout?.visibility = View.VISIBLE
                            val layoutParams: WindowManager.LayoutParams? = dialog!!.window?.attributes
                            layoutParams?.dimAmount = 0.4f
                            dialog!!.window?.attributes = layoutParams
                        }
                        adapter?.setData(resource.data as MutableList<FavoritesBean>)
                    }
                }
                // The message is shown only when it is non-empty, but the dialog closes either
                // way.
                Resource.Status.ERROR -> {
                    if (!TextUtils.isEmpty(resource.message)) {
                        ToastUtil.showShortToast(resource.message)
                    }
                    dismissAllowingStateLoss()
                }
                // A no-network result is handled the same way as an error.
                Resource.Status.NONET -> {
                    if (!TextUtils.isEmpty(resource.message)) {
                        ToastUtil.showShortToast(resource.message)
                    }
                    dismissAllowingStateLoss()
                }
                else -> {}
            }
        }

    }

}
