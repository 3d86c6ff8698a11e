/*
 * Fetches a URL into an app cache file and optionally copies it to a caller-given path, either
 * blocking on the calling thread or as a background AsyncTask that reports to a listener. The
 * listener overloads may answer at once, with no task, when the input is not a URL or a finished
 * file already exists. Otherwise downloadInternal does the work. A static set of cache paths being
 * downloaded makes concurrent requests for the same file wait for one another. When an id is
 * given, ProgressManager gets start, percent and removal updates on the UI thread.
 */
package com.melmero.reflective;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLException;

public class DownloadFileTask extends AsyncTask<Void, Integer, DownloadInfo> {
	private static final String TAG = "DownloadFileTask";
	
	public static enum DownloadResult {
		SUCCESS, ERROR, CANCEL
	}

	public static interface OnDownloadListener {
		public void onFinish(DownloadInfo result);
	}

	/**
	 * Absolute cache-file paths with a download in progress, guarded by mSyncDownloads; a path is
	 * added by checkAndAddDownload and removed in downloadInternal's finally.
	 */
	private static final HashSet<String> mDownloads = new HashSet<String>();
	private static final Object mSyncDownloads = new Object();
	/**
	 * Serializes the delete-then-copy in copyFileIfNeeded, so two tasks writing the same target
	 * path cannot interleave.
	 */
	private static final Object mSyncFileAccess = new Object();
	
	private final String mId;
	private final String mUrl;
	private final String mFileName;
	private final boolean mForceDownload;
	private final boolean mDeleteCachedFile;
	private final OnDownloadListener mListener;
	/**
	 * Held weakly so a running task does not keep the context alive; the listener is called only
	 * while checkContextReference accepts it.
	 */
	private final WeakReference<Context> mContextReference;
	
	public static AsyncTask download(Context context, String url, OnDownloadListener listener) {
		return download(context, null, url, null, false, false, listener);
	}
	
	public static AsyncTask download(Context context, String id, String url, OnDownloadListener listener) {
		return download(context, id, url, null, false, false, listener);
	}

	public static AsyncTask download(Context context, String id, String url, String fileName, boolean forceDownload, boolean deleteCachedFile, OnDownloadListener listener) {
		return download(context == null? null : new WeakReference<Context>(context), id, url, fileName, forceDownload, deleteCachedFile, listener);
	}

	/**
	 * Blocking variant with no task, so it can't be cancelled and must run off the UI thread if it
	 * reaches the network.
	 */
	public static DownloadInfo download(String url) {
		return download(null, url, null, false, false);
	}
	
	public static DownloadInfo download(String id, String url) {
		return download(id, url, null, false, false);
	}
	
	/**
	 * Returns null when the answer is immediate, after calling the listener synchronously on the
	 * caller's thread. The existing-file shortcut is skipped while the same cache file is being
	 * downloaded, so the caller never gets a half-written file.
	 */
	private static AsyncTask download(WeakReference<Context> contextReference, String id, String url, String fileName, boolean forceDownload, boolean deleteCachedFile, OnDownloadListener listener) {
		if (Utils.isUrl(url)) {
			File cachedFile = getCachedFile(url);
			File file = TextUtils.isEmpty(fileName)? cachedFile : new File(fileName);
			if (!checkDownload(cachedFile.getAbsolutePath()) && !forceDownload && file.exists()) {
				if (listener != null && AsyncTaskList.checkContextReference(contextReference)) {
					DownloadInfo result = new DownloadInfo();
					result.result = DownloadResult.SUCCESS;
					result.fileName = file.getAbsolutePath();
					result.actuallyDownloaded = false;
					listener.onFinish(result);
				}
			} else {
				return Utils.executeNetwork(new DownloadFileTask(contextReference, id, url, fileName, forceDownload, deleteCachedFile, listener));
			}
		} else {
			if (listener != null && AsyncTaskList.checkContextReference(contextReference)) {
				DownloadInfo result = new DownloadInfo();
				// Non-URL input is treated as an existing local path and echoed back:
				// "/sdcard/a.png" gives SUCCESS with that name, while null or "" gives ERROR.
				result.result = TextUtils.isEmpty(url)? DownloadResult.ERROR : DownloadResult.SUCCESS;
				result.fileName = url;
				result.actuallyDownloaded = false;
				listener.onFinish(result);
			}
		}
		return null;
	}

