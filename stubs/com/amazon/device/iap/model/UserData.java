// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap): only what this SDK calls.
package com.amazon.device.iap.model;

/** The Amazon customer signed in on the device. */
public final class UserData {
    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }

    /**
     * No marketplace, unlike Amazon's UserData.
     */
    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "UserData(" + userId + ")";
    }
}
