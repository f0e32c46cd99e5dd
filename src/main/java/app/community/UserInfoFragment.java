/*
 * Shows a read-only profile for one user. onAttach reads the uid from the "show_uid" argument and
 * loads that user from the local community database, or uses the logged-in account when the uid is
 * 0. It also registers with EventBus, and onDestroy unregisters. onCreateView binds the views and
 * fills them through refreshViews, which hides rows that have no data. The edit action in the
 * toolbar stays visible only on the user's own profile, and account events of type 3 reload and
 * redraw that profile.
 */
package app.community;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.renvozo.framework.R;
import com.renvozo.library.account.city.util.AccountSdkPlace;
import com.renvozo.library.account.city.util.PlaceUtils;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.accounts.login.AccountsInfoActivity;
import com.renvozo.mtcommunity.accounts.setting.AvatarShowActivity;
import com.renvozo.mtcommunity.common.bean.UserBean;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.util.ImageThumbnailUtils;

import clickutil.RapidActionGuard;

import app.database.CommunityDatabase;

import feedback.ProgressFragment;

import frame.GlideRequestsFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import display.DensityUtils;

import com.renvozo.account.AccountEvent;

public class UserInfoFragment extends ProgressFragment implements View.OnClickListener {
    private ImageButton backButton;
    /**
     * Starts as the argument uid and is then replaced by the loaded user's uid, so 0 becomes the
     * current account's uid before isSelfProfile compares it.
     */
    private long userUid;
    private UserBean user;
    private RelativeLayout ageRow;
    private RelativeLayout constellationRow;
    private RelativeLayout regionRow;
    private RelativeLayout descRow;
    private TextView nickNameView;
    private ImageView avatarView;
    private TextView sexView;
    private TextView ageView;
    private TextView constellationView;
    private TextView regionView;
    private TextView signView;
    private TextView rightNaviView;
    /**
     * A single transformation instance is reused for every avatar load.
     */
    private CircleCrop circleCrop = new CircleCrop();

    /**
     * Only when the app language code is 3, all six value labels get a 155 dp left margin. Editing
     * the existing LayoutParams in place does not relayout by itself, hence the requestLayout
     * calls.
     */
    private void adjustLabelMargins() {
        if (AppConfig.getInstance().getAppLanguage(BaseApplication.getApplication(), true) == 3) {
            ((ViewGroup.MarginLayoutParams) nickNameView.getLayoutParams()).leftMargin = DensityUtils.dip2px(155.0F);
            ((ViewGroup.MarginLayoutParams) sexView.getLayoutParams()).leftMargin = DensityUtils.dip2px(155.0F);
            ((ViewGroup.MarginLayoutParams) ageView.getLayoutParams()).leftMargin = DensityUtils.dip2px(155.0F);
            ((ViewGroup.MarginLayoutParams) constellationView.getLayoutParams()).leftMargin = DensityUtils.dip2px(155.0F);
            ((ViewGroup.MarginLayoutParams) regionView.getLayoutParams()).leftMargin = DensityUtils.dip2px(155.0F);
            ((ViewGroup.MarginLayoutParams) signView.getLayoutParams()).leftMargin = DensityUtils.dip2px(155.0F);
            nickNameView.requestLayout();
            sexView.requestLayout();
            ageView.requestLayout();
            constellationView.requestLayout();
            regionView.requestLayout();
            signView.requestLayout();
        }
    }

    /**
     * Returns null when the fragment is detached or the place lookup fails; refreshViews treats
     * null as "hide the region row".
     */
    private String resolveRegionName(int countryId, int provinceId, int cityId) {
        Activity activity = this.getActivitySafely();
        if (activity == null) {
            return null;
        } else {
            AccountSdkPlace accountSdkPlace = new AccountSdkPlace(Integer.valueOf(countryId), Integer.valueOf(provinceId), Integer.valueOf(cityId));
            return PlaceUtils.loadPlace(activity, accountSdkPlace) ? accountSdkPlace.getTextTwoSpace() : null;
        }
    }

    /**
     * Must run before refreshViews, which uses the row views without null checks.
     */
    private void initViews(View v) {
        ((TextView) v.findViewById(R.id.tv_toolbar_title)).setText(this.getString(R.string.self_info));
        this.ageRow = (RelativeLayout) v.findViewById(R.id.rl_age);
        this.constellationRow = (RelativeLayout) v.findViewById(R.id.rl_constellation);
        this.regionRow = (RelativeLayout) v.findViewById(R.id.rl_region);
        this.descRow = (RelativeLayout) v.findViewById(R.id.rl_desc);
        this.avatarView = (ImageView) v.findViewById(R.id.improve_iv_header);
        this.avatarView.setOnClickListener(this);
        this.nickNameView = (TextView) v.findViewById(R.id.improve_tv_nick_name_show);
        this.sexView = (TextView) v.findViewById(R.id.improve_tv_sex_show);
        this.ageView = (TextView) v.findViewById(R.id.improve_tv_selected_age);
        this.constellationView = (TextView) v.findViewById(R.id.improve_tv_constellation_show);
        this.regionView = (TextView) v.findViewById(R.id.improve_tv_select_region);
        this.signView = (TextView) v.findViewById(R.id.improve_tv_input_sign);
        this.backButton = (ImageButton) v.findViewById(R.id.btn_back);
        this.backButton.setOnClickListener(this);
        this.rightNaviView = (TextView) v.findViewById(R.id.tv_toolbar_right_navi);
        // INVISIBLE rather than GONE keeps the toolbar's layout unchanged for other users'
        // profiles.
        if (!this.isSelfProfile()) {
            this.rightNaviView.setVisibility(View.INVISIBLE);
        }

        this.rightNaviView.setOnClickListener(this);
        this.adjustLabelMargins();
    }

