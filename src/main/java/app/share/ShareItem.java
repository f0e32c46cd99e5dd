/*
 * Describes one share-panel entry: the ShareStrategy it triggers, a view id, Android resource ids
 * for its title, icon, sizes and text colour, an optional tip badge, and a stored pv count. The
 * short constructor leaves showTip false and the three tip fields at 0, while the long one fills
 * them too. SharePanel reads the strategy, width, title, icon, icon size, text size and colour;
 * ShareTipPanel also reads shareId, showTip and the tip fields.
 */
package app.share;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.renvozo.share.ShareStrategy;

public class ShareItem {
    @StringRes
    public int titleRes;
    @DrawableRes
    public int iconRes;
    @DrawableRes
    public int tipIconRes;
    @DimenRes
    public int textSizeRes;
    @DimenRes
    public int iconSizeRes;
    /**
     * Package-private, unlike the other resource fields, so only classes in this package, such as
     * the two panels, can read the item width.
     */
    @DimenRes
    int widthRes;
    // 只是普通的分享项目的话，只需要调用这个构造方法即可
    public ShareItem(ShareStrategy strategy,
                     @DimenRes int widthRes,
                     int shareId,
                     @StringRes int titleRes,
                     @DrawableRes int iconRes,
                     @DimenRes int iconSizeRes,
                     @DimenRes int textSizeRes,
                     @ColorRes int textColorRes,
                     long pvCount){
        // The tip icon, width and height fields are not set here and keep their default value 0.
        this.titleRes=titleRes;
        this.iconRes=iconRes;
        this.iconSizeRes=iconSizeRes;
        this.textSizeRes=textSizeRes;
        this.textColorRes=textColorRes;
        this.strategy=strategy;
        this.showTip=false;
        this.shareId=shareId;
        this.widthRes=widthRes;
        this.pvCount=pvCount;
    }

    /**
     * Returns the boxed field, which both constructors fill from a primitive long, so it is
     * non-null after construction.
     */
    public Long getPvCount() {
        return pvCount;
    }

    // 带Tip的分享项目使用这个构造方法
    public ShareItem(ShareStrategy strategy,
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
                     @ColorRes int textColorRes,
                     long pvCount){
        // Fills every field, including the tip badge resources that ShareTipPanel turns into the
        // image above the icon.
        this.titleRes=titleRes;
        this.iconRes=iconRes;
        this.iconSizeRes=iconSizeRes;
        this.textSizeRes=textSizeRes;
        this.textColorRes=textColorRes;
        this.strategy=strategy;
        this.tipIconRes=tipIconRes;
        this.tipWidthRes=tipWidthRes;
        this.tipHeightRes=tipHeightRes;
        this.showTip=showTip;
        this.shareId=shareId;
        this.widthRes=widthRes;
        this.pvCount=pvCount;
    }
    /**
     * 文字颜色资源id
     */
    @ColorRes
    public int textColorRes;
    /**
     * Tip的dimen宽度
     */
    @DimenRes
    public int tipWidthRes;
    @DimenRes
    public int tipHeightRes;
    // 分享策略内部分散各个分享
    public ShareStrategy strategy;
    //是否展示Tip
    public boolean showTip;

    public int shareId;

    /**
     * Boxed Long, always assigned from the primitive pvCount constructor argument.
     */
    public Long pvCount;

}
