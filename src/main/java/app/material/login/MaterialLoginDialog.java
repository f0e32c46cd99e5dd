/*
 * Shows a login prompt for a material by inflating a layout into a caller-supplied ViewGroup
 * instead of opening a separate window. showPreviewDialog fills the prompt from a MaterialEntity
 * and saves the material, a weak reference to the tapped view and its adapter position in static
 * fields. showLoginDialog fills it from a raw URL and colour and saves nothing. Both send taps to
 * a guarded handler that removes the layout and, for the download area, starts login with request
 * code 45. refreshSelection replays the saved click, so it depends on showPreviewDialog having run
 * first.
 */
package app.material.login;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.account.AccountEvent;
import com.renvozo.album2.purecolor.PureColorItem;
import com.renvozo.framework.R;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.helper.RoundGradientBackground;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.util.ListUtils;

import java.lang.ref.WeakReference;

import clickutil.RapidActionGuard;
import display.DensityUtils;

import frame.GlideRequestsFactory;

/**
 * 素材登录弹窗
 */
public class MaterialLoginDialog {

    /**
     * Set by showPreviewDialog and read while that call builds the view; it stays set after the
     * prompt is removed.
     */
    public static MaterialEntity material;
    /**
     * Held weakly so a stored item view does not keep its view tree alive; refreshSelection stops
     * when the reference has been cleared.
     */
    private static WeakReference<View> anchorView;
    /**
     * 被选中素材的索引
     */
    private static int selectedMaterialId = -1;

    /**
     * Refreshes every row, then re-sends the click for the saved position with the saved view, but
     * only for event types 0 and 4 and only if that position is still inside the adapter's items.
     * For example, after showPreviewDialog saved position 3, a type 0 event on a list of 5 items
     * calls onItemClick(view, 3); with 3 items nothing is replayed.
     */
    public static void refreshSelection(GroupedMaterialAdapter adapter, AccountEvent event, BaseMaterialFragment.ClickListener itemClickListener) {
        // anchorView is only assigned in showPreviewDialog, so this call must come after it.
        View view = anchorView.get();
        if (view == null) {
            return;
        }

        adapter.notifyDataSetChanged();
        // 对保存的位置重新触发素材点击
        if ((event.getType() == 0 || event.getType() == 4) && ListUtils.isValidIndex(adapter.getItems(), selectedMaterialId)) {
            itemClickListener.onItemClick(view, selectedMaterialId);
        }
    }

