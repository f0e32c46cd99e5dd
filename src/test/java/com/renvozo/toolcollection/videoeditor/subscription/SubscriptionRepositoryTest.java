/*
 * Wires a SubscriptionRepository to the shared BillingDataSource and a VipStateModel, then marks a
 * yearly product as bought. The test checks that the member state turns to 2, that a subscribed
 * message is posted, and that a fresh VipStateModel reads 2 back. Values arrive through the main
 * looper, so each check comes after idling it.
 */
package com.renvozo.toolcollection.videoeditor.subscription;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.renvozo.toolcollection.videoeditor.subscription.billing.BillingDataSource;
import com.renvozo.toolcollection.videoeditor.subscription.db.VipStateModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The member state follows the store's purchases: none, monthly (1) or yearly (2), and is kept. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionRepositoryTest {

    @Test
    public void memberStateFollowsTheBoughtPlanAndIsKeptOnTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        BillingDataSource billing = BillingDataSource.getInstance(app, SubscriptionRepository.inAppSkus,
                SubscriptionRepository.subscriptionSkus, SubscriptionRepository.consumableSkus);
        SubscriptionRepository repository = new SubscriptionRepository(billing, new VipStateModel(app));
        LiveData<Integer> vip = repository.buildVipState();
        // LiveData only updates while it is observed; these empty observers keep both streams
        // active so that their values get computed.
        vip.observeForever(state -> { });
        LiveData<Integer> messages = repository.getMessageLive();
        messages.observeForever(message -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(0), vip.getValue());

        billing.setPurchasedForTest("test_yearly_premium");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Integer.valueOf(2), vip.getValue());
        // Alongside the state, the message stream carries the string resource id of the subscribed
        // message.
        assertEquals(Integer.valueOf(R.string.message_subscribed), messages.getValue());
        shadowOf(Looper.getMainLooper()).idle();
        // A new VipStateModel reads 2 only if the state was stored, and not just held in the first
        // model.
        assertEquals(Integer.valueOf(2), new VipStateModel(app).getVipStateLive().getValue());
    }
}
