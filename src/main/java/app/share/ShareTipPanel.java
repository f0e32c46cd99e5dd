/*
 * Builds a row of share buttons, each with a tip badge slot above its icon and label, inside the
 * share_group LinearLayout, and routes taps to the hosting activity as ShareActionListener.
 * setItems turns each ShareItem into a vertical LinearLayout carrying the item's shareId as its
 * view id; the tip image is drawn only when showTip is true. A tap bumps an in-memory per-strategy
 * count and calls the matching listener method; unlike SharePanel, no click throttle is applied.
 * Counts are loaded lazily from SharePvStore on the first tap and are written back only when
 * savePvCounts is called.
 */
package app.share;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.renvozo.framework.R;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.meitupic.framework.share.ShareHelper;
import com.renvozo.pug.core.PugLog;
import com.renvozo.share.ShareStrategy;

import java.util.HashMap;
import java.util.List;

/**
 * 带Tip的分享控制器
 */
public class ShareTipPanel extends AbsUIController {


    /**
     * Always the hosting activity, cast in the constructor.
     */
    private ShareActionListener listener;

    /**
     * Looked up once; addShareItem only appends to it, so repeated setItems calls stack buttons.
     */
    private LinearLayout shareGroup ;

    /**
     * Null until the first tap loads or creates the map; savePvCounts uses that null to skip
     * writing.
     */
    private HashMap<ShareStrategy,Long> pvCounts;

    /**
     * The activity must implement ShareActionListener or the cast throws ClassCastException.
     */
    public ShareTipPanel(@NonNull Activity activity,
                         WrappedUi interfaceExt) {
        super(activity, interfaceExt);

        listener = (ShareActionListener) activity;
        shareGroup = (LinearLayout) findViewById(R.id.share_group);
    }


    /**
     * 分享piCount数量+1
     * @param strategy
     */
    private void recordClick(ShareStrategy strategy){
        // Loads stored counts once, falling back to an empty map when nothing is stored.
        if (null==pvCounts){
            pvCounts=SharePvStore.loadPvRecords(getActivity());
            if (null==pvCounts){
                pvCounts=new HashMap<>();
            }
        }
        Long pvCount=pvCounts.get(strategy);
        // A missing entry counts as 0, so the first tap stores 1 and a stored 2 becomes 3.
        pvCount=(pvCount==null?0L:pvCount)+1;
        // MORE is reset to 0 on every tap instead of being counted.
        if (strategy==ShareStrategy.MORE){
            pvCount=0L;
        }
        pvCounts.put(strategy,pvCount);
    }



