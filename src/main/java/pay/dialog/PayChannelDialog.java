/*
 * Shows a bottom sheet that lists the payment channels for one order and starts payment for the
 * channel the user taps. newInstance packs the order info, the channel info and a from-uri flag
 * into arguments, and onCreate reads them back and registers on EventBus. onCreateView sizes the
 * window and builds one row for each known channel name. The dialog closes from its close button
 * or from a PayInnerEvent of type 259. When it was opened from a uri, dismissing it also closes
 * ProcessUriActivity.
 */
package pay.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.fragment.app.DialogFragment;

import com.renvozo.pay.IAPConstans;
import com.renvozo.pay.R;
import com.renvozo.pay.event.PayInnerEvent;
import com.renvozo.pay.network.bean.PayChannelInfo;
import com.renvozo.pay.ui.ProcessUriActivity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pay2.IapPayer;
import utils.DeviceUtils2;

public class PayChannelDialog extends PayDialogFragment implements View.OnClickListener {

    public static final String TAG = PayChannelDialog.class.getSimpleName();
    //  Channel Name -> [Icon, Name]
    private static ArrayMap<String, int[]> CHANNEL_ICONS = new ArrayMap<>(2);

    static {
        CHANNEL_ICONS.put("alipay", new int[]{R.drawable.ic_alipay_logo, R.string.mtpay_alipay});
        CHANNEL_ICONS.put("weixin", new int[]{R.drawable.ic_wxpay_logo, R.string.mtpay_wxpay});
    }

    private TextView subjectView;
    private TextView amountView;
    private LinearLayout channelPanel;

    private PayChannelInfo channelInfo;
    private String orderInfo;
    private boolean fromUri;

    /**
     * These argument keys must match the ones readArguments reads back.
     */
    public static PayChannelDialog newInstance(String orderInfo, PayChannelInfo channelInfo, boolean fromUri) {
        PayChannelDialog payChannelDialog = new PayChannelDialog();
        Bundle args = new Bundle();
        args.putString("order_info", orderInfo);
        args.putSerializable("channel_info", channelInfo);
        args.putBoolean("uri", fromUri);
        payChannelDialog.setArguments(args);
        return payChannelDialog;
    }

    /**
     * 添加支付渠道列表
     */
    private void addChannelViews(List<String> channelNames) {
        // Clearing first keeps rows from being added twice if the views are bound again.
        channelPanel.removeAllViews();
        for (int i = 0; i < channelNames.size(); i++) {
            String channelName = channelNames.get(i);
            //  We don't show a divide line for the last item
            LinearLayout itemView = createChannelItem(channelName, i == channelNames.size() - 1);
            if (itemView != null) {
                channelPanel.addView(itemView);
            }
        }
    }

    /**
     * 根据渠道名创建Item View
     */
    private LinearLayout createChannelItem(String channelName, boolean lastItem) {
        // An unknown channel name gives null here, and addChannelViews then skips it.
        int[] resIds = CHANNEL_ICONS.get(channelName);
        if (null == resIds) {
            return null;
        }

        // Inflating with no parent drops the layout params from the XML, which is why a 55dp-high
        // params object is set right after.
        LinearLayout itemView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_pay_channel, null, false);
        ImageView logoView = itemView.findViewById(R.id.ivChannelLogo);
        TextView nameView = itemView.findViewById(R.id.tvChannelName);

        itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DeviceUtils2.dpToPx(getActivity(), 55f)));
        logoView.setImageResource(resIds[0]);
        nameView.setText(resIds[1]);
        if (lastItem) {
            itemView.findViewById(R.id.vItemDivide).setVisibility(View.GONE);
        }
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "alipay" and "weixin" can reach this listener, because other names return
                // null above; ALI is just the starting value.
                IAPConstans.PayPlatform payPlatform = IAPConstans.PayPlatform.ALI;
                if ("alipay".equals(channelName)) {
                    payPlatform = IAPConstans.PayPlatform.ALI;
                } else if ("weixin".equals(channelName)) {
                    payPlatform = IAPConstans.PayPlatform.WECHAT;
                }
                // The order info is read from the field at click time and passed as the order id
                // to the payer.
                new IapPayer.PayBuilder(getActivity())
                        .setOrderId(orderInfo)
                        .build()
                        .pay(payPlatform);
            }
        });
        return itemView;
    }

    private void readArguments() {
        Bundle args = getArguments();
        // With no arguments, every field keeps its default, so bindViews sets no text and adds no
        // channel rows.
        if (args != null) {
            orderInfo = args.getString("order_info");
            channelInfo = (PayChannelInfo) args.getSerializable("channel_info");
            fromUri = args.getBoolean("uri");
        }
    }

    private void bindViews(View rootView) {
        subjectView = rootView.findViewById(R.id.tvOrderSubject);
        amountView = rootView.findViewById(R.id.tvOrderAmount);
        channelPanel = rootView.findViewById(R.id.llChannelPanel);

        if (channelInfo != null) {
            subjectView.setText(channelInfo.getSubject());
            amountView.setText(channelInfo.getAmount());
        }

        rootView.findViewById(R.id.ivDlgClose).setOnClickListener(this);

        // Rows are built only when there is at least one payment name.
        if (channelInfo != null && channelInfo.getPayment() != null && channelInfo.getPayment().size() > 0) {
            addChannelViews(channelInfo.getPayment());
        }
    }

    private void setupWindow() {
        // getDialog() is non-null here because DialogFragment creates the dialog before
        // onCreateView runs.
        getDialog().setCanceledOnTouchOutside(true);
        Window window = getDialog().getWindow();
        // A transparent background and zero decor padding let the layout span the full width along
        // the bottom edge.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.gravity = Gravity.BOTTOM;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The sheet height is fixed at 438dp, whatever the number of channels.
        windowParams.height = DeviceUtils2.dpToPx(getActivity(), 438f);
        window.setAttributes(windowParams);
    }

    // ------ Lifecycle overriding ------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here pairs with the unregister in onDestroy, so the subscriber can receive
        // events for as long as the fragment exists.
        EventBus.getDefault().register(this);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.mtpay_PayChannelDialogTheme);
        readArguments();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.fragment_pay_channel, container, false);
        setupWindow();
        bindViews(dialogView);
        return dialogView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs after the base onDismiss has cleared the shared showing flag.
        if (fromUri) {
            ProcessUriActivity.closeActivity();
        }
    }

    // ------ Event Listeners ------

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivDlgClose) {
            dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PayInnerEvent event) {
        // Type 259 is what PayDialogFragment.postDismissEvent posts, so any code can close this
        // dialog without holding a reference to it.
        if (event.getType() == 259) {
            dismiss();
        }
    }
}
