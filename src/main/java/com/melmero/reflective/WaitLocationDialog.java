/*
 * Shows a cancellable wait dialog that polls the server for another user's location and reports
 * the result through OnFinishListener, either a new location or a 30-second timeout. Each poll
 * runs on the dialog's Handler: onStart records the start time and posts the runnable, and each
 * REST reply reposts it after 5 seconds. The first successful reply records a baseline update time
 * and asks the server to request a fresh location. A later reply ends the wait only if it carries
 * a location with a greater timestamp. onStop drops pending posts.
 */
package com.melmero.reflective;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

public class WaitLocationDialog extends Dialog {
    public interface OnFinishListener {
        void onLocation(LatLng latLng);
        void onTimeout();
    }

    /**
     * Update time of the first successful reply; -1 means no reply yet, and Integer.MIN_VALUE
     * marks a first reply without a location, so any later location with a larger timestamp counts
     * as new.
     */
    private int mUpdatedAt = -1;
    private int mId;
    private TextView mBtnCancel;
    private OnFinishListener mListener;
    private Handler mHandler;
    private Runnable mRunnable;
    private long mStartTime;

    public WaitLocationDialog(Context context, int id, OnFinishListener listener) {
        super(context);

        setContentView(R.layout.dialog_wait_location);

        mBtnCancel = (TextView) findViewById(R.id.cancel_button);
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // The timeout is checked only when a poll is due, so onTimeout can fire up to one
                // poll interval after the 30 seconds pass.
                if(SystemClock.elapsedRealtime() - mStartTime > 30000) { // 30 sec
                    dismiss();
                    if(mListener != null) {
                        mListener.onTimeout();
                    }
                } else {
                    App.getREST().userLocation(getContext(), mId, new RESTClient.OnUserLocationListener() {
                        @Override
                        public void onFinish(RESTObject object, LatLng latLng, int updatedAt) {
                            // Replies that arrive after the dialog closed are dropped without
                            // reposting, which ends the polling loop.
                            if(!isShowing()) return;
                            if(object.getResult() == RESTClient.RESTResult.SUCCESS) {
                                if(mUpdatedAt == -1) {
                                    mUpdatedAt = latLng != null ? updatedAt : Integer.MIN_VALUE;
                                    // The result of the location request is ignored; the following
                                    // polls watch for a reply with a newer timestamp.
                                    App.getREST().userRequestLocation(mId, null);
                                } else if(latLng != null && mUpdatedAt < updatedAt) {
                                    dismiss();
                                    if(mListener != null) {
                                        mListener.onLocation(latLng);
                                    }
                                    return;
                                }
                            }
                            // Errors and unchanged locations fall through to here and poll again
                            // in 5 seconds.
                            mHandler.postDelayed(mRunnable, 5000);
                        }
                    });
                }
            }
        };

        mId = id;
        mListener = listener;

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The timeout runs from when the dialog is shown, on the monotonic clock that keeps
        // counting through sleep.
        mStartTime = SystemClock.elapsedRealtime();
        mHandler.post(mRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Removes the pending poll; a reply already in flight is then dropped by the isShowing
        // check.
        mHandler.removeCallbacksAndMessages(null);
    }
}
