/*
 * Follow-up for the skippable suggest dialog. It opens the bind screen when the account is
 * unbound, and it calls the owner's BindPhoneCallback both when binding finishes and when the bind
 * flow is cancelled.
 */
package com.renvozo.util;

import com.renvozo.library.account.common.enums.BindUIMode;
import account.eventbus.AccountSdkFacade;
import com.renvozo.mtcommunity.accounts.ContinueActionAfterBindPhoneHelper.BindPhoneActionCallback;

class ContinueBindWithSkipCallback extends BindPhoneActionCallback {

    final ActivityBindWithCancelListener owner;

    ContinueBindWithSkipCallback(final ActivityBindWithCancelListener owner) {
        this.owner = owner;
    }

    @Override
    protected void onNotBound() {
        // Passing !useCachedData asks for new data unless cached bind-page data was requested.
        AccountSdkFacade.startBindWithNewData(owner.activity, BindUIMode.CANCEL_AND_BIND, !owner.useCachedData);
    }

    @Override
    protected void onCancel() {
        owner.callback.onBindPhoneReady();
    }

    @Override
    protected void onBound() {
        owner.callback.onBindPhoneReady();
    }
}
