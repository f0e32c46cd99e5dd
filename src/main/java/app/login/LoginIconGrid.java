package app.login;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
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

public class LoginIconGrid
{
    /**
     * Holds only the most recent popup. The reference is weak so this static field does not keep
     * the popup or its views alive.
     */
    @Nullable
    private static WeakReference<PopupWindow> popupWindowRef;
    @NonNull
    private static final AccountSdkConfigBean.IconInfo defaultIconInfo = new AccountSdkConfigBean.IconInfo();
    @NonNull
    private static final AccountSdkConfigBean.IconInfo filteredIconInfo = new AccountSdkConfigBean.IconInfo();
    private static volatile boolean defaultInitialized = false;
    private static volatile boolean filteredInitialized = false;
    // 0 selects the "en" icon lists, any other value the "zh" ones
    private static int currentLanguage;

    private static String[] getLimitedIconKeys(int paramInt1, int paramInt2, AccountSdkClientConfigs paramAccountSdkClientConfigs, @Nullable PlatformSelector paramPlatformSelector, boolean paramBoolean)
    {
        String[] arrayOfString1 = getIconKeys(paramInt1, paramInt2, paramAccountSdkClientConfigs, paramPlatformSelector, paramBoolean);
        if ((arrayOfString1 == null) || (arrayOfString1.length <= 0)) {
            return null;
        }
        List<String> localList = new ArrayList();
        String str;
        int m = arrayOfString1.length;
        for (paramInt2 = 0; paramInt2 < m; paramInt2++)
        {
            str = arrayOfString1[paramInt2];
            if ((paramAccountSdkClientConfigs.getEnable_yy()) || (!String.valueOf(AccountSdkPlatform.YY_LIVE.getCode()).equals(str))) {
                localList.add(str);
            }
        }
        paramInt2 = localList.size();
        arrayOfString1 = new String[paramInt2];
        for (paramInt1 = 0; paramInt1 < paramInt2; paramInt1++) {
            arrayOfString1[paramInt1] = ((String)localList.get(paramInt1));
        }
        // Five or more entries become the first three plus "more". For example, six keys
        // a,b,c,d,e,f give a,b,c,more. Exactly four entries are kept as they are.
        if (paramInt2 <= 4) {
            return arrayOfString1;
        }
        // keep the first three entries and put "more" in the fourth slot
        String[] arrayOfString2 = new String[4];
        System.arraycopy(arrayOfString1, 0, arrayOfString2, 0, 3);
        arrayOfString2[3] = AccountSdkIcon.MORE.getValue();
        return arrayOfString2;
    }

    @NonNull
    public static AccountSdkConfigBean.IconInfo getDefaultIconInfo()
    {
        AccountSdkConfigBean.IconInfo localIconInfo1;
        // The volatile flag is written last inside initDefaultIconInfo, so a reader that sees true
        // also sees every field. The re-check under the lock stops two threads from both
        // initializing.
        if (defaultInitialized) {
            return defaultIconInfo;
        }
        localIconInfo1 = defaultIconInfo;
        synchronized (localIconInfo1)
        {
            boolean bool = defaultInitialized;
            if (!bool) {
                // initDefaultIconInfo locks the same object again. Java monitors are reentrant, so
                // this does not block.
                initDefaultIconInfo();
            }
        }
        return localIconInfo1;

    }

    /**
     * Unknown keys map to 0, which names no resource, and setImageResource(0) shows no image. The
     * entry is still kept so icons and keys keep the same count.
     */
    private static int getIconRes(String paramString)
    {
        if (paramString.equals(AccountSdkIcon.QQ.getValue())) {
            return R.drawable.accountsdk_login_qq_ic;
        }
        if (paramString.equals(AccountSdkIcon.SINA.getValue())) {
            return R.drawable.accountsdk_login_sina_ic;
        }
        if (paramString.equals(AccountSdkIcon.WECHAT.getValue())) {
            return R.drawable.accountsdk_login_wechat_ic;
        }
        if (paramString.equals(AccountSdkIcon.FACEBOOK.getValue())) {
            return R.drawable.accountsdk_login_facebook_ic;
        }
        if (paramString.equals(AccountSdkIcon.GOOGLE.getValue())) {
            return R.drawable.accountsdk_login_google_ic;
        }
        if (paramString.equals(AccountSdkIcon.EMAIL.getValue())) {
            return R.drawable.accountsdk_login_email_ic;
        }
        if (paramString.equals(AccountSdkIcon.SMS.getValue())) {
            return R.drawable.accountsdk_login_sms_ic;
        }
        if (paramString.equals(AccountSdkIcon.PHONE.getValue())) {
            return R.drawable.accountsdk_login_phone_ic;
        }
        if (paramString.equals(AccountSdkIcon.MORE.getValue())) {
            return R.drawable.accountsdk_login_more_ic;
        }
        if (paramString.equals(AccountSdkIcon.YY_LIVE.getValue())) {
            return R.drawable.accountsdk_login_yy_live;
        }
        return 0;
    }

