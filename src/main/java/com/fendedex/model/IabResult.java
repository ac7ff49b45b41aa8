/*
 * Carries a billing response code and a message, both fixed at construction; success means the
 * code is exactly 0.
 */
package com.fendedex.model;

/**
 * The outcome of an in-app billing operation: the billing response code (0 is success, the helper's
 * own codes are negative) and a message.
 */
final class IabResult {
    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    boolean isSuccess() {
        return response == 0;
    }

    boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // For example: "IabResult: Success (response: 0)".
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
