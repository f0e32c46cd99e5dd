/*
 * Dialog fragment shown after a red packet is opened, with the amount, a circular avatar, an
 * optional expiry date and a wallet button. Arguments from newInstance or newInstanceWithPage are
 * read in onViewCreated into type and showingPage. Type 2 changes the congratulation text, lowers
 * the money block, uses its own window animation and opens a different target from the wallet
 * button. onStart sizes and centres the window, and the show listener runs the entrance animation:
 * the background and money block fade and scale in, then three stars pop one after another.
 */
package com.renvozo.community.ui.redpacket.redpacket;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvozo.common.SafeDialogFragment;
import com.renvozo.community.ui.redpacket.redpacket.login.RedPacketLoginHelper;
import com.renvozo.community.ui.redpacket.redpacket.publish.PublishRedPacketManager;
import com.renvozo.core.MteApplication;
import com.renvozo.library.analytics.sdk.observer.param.EventParam;
import com.renvozo.mtcommunity.R;
import com.renvozo.util.ImageThumbnailUtils;
import com.renvozo.view.recyclerview.ScaleAnimatorWrapper;

import model.RedPacketClosedEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import frame.GlideRequestsFactory;

import events.EventCenter;

import display.DensityUtils;

/**
 * 拆完红包的dialog弹框
 * 发红包类型的文案和跳转位置与其他类型不同
 */
public class RedPacketOpenedDialog extends SafeDialogFragment implements View.OnClickListener {

    /**
     * Argument keys: the factory methods write them and onViewCreated reads them, so each key must
     * match in both places.
     */
    private final static String ARGUMENT_KEY_PACKET_MONEY_SUM = "ARGUMENT_KEY_PACKET_MONEY_SUM";
    private final static String ARG_KEY_AVATAR_UEL = "ARG_KEY_AVATAR_UEL";
    private final static String ARG_KEY_SHOWING_PAGE = "ARG_KEY_SHOWING_PAGE";
    private final static String ARG_KEY_TYPE = "ARG_KEY_TYPE";
    private static final String ARG_EXPIRE_TIME = "ARG_EXPIRE_TIME";
    private View star1View;
    private View star2View;
    private View star3View;

    /**
     * Read from the arguments in onViewCreated. newInstanceWithPage always stores 1. A value of 2
     * selects the publish-style text, the money margin, the window animation, the wallet jump and
     * the closed event.
     */
    private int type;
    /**
     * Overwritten from the arguments in onViewCreated, with 0 when the key is absent, so
     * setShowingPage has effect only when called after the view is created.
     */
    private int showingPage;
    private View backgroundView;
    private View moneyLayout;

    /**
     * Stores no showing page, so showingPage reads as 0 unless setShowingPage is called
     * afterwards.
     */
    public static RedPacketOpenedDialog newInstance(int expireTime, String packetMoneySum, int type, String avatarUrl) {
        RedPacketOpenedDialog dialog = new RedPacketOpenedDialog();
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT_KEY_PACKET_MONEY_SUM, packetMoneySum);
        bundle.putString(ARG_KEY_AVATAR_UEL, avatarUrl);
        bundle.putInt(ARG_KEY_TYPE, type);
        bundle.putInt(ARG_EXPIRE_TIME, expireTime);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * The type is fixed at 1 here; the page value is kept for the wallet click path.
     */
    public static RedPacketOpenedDialog newInstanceWithPage(int expireTime, String packetMoneySum, String avatarUrl,
                                                            int page) {
        RedPacketOpenedDialog dialog = new RedPacketOpenedDialog();
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT_KEY_PACKET_MONEY_SUM, packetMoneySum);
        bundle.putString(ARG_KEY_AVATAR_UEL, avatarUrl);
        bundle.putInt(ARG_KEY_TYPE, 1);
        bundle.putInt(ARG_KEY_SHOWING_PAGE, page);
        bundle.putInt(ARG_EXPIRE_TIME, expireTime);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * For type 2, posts a RedPacketClosedEvent through EventCenter for any subscribers.
     */
    private void reportClose() {
        reportShown();
        if (type == 2) {
            EventCenter.getInstance().post(new RedPacketClosedEvent());
        }
    }

    private void reportWalletClick() {
        if (type == 1 && showingPage > 0) {
            List<EventParam.Param> paramList = new ArrayList<>(1);
            paramList.add(new EventParam.Param("location", String.valueOf(showingPage)));
        } else if (type == 2) {
            List<EventParam.Param> paramList = new ArrayList<>(1);
            paramList.add(new EventParam.Param("type", String.valueOf(1)));
        }
    }

    private void reportShown() {
        if (type == 2) {
            List<EventParam.Param> paramList = new ArrayList<>(1);
            paramList.add(new EventParam.Param("type", String.valueOf(1)));
        }
    }

    private void reportExposure() {
        if (type == 2) {
            List<EventParam.Param> paramList = new ArrayList<>(1);
            paramList.add(new EventParam.Param("type", String.valueOf(1)));
        }
    }

    public void setShowingPage(int page) {
        this.showingPage = page;
    }

    @Override
    public int getTheme() {
        return R.style.CustomDialog;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        reportClose();
    }