    private static String[] getIconKeys(int paramInt1, int paramInt2, AccountSdkClientConfigs paramAccountSdkClientConfigs, @Nullable PlatformSelector paramPlatformSelector, boolean paramBoolean)
    {
        // The lists as filtered for the platforms, or the defaults until a filter has run.
        AccountSdkConfigBean.IconInfo filteredIconInfo = getFilteredIconInfo();
        String[] arrayOfString;
        String str;
        // 128 reads the login list, 129 the SMS list and 130 the phone list. Language 0 picks the
        // English list. Any page not handled below gives null.
        if (paramInt1 == 128) {
            try
            {
                if (paramInt2 == 0) {
                    str = filteredIconInfo.page_login.en;
                } else {
                    str = filteredIconInfo.page_login.zh;
                }
                // An empty string splits into one empty key, not zero keys. A null page or string
                // throws here and is caught, which gives a null result. bindGrid then leaves the
                // grid without an adapter.
                arrayOfString = str.split(",");
            }
            catch (Exception localException)
            {
                arrayOfString = null;
                localException.printStackTrace();
            }
        } else if (paramInt1 == 129) {
            try
            {
                if (paramInt2 == 0) {
                    str = filteredIconInfo.page_sms.en;
                } else {
                    str = filteredIconInfo.page_sms.zh;
                }
                arrayOfString = str.split(",");
            }
            catch (Exception localException)
            {
                arrayOfString = null;
                localException.printStackTrace();
            }
        } else if (paramInt1 == 130) {
            try
            {
                if (paramInt2 == 0) {
                    str = filteredIconInfo.page_phone.en;
                } else {
                    str = filteredIconInfo.page_phone.zh;
                }
                arrayOfString = str.split(",");
            }
            catch (Exception localException)
            {
                arrayOfString = null;
                localException.printStackTrace();
            }
        } else if ((paramInt1 == 131) || (paramInt1 == 260)) {
            try
            {
                str = filteredIconInfo.page_email.en;
                arrayOfString = str.split(",");
            }
            catch (Exception localException)
            {
                arrayOfString = null;
                localException.printStackTrace();
            }
        } else {
            arrayOfString = null;
        }
        if ((arrayOfString != null) && (arrayOfString.length > 0))
        {
            List<String> localList1 = new ArrayList<>();
            for (String str1 : arrayOfString)
            {
                // With enable_yy off, the YY_LIVE code is dropped, compared as a decimal string.
                if ((paramAccountSdkClientConfigs.getEnable_yy()) || (!String.valueOf(AccountSdkPlatform.YY_LIVE.getCode()).equals(str1))) {
                    localList1.add(str1);
                }
            }
            if (paramPlatformSelector != null)
            {
                List<AccountSdkPlatform> localList2 = paramPlatformSelector.getSelectedPlatforms();
                // If no platforms are selected, or nothing is left after the YY filter, the keys
                // are returned as they are and the selector gets no callback.
                if ((localList2 != null) && (!localList2.isEmpty()) && (!localList1.isEmpty()))
                {
                    Map<String, AccountSdkPlatform> localMap = new ArrayMap<>();
                    for (AccountSdkPlatform localAccountSdkPlatform : localList2) {
                        localMap.put(String.valueOf(localAccountSdkPlatform.getCode()), localAccountSdkPlatform);
                    }
                    List<AccountSdkPlatform> localList3;
                    // The removed platforms are collected only when they will be reported.
                    if (paramBoolean) {
                        localList3 = new ArrayList<>();
                    } else {
                        localList3 = null;
                    }
                    // platforms handled by the selector are taken out of the icon list
                    Iterator<String> localIterator = localList1.iterator();
                    while (localIterator.hasNext())
                    {
                        AccountSdkPlatform localAccountSdkPlatform = localMap.get(localIterator.next());
                        if (localAccountSdkPlatform != null)
                        {
                            if (localList3 != null) {
                                localList3.add(localAccountSdkPlatform);
                            }
                            localIterator.remove();
                        }
                    }
                    // Only calls with the flag set report, and only while the selector is enabled.
                    // The list holds the matched platforms in icon order and is empty when none
                    // matched. showGridWithFilter gets here twice per grid, once through the icon
                    // lookup and once through the key lookup. setupGrid never does.
                    if ((paramBoolean) && (paramPlatformSelector.enable())) {
                        paramPlatformSelector.onPlatformsSelected(localList3);
                    }
                }
            }
            arrayOfString = localList1.toArray(new String[localList1.size()]);
        }
        return arrayOfString;
    }

