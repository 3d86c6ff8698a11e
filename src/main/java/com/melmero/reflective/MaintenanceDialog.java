package com.melmero.reflective;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;

public class MaintenanceDialog extends Dialog {

    private Handler mHandler;
    private Runnable mRunnable;

    private static Dialog mDialog;

    public MaintenanceDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_maintenance);

        TextView textView = findViewById(R.id.maintenance);

        String message = App.getMaintenanceInfo();

        if (TextUtils.isEmpty(message)) {
            message = context.getString(
                    R.string.text_maintenance_mode,
                    context.getString(R.string.app_name));
        }

        textView.setText(message);

        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                App.getREST().serviceCheck();
                mHandler.postDelayed(this, 30000);
            }
        };

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHandler.postDelayed(mRunnable, 30000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Activity activity = App.getCurrentActivity();
        if (activity != null)
            activity.moveTaskToBack(true);
    }

    public static void display() {
        if (mDialog == null) {
            Activity activity = App.getCurrentActivity();
            if (activity != null) {
                try {
                    mDialog = new MaintenanceDialog(activity);
                    mDialog.show();
                } catch (Exception ignore) {}
            }
        }
    }

    public static void close() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
