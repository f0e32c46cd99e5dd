/*
 * Builds the grid of login-platform icons for the account pages, and the full-list popup opened
 * from its "more" entry. Icon lists are comma-separated key strings held in a default IconInfo,
 * which may be copied into a filtered IconInfo with the facade's platforms removed. For a page and
 * language, getIconKeys picks a list, drops the YY Live code unless it is enabled, and removes the
 * platforms claimed by a PlatformSelector. The keys are then mapped to drawables, capped at four
 * with a "more" entry for the compact grid, and bound through IconAdapter. A click goes to a
 * CustomLoginHandler activity, launches an email, SMS or phone screen, opens the popup, or is
 * passed to an AccountSdkLoginBaseActivity. All state is static and shared by every caller: both
 * IconInfo objects, their init flags, the last language and a weak popup reference.
 */
package app.login;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.google.gson.JsonArray;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.activity.login.AccountSdkLoginBaseActivity;
import com.renvozo.library.account.activity.login.AccountSdkLoginEmailActivity;
import com.renvozo.library.account.activity.login.AccountSdkLoginPhoneActivity;
import com.renvozo.library.account.activity.login.AccountSdkLoginSmsActivity;
import com.renvozo.library.account.activity.login.AccountSdkRegisterEmailActivity;
import com.renvozo.library.account.activity.login.AccountSdkRegisterPhoneActivity;
import com.renvozo.library.account.bean.AccountSdkClientConfigs;
import com.renvozo.library.account.bean.AccountSdkConfigBean;
import com.renvozo.library.account.bean.AccountSdkIcon;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.application.BaseApplication;
import account.eventbus.AccountSdkFacade;
import account.eventbus.CustomLoginHandler;
import account.api.StatisticsReporter;
import account.config.WindowAlphaUtils;
import account.config.KeyboardUtils;
import display.DensityUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so every grid and popup in the process shares the icon lists, flags and
 * popup reference declared below.
 */
public class LoginIconGrid
{
    /**
     * Held weakly, so this field alone never keeps a popup alive. It is checked before another
     * popup is built, so this code shows only one at a time.
     */
    @Nullable
    private static WeakReference<PopupWindow> popupWindowRef;
    /**
     * Also serves as the lock for its own one-time fill in initDefaultIconInfo. Callers get this
     * shared instance itself, not a copy.
     */
    @NonNull
    private static final AccountSdkConfigBean.IconInfo defaultIconInfo = new AccountSdkConfigBean.IconInfo();
    /**
     * Per-page copies of the defaults with the facade's platforms removed; this object is also the
     * lock for that work. Until filteredInitialized is set, readers are handed the defaults
     * instead.
     */
    @NonNull
    private static final AccountSdkConfigBean.IconInfo filteredIconInfo = new AccountSdkConfigBean.IconInfo();
    /**
     * Volatile, so the unlocked fast-path checks see a true flag only after the field writes made
     * inside the lock.
     */
    private static volatile boolean defaultInitialized = false;
    private static volatile boolean filteredInitialized = false;
    // 0 selects the "en" icon lists, any other value the "zh" ones
    private static int currentLanguage;

    /**
     * Keys for the compact grid. It takes the getIconKeys result, filters out YY Live again and
     * caps the list at four; it returns null when there are no keys. Example: keys A,B,C,D,E
     * become A,B,C,more, while A,B,C,D come back unchanged.
     */
    private static String[] getLimitedIconKeys(int page, int language, AccountSdkClientConfigs clientConfigs, @Nullable PlatformSelector platformSelector, boolean reportSelection)
    {
        String[] keys = getIconKeys(page, language, clientConfigs, platformSelector, reportSelection);
        if ((keys == null) || (keys.length <= 0)) {
            return null;
        }
        List<String> keptKeys = new ArrayList();
        String key;
        int keyCount = keys.length;
        for (int index = 0; index < keyCount; index++)
        {
            key = keys[index];
            // The YY Live platform code is compared as a string, because config keys are strings;
            // a matching key is kept only when enable_yy is on.
            if ((clientConfigs.getEnable_yy()) || (!String.valueOf(AccountSdkPlatform.YY_LIVE.getCode()).equals(key))) {
                keptKeys.add(key);
            }
        }
        int keptCount = keptKeys.size();
        keys = new String[keptCount];
        for (int index = 0; index < keptCount; index++) {
            keys[index] = keptKeys.get(index);
        }
        // Four or fewer keys are returned as is with no "more" entry, so the "more" slot appears
        // only from five keys upward.
        if (keptCount <= 4) {
            return keys;
        }
        // keep the first three entries and put "more" in the fourth slot
        String[] limitedKeys = new String[4];
        System.arraycopy(keys, 0, limitedKeys, 0, 3);
        limitedKeys[3] = AccountSdkIcon.MORE.getValue();
        return limitedKeys;
    }

