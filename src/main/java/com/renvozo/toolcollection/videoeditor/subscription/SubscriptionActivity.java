/*
 * Shows the subscription screen: it sets the layout, routes clicks from five plan and debug
 * buttons to this activity, and places a PlanListener fragment in the fl_container view.
 */
package com.renvozo.toolcollection.videoeditor.subscription;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import common.PlanListener;

public class SubscriptionActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        initView();
        initData();
    }

    private void initView() {
        findViewById(R.id.bt_vip_month).setOnClickListener(this);
        findViewById(R.id.bt_vip_year).setOnClickListener(this);
        findViewById(R.id.bt_vip_free_trial).setOnClickListener(this);
        findViewById(R.id.bt_re_subscription_month).setOnClickListener(this);
        findViewById(R.id.bt_debugConsumePremium).setOnClickListener(this);

        PlanListener planListener = new PlanListener();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment fl_container already holds before adding the new
        // PlanListener.
        fragmentTransaction.replace(R.id.fl_container, planListener);
        // Unlike commit, this does not throw if the activity state has already been saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void initData() {

    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
}
