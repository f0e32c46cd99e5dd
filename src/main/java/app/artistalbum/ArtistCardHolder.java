/*
 * Fills an artist card with an avatar, nickname, optional description and two link icons, and
 * opens the artist's shop or social page in an in-app web activity when an icon is tapped. The
 * constructor looks up the child views once. bindArtist stores the entity and registers this
 * object as the icons' click listener. onClick reads that stored entity to choose between a short
 * toast and openWebPage.
 */
package app.artistalbum;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.uxkit.widget.CircleImageView;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.meitupic.meltenor.core.baseentities.bean.UserDetailEntity;
import com.renvozo.meitupic.modularmaterialcenter.R;

import frame.GlideRequestsFactory;
import toast.ToastUtil;

import java.util.HashMap;

public class ArtistCardHolder implements View.OnClickListener {
    private Activity activity;
    private View rootView;

    private CircleImageView avatarView;
    private TextView nameView;
    private TextView descriptionView;
    private ImageView taobaoView;
    private ImageView weiboView;

    private UserDetailEntity artist;

    public ArtistCardHolder(Activity activity, View parent) {
        this.activity = activity;
        this.rootView = parent;
        // Views are looked up once here and reused by every later bind, so the parent must already
        // contain all five ids.
        bindViews();
    }

    private void bindViews() {
        avatarView = (CircleImageView) rootView.findViewById(R.id.artist_avatar);
        nameView = (TextView) rootView.findViewById(R.id.artist_name);
        descriptionView = (TextView) rootView.findViewById(R.id.artist_description);
        taobaoView = (ImageView) rootView.findViewById(R.id.artist_taobao);
        weiboView = (ImageView) rootView.findViewById(R.id.artist_weibo);
    }

    /**
     * Does nothing when no artist is bound or its id is null, so no event is reported and no page
     * opens. Otherwise it logs the link event with the id and the given category label, then
     * starts the web activity with a fade transition.
     */
    private void openWebPage(String targetWebPage, String webPageCategory) {
        if (artist == null || artist.getId() == null) {
            return;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("ID", String.valueOf(artist.getId()));
        map.put("分类", webPageCategory);

        EventReporter.onEvent("mh_stickersauthorlink", map);
        Intent intent = new Intent(activity, WebviewH5Activity.class);
        intent.putExtra("EXTRA_ONLINE_HTML_FILE", targetWebPage);
        activity.startActivity(intent);
        activity.overridePendingTransition(com.renvozo.framework.R.anim.fade_in, com.renvozo.framework.R.anim.fade_out);
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Passing null clears the stored artist but leaves the views showing the previous content.
     * Later icon taps then do nothing because onClick checks for null.
     */
    public void bindArtist(UserDetailEntity detailEntity) {
        this.artist = detailEntity;
        if (detailEntity != null) {
            GlideRequestsFactory.with(activity).load(detailEntity.getAvatarUrl()).into(avatarView);
            nameView.setText(artist.getNickname());
            // 若没有简介就不显示view控件
            if (TextUtils.isEmpty(artist.getDescription())) {
                descriptionView.setVisibility(TextView.GONE);
            } else {
                descriptionView.setVisibility(TextView.VISIBLE);
                descriptionView.setText(artist.getDescription());
            }
            // An empty link only changes the icon background. The click listener is still set, so
            // a tap can explain the missing link with a toast.
            if (TextUtils.isEmpty(artist.getTaobaoUrl())) {
                taobaoView.setBackgroundResource(R.drawable.meitu_material_center__artist_icon_bg);
            }
            taobaoView.setOnClickListener(this);
            if (TextUtils.isEmpty(artist.getSinaUrl())) {
                weiboView.setBackgroundResource(R.drawable.meitu_material_center__artist_icon_bg);
            }
            weiboView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the two icons registered in bindArtist are handled; taps on any other view do
        // nothing.
        if (viewId == R.id.artist_taobao) {
            if (artist != null) {
                // An empty link shows a short toast instead of opening a page, so openWebPage only
                // receives a non-empty URL from here.
                if (TextUtils.isEmpty(artist.getTaobaoUrl())) {
                    ToastUtil.showShortToast(activity.getString(R.string.meitu_material_center__artist_non_taobao));
                } else {
                    openWebPage(artist.getTaobaoUrl(), "淘宝");
                }
            }
        } else if (viewId == R.id.artist_weibo) {
            if (artist != null) {
                if (TextUtils.isEmpty(artist.getSinaUrl())) {
                    ToastUtil.showShortToast(activity.getString(R.string.meitu_material_center__artist_non_weibo));
                } else {
                    openWebPage(artist.getSinaUrl(), "微博");
                }
            }
        }
    }
}
