/*
 * Holds the agreement display settings for two page modes, default login and quick login, each
 * described by an AgreementInfo. Each getter takes a mode: PAGE_QUICK_LOGIN reads
 * getQuickLoginAgreement, which falls back to the default info when none was set, and any other
 * int reads the default. The delimiter and url getters turn null or empty values into "". The text
 * getter prefers a nonzero string resource id over the plain text.
 */
package com.renvozo.library.account.bean;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * 协议信息类。默认登录模式和一键登录模式的协议信息配置。
 */
public class AccountSdkAgreementBean extends AccountSdkBaseBean {

    /**
     * Optional. Null means the quick-login mode reuses the default info.
     */
    private AgreementInfo mQuickLoginAgreement;
    /**
     * Set once by the constructor. If it is null and no quick-login info is set, every mode getter
     * throws a NullPointerException.
     */
    private final AgreementInfo mDefaultAgreement;
    /**
     * Only PAGE_QUICK_LOGIN is ever compared, so any other mode value, such as 7, acts as the
     * default.
     */
    public static final int PAGE_DEFAULT_LOGIN = 0;
    public static final int PAGE_QUICK_LOGIN = 1;

    public AccountSdkAgreementBean(AgreementInfo defaultAgreement) {
        mDefaultAgreement = defaultAgreement;
    }


    /**
     * 根据模式，获取当前协议信息的字体颜色。
     *
     * @param currentPageMode 页面模式 {@link AccountSdkAgreementBean#PAGE_DEFAULT_LOGIN}
     * {@link AccountSdkAgreementBean#PAGE_QUICK_LOGIN}
     * @return 协议文本颜色。
     * @see AccountSdkAgreementBean#getDefaultAgreement()
     * @see AccountSdkAgreementBean#getQuickLoginAgreement()
     */
    @ColorInt
    public int getAgreementColor(int currentPageMode) {
        // For example, with no quick-login info set, mode 1 and mode 0 return the same default
        // color.
        return currentPageMode == PAGE_QUICK_LOGIN ? getQuickLoginAgreement().getColor() :
                getDefaultAgreement().getColor();
    }

    /**
     * 根据模式，获取当前页面协议的分割符号。正常情况下是一句。 例：请先“同意并继续， 注册即表示您已阅读并同意《用户协议》。
     * 其中的逗号就是这里讲的分割符号。
     *
     * @param currentPageMode 页面模式 {@link AccountSdkAgreementBean#PAGE_DEFAULT_LOGIN}
     * {@link AccountSdkAgreementBean#PAGE_QUICK_LOGIN}
     * @return 协议的一句连接符号。
     * @see AccountSdkAgreementBean#getDefaultAgreement()
     * @see AccountSdkAgreementBean#getQuickLoginAgreement()
     */

    public String getAgreementDelimiter(int currentPageMode) {
        // An empty or null delimiter becomes "", so callers can concatenate the result without a
        // null check.
        return currentPageMode == PAGE_QUICK_LOGIN ?
                (TextUtils.isEmpty(getQuickLoginAgreement().getDelimiter()) ? "" : getQuickLoginAgreement().getDelimiter()) :
                (TextUtils.isEmpty(getDefaultAgreement().getDelimiter()) ? "" : getDefaultAgreement().getDelimiter());
    }


    /**
     * 协议文本提示。
     * 当 {@link AgreementInfo#textId} 值不为0 ，会以 {@link AgreementInfo#textId} 为准 ;反之，会以 {@link AgreementInfo#text} 为准 。
     *
     * @param context 上下文。
     * @param currentPageMode 页面模式 {@link AccountSdkAgreementBean#PAGE_DEFAULT_LOGIN}
     * {@link AccountSdkAgreementBean#PAGE_QUICK_LOGIN}
     * @return 协议文本提示字符串。
     */
    public String getAgreementText(Context context, int currentPageMode) {
        // The resource id is read twice but holds the same value both times. When it is 0, the
        // plain text is returned as is, so the result may be null, unlike the delimiter and url.
        if (getAgreementTextId(currentPageMode) != 0) {
            return context.getResources().getString(getAgreementTextId(currentPageMode));
        }
        return currentPageMode == PAGE_QUICK_LOGIN ? getQuickLoginAgreement().getText() :
                getDefaultAgreement().getText();
    }

