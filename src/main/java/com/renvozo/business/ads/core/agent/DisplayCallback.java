/*
 * Two-way result notice for showing an ad: success or failure, with no details.
 */
package com.renvozo.business.ads.core.agent;

public interface DisplayCallback {
    void onDisplaySuccess();
    void onDisplayFailed();
}
