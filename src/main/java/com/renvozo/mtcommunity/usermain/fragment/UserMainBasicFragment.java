/*
 * Shows one user's profile: a header with the background, avatar, name, description, counts and
 * follow button above three tabs for feeds, likes and favorites. The factories store a bean, a uid
 * or a screen name, and onCreate reads them back. onViewCreated binds whatever is already known,
 * builds the tabs at once when a uid is there, and always asks user/show. The answer is cached,
 * then applied on the main thread only while the host is alive; it rebinds the header and builds
 * the tabs if they were waiting for a uid. The share card is a child fragment that is added once
 * and then shown or hidden.
 */
package com.renvozo.mtcommunity.usermain.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.common.bean.FeedBean;
import com.renvozo.mtcommunity.common.bean.UserBean;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.mtcommunity.widget.follow.FollowView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import api.requests.AccountApi;
import api.requests.UserApi;
import app.ads.download.FollowStateMapper;
import app.database.CommunityDatabase;
import feedback.ProgressFragment;

/**
 * The profile page of one user: the header (background, avatar, name, description, counts, follow
 * button) above three tabs, the user's feeds, likes and favorites folders. The user comes as a
 * cached bean, a uid or a screen name, and is loaded from user/show when the page opens; the share
 * card is a child fragment shown over the page.
 */
public abstract class UserMainBasicFragment extends ProgressFragment implements UserMainSubPageListener {

    private static final String KEY_USER = "key_user";
    private static final String KEY_UID = "key_uid";
    private static final String KEY_SCREEN_NAME = "key_screen_name";
    private static final String KEY_REQUEST_RED_PACKET = "key_request_red_packet";
    private static final String TAG_SHARE = "UserMainShareDialogFragment";

    private final UserApi userApi = new UserApi();
    /**
     * The user counts as known by uid once uid is above 0. A page started from a screen name has
     * uid 0 until user/show answers, and that answer replaces both the bean and the uid.
     */
    private UserBean userBean;
    private long uid;
    private String screenName;
    /**
     * Set through setFollowerFrom and applied to the follow button in onViewCreated, so it must be
     * set before the view is created.
     */
    private int followerFrom;
    private boolean pendingLayoutCheck;
    /**
     * The tab to open; setupPages clamps it into 0..2.
     */
    private int curTabIndex;

    private AppBarLayout appBarLayout;
    private ImageView bgView;
    private ImageView avatarView;
    private TextView nameView;
    private TextView descView;
    private TextView countView;
    private FollowView followView;
    private ViewPager viewPager;

