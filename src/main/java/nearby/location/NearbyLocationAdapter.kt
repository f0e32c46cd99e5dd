/*
 * Shows nearby locations as rows that can be tapped and checked. Outside search mode, row 0 is a
 * "select nothing" entry and the locations sit one position lower. In search mode, no extra row
 * appears and names are highlighted with the keyword. When the error tip is on, one more row at
 * the end shows a mode-specific empty or error message. Taps turn a row position back into a list
 * index, log it to PageTracker and pass the bean or null to the listener. Only setLocationList and
 * setCurrentLocation refresh the list, so mode, keyword and error flags should be set before them.
 */
package nearby.location

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.community.bean.LocationBean
import com.renvozo.mtcommunity.R
import highlight.KeywordHighlighter

class NearbyLocationAdapter(context: Context, private val recyclerView: RecyclerView, private val itemClickListener: OnLocationSelectedListener?) : RecyclerView.Adapter<NearbyLocationAdapter.LocationViewHolder>() {

    companion object {
        private const val TYPE_LOCATION = 0
        private const val TYPE_EMPTY_ERROR = 1
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private val highlightColor: Int = Color.parseColor("#fb4865")

    /**
     * Stays null until setLocationList. Binding and clicks then treat it as empty.
     */
    private var locationList: List<LocationBean>? = null

    /**
     * Drives the check mark. When it is null, the "select nothing" row is checked.
     */
    private var currentLocation: LocationBean? = null

    private var searchMode = false

    private var keyword: String? = null

    private var showErrorTip = false

    private val locationInfoText = context.getString(R.string.meitu_community_location_info)

    private val normalTextColor: Int = context.resources.getColor(R.color.dark_gray)

    private val outOfRangeTextColor: Int = context.resources.getColor(R.color.color_pinkishGrey)

    /**
     * getChildAdapterPosition can return -1 for a view being removed. The bounds check below drops
     * that case in both modes.
     */
    private val onClickListener = View.OnClickListener { v ->
        val position = recyclerView.getChildAdapterPosition(v)
        if (itemClickListener != null) {
            //不带关键字的时候
            if (position == 0 && !searchMode) {
                itemClickListener.onLocationSelected(null)
            } else {
                // Outside search mode, position 3 maps to index 2 because row 0 is the "select
                // nothing" entry.
                val realPosition = if (searchMode) position else position - 1
                locationList?.let {
                    if (realPosition >= 0 && realPosition < it.size) {
                        if (searchMode) {
                            // Logs the 1-based index, so index 2 is recorded as "3".
                            PageTracker.getInstance().setOutSegments("search_list", (realPosition + 1).toString())
                        } else {
                            PageTracker.getInstance().setOutSegments("recommend_list", (realPosition + 1).toString())
                        }
                        itemClickListener.onLocationSelected(it[realPosition])
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // Outside search mode, 5 locations with the error tip give 7 rows: 0 is "nothing", 1 to 5
        // are locations and 6 is the tip. In search mode, an empty list with the tip gives 1 row.
        var count = locationList?.size ?: 0
        if (!searchMode) count++
        if (showErrorTip) count++
        return count
    }

    override fun getItemViewType(position: Int): Int {
        // Only the last row can be the tip, and only when showErrorTip is set.
        return if (position == itemCount - 1 && showErrorTip) TYPE_EMPTY_ERROR else TYPE_LOCATION
    }

    override fun onBindViewHolder(holder: LocationViewHolder, position: Int) {
        // EmptyViewHolder extends LocationViewHolder, so the single holder type is split here by
        // runtime type.
        if (holder is EmptyViewHolder) {
            if (searchMode) {
                holder.noDataTipView.setText(R.string.nearby_location_search_not_searched_poi_tip)
            } else {
                holder.noDataTipView.setText(R.string.nearby_location_search_not_location_error_tip)
            }
        } else {
            //不带关键字的时候
            if (position == 0 && !searchMode) {
                // Clears any drawable and hides the extra lines, because holders are reused from
                // location rows.
                holder.nameView?.setText(R.string.nearby_location_select_nothing_title)
                holder.nameView?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                holder.infoView?.visibility = View.GONE
                holder.addressView?.visibility = View.GONE
                if (currentLocation == null) {
                    holder.checkFlagView?.visibility = View.VISIBLE
                } else {
                    holder.checkFlagView?.visibility = View.GONE
                }
            } else {
                // Uses the same shift as the click listener, so binding and clicks agree on which
                // bean a row shows.
                val offset = if (searchMode) 0 else -1
                val realPosition = position + offset
                // A null list counts as size 0, so no location row is bound.
                if (realPosition < locationList?.size ?: 0) {
                    locationList?.let {
                        val info = it[realPosition]
                        if (info != null) {
                            if (searchMode) {
                                // KeywordHighlighter builds the highlighted text from the bean and
                                // the trimmed keyword.
                                holder.nameView?.text = keyword?.let { kw ->
                                    KeywordHighlighter.highlightKeyword(info, kw, highlightColor)
                                }
                            } else {
                                holder.nameView?.text = info.name
                            }
                            // Color is set on every bind, both in and out of range, so a reused
                            // row never keeps an old color.
                            if (info.outOfRange == 1) {
                                holder.nameView?.setTextColor(outOfRangeTextColor)
                            } else {
                                holder.nameView?.setTextColor(normalTextColor)
                            }
                            if (TextUtils.isEmpty(info.address)) {
                                holder.addressView?.visibility = View.GONE
                            } else {
                                holder.addressView?.visibility = View.VISIBLE
                                holder.addressView?.text = info.address
                            }
                            holder.infoView?.visibility = View.GONE
                            holder.nameView?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                            // Uses equals, so the bean is checked whenever it equals the selected
                            // one, even if it is a different instance.
                            if (currentLocation != null && currentLocation == info) {
                                holder.checkFlagView?.visibility = View.VISIBLE
                            } else {
                                holder.checkFlagView?.visibility = View.GONE
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationViewHolder {
        return when (viewType) {
            TYPE_LOCATION -> {
                val view = inflater.inflate(R.layout.item_select_nearby_location, parent, false)
                // Only location rows get the click listener. The tip row has none.
                view.setOnClickListener(onClickListener)
                LocationViewHolder(view)
            }

            TYPE_EMPTY_ERROR -> {
                val view = inflater.inflate(R.layout.item_select_nearby_location_error, parent, false)

                EmptyViewHolder(view)
            }

            else -> {
                val view = inflater.inflate(R.layout.item_select_nearby_location, parent, false)
                view.setOnClickListener(onClickListener)
                LocationViewHolder(view)
            }
        }
    }

    fun setCurrentLocation(locationBean: LocationBean) {
        currentLocation = locationBean
        // Rebinds everything, so the check mark moves in one step.
        notifyDataSetChanged()
    }

    fun setLocationList(dataList: List<LocationBean>) {
        locationList = dataList
        // A new list always hides the tip. Callers turn it back on afterwards if it is needed.
        showErrorTip = false
        notifyDataSetChanged()
    }

    fun setSearchMode(search: Boolean) {
        // Does not notify, so the change shows only after the next refresh.
        searchMode = search
    }

    fun setSearchKeyword(word: String?) {
        // Skips when the word is unchanged. A padded word such as " a" after "a" still passes and
        // is trimmed back to "a".
        if (keyword == null && word == null) {
            return
        }
        if (keyword != null && keyword == word) {
            return
        }
        keyword = word
        if (TextUtils.isEmpty(keyword)) {
            searchMode = false
        } else {
            // Trims characters up to the space code. A word of only spaces is not empty, so it
            // turns search mode on with an empty keyword.
            keyword = keyword?.trim { it <= ' ' }
            searchMode = true
        }
    }

    fun setShowErrorTip(show: Boolean) {
        // Changes the item count without notifying. The caller must refresh for the tip row to
        // appear or disappear.
        showErrorTip = show
    }

    /**
     * Each view is nullable because the tip layout reuses this holder and may not contain these
     * ids.
     */
    open class LocationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView?

        val addressView: TextView?

        val infoView: TextView?

        val checkFlagView: View?

        init {
            nameView = itemView.findViewById(R.id.tv_location_name)
            addressView = itemView.findViewById(R.id.tv_address)
            infoView = itemView.findViewById(R.id.tv_location_info)
            checkFlagView = itemView.findViewById(R.id.iv_check_flag)
        }
    }

    /**
     * Fails with a cast error if the tip layout lacks a TextView with this id.
     */
    class EmptyViewHolder(itemView: View) : LocationViewHolder(itemView) {

        val noDataTipView: TextView

        init {
            noDataTipView = itemView.findViewById<View>(R.id.tv_select_nearby_location_no_data_tip) as TextView
        }
    }

    interface OnLocationSelectedListener {
        fun onLocationSelected(locationBean: LocationBean?)
    }
}
