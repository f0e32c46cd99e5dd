/*
 * Shows a centered, fixed-width guide dialog with an album cover and one button that shares the
 * album. newInstance packs the album and a resized cover URL into the arguments. onViewCreated
 * reads them back, loads the cover and wires up the button. A click sets shouldDismiss, and onStop
 * reads it, so the dialog closes only once its host stops.
 */
package album.guide

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import album.share.AlbumFacade
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.renvozo.community.album.R
import com.renvozo.community.album.base.util.ImageUtils
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.ui.base.MelveBexBaseDialogFragment
import com.renvozo.community.album.util.DeviceUtils

class MelveBexGuideDialog : MelveBexBaseDialogFragment() {

    /**
     * Set only by the button click. onStop reads it to decide whether to dismiss.
     */
    private var shouldDismiss: Boolean = false

    companion object {
        fun newInstance(albumBean: AlbumBean, imgUrl: String): MelveBexGuideDialog {
            return MelveBexGuideDialog().apply {
                val bundle = Bundle()
                bundle.putParcelable("album_bean", albumBean)
                // The cover URL gets a square thumbnail suffix, sized from 270dp converted to
                // pixels.
                val size = DeviceUtils.dpToPx(270f)
                bundle.putString("cover_url", ImageUtils.appendSquareThumbSuffix(imgUrl, size))
                arguments = bundle
            }
        }
    }

    override fun getTheme(): Int {
        return R.style.MelveBexDialog
    }

    override fun onStart() {
        super.onStart()

        // Taps outside the dialog don't close it. The back key is not blocked here.
        dialog!!.setCanceledOnTouchOutside(false)
        val window = dialog!!.window!!
        val layoutParams = window.attributes
        layoutParams.width = DeviceUtils.getDimenPixelSize(R.dimen.private_album_detail_guide_dialog_width)
        layoutParams.gravity = Gravity.CENTER
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.attributes = layoutParams
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val albumData: AlbumBean? = arguments?.getParcelable("album_bean")

        // Without an album nothing is wired: the button has no handler, no cover loads and no
        // exposure event is sent.
        if (albumData == null) {
            return
        }

        val coverUrl: String? = arguments?.getString("cover_url")
        view.findViewById<FrameLayout>(R.id.melveBexGuideBtn).setOnClickListener {
            // This is set before the activity check, so the dialog still closes on the next onStop
            // even if no share ran.
            shouldDismiss = true

            activity?.let {
                AlbumFacade.apply {
                    shareAlbumWithCover(it, albumData)
                    reportEvent("private_album_invite_click", mapOf("album_id" to albumData.albumId.toString(), "location" to "5"))
                    trackEvent("private_album_popup_click", mapOf("type" to "1", "album_id" to albumData.albumId.toString()), false)
                }
            }
        }

        Glide.with(this)
            .load(coverUrl)
            .apply(RequestOptions().transform(CenterCrop()))
            .into(view.findViewById<ImageView>(R.id.melveBexGuideIv))
        // The exposure event fires each time the view is created, so a recreated view reports it
        // again.
        AlbumFacade.trackEvent("private_album_popup_exp", mapOf("type" to "1", "album_id" to albumData.albumId.toString()), false)
    }


    override fun onStop() {
        super.onStop()
        if (shouldDismiss) {
            // dismissAllowingStateLoss is used because onStop can run after state is saved, and a
            // plain dismiss could throw then.
            dismissAllowingStateLoss()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.private_album_detail_guide_dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
