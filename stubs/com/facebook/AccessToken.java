// Stand-in for the Facebook SDK's access token (com.facebook.AccessToken): only what this SDK calls.
package com.facebook;

/**
 * The token of a Facebook sign-in. A login that the login screen accepted makes the current token
 * (LoginScreen.readResult); it stays current, in memory, until it is replaced or cleared.
 */
public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final long expiresAt;

    AccessToken(String token, String userId, long expiresAt) {
        this.token = token;
        this.userId = userId;
        this.expiresAt = expiresAt;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Makes the token current; null signs the user out.
     */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        // Only sets the field, whereas the Facebook SDK also caches the token on disk and
        // broadcasts the change.
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
