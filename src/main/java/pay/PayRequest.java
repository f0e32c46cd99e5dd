/*
 * Payment channel contract: pay submits a purchase, and cancel aborts one in flight.
 */
package pay;

import billing.Purchase;

public interface PayRequest {
    PayResult pay(Purchase purchase, String pid);

    void cancel();
}
