package com.pribetro.billing;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test only: a store that takes the payment, so the billing stand-in's purchase flow ends paid. */
@Implements(IabHelper.class)
public class PaidIabHelper {

    @Implementation
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Purchased."),
                new Purchase(sku, "token-" + sku, extraData));
    }
}
