/*
 * Declares the view references and the one bindable click-handler variable for an album edit
 * layout, as a base that a concrete binding subclass completes. The subclass maps the inflated
 * layout, casts each view and hands all twelve to the protected constructor, which stores them
 * unchanged in public final fields so callers reach views without lookups. The
 * AlbumEditClickListener is held in mViewModel and changes only through the abstract setViewModel,
 * whose implementation decides how click listeners are rewired.
 */
package album.melvebex;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.google.android.flexbox.FlexboxLayout;
import com.renvozo.mtcommunity.widget.MTSwipeRefreshLayout;

import album2.AlbumEditClickListener;

public abstract class MelveBexMemberBaseBinding extends ViewDataBinding {
    @NonNull
    public final FlexboxLayout membersLayout;
    @NonNull
    public final TextView membersTv;
    @NonNull
    public final EditText albumNameEt;
    @NonNull
    public final TextView cancelTv;
    @NonNull
    public final FrameLayout changeCoverLayout;
    @NonNull
    public final ImageView curCoverIv;
    @NonNull
    public final TextView deleteTv;
    @NonNull
    public final TextView finishTv;
    @NonNull
    public final ScrollView membersScrollView;
    @NonNull
    public final TextView titleTv;
    @NonNull
    public final MTSwipeRefreshLayout refreshLayout;
    @NonNull
    public final FrameLayout stateViewContainer;
    @Bindable
    protected AlbumEditClickListener mViewModel;

    protected MelveBexMemberBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
        FlexboxLayout membersLayout, TextView membersTv, EditText albumNameEt, TextView cancelTv,
        FrameLayout changeCoverLayout, ImageView curCoverIv, TextView deleteTv, TextView finishTv,
        ScrollView membersScrollView, TextView titleTv, MTSwipeRefreshLayout refreshLayout,
        FrameLayout stateViewContainer) {
        super(_bindingComponent, _root, _localFieldCount);
        this.membersLayout = membersLayout;
        this.membersTv = membersTv;
        this.albumNameEt = albumNameEt;
        this.cancelTv = cancelTv;
        this.changeCoverLayout = changeCoverLayout;
        this.curCoverIv = curCoverIv;
        this.deleteTv = deleteTv;
        this.finishTv = finishTv;
        this.membersScrollView = membersScrollView;
        this.titleTv = titleTv;
        this.refreshLayout = refreshLayout;
        this.stateViewContainer = stateViewContainer;
    }

    /**
     * Accepts null; in the shown implementation a null model detaches the four click listeners on
     * the next binding pass.
     */
    public abstract void setViewModel(@Nullable AlbumEditClickListener viewModel);

}
