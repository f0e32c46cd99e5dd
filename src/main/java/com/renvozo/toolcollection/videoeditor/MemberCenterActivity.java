/*
 * Shows a subscription screen with a monthly and a yearly plan, lets the user pick one, and starts
 * a purchase for the picked product. onCreate inflates the layout, then initView wires the click
 * handlers and the two highlight groups, then initSubscribe builds the view model from the shared
 * repository and observes purchase state, price text and VIP state for the two product ids.
 * onClick keeps selectedPlan in step with the highlighted group, and the subscribe button reads
 * selectedPlan to choose which product to buy. Two static exported methods open the screen from a
 * context or from a fragment.
 */
package com.renvozo.toolcollection.videoeditor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.renvozo.meitupic.framework.web.AbsShareWebViewActivity;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.toolcollection.videoeditor.subscription.SubscriptionManager;
import com.renvozo.toolcollection.videoeditor.subscription.SubscriptionRepository;
import com.renvozo.toolcollection.videoeditor.subscription.SubscriptionViewModel;

import java.util.ArrayList;
import java.util.List;

public class MemberCenterActivity extends AbsShareWebViewActivity implements View.OnClickListener {
    /**
     * Views highlighted together while the monthly plan is chosen: its frame and its price label.
     */
    private List<View> monthGroup = new ArrayList<>();
    private TextView yearText;
    private TextView monthText;
    private TextView yearlyMonthText;
    /**
     * Views highlighted together while the yearly plan is chosen: the recommend badge, the frame,
     * the per-month label and the price label.
     */
    private List<View> yearlyGroup = new ArrayList<>();
    /**
     * Plan the subscribe button buys: 1 is monthly and 2 is yearly. It starts at 2 to match the
     * yearly group that initView highlights.
     */
    private int selectedPlan = 2;
    private SubscriptionViewModel viewModel;
    private TextView vipTipsView;

    private void initView() {
        TextView titleView = findViewById(R.id.tv_toolbar_title);
        vipTipsView = findViewById(R.id.tv_vip_tips);
        titleView.setText(R.string.meitu_app__member_center);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.bt_subscribe).setOnClickListener(this);
        findViewById(R.id.tv_terms_vip).setOnClickListener(this);
        findViewById(R.id.btn_toolbar_right_navi).setVisibility(View.GONE);

        // The badge is set selected here, but it is also in the yearly group, so later clicks
        // highlight it only while the yearly plan is chosen.
        View recommend = findViewById(R.id.tv_recommend);
        View month = findViewById(R.id.fl_month);
        monthText = findViewById(R.id.tv_month);
        monthGroup.add(month);
        monthGroup.add(monthText);
        month.setOnClickListener(this);
        recommend.setSelected(true);
        View yearly = findViewById(R.id.fl_yearly);
        yearly.setOnClickListener(this);
        yearlyMonthText = findViewById(R.id.tv_yearly_month);
        yearText = findViewById(R.id.tv_yearly);
        yearlyGroup.add(recommend);
        yearlyGroup.add(yearly);
        yearlyGroup.add(yearlyMonthText);
        yearlyGroup.add(yearText);

