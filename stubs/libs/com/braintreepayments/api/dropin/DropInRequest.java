/* Stand-in for Braintree's 5.x drop-in (see ../BillingStandIn.java): the intent of the drop-in activity. */
package com.braintreepayments.api.dropin;

import android.content.Context;
import android.content.Intent;
import com.braintreepayments.api.models.ThreeDSecureRequest;

public class DropInRequest {
    static final String EXTRA_CLIENT_TOKEN = "com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN";
    private String clientToken;

    public DropInRequest clientToken(String clientToken) { this.clientToken = clientToken; return this; }
    public DropInRequest vaultManager(boolean vaultManager) { return this; }
    public DropInRequest requestThreeDSecureVerification(boolean request) { return this; }
    public DropInRequest threeDSecureRequest(ThreeDSecureRequest request) { return this; }

    public Intent getIntent(Context context) {
        return new Intent(context, DropInActivity.class).putExtra(EXTRA_CLIENT_TOKEN, clientToken);
    }
}