    private static int[] getIconResIds(int paramInt1, int paramInt2, AccountSdkClientConfigs paramAccountSdkClientConfigs, @Nullable PlatformSelector paramPlatformSelector, boolean paramBoolean)
    {
        String[] arrayOfString1 = getIconKeys(paramInt1, paramInt2, paramAccountSdkClientConfigs, paramPlatformSelector, paramBoolean);
        if ((arrayOfString1 == null) || (arrayOfString1.length <= 0)) {
            return null;
        }
        List<Integer> localList = new ArrayList();
        paramInt1 = arrayOfString1.length;
        for (paramInt2 = 0; paramInt2 < paramInt1; paramInt2++)
        {
            int iconRes = getIconRes(arrayOfString1[paramInt2]);
            // With YY disabled, any key whose icon is the YY drawable is dropped here as well.
            if ((paramAccountSdkClientConfigs.getEnable_yy()) || (iconRes != R.drawable.accountsdk_login_yy_live)) {
                localList.add(Integer.valueOf(iconRes));
            }
        }
        int[] arrayOfInt = new int[localList.size()];
        for (paramInt2 = 0; paramInt2 < localList.size(); paramInt2++) {
            arrayOfInt[paramInt2] = ((Integer)localList.get(paramInt2)).intValue();
        }
        return arrayOfInt;
    }

    private static int[] getLimitedIconResIds(int paramInt1, int paramInt2, AccountSdkClientConfigs paramAccountSdkClientConfigs, @Nullable PlatformSelector paramPlatformSelector, boolean paramBoolean)
    {
        int[] arrayOfInt1 = getIconResIds(paramInt1, paramInt2, paramAccountSdkClientConfigs, paramPlatformSelector, paramBoolean);
        if ((arrayOfInt1 != null) && (arrayOfInt1.length > 0))
        {
            if (arrayOfInt1.length <= 4) {
                return arrayOfInt1;
            }
            // Same cut as getLimitedIconKeys, the first three plus the "more" icon, so icons and
            // keys keep matching positions. Six icons become four.
            int[] arrayOfInt2 = new int[4];
            System.arraycopy(arrayOfInt1, 0, arrayOfInt2, 0, 3);
            arrayOfInt2[3] = getIconRes(AccountSdkIcon.MORE.getValue());
            return arrayOfInt2;
        }
        return null;
    }