        // This starting highlight has to agree with selectedPlan's default of 2, or the screen
        // would show one plan and buy the other.
        setGroupSelected(monthGroup, false);
        setGroupSelected(yearlyGroup, true);
    }

    private void initSubscribe() {
        // The return value is not kept. The call comes first so that it runs before the static
        // appContainer is read on the next line.
        SubscriptionManager.getInstance(getApplication());
        SubscriptionRepository repository = SubscriptionManager.appContainer.repository;
        SubscriptionViewModel.SubscriptionViewModelFactory factory = new SubscriptionViewModel.SubscriptionViewModelFactory(repository);
        // The factory passes the repository into the view model, and a provider scoped to this
        // activity hands back the same instance across configuration changes.
        viewModel = new ViewModelProvider(this, factory).get(SubscriptionViewModel.class);
        // 订阅
        LiveData<Boolean> theMonthCanBuy = viewModel.isPurchased("test_month_premium");
        // Both purchase-state observers only log the value they receive.
        theMonthCanBuy.observe(this, this::onMonthCanBuyChanged);

        LiveData<Boolean> theYearCanBuy = viewModel.isPurchased("test_yearly_premium");
        theYearCanBuy.observe(this, this::onYearCanBuyChanged);

        // The monthly plan feeds one label. The yearly plan feeds two labels: its description goes
        // to the year label and its price to the per-month label.
        SubscriptionViewModel.PlanDetails planDetails = viewModel.getPlanDetails("test_month_premium");
        planDetails.description.observe(this, this::showMonthPrice);

        SubscriptionViewModel.PlanDetails yearlyPlanDetails = viewModel.getPlanDetails("test_yearly_premium");
        yearlyPlanDetails.description.observe(this, this::showYearPrice);
        yearlyPlanDetails.price.observe(this, this::showYearlyMonthPrice);

        // Ties the repository's billing observer to this activity's lifecycle, so it receives this
        // screen's lifecycle events.
        getLifecycle().addObserver(repository.getBillingObserver());
        LiveData<Integer> vipState = repository.buildVipState();
        vipState.observe(this, this::updateVipTips);
    }

    private final String TAG = getClass().getSimpleName();

    private void onMonthCanBuyChanged(Boolean theMonthCanBuy) {
        Log.d(TAG, "initSubscribe: theMonthCanBuy : " + theMonthCanBuy);
    }

    private void onYearCanBuyChanged(Boolean theYearlyCanBuy) {
        Log.d(TAG, "initSubscribe: theYearCanBuy : " + theYearlyCanBuy);
    }

    private void showMonthPrice(String price) {
        // For example, the price "4.99" shows as "1 month : 4.99".
        monthText.setText("1 month : " + price);
    }

    @ExportedMethod
    public static void startMemberCenterActivity(Context context) {
        context.startActivity(new Intent(context, MemberCenterActivity.class));
    }

    @ExportedMethod
    public static void startMemberCenterActivityForResult(Fragment fragment, int requestCode) {
        // The result comes back to the fragment's onActivityResult under requestCode.
        fragment.startActivityForResult(new Intent(fragment.getContext(), MemberCenterActivity.class), requestCode);
    }

    private void showYearPrice(String price) {
        yearText.setText("1 year : " + price);
    }

    private void showYearlyMonthPrice(String price) {
        // Shows the yearly plan's price value with no prefix.
        yearlyMonthText.setText(price);
    }

    private void updateVipTips(Integer vipState) {
        // States 1 and 2 both show the tip, and any other value hides it.
        if (vipState == 1) {
            vipTipsView.setVisibility(View.VISIBLE);
        } else if (vipState == 2) {
            vipTipsView.setVisibility(View.VISIBLE);
        } else {
            vipTipsView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the same flag on every view in the list, so the whole group changes its look at once.
     */
    private void setGroupSelected(List<View> viewList, boolean isSelected) {
        for (int i = 0; i < viewList.size(); i++) {
            viewList.get(i).setSelected(isSelected);
        }
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.bt_subscribe:
                // A value other than 1 or 2 buys nothing. This class assigns only those two
                // values.
                switch (selectedPlan) {
                    case 1:
                        viewModel.purchase(this, "test_month_premium");
                        break;
                    case 2:
                        viewModel.purchase(this, "test_yearly_premium");
                        break;
                }
                break;
            case R.id.tv_terms_vip:
                // Sets the VIP flag so WebViewActivity shows the VIP terms page instead of the
                // privacy statement.
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra(WebViewActivity.EXTRA_IS_VIP, true);
                startActivity(intent);
                break;
            case R.id.fl_month:
                // Changing the plan and both groups together keeps the highlight matching the
                // product the subscribe button will buy.
                selectedPlan = 1;
                setGroupSelected(monthGroup, true);
                setGroupSelected(yearlyGroup, false);
                break;
            case R.id.fl_yearly:
                selectedPlan = 2;
                setGroupSelected(monthGroup, false);
                setGroupSelected(yearlyGroup, true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_app__member_center_layout);
        // initView must run before initSubscribe, because the price observers write into labels
        // that initView looks up.
        initView();
        initSubscribe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