    @Override
    public void onClick(final View v) {
        int vId = v.getId();
        if (vId == R.id.dialog_operate__close) {
            dismiss();
            reportClose();
        } else if (vId == R.id.red_packet_to_wallet_btn) {
            // For any type other than 1 or 2, the button only dismisses the dialog.
            if (type == 1) {
                RedPacketLoginHelper.openRedPacketJump(getHostActivity());
            } else if (type == 2) {
                // 发红包结束，弹窗去打开钱包
                PublishRedPacketManager.jumpToTabMeConfig(getHostActivity());
            }
            reportWalletClick();
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_red_packet_opened, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window can be null before the dialog is attached; the sizes come from dimension
        // resources in pixels, truncated to int.
        if (getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int) MteApplication.getInstance().getContext().getResources().getDimension(R.dimen.dialog_red_packet_width);
            params.height = (int) MteApplication.getInstance().getContext().getResources().getDimension(R.dimen.dialog_red_packet_height);
            params.gravity = Gravity.CENTER;

            // A transparent window background means only the layout's own drawing shows around the
            // content.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 必须要有这句话，否则宽高会不起作用
            getDialog().getWindow().setAttributes(params);
        }
        getDialog().setCanceledOnTouchOutside(false);

        if (type == 2) {
            // Publish-type dialogs use their own window animation style for entering and leaving.
            getDialog().getWindow().setWindowAnimations(R.style.PublishRedPacket);
        }

    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {

        view.findViewById(R.id.dialog_operate__close).setOnClickListener(this);
        ImageView portraitIv = view.findViewById(R.id.red_packet_avatar);
        view.findViewById(R.id.red_packet_to_wallet_btn).setOnClickListener(this);

        // The entrance animation waits until the dialog is shown rather than running at view
        // creation.
        getDialog().setOnShowListener(dialog -> onDialogShow(dialog));

        TextView sumTv = view.findViewById(R.id.red_packet_anim_money_sum);
        moneyLayout = view.findViewById(R.id.red_packet_anim_money_ll);

        star1View = view.findViewById(R.id.red_packet_opened_anim_star_1);
        star2View = view.findViewById(R.id.red_packet_opened_anim_star_2);
        star3View = view.findViewById(R.id.red_packet_opened_anim_star_3);
        backgroundView = view.findViewById(R.id.red_packet_anim_bg);

        // Without arguments or a host activity, the layout keeps its defaults and type stays 0, so
        // no type-specific text, jump or event applies.
        if (getArguments() == null || getHostActivity() == null) {
            reportExposure();
            return;
        }

        // getInt returns 0 for an absent key, which is the case for dialogs built with
        // newInstance.
        showingPage = getArguments().getInt(ARG_KEY_SHOWING_PAGE);
        sumTv.setText(getArguments().getString(ARGUMENT_KEY_PACKET_MONEY_SUM));
        // Requests a thumbnail URL with size argument 80; an empty result skips loading, leaving
        // the layout's own image in place.
        String resizeAvatarUrl = ImageThumbnailUtils.getThumbnailUrl(getArguments().getString(ARG_KEY_AVATAR_UEL), 80);
        if (!TextUtils.isEmpty(resizeAvatarUrl)) {
            GlideRequestsFactory.with(getHostActivity())
                    .load(resizeAvatarUrl)
                    .placeholder(R.drawable.icon_default_header).error(R.drawable.icon_default_header).circleCrop()
                    .into(portraitIv);
        }
        // Must be set before the type-2 branch below and before any click or cancel, since all of
        // them branch on it.
        type = getArguments().getInt(ARG_KEY_TYPE);
        if (type == 2) {//发红包成功后获得红包文案
            ((TextView) view.findViewById(R.id.red_packet_congratulation)).setText(R.string.red_packet_publish_get);
            ((ConstraintLayout.LayoutParams) moneyLayout.getLayoutParams()).topMargin = DensityUtils.dpToPxInt(240f);
        }

        // Stored in seconds and widened to long, so the multiplication by 1000 below happens in
        // long arithmetic; for example, 60 becomes 60000 ms.
        long expireTime = getArguments().getInt(ARG_EXPIRE_TIME);
        //大于0则有过期时间
        if (expireTime > 0) {
            // The pattern has year, month and day markers, and the date is formatted with the
            // default locale and time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
            String date = simpleDateFormat.format(new java.util.Date(expireTime * 1000));
            // The formatted date is inserted as the first format argument of the expiry string
            // resource.
            String expireTimeTip = String.format(getString(R.string.red_packet_expire_time), date);
            ((TextView) view.findViewById(R.id.red_packet_expire_text)).setText(expireTimeTip);
        }

        reportExposure();
    }

    private void playOpenAnimation() {
        // The background fades to full alpha and returns to translationY 0 over 300 ms after a 200
        // ms delay; the starting values come from the layout.
        backgroundView.animate()
                .alpha(1)
                .setDuration(300)
                .translationY(0)
                .setStartDelay(200)
                .start();
        // Same delay and duration as the background; the listener fires once the money block
        // reaches full scale.
        moneyLayout.animate()
                .alpha(1)
                .scaleX(1)
                .scaleY(1)
                .setDuration(300)
                .setStartDelay(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // Each star scales 0 to 1 and back to 0 through the wrapper's "scale"
                        // property. setDuration(300) on the set applies to each child, so the
                        // three stars pop in turn over about 900 ms.
                        ObjectAnimator a1 = ObjectAnimator.ofFloat(new ScaleAnimatorWrapper(star1View), "scale", 0, 1, 0);
                        ObjectAnimator a2 = ObjectAnimator.ofFloat(new ScaleAnimatorWrapper(star2View), "scale", 0, 1, 0);
                        ObjectAnimator a3 = ObjectAnimator.ofFloat(new ScaleAnimatorWrapper(star3View), "scale", 0, 1, 0);
                        AnimatorSet set = new AnimatorSet();
                        set.playSequentially(a1, a2, a3);
                        set.setDuration(300)
                                .start();
                    }
                });
    }

    private void onDialogShow(DialogInterface dialog) {
        playOpenAnimation();
    }
}