    /**
     * Double-checked initialisation: the volatile flag skips locking once the defaults are built.
     * The second check inside the lock stops two threads from both filling them.
     */
    @NonNull
    public static AccountSdkConfigBean.IconInfo getDefaultIconInfo()
    {
        if (defaultInitialized) {
            return defaultIconInfo;
        }
        synchronized (defaultIconInfo)
        {
            if (!defaultInitialized) {
                initDefaultIconInfo();
            }
        }
        return defaultIconInfo;

    }

    /**
     * Maps an icon key to its drawable id, and returns 0 for any key that matches none of the
     * listed icons.
     */
    private static int getIconRes(String key)
    {
        if (key.equals(AccountSdkIcon.QQ.getValue())) {
            return R.drawable.accountsdk_login_qq_ic;
        }
        if (key.equals(AccountSdkIcon.SINA.getValue())) {
            return R.drawable.accountsdk_login_sina_ic;
        }
        if (key.equals(AccountSdkIcon.WECHAT.getValue())) {
            return R.drawable.accountsdk_login_wechat_ic;
        }
        if (key.equals(AccountSdkIcon.FACEBOOK.getValue())) {
            return R.drawable.accountsdk_login_facebook_ic;
        }
        if (key.equals(AccountSdkIcon.GOOGLE.getValue())) {
            return R.drawable.accountsdk_login_google_ic;
        }
        if (key.equals(AccountSdkIcon.EMAIL.getValue())) {
            return R.drawable.accountsdk_login_email_ic;
        }
        if (key.equals(AccountSdkIcon.SMS.getValue())) {
            return R.drawable.accountsdk_login_sms_ic;
        }
        if (key.equals(AccountSdkIcon.PHONE.getValue())) {
            return R.drawable.accountsdk_login_phone_ic;
        }
        if (key.equals(AccountSdkIcon.MORE.getValue())) {
            return R.drawable.accountsdk_login_more_ic;
        }
        if (key.equals(AccountSdkIcon.YY_LIVE.getValue())) {
            return R.drawable.accountsdk_login_yy_live;
        }
        return 0;
    }

    /**
     * Returns the icon keys for a page. Pages 128 to 130 choose the en list for language 0 and the
     * zh list otherwise; 131 and 260 share the email list; any other page yields null. The keys
     * then lose YY Live unless it is enabled, and lose the selector's platforms. With
     * reportSelection on and the selector enabled, the removed platforms are passed to
     * onPlatformsSelected.
     */
    private static String[] getIconKeys(int page, int language, AccountSdkClientConfigs clientConfigs, @Nullable PlatformSelector platformSelector, boolean reportSelection)
    {
        // The lists as filtered for the platforms, or the defaults until a filter has run.
        AccountSdkConfigBean.IconInfo filteredIconInfo = getFilteredIconInfo();
        String[] keys;
        String joinedKeys;
        // 128 reads page_login, 129 page_sms and 130 page_phone; the three branches differ only in
        // which page entry they read.
        if (page == 128) {
            try
            {
                if (language == 0) {
                    joinedKeys = filteredIconInfo.page_login.en;
                } else {
                    joinedKeys = filteredIconInfo.page_login.zh;
                }
                // String.split drops trailing empty parts, so "A,B," gives two keys, while a
                // missing page entry or string throws and is caught below.
                keys = joinedKeys.split(",");
            }
            catch (Exception e)
            {
                // Any exception while reading or splitting the list makes the method return null,
                // which callers treat as "nothing to show".
                keys = null;
                e.printStackTrace();
            }
        } else if (page == 129) {
            try
            {
                if (language == 0) {
                    joinedKeys = filteredIconInfo.page_sms.en;
                } else {
                    joinedKeys = filteredIconInfo.page_sms.zh;
                }
                keys = joinedKeys.split(",");
            }
            catch (Exception e)
            {
                keys = null;
                e.printStackTrace();
            }
        } else if (page == 130) {
            try
            {
                if (language == 0) {
                    joinedKeys = filteredIconInfo.page_phone.en;
                } else {
                    joinedKeys = filteredIconInfo.page_phone.zh;
                }
                keys = joinedKeys.split(",");
            }
            catch (Exception e)
            {
                keys = null;
                e.printStackTrace();
            }
        } else if ((page == 131) || (page == 260)) {
            try
            {
                joinedKeys = filteredIconInfo.page_email.en;
                keys = joinedKeys.split(",");
            }
            catch (Exception e)
            {
                keys = null;
                e.printStackTrace();
            }
        } else {
            keys = null;
        }
        // Null and empty arrays skip all filtering and are returned unchanged.
        if ((keys != null) && (keys.length > 0))
        {
            List<String> keptKeys = new ArrayList<>();
            for (String key : keys)
            {
                if ((clientConfigs.getEnable_yy()) || (!String.valueOf(AccountSdkPlatform.YY_LIVE.getCode()).equals(key))) {
                    keptKeys.add(key);
                }
            }
            if (platformSelector != null)
            {
                List<AccountSdkPlatform> selectedPlatforms = platformSelector.getSelectedPlatforms();
                // Selector filtering happens only when the selector supplies a non-empty list and
                // some keys are left; otherwise onPlatformsSelected is not called at all.
                if ((selectedPlatforms != null) && (!selectedPlatforms.isEmpty()) && (!keptKeys.isEmpty()))
                {
                    // Keyed by the platform code as a string, so lookups match the string keys
                    // taken from the config.
                    Map<String, AccountSdkPlatform> platformsByCode = new ArrayMap<>();
                    for (AccountSdkPlatform platform : selectedPlatforms) {
                        platformsByCode.put(String.valueOf(platform.getCode()), platform);
                    }
                    List<AccountSdkPlatform> removedPlatforms;
                    // The list of removed platforms is built only when it will be reported;
                    // otherwise it stays null and nothing is collected.
                    if (reportSelection) {
                        removedPlatforms = new ArrayList<>();
                    } else {
                        removedPlatforms = null;
                    }
                    // platforms handled by the selector are taken out of the icon list
                    Iterator<String> keyIterator = keptKeys.iterator();
                    while (keyIterator.hasNext())
                    {
                        // Example: for keys A,B,C and a selected platform whose code is B, the
                        // loop leaves A,C and records that platform as removed.
                        AccountSdkPlatform platform = platformsByCode.get(keyIterator.next());
                        if (platform != null)
                        {
                            if (removedPlatforms != null) {
                                removedPlatforms.add(platform);
                            }
                            // Removal goes through the iterator, so the list can shrink during
                            // iteration without a ConcurrentModificationException.
                            keyIterator.remove();
                        }
                    }
                    // This fires even when no key matched, passing an empty list. removedPlatforms
                    // is non-null here because reportSelection is true.
                    if ((reportSelection) && (platformSelector.enable())) {
                        platformSelector.onPlatformsSelected(removedPlatforms);
                    }
                }
            }
            // The result may be an empty array if every key was removed; bindGrid then shows
            // nothing.
            keys = keptKeys.toArray(new String[keptKeys.size()]);
        }
        return keys;
    }

