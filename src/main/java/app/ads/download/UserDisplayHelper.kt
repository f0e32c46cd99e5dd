/*
 * Fills avatar ImageViews and nickname or identity-label TextViews, and formats fan counts. Avatar
 * loading uses buildAvatarOptions to get a circular CircleWithKolTransform with an optional border
 * and a badge chosen by user type, then makes a Glide request with the default header as
 * placeholder. The text helpers build spannables: the nickname gets a gender icon through an image
 * span, and the identity label gets a gradient tag over its prefix. Sizes and colors are computed
 * once, on first use of the object.
 */
package app.ads.download

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.widget.CenteredImageSpan
import com.renvozo.mtcommunity.widget.CircleWithKolTransform
import com.renvozo.mtcommunity.widget.RoundedTagSpan
import display.DensityUtils
import app.net.params.NumberFormatter
import frame.GlideRequestsFactory

/**
 * Helpers for showing user avatars, nicknames, identity labels and fan counts.
 */
object UserDisplayHelper {
    
    private val VIP_ICON = R.drawable.meitu_community_icon_usermain_vip
    private val COMPANY_ICON = R.drawable.meitu_community_icon_usermain_company
    private val MALE_ICON = R.drawable.meitu_community_icon_usermain_nickname_male
    private val FEMALE_ICON = R.drawable.meitu_community_icon_usermain_nickname_female
    private val DRAWABLE_PADDING = DensityUtils.dpToPxInt(6f)
    private val COLOR_ORANGE = Color.parseColor("#ff5e3e")
    private val COLOR_PINK = Color.parseColor("#ff1383")
    private val COLOR_BLUE = Color.parseColor("#51B8FF")
    private val COLOR_LIGHT_BLUE = Color.parseColor("#6C9FFF")
    private val COLOR_WHITE = Color.parseColor("#ffffff")
    /**
     * Read from the screen width once, when the object initializes.
     */
    private val MAX_NAME_WIDTH = DensityUtils.screenWidth() / 2
    private val SMALL_NAME_SIZE = DensityUtils.dpToPx(16f).toFloat()
    private val LARGE_NAME_SIZE = DensityUtils.dpToPx(22f).toFloat()

    fun buildAvatarOptions(
        type: Int,
        borderWidth: Int = 0,
        @ColorInt borderColor: Int = 0,
        borderInsetX: Int = 0,
        borderInsetY: Int = 0
    ): CircleWithKolTransform {
        val transform = CircleWithKolTransform(borderInsetX, borderInsetY)
        if (borderWidth > 0) {
            transform.setBorderWidth(borderWidth)
            // A borderColor of 0 selects the built-in default, so a fully transparent color cannot
            // be requested; with borderWidth 0 or less no border is set.
            transform.setBorderColor(if (borderColor != 0) borderColor else 277383304)
        }
        // Type 2 gets the VIP badge, types 1 and 3 the company badge, and any other type no badge.
        when (type) {
            2 -> transform.setKolResId(VIP_ICON)
            3, 1 -> transform.setKolResId(COMPANY_ICON)
            else -> {} // No icon
        }
        return transform
    }

    @JvmStatic
    fun loadAvatar(
        imageView: ImageView,
        avatarUrl: String?,
        type: Int,
        borderWidth: Int = 0,
        @ColorInt borderColor: Int = 0,
        targetSize: Int = -1,
        borderInsetX: Int = 0,
        borderInsetY: Int = 0
    ) {
        val avatarOptions = buildAvatarOptions(type, borderWidth, borderColor, borderInsetX, borderInsetY)
        var resolvedSize = targetSize
        // A measured width overrides targetSize. With width 0 (not laid out yet) and the default
        // -1, no override is applied and Glide sizes from the view.
        if (imageView.width > 0) {
            resolvedSize = imageView.width
        }
        // With no URL the default header itself is loaded, so no error drawable is needed; a URL
        // that fails falls back to the same drawable.
        if (TextUtils.isEmpty(avatarUrl)) {
            val defaultRes = R.drawable.icon_default_header
            val builder = GlideRequestsFactory.with(imageView.context)
                .load(defaultRes)
                .placeholder(defaultRes)
                .transform(avatarOptions)
            if (resolvedSize > 0) {
                builder.override(resolvedSize)
            }
            builder.into(imageView)
        } else {
            val defaultRes = R.drawable.icon_default_header
            val builder = GlideRequestsFactory.with(imageView.context)
                .load(avatarUrl)
                .transform(avatarOptions)
                .placeholder(defaultRes)
                .error(defaultRes)
            if (resolvedSize > 0) {
                builder.override(resolvedSize)
            }
            builder.into(imageView)
        }
    }

    @JvmStatic
    fun setNicknameWithIcon(textView: TextView, nickname: String?, gender: String?) {
        if (TextUtils.isEmpty(nickname)) {
            return
        }
        val iconRes = if ("f" == gender) FEMALE_ICON else MALE_ICON
        // Names over nine characters shrink to 16 dp and are capped at half the screen width: a
        // ten-letter name takes this branch, while a nine-letter one gets 22 dp with no cap.
        if (nickname!!.length > 9) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SMALL_NAME_SIZE)
            textView.maxWidth = MAX_NAME_WIDTH
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, LARGE_NAME_SIZE)
            textView.maxWidth = Integer.MAX_VALUE
        }
        val iconDrawable = BaseApplication.getApplication().resources.getDrawable(iconRes)
        val nameLength = nickname.length
        // The placeholder text after the name is replaced by the gender icon
        val spannableString = SpannableStringBuilder(nickname + "{MTXX_IMAGE_HOLDER}")
        // The left bound DRAWABLE_PADDING sets the icon apart from the name, and the width stays
        // the intrinsic width.
        iconDrawable.setBounds(
            DRAWABLE_PADDING,
            0,
            DRAWABLE_PADDING + iconDrawable.intrinsicWidth,
            iconDrawable.intrinsicHeight
        )
        // The span covers exactly the 19 characters of the appended placeholder, so changing the
        // placeholder means changing this length too.
        spannableString.setSpan(
            CenteredImageSpan(iconDrawable),
            nameLength,
            nameLength + 19,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textView.text = spannableString
    }

    /**
     * Type 2 gets the orange-to-pink gradient and every other type the blue one.
     */
    fun buildIdentityLabel(type: Int, description: String): CharSequence {
        val gradientStart: Int
        val gradientEnd: Int
        if (type == 2) {
            gradientStart = COLOR_ORANGE
            gradientEnd = COLOR_PINK
        } else {
            gradientStart = COLOR_BLUE
            gradientEnd = COLOR_LIGHT_BLUE
        }
        val prefix = BaseApplication.getApplication().resources.getString(R.string.meitu_app__identity)
        val spannable = SpannableString(prefix + description)
        // Only the prefix carries the tag; INCLUSIVE_EXCLUSIVE extends it to text inserted at its
        // start but not to text inserted at its end.
        spannable.setSpan(
            RoundedTagSpan(gradientStart, gradientEnd, COLOR_WHITE),
            0,
            prefix.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return spannable
    }

    /**
     * A null user gives "0"; type 1 users always show the fixed count 99990000 formatted, whatever
     * their fan_count is.
     */
    fun formatFanCount(userBean: UserBean?): String {
        return if (userBean != null) {
            if (userBean.type == 1) {
                NumberFormatter.formatIntCount(99990000)
            } else {
                NumberFormatter.formatIntCount(userBean.fan_count)
            }
        } else "0"
    }
}
