/* Stand-in for Braintree's 5.x drop-in (see ../BillingStandIn.java): the result the drop-in activity returns. */
package com.braintreepayments.api.dropin;

import android.os.Parcel;
import android.os.Parcelable;
import com.braintreepayments.api.dropin.utils.PaymentMethodType;
import com.braintreepayments.api.models.PaymentMethodNonce;

public class DropInResult implements Parcelable {
    public static final String EXTRA_DROP_IN_RESULT = "com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT";
    private final String nonce;

    public DropInResult(String nonce) {
        this.nonce = nonce;
    }

    public PaymentMethodNonce getPaymentMethodNonce() {
        return nonce == null ? null : new PaymentMethodNonce(nonce);
    }

    public PaymentMethodType getPaymentMethodType() {
        return nonce == null ? null : PaymentMethodType.UNKNOWN;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nonce);
    }

    public static final Creator<DropInResult> CREATOR = new Creator<DropInResult>() {
        @Override
        public DropInResult createFromParcel(Parcel in) {
            return new DropInResult(in.readString());
        }

        @Override
        public DropInResult[] newArray(int size) {
            return new DropInResult[size];
        }
    };
}
