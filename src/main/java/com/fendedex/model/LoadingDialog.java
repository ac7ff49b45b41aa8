/*
 * Sets up an Android ProgressDialog as an indeterminate spinner at construction, so callers only
 * create, show and dismiss it.
 */
package com.fendedex.model;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinner shown while the payment screen waits for its channels or the server.
 */
final class LoadingDialog extends ProgressDialog {
    LoadingDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setProgressStyle(STYLE_SPINNER);
    }
}