    /**
     * Maps each key from getIconKeys to its drawable in the same order, so bindGrid can pair ids
     * and keys by index. Unknown keys become 0 and are kept, and the YY Live drawable is dropped
     * unless enabled. This runs getIconKeys again, so with reporting on the selector is consulted
     * once more.
     */
    private static int[] getIconResIds(int page, int language, AccountSdkClientConfigs clientConfigs, @Nullable PlatformSelector platformSelector, boolean reportSelection)
    {
        String[] keys = getIconKeys(page, language, clientConfigs, platformSelector, reportSelection);
        if ((keys == null) || (keys.length <= 0)) {
            return null;
        }
        List<Integer> iconResList = new ArrayList();
        int keyCount = keys.length;
        for (int index = 0; index < keyCount; index++)
        {
            int iconRes = getIconRes(keys[index]);
            if ((clientConfigs.getEnable_yy()) || (iconRes != R.drawable.accountsdk_login_yy_live)) {
                iconResList.add(Integer.valueOf(iconRes));
            }
        }
        int[] iconResIds = new int[iconResList.size()];
        for (int index = 0; index < iconResList.size(); index++) {
            iconResIds[index] = iconResList.get(index).intValue();
        }
        return iconResIds;
    }

    /**
     * The drawable counterpart of getLimitedIconKeys. Example: five ids become the first three
     * plus the "more" drawable, so each position still matches the capped key array.
     */
    private static int[] getLimitedIconResIds(int page, int language, AccountSdkClientConfigs clientConfigs, @Nullable PlatformSelector platformSelector, boolean reportSelection)
    {
        int[] iconResIds = getIconResIds(page, language, clientConfigs, platformSelector, reportSelection);
        if ((iconResIds != null) && (iconResIds.length > 0))
        {
            if (iconResIds.length <= 4) {
                return iconResIds;
            }
            int[] limitedIconResIds = new int[4];
            System.arraycopy(iconResIds, 0, limitedIconResIds, 0, 3);
            limitedIconResIds[3] = getIconRes(AccountSdkIcon.MORE.getValue());
            return limitedIconResIds;
        }
        return null;
    }

