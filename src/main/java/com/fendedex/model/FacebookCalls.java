/*
 * Starts Facebook login and dialogs from an activity and routes their results back to the caller.
 * Each start stores its callback in one slot: login uses loginCallback, and every dialog uses
 * pending. The activity must forward its results to onActivityResult, which takes the callback out
 * of its slot and answers it once. Starting a second call of the same kind before the first result
 * arrives replaces the stored callback, and the earlier one never hears back.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.LoginScreen;
import com.facebook.share.DialogScreen;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.LikeView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facebook login, share, app invite and like page for ShareActivity. Each call opens a Facebook
 * screen for a result; the activity hands the results to onActivityResult, which calls back.
 */
class FacebookCalls {
    private static final Logger logger = LoggerFactory.getLogger(FacebookCalls.class);
    /**
     * Used to post the "could not open" answer on the main thread.
     */
    private final Handler handler;
    private LoginCallback loginCallback;
    /**
     * Holds the share, invite or like callback; all three use this one slot.
     */
    private StatusCallback pending;

    FacebookCalls(Context context) {
        this.handler = new Handler(context.getMainLooper());
    }

    void login(Activity activity, List<String> permissions, LoginCallback callback) {
        logger.info("login {}", permissions);
        // Stored before the screen starts, so a result arriving at any point finds it.
        loginCallback = callback;
        LoginScreen.start(activity, permissions);
    }

    void share(Activity activity, ShareLinkContent content, ShareCallback callback) {
        Bundle args = new Bundle();
        // Without content or a URL, the dialog still opens, with no link.
        if (content != null && content.getContentUrl() != null) {
            args.putString(DialogScreen.EXTRA_LINK, content.getContentUrl().toString());
        }
        open(activity, DialogScreen.ACTION_SHARE, args, callback);
    }

    void appInvites(Activity activity, String appLink, String previewImage, AppInviteCallback callback) {
        Bundle args = new Bundle();
        args.putString(DialogScreen.EXTRA_LINK, appLink);
        args.putString(DialogScreen.EXTRA_PREVIEW_IMAGE, previewImage);
        open(activity, DialogScreen.ACTION_APP_INVITE, args, callback);
    }

    void likePage(Activity activity, String url, LikeView.ObjectType type, LikeCallback callback) {
        Bundle args = new Bundle();
        args.putString(DialogScreen.EXTRA_LINK, url);
        // A null type throws NullPointerException here, before any dialog opens.
        args.putString(DialogScreen.EXTRA_OBJECT_TYPE, type.name());
        open(activity, DialogScreen.ACTION_LIKE, args, callback);
    }

    /**
     * A dialog that cannot open reports false on the main looper, as a dialog result would come.
     */
    private void open(Activity activity, String action, Bundle args, final StatusCallback callback) {
        pending = callback;
        if (!DialogScreen.show(activity, action, args)) {
            logger.warn("{} could not open", action);
            // Cleared so that a later result with the dialog request code cannot answer the same
            // callback a second time.
            pending = null;
            // Posted rather than called directly, so the caller gets the answer only after open
            // has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.status(false);
                }
            });
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LoginScreen.REQUEST_CODE && loginCallback != null) {
            LoginCallback callback = loginCallback;
            // The slot is emptied before calling back, so the callback may start a new login; a
            // repeated result is then ignored.
            loginCallback = null;
            AccessToken token;
            try {
                token = LoginScreen.readResult(resultCode, data);
            } catch (FacebookException e) {
                callback.onError(e);
                return;
            }
            // A null token with no exception counts as a cancel.
            if (token == null) {
                callback.onCancel();
            } else {
                logger.info("logged in as {}", token.getUserId());
                callback.onSuccess(token);
            }
        } else if (requestCode == DialogScreen.REQUEST_CODE && pending != null) {
            StatusCallback callback = pending;
            pending = null;
            // Reports true only when DialogScreen.completed says the dialog finished.
            callback.status(DialogScreen.completed(resultCode, data));
        }
    }

    interface LoginCallback {
        /**
         * Receives the AccessToken read from the login result.
         */
        void onSuccess(Object result);

        void onCancel();

        void onError(FacebookException exception);
    }

    interface StatusCallback {
        /**
         * Receives false when the dialog could not open or did not complete.
         */
        void status(boolean success);
    }

    interface ShareCallback extends StatusCallback {
    }

    interface AppInviteCallback extends StatusCallback {
    }

    interface LikeCallback extends StatusCallback {
    }
}
