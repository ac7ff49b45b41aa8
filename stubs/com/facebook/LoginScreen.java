// Stand-in for the Facebook SDK's login screen (the sign-in activity and its result): only what this SDK calls.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Facebook sign-in as a screen started for a result. start() opens it with ACTION and
 * REQUEST_CODE; the screen's result (RESULT_OK with a token, RESULT_CANCELED, or an error extra)
 * comes back through the activity's onActivityResult and readResult() turns it into the current
 * AccessToken. A host plays the screen with answer() or answerError().
 */
public final class LoginScreen {
    public static final String ACTION = "com.facebook.action.LOGIN";
    public static final int REQUEST_CODE = 64206;
    public static final String EXTRA_PERMISSIONS = "com.facebook.extra.PERMISSIONS";
    static final String EXTRA_TOKEN = "com.facebook.extra.ACCESS_TOKEN";
    static final String EXTRA_USER_ID = "com.facebook.extra.USER_ID";
    static final String EXTRA_EXPIRES = "com.facebook.extra.EXPIRES";
    static final String EXTRA_ERROR = "com.facebook.extra.ERROR";
    /** A token lasts sixty days. */
    static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;
    /** The one user who signs in on this device. */
    private static final String USER_ID = String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);

    private LoginScreen() {
    }

    /**
     * Opens the login screen asking for the given permissions.
     */
    public static void start(Activity activity, List<String> permissions) {
        Intent intent = new Intent(ACTION);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * The screen's result data: when the user accepts, a new token (hand it back with RESULT_OK);
     * when the user declines, no token (hand it back with RESULT_CANCELED).
     */
    public static Intent answer(boolean accept) {
        Intent data = new Intent();
        if (accept) {
            data.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
            data.putExtra(EXTRA_USER_ID, USER_ID);
            data.putExtra(EXTRA_EXPIRES, System.currentTimeMillis() + TOKEN_LIFETIME);
        }
        return data;
    }

    /**
     * The screen's result data when the sign-in failed (hand it back with RESULT_CANCELED).
     */
    public static Intent answerError(String message) {
        return new Intent().putExtra(EXTRA_ERROR, message);
    }

    /**
     * Reads the login screen's result: the new token, made current, or null when the user
     * cancelled; throws when the screen reported an error.
     */
    public static AccessToken readResult(int resultCode, Intent data) {
        if (data != null && data.hasExtra(EXTRA_ERROR)) {
            throw new FacebookException(data.getStringExtra(EXTRA_ERROR));
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_TOKEN) == null) {
            return null;
        }
        // The asked permissions are not kept, unlike Facebook's AccessToken, which lists granted
        // and declined permissions.
        AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_USER_ID),
                data.getLongExtra(EXTRA_EXPIRES, 0L));
        AccessToken.setCurrentAccessToken(token);
        return token;
    }
}