	private static DownloadInfo download(String id, String url, String fileName, boolean forceDownload, boolean deleteCachedFile) {
		if (Utils.isUrl(url)) {
			File cachedFile = getCachedFile(url);
			File file = TextUtils.isEmpty(fileName)? cachedFile : new File(fileName);
			if (!checkDownload(cachedFile.getAbsolutePath()) && !forceDownload && file.exists()) {
				DownloadInfo result = new DownloadInfo();
				result.result = DownloadResult.SUCCESS;
				result.fileName = file.getAbsolutePath();
				result.actuallyDownloaded = false;
				return result;
			} else {
				return downloadInternal(id, url, fileName, forceDownload, deleteCachedFile, null);
			}
		} else {
			DownloadInfo result = new DownloadInfo();
			result.result = TextUtils.isEmpty(url)? DownloadResult.ERROR : DownloadResult.SUCCESS;
			result.fileName = url;
			result.actuallyDownloaded = false;
			return result;
		}
	}
	
	/**
	 * Atomic test-and-set: returns true when the path is already taken, so the caller must wait;
	 * otherwise it registers the path and returns false. Only one caller per path gets through at
	 * a time.
	 */
	private static boolean checkAndAddDownload(String fileName) {
		synchronized (mSyncDownloads) {
			if (mDownloads.contains(fileName)) {
				return true;
			} else {
				mDownloads.add(fileName);
				return false;
			}
		}
	}

	private static boolean checkDownload(String fileName) {
		synchronized (mSyncDownloads) {
			return mDownloads.contains(fileName);
		}
	}
	
	private static void removeDownload(String fileName) {
		synchronized (mSyncDownloads) {
			mDownloads.remove(fileName);
		}
	}
	
	/**
	 * URLs under App.BASE_URL use the shared mapping in Utils. Others go to the cache directory as
	 * "d_" plus the URL hash, plus the extension found in the name guessed from the URL, so the
	 * same URL always maps to the same file.
	 */
	private static File getCachedFile(String url) {
		if (url.startsWith(App.BASE_URL)) {
			return Utils.cachedFileFromUrl(url);
		} else {
			String ext = UriUtils.getExtension(URLUtil.guessFileName(url, null, null));
			return new File(App.getAppContext().getCacheDir(), "d_" + Utils.getHash(url) + (TextUtils.isEmpty(ext)? "" : "." + ext));
		}
	}
	
	/**
	 * An empty fileName means the cache file itself is the result. Otherwise parent folders are
	 * created and any old file is replaced.
	 */
	private static String copyFileIfNeeded(File cachedFile, String fileName) throws IOException {
		if (TextUtils.isEmpty(fileName)) {
			return cachedFile.getAbsolutePath();
		}
		
		synchronized (mSyncFileAccess) {
			File sourceFile = new File(fileName);
			File folder = sourceFile.getParentFile();
			if (!folder.exists()) {
				folder.mkdirs();
			}
			if (sourceFile.exists()) {
				sourceFile.delete();
			}
			Utils.copyFile(cachedFile.getAbsolutePath(), sourceFile.getAbsolutePath());
			return sourceFile.getAbsolutePath();
		}
	}
	
	private DownloadFileTask(WeakReference<Context> contextReference, String id, String url, String fileName, boolean forceDownload, boolean deleteCachedFile, OnDownloadListener listener) {
		mContextReference = contextReference;
		mId = id;
		mUrl = url;
		mFileName = fileName;
		mForceDownload = forceDownload;
		mDeleteCachedFile = deleteCachedFile;
		mListener = listener;
		
		Utils.getTaskList().add(this, contextReference);
	}
	
