/*
 * Drives a profile form shared by registration and profile editing: it loads a user bean, fills
 * the birthday, region and avatar views, and turns the edits into request parameters. In onCreate
 * it takes the user from the current login or from cached login data. It then decides whether the
 * user is in the US, using the locale, then a saved country code, and only then an asynchronous
 * country lookup. Subclasses inflate the layout and provide the final views. A subclass calls
 * checkLocationReady before submitting; if that has to wait, onLocationResolved is called when the
 * lookup ends. Picker and crop screens return through onActivityResult, and album, camera and crop
 * results are chained there into a new avatar.
 */
package com.renvozo.mtcommunity.accounts.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.JsonSyntaxException;
import com.renvozo.countrylocation.Localizer;
import com.renvozo.countrylocation.LocationBean;
import com.renvozo.framework.R;
import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;
import com.renvozo.library.account.city.activity.AccountSdkChooseCityActivity;
import com.renvozo.library.account.city.util.AccountSdkPlace;
import com.renvozo.library.account.city.util.PlaceUtils;
import com.renvozo.library.account.util.AccountTokenStore;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.accounts.MTAccountBean;
import com.renvozo.mtcommunity.common.bean.UserBean;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.mtcommunity.publish.PuffUploader;
import com.renvozo.mtcommunity.widget.FileUtils;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.puff.PuffFileType;
import com.renvozo.puff.PuffModels;
import com.renvozo.util.ImageThumbnailUtils;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import account.eventbus.AccountSdkFacade;
import api.requests.AccountApi;
import app.datepicker.DatePickerDialog;
import app.datepicker.DateTimeUtils;
import feedback.ProgressFragment;
import frame.GlideRequestsFactory;
import location.AccountHelper;
import location.CountryLocationListener;
import location.CountryLocator;
import logging.Logger2;
import utils.NetworkUtils;
import app.prefs.PreferenceUtils;
import toast.ToastUtil;

/**
 * 资料页面基类
 *
 */
public abstract class BaseProfileInfoFragment extends ProgressFragment implements android.view.View.OnClickListener {
    /**
     * Tag for the debug logs written by the location listener and the account-deletion callback.
     */
    private static final String TAG = BaseProfileInfoFragment.class.getSimpleName();

    private CountryLocator locator;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate, and true only for
     * ImproveCreateFragment. It controls the gender default, when the birthday row is hidden, and
     * whether "from" or "desc" is sent.
     */
    private boolean isRegister = false;
    /**
     * Birthday shown on screen and used to seed the date picker. The month is 0-based to match
     * Calendar, so the default is 1990-01-01.
     */
    private int birthYear = 1990;
    private int birthMonth = 0;
    private int birthDay = 1;
    protected CircleCrop circleCrop = new CircleCrop();
    protected AccountApi api = new AccountApi();

    protected UserBean user;
    protected String croppedPath;
    protected String inviteCode;

    /**
     * Set when a region is picked, or when a picked date differs from the one shown.
     */
    protected boolean changed = false;
    /**
     * Set by any avatar crop, region pick or date pick.
     */
    protected boolean modified = false;
    /**
     * Set only after a cropped image comes back from CropImageActivity.
     */
    protected boolean avatarEdited = false;
    /**
     * Set after any date pick. Until then, a US registration keeps the "pick birthday" prompt
     * instead of showing a date.
     */
    protected boolean birthdayEdited = false;

    protected String screenName = "";
    /**
     * Sent as avatar_url when it is non-empty. loadAvatar clears it when it falls back to the
     * default image.
     */
    protected String avatarUrl;
    protected String registerFrom;

    /**
     * Decided by initCountryFromLocale or by a successful lookup. It controls whether the birthday
     * row is visible, lets checkLocationReady pass at once, and sets the from_usa parameter.
     */
    protected boolean isUsa = false;

    protected TextView birthdayView, regionView;
    protected ImageView avatarView;
    protected RelativeLayout birthLayout;

    /*
    * locationState：
    *  -1：未开始
    *  0： 定位中
    *  1： 成功
    *  2： 失败
    * */
    private int locationState = -1;
    /**
     * Marks that a lookup began while offline, so checkLocationReady restarts it once the network
     * is back.
     */
    private boolean needRetryOnNetwork;

