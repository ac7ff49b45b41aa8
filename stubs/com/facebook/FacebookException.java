// Stand-in for the Facebook SDK's error type (com.facebook.FacebookException): only what this SDK calls.
package com.facebook;

/**
 * A failure reported by the Facebook stand-in, such as a login screen that answered with an error.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
