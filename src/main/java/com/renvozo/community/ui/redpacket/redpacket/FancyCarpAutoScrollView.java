/*
 * Cycles a flipper of tip pages for a reward pendant. Each showPage call looks at the current page
 * and the caller's page name, then either fills in a highlighted reward tip and flips to it, or
 * goes back to the first page. The login tip applies only to the page named "MainActivity" and the
 * reading tip to every other page. Each tip shown uses up one of its remaining counts. setReadInfo
 * sets the reading number and grants two more reading tips.
 */
package com.renvozo.community.ui.redpacket.redpacket;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renvozo.mtcommunity.R;

public class FancyCarpAutoScrollView extends ViewFlipper {

    private TextView loginTipView;
    private TextView catchMeView;
    private TextView readTipView;
    private TextView catchMoreView;

    /**
     * 登录领取的数量
     */
    private int loginRewardNum = 0;

    /**
     * 登录领取类型，1.普通 其他为大额
     */
    private int loginRewardType;
    /**
     * 浏览领取的数量
     */
    private int readNum = 0;

    /**
     * 登录领取提示还剩次数
     */
    private int loginRewardLeft;

    /**
     * 阅读领取提示还剩次数
     */
    private int readRewardLeft;

    /**
     * Only read by showPage; when true and no reading tips are left, any page other than
     * "MainActivity" jumps to child 2.
     */
    private boolean allRewardsDone = false;

    public FancyCarpAutoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Lookups search this flipper's own children, which an inflater adds only after the
     * constructor, so onAttachedToWindow repeats the lookup once the inflated children are
     * present.
     */
    private void initViews() {
        loginTipView = findViewById(R.id.login_tip);
        catchMeView = findViewById(R.id.catch_me);
        readTipView = findViewById(R.id.read_tip);
        catchMoreView = findViewById(R.id.catch_more);
    }

    /**
     * 根据页面切换显示的提示页
     */
    public void showPage(String pageName) {
        // Tips are only filled in and shown while child 0 is displayed; if a tip page is up, the
        // next call returns to child 0, so tips alternate with the base page.
        int displayedChild = getDisplayedChild();
        String pName = pageName;
        if (TextUtils.equals(pName, "MainActivity")) {
            // Example: loginRewardLeft 2 at child 0 shows child 1 and leaves 1; the next call, at
            // child 1, goes back to 0; the call after that shows the tip again and leaves 0.
            if (loginRewardLeft > 0 && displayedChild == 0) {
                //main 首页去展示
                String showText = "";
                if (loginRewardType == 1) {
                    showText = getResources().getString(R.string.community_fancy_carp_login_reward_num, loginRewardNum);
                } else {
                    showText = getResources().getString(R.string.community_fancy_carp_login_big_reward_num, loginRewardNum);
                }

                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(showText);
                // 设置指定位置文字的前景颜色
                spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#FFF606")), 5, showText.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                loginTipView.setText(spannableStringBuilder);

                setDisplayedChild(1);
                loginRewardLeft--;
            } else if (displayedChild != 0) {
                setDisplayedChild(0);
            }
        } else {

            // Checked before the reading-tip branch, so the finished page replaces whatever page
            // is showing, even child 0.
            if (allRewardsDone && readRewardLeft == 0) {
                // 已达标
                setDisplayedChild(2);
                return;
            }
            if (readRewardLeft > 0 && displayedChild == 0) {
                // 展示阅读奖励提醒
                String showText = getResources().getString(R.string.community_fancy_carp_read_reward_num, readNum);

                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(showText);
                // 设置指定位置文字的前景颜色
                spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#FFF606")), 5, showText.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                readTipView.setText(spannableStringBuilder);
                setDisplayedChild(3);
                readRewardLeft--;
            } else if (displayedChild != 0) {
                setDisplayedChild(0);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initViews();
    }

    /**
     * Counts accumulate: each call adds two reading tips on top of any still left, and the newest
     * readNum replaces the old one in the text.
     */
    public void setReadInfo(int readNum) {
        this.readNum = readNum;
        readRewardLeft += 2;
    }

}
