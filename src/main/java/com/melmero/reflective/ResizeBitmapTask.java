/*
 * Resizes an image, given as a URI string, on a background thread, optionally cropping it square,
 * and reports the resulting path or an error to a listener on the main thread. The task keeps only
 * a weak reference to the context and registers itself with the shared task list. Both callbacks
 * skip the listener when AsyncTaskList.checkContextReference rejects that reference.
 */
package com.melmero.reflective;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

public class ResizeBitmapTask extends AsyncTask<Void, Void, String> {
    private final WeakReference<Context> mContextReference;
    private final String mUriString;
    private final boolean mCropSquare;
    private final int mMaxSize;
    private final Utils.OnProcessListener mListener;

    private Utils.ProcessResult mResult = Utils.ProcessResult.CANCEL;
    private String mError = null;

    private final String TAG = this.getClass().getSimpleName();

    public ResizeBitmapTask(Context context, String uriString, boolean cropSquare, int maxSize,
                            Utils.OnProcessListener listener) {
        // A null context leaves the reference null, and that null is what the task list and the
        // checks receive.
        mContextReference = context != null ? new WeakReference<>(context) : null;

        mUriString = uriString;
        mCropSquare = cropSquare;
        mMaxSize = maxSize;
        mListener = listener;

        Utils.getTaskList().add(this, mContextReference);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // Set before the work so that a thrown exception replaces it with ERROR; that path
            // returns null and fills mError.
            mResult = Utils.ProcessResult.SUCCESS;
            return MediaUtils.resizeImage(mUriString, mCropSquare, mMaxSize);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);

            mResult = Utils.ProcessResult.ERROR;
            mError = Utils.getErrorMessage(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (mListener != null && AsyncTaskList.checkContextReference(mContextReference)) {
            mListener.onFinish(mResult, path, mError);
        }
    }

    @Override
    protected void onCancelled() {
        if (mListener != null && AsyncTaskList.checkContextReference(mContextReference)) {
            // Cancellation always reports CANCEL with no path and no error.
            mListener.onFinish(Utils.ProcessResult.CANCEL, null, null);
        }
    }
}