    /**
     * The three static fields are written before the null-container check, so the selection is
     * remembered even when no prompt can be shown.
     */
    public static void showPreviewDialog(Activity activity, View anchor, ViewGroup container, MaterialEntity m, int position) {
        material = m;
        anchorView = new WeakReference<>(anchor);
        selectedMaterialId = position;
        if (container == null) {
            return;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // attachToRoot is false so the layout parameters come from container, and the view is then
        // added explicitly; each call adds another copy.
        View dialogView = layoutInflater.inflate(R.layout.meitu_material__login_dialog, container, false);
        container.addView(dialogView);

        // One listener serves the whole layout, the close button and the download area;
        // onPreviewDialogClick tells them apart by view id.
        View.OnClickListener clickListener = v -> onPreviewDialogClick(container, dialogView, activity, v);
        dialogView.setOnClickListener(clickListener);
        dialogView.findViewById(R.id.close_button).setOnClickListener(clickListener);

        TextView downloadName = (TextView) dialogView.findViewById(R.id.download_button);
        View downloadButton = dialogView.findViewById(R.id.download_layout);
        downloadButton.setOnClickListener(clickListener);

        AppCompatImageView previewImage = (AppCompatImageView) dialogView.findViewById(R.id.preview);
        ImageView lockView = (ImageView) dialogView.findViewById(R.id.iv_lock);
        RoundGradientBackground bg = (RoundGradientBackground) dialogView.findViewById(R.id.preview_shader);
        bg.setRoundedCorners(false, false, true, true);
        bg.setHasBorder(false);
        bg.setCornerRadiusDp(4.0F);

        // Defaults to opaque black when the material has no colour string; a non-empty string goes
        // through Color.parseColor, which throws for text it cannot parse.
        int color = 0xff000000;
        if (!TextUtils.isEmpty(material.getMaterialColor())) {
            color = Color.parseColor(material.getMaterialColor());
        }

        // The preview's background is tinted only when it is a GradientDrawable; other backgrounds
        // keep their own colour.
        Drawable d = previewImage.getBackground();
        if (d instanceof GradientDrawable) {
            ((GradientDrawable) d).setColor(color);
        }


        // Registers FitCenter for results decoded as WebpDrawable, while the request below applies
        // CenterCrop and then 4dp RoundedCorners converted to pixels.
        RequestOptions defaultRequestOptions = new RequestOptions()
                .optionalTransform(WebpDrawable.class, new WebpDrawableTransformation(new FitCenter()));

        // Prefers the large preview and falls back to the normal one only when the large URL is
        // null or empty.
        String imagePath = material.getLargePreviewUrl();
        if (TextUtils.isEmpty(imagePath)) {
            imagePath = material.getPreviewUrl();
        }
        GlideRequestsFactory.with(activity)
                .load(imagePath)
                .placeholder(R.drawable.meitu_camera__filter_default_icon)
                .error(R.drawable.meitu_camera__filter_default_icon)
                .apply(defaultRequestOptions)
                .transform(new CenterCrop(), new RoundedCorners(DensityUtils.dp2px(4.0F)))
                .into(previewImage);

        PureColorItem item = bg.getPureColorItem();
        item.setSolidColor(color);
        // Masking with 0xFFFFFF clears the alpha byte, which gives the same RGB fully transparent,
        // so the shader fades from the solid colour to nothing: 0xFF3366CC becomes 0x003366CC.
        item.setGradientColor(0xFFFFFF & color);
        bg.setPureColorItem(item);
        // The download label text and the lock icon share the material colour.
        downloadName.setTextColor(color);
        lockView.setColorFilter(color);
    }

    /**
     * Uses the same layout as showPreviewDialog but is driven by the given url and colour. It
     * leaves the static selection fields untouched, so a later refreshSelection still uses
     * whatever showPreviewDialog saved last.
     */
    public static void showLoginDialog(Activity activity, ViewGroup container, String url, int color) {
        if (container == null) {
            return;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View dialogView = layoutInflater.inflate(R.layout.meitu_material__login_dialog, container, false);
        container.addView(dialogView);

        View.OnClickListener clickListener = v -> onDialogClick(container, dialogView, activity, v);
        dialogView.setOnClickListener(clickListener);
        dialogView.findViewById(R.id.close_button).setOnClickListener(clickListener);

        TextView downloadName = (TextView) dialogView.findViewById(R.id.download_button);
        View downloadButton = dialogView.findViewById(R.id.download_layout);
        downloadButton.setOnClickListener(clickListener);

        AppCompatImageView previewImage = (AppCompatImageView) dialogView.findViewById(R.id.preview);
        ImageView lock = (ImageView) dialogView.findViewById(R.id.iv_lock);
        RoundGradientBackground bg = (RoundGradientBackground) dialogView.findViewById(R.id.preview_shader);
        bg.setRoundedCorners(false, false, true, true);
        bg.setHasBorder(false);
        bg.setCornerRadiusDp(4.0F);

        // The background gets color as passed, before the zero fallback below, so a 0 here tints
        // it fully transparent.
        Drawable d = previewImage.getBackground();
        if (d instanceof GradientDrawable) {
            ((GradientDrawable) d).setColor(color);
        }

        RequestOptions defaultRequestOptions = new RequestOptions()
                .optionalTransform(WebpDrawable.class, new WebpDrawableTransformation(new FitCenter()));

        // With no url, the default icon itself is loaded by resource id, so no placeholder is set.
        if (url == null) {
            GlideRequestsFactory.with(activity)
                    .load(Integer.valueOf(R.drawable.meitu_camera__filter_default_icon))
                    .error(R.drawable.meitu_camera__filter_default_icon)
                    .apply(defaultRequestOptions)
                    .transform(new CenterCrop(), new RoundedCorners(DensityUtils.dp2px(4.0F)))
                    .into(previewImage);
        } else {
            GlideRequestsFactory.with(activity)
                    .load(url)
                    .placeholder(R.drawable.meitu_camera__filter_default_icon)
                    .error(R.drawable.meitu_camera__filter_default_icon)
                    .apply(defaultRequestOptions)
                    .transform(new CenterCrop(), new RoundedCorners(DensityUtils.dp2px(4.0F)))
                    .into(previewImage);
        }
        // A colour of 0 is treated as unset and becomes opaque black for the shader, label and
        // lock; its masked gradient colour is then 0.
        if (color == 0) {
            color = 0xff000000;
        }
        PureColorItem item = bg.getPureColorItem();
        item.setSolidColor(color);
        item.setGradientColor(0xFFFFFF & color);
        bg.setPureColorItem(item);
        downloadName.setTextColor(color);
        lock.setColorFilter(color);
    }

    /**
     * Returns early while RapidActionGuard reports a rapid tap, so a quick second tap does
     * nothing. Each handled id removes the prompt, and only the download area also opens login.
     */
    private static void onPreviewDialogClick(ViewGroup container, View dialogView, Activity activity, View v) {
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.close_button) {
            container.removeView(dialogView);
        }
        else if (id == R.id.download_layout) {
            // The prompt is removed before login starts, so it is already gone when the login flow
            // for request code 45 begins.
            container.removeView(dialogView);
            AccountLoginHelper.loginWithRequestCode(activity, 45);
        }
        else if (id == R.id.container) {
            container.removeView(dialogView);
        }
    }

    /**
     * Same handling as onPreviewDialogClick, for prompts built by showLoginDialog.
     */
    private static void onDialogClick(ViewGroup container, View dialogView, Activity activity, View v) {
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.close_button)
        {
            container.removeView(dialogView);
        }
        else if (id == R.id.download_layout)
        {
            container.removeView(dialogView);
            //打开登录
            AccountLoginHelper.loginWithRequestCode(activity, 45);
        }
        else if (id == R.id.container)
        {
            container.removeView(dialogView);
        }
    }
}