	/**
	 * Starts as CANCEL so the early returns on cancellation report it without further setup. task
	 * is null for the blocking path, which turns off all cancellation checks.
	 */
	private static DownloadInfo downloadInternal(final String id, String url, String fileName, boolean forceDownload, boolean deleteCachedFile, AsyncTask task) {
		DownloadInfo result = new DownloadInfo();
		result.result = DownloadResult.CANCEL;
		try {
			if (!TextUtils.isEmpty(id)) {
				Utils.runOnUIThread(new Runnable(){
					@Override
					public void run() {
						ProgressManager.put(id, 1);
					}
				});
			}
			
			try {
				File cachedFile = getCachedFile(url);
				// Wait until no other download of the same file is running
				while (checkAndAddDownload(cachedFile.getAbsolutePath())) {
					try {
						// Polls every 100 ms and ignores interruption. A return here skips
						// removeDownload, which is right because this caller never registered the
						// path.
						Thread.sleep(100);
					} catch (Exception ex) {
						
					}
					if (task != null && task.isCancelled()) {
						return result;
					}
				}
				
				try {
					// Checked again after claiming the path, since a concurrent download of the
					// same file may just have finished. An existing target file wins over copying
					// from the cache.
					if (!forceDownload) {
						if (!TextUtils.isEmpty(fileName)) {
							File file = new File(fileName);
							if (file.exists()) {
								result.result = DownloadResult.SUCCESS;
								result.fileName = file.getAbsolutePath();
								return result;
							}
						}
						if (cachedFile.exists()) {
							result.result = DownloadResult.SUCCESS;
							result.fileName = copyFileIfNeeded(cachedFile, fileName);
							return result;
						}
					}
					
					// The temp file sits in the cache file's own folder so renameTo stays on one
					// file system, and a partial download never appears under the cache name.
					File file = File.createTempFile("download_", null, cachedFile.getParentFile());
					try {
						Utils.checkConnected();
						boolean cancelled = false;
						HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
						try {
							// Settings values are in seconds and are converted to milliseconds.
							con.setConnectTimeout(Settings.getInt("Core.connectTimeout") * 1000);
							con.setReadTimeout(Settings.getInt("Core.readTimeout") * 1000);
							int responseCode = con.getResponseCode();
							result.responseCode = responseCode;
							if (responseCode != HttpURLConnection.HTTP_OK) {
								throw new Exception(App.getAppContext().getString(R.string.error_http, responseCode, con.getResponseMessage()));
							}
							
							long contentLength;
							try {
								// A missing or non-numeric Content-Length leaves 0, which turns
								// off progress updates.
								contentLength = Long.parseLong(con.getHeaderField("content-length"));
							} catch (Exception ex) {
								contentLength = 0;
							}
							BufferedInputStream input = new BufferedInputStream(con.getInputStream());
							try {
								OutputStream output = new FileOutputStream(file.getAbsolutePath());
								try {
									byte[] buffer = new byte[4096];
									int read;
									long downloaded = 0;
									while ((read = input.read(buffer)) != -1) {
										if (task != null && task.isCancelled()) {
											cancelled = true;
											break;
										}
										
										output.write(buffer, 0, read);
										downloaded += read;
										
										if (contentLength > 0 && !TextUtils.isEmpty(id)) {
											// For example, 1500 of 3000 bytes gives 50; the min
											// keeps the value at 100 if the server sends more than
											// it declared.
											final int progress = Math.min((int)(downloaded * 100 / contentLength), 100);
											Utils.runOnUIThread(new Runnable(){
												@Override
												public void run() {
													ProgressManager.setProgress(id, progress);
												}
											});
										}
									}
								} finally {
									output.close();
								}
							} finally {
								input.close();
							}
						} finally {
							con.disconnect();
						}
						
						// The streams are closed at this point; the finally blocks below delete
						// the partial temp file and free the path, and the result stays CANCEL.
						if (cancelled) {
							return result;
						}
						
						if (!file.renameTo(cachedFile)) {
							throw new Exception(App.getAppContext().getString(R.string.error_rename_file, file.getAbsolutePath(), cachedFile.getAbsolutePath()));
						}
					} finally {
						// After a successful rename the temp file no longer exists, so this only
						// removes leftovers from failures or cancellation.
						if (file.exists()) {
							file.delete();
						}
					}
					
					fileName = copyFileIfNeeded(cachedFile, fileName);
					if (deleteCachedFile) {
						cachedFile.delete();
					}

					result.result = DownloadResult.SUCCESS;
					result.fileName = fileName;
					result.actuallyDownloaded = true;
				} finally {
					// Runs on every exit once the path is claimed, so waiting callers can go
					// ahead.
					removeDownload(cachedFile.getAbsolutePath());
				}
			} finally {
				// Clears the progress entry on success, cancellation and errors alike.
				if (!TextUtils.isEmpty(id)) {
					Utils.runOnUIThread(new Runnable(){
						@Override
						public void run() {
							ProgressManager.remove(id);
						}
					});
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString(), ex);
			
			result.result = DownloadResult.ERROR;
			result.error = Utils.getErrorMessage(ex);
			result.isNoConnection = ((ex instanceof Utils.ConnectionError)
										|| (ex instanceof SocketException)
										|| (ex instanceof SocketTimeoutException)
										|| (ex instanceof UnknownHostException)
										|| (ex instanceof SSLException));
			// SocketTimeoutException extends InterruptedIOException, so a timeout sets both this
			// flag and isNoConnection.
			result.isInterrupted = (ex instanceof InterruptedIOException);
		}
		return result;
	}
	
	@Override
	protected DownloadInfo doInBackground(Void... params) {
		return downloadInternal(mId, mUrl, mFileName, mForceDownload, mDeleteCachedFile, this);
	}

	@Override
	protected void onPostExecute(DownloadInfo result) {
		// Skipped when there is no listener or the context check fails.
		if (mListener != null && AsyncTaskList.checkContextReference(mContextReference)) {
			mListener.onFinish(result);
		}
	}

	@Override
	protected void onCancelled() {
		// AsyncTask calls this instead of onPostExecute after cancellation, so the listener still
		// receives a result, here CANCEL.
		if (mListener != null && AsyncTaskList.checkContextReference(mContextReference)) {
			DownloadInfo result = new DownloadInfo();
			result.result = DownloadResult.CANCEL;
			mListener.onFinish(result);
		}
	}

}
