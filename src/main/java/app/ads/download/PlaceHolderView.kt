/*
 * Shows one of several numbered placeholder screens inside a ViewStub, which is inflated on the
 * first show. The Builder pairs the stub with a SparseArray mapping state numbers to ViewState
 * records, and build() hands both to the private constructor. showState looks up the record,
 * inflates the stub once and caches its child views. It then fills those views from the record,
 * and either hides the inflated view or shows it with topMargin and bottomMargin re-applied.
 * currentState only advances once the stub is inflated, and calling again with the current state
 * does nothing.
 */
package app.ads.download

import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.renvozo.mtcommunity.R
import com.renvozo.util.ActivityUtils
import frame.GlideRequestsFactory

/**
 * 占位图处理
 *
 * 使用：
 * 1. xml 中添加 ViewStub，其 layout 中可包含 iv_place_holder_stub、tv_place_holder_stub_title、
 *    tv_place_holder_stub、btn_place_holder_stub
 *
 * ```
 * <ViewStub
 *       android:id="@+id/vs_place_holder"
 *       android:layout="@layout/..."
 *       android:layout_width="match_parent"
 *       android:layout_height="match_parent" />
 * ```
 *
 * 2. 代码中调用：
 * ```
 *    PlaceHolderView.Builder()
 *            .setViewStub(vsPlaceHolder)
 *            // 添加状态：无数据
 *            .addNoDataState()
 *            .addNoNetworkState()
 *            .build()
 *
 *    // 切换状态
 *    mPlaceHolderView.showEmpty()
 *    mPlaceHolderView.showError()
 *    mPlaceHolderView.hide()
 * ```
 *
 * 更多自定义样式使用:
 *
 * ```
 *    PlaceHolderView.Builder()
 *       .setViewStub(vsPlaceHolder)
 *       // 添加错误状态
 *       .addErrorState(R.string.a, R.drawable.b)
 *       .build()
 *
 *  // 切换状态
 *  mPlaceHolderView.showState(state)
 * ```
 */
