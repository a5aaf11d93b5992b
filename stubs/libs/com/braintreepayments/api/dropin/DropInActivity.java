/*
 * Stand-in for Braintree's 5.x drop-in activity (see ../BillingStandIn.java): it shows no sheet and returns
 * at once, with the payment a test set or cancelled.
 */
package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.braintreepayments.api.BillingStandIn;

public class DropInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String nonce = getIntent().getStringExtra(DropInRequest.EXTRA_CLIENT_TOKEN) == null ? null : BillingStandIn.takePayment();
        if (nonce == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(DropInResult.EXTRA_DROP_IN_RESULT, new DropInResult(nonce)));
        }
        finish();
    }
}