    /**
     * Keys are matched against each platform code as a decimal string. -1 means the key has no
     * platform name.
     */
    private static int getPlatformNameRes(String paramString)
    {
        AccountSdkPlatform[] arrayOfAccountSdkPlatform = AccountSdkPlatform.values();
        int i2 = arrayOfAccountSdkPlatform.length;
        AccountSdkPlatform localPlatform = null;
        for (int i1 = 0; i1 < i2; i1++) {
            if (String.valueOf(arrayOfAccountSdkPlatform[i1].getCode()).equals(paramString)) {
                localPlatform = arrayOfAccountSdkPlatform[i1];
                break;
            }
        }
        if (localPlatform != null) {
            switch (localPlatform)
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
     * Language 0 reads the English safety list; any other value reads the Chinese one. Only the
     * six social keys are mapped, and other keys are skipped. Output follows the configured order.
     * On failure the array collected so far is returned.
     */
    public static com.google.gson.JsonArray getSafetyPlatforms(int paramInt) {
        String[] arrayOfString1 = null;
        applyPlatformFilter();
        AccountSdkConfigBean.IconInfo filteredIconInfo = getFilteredIconInfo();
        JsonArray localJsonArray = new JsonArray();
        try
        {
            if (paramInt == 0) {
                arrayOfString1 = filteredIconInfo.page_safety.en.split(",");
            } else {
                arrayOfString1 = filteredIconInfo.page_safety.zh.split(",");
            }
            if (arrayOfString1.length > 0)
            {
                int k = arrayOfString1.length;
                for (paramInt = 0; paramInt < k; paramInt++)
                {
                    String str = arrayOfString1[paramInt];
                    if (str.equals(AccountSdkIcon.QQ.getValue())) {
                        localJsonArray.add("qq");
                    } else if (str.equals(AccountSdkIcon.SINA.getValue())) {
                        localJsonArray.add("weibo");
                    } else if (str.equals(AccountSdkIcon.WECHAT.getValue())) {
                        localJsonArray.add("wechat");
                    } else if (str.equals(AccountSdkIcon.FACEBOOK.getValue())) {
                        localJsonArray.add("facebook");
                    } else if (str.equals(AccountSdkIcon.GOOGLE.getValue())) {
                        localJsonArray.add("google");
                    } else if (str.equals(AccountSdkIcon.YY_LIVE.getValue())) {
                        localJsonArray.add("yy");
                    }
                }
            }
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
        }
        return localJsonArray;
    }

    @NonNull
    public static AccountSdkConfigBean.IconInfo getFilteredIconInfo()
    {
        AccountSdkConfigBean.IconInfo localIconInfo;
        // Until applyPlatformFilter has run with a non-empty platform list, this returns the
        // defaults. Only that method sets filteredInitialized.
        if (filteredInitialized) {
            return filteredIconInfo;
        }
        synchronized (filteredIconInfo)
        {
            boolean bool = filteredInitialized;
            if (!bool)
            {
                localIconInfo = getDefaultIconInfo();
                return localIconInfo;
            }
        }
        return filteredIconInfo;

    }

    /**
     * Each call resets every default list. The flag must be set only after all fields are filled,
     * so the unlocked check in getDefaultIconInfo never sees a half-filled object.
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

    private static void showMorePopup(BaseAccountSdkActivity localBaseAccountSdkActivity, View view, int paramInt, SceneType sceneType, @Nullable AccountSdkPhoneExtra paramAccountSdkPhoneExtra, @Nullable PlatformSelector paramPlatformSelector)
    {
        Object localObject2 = BaseApplication.getApplication();
        Object localObject1 = popupWindowRef;
        int k = 0;
        // While the last popup is still showing, a second one is never created.
        if ((localObject1 != null) && ((localObject1 = (PopupWindow)((Reference)localObject1).get()) != null) && (((PopupWindow)localObject1).isShowing())) {
            k = 1;
        }
        // The popup is inflated with the application context, so nothing is shown when that is
        // null.
        if ((localObject2 != null) && (k == 0))
        {
            localObject1 = LayoutInflater.from((Context)localObject2).inflate(R.layout.accountsdk_login_third_all_layout, null);
            localObject2 = (GridView)((View)localObject1).findViewById(R.id.gv_third);
            ViewGroup.MarginLayoutParams localMarginLayoutParams = (ViewGroup.MarginLayoutParams)((GridView)localObject2).getLayoutParams();
            // Both vertical margins of the grid in the popup are 26dp.
            localMarginLayoutParams.topMargin = localMarginLayoutParams.bottomMargin = DensityUtils.dp2px(26.0F);
            ((GridView)localObject2).setLayoutParams(localMarginLayoutParams);
            AccountSdkClientConfigs localAccountSdkClientConfigs = AccountSdkFacade.getClientConfigs();
            // The popup always shows the full list, in the language of the last grid set up.
            // setupGrid reports nothing to the selector.
            setupGrid(localBaseAccountSdkActivity, (GridView)localObject2, paramInt, currentLanguage, true, sceneType, paramAccountSdkPhoneExtra, localAccountSdkClientConfigs, paramPlatformSelector);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            final PopupWindow localPopupWindow = new PopupWindow((View)localObject1, -1, -2);
            localPopupWindow.setAnimationStyle(R.style.accountsdk_popup_window_animation);
            // A background lets setOutsideTouchable dismiss the popup. Older platforms ignore
            // outside touches on a popup without one.
            localPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            localPopupWindow.setFocusable(true);
            localPopupWindow.setOutsideTouchable(true);
            try
            {
                // 80 is Gravity.BOTTOM. Any failure to show is swallowed, and everything below
                // still runs, including storing the reference.
                localPopupWindow.showAtLocation(view, 80, 0, 0);
            }
            catch (Throwable localThrowable) {}
            WindowAlphaUtils.setBackgroundAlpha(localPopupWindow, 0.5F);
            localPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                public void onDismiss()
                {
                    WindowAlphaUtils.setBackgroundAlpha(localPopupWindow, 0.0F);
                    localBaseAccountSdkActivity.y5(localPopupWindow);
                }
            });
            ((View)localObject1).findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View paramAnonymousView)
                {
                    localPopupWindow.dismiss();
                }
            });
            popupWindowRef = new WeakReference(localPopupWindow);
            localBaseAccountSdkActivity.w5(localPopupWindow);
        }
    }

    private static AccountSdkConfigBean.EnAndZh copyOf(AccountSdkConfigBean.EnAndZh paramSource)
    {
        AccountSdkConfigBean.EnAndZh localCopy = new AccountSdkConfigBean.EnAndZh();
        localCopy.en = paramSource.en;
        localCopy.zh = paramSource.zh;
        return localCopy;
    }

    // Returns a copy without null entries and without the codes contained in the set
    private static List<String> filterOut(@Nullable List<String> paramList, @NonNull HashSet<String> paramHashSet)
    {
        // Null or empty input is returned as the same reference. Otherwise a copy is filtered, so
        // the caller's list is never changed.
        if ((paramList != null) && (!paramList.isEmpty()))
        {
            paramList = new ArrayList(paramList);
            Iterator localIterator = paramList.iterator();
            while (localIterator.hasNext())
            {
                String str = (String)localIterator.next();
                if ((str == null) || (paramHashSet.contains(str))) {
                    localIterator.remove();
                }
            }
        }
        return paramList;
    }

    private static void bindGrid(final BaseAccountSdkActivity activity, GridView paramGridView, int[] paramArrayOfInt, final String[] paramArrayOfString, final int paramInt, final SceneType sceneType, final boolean paramBoolean, @Nullable final AccountSdkPhoneExtra paramAccountSdkPhoneExtra, @Nullable final PlatformSelector paramPlatformSelector)
    {
        // Null or empty icons leave the grid as it was, with no adapter and no click listener set.
        if ((paramArrayOfInt == null) || (paramArrayOfInt.length <= 0)) {
            return;
        }
        String[] arrayOfString1 = paramArrayOfString;
        // With YY disabled, every icon with the YY drawable is dropped together with the key at
        // the same index. If that would leave nothing, the original arrays are used unchanged.
        if (!AccountSdkFacade.getClientConfigs().getEnable_yy())
        {
            List<Integer> localList = new ArrayList();
            List<String> localList1 = new ArrayList();
            for (int k = 0; k < paramArrayOfInt.length; k++) {
                if (paramArrayOfInt[k] != R.drawable.accountsdk_login_yy_live)
                {
                    localList.add(Integer.valueOf(paramArrayOfInt[k]));
                    localList1.add(paramArrayOfString[k]);
                }
            }
            if (!localList.isEmpty())
            {
                paramArrayOfInt = new int[localList.size()];
                arrayOfString1 = new String[localList.size()];
                for (int i1 = 0; i1 < localList.size(); i1++)
                {
                    paramArrayOfInt[i1] = ((Integer)localList.get(i1)).intValue();
                    arrayOfString1[i1] = ((String)localList1.get(i1));
                }
            }
        }
        if (!paramBoolean) {
            // A compact grid gets one column per icon, at most four. A full grid keeps its own
            // column count.
            paramGridView.setNumColumns(paramArrayOfInt.length);
        }
        paramGridView.setAdapter(new LoginIconGrid.IconAdapter(paramArrayOfInt, arrayOfString1, activity));
        final String[] arrayOfString2 = arrayOfString1;
        paramGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong)
            {
                // The key is looked up by the clicked position, so the key array must stay
                // index-aligned with the icon array given to the adapter. If the two arrays drift
                // apart, a click opens the wrong platform or goes out of bounds.
                LoginIconGrid.onIconClick(activity, paramAnonymousView, arrayOfString2[paramAnonymousInt], paramInt, sceneType, paramBoolean, paramAccountSdkPhoneExtra, paramPlatformSelector);
            }
        });
    }

    private static void onIconClick(final BaseAccountSdkActivity activity, View view, String paramString, int paramInt, SceneType sceneType, boolean paramBoolean, @Nullable AccountSdkPhoneExtra paramAccountSdkPhoneExtra, @Nullable PlatformSelector paramPlatformSelector)
    {
        // A click from a full grid first closes a popup that is still showing, so choosing an icon
        // inside "more" leaves no popup open behind the next screen.
        if ((paramBoolean) && (popupWindowRef != null))
        {
            PopupWindow localPopupWindow = (PopupWindow)popupWindowRef.get();
            if ((localPopupWindow != null) && (localPopupWindow.isShowing())) {
                localPopupWindow.dismiss();
            }
        }
        // A CustomLoginHandler activity takes every key, including "more". For it, no statistics
        // are reported and no popup opens. An open popup has already been closed above.
        if ((activity instanceof CustomLoginHandler))
        {
            ((CustomLoginHandler)activity).handleIconClick(paramString);
            return;
        }
        // Email, SMS, phone and "more" are handled here. Any other key is handled only when the
        // activity is an AccountSdkLoginBaseActivity; otherwise the click does nothing.
        if (paramString.equals(AccountSdkIcon.EMAIL.getValue()))
        {
            // 128 to 131 all have bit 0x80 set and 260 does not. So 260 is reported as a register
            // page here and in the branches below.
            if ((0x80 & paramInt) != 0)
            {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L11", "page=login");
                AccountSdkLoginEmailActivity.launch(activity, paramAccountSdkPhoneExtra);
            }
            else
            {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L11", "page=register");
                AccountSdkRegisterEmailActivity.launchRegisterEmail(activity, paramAccountSdkPhoneExtra);
            }
        }
        else if (paramString.equals(AccountSdkIcon.SMS.getValue()))
        {
            if ((0x80 & paramInt) != 0) {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L6", "page=login");
            } else {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L6", "page=register");
            }
            // SMS opens the same screen for login and register pages; only the reported page
            // differs.
            AccountSdkLoginSmsActivity.launchSmsLogin(activity, paramAccountSdkPhoneExtra);
        }
        else if (paramString.equals(AccountSdkIcon.PHONE.getValue()))
        {
            if ((0x80 & paramInt) != 0) {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L12", "page=login");
            } else {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L12", "page=register");
            }
            // Only 260 opens the phone registration screen. Every other page, including 128 to
            // 131, opens phone login.
            if (paramInt == 260) {
                AccountSdkRegisterPhoneActivity.start(activity, paramAccountSdkPhoneExtra);
            } else {
                AccountSdkLoginPhoneActivity.start(activity, paramAccountSdkPhoneExtra);
            }
        }
        else if (paramString.equals(AccountSdkIcon.MORE.getValue()))
        {
            if ((0x80 & paramInt) != 0) {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L10", "page=login");
            } else {
                StatisticsReporter.reportEventWithValue(sceneType, "2", "2", "C2A2L10", "page=register");
            }
            KeyboardUtils.hideSoftInput(activity);
            showMorePopup(activity, view, paramInt, sceneType, paramAccountSdkPhoneExtra, paramPlatformSelector);
        }
        else if ((activity instanceof AccountSdkLoginBaseActivity))
        {
            ((AccountSdkLoginBaseActivity)activity).onIconClicked(paramString, paramInt, sceneType);
        }
    }

    /**
     * Same as showGridWithFilter, except it never reports to the selector. showMorePopup uses it
     * for the full list.
     */
    private static void setupGrid(BaseAccountSdkActivity paramBaseAccountSdkActivity, GridView paramGridView, int paramInt1, int paramInt2, boolean paramBoolean, SceneType paramSceneType, @Nullable AccountSdkPhoneExtra paramAccountSdkPhoneExtra, AccountSdkClientConfigs paramAccountSdkClientConfigs, @Nullable PlatformSelector paramPlatformSelector)
    {
        int[] arrayOfInt1 = null;
        // Shared by all grids; the popup reads whichever language was set last.
        currentLanguage = paramInt2;
        applyPlatformFilter();
        int[] arrayOfInt2;
        String[] arrayOfString;
        if (paramBoolean)
        {
            arrayOfInt1 = getIconResIds(paramInt1, paramInt2, paramAccountSdkClientConfigs, paramPlatformSelector, false);
            arrayOfString = getIconKeys(paramInt1, paramInt2, paramAccountSdkClientConfigs, paramPlatformSelector, false);
            arrayOfInt2 = arrayOfInt1;
        }
        else
        {
            arrayOfInt2 = getLimitedIconResIds(paramInt1, paramInt2, paramAccountSdkClientConfigs, paramPlatformSelector, false);
            arrayOfString = getLimitedIconKeys(paramInt1, paramInt2, paramAccountSdkClientConfigs, paramPlatformSelector, false);
        }
        bindGrid(paramBaseAccountSdkActivity, paramGridView, arrayOfInt2, arrayOfString, paramInt1, paramSceneType, paramBoolean, paramAccountSdkPhoneExtra, paramPlatformSelector);
    }


    /**
     * The language is stored for a later "more" popup; the last call wins. After the platform
     * filter, the grid gets either every icon (flag true) or at most four ending in "more".
     */
    public static void showGridWithFilter(BaseAccountSdkActivity paramBaseAccountSdkActivity, GridView paramGridView, int paramInt1, int paramInt2, boolean paramBoolean, SceneType paramSceneType, @Nullable AccountSdkPhoneExtra paramAccountSdkPhoneExtra, AccountSdkClientConfigs paramAccountSdkClientConfigs, @Nullable PlatformSelector paramPlatformSelector)
    {
        int[] arrayOfInt2 = null;
        currentLanguage = paramInt2;
        applyPlatformFilter();
        int[] arrayOfInt1;
        String[] arrayOfString;
        if (paramBoolean)
        {
            arrayOfInt2 = getIconResIds(paramInt1, paramInt2, paramAccountSdkClientConfigs, paramPlatformSelector, true);
            arrayOfString = getIconKeys(paramInt1, paramInt2, paramAccountSdkClientConfigs, paramPlatformSelector, true);
            arrayOfInt1 = arrayOfInt2;
        }
        else
        {
            arrayOfInt1 = getLimitedIconResIds(paramInt1, paramInt2, paramAccountSdkClientConfigs, paramPlatformSelector, true);
            arrayOfString = getLimitedIconKeys(paramInt1, paramInt2, paramAccountSdkClientConfigs, paramPlatformSelector, true);
        }
        bindGrid(paramBaseAccountSdkActivity, paramGridView, arrayOfInt1, arrayOfString, paramInt1, paramSceneType, paramBoolean, paramAccountSdkPhoneExtra, paramPlatformSelector);
    }

    private static void applyPlatformFilter()
    {
        // This runs before every grid and every safety lookup. It does nothing when no platforms
        // are configured, which leaves filteredInitialized false. Removed codes never come back:
        // each run can only take more out of the current lists.
        Object localObject1 = AccountSdkFacade.getPlatforms();
        if ((localObject1 != null) && (!((List)localObject1).isEmpty()))
        {
            // Codes are stored as decimal strings, the form keys are compared in throughout.
            HashSet localHashSet = new HashSet();
            localObject1 = ((List)localObject1).iterator();
            while (((Iterator)localObject1).hasNext()) {
                localHashSet.add(String.valueOf(((AccountSdkPlatform)((Iterator)localObject1).next()).getCode()));
            }
            Object localObject2 = filteredIconInfo;
            // All six pages are rewritten under the same lock that getFilteredIconInfo uses.
            synchronized (localObject2)
            {
                if (!filteredInitialized)
                {
                    AccountSdkConfigBean.IconInfo localDefault = getDefaultIconInfo();
                    filteredIconInfo.page_login = copyOf(localDefault.page_login);
                    filteredIconInfo.page_sms = copyOf(localDefault.page_sms);
                    filteredIconInfo.page_phone = copyOf(localDefault.page_phone);
                    filteredIconInfo.page_ex_login_history = copyOf(localDefault.page_ex_login_history);
                    filteredIconInfo.page_email = copyOf(localDefault.page_email);
                    filteredIconInfo.page_safety = copyOf(localDefault.page_safety);
                }
                localObject1 = ((AccountSdkConfigBean.IconInfo)localObject2).page_email.getEn();
                List localList = ((AccountSdkConfigBean.IconInfo)localObject2).page_email.getZh();
                ((AccountSdkConfigBean.IconInfo)localObject2).page_email.setEn(filterOut((List)localObject1, localHashSet));
                ((AccountSdkConfigBean.IconInfo)localObject2).page_email.setZh(filterOut(localList, localHashSet));
                localObject1 = ((AccountSdkConfigBean.IconInfo)localObject2).page_ex_login_history.getEn();
                localList = ((AccountSdkConfigBean.IconInfo)localObject2).page_ex_login_history.getZh();
                ((AccountSdkConfigBean.IconInfo)localObject2).page_ex_login_history.setEn(filterOut((List)localObject1, localHashSet));
                ((AccountSdkConfigBean.IconInfo)localObject2).page_ex_login_history.setZh(filterOut(localList, localHashSet));
                localObject1 = ((AccountSdkConfigBean.IconInfo)localObject2).page_login.getEn();
                localList = ((AccountSdkConfigBean.IconInfo)localObject2).page_login.getZh();
                ((AccountSdkConfigBean.IconInfo)localObject2).page_login.setZh(filterOut(localList, localHashSet));
                ((AccountSdkConfigBean.IconInfo)localObject2).page_login.setEn(filterOut((List)localObject1, localHashSet));
                localObject1 = ((AccountSdkConfigBean.IconInfo)localObject2).page_phone.getEn();
                localList = ((AccountSdkConfigBean.IconInfo)localObject2).page_phone.getZh();
                ((AccountSdkConfigBean.IconInfo)localObject2).page_phone.setEn(filterOut((List)localObject1, localHashSet));
                ((AccountSdkConfigBean.IconInfo)localObject2).page_phone.setZh(filterOut(localList, localHashSet));
                localObject1 = ((AccountSdkConfigBean.IconInfo)localObject2).page_safety.getEn();
                localList = ((AccountSdkConfigBean.IconInfo)localObject2).page_safety.getZh();
                ((AccountSdkConfigBean.IconInfo)localObject2).page_safety.setEn(filterOut((List)localObject1, localHashSet));
                ((AccountSdkConfigBean.IconInfo)localObject2).page_safety.setZh(filterOut(localList, localHashSet));
                localObject1 = ((AccountSdkConfigBean.IconInfo)localObject2).page_sms.getEn();
                localList = ((AccountSdkConfigBean.IconInfo)localObject2).page_sms.getZh();
                ((AccountSdkConfigBean.IconInfo)localObject2).page_sms.setEn(filterOut((List)localObject1, localHashSet));
                ((AccountSdkConfigBean.IconInfo)localObject2).page_sms.setZh(filterOut(localList, localHashSet));
                // The flag is set only here, after every page has been rewritten.
                filteredInitialized = true;
            }
        }
    }

    /**
     * Icons and keys are read at the same index. Keys may be null or shorter, and then the label
     * is not set.
     */
    private static class IconAdapter
            extends BaseAdapter
    {
        private final Context context;
        private final int[] iconResIds;
        private final String[] labels;

        private IconAdapter(int[] paramArrayOfInt, String[] paramArrayOfString, Context paramContext)
        {
            iconResIds = paramArrayOfInt;
            context = paramContext;
            labels = paramArrayOfString;
        }

        public int getCount()
        {
            if (iconResIds != null) {
                return iconResIds.length;
            }
            return 0;
        }

        public Object getItem(int paramInt)
        {
            return Integer.valueOf(iconResIds[paramInt]);
        }

        public long getItemId(int paramInt)
        {
            return 0L;
        }

        public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
        {
            Object localObject;
            // The holder is created once per inflated view and kept in its tag for reuse.
            if (paramView == null)
            {
                paramView = LayoutInflater.from(context).inflate(R.layout.accountsdk_login_third_item, paramViewGroup, false);
                localObject = new LoginIconGrid.IconViewHolder();
                paramView.setTag(localObject);
                ((LoginIconGrid.IconViewHolder)localObject).icon = ((ImageView)paramView.findViewById(R.id.iv_login_third_icon));
                ((LoginIconGrid.IconViewHolder)localObject).label = ((TextView)paramView.findViewById(R.id.tv_login_third_name));
            }
            else
            {
                localObject = (LoginIconGrid.IconViewHolder)paramView.getTag();
            }
            ((LoginIconGrid.IconViewHolder)localObject).icon.setImageResource(iconResIds[paramInt]);
            // A key past the end of the labels, or with no name on a non-"more" icon, leaves the
            // label untouched. A recycled view then keeps its earlier text.
            if ((labels != null) && (paramInt < labels.length))
            {
                int i = LoginIconGrid.getPlatformNameRes(labels[paramInt]);
                if (i != -1) {
                    ((LoginIconGrid.IconViewHolder)localObject).label.setText(i);
                } else if (R.drawable.accountsdk_login_more_ic == iconResIds[paramInt]) {
                    ((LoginIconGrid.IconViewHolder)localObject).label.setText(R.string.accountsdk_login_more);
                }
            }
            return paramView;
        }
    }

    /**
     * Platforms from getSelectedPlatforms are removed from every grid built with this selector,
     * whether or not it is enabled. onPlatformsSelected is called only from showGridWithFilter,
     * and only while enable() returns true.
     */
    public static abstract interface PlatformSelector
    {
        public abstract void onPlatformsSelected(@Nullable List<AccountSdkPlatform> paramList);

        @Nullable
        public abstract List<AccountSdkPlatform> getSelectedPlatforms();

        public abstract boolean enable();
    }

    private static class IconViewHolder
    {
        ImageView icon;
        TextView label;
    }
}
