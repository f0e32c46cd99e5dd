/*
 * Validates email, phone and password input on login and registration screens and adjusts the
 * matching input fields. Each check method returns false after passing a message string for the
 * first failing rule to the activity's I5, so callers can stop at the first false. The two field
 * setters change the view at once when already on the main thread and otherwise post the change
 * with runOnUiThread, since views may only be changed on that thread.
 */
package app.login;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.widget.AccountCustomButton;
import com.renvozo.library.account.widget.AccountSdkClearEditText;

/**
 * 登录、注册输入规范检查
 */
public class LoginInputHelper {

    /**
     * Empty and malformed addresses get different messages. Validity comes from
     * AccountAppealHelper.isValidEmail, so both classes share one rule.
     */
    public static boolean checkEmail(BaseAccountSdkActivity activity, String email) {
        if (TextUtils.isEmpty(email)) {
            activity.I5(activity.getString(R.string.accountsdk_login_email));
            return false;
        } else if (!AccountAppealHelper.isValidEmail(email)) {
            activity.I5(activity.getString(R.string.accountsdk_login_email_prompt));
            return false;
        }
        return true;
    }

    /**
     * 判断手机号校验
     *
     * @param account 手机号码
     * @return 校验通过返回true，否则返回false
     */
    public static boolean checkPhone(BaseAccountSdkActivity activity, String countryCode, String account) {
        if (TextUtils.isEmpty(account)) {
            activity.I5(activity.getResources().getString(R.string.accountsdk_login_phone_null));
            return false;
        } else if (!TextUtils.isEmpty(countryCode) && ("86".equals(countryCode) || "+86".equals(countryCode))) {
            //手机号码，宽松匹配
            if (account.startsWith("1") && account.length() == 11) {
                return true;
            } else {
                activity.I5(activity.getResources().getString(R.string.accountsdk_login_phone_error));
                return false;
            }
        } else {
            // Any other code, or an empty code, accepts any non-empty number.
            return true;
        }
    }

    /**
     * 判断密码校验
     *
     * @param password 密码
     * @return 校验通过返回true，否则返回false
     */
    public static boolean checkPassword(BaseAccountSdkActivity activity, String password, boolean login) {
        // The login flag only selects the messages; registration shows the same message for an
        // empty password and for a bad length.
        if (TextUtils.isEmpty(password)) {
            if (login) {
                activity.I5(activity.getResources().getString(R.string.accountsdk_login_pwd_null));
            } else {
                activity.I5(activity.getResources().getString(R.string.accountsdk_register_password_hit));
            }
            return false;
        } else if (password.length() < 6 || password.length() > 16) {
            if (login) {
                activity.I5(activity.getResources().getString(R.string.accountsdk_login_password_prompt));
            } else {
                activity.I5(activity.getResources().getString(R.string.accountsdk_register_password_hit));
            }
            return false;
        } else {
            return true;
        }
    }

    public static void setButtonEnabled(boolean enable, AccountCustomButton mButton) {
        mButton.setButtonEnabled(enable);
    }

    /**
     * Caps the phone field at 11 characters for 86 or +86 and at 18 for any other code; setFilters
     * replaces any filters already on the field.
     */
    public static void setPhoneLengthFilter(Activity activity, final String countryCode, final AccountSdkClearEditText editText) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            // On the main thread an empty code leaves the current filters unchanged.
            if (!TextUtils.isEmpty(countryCode)) {
                if ("86".equals(countryCode) || "+86".equals(countryCode)) {
                    InputFilter[] filters = {new InputFilter.LengthFilter(11)};
                    editText.setFilters(filters);
                } else {
                    InputFilter[] filters = {new InputFilter.LengthFilter(18)};
                    editText.setFilters(filters);
                }
            }
        } else {
            // The posted path has no empty-code check, so an empty code gets the 18-character cap.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ("86".equals(countryCode) || "+86".equals(countryCode)) {
                        InputFilter[] filters = {new InputFilter.LengthFilter(11)};
                        editText.setFilters(filters);
                    } else {
                        InputFilter[] filters = {new InputFilter.LengthFilter(18)};
                        editText.setFilters(filters);
                    }
                }
            });
        }
    }

    /**
     * isVisible true shows the password as plain text and false masks it, on the main thread
     * either way.
     */
    public static void setPasswordVisible(Activity activity, final boolean isVisible, final AccountSdkClearEditText editText) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!isVisible) {
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                // Moves the cursor to the end of the text after the transformation is swapped, and
                // the default typeface keeps both modes in the same font.
                editText.setSelection(editText.getText().length());
                editText.setTypeface(Typeface.DEFAULT);
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            activity.runOnUiThread(runnable);
        }
    }
}