    /**
     * Finds the platform whose code, as a string, equals the key, by a linear scan of the enum. It
     * returns that platform's name string resource, or -1 when no platform matches or the platform
     * has no case here. IconAdapter reads -1 as "no name".
     */
    private static int getPlatformNameRes(String key)
    {
        AccountSdkPlatform[] platforms = AccountSdkPlatform.values();
        int platformCount = platforms.length;
        AccountSdkPlatform platform = null;
        for (int index = 0; index < platformCount; index++) {
            if (String.valueOf(platforms[index].getCode()).equals(key)) {
                platform = platforms[index];
                break;
            }
        }
        if (platform != null) {
            switch (platform)
            {
                case QQ:
                    return R.string.accountsdk_platform_qq;
                case SMS:
                    return R.string.accountsdk_platform_sms;
                case SINA:
                    return R.string.accountsdk_login_sina;
                case EMAIL:
                    return R.string.accountsdk_platform_email;
                case GOOGLE:
                    return R.string.accountsdk_platform_google;
                case WECHAT:
                    return R.string.accountsdk_login_weixin;
                case FACEBOOK:
                    return R.string.accountsdk_platform_facebook;
                case PHONE_PASSWORD:
                    return R.string.accountsdk_platform_phone;
                case YY_LIVE:
                    return R.string.accountsdk_platform_yy_live;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Runs the platform filter first and then reads page_safety for the language: en for 0, zh
     * otherwise. Known icon keys are mapped to lowercase names and unknown keys skipped. Example:
     * keys for QQ and Google give ["qq","google"]. An exception leaves the array with whatever was
     * added before it.
     */
    public static com.google.gson.JsonArray getSafetyPlatforms(int language) {
        String[] keys = null;
        applyPlatformFilter();
        AccountSdkConfigBean.IconInfo filteredIconInfo = getFilteredIconInfo();
        JsonArray platformNames = new JsonArray();
        try
        {
            if (language == 0) {
                keys = filteredIconInfo.page_safety.en.split(",");
            } else {
                keys = filteredIconInfo.page_safety.zh.split(",");
            }
            if (keys.length > 0)
            {
                int keyCount = keys.length;
                for (int index = 0; index < keyCount; index++)
                {
                    String key = keys[index];
                    if (key.equals(AccountSdkIcon.QQ.getValue())) {
                        platformNames.add("qq");
                    } else if (key.equals(AccountSdkIcon.SINA.getValue())) {
                        platformNames.add("weibo");
                    } else if (key.equals(AccountSdkIcon.WECHAT.getValue())) {
                        platformNames.add("wechat");
                    } else if (key.equals(AccountSdkIcon.FACEBOOK.getValue())) {
                        platformNames.add("facebook");
                    } else if (key.equals(AccountSdkIcon.GOOGLE.getValue())) {
                        platformNames.add("google");
                    } else if (key.equals(AccountSdkIcon.YY_LIVE.getValue())) {
                        platformNames.add("yy");
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return platformNames;
    }

    /**
     * Returns the filtered lists once applyPlatformFilter has finished; before that it returns the
     * default instance itself. Taking the lock makes a caller wait for a filter pass already in
     * progress.
     */
    @NonNull
    public static AccountSdkConfigBean.IconInfo getFilteredIconInfo()
    {
        if (filteredInitialized) {
            return filteredIconInfo;
        }
        synchronized (filteredIconInfo)
        {
            if (!filteredInitialized)
            {
                return getDefaultIconInfo();
            }
        }
        return filteredIconInfo;

    }

    /**
     * Public and unconditional, so a later call rebuilds the defaults. Each page gets a new
     * EnAndZh, so filtered copies taken earlier with copyOf keep their own values. The flag is set
     * last, inside the lock.
     */
    public static void initDefaultIconInfo()
    {
        synchronized (defaultIconInfo)
        {
            defaultIconInfo.page_login = new AccountSdkConfigBean.EnAndZh();
            defaultIconInfo.page_sms = new AccountSdkConfigBean.EnAndZh();
            defaultIconInfo.page_phone = new AccountSdkConfigBean.EnAndZh();
            defaultIconInfo.page_ex_login_history = new AccountSdkConfigBean.EnAndZh();
            defaultIconInfo.page_email = new AccountSdkConfigBean.EnAndZh();
            defaultIconInfo.page_safety = new AccountSdkConfigBean.EnAndZh();
            defaultIconInfo.page_login.en = "";
            defaultIconInfo.page_login.zh = "103,101,107,102,104,105";
            defaultIconInfo.page_sms.en = "104,105,108,102,103,101";
            defaultIconInfo.page_sms.zh = "103,101,108,102,104,105";
            defaultIconInfo.page_phone.en = "104,105,106,102,103,101";
            defaultIconInfo.page_phone.zh = "103,101,102,104,105";
            defaultIconInfo.page_ex_login_history.en = "104,105,107,102";
            defaultIconInfo.page_ex_login_history.zh = "103,101,107,102";
            defaultIconInfo.page_email.en = "104,105,108,102,103,101";
            defaultIconInfo.page_email.zh = "";
            defaultIconInfo.page_safety.en = "104,105,102,103,101";
            defaultIconInfo.page_safety.zh = "103,101,102,104,105";
            defaultInitialized = true;
        }
    }

    /**
     * Builds and shows the full icon list in a bottom popup, inflated from the application
     * context. It does nothing when there is no application or when the remembered popup is still
     * showing. The grid uses currentLanguage, which holds the language from the latest setupGrid
     * or showGridWithFilter call.
     */
    private static void showMorePopup(BaseAccountSdkActivity activity, View view, int page, SceneType sceneType, @Nullable AccountSdkPhoneExtra phoneExtra, @Nullable PlatformSelector platformSelector)
    {
        Object localObject2 = BaseApplication.getApplication();
        Object localObject1 = popupWindowRef;
        int popupShowing = 0;
        // A cleared reference or a dismissed popup both count as not showing, so a new popup may
        // be built.
        if ((localObject1 != null) && ((localObject1 = (PopupWindow)((Reference)localObject1).get()) != null) && (((PopupWindow)localObject1).isShowing())) {
            popupShowing = 1;
        }
        if ((localObject2 != null) && (popupShowing == 0))
        {
            localObject1 = LayoutInflater.from((Context)localObject2).inflate(R.layout.accountsdk_login_third_all_layout, null);
            localObject2 = (GridView)((View)localObject1).findViewById(R.id.gv_third);
            ViewGroup.MarginLayoutParams gridLayoutParams = (ViewGroup.MarginLayoutParams)((GridView)localObject2).getLayoutParams();
            // The grid gets 26dp margins above and below, converted to pixels, through its
            // existing layout params.
            gridLayoutParams.topMargin = gridLayoutParams.bottomMargin = DensityUtils.dp2px(26.0F);
            ((GridView)localObject2).setLayoutParams(gridLayoutParams);
            AccountSdkClientConfigs clientConfigs = AccountSdkFacade.getClientConfigs();
            // Runs with fullGrid true and reporting off, so the selector is not notified again. A
            // click in this grid dismisses the popup before it is acted on.
            setupGrid(activity, (GridView)localObject2, page, currentLanguage, true, sceneType, phoneExtra, clientConfigs, platformSelector);
            final PopupWindow popupWindow = new PopupWindow((View)localObject1, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setAnimationStyle(R.style.accountsdk_popup_window_animation);
            // A background drawable is set together with focusable and outside-touchable, so
            // touches outside the window can dismiss it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            try
            {
                // Any failure to show is swallowed, and everything below still runs, including
                // storing the reference.
                popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
            }
            catch (Throwable ignored) {}
            WindowAlphaUtils.setBackgroundAlpha(popupWindow, 0.5F);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                public void onDismiss()
                {
                    WindowAlphaUtils.setBackgroundAlpha(popupWindow, 0.0F);
                    activity.y5(popupWindow);
                }
            });
            ((View)localObject1).findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    popupWindow.dismiss();
                }
            });
            // Stored after the show attempt, so the next "more" click, or a click in the full
            // grid, can find this popup and check or dismiss it.
            popupWindowRef = new WeakReference(popupWindow);
            activity.w5(popupWindow);
        }
    }

    /**
     * Two-field copy into a new object, so later setters on the copy leave the default entry
     * unchanged.
     */
    private static AccountSdkConfigBean.EnAndZh copyOf(AccountSdkConfigBean.EnAndZh source)
    {
        AccountSdkConfigBean.EnAndZh copy = new AccountSdkConfigBean.EnAndZh();
        copy.en = source.en;
        copy.zh = source.zh;
        return copy;
    }

    // Returns a copy without null entries and without the codes contained in the set
    private static List<String> filterOut(@Nullable List<String> codes, @NonNull HashSet<String> removedCodes)
    {
        // Null or empty input is returned as the same reference, so a null list stays null.
        // Otherwise a new list is filtered and the caller's list is not modified.
        if ((codes != null) && (!codes.isEmpty()))
        {
            codes = new ArrayList(codes);
            Iterator iterator = codes.iterator();
            while (iterator.hasNext())
            {
                String code = (String)iterator.next();
                if ((code == null) || (removedCodes.contains(code))) {
                    iterator.remove();
                }
            }
        }
        return codes;
    }

    /**
     * Binds ids and their keys to the grid. It does nothing for null or empty ids. When YY Live is
     * disabled, entries with that drawable are dropped together with the key at the same index. A
     * compact grid gets one column per icon, so every icon sits in one row; the full grid keeps
     * the layout's column count.
     */
    private static void bindGrid(final BaseAccountSdkActivity activity, GridView gridView, int[] iconResIds, final String[] keys, final int page, final SceneType sceneType, final boolean fullGrid, @Nullable final AccountSdkPhoneExtra phoneExtra, @Nullable final PlatformSelector platformSelector)
    {
        if ((iconResIds == null) || (iconResIds.length <= 0)) {
            return;
        }
        String[] shownKeys = keys;
        if (!AccountSdkFacade.getClientConfigs().getEnable_yy())
        {
            List<Integer> keptIcons = new ArrayList();
            List<String> keptKeys = new ArrayList();
            for (int index = 0; index < iconResIds.length; index++) {
                // keys[index] assumes the key array is at least as long as the id array; both come
                // from the same page, language and selector, so they line up.
                if (iconResIds[index] != R.drawable.accountsdk_login_yy_live)
                {
                    keptIcons.add(Integer.valueOf(iconResIds[index]));
                    keptKeys.add(keys[index]);
                }
            }
            // If every entry was YY Live, the original arrays are kept rather than binding an
            // empty grid.
            if (!keptIcons.isEmpty())
            {
                iconResIds = new int[keptIcons.size()];
                shownKeys = new String[keptIcons.size()];
                for (int index = 0; index < keptIcons.size(); index++)
                {
                    iconResIds[index] = keptIcons.get(index).intValue();
                    shownKeys[index] = keptKeys.get(index);
                }
            }
        }
        if (!fullGrid) {
            gridView.setNumColumns(iconResIds.length);
        }
        gridView.setAdapter(new LoginIconGrid.IconAdapter(iconResIds, shownKeys, activity));
        // A final alias for the anonymous listener, which indexes the same array the adapter got,
        // so a position always maps to its shown key.
        final String[] clickKeys = shownKeys;
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
            {
                LoginIconGrid.onIconClick(activity, itemView, clickKeys[position], page, sceneType, fullGrid, phoneExtra, platformSelector);
            }
        });
    }

    /**
     * Order matters. In the full grid the popup is dismissed first. A CustomLoginHandler activity
     * then takes every key and stops all further handling. Otherwise the key picks a built-in
     * screen, the popup or the base activity, and a key matching none of these does nothing.
     */
    private static void onIconClick(final BaseAccountSdkActivity activity, View view, String key, int page, SceneType sceneType, boolean fullGrid, @Nullable AccountSdkPhoneExtra phoneExtra, @Nullable PlatformSelector platformSelector)
    {
        if ((fullGrid) && (popupWindowRef != null))
        {
            PopupWindow popupWindow = popupWindowRef.get();
            if ((popupWindow != null) && (popupWindow.isShowing())) {
                popupWindow.dismiss();
            }
        }
        if ((activity instanceof CustomLoginHandler))
        {
            ((CustomLoginHandler)activity).handleIconClick(key);
            return;
        }
        if (key.equals(AccountSdkIcon.EMAIL.getValue()))
        {
            // Tests bit 0x80 of the page. Pages 128 to 131 (0x80 to 0x83) have it set and report
            // page=login, while 260 (0x104) does not and reports page=register.
            if ((0x80 & page) != 0)
            {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L11", "page=login");
                AccountSdkLoginEmailActivity.launch(activity, phoneExtra);
            }
            else
            {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L11", "page=register");
                AccountSdkRegisterEmailActivity.launchRegisterEmail(activity, phoneExtra);
            }
        }
        else if (key.equals(AccountSdkIcon.SMS.getValue()))
        {
            if ((0x80 & page) != 0) {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L6", "page=login");
            } else {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L6", "page=register");
            }
            AccountSdkLoginSmsActivity.launchSmsLogin(activity, phoneExtra);
        }
        else if (key.equals(AccountSdkIcon.PHONE.getValue()))
        {
            if ((0x80 & page) != 0) {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L12", "page=login");
            } else {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L12", "page=register");
            }
            // Only page 260 opens the phone register screen; every other page opens phone login.
            if (page == 260) {
                AccountSdkRegisterPhoneActivity.start(activity, phoneExtra);
            } else {
                AccountSdkLoginPhoneActivity.start(activity, phoneExtra);
            }
        }
        else if (key.equals(AccountSdkIcon.MORE.getValue()))
        {
            if ((0x80 & page) != 0) {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L10", "page=login");
            } else {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L10", "page=register");
            }
            // The soft keyboard is hidden before the popup is shown at the bottom of the window.
            KeyboardUtils.hideSoftInput(activity);
            // The clicked grid cell is passed only as the anchor view for showAtLocation.
            showMorePopup(activity, view, page, sceneType, phoneExtra, platformSelector);
        }
        else if ((activity instanceof AccountSdkLoginBaseActivity))
        {
            ((AccountSdkLoginBaseActivity)activity).onIconClicked(key, page, sceneType);
        }
    }

    /**
     * Sets up grids inside the popup; same as showGridWithFilter but with reporting off, so the
     * selector is read but never notified. It also records the language, which later popups reuse.
     */
    private static void setupGrid(BaseAccountSdkActivity activity, GridView gridView, int page, int language, boolean fullGrid, SceneType sceneType, @Nullable AccountSdkPhoneExtra phoneExtra, AccountSdkClientConfigs clientConfigs, @Nullable PlatformSelector platformSelector)
    {
        int[] fullIconResIds = null;
        // Saved so a popup opened later from this grid uses the same language list.
        currentLanguage = language;
        // The filter must run before the lists are read, so that removed platforms are already
        // gone from the filtered lists.
        applyPlatformFilter();
        int[] iconResIds;
        String[] keys;
        if (fullGrid)
        {
            fullIconResIds = getIconResIds(page, language, clientConfigs, platformSelector, false);
            keys = getIconKeys(page, language, clientConfigs, platformSelector, false);
            iconResIds = fullIconResIds;
        }
        else
        {
            iconResIds = getLimitedIconResIds(page, language, clientConfigs, platformSelector, false);
            keys = getLimitedIconKeys(page, language, clientConfigs, platformSelector, false);
        }
        bindGrid(activity, gridView, iconResIds, keys, page, sceneType, fullGrid, phoneExtra, platformSelector);
    }


    /**
     * Public entry point for the page grids, with selector reporting on. The id and key lookups
     * each run getIconKeys, so an enabled selector may get onPlatformsSelected twice per call.
     */
    public static void showGridWithFilter(BaseAccountSdkActivity activity, GridView gridView, int page, int language, boolean fullGrid, SceneType sceneType, @Nullable AccountSdkPhoneExtra phoneExtra, AccountSdkClientConfigs clientConfigs, @Nullable PlatformSelector platformSelector)
    {
        int[] fullIconResIds = null;
        currentLanguage = language;
        applyPlatformFilter();
        int[] iconResIds;
        String[] keys;
        if (fullGrid)
        {
            fullIconResIds = getIconResIds(page, language, clientConfigs, platformSelector, true);
            keys = getIconKeys(page, language, clientConfigs, platformSelector, true);
            iconResIds = fullIconResIds;
        }
        else
        {
            iconResIds = getLimitedIconResIds(page, language, clientConfigs, platformSelector, true);
            keys = getLimitedIconKeys(page, language, clientConfigs, platformSelector, true);
        }
        bindGrid(activity, gridView, iconResIds, keys, page, sceneType, fullGrid, phoneExtra, platformSelector);
    }

    /**
     * Removes every facade platform code from all six page lists. A null or empty platform list
     * leaves everything as is, and the defaults remain in use. The first run copies the defaults
     * in; later runs filter the already-filtered lists again, so removals pile up across calls.
     */
    private static void applyPlatformFilter()
    {
        Object localObject1 = AccountSdkFacade.getPlatforms();
        if ((localObject1 != null) && (!((List)localObject1).isEmpty()))
        {
            HashSet removedCodes = new HashSet();
            localObject1 = ((List)localObject1).iterator();
            while (((Iterator)localObject1).hasNext()) {
                removedCodes.add(String.valueOf(((AccountSdkPlatform)((Iterator)localObject1).next()).getCode()));
            }
            Object localObject2 = filteredIconInfo;
            // Same object as filteredIconInfo, so this pass excludes readers that lock on it in
            // getFilteredIconInfo.
            synchronized (localObject2)
            {
                if (!filteredInitialized)
                {
                    AccountSdkConfigBean.IconInfo defaults = getDefaultIconInfo();
                    filteredIconInfo.page_login = copyOf(defaults.page_login);
                    filteredIconInfo.page_sms = copyOf(defaults.page_sms);
                    filteredIconInfo.page_phone = copyOf(defaults.page_phone);
                    filteredIconInfo.page_ex_login_history = copyOf(defaults.page_ex_login_history);
                    filteredIconInfo.page_email = copyOf(defaults.page_email);
                    filteredIconInfo.page_safety = copyOf(defaults.page_safety);
                }
                // Each page has its en and zh code lists read through the accessors, filtered
                // against the removed set, and written back.
                localObject1 = ((AccountSdkConfigBean.IconInfo)localObject2).page_email.getEn();
                List zhCodes = ((AccountSdkConfigBean.IconInfo)localObject2).page_email.getZh();
                ((AccountSdkConfigBean.IconInfo)localObject2).page_email.setEn(filterOut((List)localObject1, removedCodes));
                ((AccountSdkConfigBean.IconInfo)localObject2).page_email.setZh(filterOut(zhCodes, removedCodes));
                localObject1 = ((AccountSdkConfigBean.IconInfo)localObject2).page_ex_login_history.getEn();
                zhCodes = ((AccountSdkConfigBean.IconInfo)localObject2).page_ex_login_history.getZh();
                ((AccountSdkConfigBean.IconInfo)localObject2).page_ex_login_history.setEn(filterOut((List)localObject1, removedCodes));
                ((AccountSdkConfigBean.IconInfo)localObject2).page_ex_login_history.setZh(filterOut(zhCodes, removedCodes));
                localObject1 = ((AccountSdkConfigBean.IconInfo)localObject2).page_login.getEn();
                zhCodes = ((AccountSdkConfigBean.IconInfo)localObject2).page_login.getZh();
                ((AccountSdkConfigBean.IconInfo)localObject2).page_login.setZh(filterOut(zhCodes, removedCodes));
                ((AccountSdkConfigBean.IconInfo)localObject2).page_login.setEn(filterOut((List)localObject1, removedCodes));
                localObject1 = ((AccountSdkConfigBean.IconInfo)localObject2).page_phone.getEn();
                zhCodes = ((AccountSdkConfigBean.IconInfo)localObject2).page_phone.getZh();
                ((AccountSdkConfigBean.IconInfo)localObject2).page_phone.setEn(filterOut((List)localObject1, removedCodes));
                ((AccountSdkConfigBean.IconInfo)localObject2).page_phone.setZh(filterOut(zhCodes, removedCodes));
                localObject1 = ((AccountSdkConfigBean.IconInfo)localObject2).page_safety.getEn();
                zhCodes = ((AccountSdkConfigBean.IconInfo)localObject2).page_safety.getZh();
                ((AccountSdkConfigBean.IconInfo)localObject2).page_safety.setEn(filterOut((List)localObject1, removedCodes));
                ((AccountSdkConfigBean.IconInfo)localObject2).page_safety.setZh(filterOut(zhCodes, removedCodes));
                localObject1 = ((AccountSdkConfigBean.IconInfo)localObject2).page_sms.getEn();
                zhCodes = ((AccountSdkConfigBean.IconInfo)localObject2).page_sms.getZh();
                ((AccountSdkConfigBean.IconInfo)localObject2).page_sms.setEn(filterOut((List)localObject1, removedCodes));
                ((AccountSdkConfigBean.IconInfo)localObject2).page_sms.setZh(filterOut(zhCodes, removedCodes));
                // Set only after all six pages are updated, so getFilteredIconInfo switches from
                // the defaults only to a finished set.
                filteredInitialized = true;
            }
        }
    }

    /**
     * One grid cell per drawable id. The labels array holds icon keys, which are turned into
     * platform names when each cell is drawn.
     */
    private static class IconAdapter
            extends BaseAdapter
    {
        private final Context context;
        private final int[] iconResIds;
        private final String[] labels;

        private IconAdapter(int[] iconResIds, String[] labels, Context context)
        {
            this.iconResIds = iconResIds;
            this.context = context;
            this.labels = labels;
        }

        /**
         * A null id array yields zero cells rather than an exception.
         */
        public int getCount()
        {
            if (iconResIds != null) {
                return iconResIds.length;
            }
            return 0;
        }

        public Object getItem(int position)
        {
            return Integer.valueOf(iconResIds[position]);
        }

        /**
         * No stable ids; the click listener works from the position instead.
         */
        public long getItemId(int position)
        {
            return 0L;
        }

        /**
         * Reuses convertView, with its views cached in an IconViewHolder tag. The label comes from
         * the platform name resource; failing that, the "more" text is used when the drawable is
         * the "more" icon. Otherwise the label is not touched.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Object holder;
            if (convertView == null)
            {
                // Inflated with the parent but not attached, so the item gets layout params suited
                // to the grid without being added twice.
                convertView = LayoutInflater.from(context).inflate(R.layout.accountsdk_login_third_item, parent, false);
                holder = new LoginIconGrid.IconViewHolder();
                convertView.setTag(holder);
                ((LoginIconGrid.IconViewHolder)holder).icon = ((ImageView)convertView.findViewById(R.id.iv_login_third_icon));
                ((LoginIconGrid.IconViewHolder)holder).label = ((TextView)convertView.findViewById(R.id.tv_login_third_name));
            }
            else
            {
                holder = (LoginIconGrid.IconViewHolder)convertView.getTag();
            }
            ((LoginIconGrid.IconViewHolder)holder).icon.setImageResource(iconResIds[position]);
            // A null or short labels array still shows the icon; only the label is skipped.
            if ((labels != null) && (position < labels.length))
            {
                int nameRes = LoginIconGrid.getPlatformNameRes(labels[position]);
                if (nameRes != -1) {
                    ((LoginIconGrid.IconViewHolder)holder).label.setText(nameRes);
                } else if (R.drawable.accountsdk_login_more_ic == iconResIds[position]) {
                    ((LoginIconGrid.IconViewHolder)holder).label.setText(R.string.accountsdk_login_more);
                }
            }
            return convertView;
        }
    }

    /**
     * Lets a caller take platforms out of the grid. getSelectedPlatforms names the platforms whose
     * keys are removed, and enable gates the callback. onPlatformsSelected gets the removed ones,
     * possibly an empty list, from reporting calls only.
     */
    public static abstract interface PlatformSelector
    {
        public abstract void onPlatformsSelected(@Nullable List<AccountSdkPlatform> platforms);

        @Nullable
        public abstract List<AccountSdkPlatform> getSelectedPlatforms();

        public abstract boolean enable();
    }

    /**
     * Caches the icon and label views of one grid cell on its tag, so a recycled cell needs no
     * fresh lookups.
     */
    private static class IconViewHolder
    {
        ImageView icon;
        TextView label;
    }
}
