/*
 * Dialog asking the user to sign in, showing the app icon, a header with the app name and a
 * message chosen by type. The static show helpers build and display it, optionally with a dismiss
 * listener. Tapping the sign-in button dismisses the dialog and then reports the click to the
 * caller's listener.
 */
package com.melmero.reflective;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class SignInDialog extends Dialog {
    public static final int TYPE_SIGN_IN_REQUIRED = 0;
    public static final int TYPE_SIGN_IN_ADVISED = 1;

    private DialogInterface.OnClickListener mListener;

    public SignInDialog(@NonNull Context context, int type, DialogInterface.OnClickListener listener) {
        super(context);

        setContentView(R.layout.dialog_sign_in);

        ImageView imageView = findViewById(R.id.icon);

        // A failure to load the icon is swallowed, so the dialog still opens without it.
        try {
            imageView.setImageDrawable(context.getPackageManager().getApplicationIcon(context.getApplicationInfo()));
        } catch (Exception e) {
        }

        TextView textView = findViewById(R.id.header);
        textView.setText(context.getString(R.string.text_access_to_app, context.getString(R.string.app_name)));

        textView = findViewById(R.id.message);
        // A type other than the two constants leaves the message view with its layout text.
        if (type == TYPE_SIGN_IN_REQUIRED) {
            textView.setText(context.getString(R.string.text_message_signin_required));
        } else if (type == TYPE_SIGN_IN_ADVISED) {
            textView.setText(context.getString(R.string.text_message_signin_advised, context.getString(R.string.app_name)));
        }

        mListener = listener;

        Button button = findViewById(R.id.sign_in_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss comes first, so a dismiss listener given to show is also notified; the
                // click listener then receives this dialog and a which value of 0.
                dismiss();
                if (mListener != null) {
                    mListener.onClick(SignInDialog.this, 0);
                }
            }
        });
    }

    public static void show(Activity activity, int type, DialogInterface.OnClickListener listener) {
        // Same as the four-argument form, with no dismiss listener.
        show(activity, type, listener, null);
    }

    public static void show(Activity activity, int type, DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener dismissListener) {
        SignInDialog signInDialog = new SignInDialog(activity, type, listener);
        signInDialog.setOnDismissListener(dismissListener);
        signInDialog.show();
    }
}
