/*
 * Binds simple landmark beans to rows that show a name, a formatted unlock year and a cover image.
 * Each row records its adapter position in its view tag. The adapter's onClick, which the view
 * holder registers on every row, passes that tag to the listener set with
 * setOnPositionClickListener. A single RequestOptions, built at construction, is shared by every
 * cover load.
 */
package landmark

import listener.OnPositionClickListener
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.download.TimeFormatter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.SimpleLandmarkBean
import com.renvozo.mtcommunity.widget.CircleBorderTransformation2
import com.renvozo.util.ImageThumbnailUtils
import frame.GlideRequestsFactory
import display.DensityUtils
import java.util.Locale

class SimpleLandmarkAdapter(
    private val landmarks: List<SimpleLandmarkBean>?,
    private val context: Context
) : RecyclerView.Adapter<SimpleLandmarkAdapter.SimpleLandmarkViewHolder>(), View.OnClickListener {

    private var onPositionClickListener: OnPositionClickListener? = null
    private val requestOptions: RequestOptions

    /**
     * Covers are center-cropped and then passed through CircleBorderTransformation2 with a 0.5 dp
     * value converted to pixels. The placeholder is the same drawable that is shown when a
     * landmark has no cover.
     */
    init {
        requestOptions = RequestOptions()
                .placeholder(R.drawable.community_user_landmark_cover_placeholder)
                .transform(MultiTransformation(
                        CenterCrop(),
                        CircleBorderTransformation2(DensityUtils.dpToPx(context, 0.5f), Color.parseColor("#19000000"))))
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows, so the non-null assertion in onBindViewHolder is not
        // reached for a null list.
        return landmarks?.size ?: 0
    }

    override fun onBindViewHolder(holder: SimpleLandmarkViewHolder, position: Int) {
        holder.adapterPosition.let { realPosition ->
            holder.itemView.tag = realPosition

            // The index comes from the holder's adapter position, the same value that was just
            // stored in the tag.
            landmarks!![realPosition].run {
                //name
                holder.name.text = name

                //time
                holder.time.text = TimeFormatter.formatLandmarkUnlockYear(create_time)

                //cover
                if (!TextUtils.isEmpty(this.cover_url)) {
                    // Any URL that contains "gif" anywhere after lowercasing, such as
                    // ".../a.GIF?x=1", loads the original URL as a GIF. Every other URL loads an
                    // 80 thumbnail URL built by ImageThumbnailUtils.
                    if (this.cover_url.lowercase(Locale.getDefault()).contains("gif")) {
                        Glide.with(context).asGif()
                                .load(this.cover_url)
                                .apply(requestOptions)
                                .into(holder.cover)
                    } else {
                        GlideRequestsFactory.with(context)
                                .load(ImageThumbnailUtils.getThumbnailUrl(
                                        this.cover_url,
                                        80))
                                .apply(requestOptions)
                                .into(holder.cover)
                    }
                } else {
                    // Clearing cancels any pending load on a recycled holder, so an earlier
                    // landmark's image cannot replace the placeholder afterwards.
                    Glide.with(context).clear(holder.cover)
                    holder.cover.setImageResource(R.drawable.community_user_landmark_cover_placeholder)
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleLandmarkViewHolder {
        return SimpleLandmarkViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.community_item_user_city_landmark_landmark, parent, false))
    }

    fun setOnPositionClickListener(onPositionClickListener: OnPositionClickListener) {
        this.onPositionClickListener = onPositionClickListener
    }

    /**
     * The tag holds the Int position stored during binding. An untagged view or an unset listener
     * results in no action.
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

    inner class SimpleLandmarkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cover: ImageView
        val name: TextView
        val time: TextView

        init {
            itemView.setOnClickListener(this@SimpleLandmarkAdapter)

            cover = itemView.findViewById(R.id.iv_landmark_cover)
            name = itemView.findViewById(R.id.tv_landmark_name)
            time = itemView.findViewById(R.id.tv_time)
        }
    }
}
