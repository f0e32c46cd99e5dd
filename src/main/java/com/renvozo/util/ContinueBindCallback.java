/*
 * Follow-up for the mandatory bind dialog. If the account is still unbound it opens the bind
 * screen, and once the account is bound it calls the owner's BindPhoneCallback. Unlike
 * ContinueBindWithSkipCallback, it has no onCancel override.
 */
package com.renvozo.util;

import com.renvozo.library.account.common.enums.BindUIMode;
import account.eventbus.AccountSdkFacade;
import com.renvozo.mtcommunity.accounts.ContinueActionAfterBindPhoneHelper.BindPhoneActionCallback;

class ContinueBindCallback extends BindPhoneActionCallback {

    final ActivityBindListener owner;

    ContinueBindCallback(final ActivityBindListener owner) {
        this.owner = owner;
    }

    @Override
    protected void onNotBound() {
        AccountSdkFacade.startBindWithNewData(owner.activity, BindUIMode.CANCEL_AND_BIND, !owner.useCachedData);
    }

    @Override
    protected void onBound() {
        owner.callback.onBindPhoneReady();
    }
}
