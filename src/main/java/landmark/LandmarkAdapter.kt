/*
 * Binds a list of landmark beans to RecyclerView rows that show a rounded cover thumbnail, a name,
 * an optional linked description, unlock and feed counts and a lock tip. Each bound row stores its
 * adapter position in its view tag. A click on any row goes to the adapter's onClick, which reads
 * the tag back and forwards it to the listener set with setOnPositionClickListener. The Glide
 * request options are built once at construction and shared by every bind.
 */
package landmark

import listener.OnPositionClickListener
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.net.params.NumberFormatter
import app.textlink2.TextLinkHelper
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.LandmarkBean
import com.renvozo.util.ImageThumbnailUtils
import com.renvozo.util.LanguageUtils
import frame.GlideRequestsFactory
import display.DensityUtils

class LandmarkAdapter(private val landmarks: List<LandmarkBean?>?, private val context: Context)
    : RecyclerView.Adapter<LandmarkAdapter.LandmarkViewHolder>(), View.OnClickListener {

    /**
     * Null until set; until then onClick does nothing.
     */
    private var onPositionClickListener: OnPositionClickListener? = null
    private val requestOptions: RequestOptions

    init {
        // 4 dp converted to pixels for the current screen density, so the corner size follows the
        // density.
        val cornerRadius = DensityUtils.dpToPx(context, 4f)
        requestOptions = RequestOptions().placeholder(R.drawable.community_bg_landmark_placeholder)
            .transform(
                MultiTransformation(
                    CenterCrop(),
                    RoundedCorners(cornerRadius)
                )
            )
    }

    override fun getItemCount(): Int {
        // A null list shows no rows.
        return landmarks?.size ?: 0
    }

    override fun onBindViewHolder(holder: LandmarkViewHolder, position: Int) {
        // The holder's adapter position, not the position argument, is used both for the lookup
        // and for the tag. A null bean at that index skips all binding for the row.
        holder.adapterPosition.let { realPosition ->
            landmarks?.get(realPosition)?.let {
                holder.itemView.tag = realPosition

                //cover
                GlideRequestsFactory.with(context)
                    .load(ImageThumbnailUtils.appendThumbSuffix(it.cover_url, 480))
                    .apply(requestOptions)
                    .into(holder.cover)

                // For Simplified Chinese, both counts go into one formatted string. Other
                // languages fill two separate count views inside their own layout. Each branch
                // hides the other branch's view, so a recycled row never shows both.
                if (LanguageUtils.getLanguageCode().equals("zh-Hans")) {
                    holder.lockNum.text =
                        context.resources.getString(R.string.community_city_landmark_state,
                            NumberFormatter.formatCount(it.unlock_count.toLong()),
                            NumberFormatter.formatCount(it.feed_count.toLong())
                        )
                    holder.lockNum.visibility = View.VISIBLE
                    holder.foreignLanguagesLockLayout.visibility = View.GONE
                } else {
                    holder.contentNum.text = NumberFormatter.formatCount(it.feed_count.toLong())
                    holder.unlockUserNum.text = NumberFormatter.formatCount(it.unlock_count.toLong())
                    holder.lockNum.visibility = View.GONE
                    holder.foreignLanguagesLockLayout.visibility = View.VISIBLE
                }

                // The name is centered vertically only when there is no description beneath it.
                // The params are set back on the view so the changed rule takes effect in the next
                // layout.
                val lp = holder.name.layoutParams as RelativeLayout.LayoutParams
                if (TextUtils.isEmpty(it.desc)) {
                    holder.desc.visibility = View.GONE
                    lp.addRule(RelativeLayout.CENTER_VERTICAL)
                } else {
                    lp.removeRule(RelativeLayout.CENTER_VERTICAL)
                    // Builds the description text with links taken from text_link_params.
                    holder.desc.text = TextLinkHelper.setTextWithLinks(
                        context,
                        holder.desc,
                        it.desc,
                        it.text_link_params,
                        3,
                        null
                    )
                    holder.desc.visibility = View.VISIBLE
                }
                holder.name.layoutParams = lp
                //name
                holder.name.text = it.name

                //lockStatus
                if (it.lock_status == 0) {
                    // A lock_status of 0 hides the tip; any other value shows the unlock tip
                    // string.
                    holder.lockState.visibility = View.GONE
                } else {
                    holder.lockState.text =
                        context.resources.getString(R.string.meitu_community_unlock_tip)
                    holder.lockState.visibility = View.VISIBLE
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LandmarkViewHolder {
        return LandmarkViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.community_item_city_landmark, parent, false)
        )
    }

    fun setOnPositionClickListener(onPositionClickListener: OnPositionClickListener) {
        this.onPositionClickListener = onPositionClickListener
    }

    /**
     * The tag holds the Int position stored in onBindViewHolder. An untagged view or a missing
     * listener results in no action.
     */
    override fun onClick(v: View?) {
        v?.let {
            if (v.tag != null) {
                onPositionClickListener?.let { listener ->
                    val position = v.tag as Int
                    listener.onPositionClick(position)
                }
            }
        }
    }

    /**
     * Declared inner so it can register the enclosing adapter as each row's click listener. Its
     * views are looked up once per holder, not on every bind.
     */
    inner class LandmarkViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val cover: ImageView
        val name: TextView
        val desc: TextView
        val lockState: TextView
        val lockNum: TextView
        val foreignLanguagesLockLayout: LinearLayout
        val unlockUserNum: TextView
        val contentNum: TextView

        init {
            itemView.setOnClickListener(this@LandmarkAdapter)
            cover = itemView.findViewById(R.id.iv_landmark_cover)
            name = itemView.findViewById(R.id.tv_name)
            desc = itemView.findViewById(R.id.tv_dec)
            lockState = itemView.findViewById(R.id.tv_lock_state)
            lockNum = itemView.findViewById(R.id.tv_lock_num)
            foreignLanguagesLockLayout =
                itemView.findViewById(R.id.ll_foreign_languages_lock_num)
            unlockUserNum = itemView.findViewById(R.id.tv_unlock_user_num)
            contentNum = itemView.findViewById(R.id.tv_content_num)
        }
    }

    companion object

}
