/*
 * Builds a row of share buttons inside the share_group LinearLayout of this controller's view and
 * routes taps to a ShareActionListener. setItems turns each ShareItem into a vertical LinearLayout
 * holding an icon and a label, appended to that group. A tap must pass a 500 ms throttle; it then
 * bumps an in-memory per-strategy count and calls the listener method matching the strategy.
 * Counts are loaded lazily from SharePvStore on the first accepted tap and reach storage only when
 * savePvCounts is called.
 */
package app.share;

import android.annotation.SuppressLint;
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

import com.renvozo.album2.util.ClickThrottle;
import com.renvozo.framework.R;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.meitupic.framework.share.ShareHelper;
import com.renvozo.share.ShareStrategy;

import java.util.HashMap;
import java.util.List;

/**
 * 分享控制器
 */
public class SharePanel extends AbsUIController {

    /**
     * Looked up once in each constructor; addShareItem only appends to it, so a second setItems
     * call adds a second set of buttons after the first.
     */
    private LinearLayout shareGroup ;
    /**
     * Stays null until the first counted tap, which also lets savePvCounts tell whether anything
     * changed.
     */
    private HashMap<ShareStrategy,Long> pvCounts;

    private ShareActionListener listener;
    /**
     * Casts the activity to ShareActionListener, so the activity must implement that interface or
     * construction throws ClassCastException.
     */
    public SharePanel(@NonNull Activity activity,
                      WrappedUi interfaceExt) {
        super(activity, interfaceExt);
        listener = (ShareActionListener) activity;
        shareGroup = (LinearLayout) findViewById(R.id.share_group);
    }

    /**
     * Takes the listener explicitly, for hosts whose activity does not implement
     * ShareActionListener.
     */
    public SharePanel(@NonNull Activity activity,
                      ShareActionListener listener,
                      WrappedUi interfaceExt) {
        super(activity, interfaceExt);
        this.listener = listener;
        shareGroup = (LinearLayout) findViewById(R.id.share_group);
    }


    /**
     * 分享piCount数量+1
     * @param strategy
     */
    private void recordClick(ShareStrategy strategy){
        // Loads stored counts once; when nothing is stored, starts from an empty map so the lookup
        // below has something to read.
        if (null==pvCounts){
            pvCounts= SharePvStore.loadPvRecords(getActivity());
            if (null==pvCounts){
                pvCounts=new HashMap<>();
            }
        }
        Long pvCount=pvCounts.get(strategy);
        // A missing entry counts as 0, so a first tap stores 1 and a stored 4 becomes 5.
        pvCount=(pvCount==null?0L:pvCount)+1;
        // MORE is never counted: its entry is reset to 0 on every tap, matching the 0 that
        // ShareModel seeds for it.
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
                              @StringRes int titleRes,
                              @DrawableRes int iconRes,
                              @DimenRes int iconSizeRes,
                              @DimenRes int textSizeRes,
                              @ColorRes int textColorRes
            ) {

        // Returns without adding anything when the controller has no activity, since resources and
        // views need a context.
        Context context = getActivity();
        if (context == null) {
            return;
        }

        LinearLayout shareItem;
        Resources resources = context.getResources();
        shareItem = new LinearLayout(getActivity());

        // getDimension returns pixels as a float and the cast truncates, e.g. 71.6 becomes 71.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) resources.getDimension(widthRes), LayoutParams.WRAP_CONTENT);

        params.leftMargin = 0;
        params.rightMargin = 0;
        params.gravity= Gravity.CENTER;


        shareItem.setOrientation(LinearLayout.VERTICAL);
        shareItem.setLayoutParams(params);
        //添加分享图标
        ImageView imageView = new ImageView(getActivity());
        // The icon is square, using iconSizeRes for both width and height.
        LayoutParams params1 = new LayoutParams((int) resources.getDimension(iconSizeRes), (int) resources.getDimension(iconSizeRes));
        imageView.setImageResource(iconRes);
        imageView.setLayoutParams(params1);
        // The view holds this same params object, so setting gravity after setLayoutParams still
        // applies when the row is laid out.
        params1.gravity=Gravity.CENTER;
        shareItem.addView(imageView);

        //添加分享的名称
        TextView textName = new TextView(getActivity());
        LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.topMargin = (int) resources.getDimension(R.dimen.meitu_share_size_8);
        // 判断是否是TIKTOK
        params2.gravity=Gravity.CENTER;
        // The item with the share_tiktok title gets a region-dependent label from
        // ShareHelper.isGlobalRegion instead of its string resource.
        if(titleRes == R.string.share_tiktok) {
            textName.setText(ShareHelper.isGlobalRegion() ? "TikTok" : "抖音");
        }else {
            textName.setText(titleRes);
        }
        int colorRes=resources.getColor(textColorRes);
        textName.setTextColor(colorRes);
        // getDimensionPixelSize already yields pixels, so the size is passed in COMPLEX_UNIT_PX to
        // avoid a second scaling.
        textName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)resources.getDimensionPixelSize(textSizeRes));
        textName.setLayoutParams(params2);
        shareItem.addView(textName);
        //添加到容器里面
        shareGroup.addView(shareItem);
        // The click handler is bound to the whole vertical item, so tapping the icon or the label
        // triggers it.
        bindClick(strategy,shareItem);
    }

    private void onShareClicked(ShareStrategy strategy, View v){
        // Taps within 500 ms of an earlier one return here, before counting, so throttled taps
        // neither count nor reach the listener.
        if(ClickThrottle.isWithinInterval(500)){
            return;
        }
        // The count is recorded before the listener runs, so even a callback that leaves the
        // screen has its tap counted.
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
            // A strategy without a case here is still counted but calls no listener method.
            default:
                break;
        }

    }

    @SuppressLint("HashMapInitialCapacity")
    private void bindClick(ShareStrategy strategy, View view){
        // The lambda captures this item's strategy, so each button reports its own destination.
        view.setOnClickListener(v -> onShareClicked(strategy,v));
    }


    // 设置数据
    public void setItems(List<ShareItem> items){
        // A new renderer per call; it holds the list only for this rendering pass.
        ItemRenderer renderer = new ItemRenderer(items);
        renderer.renderItems();
    }

    private class ItemRenderer{
        public ItemRenderer(List<ShareItem> items) {
            this.items = items;
        }

        private List<ShareItem> items;


        public void renderItems(){
            // A null or empty list leaves the group unchanged.
            if (items==null|| items.size()<=0){
                return;
            }
            for (ShareItem item:items){
                addShareItem(item.strategy,
                      item.widthRes,
                        item.titleRes,
                        item.iconRes,
                        item.iconSizeRes,
                        item.textSizeRes,
                        item.textColorRes);
            }
        }
    }


    /**
     * Writes only if a tap loaded the map; the whole map replaces the single stored record,
     * including what ShareModel saved earlier.
     */
    public void savePvCounts(){
        if (pvCounts!=null){
            SharePvStore.savePvRecords(getActivity(),pvCounts);
        }
    }

}
