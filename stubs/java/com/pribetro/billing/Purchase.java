/*
 * Stand-in for the in-app billing helper's purchase, which no registry serves (Google Play billing
 * can't be had here). See IabHelper: the stand-in answers unpaid, so it makes none.
 */
package com.pribetro.billing;

public class Purchase {

    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;

    Purchase(String sku, String token, String developerPayload) {
        mSku = sku;
        mToken = token;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + mSku;
    }
}