class PlaceHolderView private constructor(private val viewStub: ViewStub,
        private val states: SparseArray<ViewState>) {

    /**
     * Null until the first showState of a registered state; isShowing stays false while it is
     * null.
     */
    private var inflateStub: View? = null

    private var imageView: ImageView? = null
    private var titleView: TextView? = null
    private var subtitleView: TextView? = null
    private var buttonView: TextView? = null

    /**
     * Starts at 0, which is none of HIDE, EMPTY or ERROR, so the first call with any of them is
     * not skipped by the equality check.
     */
    private var currentState: Int = 0

    // 占位视图的上边距
    var topMargin: Int = 0
        set(topMargin) {
            // Kept for the next showState; if the view is already inflated it is written at once,
            // and reassigning layoutParams triggers the re-layout. The cast throws
            // ClassCastException unless the parent supplies MarginLayoutParams.
            field = topMargin
            inflateStub?.let {
                val params = it.layoutParams as ViewGroup.MarginLayoutParams
                if (params.topMargin != topMargin) {
                    params.topMargin = topMargin
                    it.layoutParams = params
                }
            }
        }

    var bottomMargin: Int = 0
        set(bottomMargin) {
            field = bottomMargin
            inflateStub?.let {
                val params = it.layoutParams as ViewGroup.MarginLayoutParams
                if (params.bottomMargin != bottomMargin) {
                    params.bottomMargin = bottomMargin
                    it.layoutParams = params
                }
            }
        }

    /**
     * @return 当前状态
     */
    val state: Int
        get() = currentState

    /**
     * @return true if 当前占位图已经打开
     */
    val isShowing: Boolean
        get() = inflateStub != null && currentState != Companion.HIDE

    /**
     * 隐藏占位图
     */
    fun hide() {
        showState(Companion.HIDE)
    }

    /**
     * 展示无数据视图
     */
    fun showEmpty() {
        showState(Companion.EMPTY)
    }

    /**
     * 展示错误视图
     */
    fun showError() {
        showState(Companion.ERROR)
    }

    private fun inflate() {
        // Inflates only once, because ViewStub.inflate on a stub already replaced in its parent
        // throws IllegalStateException.
        if (inflateStub == null) {
            inflateStub = viewStub.inflate()
            inflateStub?.let {
                imageView = it.findViewById(R.id.iv_place_holder_stub)
                titleView = it.findViewById(R.id.tv_place_holder_stub_title)
                subtitleView = it.findViewById(R.id.tv_place_holder_stub)
                buttonView = it.findViewById(R.id.btn_place_holder_stub)
            }
        }
    }

    /**
     * 展示一个特别类型视图
     * @param state 状态编号
     */
    fun showState(state: Int) {
        if (currentState == state) return
        // An unregistered number skips the content update, but if the stub is already inflated the
        // visibility branch below still runs on the previous content.
        val viewState = states.get(state)
        if (viewState != null) {
            inflate()
            // When this reports true no view is touched and currentState keeps its old value.
            if (ActivityUtils.isActivityDestroyed(inflateStub)) {
                return
            }
            // titleRes goes to tv_place_holder_stub and a non-zero subtitleRes to
            // tv_place_holder_stub_title. So putStateWithSubtitle(state, a, b, img) puts a in
            // tv_place_holder_stub_title and b in tv_place_holder_stub.
            subtitleView?.setText(viewState.titleRes)
            if (viewState.subtitleRes != 0) {
                titleView?.setText(viewState.subtitleRes)
            }
            // The title view is visible only for state 1, the EMPTY value; for ERROR or a custom
            // number it is GONE even when subtitleRes was set.
            titleView?.visibility = if (state == 1) View.VISIBLE else View.GONE
            imageView?.let {
                if (viewState.imageRes != 0) {
                    it.visibility = View.VISIBLE
                    GlideRequestsFactory.with(it).load(viewState.imageRes).into(it)
                } else {
                    it.visibility = View.GONE
                }
            }
            buttonView?.let {
                if (viewState.buttonRes != 0) {
                    it.visibility = View.VISIBLE
                    it.setText(viewState.buttonRes)
                } else {
                    it.visibility = View.GONE
                }
                // The listener is set only when present, so a state without one leaves any
                // listener from an earlier state on the same button.
                viewState.listener?.let { listener -> it.setOnClickListener(listener) }
            }
        }
        if (state == Companion.HIDE) {
            inflateStub?.let {
                if (ActivityUtils.isActivityDestroyed(inflateStub)) {
                    return
                }
                it.visibility = View.GONE
            }
        } else {
            inflateStub?.let {
                if (ActivityUtils.isActivityDestroyed(inflateStub)) {
                    return
                }
                // Re-applied on every show so margins set before inflation take effect; params are
                // reassigned only when a value changed.
                val params = it.layoutParams as ViewGroup.MarginLayoutParams
                if (params.topMargin != topMargin) {
                    params.topMargin = topMargin
                    it.layoutParams = params
                }
                if (params.bottomMargin != bottomMargin) {
                    params.bottomMargin = bottomMargin
                    it.layoutParams = params
                }
                it.visibility = View.VISIBLE
            }
        }
        // Without an inflated view nothing changed, so the state stays as it was; e.g. hide()
        // before any show keeps currentState at 0 and a later showEmpty() still runs.
        if (inflateStub != null)
            currentState = state
    }

    companion object {
        private const val HIDE = -1
        private const val EMPTY = 1
        private const val ERROR = 2
    }

    private class ViewState constructor(@param:StringRes @field:StringRes @get:StringRes val titleRes: Int,
            @param:DrawableRes @field:DrawableRes @get:DrawableRes val imageRes: Int,
            @param:StringRes @field:StringRes @get:StringRes val subtitleRes: Int = 0,
            @param:StringRes @field:StringRes @get:StringRes val buttonRes: Int = 0,
            val listener: View.OnClickListener? = null)

    /**
     * Every adder returns this for chaining, and a state number put twice keeps only the last
     * record. For example, addNoDataState and addSearchEmptyState both write EMPTY, so whichever
     * runs last wins.
     */
    class Builder {
        private var viewStub: ViewStub? = null
        private val states = SparseArray<ViewState>()

        /**
         * 添加无数据状态
         */
        fun addNoDataState(): Builder {
            return this.addEmptyState(R.string.meitu_community_search_no_data,
                    R.drawable.community_icon_no_data_default)
        }

        /**
         * 添加搜索无结果空状态
         */
        fun addSearchEmptyState(): Builder {
            return this.putStateWithSubtitle(EMPTY,
                    R.string.community_search_no_data_title,
                    R.string.community_search_no_data_subtitle,
                    R.drawable.community_icon_music_page_no_feed)
        }

        /**
         * 添加无网络状态
         */
        fun addNoNetworkState(): Builder {
            return this.addErrorState(R.string.community_no_network_notify, R.drawable.bg_nonetwork)
        }

        /**
         * 添加空状态
         */
        fun addEmptyState(@StringRes titleRes: Int, @DrawableRes drawableRes: Int): Builder {
            return this.putState(Companion.EMPTY, titleRes, drawableRes)
        }

        /**
         * 添加错误状态
         */
        fun addErrorState(@StringRes titleRes: Int, @DrawableRes drawableRes: Int): Builder {
            return this.putState(Companion.ERROR, titleRes, drawableRes)
        }

        /**
         * 添加指定状态
         */
        fun putState(state: Int, @StringRes titleRes: Int, @DrawableRes drawableRes: Int): Builder {
            this.states.put(state, ViewState(titleRes, drawableRes))
            return this
        }

        fun putStateWithSubtitle(state: Int, @StringRes firstTitleRes: Int, @StringRes secondTitleRes: Int, @DrawableRes drawableRes: Int): Builder {
            this.states.put(state, ViewState(secondTitleRes, drawableRes,
                    subtitleRes = firstTitleRes))
            return this
        }

        /**
         * 添加带按钮的指定状态
         */
        fun putStateWithButton(state: Int, @StringRes titleRes: Int, @DrawableRes drawableRes: Int,
                @StringRes buttonRes: Int, listener: View.OnClickListener): Builder {
            this.states.put(state, ViewState(titleRes, drawableRes, buttonRes = buttonRes,
                    listener = listener))
            return this
        }

        /**
         * 构建占位图对象.
         */
        fun build(): PlaceHolderView {
            if (this.viewStub == null) {
                throw IllegalArgumentException("需要添加 ViewStub")
            }
            if (this.states.size() == 0) {
                throw IllegalArgumentException("需要添加状态视图")
            }
            return PlaceHolderView(this.viewStub!!, this.states)
        }

        /**
         * 设置占位图的 ViewStub
         */
        fun setViewStub(vsPlaceHolder: ViewStub): Builder {
            this.viewStub = vsPlaceHolder
            return this
        }
    }
}