    /**
     * Get text id for agreement.
     */
    @StringRes
    public int getAgreementTextId(int currentPageMode) {
        return currentPageMode == PAGE_QUICK_LOGIN ? getQuickLoginAgreement().getTextId() :
                getDefaultAgreement().getTextId();
    }

    /**
     * 获取协议的跳转链接。
     *
     * @param currentPageMode 页面模式 {@link AccountSdkAgreementBean#PAGE_DEFAULT_LOGIN}
     * {@link AccountSdkAgreementBean#PAGE_QUICK_LOGIN}
     * @return 协议的跳转链接。
     * @see AccountSdkAgreementBean#getDefaultAgreement()
     * @see AccountSdkAgreementBean#getQuickLoginAgreement()
     * @see AccountSdkAgreementBean#mDefaultAgreement
     * @see AccountSdkAgreementBean#mQuickLoginAgreement
     */
    public String getAgreementUrl(int currentPageMode) {
        // Like the delimiter, a missing url becomes "".
        return currentPageMode == PAGE_QUICK_LOGIN ?
                (TextUtils.isEmpty(getQuickLoginAgreement().getUrl()) ? "" : getQuickLoginAgreement().getUrl()) :
                (TextUtils.isEmpty(getDefaultAgreement().getUrl()) ? "" : getDefaultAgreement().getUrl());

    }

    /**
     * 默认登录协议文本信息。
     *
     * @return 登录协议文本信息。
     */
    public AgreementInfo getDefaultAgreement() {
        return mDefaultAgreement;
    }

    /**
     * 一键登录协议连接信息。
     *
     * @return 单独配置过一键登录协议文本信息时返回该配置，
     * 否则返回 {@link AccountSdkAgreementBean#getDefaultAgreement()}
     * @see AccountSdkAgreementBean#getDefaultAgreement()
     * @see AccountSdkAgreementBean#setQuickLoginAgreement(AgreementInfo)
     */
    public AgreementInfo getQuickLoginAgreement() {
        // The fallback means a quick-login page shows the default agreement until
        // setQuickLoginAgreement is given non-null info.
        if (mQuickLoginAgreement == null) {
            return mDefaultAgreement;
        }
        return mQuickLoginAgreement;
    }

    /**
     * 为单独配置一键登录协议文本信息。
     *
     * @param quickLoginAgreement 一键登录协议文本信息。
     */
    public void setQuickLoginAgreement(AgreementInfo quickLoginAgreement) {
        // Passing null restores the fallback to the default info.
        mQuickLoginAgreement = quickLoginAgreement;
    }

    /**
     * Plain holder of one mode's agreement fields. It implements Cloneable so that Object.clone in
     * clone() succeeds.
     */
    public static class AgreementInfo implements Cloneable {
        /** 跳转链接。 */
        private String url;
        /** 分割符。 */
        private String delimiter;
        /** UI 颜色。 */
        @ColorInt
        private int color;
        /** 文本。 */
        private String text;

        @StringRes private int textId;

        @Nullable
        private String extra;

        @ColorInt
        public int getColor() {
            return color;
        }

        public String getDelimiter() {
            return delimiter;
        }

        public String getText() {
            return text;
        }

        /**
         * Object.clone makes a shallow copy, so the string fields are shared between the original
         * and the copy. Any Throwable is rethrown unchecked, so the override declares no checked
         * exception.
         */
        @Override
        protected Object clone() {
            try {
                return super.clone();
            } catch (Throwable throwable) {
                throw sneakyThrow(throwable);
            }
        }

        @StringRes
        public int getTextId() {
            return textId;
        }

        public String getUrl() {
            return url;
        }

        @Nullable
        public String getExtra() {
            return extra;
        }

        public void setColor(@ColorInt int color) {
            this.color = color;
        }

        public void setDelimiter(String delimiter) {
            this.delimiter = delimiter;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /** Rethrows a checked exception without declaring it. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so the original throwable propagates unchanged.
            // The RuntimeException return type only lets callers write "throw sneakyThrow(...)".
            throw (T) thrown;
        }
    }


}