    /**
     * Reads the optional invite code, and the registration source saved in preferences when the
     * host is AccountsInfoActivity, then loads the user. It depends on isRegister, which onAttach
     * has already set.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            inviteCode = bundle.getString("invite_code");
        }

        if (getHostActivity() instanceof AccountsInfoActivity) {
            String backend = PreferenceUtils.getString(BaseApplication.getApplication(), "KEY_RESISTER_FROM");
            registerFrom = backend;
        }

        // Registration path: uses the logged-in user or an empty bean, and gives an empty gender
        // the value "f".
        if (isRegister) {
            user = AccountLoginHelper.loadCurrentUser();
            if (user == null) {
                user = new UserBean();
            }
            if (TextUtils.isEmpty(user.getGender())) {
                user.setGender("f");
            }
        } else {
            // Editing path: uses the bean returned by UserBean.copy for the current user. If that
            // is null, the cached login data below fills a new bean.
            user = UserBean.copy(AccountLoginHelper.getCurrentUserBean());
        }
        if (user == null) {
            loadSavedAccountInfo();
        }
        if (user != null) {
            screenName = user.getScreen_name();
        }
        // Keeps screenName non-null, so later code never has to check for null.
        if (TextUtils.isEmpty(screenName)) {
            screenName = "";
        }

        // Runs last because it may start an asynchronous lookup whose listener reads the views and
        // the state above.
        initCountryFromLocale();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The birthday text, birthday row and avatar views are used without a null check, so every
        // subclass layout must contain them. The region view is optional. The views are bound
        // before setupViews, refreshUserInfoViews and then the onViewsBound hook run.
        View contentView = createContentView(inflater);
        birthdayView = contentView.findViewById(R.id.improve_tv_selected_birthday);
        birthdayView.setOnClickListener(this);
        birthLayout = contentView.findViewById(R.id.rl_birth);
        birthLayout.setOnClickListener(this);
        regionView = contentView.findViewById(R.id.improve_tv_select_region);
        if (regionView != null) {
            regionView.setOnClickListener(this);
        }
        avatarView = contentView.findViewById(R.id.improve_iv_header);
        avatarView.setOnClickListener(this);
        setupViews(contentView);
        refreshUserInfoViews();
        onViewsBound();
        return contentView;
    }

    protected abstract View createContentView(LayoutInflater inflater);

    protected abstract void setupViews(View contentView);

    protected void onViewsBound() {

    }

    /**
     * Reuses one locator and marks the state as "locating" (0). If there is no network, it still
     * calls locate but also flags a retry. The listener later moves the state to 1 on success or 2
     * on failure.
     */
    private void startLocating() {
        if (locator == null) {
            locator = new CountryLocator();
        }

        //标记为定位中
        locationState = 0;
        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            needRetryOnNetwork = true;
        }

