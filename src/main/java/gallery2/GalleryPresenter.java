/*
 * Turns GalleryDspData into a populated gallery ad view. bindView checks that the render has a
 * base layout, uses getLayoutStyle to choose among the four view classes, and constructs the
 * chosen view. It then runs a binding routine that fills images and text in a fixed order. Each
 * failed step reports onBindViewFailure on the callback and returns null, while full success
 * reports onBindViewSuccess and returns the view. bindController separately sets the callback's
 * one click listener on the view's clickable widgets, choosing the group or non-group set by the
 * view's runtime type.
 */
package gallery2;

import android.text.TextUtils;

import presenter.BasePresenter;
import logging.Logger2;
import presenter.PresenterArgs;

public class GalleryPresenter extends BasePresenter<GalleryDspData, GalleryDisplayView, GalleryViewHolder> {
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * Binds the icon, then the title, the content, the button text and the extra data, in that
     * order, stopping at the first required step that fails. Each failure calls onBindViewFailure
     * once and returns null. bindGroupView also finishes through here after its three images.
     */
    private GalleryDisplayView bindDefaultView(PresenterArgs<GalleryDspData, GalleryViewHolder> args, GalleryDspData model, GalleryDisplayView galleryDefaultDisplayView) {
        GalleryViewHolder callback = args.getCallback();
        // 1. 为ImageView设置小图图片
        boolean isSetSmallIcon = bindImage(galleryDefaultDisplayView, callback, galleryDefaultDisplayView.getSmallIcon(), model.getIconUrl(), model.getLruType());
        if (!isSetSmallIcon) {
            if (DEBUG) {
                Logger2.log("GalleryPresenter", "[GalleryPresenter] bindView(): display icon " + "failure url = " + model.getIconUrl());
            }
            callback.onBindViewFailure(galleryDefaultDisplayView);
            return null;
        }

        // 2. 为TextView设置标题
        boolean setHeadline = bindText(galleryDefaultDisplayView.getHeadlineView(), model.getTitle());
        if (!setHeadline) {
            if (DEBUG) {
                Logger2.log("GalleryPresenter", "[GalleryPresenter] bindView(): set title text failure");
            }
            callback.onBindViewFailure(galleryDefaultDisplayView);
            return null;
        }

        String content = model.getContent();
        if (DEBUG) {
            Logger2.log("GalleryPresenter", "bindDefaultView() called with: text = [" + content + "]");
        }
        // Empty or null content skips the content step entirely, so a missing description never
        // fails the bind.
        if (!TextUtils.isEmpty(content)) {
            // 3. 为TextView设置文案
            boolean setContentText = bindText(galleryDefaultDisplayView.getContentView(), content);
            // Content and button-text failures are ignored when the platform matches this one
            // literal; for every other platform they fail the bind.
            if (!"baidu".equals(model.getPlatform()) && !setContentText) {
                if (DEBUG) {
                    Logger2.log("GalleryPresenter", "[GalleryPresenter] bindView(): set content text failure");
                }
                callback.onBindViewFailure(galleryDefaultDisplayView);
                return null;
            }
        }

        boolean setButtonText = bindText(galleryDefaultDisplayView.getShareButton(), model.getButtonText());
        if (!"baidu".equals(model.getPlatform()) && !setButtonText) {
            if (DEBUG) {
                Logger2.log("GalleryPresenter", "[GalleryPresenter] bindView(): set button text failure");
            }
            callback.onBindViewFailure(galleryDefaultDisplayView);
            return null;
        }

        //4.设置额外数据
        bindData(model, galleryDefaultDisplayView);

        callback.onBindViewSuccess(galleryDefaultDisplayView);
        if (DEBUG) {
            Logger2.log("GalleryPresenter", "[GalleryPresenter] bindView() success");
        }
        return galleryDefaultDisplayView;
    }

    /**
     * Needs at least three image URLs and uses only the first three. For example, with two URLs
     * the bind fails before any image is loaded, and with five URLs the last two are ignored. The
     * three images load in order, stopping at the first failure, then the default sequence runs.
     */
    private GalleryDisplayView bindGroupView(PresenterArgs<GalleryDspData, GalleryViewHolder> args, GalleryDspData model, GalleryGroupDisplayView galleryGroupDisplayView) {
        GalleryViewHolder callback = args.getCallback();

        if (model.getImageUrls() == null || model.getImageUrls().size() < 3) {
            if (DEBUG) {
                Logger2.log("GalleryPresenter", "bindGroupView() called with: dspData.getImageUrls() = "
                                + "[" + model.getImageUrls() + "], " +
                                "dspData = [" + model + "], "
                                + "galleryGroupDisplayView = [" + galleryGroupDisplayView + "]");
            }
            callback.onBindViewFailure(galleryGroupDisplayView);
            return null;
        }

        // 1. 为ImageView设置图片
        boolean isSetSmallIcon1 = bindImage(galleryGroupDisplayView, callback, galleryGroupDisplayView.getGroupImage1(), model.getImageUrls().get(0), model.getLruType());
        if (!isSetSmallIcon1) {
            if (DEBUG) {
                Logger2.log("GalleryPresenter", "[GalleryPresenter] bindView(): display icon " + "failure url = " + model.getImageUrls().get(0));
            }
            callback.onBindViewFailure(galleryGroupDisplayView);
            return null;
        }

        boolean isSetSmallIcon2 = bindImage(galleryGroupDisplayView, callback, galleryGroupDisplayView.getGroupImage2(), model.getImageUrls().get(1), model.getLruType());
        if (!isSetSmallIcon2) {
            if (DEBUG) {
                Logger2.log("GalleryPresenter", "[GalleryPresenter] bindView(): display icon " + "failure url = " + model.getImageUrls().get(1));
            }
            callback.onBindViewFailure(galleryGroupDisplayView);
            return null;
        }

        boolean isSetSmallIcon3 = bindImage(galleryGroupDisplayView, callback, galleryGroupDisplayView.getGroupImage3(), model.getImageUrls().get(2), model.getLruType());
        if (!isSetSmallIcon3) {
            if (DEBUG) {
                Logger2.log("GalleryPresenter", "[GalleryPresenter] bindView(): display icon " + "failure url = " + model.getImageUrls().get(2));
            }
            callback.onBindViewFailure(galleryGroupDisplayView);
            return null;
        }
        return bindDefaultView(args, model, galleryGroupDisplayView);
    }

