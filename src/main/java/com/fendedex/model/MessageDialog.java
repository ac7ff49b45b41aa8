/*
 * Builds a dialog from one fixed layout and looks up its title, message and two buttons by id on
 * every setter call, so the constructor must have set the content view first. The button setters
 * also wrap the caller's listener so that the dialog closes before that listener runs.
 */
package com.fendedex.model;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fendedex.sdk.r.R;

/**
 * A dialog with an optional title, a message and up to two buttons; a button shows once it is set,
 * and a click on it closes the dialog, then runs its listener.
 */
final class MessageDialog extends Dialog {

    MessageDialog(Context context) {
        super(context);
        // The window feature has to be requested before setContentView or Android throws; removing
        // the platform title bar leaves the layout's own title view as the only title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fendedex_message_dialog);
    }

    @Override
    public void setTitle(int titleId) {
        TextView title = (TextView) findViewById(R.id.message_title);
        title.setText(titleId);
        title.setVisibility(View.VISIBLE);
    }

    public void setMessageText(String message) {
        ((TextView) findViewById(R.id.message_text)).setText(message);
    }

    public void setMessageRes(int messageId) {
        ((TextView) findViewById(R.id.message_text)).setText(messageId);
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        setButton(R.id.message_negative, textId, listener);
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        setButton(R.id.message_positive, textId, listener);
    }

    private void setButton(int buttonId, int textId, final View.OnClickListener listener) {
        Button button = (Button) findViewById(buttonId);
        button.setText(textId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the dialog is already closed when the listener starts
                // another screen or dialog; the MyCard tests assert that the dialog is not showing
                // after a positive click.
                dismiss();
                listener.onClick(v);
            }
        });
        button.setVisibility(View.VISIBLE);
    }
}