    /**
     * The bean's uid is stored as well, so the header binds from the bean and the tabs are built
     * right away, before user/show answers.
     */
    public static UserMainFragment newInstanceWithBean(UserBean userBean, boolean requestRedPacket) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_USER, userBean);
        args.putLong(KEY_UID, userBean.getUid());
        return create(args, requestRedPacket);
    }

    /**
     * The tabs are built at once, while the header stays empty until the load answers.
     */
    public static UserMainFragment newInstanceWithUid(long uid, boolean requestRedPacket) {
        Bundle args = new Bundle();
        args.putLong(KEY_UID, uid);
        return create(args, requestRedPacket);
    }

    /**
     * uid stays 0 here, so the tabs wait for the loaded user.
     */
    public static UserMainFragment newInstanceWithScreenName(String screenName, boolean requestRedPacket) {
        Bundle args = new Bundle();
        args.putString(KEY_SCREEN_NAME, screenName);
        return create(args, requestRedPacket);
    }

    /**
     * Every factory ends here: the red packet flag is added and a UserMainFragment is created.
     */
    private static UserMainFragment create(Bundle args, boolean requestRedPacket) {
        args.putBoolean(KEY_REQUEST_RED_PACKET, requestRedPacket);
        UserMainFragment fragment = new UserMainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** Runs the task on the main thread while the fragment still has its activity. */
    public static void postRunnable(Fragment fragment, Runnable task) {
        // The activity is read at posting time, and with no activity the task is dropped. Liveness
        // is checked again on the main thread because the page may go away before the task runs.
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (isHostAlive(fragment)) {
                    task.run();
                }
            });
        }
    }

    /** True while the fragment is added and its activity is neither finishing nor destroyed. */
    public static boolean isHostAlive(Fragment fragment) {
        Activity activity = fragment.getActivity();
        return fragment.isAdded() && activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** The account request that saves profile changes, or null once the page is gone. */
    @Nullable
    public static AccountApi getUserUpdateRequest(Fragment fragment) {
        // Makes a new request on each call; callers must handle the null returned once the page is
        // gone.
        return isHostAlive(fragment) ? new AccountApi() : null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            userBean = (UserBean) args.getSerializable(KEY_USER);
            // An absent uid reads as 0, the value meaning the uid is not known yet.
            uid = args.getLong(KEY_UID, 0);
            screenName = args.getString(KEY_SCREEN_NAME);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.community_fragment_user_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appBarLayout = view.findViewById(R.id.userMainAppBar);
        bgView = view.findViewById(R.id.user_background_iv);
        avatarView = view.findViewById(R.id.userMainAvatarIv);
        nameView = view.findViewById(R.id.userMainNameTv);
        descView = view.findViewById(R.id.userMainDescTv);
        countView = view.findViewById(R.id.userMainCountTv);
        followView = view.findViewById(R.id.userMainFollowView);
        viewPager = view.findViewById(R.id.userMainViewPager);
        // Uses the value given to setFollowerFrom before this point.
        followView.setFollower_from(followerFrom);
        followView.setFollowClickListener(new UserMainFragment.FollowReportListener());
        view.findViewById(R.id.userMainBackIv).setOnClickListener(v -> {
            // The back arrow acts as the activity's back press, and only while an activity is
            // there.
            Activity activity = getActivitySafely();
            if (activity != null) {
                activity.onBackPressed();
            }
        });
        view.findViewById(R.id.userMainShareIv).setOnClickListener(v -> showShareDialog());
        // Binding first shows a cached bean at once; loadUser still asks user/show, so even a
        // cached header gets refreshed.
        bindUser();
        // Tabs take the uid when they are created, so with only a screen name they wait for the
        // loaded user.
        if (uid > 0) {
            setupPages();
        }
        loadUser();
    }

    private void loadUser() {
        // With neither a uid nor a screen name nothing is requested, and the page never gets its
        // tabs.
        if (uid == 0 && TextUtils.isEmpty(screenName)) {
            return;
        }
        userApi.loadUser(uid, screenName, new BaseResponseCallback<UserBean>() {
            @Override
            public void handleResponseSuccess(UserBean result, boolean hasCache) {
                super.handleResponseSuccess(result, hasCache);
                if (result == null) {
                    return;
                }
                // The user is cached even if the page is gone by then, since liveness is only
                // checked inside the posted task.
                CommunityDatabase.getInstance().cacheUser(result);
                postRunnable(UserMainBasicFragment.this, () -> {
                    // Read before uid is replaced: it is true only when the page started without a
                    // uid, so the tabs are built exactly once.
                    boolean firstUid = uid == 0;
                    userBean = result;
                    uid = result.getUid();
                    bindUser();
                    if (firstUid) {
                        setupPages();
                    }
                });
            }

            @Override
            public void handleResponseFailure(ResponseBean reason) {
                super.handleResponseFailure(reason);
                // A null reason shows nothing.
                if (reason != null) {
                    showResponse(reason);
                }
            }
        });
    }

    private void bindUser() {
        // Runs from the load answer and from count changes, which may arrive after the view is
        // gone.
        if (userBean == null || getView() == null) {
            return;
        }
        nameView.setText(userBean.getScreen_name());
        descView.setText(userBean.getDesc());
        countView.setText(getString(R.string.community_user_main_counts, userBean.getFeed_count(),
                userBean.getFan_count(), userBean.getFollower_count()));
        Glide.with(this).load(userBean.getAvatar_url()).into(avatarView);
        // An empty background url leaves the current background image as it is.
        if (!TextUtils.isEmpty(userBean.getBackground_url())) {
            Glide.with(this).load(userBean.getBackground_url()).into(bgView);
        }
        // The follow button is hidden on the user's own profile; it is still bound with the uid
        // and the mapped friendship state.
        followView.setVisibility(isSelfUser() ? View.GONE : View.VISIBLE);
        followView.bindUser(userBean.getUid(), FollowStateMapper.toFollowState(userBean.getFriendship_status()), true);
    }

    private void setupPages() {
        FragmentManager manager = getChildFragmentManager();
        // Only the visible tab is resumed. The adapter adds its pages to the child manager, which
        // is where shownFeeds looks for them.
        viewPager.setAdapter(new FragmentPagerAdapter(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Each page gets the uid as it is at creation and reports its loads and failures
                // back to this fragment; position 2 and any higher one give the favorites page.
                switch (position) {
                    case 0: {
                        UserFeedsFragment fragment = UserFeedsFragment.Companion.newInstanceWithUserId(uid);
                        fragment.setSubPageListener(UserMainBasicFragment.this);
                        return fragment;
                    }
                    case 1: {
                        UserLikesFragment fragment = UserLikesFragment.Companion.newInstance(uid);
                        fragment.setSubPageListener(UserMainBasicFragment.this);
                        return fragment;
                    }
                    default: {
                        FavoritesFragment fragment = FavoritesFragment.Companion.newInstance(uid);
                        fragment.setSubPageListener(UserMainBasicFragment.this);
                        return fragment;
                    }
                }
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles in the same order as the pages in getItem.
                int[] titles = {R.string.community_user_main_tab_feeds, R.string.community_user_main_tab_likes,
                        R.string.community_user_main_tab_favorites};
                return getString(titles[position]);
            }
        });
        TabLayout tabLayout = getView().findViewById(R.id.userMainTabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // For example, a curTabIndex of 5 opens tab 2 and one of -1 opens tab 0.
        viewPager.setCurrentItem(Math.max(0, Math.min(curTabIndex, 2)), false);
    }

    private void showShareDialog() {
        // There is no share card until a user is known.
        if (userBean == null) {
            return;
        }
        FragmentManager manager = getChildFragmentManager();
        UserMainShareDialogFragment dialog = (UserMainShareDialogFragment) manager.findFragmentByTag(TAG_SHARE);
        // the card takes the user and the feeds only while showing; it is drawn once both are in and its pictures loaded
        if (dialog == null) {
            dialog = new UserMainShareDialogFragment();
            dialog.setShowing(true);
            dialog.setUserBean(userBean);
            dialog.setFeedBeanList(shownFeeds(manager));
            // Runs at once and even after the state is saved, so the card is in place when this
            // method returns.
            manager.beginTransaction().add(R.id.userMainShareContainer, dialog, TAG_SHARE).commitNowAllowingStateLoss();
        } else {
            dialog.setShowing(true);
            // A reused card has its render state reset before it takes the current user and feeds.
            dialog.resetRenderState();
            dialog.setUserBean(userBean);
            dialog.setFeedBeanList(shownFeeds(manager));
            manager.beginTransaction().show(dialog).commitNowAllowingStateLoss();
        }
    }

    /** The feeds the user's Feeds tab has loaded (none before it has). */
    private List<FeedBean> shownFeeds(FragmentManager manager) {
        // The first Feeds page with a non-null list supplies the feeds, exactly as its getFeedList
        // returns them.
        for (Fragment page : manager.getFragments()) {
            if (page instanceof UserFeedsFragment && ((UserFeedsFragment) page).getFeedList() != null) {
                return ((UserFeedsFragment) page).getFeedList();
            }
        }
        // A new empty list when no Feeds page has loaded.
        return new ArrayList<>();
    }

    /** Hides the share card; false when it was not showing, so back leaves the page instead. */
    public boolean hideShareDialog() {
        // Not added means nothing to hide, so back goes on to leave the page.
        if (!isAdded()) {
            return false;
        }
        Fragment dialog = getChildFragmentManager().findFragmentByTag(TAG_SHARE);
        if (dialog == null || dialog.isHidden()) {
            return false;
        }
        ((UserMainShareDialogFragment) dialog).setShowing(false);
        getChildFragmentManager().beginTransaction().hide(dialog).commitNowAllowingStateLoss();
        return true;
    }

    public void setAppBarExpanded(boolean expanded) {
        if (appBarLayout != null) {
            // The change is animated.
            appBarLayout.setExpanded(expanded, true);
        }
    }

    /** One feed fewer (deleted) or more (published) in the header's count. */
    public void decrementFeedCount(boolean increase) {
        if (userBean == null) {
            return;
        }
        // For example, 3 with increase gives 4, while 0 without increase stays 0 instead of going
        // to -1.
        userBean.setFeed_count(Math.max(0, userBean.getFeed_count() + (increase ? 1 : -1)));
        bindUser();
    }

    /** The fields every profile update sends, the changed ones added by the caller. */
    public HashMap<String, String> buildRequestParams() {
        // Without a user the map is empty. With a user, the screen name is always put and the
        // description only when it is not null.
        HashMap<String, String> params = new HashMap<>();
        if (userBean != null) {
            params.put("screen_name", userBean.getScreen_name());
            if (userBean.getDesc() != null) {
                params.put("description", userBean.getDesc());
            }
        }
        return params;
    }

    public boolean isSelfUser() {
        // A uid of 0 is never the user's own, and isSkipAllowed must also hold.
        return AccountLoginHelper.isSkipAllowed() && uid != 0 && uid == AccountLoginHelper.getCurrentUid();
    }

    public void showProgress() {
        // Shows the progress with no message.
        showProgressSafely(null);
    }

    public void hideLoading() {
        dismissProgressSafely();
    }

    @Nullable
    public ImageView getBgView() {
        return bgView;
    }

    @Nullable
    public UserBean getUserBean() {
        return userBean;
    }

    public int getFollowerFrom() {
        return followerFrom;
    }

    public void setFollowerFrom(int followerFrom) {
        this.followerFrom = followerFrom;
    }

    public boolean getPendingLayoutCheck() {
        return pendingLayoutCheck;
    }

    /** Set when the page was opened from a feed, so the header is laid out again once loaded. */
    public void setPendingLayoutCheck(boolean pendingLayoutCheck) {
        this.pendingLayoutCheck = pendingLayoutCheck;
    }

    public int getCurTabIndex() {
        return curTabIndex;
    }

    public void setCurTabIndex(int curTabIndex) {
        this.curTabIndex = curTabIndex;
    }

    @Override
    public void onSubPageLoaded(@NonNull Fragment bottomFragment) {
        // Fires once: the first sub page load after the flag is set lays out the header again, and
        // later loads leave it alone.
        if (pendingLayoutCheck && appBarLayout != null) {
            pendingLayoutCheck = false;
            appBarLayout.requestLayout();
        }
    }

    @Override
    public void onSubPageFailed(@NonNull Fragment bottomFragment) {
        // A failed sub page leads to the network check.
        checkNetwork();
    }
}
