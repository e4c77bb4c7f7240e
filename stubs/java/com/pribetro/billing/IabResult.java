/*
 * Stand-in for the in-app billing helper's result, which no registry serves (Google Play billing
 * can't be had here). See IabHelper: the stand-in answers unpaid.
 */
package com.pribetro.billing;

public class IabResult {

    /** The billing service's "OK" response. */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /** The billing service's "billing unavailable" response. */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
