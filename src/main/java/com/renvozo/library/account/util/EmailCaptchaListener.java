/*
 * Connects the captcha dialog back to the email flow. On submit it calls requestSendEmailVerify
 * again with the owning callback's activity, email and password, always with type register.
 */
package com.renvozo.library.account.util;

import android.widget.ImageView;

// Resends the email verification request with the entered captcha
class EmailCaptchaListener implements CaptchaDialogHelper.CaptchaSubmitListener {
    final EmailVerifyCallback owner;

    EmailCaptchaListener(EmailVerifyCallback w) {
        super();
        owner = w;
    }

    @Override
    public void onCaptchaSubmit(String captcha, ImageView view) {
        AccountEmailVerifyHelper.requestSendEmailVerify(owner.activity, owner.email, owner.password, "register", captcha, view);
    }
}
