/*
 * Shows a full-width bottom dialog with a grid of share buttons, one per type string passed to
 * setShareItemTypes, placed up to four per row in at most three rows. setShareInfo or
 * setShareInfoFromUri stores title, image, link, text and a script callback in a private holder,
 * which is read only when a button is tapped. A tap copies the link to the clipboard for the link
 * type, notifies the optional item listener, hands a ShareInfo to the SDK-wide share callback and
 * then dismisses. The constructor builds only an empty container, so setShareItemTypes must run
 * before show() for any buttons to appear; show() tags the activity's decor view with the dialog
 * and the dismiss listener removes that tag.
 */
package com.renvozo.business.ads.core.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.StartupAdClient;
import com.renvozo.business.ads.core.bean.ShareInfo;
import com.renvozo.business.ads.core.callback.MtbShareCallback;
import com.renvozo.webview.listener.MTCommandScriptListener;

import com.renvozo.util.ActivityUtils;
import logging.Logger2;
import toast.ToastCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Dialog {

    private static final boolean DEBUG = Logger2.DEBUG;

    /***************************************** TYPE start ***************************************/
    private static final String VALUE_SHARE_MEIPAI = "MeiPai";
    /**
     * Type strings expected in the array given to setShareItemTypes; each one selects an icon in
     * bindShareItemView and is passed back unchanged as the clicked type.
     */
    private static final String VALUE_SHARE_WECHAT_FRIEND = "WeChat_Friend";
    private static final String VALUE_SHARE_WECHAT_MOMENTS = "WeChat_Moments";
    private static final String VALUE_SHARE_QQ = "SHARE_ITEM_QQ";
    private static final String VALUE_SHARE_QQ_ZONE = "QQ_Zone";
    private static final String VALUE_SHARE_WEIBO = "WeiBo";
    private static final String VALUE_SHARE_LINE = "Line";
    private static final String VALUE_SHARE_FACEBOOK = "Facebook";
    private static final String VALUE_SHARE_TWITTER = "Twitter";
    private static final String VALUE_SHARE_INSTAGRAM = "Instagram";

    /** 第一排-复制链接 */
    private static final String SHARE_ITEM_TYPE_LINK = "Share_Link";
    /***************************************** TYPE end ***************************************/

    private static final String URL_PARAM_SHARE_TITLE = "share_title";
    /**
     * Query parameter names read by setShareInfoFromUri, together with share_title above.
     */
    private static final String URL_PARAM_SHARE_TEXT = "share_text";
    private static final String URL_PARAM_SHARE_IMAGE = "share_image";
    private static final String URL_PARAM_SHARE_LINK = "share_link";

    private static final String TAG = "MtbShareDialog";

    /**
     * 每个item创建的TextView
     */
    private final List<TextView> itemViews = new ArrayList<>();
    /**
     * 当前外层界面的activity
     */
    private Activity activity;
    /**
     * 容器Layout
     */
    private LinearLayout container;
    /**
     * 设备的分辨率的宽
     */
    private int deviceScreenWidth;
    /**
     * dialog 底部显示的分享按钮的类型
     */

    private String[] shareItemTypes;
    /**
     * 分享Dialog中，点击分享按钮回调的接口
     */
    private ShareItemClickListener itemClickListener;
    /**
     * 分享的Callback,由SDK的调用方实现
     */
    private MtbShareCallback shareCallback;
    /**
     * 分享按钮的点击事件
     */
    private View.OnClickListener onShareButtonClickListener = new View.OnClickListener() {
        // Shared by every button; the tag set in bindShareItemView tells it which type was tapped.
        @Override
        public void onClick(View v) {
            if (DEBUG) {
                Logger2.log(TAG, "mOnShareButtonClickListener click share button");
            }
            String type = (String) v.getTag();
            Context context = v.getContext();

            // Only the link button copies to the clipboard; it copies whatever link the most
            // recent setShareInfo call stored.
            if (SHARE_ITEM_TYPE_LINK.equals(type)) {
                if (DEBUG) {
                    Logger2.log(TAG, "SHARE_ITEM_SHARE_LINK equals type type:" + type);
                }
                ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("example", shareData.linkUrl));
                // The toast is built on the application context rather than the tapped view's
                // context.
                ToastCompat.makeText(GlobalAdConfig.getApplication(), R.string.mtb_copy_success, Toast.LENGTH_SHORT).show();
            }

            // 当点击的时候的回调
            if (itemClickListener != null) {
                itemClickListener.onShareItemClick(type);
            }
            // 通知开发者,点击分享按钮后的响应，比如可以进行分享操作
            shareCallback = StartupAdClient.getInstance().getShareCallback();
            // The callback is read again from StartupAdClient on every tap, so a callback
            // registered after construction, or after onDetachedFromWindow cleared the field, is
            // still used.
            if (shareCallback != null) {
                if (DEBUG) {
                    Logger2.log(TAG, "shareCallback onItemClick");
                }
                // ShareInfo is a snapshot of the current share data plus the tapped type; later
                // setShareInfo calls do not change an object already handed out.
                ShareInfo shareInfo = new ShareInfo();
                shareInfo.setShareTitle(shareData.title);
                shareInfo.setShareImage(shareData.imageUrl);
                shareInfo.setShareLink(shareData.linkUrl);
                shareInfo.setShareText(shareData.text);
                shareInfo.setShareCallback(shareData.callback);
                shareInfo.setType(type);
                shareCallback.onItemClick(context, shareInfo);
            } else {
                if (DEBUG) {
                    Logger2.log(TAG, "shareCallback null");
                }
            }
            // Dismissing fires DismissListener, which removes the dialog tag from the activity's
            // decor view.
            if (isShowing()) {
                if (DEBUG) {
                    Logger2.log(TAG, "dismiss share dialog");
                }
                dismiss();
            }
        }
    };

    /**
     * Overwritten in full by each setShareInfo call and read at tap time, so the values in force
     * when a button is tapped are the ones shared.
     */
    private final ShareData shareData = new ShareData();

    private static class ShareData {
        private String title;
        private String imageUrl;
        private String linkUrl;
        private String text;
        private MTCommandScriptListener.ShareCallback callback;
    }

    /**
     * 弹框
     *
     * @param context
     */
    public ShareDialog(@NonNull Activity context) {
        // The dialog is tied to the activity passed in; that activity is also the context used to
        // build every row and button.
        super(context, R.style.CustomDialog);
        if (DEBUG) {
            Logger2.log(TAG, "MtbShareDialog");
        }
        this.activity = context;
        String resolution = ActivityUtils.getScreenResolution(this.activity);
        // The resolution string is split on "x" and its first part is taken as the width, e.g.
        // "1080x1920" gives 1080; a non-numeric first part makes Float.parseFloat throw
        // NumberFormatException from the constructor.
        this.deviceScreenWidth = (int) Float.parseFloat(resolution.split("x")[0]);
        shareCallback = StartupAdClient.getInstance().getShareCallback();

        this.container = new LinearLayout(context);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .MATCH_PARENT));
        container.setBackgroundColor(context.getResources().getColor(android.R.color.white));
        container.setOrientation(LinearLayout.VERTICAL);

        // The container starts empty; setShareItemTypes later fills it with rows of buttons.
        setContentView(container);
        // The listener holds the activity weakly so that the dialog's dismiss listener does not
        // keep it alive.
        setOnDismissListener(new DismissListener(activity));
        configureWindow(this);
        setCanceledOnTouchOutside(true);
    }

    /**
     * 将每行的分享按钮添加到布局中
     *
     * @param context
     */
    private void addShareItemViews(Context context) {
        // Lays out itemViews row by row, up to four buttons per row and three rows. Example with 6
        // items: row 0 takes 4, row 1 takes 2 plus 2 empty spacers, and the third row is built but
        // never added. With 13 items, three rows hold 12 and the loop stops, so the 13th button is
        // never shown.
        if (DEBUG) {
            Logger2.log(TAG, "addShareItemView");
        }

        final int totalSize = itemViews.size();
        // All three row layouts are created up front even when fewer rows are used; only rows that
        // receive items are added to the container.
        final LinearLayout[] shareItemLineContents = new LinearLayout[3];
        for (int i = 0; i < shareItemLineContents.length; i++) {
            shareItemLineContents[i] = createShareItemContent(context, i);
        }

        // 每一行的item数量
        int columnCount = 0;
        int row_index = 0;
        int itemSizeOnMaxLine = 4;
        // columnCount keeps counting across rows, so it always indexes the next unplaced item in
        // itemViews.
        for (; columnCount < totalSize; row_index++) {
            int breakIndex = 0;
            if (row_index >= shareItemLineContents.length) {
                if (DEBUG) {
                    Logger2.log(TAG, "line count more than shareItemLineContents length:" + shareItemLineContents.length);
                }
                break;
            }
            // The row goes into the container before it is filled, and rows appear in the order
            // they are filled.
            container.addView(shareItemLineContents[row_index]);
            for (; breakIndex < itemSizeOnMaxLine && columnCount < totalSize; breakIndex++) {
                shareItemLineContents[row_index].addView(itemViews.get(columnCount));
                columnCount++;
            }
            // A short last row is padded to four cells so its buttons keep the same column width
            // as the full rows above.
            if (breakIndex < itemSizeOnMaxLine) {
                // 有些item填不满弹窗宽度，添加空白view,使分享按钮有间隔
                for (; breakIndex < itemSizeOnMaxLine; breakIndex++) {
                    final TextView emptyView = new TextView(context);
                    // Spacers use the same zero width and 0.1 weight as the buttons, so every cell
                    // in a row gets an equal share of the width.
                    emptyView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.1f));
                    shareItemLineContents[row_index].addView(emptyView);
                }
            }
        }
    }

    /**
     * 绑定ShareItemView的UI显示
     *
     * @param context
     * @param type
     * @param itemView
     */
    private void bindShareItemView(Context context, String type, TextView itemView, String itemTip) {
        if (DEBUG) {
            Logger2.log(TAG, "bindShareItemView type=" + type);
        }
        // Picks the icon for a known type; a null type would throw NullPointerException from this
        // switch on a String.
        switch (type) {
            // 链接
            case SHARE_ITEM_TYPE_LINK:
                bindShareItemViewUI(context, itemView, itemTip, R.drawable.mtb_main_share_link_normal_2x);
                break;
            case VALUE_SHARE_WEIBO:
                bindShareItemViewUI(context, itemView, itemTip, R.drawable.mtb_main_share_weibo_2x);
                break;
            case VALUE_SHARE_WECHAT_FRIEND:
                bindShareItemViewUI(context, itemView, itemTip, R.drawable.mtb_main_share_wechat_friend_2x);
                break;
            case VALUE_SHARE_WECHAT_MOMENTS:
                bindShareItemViewUI(context, itemView, itemTip, R.drawable.mtb_main_share_wechat_moments_2x);
                break;
            case VALUE_SHARE_QQ:
                bindShareItemViewUI(context, itemView, itemTip, R.drawable.mtb_main_share_qq_2x);
                break;
            case VALUE_SHARE_QQ_ZONE:
                bindShareItemViewUI(context, itemView, itemTip, R.drawable.mtb_main_share_qq_zone_2x);
                break;

            case VALUE_SHARE_MEIPAI:
                bindShareItemViewUI(context, itemView, itemTip, R.drawable.mtb_main_share_meipai_2x);
                break;

            case VALUE_SHARE_INSTAGRAM:
                bindShareItemViewUI(context, itemView, itemTip, R.drawable.mtb_main_share_ins_2x);
                break;
            case VALUE_SHARE_FACEBOOK:
                bindShareItemViewUI(context, itemView, itemTip, R.drawable.mtb_main_share_facebook_2x);
                break;
            case VALUE_SHARE_TWITTER:
                bindShareItemViewUI(context, itemView, itemTip, R.drawable.mtb_main_share_twitter_2x);
                break;
            case VALUE_SHARE_LINE:
                bindShareItemViewUI(context, itemView, itemTip, R.drawable.mtb_main_share_line_2x);
                break;
            // An unknown type gets neither text nor icon, but it is still tagged and clickable
            // below, so tapping it still reaches the listeners with that type.
            default:
                if (DEBUG) {
                    Logger2.log(TAG, "share item type error, unknown:" + type);
                }
                break;

        }
        // onShareButtonClickListener reads this tag back as the clicked type.
        itemView.setTag(type);
        itemView.setOnClickListener(onShareButtonClickListener);
        itemView.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    private void bindShareItemViewUI(Context context, TextView itemView, String itemTip, int textDrawble) {
        if (DEBUG) {
            Logger2.log(TAG, "bindShareItemViewUI mDeviceScreenWidth=" + deviceScreenWidth);
        }
        // setShareItemTypes passes a null tip, so buttons built through it show only the icon.
        if (!TextUtils.isEmpty(itemTip)) {
            itemView.setText(itemTip);
        }
        Drawable shareBottom = context.getResources().getDrawable(textDrawble);
        if (shareBottom != null) {
            // The icon size is set in raw pixels by width bucket: width 1080 or more gives
            // 150x150, 480 to 1079 (e.g. 720) gives 75x75, and below 480 gives 40x40.
            if (deviceScreenWidth >= 1080) {
                shareBottom.setBounds(0, 0, 150, 150);
            } else if (deviceScreenWidth < 1080 && deviceScreenWidth >= 480) {
                shareBottom.setBounds(0, 0, 75, 75);
            } else if (deviceScreenWidth < 480) {
                shareBottom.setBounds(0, 0, 40, 40);
            }
        }
        // The icon is placed above the text; setCompoundDrawables uses the bounds set above, which
        // is why they must be set first.
        itemView.setCompoundDrawables(null, shareBottom, null, null);
    }

    /**
     * 创建一行分享按钮的布局
     *
     * @param context
     * @param lineIndex 行号，从0开始
     * @return
     */
    private LinearLayout createShareItemContent(Context context, int lineIndex) {
        if (DEBUG) {
            Logger2.log(TAG, "createShareItemContent");
        }
        final LinearLayout shareItemContent = new LinearLayout(context);
        final ViewGroup.MarginLayoutParams linearLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams
                .WRAP_CONTENT);
        shareItemContent.setLayoutParams(linearLayoutParam);
        shareItemContent.setOrientation(LinearLayout.HORIZONTAL);
        // Margins follow the same width buckets as icon size, and only row 0 gets a top margin,
        // e.g. width 720 gives row 0 margins 19, 32, 19, 0 and later rows 19, 0, 19, 0.
        if (deviceScreenWidth >= 1080) {
            if (lineIndex == 0) {
                linearLayoutParam.setMargins(38, 64, 38, 0);
            } else {
                linearLayoutParam.setMargins(38, 0, 38, 0);
            }
        } else if (deviceScreenWidth < 1080 && deviceScreenWidth >= 480) {
            if (lineIndex == 0) {
                linearLayoutParam.setMargins(19, 32, 19, 0);
            } else {
                linearLayoutParam.setMargins(19, 0, 19, 0);
            }
        } else if (deviceScreenWidth < 480) {
            if (lineIndex == 0) {
                linearLayoutParam.setMargins(9, 16, 9, 0);
            } else {
                linearLayoutParam.setMargins(9, 0, 9, 0);
            }
        }
        return shareItemContent;
    }

    /**
     * 创建一个ShareItemView
     *
     * @param context
     * @param type
     * @return
     */
    private TextView createShareItemView(Context context, String type, String itemTip) {
        if (DEBUG) {
            Logger2.log(TAG, "createShareItemView type=" + type);
        }
        // 布局参数，平分出4份，最后一份会用来加多余的空白view填满，保证按钮对称，并且各按钮之间只有10%padding的空间
        final LinearLayout.LayoutParams shareItemParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.1f);
        final TextView itemView = new TextView(context);
        itemView.setLayoutParams(shareItemParam);
        // Binding sets the tag and click listener, so the returned view is ready to place in a
        // row.
        bindShareItemView(context, type, itemView, itemTip);
        return itemView;
    }

    @Override
    public void show() {
        if (DEBUG) {
            Logger2.log(TAG, "show, itemList size : " + itemViews.size());
        }
        // Showing is skipped when the activity is null, finishing or destroyed, because a dialog
        // cannot be attached to its window then.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            if (DEBUG) {
                Logger2.log(TAG, "show() called");
            }
            return;
        }
        // A call while already showing works as a toggle: it dismisses and returns without showing
        // again.
        if (isShowing()) {
            if (DEBUG) {
                Logger2.log(TAG, "show, shareDialog is showing");
            }
            try {
                dismiss();
            } catch (Exception e) {
                Logger2.printException(e);
                if (DEBUG) {
                    Logger2.logError(TAG, "show, dialog dismiss error : ");
                }
            }
            return;
        }
        // The tag lets code holding the activity find the open share dialog; DismissListener
        // removes it again.
        activity.getWindow().getDecorView().setTag(R.id.tag_mtb_mei_tu_ad_share_dialog, this);
        super.show();
    }

    /**
     * Anchors the window at the bottom with a slide-up animation style and stretches it to the
     * full screen width.
     */
    private void configureWindow(Dialog dlg) {
        final Window window = dlg.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.PopupBottom);
        final WindowManager.LayoutParams layoutParam = window.getAttributes();
        layoutParam.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParam);
    }

    /**
     * 分享信息的参数集合
     *
     * @param uri 包含分享的参数集合
     */
    public void setShareInfoFromUri(Uri uri) {
        if (DEBUG) {
            Logger2.log(TAG, "setShareInfo");
        }

        // Each value stays null when the uri is null or lacks that query parameter.
        String shareTitleText = null;//分享 标题
        String shareContentText = null;//分享 内容
        String shareImageUrl = null;//分享图片地址
        String shareLinkUrl = null;//分享链接


        if (uri != null) {
            if (DEBUG) {
                Logger2.log(TAG, "itemArray uri:" + uri.toString());
            }
            shareTitleText = uri.getQueryParameter(URL_PARAM_SHARE_TITLE);
            shareContentText = uri.getQueryParameter(URL_PARAM_SHARE_TEXT);
            shareImageUrl = uri.getQueryParameter(URL_PARAM_SHARE_IMAGE);
            shareLinkUrl = uri.getQueryParameter(URL_PARAM_SHARE_LINK);
        }

        // The script callback is passed as null, so any callback stored by an earlier setShareInfo
        // call is cleared.
        setShareInfo(shareTitleText, shareImageUrl, shareLinkUrl, shareContentText, null);
    }

    /**
     * 分享信息的参数集合
     *
     * @param shareTitleText   分享标题文本
     * @param shareImageUrl    分享图片的url
     * @param shareLinkUrl     分享的链接地址
     * @param shareContentText 分享的文本
     */
    public void setShareInfo(String shareTitleText, String shareImageUrl, String shareLinkUrl, String shareContentText, MTCommandScriptListener
            .ShareCallback shareCallback) {
        if (DEBUG) {
            Logger2.log(TAG, "setShareInfo, " + "shareTitleText = [" + shareTitleText + "], shareImageUrl = [" + shareImageUrl + "], shareLinkUrl = [" +
                    shareLinkUrl + "], " + "shareContentText = [" + shareContentText + "], shareCallback = [" + shareCallback + "]");
        }
        // Every field is replaced, nulls included; nothing from a previous call is kept.
        shareData.title = shareTitleText;
        shareData.imageUrl = shareImageUrl;
        shareData.linkUrl = shareLinkUrl;
        shareData.text = shareContentText;
        shareData.callback = shareCallback;
    }

    /**
     * 设置dialog中的分享按钮的类型
     *
     * @param array 分享按钮的类型数组
     */

    public void setShareItemTypes(String[] array) {
        // A visible dialog is dismissed first, so its rows are never rebuilt while it is on
        // screen.
        if (isShowing()) {
            if (DEBUG) {
                Logger2.log(TAG, "setShareItemTypes, setDialogConfigs when share dialog show, dismiss pre show dialog");
            }
            dismiss();
        }
        // Passing the very same array object skips the rebuild, even if its elements were changed
        // since the last call.
        if (shareItemTypes == array) {
            if (DEBUG) {
                Logger2.log(TAG, "setShareItemTypes, share items not changed, don't create");
            }
            return;
        }
        // 如果两次传入相同arrayId, 则不用重新创建dialog
        boolean isEquals = true;
        // Arrays of equal length are compared element by element; a null element in the new array
        // would throw NullPointerException here.
        if (shareItemTypes == null || array == null || shareItemTypes.length != array.length) {
            isEquals = false;
        } else {
            for (int i = 0; i < shareItemTypes.length; i++) {
                if (!array[i].equals(shareItemTypes[i])) {
                    isEquals = false;
                    break;
                }
            }
        }

        if (isEquals) {
            if (DEBUG) {
                Logger2.log(TAG, "setShareItemTypes, share items not changed, don't create");
            }
            return;
        }
        if (DEBUG) {
            Logger2.log(TAG, "setShareItemTypes, share items different, recreate");
        }
        // The array reference itself is stored, not a copy, which is what the identity check above
        // compares against.
        shareItemTypes = array;
        itemViews.clear();
        container.removeAllViews();
        // A null or empty array leaves the dialog with an empty white container.
        if (array != null && array.length > 0) {
            if (DEBUG) {
                Logger2.log(TAG, "setShareItemTypes, item array length:" + array.length);
            }
            String itemType;
            TextView itemView;
            for (String anArray : array) {
                itemType = anArray;
                itemView = createShareItemView(activity, itemType, null);
                itemViews.add(itemView);
            }
            addShareItemViews(activity);
        } else {
            if (DEBUG) {
                Logger2.log(TAG, "setShareItemTypes, item array empty");
            }
        }
    }

    /**
     * 分享Dialog中，点击分享按钮回调的接口
     */
    public interface ShareItemClickListener {
        /**
         * 分享按钮的点击事件
         *
         * @param type 点击的分享按钮
         */
        void onShareItemClick(String type);
    }

    /**
     * 弹窗消失时清除 Activity decorView 上的弹窗 tag
     */
    private static class DismissListener implements OnDismissListener {
        /**
         * Weak so that the dismiss listener stored on the dialog does not keep the activity from
         * being collected.
         */
        final WeakReference<Activity> activityRef;

        DismissListener(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (DEBUG) {
                Logger2.log(TAG, "dismiss");
            }
            Activity ref = activityRef.get();
            // If the activity is already gone there is no decor view tag left to clear.
            if (ref != null) {
                ref.getWindow().getDecorView().setTag(R.id.tag_mtb_mei_tu_ad_share_dialog, null);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (DEBUG) {
            Logger2.logInfo(TAG, "[onDetachedFromWindow] mMtbShareCallback 赋值为null");
        }
        // Only the field is cleared; onShareButtonClickListener fetches the callback again on the
        // next tap.
        shareCallback = null;
    }
}
