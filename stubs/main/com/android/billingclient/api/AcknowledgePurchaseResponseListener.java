/* Stand-in for the Play billing library's listener for acknowledgements (com.android.billingclient.api, 3.x API). */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