    /**
     * 添加分享子项
     */
    private void addShareItem(ShareStrategy strategy,
                              @DimenRes int widthRes,
                              int shareId,
                              boolean showTip,
                              @StringRes int titleRes,
                              @DrawableRes int iconRes,
                              @DimenRes int iconSizeRes,
                              @DrawableRes int tipIconRes,
                              @DimenRes int tipWidthRes,
                              @DimenRes int tipHeightRes,
                              @DimenRes int textSizeRes,
                              @ColorRes int textColorRes) {

        // No activity means no resources to build views with, so nothing is added.
        Context context = getActivity();
        if (context == null) {
            return;
        }

        LinearLayout shareItem;

        Resources resources = context.getResources();
        shareItem = new LinearLayout(getActivity());
        // Gives the button the item's shareId, e.g. R.id.share_more for the MORE item ShareModel
        // builds, so it can be found with findViewById.
        shareItem.setId(shareId);

        LayoutParams params = new LayoutParams((int) resources.getDimension(widthRes), LayoutParams.WRAP_CONTENT);
        params.leftMargin = 0;
        params.rightMargin = 0;
        params.gravity= Gravity.CENTER;

        shareItem.setOrientation(LinearLayout.VERTICAL);
        shareItem.setLayoutParams(params);


        //添加Tips
        ImageView tipsImage = new ImageView(getActivity());
        // The tip image is added even when showTip is false, so every button reserves the same
        // tipWidth by tipHeight slot above its icon.
        LayoutParams params3 = new LayoutParams((int) resources.getDimension(tipWidthRes), (int) resources.getDimension(tipHeightRes));
        tipsImage.setLayoutParams(params3);
        // The view keeps this params object, so gravity set after setLayoutParams still takes
        // effect at layout.
        params3.gravity=Gravity.CENTER;
        PugLog.recordLevel4("ShareTipsController",strategy+":"+showTip+"needShowTip");
        // Without showTip the image gets no drawable and stays an empty slot.
        if (showTip){
            tipsImage.setImageResource(tipIconRes);
        }
        shareItem.addView(tipsImage);

        //添加分享图标
        ImageView iconImage = new ImageView(getActivity());
        // Square icon sized by iconSizeRes in both directions, truncated from the float pixel
        // value.
        LayoutParams params1 = new LayoutParams((int) resources.getDimension(iconSizeRes), (int) resources.getDimension(iconSizeRes));
        iconImage.setImageResource(iconRes);
        iconImage.setLayoutParams(params1);
        params1.gravity=Gravity.CENTER;
        shareItem.addView(iconImage);

        //添加分享的名称
        TextView textName = new TextView(getActivity());
        LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.topMargin = (int) resources.getDimension(R.dimen.meitu_share_size_8);
        params2.gravity=Gravity.CENTER;
        // The share_tiktok item takes its label from ShareHelper.getTikTokName rather than its
        // string resource.
        if(titleRes == R.string.share_tiktok) {
            textName.setText(ShareHelper.getTikTokName());
        }else {
            textName.setText(titleRes);
        }
        int colorRes=resources.getColor(textColorRes);
        textName.setTextColor(colorRes);

        // getDimensionPixelSize already returns pixels, so COMPLEX_UNIT_PX keeps the size from
        // being scaled again.
        textName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)resources.getDimensionPixelSize(textSizeRes));

        textName.setLayoutParams(params2);
        shareItem.addView(textName);
        //添加到容器里面
        shareGroup.addView(shareItem);
        // Binding on the whole item makes the tip, icon and label all respond to a tap.
        bindClick(strategy,shareItem);
    }

    private void onShareClicked(ShareStrategy strategy, View v){
        // No throttle here, so every tap, however quick, is counted and reaches the listener.
        recordClick(strategy);
        switch (strategy){
            case MTALBUM:
                listener.onMtAlbumShare();
                break;
            case WXCIRCLE:
                listener.onWxCircleShare();
                break;
            case WXFRIEND:
                listener.onWxFriendShare();
                break;
            case QQFRIEND:
                listener.onQqFriendShare();
                break;
            case QZONE:
                listener.onQzoneShare();
                break;
            case SINA:
                listener.onSinaShare();
                break;
            case MEIPAI:
                listener.onMeipaiShare();
                break;
            case INSTAGRAM:
                listener.onInstagramShare();
                break;
            case INSTAGRAMSTORY:
                listener.onInstagramStoryShare();
                break;
            case FACEBOOK:
                listener.onFacebookShare();
                break;
            case WHATSAPP:
                listener.onWhatsappShare();
                break;
            case MESSENGER:
                listener.onMessengerShare();
                break;
            case LINE:
                listener.onLineShare();
                break;
            case IBONE:
                listener.onIboneShare();
                break;
            case TIKTOK:
                listener.onTiktokShare();
                break;
            case MORE:
                listener.onMoreShare();
                break;
            // Strategies without a case are counted but call nothing.
            default:
                break;
        }
    }



    private void bindClick(ShareStrategy strategy, View view){

        // The lambda captures the strategy, so each button reports its own destination.
        view.setOnClickListener(v -> onShareClicked(strategy,v));

    }

    // 设置数据
    public void setItems(List<ShareItem> items){
        // Builds a one-off renderer for this list.
        TipItemRenderer renderer = new TipItemRenderer(items);
        renderer.renderItems();
    }



    private class TipItemRenderer {
        public TipItemRenderer(List<ShareItem> items) {
            this.items = items;
        }

        private List<ShareItem> items;


        public void renderItems(){
            // A null or empty list leaves the group untouched.
            if (items==null|| items.size()<=0){
                return;
            }
            for (ShareItem item:items){
                addShareItem(item.strategy,
                        item.widthRes,
                        item.shareId,
                        item.showTip,
                        item.titleRes,
                        item.iconRes,
                        item.iconSizeRes,
                        item.tipIconRes,
                        item.tipWidthRes,
                        item.tipHeightRes,
                        item.textSizeRes,
                        item.textColorRes);
            }
        }
    }


    /**
     * Skips writing when no tap has loaded the map; otherwise the whole map replaces the stored
     * record.
     */
    public void savePvCounts(){
        if (pvCounts!=null){
            SharePvStore.savePvRecords(getActivity(),pvCounts);
        }
    }

}
