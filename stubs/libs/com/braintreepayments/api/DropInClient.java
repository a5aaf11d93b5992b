/*
 * Stand-in for Braintree's drop-in (see BillingStandIn.java): launching asks the app for a client token
 * first, as the real client does; then the drop-in answers with the payment a test set, or cancelled.
 */
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class DropInClient {
    private final ClientTokenProvider clientTokenProvider;
    private DropInListener listener;

    public DropInClient(FragmentActivity activity, ClientTokenProvider clientTokenProvider) {
        this.clientTokenProvider = clientTokenProvider;
    }

    public DropInClient(Fragment fragment, ClientTokenProvider clientTokenProvider) {
        this.clientTokenProvider = clientTokenProvider;
    }

    public void setListener(DropInListener listener) {
        this.listener = listener;
    }

    public void launchDropIn(DropInRequest request) {
        clientTokenProvider.getClientToken(new ClientTokenCallback() {
            @Override
            public void onSuccess(String clientToken) {
                String nonce = BillingStandIn.takePayment();
                deliver(nonce != null ? null : new UserCanceledException("User canceled DropIn."), nonce);
            }

            @Override
            public void onFailure(Exception error) {
                deliver(error, null);
            }
        });
    }

    private void deliver(Exception error, String nonce) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (error != null) listener.onDropInFailure(error);
            else listener.onDropInSuccess(new DropInResult(new PaymentMethodNonce(nonce)));
        });
    }
}