    private boolean isSelfProfile() {
        // The profile counts as one's own only when isSkipAllowed returns true and the shown uid
        // equals the current uid.
        return AccountLoginHelper.isSkipAllowed() && this.userUid == AccountLoginHelper.getCurrentUid();
    }

    private void refreshViews() {
        // With no user (no arguments, or a failed lookup) nothing is filled and the layout keeps
        // its defaults.
        if (this.user != null) {
            if (!TextUtils.isEmpty(this.user.getAvatar_url()) && this.avatarView != null) {
                // Requests a size-40 thumbnail of the avatar, cropped to a circle, with a default
                // header shown while loading.
                GlideRequestsFactory.with(this)
                        .load(ImageThumbnailUtils.getThumbnailUrl(this.user.getAvatar_url(), 40))
                        .placeholder(R.drawable.icon_default_header)
                        .transform(this.circleCrop)
                        .into(this.avatarView);
            }

            if (!TextUtils.isEmpty(this.user.getScreen_name()) && this.nickNameView != null) {
                this.nickNameView.setText(this.user.getScreen_name());
            }

            if (this.sexView != null) {
                // Any non-empty gender other than "m" shows female; an empty gender or "m" shows
                // male.
                if (!TextUtils.isEmpty(this.user.getGender()) && !this.user.getGender().equals("m")) {
                    this.sexView.setText(R.string.female);
                } else {
                    this.sexView.setText(R.string.male);
                }
            }

            // An age of 0 is treated as unknown and hides the row.
            if (this.user.getAge() == 0) {
                this.ageRow.setVisibility(View.GONE);
            } else {
                this.ageRow.setVisibility(View.VISIBLE);
                this.ageView.setText(String.valueOf(this.user.getAge()));
            }

            if (TextUtils.isEmpty(this.user.getConstellation())) {
                this.constellationRow.setVisibility(View.GONE);
            } else {
                this.constellationRow.setVisibility(View.VISIBLE);
                this.constellationView.setText(this.user.getConstellation());
            }

            String regionName = this.resolveRegionName(this.user.getCountry_id(), this.user.getProvince_id(), this.user.getCity_id());
            if (TextUtils.isEmpty(regionName)) {
                this.regionRow.setVisibility(View.GONE);
            } else {
                this.regionRow.setVisibility(View.VISIBLE);
                this.regionView.setText(regionName);
            }

            // For an empty description, the own profile still shows the row with blank text, while
            // other profiles hide it.
            if (TextUtils.isEmpty(this.user.getDesc())) {
                if (this.isSelfProfile()) {
                    this.descRow.setVisibility(View.VISIBLE);
                    this.signView.setText("");
                } else {
                    this.descRow.setVisibility(View.GONE);
                }
            } else {
                this.descRow.setVisibility(View.VISIBLE);
                this.signView.setText(this.user.getDesc());
            }


        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle bundle = this.getArguments();
        // Registration happens even without arguments; it is paired with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this);
        if (bundle != null) {
            this.userUid = bundle.getLong("show_uid");
            // A uid of 0 means "show the logged-in account".
            if (userUid != 0L) {
                this.user = CommunityDatabase.getInstance().getUserByUid(userUid);
            } else {
                this.user = AccountLoginHelper.getCurrentUserBean();
            }
            if (this.user != null) {
                this.userUid = this.user.getUid();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Rapid repeated taps are dropped before any view is handled.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        // A detached fragment ignores clicks.
        Activity activity = getActivitySafely();
        if (activity == null) {
            return;
        }
        if (id == R.id.btn_back) {
            activity.finish();
        } else if (id == R.id.tv_toolbar_right_navi) {
            // Editing opens only when hosted by AccountsInfoActivity, through its "tag_edit" tag.
            if (activity instanceof AccountsInfoActivity) {
                ((AccountsInfoActivity) activity).showTag("tag_edit");
            }
        } else if (id == R.id.improve_iv_header && this.user != null) {
            // A null or empty avatar URL is passed as "".
            AvatarShowActivity.launch(this.avatarView, activity, TextUtils.isEmpty(this.user.getAvatar_url()) ? "" : this.user.getAvatar_url());
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null parent, the root's layout attributes from XML are not applied against a
        // container.
        View v = inflater.inflate(R.layout.fragment_improve_show, null);
        this.initViews(v);
        // This fills the fresh views with the user loaded in onAttach.
        this.refreshViews();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread because it updates views. Only events of type 3 on the user's own
     * profile reload the current account and refresh the screen.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void onEvent(AccountEvent accountEvent) {
        if (accountEvent != null) {
            if (accountEvent.getType() == 3 && this.isSelfProfile()) {
                this.user = AccountLoginHelper.getCurrentUserBean();
                this.refreshViews();
            }

        }
    }
}
