/*
 * Shows a sign-out wait dialog that Back and outside touches cannot close; the caller must dismiss
 * it.
 */
package com.melmero.reflective;

import android.app.Dialog;
import android.content.Context;

public class WaitSignOutDialog extends Dialog {
    public WaitSignOutDialog(Context context) {
        super(context);

        setContentView(R.layout.dialog_wait_sign_out);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
