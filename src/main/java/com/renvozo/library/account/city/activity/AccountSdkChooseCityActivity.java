/*
 * Lets the user pick a place by stepping through country, province and city lists shown one at a
 * time in the content frame, then returns the chosen AccountSdkPlace to the caller as the activity
 * result. Each selection callback either pushes the next list onto the back stack or, when the
 * chosen item has no children, finishes with the place built so far. The chosen country and
 * province live in fields that are saved with the instance state and read back on recreation. A
 * caller may pass a country under "ACCOUNT_COUNTRY" to start at that country's province list.
 */
package com.renvozo.library.account.city.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import account.config.DefaultSettings;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.city.util.AccountSdkPlace;
import com.renvozo.library.account.widget.AccountSdkMDTopBarView;
import com.renvozo.library.account.widget.AccountSdkTopBar;

import city.CityListFragment;
import city.CountryListFragment;
import city.ProvinceListFragment;

import account.eventbus.AccountSdkFacade;

/**
 * 地区选择界面
 */
public class AccountSdkChooseCityActivity extends BaseAccountSdkActivity implements CountryListFragment.OnCountrySelectedListener,
        ProvinceListFragment.OnProvinceSelectedListener,
        CityListFragment.OnCitySelectedListener {
    private AccountSdkTopBar mTobpAccountSdkBar;//标题
    /**
     * The result bundle stores the place under this key, so whoever reads the result must use the
     * same value.
     */
    public static String PLACE_KEY = "place";
    String mCurrentFragmentTag = null;

    private boolean mBInited = false;//初始化tpbar
    /**
     * True when this launch began at the country list; it decides which list counts as the first
     * one for back navigation.
     */
    private boolean mBInCountryList = true;

    private AccountSdkPlace.Country mSelectedCountry;
    private AccountSdkPlace.Province mSelectedProvince;

    private String mAreaTitle;

    /**
     * 处理返回操作：处于第一个列表时关闭界面，否则回退一级
     */
    private void doOnBackUpdated() {
        Fragment countryFragment = getSupportFragmentManager().findFragmentByTag(CountryListFragment.className);
        Fragment provinceFragment = getSupportFragmentManager().findFragmentByTag(ProvinceListFragment.className);
        // Back closes the screen only when the first list of this launch is showing and resumed.
        // For example, if the launch started with a country, the province list is first, so back
        // there finishes instead of popping.
        if (mBInCountryList && countryFragment != null && countryFragment.isResumed()) {
            finish();
        } else if (!mBInCountryList && provinceFragment != null && provinceFragment.isResumed()) {
            finish();
        } else {
            // Pops one level, such as from city to province. The country list is committed without
            // a back stack entry, so popping never leaves an empty frame.
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * 处理国家选择
     */
    private void selectCountry(AccountSdkPlace.Country country) {
        if (country == null) {
            return;
        }
        mSelectedCountry = country;

        // A country with no provinces ends the choice at once, with province and city left null.
        if (mSelectedCountry.provinceArrayList.size() > 0) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, ProvinceListFragment.newInstance(mSelectedCountry), ProvinceListFragment.className);
            transaction.addToBackStack(ProvinceListFragment.className);
            transaction.commit();
            mCurrentFragmentTag = ProvinceListFragment.className;
        } else {
            finishWithPlace(new AccountSdkPlace(mSelectedCountry, null, null));
        }
    }

    @Override
    public void onProvinceSelected(AccountSdkPlace.Province province) {
        if (province == null) {
            return;
        }
        mSelectedProvince = province;

        // Same rule one level down: a province with no cities finishes with the country and
        // province only.
        if (mSelectedProvince.cityArrayList.size() > 0) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, CityListFragment.newInstance(mSelectedProvince), CityListFragment.className);
            transaction.addToBackStack(CityListFragment.className);
            transaction.commit();
            mCurrentFragmentTag = CityListFragment.className;
        } else {
            finishWithPlace(new AccountSdkPlace(mSelectedCountry, mSelectedProvince, null));
        }
    }

    /**
     * 选择结束
     */
    public void finishWithPlace(AccountSdkPlace place) {
        if (place != null) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The place travels as a Serializable extra, so AccountSdkPlace and its parts must
            // stay serializable.
            bundle.putSerializable(PLACE_KEY, place);
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
        } else {
            // A null place reports cancellation instead of an empty result.
            setResult(Activity.RESULT_CANCELED);
        }

        finish();
    }

    @Override
    public void onCountrySelected(AccountSdkPlace.Country country) {
        selectCountry(country);
    }

    @Override
    public void onCitySelected(AccountSdkPlace.City city) {
        if (city == null) {
            return;
        }

        // The city is combined with the country and province stored by earlier callbacks or
        // restored from saved state.
        finishWithPlace(new AccountSdkPlace(mSelectedCountry, mSelectedProvince, city));
    }

    @Override
    public void onBackPressed() {
        doOnBackUpdated();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountsdk_choose_city);

        mTobpAccountSdkBar = findViewById(R.id.topbar);
        mAreaTitle = getResources().getString(R.string.accountsdk_area);
        mTobpAccountSdkBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doOnBackUpdated();
            }
        });

        AccountSdkMDTopBarView mdTopBarView = (AccountSdkMDTopBarView) findViewById(R.id.accountsdk_topbar_md);
        mdTopBarView.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doOnBackUpdated();
            }
        });
        FrameLayout content = findViewById(R.id.content_frame);

        // When DefaultSettings.isLooping() is true, the MD-style top bar replaces the plain one.
        if (DefaultSettings.isLooping()) {
            mTobpAccountSdkBar.setVisibility(View.GONE);
            mdTopBarView.setVisibility(View.VISIBLE);

            // The cast assumes the content frame sits in a RelativeLayout; the rule moves the
            // lists below the MD bar.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, mdTopBarView.getId());
            content.setLayoutParams(params);

            AccountSdkFacade.onMdStyleApplied();
        } else {
            mdTopBarView.setVisibility(View.GONE);
            mTobpAccountSdkBar.setVisibility(View.VISIBLE);
        }

        AccountSdkPlace.Country country = (AccountSdkPlace.Country) getIntent().getSerializableExtra("ACCOUNT_COUNTRY");
        mSelectedCountry = country;

        // On recreation the fragment manager restores the shown list and its back stack.
        if (savedInstanceState != null) {
            // Uses the country from the intent, which is read before the saved selection
            // overwrites the field.
            mBInCountryList = mSelectedCountry == null;
            mSelectedCountry = (AccountSdkPlace.Country) savedInstanceState.getSerializable("ACCOUNT_SELECTED_COUNTRY");
            mSelectedProvince = (AccountSdkPlace.Province) savedInstanceState.getSerializable("ACCOUNT_SELECTED_PROVINCE");
            // Returning here skips committing a new list, because the fragment manager has already
            // restored the one shown and its back stack.
            return;
        }

        if (mSelectedCountry != null) {
            mBInCountryList = false;
            // A passed country with no provinces finishes immediately with just that country.
            selectCountry(country);
        } else {
            mBInCountryList = true;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, CountryListFragment.newInstance(), CountryListFragment.className);
            transaction.commit();
            mCurrentFragmentTag = CountryListFragment.className;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("ACCOUNT_SELECTED_COUNTRY", mSelectedCountry);
        outState.putSerializable("ACCOUNT_SELECTED_PROVINCE", mSelectedProvince);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag makes the title get set only on the first resume.
        if (!mBInited) {
            mBInited = true;
            if (mTobpAccountSdkBar != null) {
                mTobpAccountSdkBar.setTitle(mAreaTitle);
            }
        }
    }
}
