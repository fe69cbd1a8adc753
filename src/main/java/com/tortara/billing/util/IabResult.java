package com.tortara.billing.util;

/**
 * Outcome of an in-app billing call: the response code (the billing service's own codes, 0 for
 * success, or IabHelper's negative codes for what failed on this side) and a message for it.
 */
public class IabResult
{
    int mResponse;
    java.lang.String mMessage;

    /**
     * The message is kept with the name of the response code after it, so a caller that only passes
     * the message on still tells why.
     */
    public IabResult(int response, java.lang.String message) {
        this.mResponse = response;
        // A null or blank message is replaced by the code's description alone, e.g. "-1005:User
        // cancelled".
        if (message == null || message.trim().length() == 0)
            this.mMessage = IabHelper.getResponseDesc(response);
        else
            this.mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public java.lang.String getMessage() { return this.mMessage; }

    /**
     * Only code 0 is success, so every helper code counts as a failure.
     */
    public boolean isSuccess() { return this.mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

    public boolean isFailure() { return !isSuccess(); }

    public java.lang.String toString() { return "IabResult: " + getMessage(); }
}
