/*
 * Picks a promotional PopIcon, loads its image into a configured button, and routes taps to a
 * WeChat mini program, an installed app or a web download dialog. The constructor picks the icon
 * and derives schemeUri once. bindView must then be called to decide visibility and start the
 * Glide load. Only a successful load makes this controller the button's click listener, so onClick
 * can run only after an icon has been shown. PromotionConfig supplies view ids, placement, tint
 * and size. Every listener call is guarded, so the listener may be null.
 */
package promotion;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.meitupic.framework.pushagent.helper.PopIconHelper;
import com.renvozo.meitupic.framework.pushagent.widget.OperateAdDialog;
import com.renvozo.meitupic.framework.share.ShareHelper;
import com.renvozo.meitupic.framework.web.AbsOperateWebviewActivity;
import com.renvozo.pushagent.bean.PopIcon;

import app.util3.AppTools;
import frame.GlideRequestsFactory;
import frame.ImageRequest;
import logging.Logger2;

public class PromotionController extends AbsUIController implements View.OnClickListener {

    private final PopIcon popIcon;
    /**
     * Null unless the icon has no packageName and a non-empty scheme, so an icon that names a
     * package never counts as a mini program.
     */
    private final Uri schemeUri;

    private PromotionConfig config;
    private PromotionListener listener;

    public PromotionController(@NonNull final Activity activity, @NonNull final PromotionConfig config,
                               @Nullable final PromotionListener listener) {
        super(activity);
        this.config = config;
        this.listener = listener;
        this.popIcon = PopIconHelper.getRandomIcon(config.iconId);
        // For example, an icon with packageName set and any scheme gets a null schemeUri; so does
        // an icon with no package and an empty scheme.
        if (popIcon == null || !TextUtils.isEmpty(popIcon.packageName) || TextUtils.isEmpty(popIcon.scheme)) {
            schemeUri = null;
        } else {
            schemeUri = Uri.parse(popIcon.scheme);
        }
    }

    /**
     * Both the URI scheme and the host must match exactly; any other URI, or a null schemeUri,
     * gives false.
     */
    private boolean isMiniProgramScheme() {
        return schemeUri != null && "mtcommand".equals(schemeUri.getScheme())
                && "miniprogram".equals(schemeUri.getHost());
    }

    /**
     * popIcon is dereferenced without a check. All three tests must pass: a non-empty packageName,
     * an install result above zero, and an installed version code of at least minAppVersion.
     */
    private boolean isAppInstalled() {
        return !TextUtils.isEmpty(popIcon.packageName)
                && AppTools.isPackageInstalled(BaseApplication.getApplication(), popIcon.packageName) > 0
                && (AppTools.getPackageVersionCode(BaseApplication.getApplication(), popIcon.packageName)
                >= popIcon.minAppVersion);
    }