        locator.locate(locationListener);
    }

    /**
     * 加载本地账号缓存信息
     */
    private void loadSavedAccountInfo() {
        // Always replaces user with a new bean, and fills it only when a saved access token
        // exists. That bean then gets the uid. Gender, region and birthday come from the
        // suggested_info_ex JSON; if parsing fails the bean is null, so only the uid is set.
        user = new UserBean();
        AccountSdkLoginConnectBean params = AccountTokenStore.loadConnectBean(AccountSdkFacade.getLoginClientId());
        if (AccountTokenStore.hasAccessToken(params)) {
            MTAccountBean bean = null;
            try {
                bean = GsonHolder.get().fromJson(params.getSuggested_info_ex(), MTAccountBean.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            user.setUid(AccountLoginHelper.getCurrentUid());
            if (bean != null) {
                if (!TextUtils.isEmpty(bean.getGender())) {
                    user.setGender(bean.getGender());
                }
                user.setCountry_id(bean.getCountry());
                user.setProvince_id(bean.getProvince());
                user.setCity_id(bean.getCity());
                if (!TextUtils.isEmpty(bean.getBirthday())) {
                    // Expects "year-month-day". The month field is 1-based, so it is reduced by
                    // one for Calendar.set, whose month argument is 0-based.
                    String[] birthday = bean.getBirthday().split("-");
                    // Calendar.getInstance keeps the current time of day. For example,
                    // "2001-03-15" becomes set(2001, 2, 15) at the present hour, and is then
                    // stored in epoch seconds.
                    Calendar c = Calendar.getInstance();
                    c.set(Integer.parseInt(birthday[0]), Integer.parseInt(birthday[1]) - 1, Integer.parseInt(birthday[2]));
                    user.setBirthday(c.getTimeInMillis() / 1000);
                    // Lets the registration form re-evaluate its submit button now that a birthday
                    // exists.
                    if (this instanceof ImproveCreateFragment) {
                        ((ImproveCreateFragment)this).updateSubmitState();
                    }
                }
            }
        }
    }

    /**
     * 日期向前调整，比如1月31号，调到2月时，就只能是该月最后一天。
     *
     * @param year
     *         年份
     * @param month
     *         月份（从1开始）
     * @param dayOfMonth
     *         从日期选择控件返回的日期
     *
     * @return 调整后的日期
     */
    private int clampDayOfMonth(int year, int month, int dayOfMonth) {
        // Day 1 is set first so that setting the month cannot roll over. For example, on the 31st,
        // setting February would otherwise move to March. Example: (2021, 2, 31) gives a maximum
        // of 28 and returns 28, while (2020, 2, 29) returns 29.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        final int maxDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (maxDayOfMonth <= dayOfMonth) {
            dayOfMonth = maxDayOfMonth;
        }
        return dayOfMonth;
    }

    private void initCountryFromLocale() {
        // Per the case comments: 0 means not in the US, 1 means in the US, and -1 means it cannot
        // tell. For -1, a saved country code decides, and a lookup starts only when none is saved.
        // Any other return value leaves isUsa unchanged.
        int match = AccountHelper.matchCountryCode(1);
        switch (match) {
            case 0://不在美国
                isUsa = false;
                break;
            case 1://在美国
                isUsa = true;
                break;
            case -1://无法判断
                String country = AccountHelper.getSavedCountryCode();
                if (TextUtils.isEmpty(country)) {
                    startLocating();
                } else {
                    if (Locale.US.getCountry().equals(country)) {
                        isUsa = true;
                    } else {
                        isUsa = false;
                    }
                }
                break;
        }
    }

    /**
     * Returns null when the fragment is detached or the ids do not resolve to a place. The caller
     * then leaves the region text as it is.
     */
    private String getRegionText(final int countryId, final int provinceId, final int cityId) {
        Activity activity = getActivitySafely();
        if (activity == null) {
            return null;
        }
        String regionText = null;

        AccountSdkPlace place = new AccountSdkPlace(countryId, provinceId, cityId);
        if (PlaceUtils.resolvePlace(activity, place)) {
            regionText = place.getTextTwoSpace();
        }
        return regionText;
    }

    /**
     * A local path is loaded with a random signature and with memory and disk caching off, so a
     * new crop saved to the same path still shows. Otherwise it loads an 80-size thumbnail of the
     * user's avatar URL. If there is neither, it shows the default icon and clears avatarUrl.
     */
    protected void loadAvatar(String localPath) {
        if (avatarView == null) {
            return;
        }
        if (!TextUtils.isEmpty(localPath)) {
            File file = new File(localPath);
            GlideRequestsFactory.with(this).load(file)
                    .signature(new ObjectKey(UUID.randomUUID().toString())) //make every url unique to avoid glide cache problem
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.icon_default_header)
                    .transform(circleCrop)
                    .into(avatarView);
        } else if (!TextUtils.isEmpty(user.getAvatar_url())) {
            GlideRequestsFactory.with(this).load(ImageThumbnailUtils.getThumbnailUrl(user.getAvatar_url(), 80))
                    .placeholder(R.drawable.icon_default_header)
                    .transform(circleCrop)
                    .into(avatarView);
        } else {
            avatarView.setImageResource(R.drawable.icon_default_header);
            avatarUrl = null;
        }
    }

    /**
     * Posts to the UI thread and does nothing if no user is loaded. It fills the region, birthday
     * and row visibility, then redraws the avatar from the user's URL.
     */
    protected void refreshUserInfoViews() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (user == null) {
                    return;
                }
                String regionText = getRegionText(user.getCountry_id(), user.getProvince_id(), user.getCity_id());
                if (regionText != null && regionView != null) {
                    regionView.setText(regionText);
                }
                if (birthdayView != null) {
                    final Calendar c = Calendar.getInstance();
                    //注册页且未设置生日时默认1990年1月1日，否则取用户生日。
                    if (BaseProfileInfoFragment.this instanceof ImproveCreateFragment && user.getBirthday() <= 0) {
                        birthYear = 1990;
                        birthMonth = 0;
                        birthDay = 1;
                    } else {
                        // Birthdays are stored in seconds, hence the ×1000. When editing, a stored
                        // 0 shows the date of epoch second 0 in the device time zone.
                        c.setTimeInMillis(user.getBirthday() * 1000);
                        birthYear = c.get(Calendar.YEAR);
                        birthMonth = c.get(Calendar.MONTH);
                        birthDay = c.get(Calendar.DAY_OF_MONTH);
                    }
                    // Converts the 0-based month back to 1-based for display; 1990/0/1 is shown as
                    // month 1, day 1.
                    String birthday = birthYear + "-" + DateTimeUtils.joinWithSeparator(birthMonth + 1, birthDay, "-");
                    if (isUsa && !birthdayEdited && isRegister) {
                        //geo在美国，未编辑过，则保持"请选择生日"
                    } else {
                        birthdayView.setText(birthday);
                    }
                }
                // Outside the US, the row is hidden only during registration. When editing, the
                // row keeps its layout visibility.
                if (isUsa) {
                    birthLayout.setVisibility(View.VISIBLE);
                } else if (isRegister) {
                    birthLayout.setVisibility(View.GONE);
                }
                loadAvatar(null);
            }
        });
    }

    /**
     * Returns true when submission may proceed. Offline it shows a toast and returns false. If a
     * lookup began offline and has not succeeded, it restarts the lookup with progress shown. If a
     * lookup is still running, it waits. Both waiting cases set pendingLocationRequest, so
     * onLocationResolved runs later. The states "not started" (-1) and "failed" (2) return true.
     */
    protected boolean checkLocationReady() {
        if (isUsa) {
            return true;
        }
        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            ToastUtil.showResToast(R.string.feedback_error_network);
            return false;
        }
        if (needRetryOnNetwork && locationState != 1) {
            showProcessing();
            locationState = 0;
            needRetryOnNetwork = false;
            pendingLocationRequest = true;
            startLocating();
            return false;
        }
        if (locationState == 0) {
            showProcessing();
            pendingLocationRequest = true;
            return false;
        }
        return true;
    }

    /**
     * The dialog is built once and reused. Confirming sends the delete request, then clears the
     * session and leaves the screen at once without waiting for the response, whose callbacks only
     * log.
     */
    protected void showLowAgeDialog() {
        if (ageAlertDialog == null) {
            CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(getContext());
            builder.setMessage(R.string.low_age_in_us_dialog_content)
                    .setNegativeButton(R.string.meitu_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ageAlertDialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.low_age_in_us_dialog_sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            api.delete(new BaseResponseCallback() {
                                @Override
                                public void handleResponseFailure(ResponseBean data) {
                                    super.handleResponseFailure(data);
                                    if (data != null) {
                                        Logger2.debug(TAG, "DELETE MT ACCOUNT Failure:" + data.getError());
                                    }
                                }

                                @Override
                                public void handleResponseSuccess(Object data, boolean isExpired) {
                                    super.handleResponseSuccess(data, isExpired);
                                    Logger2.debug(TAG, "DELETE MT ACCOUNT Success");
                                }
                            });
                            AccountLoginHelper.clearUserSession();
                            getActivitySafely().onBackPressed();
                        }
                    });
            ageAlertDialog = builder.create();
        }
        ageAlertDialog.show();
    }

    /**
     * True while a submission waits for the lookup. The listener clears it before calling
     * onLocationResolved, so each wait resumes once.
     */
    private boolean pendingLocationRequest;

    private CommonAlertDialog ageAlertDialog;

    /**
     * Results that arrive after the fragment has detached are ignored, and locationState is left
     * unchanged. Success sets state 1 even when no bean is delivered, and in that case isUsa keeps
     * its value.
     */
    private CountryLocationListener locationListener = new CountryLocationListener() {

        @Override
        public void onLocated(Localizer.Type type, String placeName, LocationBean locationBean) {
            if (getActivitySafely() == null) {
                return;
            }
            locationState = 1;
            if (locationBean != null) {
                Logger2.debug(TAG, "onSuccessed TYPE:" + type + " locationBean" + locationBean.toString());
                // Compares the reported country code with "US", the country of Locale.US.
                isUsa = locationBean.getCountry_code().equals(Locale.US.getCountry());
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        //美国用户需要填写生日
                        if (isUsa && birthdayView != null) {
                            birthdayView.setText(R.string.meitu_account_pick_birthday);
                            birthLayout.setVisibility(View.VISIBLE);
                        } else if (!isUsa && isRegister) {
                            birthLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
            if (pendingLocationRequest) {
                pendingLocationRequest = false;
                onLocationResolved();
            }
        }

        @Override
        public void onLocationFailed() {
            if (getActivitySafely() == null) {
                return;
            }
            locationState = 2;
            if (pendingLocationRequest) {
                pendingLocationRequest = false;
                onLocationResolved();
            }
            Logger2.debug(TAG, "onFailed");
        }
    };

    /**
     * Called from the listener once a deferred checkLocationReady lookup ends, whether it
     * succeeded or failed.
     */
    protected abstract void onLocationResolved();

    /**
     * Uploads the file as a photo with the current uid and session key. The outcome goes only to
     * the caller's callback.
     */
    protected void uploadAvatar(String url, PuffModels.UploadCallback callback) {
        String sessionKey = AccountLoginHelper.getSessionKey();
        String uid = String.valueOf(AccountLoginHelper.getCurrentUid());
        PuffUploader.startUpload("xiuxiu", url, PuffFileType.PHOTO, uid, sessionKey)
                .execute(callback);
    }

    /**
     * Request codes: 8 is an album pick, 20004 is a camera shot, and both go to the crop screen,
     * which returns as 20001; 20002 is the region chooser.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //用户选择打开本地照片回调
        if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
            Uri uri;
            // The album screen can also take a photo. In that case the file path comes in an extra
            // instead of the data URI.
            boolean takePhoto = data.getBooleanExtra("key_take_photo_in_album", false);
            if (takePhoto) {
                String path = data.getStringExtra("key_take_photo_in_album_result_path");
                uri = Uri.fromFile(new File(path));
            } else {
                uri = data.getData();
            }
            Activity activity = getActivitySafely();
            if (activity == null) {
                return;
            }

            // The crop screen opens only when the URI resolves to an existing file. Otherwise the
            // pick is dropped silently.
            File file = FileUtils.getFileFromUri(activity, uri);
            if (file != null && file.exists()) {
                Intent intent = new Intent(getHostActivity(), CropImageActivity.class);
                intent.putExtra("ori_path", file.getAbsolutePath());
                startActivityForResult(intent, 20001);
            }
            //用户在裁剪页面选择好图片的回调
        } else if (requestCode == 20001 && resultCode == Activity.RESULT_OK) {
            String selectImagePath = data.getStringExtra("save_path");
            Logger2.log("REQUEST_CODE_CROP : " + selectImagePath);
            // The cropped path is kept for a later upload, and the image is previewed at once from
            // the local file.
            croppedPath = selectImagePath;
            modified = true;
            avatarEdited = true;
            loadAvatar(selectImagePath);
            // 用户选择地区成功的回调
        } else if (requestCode == 20002) {
            // Each missing level of the place is stored as 0, which buildParams then leaves out.
            // modified is set even when no place is returned.
            if (resultCode == Activity.RESULT_OK && data != null) {
                changed = true;
                AccountSdkPlace place = (AccountSdkPlace)data.getSerializableExtra(AccountSdkChooseCityActivity.PLACE_KEY);
                if (place != null) {
                    if (place.country != null) {
                        user.setCountry_id(place.country.id);
                    } else {
                        user.setCountry_id(0);
                    }
                    if (place.province != null) {
                        user.setProvince_id(place.province.id);
                    } else {
                        user.setProvince_id(0);
                    }
                    if (place.city != null) {
                        user.setCity_id(place.city.id);
                    } else {
                        user.setCity_id(0);
                    }
                    if (regionView != null) {
                        regionView.setText(place.getTextTwoSpace());
                    }
                }
                modified = true;
            }
        } else if (requestCode == 20004 && resultCode == Activity.RESULT_OK) {
            //直接使用拍照保存的固定路径裁剪图片
            String path = BaseApplication.getApplication().getExternalCacheDir() + "/mtxx_album_take_photo_temp.jpg";
            Intent intent = new Intent(getHostActivity(), CropImageActivity.class);
            intent.putExtra("ori_path", path);
            startActivityForResult(intent, 20001);
        }
    }

    /**
     * Overridable source of the screen_name parameter; by default it is the user bean's name.
     */
    protected String currentScreenName() {
        return user.getScreen_name();
    }

    /**
     * Non-empty strings and non-zero region ids are the only optional values included. "from" is
     * sent only during registration, and "desc" only when editing. Gender, birthday, from_usa and
     * is_community are always present.
     */
    protected HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(registerFrom) && isRegister) {
            params.put("from", registerFrom);
        }
        String name = currentScreenName();
        if (!TextUtils.isEmpty(name)) {
            params.put("screen_name", name);
        }
        if (!TextUtils.isEmpty(avatarUrl)) {
            params.put("avatar_url", avatarUrl);
        }
        if (!TextUtils.isEmpty(inviteCode)) {
            params.put("invite_code", inviteCode);
        }
        if (user.getCountry_id() != 0) {
            params.put("country_id", "" + user.getCountry_id());
        }
        if (user.getProvince_id() != 0) {
            params.put("province_id", "" + user.getProvince_id());
        }
        if (user.getCity_id() != 0) {
            params.put("city_id", "" + user.getCity_id());
        }
        if (!isRegister) {
            params.put("desc", user.getDesc());
        }

        // The default birthday starts from epoch 0 and then sets 1990-01-01. The time of day is
        // therefore epoch 0 in the local zone; in UTC that is midnight, giving 631152000.
        if (user.getBirthday() != 0) {
            params.put("birthday", String.valueOf(user.getBirthday()));
        } else {//未设置生日时默认1990年1月1日
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(0);
            c.set(1990, 0, 1);
            params.put("birthday", String.valueOf(c.getTimeInMillis() / 1000));
        }
        params.put("gender", user.getGender());

        params.put("from_usa", String.valueOf(isUsa ? 1 : 0));
        params.put("is_community", AppConfig.isTestingEnabled() ? "1" : "0");
        return params;
    }

    /**
     * Keeps the host as callback only if it implements the listener; otherwise callback stays
     * null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnCheckFinishedListener) {
            callback = (OnCheckFinishedListener)activity;
        }
        isRegister = this instanceof ImproveCreateFragment;
    }

    protected OnCheckFinishedListener callback;

    public interface OnCheckFinishedListener {
        void onCheckFinished(boolean requestSuccess);
    }

    /**
     * Clicks are ignored while detached. Region ids open the chooser (20002). Birthday ids open
     * the picker seeded with the current date, whose month is 0-based.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        Activity activity = getActivitySafely();
        if (activity == null) {
            return;
        }
        if (R.id.improve_tv_select_region == id || R.id.rl_region == id) {
            startActivityForResult(new Intent(activity, AccountSdkChooseCityActivity.class), 20002);
        } else if (R.id.improve_tv_selected_birthday == id || R.id.rl_birth == id) {
            //show date picker
            DatePickerDialog.showDatePicker(getHostActivity(), birthYear, birthMonth, birthDay,
                    new DatePickerDialog.OnDateSelectedListener() {
                        @Override
                        public void onDateSelected(int year, int month, int dayOfMonth) {
                            // The picker's month is 1-based, so it is compared as month - 1.
                            // changed is set only for a different date, but birthdayEdited is set
                            // on every pick.
                            if (birthYear != year || birthMonth != month - 1
                                    || birthDay != dayOfMonth) {
                                changed = true;
                            }
                            birthdayEdited = true;
                            // Clamps the day to the month's length before use. For example, 2/31
                            // in 2021 becomes 2/28, and the display string, the fields and the
                            // stored seconds all use the clamped day.
                            dayOfMonth = clampDayOfMonth(year, month, dayOfMonth);
                            String time = year + "-" + DateTimeUtils.joinWithSeparator(
                                    month, dayOfMonth, "-");
                            Calendar c = Calendar.getInstance();
                            // Uses Calendar's current time of day, like loadSavedAccountInfo, and
                            // stores the result in epoch seconds.
                            c.set(year, month - 1, dayOfMonth);

                            birthYear = year;
                            birthMonth = month - 1;
                            birthDay = dayOfMonth;

                            user.setBirthday(c.getTimeInMillis() / 1000);
                            if (BaseProfileInfoFragment.this instanceof ImproveCreateFragment) {
                                ((ImproveCreateFragment)BaseProfileInfoFragment.this).updateSubmitState();
                            }
                            if (birthdayView != null) {
                                birthdayView.setText(time);
                            }
                            modified = true;
                        }
                    });
        }
    }
}
