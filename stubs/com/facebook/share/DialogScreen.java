// Stand-in for the Facebook SDK's share, app invite and like dialogs: only what this SDK calls.
package com.facebook.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;

/**
 * Facebook's share, app invite and like dialogs as one screen started for a result with REQUEST_CODE.
 * show() opens it for the signed-in user (the started intent carries the action, the token and the
 * link); the screen's result comes back through the activity's onActivityResult and completed()
 * reads it. A host plays the screen with answer().
 */
public final class DialogScreen {
    public static final String ACTION_SHARE = "com.facebook.action.SHARE";
    public static final String ACTION_APP_INVITE = "com.facebook.action.APP_INVITE";
    public static final String ACTION_LIKE = "com.facebook.action.LIKE";
    public static final int REQUEST_CODE = 64207;
    public static final String EXTRA_LINK = "com.facebook.extra.LINK";
    public static final String EXTRA_PREVIEW_IMAGE = "com.facebook.extra.PREVIEW_IMAGE";
    public static final String EXTRA_OBJECT_TYPE = "com.facebook.extra.OBJECT_TYPE";
    static final String EXTRA_ACCESS_TOKEN = "com.facebook.extra.ACCESS_TOKEN";
    static final String EXTRA_COMPLETED = "com.facebook.extra.COMPLETED";

    private DialogScreen() {
    }

    /**
     * Opens the dialog; returns false, opening nothing, when no user is signed in with a valid
     * token or there is no link to act on.
     */
    public static boolean show(Activity activity, String action, Bundle args) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // A signed-in token is required here, whereas Facebook's ShareDialog can share without the
        // app's own login, through the Facebook app or the web.
        if (token == null || token.isExpired() || args.getString(EXTRA_LINK) == null) {
            return false;
        }
        Intent intent = new Intent(action);
        intent.putExtras(args);
        intent.putExtra(EXTRA_ACCESS_TOKEN, token.getToken());
        activity.startActivityForResult(intent, REQUEST_CODE);
        return true;
    }

    /**
     * The screen's result data: whether the user posted, sent or liked (hand it back with
     * RESULT_OK) or closed the dialog (RESULT_CANCELED).
     */
    public static Intent answer(boolean done) {
        return new Intent().putExtra(EXTRA_COMPLETED, done);
    }

    /**
     * Whether the dialog's result says the action was done.
     */
    public static boolean completed(int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra(EXTRA_COMPLETED, false);
    }
}
