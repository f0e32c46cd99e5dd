/*
 * Shows the user's saved logos in a list fragment and lets them pick several and confirm them in a
 * selection mode, with a membership hint row above the list. onCreate builds the presenter, then
 * initViews mounts the fragment and wires the buttons, then refreshLogos binds the hint row. That
 * order matters because refreshLogos touches deleteButton, which initViews assigns.
 * updateLoginHint uses loginButton, which refreshLogos assigns. Fragment callbacks decide whether
 * the delete button shows and whether the confirm button is enabled.
 */
package com.renvozo.meitupic.modularembellish.logo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.renvozo.album2.logo.LogoEntity;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.logo.persenter.LogoGalleryPresenter;

import app.bridge.ModuleBridge;
import app.utils.VipChecker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logo2.LogoHelper;
import notch.NotchUtil;

public class LogoGalleryActivity extends AppCompatActivity implements LogoGalleryPresenter.LogoGalleryView, View.OnClickListener {
    private LogoGalleryFragment galleryFragment;
    private TextView loginButton;
    private View deleteButton;
    private View deleteActionLayout;
    private TextView sureButton;
    private LogoGalleryPresenter presenter;

    private void initViews() {
        NotchUtil.applyNotchMargin(findViewById(R.id.rr_logo_gallery_bar));
        // The listener routes fragment events back here. A finished load reuses displayLogos with
        // category 0 to set the delete button, and each check change re-evaluates the confirm
        // button from the selected count.
        galleryFragment = LogoGalleryFragment.newInstance("设置", true, new LogoGalleryFragment.LogoSelectionListener() {
            @Override
            public void onLogosLoaded(List<LogoEntity> logoEntities) {
                displayLogos(logoEntities, 0);
            }

            @Override
            public void onLogoChecked(LogoEntity entity, boolean forSetting, int selectedCount) {
                updateSureState(selectedCount);
            }

            @Override
            public void onLogoSelected(LogoEntity entity) {

            }
        });
        // commitAllowingStateLoss lets the transaction run even after state has been saved, at the
        // cost of possibly losing it, instead of throwing.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_logo_list, galleryFragment).commitAllowingStateLoss();
        findViewById(R.id.btn_logo_back).setOnClickListener(this);
        findViewById(R.id.iv_add).setOnClickListener(this);
        deleteButton = findViewById(R.id.btn_logo_delete);
        deleteButton.setOnClickListener(this);
        deleteActionLayout = findViewById(R.id.ll_logo_delete_action);
        findViewById(R.id.tv_logo_cancel).setOnClickListener(this);
        sureButton = findViewById(R.id.tv_logo_sure);
        sureButton.setOnClickListener(this);
    }

    /**
     * Also runs from onResume, so the text reflects the current VIP status after returning from
     * the member center.
     */
    private void updateLoginHint() {
        if (VipChecker.isVip()) {
            loginButton.setText("Welcome, Enjoy unlimited watermarks");
        } else {
            loginButton.setText("Subscribe for unlock unlimited watermark");
        }
    }

    /**
     * Swaps the delete button for the cancel and confirm bar. On entering the mode, the confirm
     * button starts from the fragment's logo count rather than from a selection.
     */
    private void setDeleteMode(boolean on) {
        galleryFragment.setSelectionMode(on);
        deleteActionLayout.setVisibility(on ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(on ? View.GONE : View.VISIBLE);
        if (on) {
            updateSureState(galleryFragment.getLogoCount());
        }
    }

    /**
     * Any count above zero enables confirm in red. Zero or less disables it in gray.
     */
    private void updateSureState(int selectedCount) {
        if (selectedCount > 0) {
            sureButton.setEnabled(true);
            sureButton.setTextColor(getResources().getColor(R.color.primary_red));
        } else {
            sureButton.setEnabled(false);
            sureButton.setTextColor(getResources().getColor(R.color.gray_two));
        }
    }

    /**
     * A null caller is ignored rather than throwing.
     */
    public static void startActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, LogoGalleryActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void displayLogos(List<LogoEntity> logoEntities, long mCurrentCategoryId) {
        // With no list or only one logo the button is hidden but keeps its space (INVISIBLE). For
        // example, a single logo hides it and two show it.
        if (logoEntities == null || logoEntities.size() <= 1) {
            deleteButton.setVisibility(View.INVISIBLE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refreshLogos() {
        // Rebinds the login row and shows the delete button unconditionally, overriding an earlier
        // hide from displayLogos.
        View loginLayout = findViewById(R.id.ll_logo_login_layout);
        loginButton = (TextView) findViewById(R.id.btn_logo_gallery_login);
        loginLayout.setOnClickListener(this);
        deleteButton.setVisibility(View.VISIBLE);
        updateLoginHint();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 2 triggers a refresh.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            refreshLogos();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode and only closes the screen when not selecting.
        if (galleryFragment.isSelectionMode()) {
            setDeleteMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_logo_back) {
            finish();
        } else if (v.getId() == R.id.btn_logo_delete) {
            setDeleteMode(true);
        } else if (v.getId() == R.id.tv_logo_cancel) {
            setDeleteMode(false);
        } else if (v.getId() == R.id.tv_logo_sure) {
            // The fragment's current list is taken as the chosen set. An empty or null list makes
            // confirm do nothing.
            List<LogoEntity> selected = galleryFragment.getLogoList();
            if (selected == null || selected.size() == 0) {
                return;
            }
            LogoEntity selectedLogo = LogoHelper.getSelectedLogo();
            for (LogoEntity logo : selected) {
                presenter.saveLogo(logo);
                // If a chosen entry has the same id as the stored selected logo, the selection is
                // reset to a freshly created default logo.
                if (selectedLogo != null && logo.getId() == selectedLogo.getId()) {
                    LogoHelper.saveSelectedLogo(LogoHelper.createDefaultLogo(
                            BaseApplication.getApplication()));
                }
            }

            // The analytics event carries the number of chosen entries as a string.
            HashMap<String, String> params = new HashMap<>();
            params.put("数量", String.valueOf(selected.size()));
            EventReporter.onEvent("logo_delete", params);

            setDeleteMode(false);
        } else if (v.getId() == R.id.ll_logo_login_layout) {
            // VIP users just get a toast; everyone else is sent to the member center.
            if (VipChecker.isVip()) {
                Toast.makeText(this, "Enjoy unlimited watermarks!", Toast.LENGTH_SHORT).show();
            } else {
                ModuleBridge.startMemberCenterActivity(this);
            }
        } else if (v.getId() == R.id.iv_add) {
            if (galleryFragment != null) {
                galleryFragment.onAddItemClicked();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_text__activity_logo_gallery);
        // The presenter must exist before any confirm click, since that handler calls
        // presenter.saveLogo.
        presenter = new LogoGalleryPresenter(this);
        initViews();
        refreshLogos();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLoginHint();
    }
}