    /**
     * Reads the username, path, type and id query parameters from schemeUri, which
     * isMiniProgramScheme has already shown to be non-null.
     */
    private void openMiniProgram() {
        String originId = schemeUri.getQueryParameter("username");
        String pagePath = schemeUri.getQueryParameter("path");
        String miniProgramType = schemeUri.getQueryParameter("type");
        String btnId = schemeUri.getQueryParameter("id");
        // type stays 0 when the parameter is missing or not an integer. For example, type=abc
        // prints a stack trace and passes 0.
        int type = 0;
        if (!TextUtils.isEmpty(miniProgramType)) {
            try {
                type = Integer.parseInt(miniProgramType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ShareHelper.openWeixinMiniProgramWithType(getActivity(), btnId, originId, pagePath, type);
    }

    /**
     * Opens popIcon.scheme as an ACTION_VIEW intent in a new task. An exception thrown while
     * starting it, such as when no activity matches, is caught and logged, and onAppLaunched is
     * then skipped.
     */
    private void launchScheme() {
        try {
            if (!TextUtils.isEmpty(popIcon.scheme)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(popIcon.scheme));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Activity act = getSecureContextForUI();
                if (act != null) {
                    act.startActivity(intent);
                }
                if (listener != null) {
                    listener.onAppLaunched(popIcon.packageName);
                }
            }
        } catch (Exception e) {
            Logger2.log("PromotionController", "找不到匹配的Activity可以启动");
        }
    }

    /**
     * Decides whether the icon should be shown at all. For example, with skipWhenUnavailable true
     * and the app installed at a new enough version, every check fails, the result is false and
     * bindView hides the container. A mini-program icon is always shown.
     */
    private boolean shouldUseFallback() {
        if (popIcon == null) {
            return false;
        }
        if (isMiniProgramScheme()) {
            return true;
        }
        if (!config.skipWhenUnavailable) {
            return true;
        }
        if (!isAppInstalled()) {
            return true;
        }

        return false;
    }

    private void showOperateDialog() {
        // The UI activity is cast to AbsOperateWebviewActivity before use. With no activity
        // available the method returns and fires no callbacks.
        AbsOperateWebviewActivity absOperateWebviewActivity = (AbsOperateWebviewActivity) getSecureContextForUI();
        if (absOperateWebviewActivity == null) {
            return;
        }
        OperateAdDialog.OperateAdParams operateAdParams = new OperateAdDialog.OperateAdParams();
        operateAdParams.webUrl = popIcon.jumpUrl;
        operateAdParams.closable = true;
        operateAdParams.downloadPackageName = popIcon.packageName;
        // The download and dismiss callbacks report popIcon.id later, when the dialog raises them.
        // onIconShown fires right after the dialog is requested.
        absOperateWebviewActivity.showOperateDialog(new OperateAdDialog.OnDownloadApkListener() {
            @Override
            public void onDownloadRequested() {
                Logger2.log("PromotionController", "onDownloadStart");
                if (listener != null) {
                    listener.onDownloadStarted(popIcon.id);
                }
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Logger2.log("PromotionController", "onDismiss");
                if (listener != null) {
                    listener.onDialogDismissed(popIcon.id);
                }
            }
        }, operateAdParams);
        if (listener != null) {
            listener.onIconShown(popIcon.id);
        }
    }

    @Nullable
    public PopIcon getPopIcon() {
        return popIcon;
    }

    @Override
    public void onClick(View v) {
        // Taps on any other view are ignored. The order matters: a mini-program scheme wins over
        // an installed app, and the dialog is the last resort.
        if (v.getId() == config.buttonId) {
            if (isMiniProgramScheme()) {
                openMiniProgram();
            } else if (isAppInstalled()) {
                launchScheme();
            } else {
                showOperateDialog();
            }
            // onIconClicked fires after whichever action ran, even if launchScheme caught an
            // exception.
            if (listener != null) {
                listener.onIconClicked(popIcon.id);
            }
        }
    }

    public void bindView() {
        final View container = findViewById(config.containerId);
        if (container == null) {
            Logger2.log("PromotionController", "view container is null!");
            return;
        }
        // In the hide path popIcon may be null, so 0 is reported as the id.
        if (!shouldUseFallback()) {
            container.setVisibility(View.GONE);
            if (listener != null) {
                listener.onIconLoaded(popIcon == null ? 0 : popIcon.id, false);
            }
            return;
        }
        final View button = findViewById(config.buttonId);
        if (button == null) {
            Logger2.log("PromotionController", "button is null!");
            return;
        }
        // From here popIcon is non-null, because shouldUseFallback returns false for a null icon.
        ImageRequest request = GlideRequestsFactory.with(button.getContext()).load(popIcon.iconUrl);
        if (config.useTint) {
            request = request.applyTint(true);
        }
        // TextView buttons get a custom target and ImageView buttons a request listener. Any other
        // view type starts no load and leaves the container as it was.
        if (button instanceof TextView) {
            final TextView textView = (TextView) button;
            request.resize(config.iconSize).into(
                    new DrawableTextViewTarget<Drawable>(textView) {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            // The base class first puts the placeholder in the left slot. Clearing
                            // all four slots afterwards removes it, along with any icon in another
                            // slot.
                            super.onLoadCleared(placeholder);
                            textView.setCompoundDrawables(null, null, null, null);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            container.setVisibility(View.GONE);
                            if (listener != null) {
                                listener.onIconLoaded(popIcon.id, false);
                            }
                        }

                        // The base target calls this with null on load start, clear and failure.
                        // Returning early means only a real image sets bounds, reveals the
                        // container or attaches the click listener.
                        @Override
                        public void setResource(@Nullable Drawable resource) {
                            if (resource == null) {
                                return;
                            }
                            // Forces a square of config.iconSize on every side, replacing the
                            // intrinsic bounds that setDrawable would otherwise use.
                            resource.setBounds(
                                    0,
                                    0,
                                    config.iconSize,
                                    config.iconSize
                            );
                            // A gravity value outside these cases places the drawable nowhere, but
                            // the container is still made visible below.
                            switch (config.gravity) {
                                case Gravity.LEFT:
                                case Gravity.START:
                                    textView.setCompoundDrawables(resource, null, null, null);
                                    break;

                                case Gravity.RIGHT:
                                case Gravity.END:
                                    textView.setCompoundDrawables(null, null, resource, null);
                                    break;

                                case Gravity.TOP:
                                    textView.setCompoundDrawables(null, resource, null, null);
                                    break;

                                case Gravity.BOTTOM:
                                    textView.setCompoundDrawables(null, null, null, resource);
                                    break;

                                case Gravity.CENTER:
                                    // CENTER draws the icon as the whole background instead of a
                                    // compound drawable.
                                    ViewCompat.setBackground(textView, resource);
                                    break;
                            }
                            container.setVisibility(View.VISIBLE);
                            if (listener != null) {
                                listener.onIconLoaded(popIcon.id, true);
                            }
                            // The display name replaces the button text only when it is non-empty;
                            // otherwise the existing text is kept.
                            if (!TextUtils.isEmpty(popIcon.iconDisplayName)) {
                                textView.setText(popIcon.iconDisplayName);
                            }
                            button.setOnClickListener(PromotionController.this);
                        }
                    }
            );
        } else if (button instanceof ImageView) {
            ImageView imageView = (ImageView) button;
            request.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    container.setVisibility(View.GONE);
                    if (listener != null) {
                        listener.onIconLoaded(popIcon.id, false);
                    }
                    // Returning true tells Glide the failure is handled, so the target's own error
                    // handling does not run.
                    return true;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (resource == null) {
                        container.setVisibility(View.GONE);
                        if (listener != null) {
                            listener.onIconLoaded(popIcon.id, false);
                        }
                    } else {
                        container.setVisibility(View.VISIBLE);
                        if (listener != null) {
                            listener.onIconLoaded(popIcon.id, true);
                        }
                        button.setOnClickListener(PromotionController.this);
                    }
                    // Returning false lets Glide go on and set the drawable into imageView.
                    return false;
                }
            }).into(imageView);
        }
    }

    /**
     * Every callback carries popIcon.id, except onAppLaunched, which passes the package name and
     * may be null.
     */
    public interface PromotionListener {

        void onIconClicked(int iconId);

        /**
         * hasPopIcon is false when the container is hidden, whether no icon applies or the image
         * failed to load.
         */
        void onIconLoaded(int iconId, boolean hasPopIcon);

        void onIconShown(int iconId);

        void onDownloadStarted(int iconId);

        void onDialogDismissed(int iconId);

        void onAppLaunched(@Nullable String packageName);
    }

    /**
     * gravity is matched against the Gravity constants in bindView. iconSize serves both as the
     * Glide resize value and as the drawable's square bounds in pixels.
     */
    public static class PromotionConfig {
        public int iconId;
        public int containerId;
        public int buttonId;
        public boolean skipWhenUnavailable;
        public int gravity;
        public boolean useTint;
        public int iconSize;
    }
}