    @Override
    protected void bindController(GalleryDspData dspData, GalleryDisplayView displayView, GalleryViewHolder callback) {
        // Without a click listener, nothing is wired and the method returns quietly.
        if (callback.getClickListener() == null) {
            if (DEBUG) {
                Logger2.log("GalleryPresenter", "[GalleryPresenter] bindController(): clickListener is null");
            }
            return;
        }

        // An exception from any setOnClickListener call is caught and only logged. Listeners set
        // before the throw stay in place, and those after it are skipped.
        try {
            if (displayView instanceof GalleryGroupDisplayView) {
                GalleryGroupDisplayView groupDisplayView = (GalleryGroupDisplayView) displayView;
                // 1. 设置分享赚钱按钮点击事件
                ((GalleryGroupDisplayView) displayView).getShareButton().setOnClickListener(callback.getClickListener());
                // 2. 设置文案点击事件
                if (((GalleryGroupDisplayView) displayView).getContentView() != null) {
                    ((GalleryGroupDisplayView) displayView).getContentView().setOnClickListener(callback.getClickListener());
                }
                // 3. 设置整个布局点击事件
                displayView.getDetailLayout().setOnClickListener(callback.getClickListener());
                // 4. 设置分享素材点击事件
                groupDisplayView.getGroupImage1().setOnClickListener(callback.getClickListener());
                groupDisplayView.getGroupImage2().setOnClickListener(callback.getClickListener());
                groupDisplayView.getGroupImage3().setOnClickListener(callback.getClickListener());
            } else {
                if (DEBUG) {
                    Logger2.log("GalleryPresenter", "[GalleryPresenter] bindController(): bindController()");
                }
                // 1. 设置整个布局点击事件
                displayView.getDetailLayout().setOnClickListener(callback.getClickListener());
                // 2. 设置分享赚钱按钮点击事件
                displayView.getShareButton().setOnClickListener(callback.getClickListener());
                // 3. 设置smallIcon点击事件
                displayView.getSmallIcon().setOnClickListener(callback.getClickListener());
                // 4. 设置文案和标题点击事件
                displayView.getContentView().setOnClickListener(callback.getClickListener());
                displayView.getHeadlineView().setOnClickListener(callback.getClickListener());
            }
        } catch (Exception exception) {
            if (DEBUG) {
                Logger2.log("GalleryPresenter", "bindController() called with: dspData = [" + dspData + "], " +
                                "displayView = [" + displayView + "], " +
                                "e = [" + exception.toString() + "]");
            }
        }

    }

    @Override
    protected GalleryDisplayView bindView(PresenterArgs<GalleryDspData, GalleryViewHolder> args) {
        if (DEBUG) {
            Logger2.log("GalleryPresenter", "[GalleryPresenter] bindView()");
        }
        GalleryDspData model = args.getModel();
        // This check must come before any view is built, because every view constructor calls
        // getDspRender().getLayout(). Unlike the binding failures, this early return does not
        // notify the callback.
        if (model.getDspRender() == null || !model.getDspRender().hasMtbBaseLayout()) {
            if (DEBUG) {
                Logger2.log("GalleryPresenter", "[GalleryPresenter] bindView(): has no mtbaselayout");
            }
            return null;
        }
        int layoutStyle = model.getLayoutStyle();
        // Because default falls through to case 0, any style other than 1, 2 or 3 gets the default
        // view; for example, a style of 7 gives GalleryDefaultDisplayView.
        switch (layoutStyle) {
            default:
            case 0:
                return bindDefaultView(args, model, new GalleryDefaultDisplayView(args));
            case 1:
                return bindDefaultView(args, model, new GallerySmallDisplayView(args));
            case 2:
                return bindDefaultView(args, model, new GalleryBigDisplayView(args));
            case 3:
                return bindGroupView(args, model, new GalleryGroupDisplayView(args));
        }
    }
}
