/*
 * Keeps a local SQLite mirror of REST calls, so that requests can be answered offline and writes
 * can be replayed later. perform is called after each REST call. With no connection it answers
 * from local tables through get. On success or not-found it first merges rows created on the
 * device into the server result with merge, then stores the result with set. Writes such as
 * "ray-reflect" are written to local tables by prepare and create and queued as JSON rows in
 * sync_queue, which sync replays in id order through postData, retrying each entry and deleting it
 * afterwards. A deferred function is queued in two phases: a plain entry sent as step 0 without
 * file parameters, then a step 1 copy whose media prePostDeferred converts before upload. Static
 * state is shared by every instance: the deferred-function list, an LRU map of already uploaded
 * files, and a per-table column-name cache that putOne uses to drop JSON keys that are not
 * columns.
 */
package com.melmero.reflective;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.uuid.EthernetAddress;
import com.fasterxml.uuid.Generators;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold only TAG; every cache is a static field, so separate instances share
 * uploaded-file keys and column lists.
 */
public class CacheClient {

	/**
	 * Post-processing hook for a finished REST call. No-connection results are filled from local
	 * tables, and any exception turns the result into an ERROR. Online results update the cache
	 * only when they succeeded or reported not-found. Exceptions there are logged and recorded,
	 * but the result stays as far as merge had already changed it.
	 */
	public void perform(RESTObject result, String func, Bundle params) {
		if (result.isNoConnection()) {
			try {
				get(result, func, params);
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
				setResultError(result, e);
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		} else {
			// Other failures, such as server errors, leave the local tables untouched, so stale
			// cached data is kept rather than wiped.
			if ((result.getResult() == RESTClient.RESTResult.SUCCESS) || result.isNotFound()) {
				try {
					// merge must run before set. merge deletes the non-local cached rows in the
					// request's scope and reads what remains (rows created on the device) into the
					// server result. set then writes that combined result back. Reversing the two
					// steps would read back the server rows just stored instead of the local-only
					// ones.
					merge(result, func, params);
					set(result, func, params);
				} catch (Exception e) {
					Log.e(TAG, e.toString(), e);
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		}
	}

	/**
	 * Replays sync_queue. It returns false only when a network call reports no connectivity, which
	 * leaves the current entry and all later entries queued. It returns true for guests, when the
	 * queue is drained, and after an unexpected exception. Each pass reads the whole queue ordered
	 * by id. After the pass it repeats only if rows with a higher id than any seen were added
	 * meanwhile.
	 */
	public boolean sync() {
		try {
			// Guest users never sync; their queue stays as it is and the call still counts as
			// done.
			if (Utils.getUser().isGuest()) {
				return true;
			}

			int maxId = 0;
			while (true) {
				SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
				Cursor cursor = null;
				try {
					// One query feeds both passes below; the cursor is rewound with moveToFirst
					// between them.
					cursor = db.query("sync_queue", null, null, null, null, null, "id");
					// First pass: every queued upload (deferred, non-zero step, with a file and a
					// reflection id) is marked as enqueued in ProgressManager before any posting
					// starts. The UI therefore sees all waiting uploads at once, not only the one
					// being sent.
					if ((cursor != null) && (cursor.moveToFirst())) {
						int columnIndexFunc = cursor.getColumnIndex("function_name");
						int columnIndexParams = cursor.getColumnIndex("params");
						do {
							String func = cursor.getString(columnIndexFunc);
							Bundle params = JSONToBundle(cursor.getString(columnIndexParams));
							if (isDeferred(func) && params.containsKey("step") && (Integer.parseInt(params.getString("step")) != 0) && params.containsKey("reflection_file") && params.containsKey("Reflection[id]")) {
								final String reflectionId = params.getString("Reflection[id]");
								Utils.runOnUIThread(new Runnable() {
									public void run() {
										ProgressManager.putEnqueue(reflectionId);
									}
								});
							}
						} while (cursor.moveToNext());
					}
					// Second pass: posts each entry in id order, so a plain step 0 entry is sent
					// before the step 1 copy queued after it.
					if ((cursor != null) && (cursor.moveToFirst())) {
						int columnIndexId = cursor.getColumnIndex("id");
						int columnIndexFunc = cursor.getColumnIndex("function_name");
						int columnIndexParams = cursor.getColumnIndex("params");
						do {
							int id = cursor.getInt(columnIndexId);
							// maxId also covers entries that allowPost refuses and leaves in the
							// queue. hasDataToSync then ignores them, so a refused entry cannot
							// keep this loop spinning.
							if (maxId < id) {
								maxId = id;
							}
							String func = cursor.getString(columnIndexFunc);
							Bundle params = JSONToBundle(cursor.getString(columnIndexParams));

							// Entries refused by allowPost are neither posted nor deleted; they
							// wait for a later sync run.
							if (allowPost(func, params)) {
								try {
									boolean needPost = true;
									// For a step 1 upload, the server is asked first
									// (check_exists) whether the data is already there. If it
									// exists, or prePostDeferred cannot prepare the local media,
									// nothing is posted and the entry is still deleted below.
									if (isDeferred(func) && params.containsKey("step") && (Integer.parseInt(params.getString("step")) != 0)) {
										RESTObject exists = checkDataExists(func, params);
										// without connectivity stop syncing and keep the entry queued
										if ((exists.getResult() != RESTClient.RESTResult.SUCCESS) && exists.isNoConnectivity()) {
											// Returning here skips the delete, so this entry is
											// retried on the next sync; the finally block still
											// closes the cursor.
											return false;
										}
										// exists counts only when the check succeeded and the
										// response's "exists" flag is true; a failed check with
										// connectivity leads to posting anyway.
										boolean isExists = (exists.getResult() == RESTClient.RESTResult.SUCCESS) && exists.getBoolean("exists");
										if (isExists || !prePostDeferred(func, params)) {
											needPost = false;
										}
									}
									if (needPost) {
										RESTObject postResult = postData(func, params);
										if ((postResult.getResult() != RESTClient.RESTResult.SUCCESS) && postResult.isNoConnectivity()) {
											return false;
										}
									}
								} catch (Exception e) {
									// An exception while posting is logged, and the entry is still
									// removed by the delete that follows, so it is not retried.
									Log.e(TAG, e.toString(), e);
									FirebaseCrashlytics.getInstance().recordException(e);
								}
								// Reached after a successful post, after retries ran out on a
								// connected error, or when posting was skipped. Only the
								// no-connectivity returns above keep an entry.
								db.delete("sync_queue", "id = ?", new String[]{Integer.toString(id)});
								// Clears the enqueued progress mark set in the first pass for the
								// same kind of entry.
								if (isDeferred(func) && params.containsKey("step") && (Integer.parseInt(params.getString("step")) != 0) && params.containsKey("reflection_file") && params.containsKey("Reflection[id]")) {
									final String reflectionId = params.getString("Reflection[id]");
									Utils.runOnUIThread(new Runnable() {
										public void run() {
											ProgressManager.remove(reflectionId);
										}
									});
								}
							}
						} while (cursor.moveToNext());
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// Loops again only for rows added during this pass. For example, with maxId 7, a
				// row 8 inserted by get while syncing triggers one more pass; older refused rows
				// do not.
				if (!hasDataToSync(maxId)) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		// Reached only after an exception; it reports done so the caller does not treat the
		// failure as missing connectivity.
		return true;
	}

	/**
	 * Counts every queued row, including entries allowPost currently refuses.
	 */
	public boolean hasPendingData() {
		SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
		return DatabaseUtils.queryNumEntries(db, "sync_queue") > 0L;
	}

	/**
	 * Decides whether a queued call may be sent now. A share of a ray or reflection, and a chat
	 * message whose media type is 1, stay queued while a "ray-reflect" entry for the same item is
	 * still in sync_queue. A "ray-reflect" itself depends on the user's media connection
	 * preference for its media type. Any other function is always allowed.
	 */
	private boolean allowPost(String func, Bundle params) {
		boolean allow = true;
		switch (func) {
			case "ray-share":
				String rayId = params.getString("id");
				allow = !isUploadingRay(rayId);
				break;
			case "reflection-share":
				String id = params.getString("id");
				allow = !isUploadingReflection(id);
				break;
			case "chat-message-send":
				String mediaType = params.getString("ChatItem[media_type]");
				// Only for media type 1 is ChatItem[info] parsed as a reflection reference; a
				// missing media type makes parseInt throw.
				if (Integer.parseInt(mediaType) == 1) {
					String info = params.getString("ChatItem[info]");
					allow = !isUploadingReflection(AppUri.parseReflection(info).reflectionId);
				}
				break;
			case "ray-reflect":
				// The false argument and the media type are passed through to
				// Utils.checkMediaConnectionPreference, whose answer becomes the result as is.
				allow = Utils.checkMediaConnectionPreference(new PreferenceHelper(), Integer.parseInt(params.getString("media_type")), false);
		}
		return allow;
	}

	/**
	 * Asks the server whether a deferred upload already exists by posting the parameters with
	 * files removed and check_exists set to 1. The do/while makes at least one attempt even if the
	 * setting is 0. Further attempts come every 500 ms until one succeeds or
	 * Core.maxSyncRetryCount attempts are used.
	 */
	private RESTObject checkDataExists(String url, Bundle params) {
		// Works on a copy, so the caller's bundle keeps its file parameters for the real post that
		// may follow.
		Bundle checkParams = new Bundle(params);
		removeFileParams(checkParams);
		checkParams.putString("check_exists", "1");
		int retryCount = Settings.getInt("Core.maxSyncRetryCount");
		RESTObject result = null;
		RESTObject connectivity = null;
		do {
			result = App.getREST().postData(url, checkParams);
			if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
				break;
			}
			// Not-found and no-connectivity are expected outcomes here and are not logged as
			// errors.
			if ((!result.isNoConnectivity()) && (!result.isNotFound())) {
				Log.e(TAG, result.getError());
				FirebaseCrashlytics.getInstance().log(result.getError());
			}
			if (result.isNoConnectivity()) {
				connectivity = result;
			}
			retryCount--;
			try {
				Thread.sleep(500L);
			} catch (Exception localException) {
			}
		} while (retryCount > 0);
		// A no-connectivity result from any attempt wins over a later failure. For example,
		// attempts giving no-connectivity then a server error return the first one, so sync stops
		// instead of deleting the entry.
		if ((connectivity != null) && (result.getResult() != RESTClient.RESTResult.SUCCESS)) {
			result = connectivity;
		}
		return result;
	}

	/**
	 * Sends one queued call with retries and applies its side effects. It first reshapes the
	 * parameters: a step 0 form for an unstepped deferred call, or media_from_id in place of a
	 * file that was already uploaded. During each attempt it shows upload progress. After success
	 * it updates local flags and URLs for a reflection, or the status for a chat message. It
	 * returns the no-connectivity result when one occurred and nothing succeeded.
	 */
	private RESTObject postData(String url, Bundle params) {
		boolean useSentFile = false;
		String origReflectionFile = "";
		// The queued bundle itself is not modified; changes made here affect only what is sent.
		Bundle paramsToPost = new Bundle(params);
		// An unstepped deferred entry is the first phase: it is sent as step 0 with every file
		// parameter removed.
		if (isDeferred(url) && !paramsToPost.containsKey("step")) {
			removeFileParams(paramsToPost);
			paramsToPost.putString("step", "0");
		}
		// If a file with the same name and media type was uploaded earlier in this process, the
		// server is pointed at that reflection through media_from_id instead of receiving the file
		// again.
		if (isDeferred(url) && paramsToPost.containsKey("step") && (Integer.parseInt(paramsToPost.getString("step")) != 0) && paramsToPost.containsKey("reflection_file") && paramsToPost.containsKey("data_file_name")) {
			String sentId = (String) mSentFiles.get(makeSentFilesKey(paramsToPost));
			if (!TextUtils.isEmpty(sentId)) {
				useSentFile = true;
				origReflectionFile = paramsToPost.getString("reflection_file");
				removeFileParams(paramsToPost);
				paramsToPost.putString("media_from_id", sentId);
			}
		}
		// Non-null only for a step 1 upload that carries a file and a reflection id, so only those
		// show progress.
		final String reflectionId = (isDeferred(url) && paramsToPost.containsKey("step") && (Integer.parseInt(paramsToPost.getString("step")) != 0) && paramsToPost.containsKey("reflection_file") && paramsToPost.containsKey("Reflection[id]")) ? paramsToPost.getString("Reflection[id]") : null;
		RESTObject result = null;
		RESTObject connectivity = null;
		boolean completed = false;
		int maxRetryCount = Settings.getInt("Core.maxSyncRetryCount");
		int retryCount = maxRetryCount;
		do {
			// Progress state 2 is shown only while the request is in flight and removed right
			// after, whatever the outcome.
			if (!TextUtils.isEmpty(reflectionId)) {
				Utils.runOnUIThread(new Runnable() {
					public void run() {
						ProgressManager.put(reflectionId, 2);
					}
				});
			}
			result = App.getREST().postData(url, paramsToPost);
			if (!TextUtils.isEmpty(reflectionId)) {
				Utils.runOnUIThread(new Runnable() {
					public void run() {
						ProgressManager.remove(reflectionId);
					}
				});
			}
			if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
				completed = true;
				break;
			}
			if ((!result.isNoConnectivity()) && (!result.isNotFound())) {
				Log.e(TAG, result.getError());
				FirebaseCrashlytics.getInstance().log(result.getError());
			}
			if (result.isNoConnectivity()) {
				connectivity = result;
			}
			// A fatal error ends the retries at once, keeping the remaining budget above zero.
			if (result.isFatalError()) {
				break;
			}
			if (useSentFile && result.isNotFound()) {
				// the previously sent file is gone on the server, upload the file itself
				paramsToPost.putString("reflection_file", origReflectionFile);
				paramsToPost.remove("media_from_id");
				origReflectionFile = "";
				useSentFile = false;
				// Restores the full budget for the retry with the real file. For example, with
				// Core.maxSyncRetryCount 3, a not-found on the first media_from_id attempt leads
				// to up to 3 more attempts with the file attached.
				retryCount = maxRetryCount;
			} else {
				retryCount--;
			}
			// The 500 ms pause also runs after the final failed attempt, before the loop ends.
			try {
				Thread.sleep(500L);
			} catch (Exception localException) {
			}
		} while (retryCount > 0);
		if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
			int i = -1;
			// The function name is mapped to a small index, and the switch below acts on it.
			switch (url) {
				case "ray-reflect":
					i = 0;
					break;
				case "chat-message-send":
					i = 1;
					break;
			}
			switch (i) {
				case 0:
					// After a step 1 reflection upload, the local rows lose their is_local mark
					// and get the server URLs. The reflection id is remembered under the file key,
					// so a later entry with the same file and media type can reuse it.
					if (paramsToPost.containsKey("step") && (Integer.parseInt(paramsToPost.getString("step")) != 0)) {
						resetReflectionLocalFlag(paramsToPost);
						setReflectionUrls(paramsToPost, result);
						if (paramsToPost.containsKey("data_file_name") && paramsToPost.containsKey("Reflection[id]")) {
							mSentFiles.put(makeSentFilesKey(paramsToPost), paramsToPost.getString("Reflection[id]"));
						}
					}
					// A reflection sent to the current user changes that user's data, so the user
					// is refreshed on the UI thread.
					if ((paramsToPost.containsKey("to_user_id") && (Integer.parseInt(paramsToPost.getString("to_user_id")) == Utils.getUser().id))) {
						Utils.runOnUIThread(new Runnable() {
							public void run() {
								User.refresh();
							}
						});
					}
					break;
				case 1:
					// A temporary ChatItem carrying only the id is enough to update the stored
					// status from the response's "status".
					ChatItem chat = new ChatItem();
					chat.id = paramsToPost.getString("ChatItem[id]");
					chat.updateStatus(result.getString("status"));
					break;
			}
		} else {
			// A chat message is marked ERROR_GENERAL only when the failure was not about
			// connectivity and either the retries ran out or the error was fatal.
			if ((!result.isNoConnectivity()) && ((retryCount == 0) || (result.isFatalError()))) {
				if (url.equals("chat-message-send")) {
					ChatItem chat = new ChatItem();
					chat.id = paramsToPost.getString("ChatItem[id]");
					chat.updateStatus("ERROR_GENERAL");
				}
			}
		}
		// The no-connectivity result is preferred whenever one occurred and no attempt succeeded;
		// sync relies on this to stop and keep the entry.
		return (connectivity != null) && (!completed) ? connectivity : result;
	}

	/**
	 * Key for mSentFiles, e.g. data_file_name "a.jpg" with media_type "0" gives "a.jpg,0"; a
	 * missing value appears as "null".
	 */
	private String makeSentFilesKey(Bundle params) {
		return params.getString("data_file_name") + "," + params.getString("media_type");
	}

	/**
	 * The keys are copied first because removing from the bundle while iterating its live key set
	 * is not allowed. The REST client decides which keys count as files.
	 */
	public void removeFileParams(Bundle params) {
		Object keys = new ArrayList(params.keySet());
		for (String key : (ArrayList<String>) keys) {
			if (App.getREST().isFile(key)) {
				params.remove(key);
			}
		}
	}

	/**
	 * Only "ray-reflect" is listed, so only it is split into step 0 and step 1.
	 */
	public boolean isDeferred(String url) {
		return mDeferredFunctions.contains(url);
	}

	/**
	 * Answers a call from local tables when there is no connection. For chat sends, chat status
	 * calls and "ray-reflect", nothing is read: the call reports success, is queued for sync, and
	 * SyncService is started. Functions not listed leave the result unchanged.
	 */
	private void get(RESTObject result, String func, Bundle params) {
		switch (func) {
			case "ray-query":
				getRayQuery(result, params);
				break;
			case "ray-get":
				getRayGet(result, params);
				break;
			case "reflection-get-media":
			case "reflection-get":
				getReflectionGet(result, params);
				break;
			case "ray-news":
				getRayNews(result, params);
				break;
			case "ray-gallery":
				getRayGallery(result, params);
				break;
			case "ray-list":
				getRayList(result, params);
				break;
			case "chat-message-send":
			case "chat-message-status":
			case "ray-reflect":
				setResultSuccess(result);
				// addToSync runs before deferStep because deferStep adds step 1 to the same
				// bundle. The first queued row is therefore the unstepped entry, and the step 1
				// copy gets the later id.
				addToSync(func, params);
				deferStep(func, params);
				SyncService.start();
				break;
			case "voice-note-list":
				getVoiceNoteList(result, params);
				break;
			case "user-info":
				getUserInfo(result, params);
				break;
			case "notification-list":
				getNotificationList(result, params);
				break;
		}
	}

	/**
	 * Fresh local snapshot for merge to compare against the server result.
	 */
	private RESTObject get(String func, Bundle params) {
		RESTObject result = new RESTObject();
		get(result, func, params);
		return result;
	}

	/**
	 * Stores an online result in the local tables for the given function. A not-found result
	 * stores nothing and queues no deferred step.
	 */
	private void set(RESTObject result, String func, Bundle params) {
		if (result.isNotFound()) {
			return;
		}
		switch (func) {
			case "ray-query":
				setRayQuery(result);
				break;
			case "ray-get":
				setRayGet(result);
				break;
			case "reflection-get-media":
			case "reflection-get":
				setReflectionGet(result, params);
				break;
			case "ray-news":
				setRayNews(result, params);
				break;
			case "ray-gallery":
				setRayGallery(result, params);
				break;
			case "ray-list":
				setRayList(result, params);
				break;
			case "chat-info-list":
				setChatInfoList(result);
				break;
			case "user-list":
				setUserList(result, params);
				break;
			case "user-info":
				setUserInfo(result);
				break;
			case "voice-note-list":
				setVoiceNoteList(result, params);
				break;
			case "voice-note-delete":
				setVoiceNoteDelete(params);
				break;
			case "ray-delete":
				setRayDelete(params);
				break;
			case "reflection-attach-voice-note":
				setReflectionAttachVoiceNote(params);
				break;
			case "reflection-edit":
				setReflectionEdit(params);
				break;
			case "ray-edit":
				setRayEdit(params);
				break;
			case "reflection-delete":
				setReflectionDelete(params);
				break;
			case "notification-list":
				setNotificationList(result, params);
				break;
		}
		// After the table writes, a deferred function that was sent online queues its step 1 copy
		// here; for other functions it does nothing.
		deferStep(func, params);
	}

	/**
	 * Combines server data with local state before set stores it. For list functions the non-local
	 * cached rows in scope are deleted, and the local rows still present are added to the server
	 * list where missing, then the list is resorted. For single-item functions a not-found answer
	 * is replaced by the local copy when one exists. Otherwise fields that only the device knows,
	 * such as the original file paths, are carried over.
	 */
	private void merge(RESTObject result, String func, Bundle params) {
		switch (func) {
			case "ray-query":
				cleanupRayQuery(params);
				// The cleanup runs first, so the local read returns only rows created on the
				// device in this area and time frame; those are then added to the server list.
				mergeAll(get(func, params), result, "list", new String[]{"ray_id", "reflection_id"}, "created_at desc, ray_id desc, reflection_id desc");
				break;
			case "ray-get":
				// A ray the server does not know yet, such as one still in sync_queue, is answered
				// from the local copy if it has an id.
				if (result.isNotFound()) {
					RESTObject localResult = get(func, params);
					if (localResult.has("id")) {
						copy(localResult, result);
					}
				} else {
					cleanupRayGet(params);
					// Local reflection links missing from the server's reflections_list are added
					// by reflection_id and reordered by sort_order descending.
					mergeAll(get(func, params), result, "reflections_list", new String[]{"reflection_id"}, "sort_order desc");
				}
				break;
			case "reflection-get-media":
			case "reflection-get":
				// An extended result holds separate "ray" and "reflection" objects, each merged
				// the same way as in the plain calls.
				if ((params.containsKey("extended") && (Integer.parseInt(params.getString("extended")) == 1))) {
					if (result.isNotFound()) {
						RESTObject localResult = get(func, params);
						if (localResult.has("reflection")) {
							copy(localResult, result);
						}
					} else {
						// Unlike the plain ray-get branch, the local copy here is read before
						// cleanupRayGet runs.
						RESTObject localResult = get(func, params);
						RESTObject localRay = new RESTObject(localResult.optJSONObject("ray"));
						RESTObject ray = new RESTObject(result.optJSONObject("ray"));
						Bundle p = new Bundle();
						p.putString("id", ray.getString("id"));
						cleanupRayGet(p);
						mergeAll(localRay, ray, "reflections_list", new String[]{"reflection_id"}, "sort_order desc");
						RESTObject localReflection = new RESTObject(localResult.optJSONObject("reflection"));
						RESTObject reflection = new RESTObject(result.optJSONObject("reflection"));
						// The local original file paths are written into the server reflection for
						// each key the local row has.
						mergeOne(localReflection, reflection, new String[]{"reflection_original", "voice_note_data_original"});
						String localVoiceNoteId = localReflection.getString("voice_note_id");
						// A voice note attached locally and not yet uploaded (is_local 1) replaces
						// a different server voice note, so the attachment stays visible until
						// sync completes.
						if (!TextUtils.isEmpty(localVoiceNoteId) && !TextUtils.equals(localVoiceNoteId, reflection.getString("voice_note_id")) && (isVoiceNoteLocal(localVoiceNoteId))) {
							reflection.put("voice_note_id", localVoiceNoteId);
							reflection.put("voice_note_data", localReflection.getString("voice_note_data"));
						}
						// The merged wrappers are put back under the same keys so result carries
						// the changed copies.
						result.put("ray", ray);
						result.put("reflection", reflection);
					}
				} else if (result.isNotFound()) {
					RESTObject localResult = get(func, params);
					if (localResult.has("id")) {
						copy(localResult, result);
					}
				} else {
					RESTObject localResult = get(func, params);
					mergeOne(localResult, result, new String[]{"reflection_original", "voice_note_data_original"});
					String localVoiceNoteId = localResult.getString("voice_note_id");
					if (!TextUtils.isEmpty(localVoiceNoteId) && !TextUtils.equals(localVoiceNoteId, result.getString("voice_note_id")) && (isVoiceNoteLocal(localVoiceNoteId))) {
						result.put("voice_note_id", localVoiceNoteId);
						result.put("voice_note_data", localResult.getString("voice_note_data"));
					}
				}
				break;
			case "ray-news": {
				// Type 5 adds local reflections missing from the server list, skipping local rows
				// marked as not local, and copies over their original paths. Type 6 is handled by
				// mergeRayNews, and other types only get their original paths filled.
				int type = Integer.parseInt(params.getString("type"));
				if (type == 5) {
					mergeAll(get(func, params), result, "list", new String[]{"id"}, "sort_order desc, id desc", true, new String[]{"reflection_original", "voice_note_data_original"});
				} else if (type == 6) {
					mergeRayNews(result, params);
				}
				initRayNewsReflectionOriginal(result, params);
				break;
			}
			case "ray-gallery": {
				// cleanupRayGallery deletes only on page 0, so later pages merge against the rows
				// already cached.
				cleanupRayGallery(params);
				RESTObject localResult = get(func, params);
				int type = Integer.parseInt(params.getString("type"));
				// Type -1 reads ray_gallery ordered by creation time. Any other type reads
				// ray_gallery_ex ordered by sort_order in the requested direction.
				mergeAll(localResult, result, "list", new String[]{"ray_id", "reflection_id"}, type == -1 ? "created_at desc, ray_id desc, reflection_id desc" : "sort_order " + getOrder(Integer.parseInt(params.getString("ascending")) != 0));
				if (type != -1) {
					// For a specific type, the ray's own local reflection links are also merged
					// in, so new uploads appear even before they reach ray_gallery_ex.
					mergeAll(getLocalRayGallery(params), result, "list", new String[]{"ray_id", "reflection_id"}, "sort_order " + getOrder(Integer.parseInt(params.getString("ascending")) != 0));
				}
				// Runs after all merges, so placeholder rows are judged against the full combined
				// list.
				correctRayGallery(result);
				break;
			}
			case "voice-note-list":
				mergeAll(get(func, params), result, "list", new String[]{"id"}, "created_at desc", true, new String[]{"data_original"});
				break;
		}
	}

	/**
	 * Runs before a call is sent. For "ray-reflect" it writes the preview and local rows so the
	 * item shows up at once. For shares and chat sends it queues the call instead when allowPost
	 * refuses it, returning false only then. An exception sets an ERROR result but still returns
	 * true.
	 */
	public boolean prepare(RESTObject result, String func, Bundle params) {
		try {
			setResultSuccess(result);
			int i = -1;
			switch (func) {
				case "reflection-share":
					i = 1;
					break;
				case "ray-share":
					i = 2;
					break;
				case "ray-reflect":
					i = 0;
					break;
				case "chat-message-send":
					i = 3;
					break;
			}
			switch (i) {
				case 0:
					// The preview is made before the rows are written; if it throws, create is
					// skipped and the result becomes an error.
					createRayReflectGeneratePreview(params);
					create(func, params);
					break;
				case 1:
				case 2:
				case 3:
					if (!allowPost(func, params)) {
						addToSync(func, params);
						SyncService.start();
						return false;
					}
					break;
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
			setResultError(result, e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return true;
	}

	/**
	 * Wraps the local inserts in one transaction, so an exception rolls back every ray,
	 * reflection, gallery and map row written for the call.
	 */
	private void create(String func, Bundle params) {
		SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
		db.beginTransaction();
		try {
			int i = -1;
			switch (func) {
				case "ray-reflect":
					i = 0;
					break;
			}
			switch (i) {
				case 0:
					createRayReflect(db, params);
				default:
					break;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The parameters are stored as a JSON string. sync reads rows ordered by id, and the order of
	 * insertion here decides the order of sending.
	 */
	private void addToSync(String func, Bundle params) {
		ContentValues values = new ContentValues();
		values.put("function_name", func);
		values.put("params", BundleToJSON(params));
		App.getDbHelper().getWritableDatabase().insert("sync_queue", null, values);
	}

	/**
	 * Queues the second phase of a deferred call by adding step "1" to the caller's bundle, which
	 * stays changed afterwards. A "ray-reflect" with media type 4 gets no second phase.
	 */
	private void deferStep(String func, Bundle params) {
		if (isDeferred(func)) {
			boolean needNextStep = true;
			if (TextUtils.equals(func, "ray-reflect")) {
				int mediaType = Integer.parseInt(params.getString("media_type"));
				needNextStep = mediaType != 4;
			}
			if (needNextStep) {
				params.putString("step", "1");
				addToSync(func, params);
			}
		}
	}

	/**
	 * Prepares the media of a step 1 "ray-reflect" entry just before upload and changes params in
	 * place for postData. It returns false to skip the post, after which sync deletes the entry.
	 * When the local record or the source file is gone, every local trace is removed with
	 * removeReflection first. Image, video and external audio are converted to the reflection's
	 * local file. Published files and local audio are sent as they are. Image or video previews
	 * must already exist.
	 */
	private boolean prePostDeferred(String func, Bundle params) {
		if (!func.equals("ray-reflect")) {
			return true;
		}
		String originalReflectionFile = params.getString("reflection_file");
		// data_file_name keeps the original path because reflection_file is replaced at the end,
		// and mSentFiles is keyed by the original.
		params.putString("data_file_name", originalReflectionFile);

		int mediaType = Integer.parseInt(params.getString("media_type"));
		// A voice note attached to existing reflections has no reflection row of its own, so its
		// voice_note row is checked instead.
		if ((mediaType == 2) && params.containsKey("reflection_ids")) {
			if (!existsVoiceNote(params)) {
				return false;
			}
		} else if (!existsReflection(params)) {
			return false;
		}

		if (!UriUtils.uriExists(originalReflectionFile)) {
			removeReflection(params);
			return false;
		}

		String reflectionId = params.getString("Reflection[id]");
		String reflectionFile = Reflection.getLocalFileName(reflectionId, mediaType);
		switch (mediaType) {
			case 0:
				try {
					MediaUtils.resizeImage(originalReflectionFile, reflectionFile, false, Settings.getInt("Media.photoSize"));
				} catch (Exception e) {
					Log.e(TAG, e.toString(), e);
					FirebaseCrashlytics.getInstance().recordException(e);
					return false;
				}
				break;
			case 1: {
				// Progress state 3 is shown while the video is converted.
				Utils.runOnUIThread(new Runnable() {
					public void run() {
						ProgressManager.put(reflectionId, 3);
					}
				});

				try {
					MediaUtils.resizeVideo(reflectionId, originalReflectionFile, reflectionFile, Settings.getInt("Media.videoSize"));
				} catch (Exception e) {
					Log.e(TAG, e.toString(), e);
					FirebaseCrashlytics.getInstance().recordException(e);
					return false;
				}

				Utils.runOnUIThread(new Runnable() {
					public void run() {
						ProgressManager.remove(reflectionId);
					}
				});

				String reflectionPreviewFile = Reflection.getLocalPreviewFileName(params.getString("Reflection[id]"));
				// A video upload needs its preview, which prepare made earlier; without it the
				// reflection is removed locally.
				if (!Utils.fileExists(reflectionPreviewFile)) {
					removeReflection(params);
					return false;
				}

				params.putString("reflection_preview_file", reflectionPreviewFile);
				break;
			}
			case 2:
				// Only audio that Utils.isAudioExternal reports as external is resampled;
				// otherwise the original file is uploaded unchanged.
				boolean needResample = Utils.isAudioExternal(originalReflectionFile);
				if (needResample) {
					Utils.runOnUIThread(new Runnable() {
						public void run() {
							ProgressManager.put(reflectionId, 3);
						}
					});
					try {
						MediaUtils.resampleAudio(reflectionId, originalReflectionFile, reflectionFile);
					} catch (Exception e) {
						Log.e(TAG, e.toString(), e);
						FirebaseCrashlytics.getInstance().recordException(e);
						return false;
					}
					Utils.runOnUIThread(new Runnable() {
						public void run() {
							ProgressManager.remove(reflectionId);
						}
					});
				} else {
					reflectionFile = originalReflectionFile;
				}
				break;
			case 3:
				// For a published file the real media type comes from the file; only images and
				// videos need the preview.
				int fileMediaType = UriUtils.getMediaType(originalReflectionFile);
				if ((fileMediaType == 0) || (fileMediaType == 1)) {
					String reflectionPreviewFile = Reflection.getLocalPreviewFileName(params.getString("Reflection[id]"));
					if (!Utils.fileExists(reflectionPreviewFile)) {
						removeReflection(params);
						return false;
					}
					params.putString("reflection_preview_file", reflectionPreviewFile);
				}
				reflectionFile = originalReflectionFile;
				break;
			default:
				break;
		}
		// A final check for all media types, including types with no conversion: the file to
		// upload must exist.
		if (!UriUtils.uriExists(reflectionFile)) {
			removeReflection(params);
			return false;
		}
		params.putString("reflection_file", reflectionFile);

		return true;
	}

	/**
	 * Answers a map query for a viewport from ray_query and user_query. For example, southwest
	 * longitude 170 and northeast -170 cross the antimeridian and become "lng between 170 and 180
	 * or between -180 and -170". Privacy '5' or '0' includes local rows; other values show only
	 * rows not marked local. A non-zero time_frame keeps rows newer than now minus hours times
	 * 3600, e.g. 24 gives the last 86400 seconds.
	 */
	private void getRayQuery(RESTObject result, Bundle params) {
		SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
		Double southwestLat = Double.parseDouble(params.getString("southwest_lat"));
		Double southwestLng = Double.parseDouble(params.getString("southwest_lng"));
		Double northeastLat = Double.parseDouble(params.getString("northeast_lat"));
		Double northeastLng = Double.parseDouble(params.getString("northeast_lng"));
		String userIds = params.getString("user_ids");
		// With no user_ids, privacy 6 matches nothing ("1 = 0"). Otherwise every id is parsed as a
		// number before being joined into the SQL text.
		String userQuery = TextUtils.isEmpty(userIds) ? "1 = 0" : "user_id in (" + joinNumericIds(userIds) + ")";
		String where = "lat between ? and ? and " + ((southwestLng <= northeastLng) ? "lng between ? and ?" : "((lng between ? and 180) or (lng between -180 and ?))") + " and (? = '5' or ? = '0' or ifnull(is_local, 0) = 0) and (? = '0' or created_at > ?)";
		setResultSuccess(result);
		JSONArray list = cursorAllToJSON(db.query(false, "ray_query", null, where + " and type in (0, 1)", new String[]{Double.toString(southwestLat.doubleValue()), Double.toString(northeastLat.doubleValue()), Double.toString(southwestLng.doubleValue()), Double.toString(northeastLng.doubleValue()), params.getString("privacy"), params.getString("privacy"), params.getString("time_frame"), Integer.toString(Utils.getCreatedAt() - (Integer.parseInt(params.getString("time_frame")) * 60 * 60))}, null, null, "created_at desc, ray_id desc, reflection_id desc", Integer.toString(Settings.getInt("MainScreen.maxVisibleRays"))));
		LatLng c1 = new LatLng(southwestLat, southwestLng);
		LatLng c2 = new LatLng(northeastLat, northeastLng);
		// Business rows (type 2) are added only when the viewport area does not exceed
		// MainScreen.businessMaxArea.
		if (Utils.calculateArea(c1, c2) <= Settings.getDouble("MainScreen.businessMaxArea")) {
			JSONArray bsList = cursorAllToJSON(db.query(false, "ray_query", null, where + " and type = 2", new String[]{Double.toString(southwestLat.doubleValue()), Double.toString(northeastLat.doubleValue()), Double.toString(southwestLng.doubleValue()), Double.toString(northeastLng.doubleValue()), params.getString("privacy"), params.getString("privacy"), params.getString("time_frame"), Integer.toString(Utils.getCreatedAt() - (Integer.parseInt(params.getString("time_frame")) * 60 * 60))}, null, null, "created_at desc, ray_id desc, reflection_id desc", Integer.toString(Settings.getInt("MainScreen.maxVisibleBusinessSpotlights"))));
			// Business rows not already in the list are appended and everything is resorted. Each
			// query has its own limit, so the combined list can exceed MainScreen.maxVisibleRays.
			list = mergeAll(bsList, list, new String[]{"ray_id", "reflection_id"}, "created_at desc, ray_id desc, reflection_id desc", false, null);
		}
		result.put("list", list);
		// Users are filtered by the privacy code and ordered family first, then friends, then
		// close, then the rest, with user_id and device_id breaking ties.
		result.put("user_list", cursorAllToJSON(db.query(false, "user_query", null, "lat between ? and ? and " + ((southwestLng <= northeastLng) ? "lng between ? and ?" : "((lng between ? and 180) or (lng between -180 and ?))") + " and (? = '5' or   (? = '1' and is_family = 1) or   (? = '2' and is_friend = 1) or   (? = '3' and is_friend = 0) or   (? = '4' and is_close = 1) or   (? = '6' and is_friend = 1 and " + userQuery + "))", new String[]{Double.toString(southwestLat.doubleValue()), Double.toString(northeastLat.doubleValue()), Double.toString(southwestLng.doubleValue()), Double.toString(northeastLng.doubleValue()), params.getString("privacy"), params.getString("privacy"), params.getString("privacy"), params.getString("privacy"), params.getString("privacy"), params.getString("privacy")}, null, null, "case when is_family = 1 then 0" + " when is_friend = 1 then 1" + " when is_close = 1 then 2" + " else 3 end, user_id, device_id", Integer.toString(Settings.getInt("MainScreen.maxVisibleUsers")))));
	}

	/**
	 * Normalizes a comma list of numbers, e.g. " 12, 007" becomes "12,7"; any item that is not a
	 * number throws NumberFormatException.
	 */
	private String joinNumericIds(String value) {
		String[] items = TextUtils.split(value.trim(), ",");
		for (int i = 0; i < items.length; i++) {
			items[i] = Long.toString(Long.parseLong(items[i].trim()));
		}
		return TextUtils.join(",", items);
	}

	/**
	 * Deletes the cached server rows in the viewport and time frame before merge reads what is
	 * left. Local rows stay. user_query rows in the box are deleted regardless of time.
	 */
	private void cleanupRayQuery(Bundle params) {
		SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
		Double southwestLat = Double.parseDouble(params.getString("southwest_lat"));
		Double southwestLng = Double.parseDouble(params.getString("southwest_lng"));
		Double northeastLat = Double.parseDouble(params.getString("northeast_lat"));
		Double northeastLng = Double.parseDouble(params.getString("northeast_lng"));
		String queryWhere = "lat between ? and ? and " + ((southwestLng <= northeastLng) ? "lng between ? and ?" : "((lng between ? and 180) or (lng between -180 and ?))") + " and (? = '0' or created_at > ?)";
		db.delete("ray_query", queryWhere + " and ifnull(is_local, 0) = 0", new String[]{Double.toString(southwestLat.doubleValue()), Double.toString(northeastLat.doubleValue()), Double.toString(southwestLng.doubleValue()), Double.toString(northeastLng.doubleValue()), params.getString("time_frame"), Integer.toString(Utils.getCreatedAt() - (Integer.parseInt(params.getString("time_frame")) * 60 * 60))});
		db.delete("user_query", "lat between ? and ? and " + ((southwestLng <= northeastLng) ? "lng between ? and ?" : "((lng between ? and 180) or (lng between -180 and ?))"), new String[]{Double.toString(southwestLat.doubleValue()), Double.toString(northeastLat.doubleValue()), Double.toString(southwestLng.doubleValue()), Double.toString(northeastLng.doubleValue())});
	}

	/**
	 * Rows replace existing ones on key conflicts; keys that are not columns are dropped by
	 * putOne.
	 */
	private void setRayQuery(RESTObject result) {
		SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
		putAll(db, "ray_query", result.getJSONArray("list"));
		putAll(db, "user_query", result.getJSONArray("user_list"));
	}

	/**
	 * Builds the gallery filter from the comma lists "ids" (rays) and "reflection_ids", each value
	 * escaped with sqlEscapeString. For example, ids "a,b" gives "(ray_id in ('a','b'))", and both
	 * lists are joined with "or". With neither list the filter matches nothing. Callers must pass
	 * four arguments in this order: privacy twice, time_frame, and the cutoff time.
	 */
	private String buildRayGalleryWhere(Bundle params) {
		String idsValue = params.getString("ids");
		String where = "";
		String[] rayIds = TextUtils.split(idsValue != null ? idsValue.trim() : "", ",");
		for (int i = 0; i < rayIds.length; i++) {
			rayIds[i] = DatabaseUtils.sqlEscapeString(rayIds[i]);
		}
		String reflectionIdsValue = params.getString("reflection_ids");
		String[] reflectionIds = TextUtils.split(reflectionIdsValue != null ? reflectionIdsValue.trim() : "", ",");
		for (int i = 0; i < reflectionIds.length; i++) {
			reflectionIds[i] = DatabaseUtils.sqlEscapeString(reflectionIds[i]);
		}
		if (rayIds.length != 0) {
			where = "ray_id in (" + TextUtils.join(",", rayIds) + ")";
		}
		if (reflectionIds.length != 0) {
			if (!TextUtils.isEmpty(where)) {
				where = where + " or ";
			}
			where = where + "reflection_id in (" + TextUtils.join(",", reflectionIds) + ")";
		}
		if (TextUtils.isEmpty(where)) {
			where = "1 = 0";
		} else {
			where = "(" + where + ")";
		}
		int type = Integer.parseInt(params.getString("type"));
		if (type != -1) {
			where = where + " and type = " + Integer.toString(type);
		}
		return where + " and (? = '5' or ? = '0' or ifnull(is_local, 0) = 0) and (? = '0' or created_at > ?)";
	}

	/**
	 * Reads one page of the gallery, e.g. page 2 with a page size of 20 gives "limit 40, 20": skip
	 * 40 rows, take 20.
	 */
	private void getRayGallery(RESTObject result, Bundle params) {
		int type = Integer.parseInt(params.getString("type"));
		int page = Integer.parseInt(params.getString("page"));
		setResultSuccess(result);
		int limit = Settings.getInt("Pagination.listPageSize");
		JSONArray list = cursorAllToJSON(App.getDbHelper().getReadableDatabase().query(false, type == -1 ? "ray_gallery" : "ray_gallery_ex", null, buildRayGalleryWhere(params), new String[]{params.getString("privacy"), params.getString("privacy"), params.getString("time_frame"), Integer.toString(Utils.getCreatedAt() - (Integer.parseInt(params.getString("time_frame")) * 60 * 60))}, null, null, type == -1 ? "created_at desc, ray_id desc, reflection_id desc" : "sort_order " + getOrder(Integer.parseInt(params.getString("ascending")) != 0), Integer.toString(page * limit) + ", " + Integer.toString(limit)));
		initMediaTypeIfNeededForList(list);
		result.put("list", list);
	}

	/**
	 * Only the first page clears cached server rows, so loading later pages appends instead of
	 * wiping what page 0 stored.
	 */
	private void cleanupRayGallery(Bundle params) {
		int type = Integer.parseInt(params.getString("type"));
		int page = Integer.parseInt(params.getString("page"));
		if (page != 0) {
			return;
		}
		App.getDbHelper().getWritableDatabase().delete(type == -1 ? "ray_gallery" : "ray_gallery_ex", buildRayGalleryWhere(params) + " and ifnull(is_local, 0) = 0", new String[]{params.getString("privacy"), params.getString("privacy"), params.getString("time_frame"), Integer.toString(Utils.getCreatedAt() - (Integer.parseInt(params.getString("time_frame")) * 60 * 60))});
	}

	/**
	 * Rows of the extended table are stamped with the requested type, which the reads filter on.
	 */
	private void setRayGallery(RESTObject result, Bundle params) {
		int type = Integer.parseInt(params.getString("type"));
		if (type == -1) {
			putAll(App.getDbHelper().getWritableDatabase(), "ray_gallery", result.getJSONArray("list"));
		} else {
			ContentValues values = new ContentValues();
			values.put("type", Integer.valueOf(type));
			putAll(App.getDbHelper().getWritableDatabase(), "ray_gallery_ex", result.getJSONArray("list"), values);
		}
	}

	/**
	 * Lists the device-created reflections of the ray given in "ids", paged like getRayGallery.
	 * The displayed reflection falls back to the original file path when no server URL is stored
	 * yet.
	 */
	private RESTObject getLocalRayGallery(Bundle params) {
		RESTObject result = new RESTObject();
		int page = Integer.parseInt(params.getString("page"));
		setResultSuccess(result);
		int limit = Settings.getInt("Pagination.listPageSize");
		JSONArray list = cursorAllToJSON(App.getDbHelper().getReadableDatabase().rawQuery("select rr.ray_id, rr.reflection_id, ifnull(r.reflection, r.reflection_original) as reflection, r.created_at, rr.sort_order, r.media_type, r.style_id from " + "ray_reflection rr" + " join " + "reflection r" + " on r.id = rr.reflection_id" + " where rr.ray_id = ? " + "and rr.is_local = 1" + " order by rr.sort_order " + getOrder(Integer.parseInt(params.getString("ascending")) != 0) + " limit " + Integer.toString(page * limit) + ", " + Integer.toString(limit), new String[]{params.getString("ids")}));
		initMediaTypeIfNeededForList(list);
		result.put("list", list);
		return result;
	}

	/**
	 * Maps the list name to the p_type stored in ray_list; unknown names give -1, which callers
	 * treat as "do nothing".
	 */
	private int rayListTypeToInt(String type) {
		return "SELECT_TO_PUBLISH".equals(type) ? 0 : "RAYS_TO_REFLECT".equals(type) ? 1 : -1;
	}

	/**
	 * Builds the ray_list filter and adds the arguments to whereArgs in the order of the
	 * placeholders, starting with p_type. For types 0 and 1 the rule is: type 3 rows always, type
	 * 2 rows only when created by the current user, and type 0 rows (only inside the viewport when
	 * all four corners are given). A search adds a "like" match on the description.
	 */
	private String buildRayListWhere(int type, Bundle params, ArrayList<String> whereArgs) {
		String where = "p_type = ?";
		whereArgs.add(Integer.toString(type));
		if ((type == 0) || (type == 1)) {
			String latLngWhere = "";
			whereArgs.add(Integer.toString(Utils.getUser().id));
			if ((params.containsKey("southwest_lat")) && (params.containsKey("southwest_lng")) && (params.containsKey("northeast_lat")) && (params.containsKey("northeast_lng"))) {
				Double southwestLat = Double.parseDouble(params.getString("southwest_lat"));
				Double southwestLng = Double.parseDouble(params.getString("southwest_lng"));
				Double northeastLat = Double.parseDouble(params.getString("northeast_lat"));
				Double northeastLng = Double.parseDouble(params.getString("northeast_lng"));
				latLngWhere = "and " + "lat between ? and ? and " + ((southwestLng <= northeastLng) ? "lng between ? and ?" : "((lng between ? and 180) or (lng between -180 and ?))");
				whereArgs.add(Double.toString(southwestLat.doubleValue()));
				whereArgs.add(Double.toString(northeastLat.doubleValue()));
				whereArgs.add(Double.toString(southwestLng.doubleValue()));
				whereArgs.add(Double.toString(northeastLng.doubleValue()));
			}
			where = "p_type = ? and (type = 3 or (type = 2 and creator_id = ?) or (type == 0 " + latLngWhere + "))";
			String search = params.containsKey("search") ? params.getString("search") : null;
			if (!TextUtils.isEmpty(search)) {
				where = where + " and description like ?";
				whereArgs.add("%" + search + "%");
			}
		}
		return where;
	}

	private interface OnCursorRowListener {
		boolean onRow(Cursor paramCursor);
	}

	/**
	 * Returns null, meaning keep every row, unless lat_lng_list is given. Then a type 0 row is
	 * kept only if it is close to every point in the list, and an empty list rejects all type 0
	 * rows. Other types always pass.
	 */
	private OnCursorRowListener createRayListRowListener(Bundle params) {
		OnCursorRowListener listener = null;
		if (params.containsKey("lat_lng_list")) {
			final LatLng[] latLngList = Utils.jsonToObject(params.getString("lat_lng_list"), LatLng[].class);
			listener = new OnCursorRowListener() {
				public boolean onRow(Cursor cursor) {
					int type = cursor.getInt(cursor.getColumnIndex("type"));
					boolean result = true;
					if ((type == 0)) {
						if (latLngList.length == 0) {
							result = false;
						} else {
							for (LatLng latLng : latLngList) {
								if (!Utils.isClose(latLng, new LatLng(cursor.getDouble(cursor.getColumnIndex("lat")), cursor.getDouble(cursor.getColumnIndex("lng"))))) {
									result = false;
									break;
								}
							}
						}
					}
					return result;
				}
			};
		}
		return listener;
	}

	/**
	 * Unknown list types leave the result untouched. The row listener filters after the SQL limit,
	 * so a page may hold fewer rows than the page size.
	 */
	private void getRayList(RESTObject result, Bundle params) {
		int type = rayListTypeToInt(params.getString("type"));
		if (type == -1) {
			return;
		}
		int page = Integer.parseInt(params.getString("page"));
		ArrayList<String> whereArgs = new ArrayList<>();
		String where = buildRayListWhere(type, params, whereArgs);
		setResultSuccess(result);
		int limit = Settings.getInt("Pagination.listPageSize");
		result.put("list", cursorAllToJSON(App.getDbHelper().getReadableDatabase().query(false, "ray_list", null, where, (String[]) whereArgs.toArray(new String[whereArgs.size()]), null, null, "ifnull(reflected_at, created_at) desc", Integer.toString(page * limit) + ", " + Integer.toString(limit)), createRayListRowListener(params)));
	}

	/**
	 * On page 0, every cached row matching the same filter is deleted before the server rows are
	 * inserted with the list's p_type, so rows the server dropped disappear.
	 */
	private void setRayList(RESTObject result, Bundle params) {
		int type = rayListTypeToInt(params.getString("type"));
		if (type == -1) {
			return;
		}
		SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
		if (Integer.parseInt(params.getString("page")) == 0) {
			ArrayList<String> whereArgs = new ArrayList<>();
			String where = buildRayListWhere(type, params, whereArgs);
			JSONArray localList = cursorAllToJSON(App.getDbHelper().getReadableDatabase().query(false, "ray_list", null, where, (String[]) whereArgs.toArray(new String[whereArgs.size()]), null, null, null, null), createRayListRowListener(params));
			for (int i = 0; i < localList.length(); i++) {
				try {
					JSONObject row = localList.getJSONObject(i);
					db.delete("ray_list", "id = ? and p_type = ?", new String[]{row.getString("id"), Integer.toString(type)});
				} catch (JSONException e) {
					Log.e(TAG, e.toString(), e);
				}
			}
		}
		ContentValues values = new ContentValues();
		values.put("p_type", Integer.valueOf(type));
		putAll(db, "ray_list", result.getJSONArray("list"), values);
	}

	/**
	 * Only type 5 (the reflections of one ray) can be answered offline; each row carries the
	 * link's is_local flag and sort_order.
	 */
	private void getRayNews(RESTObject result, Bundle params) {
		int type = Integer.parseInt(params.getString("type"));
		if (type == 5) {
			setResultSuccess(result);
			JSONArray list = cursorAllToJSON(App.getDbHelper().getReadableDatabase().rawQuery("select r.*, rr.is_local, rr.sort_order from " + "ray_reflection rr" + " join " + "reflection r" + " on r.id = rr.reflection_id" + " join " + "ray r1" + " on r1.id = rr.ray_id" + " where rr.ray_id = ?" + " order by rr.sort_order desc, r.id desc " + "", new String[]{params.getString("ray_id")}));
			initMediaTypeIfNeededForList(list);
			result.put("list", list);
		}
	}

	/**
	 * Only type 5 rows are stored, in the reflection table; the link columns are dropped because
	 * they are not reflection columns.
	 */
	private void setRayNews(RESTObject result, Bundle params) {
		int type = Integer.parseInt(params.getString("type"));
		if (type == 5) {
			putAll(App.getDbHelper().getWritableDatabase(), "reflection", result.getJSONArray("list"));
		}
	}

	/**
	 * For type 6, each id in "ids" that the server list lacks is added from local data when a
	 * local ray_reflection link exists. The list is then put in the order of "ids". For example,
	 * ids "r3,r1" with only r1 from the server gives r3 (local) then r1. Items whose id is not in
	 * "ids" get index -1 and sort first.
	 */
	private void mergeRayNews(RESTObject result, Bundle params) {
		int type = Integer.parseInt(params.getString("type"));
		if (type == 6) {
			if (!result.has("list")) {
				return;
			}
			String idsValue = params.getString("ids");
			if (TextUtils.isEmpty(idsValue)) {
				return;
			}
			JSONArray list = result.optJSONArray("list");
			if (list == null) {
				return;
			}
			SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
			final ArrayList<String> ids = new ArrayList<>(Arrays.asList(TextUtils.split(idsValue.trim(), ",")));
			for (String id : ids) {
				try {
					boolean found = false;
					for (int i = 0; i < list.length(); i++) {
						if (TextUtils.equals(list.getJSONObject(i).getJSONObject("reflection").getString("id"), id)) {
							found = true;
							break;
						}
					}
					if (found) {
						continue;
					}
					// Only reflections linked locally (is_local 1) are added; others are assumed
					// to come from the server.
					String rayId = stringForQuery(db, "select ray_id from ray_reflection where reflection_id = ? and is_local = 1 limit 1", new String[]{id});
					if (TextUtils.isEmpty(rayId)) {
						continue;
					}
					RESTObject rayData = new RESTObject();
					cursorOneToJSON(db.query("ray", null, "id = ?", new String[]{rayId}, null, null, null), rayData);
					RESTObject reflectionData = new RESTObject();
					cursorOneToJSON(db.query("reflection", null, "id = ?", new String[]{id}, null, null, null), reflectionData);
					if ((rayData.isNotFound()) || (reflectionData.isNotFound())) {
						continue;
					}
					RESTObject jsonObj = new RESTObject();
					jsonObj.put("ray", rayData);
					jsonObj.put("reflection", reflectionData);
					putReflectionIndex(jsonObj, id, rayData);
					list.put(jsonObj);
				} catch (JSONException e) {
					Log.e(TAG, e.toString(), e);
				}
			}
			List<JSONObject> realList = new ArrayList<>();
			for (int i = 0; i < list.length(); i++) {
				try {
					realList.add(list.getJSONObject(i));
				} catch (JSONException e) {
					Log.e(TAG, e.toString(), e);
				}
			}
			// Collections.sort is stable, so items with the same index keep their previous order.
			Collections.sort(realList, new Comparator<JSONObject>() {
				public int compare(JSONObject o1, JSONObject o2) {
					int compare;
					try {
						compare = ids.indexOf(o1.getJSONObject("reflection").getString("id")) - ids.indexOf(o2.getJSONObject("reflection").getString("id"));
					} catch (JSONException e) {
						Log.e(TAG, e.toString(), e);
						compare = 0;
					}
					return compare;
				}
			});
			JSONArray sortedList = new JSONArray();
			for (JSONObject item : realList) {
				sortedList.put(item);
			}
			result.put("list", sortedList);
		}
	}

	/**
	 * For list types other than 5, reflections created by the current user get reflection_original
	 * and voice_note_data_original from the local table when the server row has none. out_type 0
	 * rows nest the reflection under "reflection". out_type 2 rows are flat, and any other
	 * out_type is left as is.
	 */
	private void initRayNewsReflectionOriginal(RESTObject result, Bundle params) {
		int type = Integer.parseInt(params.getString("type"));
		if (type == 5) {
			return;
		}
		int outType = Integer.parseInt(params.getString("out_type"));
		int i = 0;
		if (outType == 0) {
			if (!result.has("list")) {
				return;
			}
			JSONArray list = result.optJSONArray("list");
			if (list == null) {
				return;
			}
			for (i = 0; i < list.length(); i++) {
				try {
					JSONObject reflection = list.getJSONObject(i).getJSONObject("reflection");
					int creatorId = reflection.getInt("creator_id");
					if ((creatorId == Utils.getUser().id) && (TextUtils.isEmpty(reflection.optString("reflection_original")))) {
						String reflectionOriginal = getReflectionOriginal(reflection.getString("id"));
						if (!TextUtils.isEmpty(reflectionOriginal)) {
							reflection.put("reflection_original", reflectionOriginal);
						}
					}
					if ((creatorId == Utils.getUser().id) && (TextUtils.isEmpty(reflection.optString("voice_note_data_original")))) {
						String voiceNoteDataOriginal = getVoiceNoteDataOriginal(reflection.getString("id"));
						if (!TextUtils.isEmpty(voiceNoteDataOriginal)) {
							reflection.put("voice_note_data_original", voiceNoteDataOriginal);
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString(), e);
				}
			}
		} else if (outType == 2) {
			if (!result.has("list")) {
				return;
			}
			JSONArray localList = result.optJSONArray("list");
			if (localList == null) {
				return;
			}
			for (i = 0; i < localList.length(); i++) {
				try {
					JSONObject row = localList.getJSONObject(i);
					int creatorId = row.getInt("creator_id");
					if ((creatorId == Utils.getUser().id) && (TextUtils.isEmpty(row.optString("reflection_original")))) {
						String reflectionOriginal = getReflectionOriginal(row.getString("id"));
						if (!TextUtils.isEmpty(reflectionOriginal)) {
							row.put("reflection_original", reflectionOriginal);
						}
					}
					if ((creatorId == Utils.getUser().id) && (TextUtils.isEmpty(row.optString("voice_note_data_original")))) {
						String voiceNoteDataOriginal = getVoiceNoteDataOriginal(row.getString("id"));
						if (!TextUtils.isEmpty(voiceNoteDataOriginal)) {
							row.put("voice_note_data_original", voiceNoteDataOriginal);
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString(), e);
				}
			}
		}
	}

	/**
	 * Builds a ray with its reflection links, privacy list and attribute list. If the ray row is
	 * missing the result is flagged not-found, but the lists are still added.
	 */
	private void getRayGet(RESTObject result, Bundle params) {
		String id = params.getString("id");
		SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
		setResultSuccess(result);
		cursorOneToJSON(db.query("ray", null, "id = ?", new String[]{id}, null, null, null), result);
		result.put("reflections_list", cursorAllToJSON(db.query("ray_reflection", null, "ray_id = ?", new String[]{id}, null, null, "sort_order desc")));
		result.put("privacy_list", cursorAllToJSON(db.query("ray_privacy", null, "ray_id = ?", new String[]{id}, null, null, "username")));
		result.put("attribute_list", cursorAllToJSON(db.query("ray_attribute", null, "ray_id = ?", new String[]{id}, null, null, null)));
	}

	/**
	 * Removes only server-derived links, so reflections created on the device survive a refresh.
	 */
	private void cleanupRayGet(Bundle params) {
		App.getDbHelper().getWritableDatabase().delete("ray_reflection", "ray_id = ? and ifnull(is_local, 0) = 0", new String[]{params.getString("id")});
	}

	/**
	 * Every child row is stamped with the ray's id from the result, unless the row itself carries
	 * a ray_id.
	 */
	private void setRayGet(RESTObject result) {
		SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
		putOne(db, "ray", result);
		ContentValues values = new ContentValues();
		values.put("ray_id", result.getString("id"));
		putAll(db, "ray_reflection", result.getJSONArray("reflections_list"), values);
		putAll(db, "ray_privacy", result.getJSONArray("privacy_list"), values);
		putAll(db, "ray_attribute", result.getJSONArray("attribute_list"), values);
	}

	/**
	 * Only the privacy fields present in the request are changed.
	 */
	private void setRayEdit(Bundle params) {
		ContentValues values = new ContentValues();
		if (params.containsKey("Ray[privacy]")) {
			values.put("privacy", params.getString("Ray[privacy]"));
		}
		if (params.containsKey("Ray[privacy_ex]")) {
			values.put("privacy_ex", params.getString("Ray[privacy_ex]"));
		}
		App.getDbHelper().getWritableDatabase().update("ray", values, "id = ?", new String[]{params.getString("id")});
	}

	/**
	 * Reflection ids and media types are collected first, because their local files are deleted
	 * after the rows are gone. Inside the transaction, shares and reflections are deleted through
	 * subqueries on ray_reflection, so they must go before the ray_reflection rows do.
	 */
	private void setRayDelete(Bundle params) {
		String rayId = params.getString("id");
		SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
		HashMap<String, Integer> reflections = new HashMap<>();
		Cursor cursor = db.rawQuery("select rr.reflection_id, r.media_type from " + "ray_reflection rr" + " join " + "reflection r" + " on r.id = rr.reflection_id" + " where rr.ray_id = ?", new String[]{rayId});
		try {
			if ((cursor != null) && (cursor.moveToFirst())) {
				int columnIndexReflectionId = cursor.getColumnIndex("reflection_id");
				int columnIndexMediaType = cursor.getColumnIndex("media_type");
				do {
					reflections.put(cursor.getString(columnIndexReflectionId), Integer.valueOf(cursor.getInt(columnIndexMediaType)));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		db.beginTransaction();
		try {
			db.delete("reflection_share", "exists(select * from ray_reflection r where r.reflection_id = reflection_share.reflection_id and r.ray_id = ?)", new String[]{rayId});
			db.delete("reflection", "exists(select * from ray_reflection r where r.reflection_id = reflection.id and r.ray_id = ?)", new String[]{rayId});
			db.delete("ray_list", "id = ?", new String[]{rayId});
			db.delete("ray_query", "ray_id = ?", new String[]{rayId});
			db.delete("ray_gallery", "ray_id = ?", new String[]{rayId});
			db.delete("ray_gallery_ex", "ray_id = ?", new String[]{rayId});
			db.delete("ray_reflection", "ray_id = ?", new String[]{rayId});
			db.delete("ray_privacy", "ray_id = ?", new String[]{rayId});
			db.delete("ray_attribute", "ray_id = ?", new String[]{rayId});
			db.delete("voice_note", "ray_id = ?", new String[]{rayId});
			db.delete("ray", "id = ?", new String[]{rayId});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Files are removed only after the transaction ends; a missing file is simply skipped.
		for (String localId : reflections.keySet()) {
			int mediaType = ((Integer) reflections.get(localId));
			File localFile = new File(Reflection.getLocalFileName(localId, mediaType));
			if (localFile.exists()) {
				localFile.delete();
			}
			File localPreview = new File(Reflection.getLocalPreviewFileName(localId));
			if (localPreview.exists()) {
				localPreview.delete();
			}
		}
	}

	/**
	 * Builds a reflection with its shares, fills in a missing media type from the URL, and may
	 * create a preview image from the original file.
	 */
	private void getReflectionGetInternal(RESTObject result, Bundle params) {
		String id = params.getString("id");
		SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
		setResultSuccess(result);
		cursorOneToJSON(db.query("reflection", null, "id = ?", new String[]{id}, null, null, null), result);
		result.put("shares_list", cursorAllToJSON(db.query("reflection_share", null, "reflection_id = ?", new String[]{id}, null, null, "created_at desc")));
		initMediaTypeIfNeeded(result);
		generatePreviewIfNeeded(id, result.getString("reflection"), result.getString("reflection_original"), result.getInt("media_type"));
	}

	/**
	 * An extended request wraps the reflection and its ray, found through the first ray_reflection
	 * link, and adds the reflection's position. It is flagged not-found if either part is missing.
	 */
	private void getReflectionGet(RESTObject result, Bundle params) {
		if ((params.containsKey("extended") && (Integer.parseInt(params.getString("extended")) == 1))) {
			String reflectionId = params.getString("id");
			setResultSuccess(result);
			RESTObject getResult = new RESTObject();
			getReflectionGetInternal(getResult, params);
			if (getResult.isNotFound()) {
				result.setIsNotFound(true);
			} else {
				RESTObject rayResult = new RESTObject();
				Bundle rayParams = new Bundle();
				rayParams.putString("id", getRayId(reflectionId));
				getRayGet(rayResult, rayParams);
				if (rayResult.isNotFound()) {
					result.setIsNotFound(true);
				} else {
					result.put("ray", rayResult);
					result.put("reflection", getResult);
					putReflectionIndex(result, reflectionId, rayResult);
				}
			}
		} else {
			getReflectionGetInternal(result, params);
		}
	}

	/**
	 * Gives a 1-based position in reflections_list. For example, with 5 entries and the reflection
	 * at i = 1, an ascending ray gives 2 and a descending ray gives 5 - 1 = 4. A reflection not in
	 * the list gives 0.
	 */
	private void putReflectionIndex(RESTObject result, String reflectionId, RESTObject rayResult) {
		int numberIndex = 0;
		boolean ascending = rayResult.getBoolean("ascending");
		JSONArray list = rayResult.getJSONArray("reflections_list");
		int numberTotal = list.length();
		for (int i = 0; i < numberTotal; i++) {
			JSONObject row = list.optJSONObject(i);
			if ((row != null) && (TextUtils.equals(row.optString("reflection_id"), reflectionId))) {
				if (ascending) {
					numberIndex = i + 1;
				} else {
					numberIndex = numberTotal - i;
				}
				break;
			}
		}
		result.put("number_index", numberIndex);
		result.put("number_total", numberTotal);
	}

	/**
	 * The media type is inferred only when it is null, from the server URL or else from the
	 * original file; errors are logged and the field stays null.
	 */
	private void initMediaTypeIfNeeded(RESTObject result) {
		try {
			if (result.isNull("media_type")) {
				String url = result.getString("reflection");
				if (TextUtils.isEmpty(url)) {
					url = result.getString("reflection_original");
				}
				if (!TextUtils.isEmpty(url)) {
					result.put("media_type", Utils.validateMediaType(UriUtils.getMediaType(url)));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	/**
	 * For lists only the "reflection" URL is used; rows without one keep a null media type.
	 */
	private void initMediaTypeIfNeededForList(JSONArray list) {
		try {
			for (int i = 0; i < list.length(); i++) {
				try {
					JSONObject row = list.getJSONObject(i);
					if (row.isNull("media_type")) {
						String url = "";
						if (row.has("reflection")) {
							url = row.getString("reflection");
						}
						if (!TextUtils.isEmpty(url)) {
							row.put("media_type", Utils.validateMediaType(UriUtils.getMediaType(url)));
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString(), e);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	/**
	 * Shares are replaced as a whole: the old rows for the reflection are deleted before the
	 * server list is inserted.
	 */
	private void setReflectionGetInternal(RESTObject result) {
		SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
		putOne(db, "reflection", result);
		db.delete("reflection_share", "reflection_id = ?", new String[]{result.getString("id")});
		ContentValues values = new ContentValues();
		values.put("reflection_id", result.getString("id"));
		putAll(db, "reflection_share", result.getJSONArray("shares_list"), values);
	}

	/**
	 * An extended result is split, so the ray and the reflection go to their own tables.
	 */
	private void setReflectionGet(RESTObject result, Bundle params) {
		if ((params.containsKey("extended") && (Integer.parseInt(params.getString("extended")) == 1))) {
			JSONObject ray = result.getJSONObject("ray");
			JSONObject reflection = result.getJSONObject("reflection");
			setRayGet(new RESTObject(ray));
			setReflectionGetInternal(new RESTObject(reflection));
		} else {
			setReflectionGetInternal(result);
		}
	}

	/**
	 * The four fields are always written, as null when absent from the request; style_id changes
	 * only when given.
	 */
	private void setReflectionEdit(Bundle params) {
		ContentValues values = new ContentValues();
		values.put("description", params.getString("Reflection[description]"));
		values.put("hide_username", params.getString("Reflection[hide_username]"));
		values.put("hide_avatar", params.getString("Reflection[hide_avatar]"));
		values.put("remark", params.getString("Reflection[remark]"));
		if (params.containsKey("Reflection[style_id]")) {
			values.put("style_id", params.getString("Reflection[style_id]"));
		}
		App.getDbHelper().getWritableDatabase().update("reflection", values, "id = ?", new String[]{params.getString("id")});
	}

	/**
	 * The media type is read before the rows are deleted, and a missing row reads as 0. An audio
	 * reflection also removes the voice note with the same id only when
	 * Core.deleteVoiceNoteUponAudioReflectionDeletion is set.
	 */
	private void setReflectionDelete(Bundle params) {
		String id = params.getString("id");
		SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
		int mediaType = (int) longForQuery(db, "select media_type from reflection where id = ?", new String[]{id});
		db.beginTransaction();
		try {
			db.delete("ray_query", "reflection_id = ?", new String[]{id});
			db.delete("ray_gallery", "reflection_id = ?", new String[]{id});
			db.delete("ray_gallery_ex", "reflection_id = ?", new String[]{id});
			db.delete("ray_reflection", "reflection_id = ?", new String[]{id});
			db.delete("reflection_share", "reflection_id = ?", new String[]{id});
			if ((mediaType == 2) && (Settings.getBoolean("Core.deleteVoiceNoteUponAudioReflectionDeletion"))) {
				db.delete("voice_note", "id = ?", new String[]{id});
			}
			db.delete("reflection", "id = ?", new String[]{id});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// an audio file still used by a voice note is kept
		if ((mediaType != 2) || (DatabaseUtils.queryNumEntries(db, "voice_note", "id = ?", new String[]{id}) == 0L)) {
			File localFile = new File(Reflection.getLocalFileName(id, mediaType));
			if (localFile.exists()) {
				localFile.delete();
			}
			File localPreview = new File(Reflection.getLocalPreviewFileName(id));
			if (localPreview.exists()) {
				localPreview.delete();
			}
		}
	}

	/**
	 * An empty voice_note_id clears the attachment. An id with no voice_note row is stored with
	 * null data fields.
	 */
	private void setReflectionAttachVoiceNote(Bundle params) {
		SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
		String voiceNoteId = params.getString(
				"voice_note_id"
		);
		String voiceNoteData = null;
		String voiceNoteDataOriginal = null;
		if (!TextUtils.isEmpty(voiceNoteId)) {
			RESTObject voiceNoteResult = new RESTObject();
			cursorOneToJSON(db.query("voice_note", null, "id = ?", new String[]{voiceNoteId}, null, null, null), voiceNoteResult);
			if (!voiceNoteResult.isNotFound()) {
				voiceNoteData = voiceNoteResult.getString("data");
				voiceNoteDataOriginal = voiceNoteResult.getString("data_original");
			}
		}
		ContentValues values = new ContentValues();
		values.put("voice_note_id", voiceNoteId);
		values.put("voice_note_data", voiceNoteData);
		values.put("voice_note_data_original", voiceNoteDataOriginal);
		db.update("reflection", values, "id = ?", new String[]{params.getString("id")});
	}

	/**
	 * Voice notes of a ray made by a given creator that are not themselves used as a reflection.
	 */
	private String buildVoiceNoteListWhere() {
		return "ray_id = ? and creator_id = ? and not exists(select * from ray_reflection rr where rr.reflection_id = voice_note.id)";
	}

	private void getVoiceNoteList(RESTObject result, Bundle params) {
		int page = Integer.parseInt(params.getString("page"));
		setResultSuccess(result);
		int limit = Settings.getInt("Pagination.listPageSize");
		result.put("list", cursorAllToJSON(App.getDbHelper().getReadableDatabase().query(false, "voice_note", null, buildVoiceNoteListWhere(), new String[]{params.getString("ray_id"), Integer.toString(Utils.getUser().id)}, null, null, "created_at desc", Integer.toString(page * limit) + ", " + Integer.toString(limit))));
	}

	private void setVoiceNoteList(RESTObject result, Bundle params) {
		SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
		// The first page clears cached server voice notes of this ray and user; local ones stay
		// until uploaded.
		if (Integer.parseInt(params.getString("page")) == 0) {
			db.delete("voice_note", buildVoiceNoteListWhere() + " and ifnull(is_local, 0) = 0", new String[]{params.getString("ray_id"), Integer.toString(Utils.getUser().id)});
		}
		ContentValues values = new ContentValues();
		values.put("ray_id", params.getString("ray_id"));
		putAll(db, "voice_note", result.getJSONArray("list"), values);
	}

	/**
	 * References are cleared before the voice note is deleted, in one transaction. The audio file
	 * is found by the note's id with media type 2.
	 */
	private void setVoiceNoteDelete(Bundle params) {
		String id = params.getString("id");
		SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("voice_note_data", (String) null);
			values.put("voice_note_data_original", (String) null);
			values.put("voice_note_id", (String) null);
			db.update("reflection", values, "voice_note_id = ?", new String[]{id});
			db.delete("voice_note", "id = ?", new String[]{id});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		File audioFile = new File(Reflection.getLocalFileName(id, 2));
		if (audioFile.exists()) {
			audioFile.delete();
		}
	}

	private void getUserInfo(RESTObject result, Bundle params) {
		setResultSuccess(result);
		cursorOneToJSON(App.getDbHelper().getReadableDatabase().query("user", null, "id = ?", new String[]{params.getString("id")}, null, null, null), result);
	}

	private void setUserInfo(RESTObject result) {
		putOne(App.getDbHelper().getWritableDatabase(), "user", result);
	}

	private void setChatInfoList(RESTObject result) {
		putAll(App.getDbHelper().getWritableDatabase(), "chat_info", result.getJSONArray("list"));
	}

	/**
	 * Lists named FRIENDS, FAMILY or CLOSE_FRIENDS store every row; other lists store only rows
	 * with a non-zero is_friend.
	 */
	private void setUserList(RESTObject result, Bundle params) {
		SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
		String type = params.getString("type");
		JSONArray list = result.getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			try {
				JSONObject row = list.getJSONObject(i);
				if (
						("FRIENDS".equals(type)) ||
								("FAMILY".equals(type)) ||
								("CLOSE_FRIENDS".equals(type)) ||
								(row.has("is_friend") && (row.getInt("is_friend") != 0))
				) {
					putOne(db, "user_info", row);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString(), e);
			}
		}
	}

	/**
	 * The ContentValues are cleared before reuse so user fields do not leak into the chat row.
	 * Both inserts replace existing rows, so columns not given here are reset.
	 */
	public void updateUserAndChatInfo(ChatItem chatItem) {
		try {
			ContentValues values = new ContentValues();
			if ((chatItem.user_id != 0) && (!TextUtils.isEmpty(chatItem.username))) {
				values.put("id", Integer.valueOf(chatItem.user_id));
				values.put("username", chatItem.username);
				values.put("avatar", chatItem.avatar);
				insert(App.getDbHelper().getWritableDatabase(), "user_info", values);
			}
			if ((!TextUtils.isEmpty(chatItem.chat_id)) && (!TextUtils.isEmpty(chatItem.chat_name))) {
				values.clear();
				values.put("id", chatItem.chat_id);
				values.put("name", chatItem.chat_name);
				values.put("avatar", chatItem.chat_avatar);
				values.put("type", Integer.valueOf(chatItem.chat_type));
				insert(App.getDbHelper().getWritableDatabase(), "chat_info", values);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	/**
	 * The stored original path is replaced only when it is empty or no longer resolves. The
	 * FILE_READY broadcast is sent in every case, even when nothing was updated.
	 */
	public void updateReflectionOriginalFile(String reflectionId, String originalFileUriString) {
		try {
			SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
			String existingFile = stringForQuery(db, "select reflection_original from reflection where id = ?", new String[]{reflectionId});
			if ((TextUtils.isEmpty(existingFile) || (!UriUtils.uriExists(existingFile)))) {
				ContentValues values = new ContentValues();
				values.put("reflection_original", originalFileUriString);
				db.update("reflection", values, "id = ?", new String[]{reflectionId});
			}
			Intent intent = new Intent("com.melmero.reflective.FILE_READY");
			intent.putExtra("REFLECTION_ID", reflectionId);
			intent.putExtra("URI_STRING", originalFileUriString);
			LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	private void getNotificationList(RESTObject result, Bundle params) {
		int page = Integer.parseInt(params.getString("page"));
		setResultSuccess(result);
		int limit = Settings.getInt("Pagination.listPageSize");
		// Notifications are paged per p_type, newest first.
		JSONArray list = cursorAllToJSON(App.getDbHelper().getReadableDatabase().query(false, "notification", null, "p_type = ?", new String[]{params.getString("type")}, null, null, "created_at desc", Integer.toString(page * limit) + ", " + Integer.toString(limit)));
		initMediaTypeIfNeededForList(list);
		result.put("list", list);
	}

	private void setNotificationList(RESTObject result, Bundle params) {
		SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
		if (Integer.parseInt(params.getString("page")) == 0) {
			// Page 0 replaces every cached notification of this type, local or not.
			db.delete("notification", "p_type = ?", new String[]{params.getString("type")});
		}
		ContentValues values = new ContentValues();
		values.put("p_type", params.getString("type"));
		putAll(db, "notification", result.getJSONArray("list"), values);
	}

	/**
	 * Inserts a new local ray from the Ray[...] parameters and returns its id. The position is
	 * stored only when place_on_map is 1. A type 0 ray that is placed and not addressed to a user
	 * also gets a map placeholder row with an empty reflection_id. The privacy and attribute lists
	 * arrive as JSON strings. Invalid or missing JSON is logged, and those tables are then
	 * skipped.
	 */
	private String createRayCreate(SQLiteDatabase db, Bundle params, int type) {
		String id = params.getString("Ray[id]");
		boolean placeOnMap = Integer.parseInt(params.getString("Ray[place_on_map]")) == 1;
		ContentValues values = new ContentValues();
		values.put("id", id);
		if ((placeOnMap) && (params.containsKey("Ray[lat]")) && (params.containsKey("Ray[lng]"))) {
			values.put("lat", params.getString("Ray[lat]"));
			values.put("lng", params.getString("Ray[lng]"));
		}
		values.put("created_at", Integer.valueOf(Utils.getCreatedAt()));
		values.put("creator_id", Integer.valueOf(Utils.getUser().id));
		values.put("creator_username", Utils.getUser().username);
		values.put("creator_avatar", Utils.getUser().avatar);
		if (params.containsKey("Ray[description]")) {
			values.put("description", params.getString("Ray[description]"));
		}
		values.put("complained", Integer.valueOf(0));
		values.put("lifespan", params.getString("Ray[lifespan]"));
		values.put("privacy", params.getString("Ray[privacy]"));
		if (params.containsKey("Ray[privacy_ex]")) {
			values.put("privacy_ex", params.getString("Ray[privacy_ex]"));
		}
		if (params.containsKey("Ray[to_user_id]")) {
			values.put("to_user_id", params.getString("Ray[to_user_id]"));
		}
		values.put("chat_enabled", params.getString("Ray[chat_enabled]"));
		values.put("creator_is_friend", Integer.valueOf(0));
		values.put("type", Integer.valueOf(type));
		values.put("no_share", params.getString("Ray[no_share]"));
		values.put("no_reflect", params.getString("Ray[no_reflect]"));
		values.put("no_comment", params.getString("Ray[no_comment]"));
		values.put("hide_username", params.getString("Ray[hide_username]"));
		values.put("hide_avatar", params.getString("Ray[hide_avatar]"));
		if (params.containsKey("Ray[remark]")) {
			values.put("remark", params.getString("Ray[remark]"));
		}
		values.put("ascending", params.getString("Ray[ascending]"));
		if (params.containsKey("Ray[business_type_id]")) {
			values.put("business_type_id", params.getString("Ray[business_type_id]"));
		}
		values.put("accept_from_anywhere", params.getString("Ray[accept_from_anywhere]"));
		values.put("place_on_map", params.getString("Ray[place_on_map]"));
		insert(db, "ray", values);
		if ((type == 0) && (!params.containsKey("Ray[to_user_id]")) && (placeOnMap)) {
			values.clear();
			values.put("ray_id", id);
			values.put("reflection_id", "");
			values.put("lat", params.getString("Ray[lat]"));
			values.put("lng", params.getString("Ray[lng]"));
			values.put("creator_id", Integer.valueOf(Utils.getUser().id));
			values.put("created_at", Integer.valueOf(Utils.getCreatedAt()));
			values.put("reflected", Integer.valueOf(0));
			values.put("type", Integer.toString(type));
			values.put("is_friend", Integer.valueOf(0));
			values.put("is_family", Integer.valueOf(0));
			values.put("is_close", Integer.valueOf(0));
			values.put("is_local", Integer.valueOf(1));
			insert(db, "ray_query", values);
		}
		JSONArray privacyList = null;
		String privacyListStr = params.getString("Ray[privacy_list]");
		if (!TextUtils.isEmpty(privacyListStr)) {
			try {
				privacyList = new JSONArray(privacyListStr);
			} catch (JSONException e) {
				Log.e(TAG, e.toString(), e);
			}
		}
		values.clear();
		values.put("ray_id", id);
		putAll(db, "ray_privacy", privacyList, values);
		JSONArray attributeList = null;
		String attributeListStr = params.getString("Ray[attribute_list]");
		if (!TextUtils.isEmpty(attributeListStr)) {
			try {
				attributeList = new JSONArray(attributeListStr);
			} catch (JSONException e) {
				Log.e(TAG, e.toString(), e);
			}
		}
		values.clear();
		values.put("ray_id", id);
		putAll(db, "ray_attribute", attributeList, values);
		return id;
	}

	/**
	 * Makes the preview for a new image or video reflection; for a published file (media type 3)
	 * the real type comes from the file. A preview already saved for the published file in the
	 * cache is copied instead of being generated again.
	 */
	private void createRayReflectGeneratePreview(Bundle params) throws Exception {
		String reflectionFile = params.getString("reflection_file");
		int mediaType = Integer.parseInt(params.getString("media_type"));
		boolean isPublishedFile = mediaType == 3;
		if (isPublishedFile) {
			mediaType = UriUtils.getMediaType(reflectionFile);
		}
		if ((mediaType != 0) && (mediaType != 1)) {
			return;
		}
		String publishedPreviewFile = getPublishPreviewFileName(reflectionFile);
		String reflectionPreviewFile = Reflection.getLocalPreviewFileName(params.getString("Reflection[id]"));
		if (Utils.fileExists(publishedPreviewFile)) {
			Utils.copyFile(publishedPreviewFile, reflectionPreviewFile);
		} else {
			generatePreview(reflectionFile, reflectionPreviewFile, mediaType);
		}
	}

	/**
	 * For a video, a frame is extracted to a temporary file and resized; the finally block deletes
	 * that frame even when resizing fails. Other media types than 0 and 1 produce nothing.
	 */
	public void generatePreview(String src, String dest, int mediaType) throws Exception {
		if (mediaType == 1) {
			String framePreview = MediaUtils.getFrameFromVideo(src);
			try {
				MediaUtils.resizeImage(framePreview, dest, false, Settings.getInt("Media.previewSize"));
			} finally {
				new File(framePreview).delete();
			}
		} else if (mediaType == 0) {
			MediaUtils.resizeImage(src, dest, false, Settings.getInt("Media.previewSize"));
		}
	}

	/**
	 * The same file path always maps to the same cache name "t_" plus its hash, which lets
	 * createRayReflectGeneratePreview find a preview saved earlier.
	 */
	public String getPublishPreviewFileName(String reflectionFile) {
		return new File(App.getAppContext().getCacheDir(), "t_" + Utils.getHash(reflectionFile) + ".jpg").getAbsolutePath();
	}

	/**
	 * Creates a preview from the local original only when both the server URL and the original
	 * exist and the media is an image or video. It also requires that neither the reflection's
	 * local preview nor the cached preview for the server URL exists. The new preview is written
	 * to that cache location.
	 */
	private void generatePreviewIfNeeded(String reflectionId, String reflectionFile, String reflectionFileOriginal, int mediaType) {
		try {
			if (TextUtils.isEmpty(reflectionFile) || TextUtils.isEmpty(reflectionFileOriginal) || !UriUtils.uriExists(reflectionFileOriginal)) {
				return;
			}
			if ((mediaType != 0) && (mediaType != 1)) {
				return;
			}
			String previewFile = Reflection.getLocalPreviewFileName(reflectionId);
			if (Utils.fileExists(previewFile)) {
				return;
			}
			previewFile = Utils.makePreviewFileName(reflectionFile);
			File downloadedFile = Utils.cachedFileFromUrl(previewFile);
			if (downloadedFile.exists()) {
				return;
			}
			previewFile = downloadedFile.getAbsolutePath();
			generatePreview(reflectionFileOriginal, previewFile, mediaType);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
	}

	/**
	 * Writes a new reflection locally. The ray comes from "id", or from an existing Ray[id], or is
	 * created from the Ray[...] fields. An empty Ray[id] means no ray at all (ray2Create). An
	 * audio note for existing reflections only creates the voice note and links it. Otherwise the
	 * reflection and its link row are inserted, and with a ray the gallery, map rows and voice
	 * note follow.
	 */
	private void createRayReflect(SQLiteDatabase db, Bundle params) {
		String reflectionId = params.getString("Reflection[id]");
		String rayId = params.getString("id");
		int type = -1;
		if (params.containsKey("type")) {
			type = Integer.parseInt(params.getString("type"));
		}
		boolean ray2Create = false;
		if (TextUtils.isEmpty(rayId)) {
			if (TextUtils.isEmpty(params.getString("Ray[id]"))) {
				rayId = "";
				ray2Create = true;
			} else if (existsRay(params)) {
				rayId = params.getString("Ray[id]");
			} else {
				rayId = createRayCreate(db, params, type);
			}
		}
		int createdAt = Utils.getCreatedAt();
		int sortOrder = 0;
		if (!ray2Create) {
			// The new link goes after the ray's current highest sort order, e.g. existing orders
			// up to 4 give 5.
			sortOrder = getSortOrder(rayId);
		}
		String reflectionFile = params.getString("reflection_file");
		int mediaType = Integer.parseInt(params.getString("media_type"));
		if ((mediaType == 1) || (mediaType == 2)) {
			// The duration is stored in params so the reflection row and the voice note read the
			// same value.
			params.putString("Reflection[duration]", Long.toString(MediaUtils.getDuration(reflectionFile)));
		}
		if (!ray2Create) {
			if ((mediaType == 0) || (mediaType == 1)) {
				Point point = MediaUtils.getDimensions(reflectionFile, (mediaType == 1));
				if (point != null) {
					// The dimensions are scaled to the size the upload will be resized to, so the
					// stored width and height match the later server file.
					point = MediaUtils.resizeDimensions(point, mediaType == 1 ? Settings.getInt("Media.videoSize") : Settings.getInt("Media.photoSize"));
					params.putString("Reflection[width]", Integer.toString(point.x));
					params.putString("Reflection[height]", Integer.toString(point.y));
				}
			}
		}
		if ((mediaType == 2) && !TextUtils.isEmpty(params.getString("reflection_ids"))) {
			// a voice note attached to existing reflections
			createVoiceNote(db, params, rayId, createdAt);
			ContentValues values = new ContentValues();
			values.put("voice_note_data_original", reflectionFile);
			values.put("voice_note_id", reflectionId);
			String idsValue = params.getString("reflection_ids");
			String[] ids = TextUtils.split(idsValue.trim(), ",");
			for (String reflectionId2 : ids) {
				db.update("reflection", values, "id = ?", new String[]{reflectionId2});
			}
			return;
		}
		// A missing place_on_map means the reflection is placed on the map.
		boolean placeOnMap = !params.containsKey("place_on_map") || (Integer.parseInt(params.getString("place_on_map")) == 1);
		ContentValues values = new ContentValues();
		values.put("id", reflectionId);
		if (((!ray2Create) && (type != 2) && placeOnMap) && (params.containsKey("Reflection[lat]")) && (params.containsKey("Reflection[lng]"))) {
			values.put("lat", params.getString("Reflection[lat]"));
			values.put("lng", params.getString("Reflection[lng]"));
		}
		values.put("reflection_original", reflectionFile);
		values.put("created_at", Integer.valueOf(createdAt));
		values.put("creator_id", Integer.valueOf(Utils.getUser().id));
		values.put("creator_username", Utils.getUser().username);
		values.put("creator_avatar", Utils.getUser().avatar);
		if (params.containsKey("Reflection[description]")) {
			values.put("description", params.getString("Reflection[description]"));
		}
		values.put("complained", Integer.valueOf(0));
		values.put("comment_count", Integer.valueOf(0));
		values.put("chat_enabled", params.getString("Reflection[chat_enabled]"));
		values.put("creator_is_friend", Integer.valueOf(0));
		values.put("flash_count", Integer.valueOf(0));
		values.put("is_flashed", Integer.valueOf(0));
		values.put("is_favorite", Integer.valueOf(0));
		values.put("no_share", params.getString("Reflection[no_share]"));
		values.put("share_count", Integer.valueOf(0));
		if ((!ray2Create) && (mediaType == 2)) {
			values.put("voice_note_data_original", reflectionFile);
			values.put("voice_note_id", reflectionId);
		}
		values.put("taken_at", params.getString("Reflection[taken_at]"));
		values.put("hide_username", params.getString("Reflection[hide_username]"));
		values.put("hide_avatar", params.getString("Reflection[hide_avatar]"));
		if (params.containsKey("Reflection[remark]")) {
			values.put("remark", params.getString("Reflection[remark]"));
		}
		if (params.containsKey("Reflection[width]") && (params.containsKey("Reflection[height]"))) {
			values.put("width", params.getString("Reflection[width]"));
			values.put("height", params.getString("Reflection[height]"));
		}
		values.put("media_type", Integer.valueOf(mediaType));
		if (params.containsKey("Reflection[duration]")) {
			values.put("duration", Long.valueOf(Long.parseLong(params.getString("Reflection[duration]"))));
		}
		if (params.containsKey("Reflection[file_name]")) {
			values.put("file_name", params.getString("Reflection[file_name]"));
		}
		if (mediaType == 3) {
			values.put("file_size", Long.valueOf(UriUtils.getSize(reflectionFile)));
		}
		if (params.containsKey("Reflection[style_id]")) {
			values.put("style_id", params.getString("Reflection[style_id]"));
		}
		insert(db, "reflection", values);
		values.clear();
		values.put("ray_id", rayId);
		values.put("reflection_id", reflectionId);
		values.put("created_at", Integer.valueOf(createdAt));
		values.put("sort_order", Integer.valueOf(sortOrder));
		values.put("is_local", Integer.valueOf(1));
		if (((!ray2Create) && (type != 2) && placeOnMap) && (params.containsKey("Reflection[lat]")) && (params.containsKey("Reflection[lng]"))) {
			values.put("lat", params.getString("Reflection[lat]"));
			values.put("lng", params.getString("Reflection[lng]"));
		}
		insert(db, "ray_reflection", values);
		if (ray2Create) {
			return;
		}
		// The ray's placeholder gallery row (empty reflection_id) gives way to its first real
		// reflection.
		db.delete("ray_gallery", "ray_id = ? and reflection_id = ?", new String[]{rayId, ""});
		values.clear();
		values.put("ray_id", rayId);
		values.put("reflection_id", reflectionId);
		values.put("created_at", Integer.valueOf(createdAt));
		values.put("sort_order", Integer.valueOf(sortOrder));
		values.put("media_type", Integer.valueOf(mediaType));
		if (params.containsKey("Reflection[style_id]")) {
			values.put("style_id", params.getString("Reflection[style_id]"));
		}
		values.put("is_local", Integer.valueOf(1));
		insert(db, "ray_gallery", values);
		int toUserId = TextUtils.isEmpty(params.getString("to_user_id")) ? 0 : Integer.parseInt(params.getString("to_user_id"));
		// A public type 0 ray marks its map rows as reflected and announces RAY_REFLECTED with the
		// ray id. A type 0 reflection to a user, or a type 1 reflection, gets its own map row when
		// placed. A type 2 ray gets one map row, placed at the ray's position, only if it has
		// none.
		if ((type == 0) && (toUserId == 0)) {
			values.clear();
			values.put("reflected", Integer.valueOf(1));
			db.update("ray_query", values, "ray_id = ?", new String[]{rayId});
			Intent intent = new Intent("com.melmero.reflective.RAY_REFLECTED");
			intent.putExtra("RAY_ID", rayId);
			LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
		} else if (((type == 0) && (toUserId != 0)) || (type == 1)) {
			if ((placeOnMap) && (params.containsKey("Reflection[lat]")) && (params.containsKey("Reflection[lng]"))) {
				values.clear();
				values.put("ray_id", rayId);
				values.put("reflection_id", reflectionId);
				values.put("lat", params.getString("Reflection[lat]"));
				values.put("lng", params.getString("Reflection[lng]"));
				values.put("creator_id", Integer.valueOf(Utils.getUser().id));
				values.put("created_at", Integer.valueOf(createdAt));
				values.put("reflected", Integer.valueOf(1));
				values.put("type", Integer.toString(type));
				values.put("to_user_id", Integer.toString(toUserId));
				values.put("is_friend", Integer.valueOf(0));
				values.put("is_family", Integer.valueOf(0));
				values.put("is_close", Integer.valueOf(0));
				values.put("is_local", Integer.valueOf(1));
				insert(db, "ray_query", values);
			}
		} else if ((type == 2) && ((placeOnMap) && (!existsRayQuery(rayId)))) {
			values.clear();
			values.put("ray_id", rayId);
			values.put("lat", params.getString("Ray[lat]"));
			values.put("lng", params.getString("Ray[lng]"));
			values.put("creator_id", Integer.valueOf(Utils.getUser().id));
			values.put("created_at", Integer.valueOf(createdAt));
			values.put("reflected", Integer.valueOf(1));
			values.put("type", Integer.toString(type));
			values.put("to_user_id", Integer.toString(toUserId));
			values.put("is_friend", Integer.valueOf(0));
			values.put("is_family", Integer.valueOf(0));
			values.put("is_close", Integer.valueOf(0));
			values.put("business_type_id", params.getString("Ray[business_type_id]"));
			values.put("is_local", Integer.valueOf(1));
			insert(db, "ray_query", values);
		}
		// An audio reflection is also a voice note of the ray, sharing the reflection id.
		if (mediaType == 2) {
			createVoiceNote(db, params, rayId, createdAt);
		}
	}

	/**
	 * The voice note's id is the reflection id; deletions and URL updates find the matching rows
	 * through this shared id.
	 */
	private void createVoiceNote(SQLiteDatabase db, Bundle params, String rayId, int createdAt) {
		ContentValues values = new ContentValues();
		values.put("id", params.getString("Reflection[id]"));
		values.put("ray_id", rayId);
		if ((params.containsKey("Reflection[lat]")) && (params.containsKey("Reflection[lng]"))) {
			values.put("lat", params.getString("Reflection[lat]"));
			values.put("lng", params.getString("Reflection[lng]"));
		}
		values.put("creator_id", Integer.valueOf(Utils.getUser().id));
		values.put("created_at", Integer.valueOf(createdAt));
		values.put("data_original", params.getString("reflection_file"));
		if (params.containsKey("Reflection[description]")) {
			values.put("description", params.getString("Reflection[description]"));
		}
		if (params.containsKey("Reflection[duration]")) {
			values.put("duration", Long.valueOf(Long.parseLong(params.getString("Reflection[duration]"))));
		}
		values.put("is_local", Integer.valueOf(1));
		insert(db, "voice_note", values);
	}

	/**
	 * True while a queued "ray-reflect" targets the ray, given either as "id" (existing ray) or
	 * "Ray[id]" (new ray).
	 */
	private boolean isUploadingRay(String rayId) {
		String where = "function_name = 'ray-reflect'";
		Cursor cursor = App.getDbHelper().getReadableDatabase().query("sync_queue", null, where, null, null, null, "id");
		try {
			if ((cursor != null) && (cursor.moveToFirst())) {
				int columnIndex = cursor.getColumnIndex("params");
				do {
					Bundle params = JSONToBundle(cursor.getString(columnIndex));
					String id2 = params.getString("id");
					if (TextUtils.isEmpty(id2)) {
						id2 = params.getString("Ray[id]");
					}
					if (TextUtils.equals(rayId, id2)) {
						return true;
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * True while a queued "ray-reflect" carries this reflection id.
	 */
	private boolean isUploadingReflection(String reflectionId) {
		String where = "function_name = 'ray-reflect'";
		Cursor cursor = App.getDbHelper().getReadableDatabase().query("sync_queue", null, where, null, null, null, "id");
		try {
			if ((cursor != null) && (cursor.moveToFirst())) {
				int columnIndex = cursor.getColumnIndex("params");
				do {
					String params = cursor.getString(columnIndex);
					String id2 = JSONToBundle(params).getString("Reflection[id]");
					if (TextUtils.equals(reflectionId, id2)) {
						return true;
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Counts queue rows with an id above maxId, i.e. rows added after the current sync pass read
	 * the queue.
	 */
	private boolean hasDataToSync(int maxId) {
		long count = DatabaseUtils.queryNumEntries(App.getDbHelper().getReadableDatabase(), "sync_queue", "id > ?", new String[]{Integer.toString(maxId)});
		return count > 0L;
	}

	private boolean existsRay(Bundle params) {
		long count = DatabaseUtils.queryNumEntries(App.getDbHelper().getReadableDatabase(), "ray", "id = ?", new String[]{params.getString("Ray[id]")});
		return count > 0L;
	}

	private boolean existsReflection(Bundle params) {
		long count = DatabaseUtils.queryNumEntries(App.getDbHelper().getReadableDatabase(), "reflection", "id = ?", new String[]{params.getString("Reflection[id]")});
		return count > 0L;
	}

	private boolean existsVoiceNote(Bundle params) {
		long count = DatabaseUtils.queryNumEntries(App.getDbHelper().getReadableDatabase(), "voice_note", "id = ?", new String[]{params.getString("Reflection[id]")});
		return count > 0L;
	}

	private boolean existsRayQuery(String rayId) {
		long count = DatabaseUtils.queryNumEntries(App.getDbHelper().getReadableDatabase(), "ray_query", "ray_id = ?", new String[]{rayId});
		return count > 0L;
	}

	/**
	 * True when no reflection links remain, which removeReflection uses to drop or reset the ray.
	 */
	private boolean isEmptyRay(String rayId) {
		long count = DatabaseUtils.queryNumEntries(App.getDbHelper().getReadableDatabase(), "ray_reflection", "ray_id = ?", new String[]{rayId});
		return count == 0L;
	}

	/**
	 * Only voice notes still marked local count; uploaded ones have is_local reset by
	 * resetReflectionLocalFlag.
	 */
	private boolean isVoiceNoteLocal(String voiceNoteId) {
		long count = DatabaseUtils.queryNumEntries(App.getDbHelper().getReadableDatabase(), "voice_note", "id = ? and is_local = 1", new String[]{voiceNoteId});
		return count > 0L;
	}

	private int getSortOrder(String rayId) {
		SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
		return (int) (longForQuery(db, "select max(sort_order) from ray_reflection where ray_id = ?", new String[]{rayId}) + 1L);
	}

	/**
	 * Uses the first link found; without one the wrapper returns "".
	 */
	private String getRayId(String reflectionId) {
		SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
		return stringForQuery(db, "select ray_id from ray_reflection where reflection_id = ? limit 1", new String[]{reflectionId});
	}

	private String getReflectionOriginal(String reflectionId) {
		SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
		return stringForQuery(db, "select reflection_original from reflection where id = ?", new String[]{reflectionId});
	}

	private String getVoiceNoteDataOriginal(String reflectionId) {
		SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
		return stringForQuery(db, "select voice_note_data_original from reflection where id = ?", new String[]{reflectionId});
	}

	/**
	 * Undoes the local rows of a reflection whose media can no longer be uploaded. Its link,
	 * gallery, map and share rows go with it. The voice note with the same id is deleted when the
	 * delete setting is on or it was a note attached to existing reflections. A new ray left empty
	 * is removed completely. An existing ray left empty gets its map rows marked unreflected.
	 * Every error is logged rather than thrown, and the transaction then rolls back.
	 */
	private void removeReflection(Bundle params) {
		int mediaType;
		SQLiteDatabase db;
		try {
			mediaType = Integer.parseInt(params.getString("media_type"));
			db = App.getDbHelper().getWritableDatabase();
			db.beginTransaction();
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
			FirebaseCrashlytics.getInstance().recordException(e);
			return;
		}
		try {
			try {
				String reflectionId = params.getString("Reflection[id]");
				db.delete("ray_query", "reflection_id = ?", new String[]{reflectionId});
				db.delete("ray_gallery", "reflection_id = ?", new String[]{reflectionId});
				db.delete("ray_gallery_ex", "reflection_id = ?", new String[]{reflectionId});
				db.delete("ray_reflection", "reflection_id = ?", new String[]{reflectionId});
				db.delete("reflection_share", "reflection_id = ?", new String[]{reflectionId});
				if (Settings.getBoolean("Core.deleteVoiceNoteUponAudioReflectionDeletion") || ((mediaType == 2) && (params.containsKey("reflection_ids")))) {
					db.delete("voice_note", "id = ?", new String[]{reflectionId});
				}
				db.delete("reflection", "id = ?", new String[]{reflectionId});
				if (params.containsKey("Ray[id]")) {
					String rayId = params.getString("Ray[id]");
					if (!TextUtils.isEmpty(rayId) && isEmptyRay(rayId)) {
						db.delete("ray_query", "ray_id = ?", new String[]{rayId});
						db.delete("ray_gallery", "ray_id = ?", new String[]{rayId});
						db.delete("ray_gallery_ex", "ray_id = ?", new String[]{rayId});
						db.delete("ray_reflection", "ray_id = ?", new String[]{rayId});
						db.delete("ray_privacy", "ray_id = ?", new String[]{rayId});
						db.delete("ray_attribute", "ray_id = ?", new String[]{rayId});
						db.delete("voice_note", "ray_id = ?", new String[]{rayId});
						db.delete("ray", "id = ?", new String[]{rayId});
					}
				} else {
					String rayId = params.getString("id");
					if (!TextUtils.isEmpty(rayId) && (isEmptyRay(rayId))) {
						ContentValues values = new ContentValues();
						values.put("reflected", Integer.valueOf(0));
						db.update("ray_query", values, "ray_id = ?", new String[]{rayId});
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * After a successful upload, the reflection's rows lose their is_local mark, so later cleanups
	 * may replace them with server rows.
	 */
	private void resetReflectionLocalFlag(Bundle params) {
		SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
		db.beginTransaction();
		try {
			String reflectionId = params.getString("Reflection[id]");
			ContentValues values = new ContentValues();
			values.put("is_local", Integer.valueOf(0));
			db.update("ray_query", values, "reflection_id = ?", new String[]{reflectionId});
			db.update("ray_gallery", values, "reflection_id = ?", new String[]{reflectionId});
			db.update("ray_gallery_ex", values, "reflection_id = ?", new String[]{reflectionId});
			db.update("ray_reflection", values, "reflection_id = ?", new String[]{reflectionId});
			db.update("voice_note", values, "id = ?", new String[]{reflectionId});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores the server URLs from the upload response. A voice note URL goes to the note and to
	 * every reflection that references it.
	 */
	private void setReflectionUrls(Bundle params, RESTObject result) {
		SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
		String reflectionId = params.getString("Reflection[id]");
		String remoteUrl = result.getString("reflection_url");
		if (!TextUtils.isEmpty(remoteUrl)) {
			ContentValues values = new ContentValues();
			values.put("reflection", remoteUrl);
			db.update("reflection", values, "id = ?", new String[]{reflectionId});
		}
		String voiceNoteUrl = result.getString("voice_note_url");
		if (!TextUtils.isEmpty(voiceNoteUrl)) {
			ContentValues values = new ContentValues();
			values.put("data", voiceNoteUrl);
			db.update("voice_note", values, "id = ?", new String[]{reflectionId});
			values.clear();
			values.put("voice_note_data", voiceNoteUrl);
			db.update("reflection", values, "voice_note_id = ?", new String[]{reflectionId});
		}
	}

	/**
	 * Null and missing keys both read as "", matching how putOne stores a null reflection_id.
	 */
	private String getStringValue(JSONObject row, String key) throws JSONException {
		return row.isNull(key) ? "" : row.getString(key);
	}

	/**
	 * Drops the placeholder row of a ray (empty reflection_id) when the same list also holds a
	 * real reflection of that ray; every row is checked against the whole list.
	 */
	private void correctRayGallery(RESTObject result) {
		JSONArray list = result.getJSONArray("list");
		JSONArray newList = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			try {
				JSONObject row = list.getJSONObject(i);
				boolean add = true;
				// a ray placeholder row is dropped when the ray has reflections in the list
				if (TextUtils.isEmpty(getStringValue(row, "reflection_id"))) {
					String rayId = row.getString("ray_id");
					for (int j = 0; j < list.length(); j++) {
						JSONObject row1 = list.getJSONObject(j);
						if ((TextUtils.equals(row1.getString("ray_id"), rayId)) && (!TextUtils.isEmpty(getStringValue(row1, "reflection_id")))) {
							add = false;
							break;
						}
					}
				}
				if (add) {
					newList.put(row);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString(), e);
			}
		}
		result.put("list", newList);
	}

	/**
	 * Generates a time-based UUID, using the device MAC address when it parses. Otherwise the
	 * generator runs with a null address. synchronized keeps concurrent callers from sharing one
	 * generation step.
	 */
	public synchronized String getId() {
		EthernetAddress eth = null;
		String address = Utils.getMACAddress();
		if (!TextUtils.isEmpty(address)) {
			try {
				eth = new EthernetAddress(address);
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
		}
		return Utils.normalizeUuid(Generators.timeBasedGenerator(eth).generate().toString());
	}

	/**
	 * Local answers look like an HTTP 200 success to callers.
	 */
	private void setResultSuccess(RESTObject result) {
		result.setResult(RESTClient.RESTResult.SUCCESS);
		result.setError("");
		result.setResponseCode(200);
	}

	/**
	 * Errors also carry response code 200; the message falls back to toString when getMessage is
	 * null.
	 */
	private void setResultError(RESTObject result, Exception e) {
		String message = e.getMessage();
		if (message == null) {
			message = e.toString();
		}
		Log.e(TAG, e.toString(), e);
		result.setResult(RESTClient.RESTResult.ERROR);
		result.setError(message);
		result.setResponseCode(200);
	}

	/**
	 * Copies the first row only, values as strings or JSON null, into result, and always closes
	 * the cursor. No row or no named column flags result as not found.
	 */
	private void cursorOneToJSON(Cursor cursor, RESTObject result) {
		boolean hasData = false;
		try {
			if ((cursor != null) && (cursor.moveToFirst())) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					String columnName = cursor.getColumnName(i);
					if (columnName != null) {
						if (cursor.isNull(i)) {
							result.put(columnName, JSONObject.NULL);
						} else {
							result.put(columnName, cursor.getString(i));
						}
						hasData = true;
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (!hasData) {
			result.setIsNotFound(true);
		}
	}

	public JSONArray cursorAllToJSON(Cursor cursor) {
		return cursorAllToJSON(cursor, null);
	}

	/**
	 * A rejected row hits "continue", which in a do/while still runs moveToNext, so filtering does
	 * not stop the walk. Values are copied as strings, and the cursor is closed even on
	 * exceptions.
	 */
	public JSONArray cursorAllToJSON(Cursor cursor, OnCursorRowListener listener) {
		JSONArray list = new JSONArray();
		try {
			if ((cursor != null) && (cursor.moveToFirst())) {
				do {
					boolean accept = true;
					if (listener != null) {
						accept = listener.onRow(cursor);
					}
					if (!accept) {
						continue;
					}
					JSONObject item = new JSONObject();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						String columnName = cursor.getColumnName(i);
						if (columnName != null) {
							try {
								if (cursor.isNull(i)) {
									item.put(columnName, JSONObject.NULL);
								} else {
									item.put(columnName, cursor.getString(i));
								}
							} catch (JSONException e) {
								Log.e(TAG, e.toString(), e);
							}
						}
					}
					list.put(item);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	private void putOne(SQLiteDatabase db, String table, JSONObject rec) {
		putOne(db, table, rec, null);
	}

	/**
	 * Writes one JSON object as a row. The given base values come first and JSON keys override
	 * them. Keys starting with "rest_" and array values are skipped, and other values are stored
	 * as strings. A null reflection_id becomes "", as placeholder rows use. Keys that are not
	 * columns of the table are removed, and nothing is written if none remain.
	 */
	private void putOne(SQLiteDatabase db, String table, JSONObject rec, ContentValues values) {
		if (rec == null) {
			return;
		}
		ContentValues resultValues = new ContentValues();
		if (values != null) {
			resultValues.putAll(values);
		}
		Iterator<String> iter = rec.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			if (!key.startsWith("rest_")) {
				try {
					if (rec.isNull(key)) {
						if (key.equals("reflection_id")) {
							resultValues.put(key, "");
						} else {
							resultValues.putNull(key);
						}
					} else {
						Object value = rec.get(key);
						if (!(value instanceof JSONArray)) {
							resultValues.put(key, value.toString());
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString(), e);
				}
			}
		}
		checkColumnNames(table, resultValues);
		if (resultValues.size() == 0) {
			return;
		}
		insert(db, table, resultValues);
	}

	private void putAll(SQLiteDatabase db, String table, JSONArray list) {
		putAll(db, table, list, null);
	}

	/**
	 * A null list writes nothing; entries that are not objects are logged and skipped.
	 */
	private void putAll(SQLiteDatabase db, String table, JSONArray list, ContentValues values) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.length(); i++) {
			try {
				putOne(db, table, list.getJSONObject(i), values);
			} catch (JSONException e) {
				Log.e(TAG, e.toString(), e);
			}
		}
	}

	/**
	 * CONFLICT_REPLACE deletes a row that clashes on a unique key and inserts the new one, so
	 * columns not supplied lose their old values.
	 */
	private void insert(SQLiteDatabase db, String table, ContentValues values) {
		db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns "" when there is no row or the query fails; a NULL value in the row comes back as
	 * null.
	 */
	private String stringForQuery(SQLiteDatabase db, String query, String[] args) {
		String value = "";
		try {
			value = DatabaseUtils.stringForQuery(db, query, args);
		} catch (Exception ignored) {
		}
		return value;
	}

	/**
	 * Returns 0 when there is no row or the query fails.
	 */
	private long longForQuery(SQLiteDatabase db, String query, String[] args) {
		long value = 0;
		try {
			value = DatabaseUtils.longForQuery(db, query, args);
		} catch (Exception ignored) {
		}
		return value;
	}

	/**
	 * Null counts as "". A missing key gets a different marker on each side, so two rows both
	 * lacking a key never match, and a missing key never matches a null one.
	 */
	private boolean isEqualKey(JSONObject row1, JSONObject row2, String[] key) {
		for (String keyName : key) {
			String sVal1;
			if (row1.isNull(keyName)) {
				sVal1 = "";
			} else {
				sVal1 = row1.optString(keyName, "no_key_1");
			}
			String sVal2;
			if (row2.isNull(keyName)) {
				sVal2 = "";
			} else {
				sVal2 = row2.optString(keyName, "no_key_2");
			}
			if (!TextUtils.equals(sVal1, sVal2)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the first row of result that matches on all key fields, or null.
	 */
	private JSONObject findRow(JSONArray result, JSONObject row, String[] key) {
		try {
			for (int i = 0; i < result.length(); i++) {
				JSONObject row2 = result.getJSONObject(i);
				if ((isEqualKey(row2, row, key))) {
					return row2;
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
		return null;
	}

	/**
	 * Replaces all of rec's content with src's keys; rec's keys are collected first because
	 * removing during iteration is not allowed.
	 */
	private void copy(RESTObject src, RESTObject rec) {
		ArrayList<String> dataKeys = new ArrayList<String>();
		Iterator<String> iter = rec.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			dataKeys.add(key);
		}
		for (String key : dataKeys) {
			rec.remove(key);
		}
		iter = src.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			try {
				rec.put(key, src.get(key));
			} catch (JSONException e) {
				Log.e(TAG, e.toString(), e);
			}
		}
	}

	/**
	 * Each listed key present in oldValue overwrites newValue with a string copy or JSON null;
	 * keys absent from oldValue leave newValue as is.
	 */
	private void mergeOne(RESTObject oldValue, RESTObject newValue, String[] key) {
		for (String keyName : key) {
			if (!oldValue.has(keyName)) {
				continue;
			}
			try {
				if (oldValue.isNull(keyName)) {
					newValue.put(keyName, JSONObject.NULL);
				} else {
					newValue.put(keyName, oldValue.get(keyName).toString());
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString(), e);
			}
		}
	}

	/**
	 * Sorts by an SQL-like spec such as "created_at desc, ray_id desc". ray_id and reflection_id
	 * compare as strings, with null as "". All other fields compare as integers. A value that
	 * cannot be read as an integer makes that field count as equal, so the next field decides.
	 */
	private JSONArray sort(JSONArray list, String sort) {
		if (sort == null) {
			sort = "";
		}
		final ArrayList<SortField> fields = new ArrayList<>();
		String[] sortList = TextUtils.split(sort.toLowerCase(), ",");
		for (String item : sortList) {
			item = item.trim();
			int index = item.indexOf(" ");
			SortField field = new SortField();
			field.name = index == -1 ? item : item.substring(0, index);
			field.desc = index != -1 && TextUtils.equals(item.substring(index + 1).trim(), "desc");
			field.typeString = TextUtils.equals(field.name, "ray_id") || TextUtils.equals(field.name, "reflection_id");
			fields.add(field);
		}
		JSONArray newList = new JSONArray();
		List<JSONObject> realList = new ArrayList<>();
		for (int i = 0; i < list.length(); i++) {
			try {
				realList.add(list.getJSONObject(i));
			} catch (JSONException e) {
				Log.e(TAG, e.toString(), e);
			}
		}
		Collections.sort(realList, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				int compare = 0;
				for (SortField field : fields) {
					if (field.typeString) {
						String sVal1 = "";
						String sVal2 = "";
						try {
							if (o1.isNull(field.name)) {
								sVal1 = "";
							} else {
								sVal1 = o1.getString(field.name);
							}
							if (o2.isNull(field.name)) {
								sVal2 = "";
							} else {
								sVal2 = o2.getString(field.name);
							}
							if (field.desc) {
								compare = sVal2.compareTo(sVal1);
							} else {
								compare = sVal1.compareTo(sVal2);
							}
						} catch (JSONException e) {
							Log.e(TAG, e.toString(), e);
						}
					} else {
						int iVal1 = 0;
						int iVal2 = 0;
						try {
							iVal1 = o1.getInt(field.name);
							iVal2 = o2.getInt(field.name);
							if (field.desc) {
								compare = iVal2 - iVal1;
							} else {
								compare = iVal1 - iVal2;
							}
						} catch (JSONException e) {
							Log.e(TAG, e.toString(), e);
						}
					}
					if (compare != 0) {
						break;
					}
				}
				return compare;
			}
		});
		for (JSONObject row : realList) {
			newList.put(row);
		}

		return newList;
	}

	private void mergeAll(RESTObject src, RESTObject oldValues, String tagName, String[] key, String sort) {
		mergeAll(src, oldValues, tagName, key, sort, false, null);
	}

	/**
	 * The merged list is written back under tagName, because sorting returns a new array.
	 */
	private void mergeAll(RESTObject src, RESTObject oldValues, String tagName, String[] key, String sort, boolean ignoreRemote, String[] valueKey) {
		JSONArray list = mergeAll(src.getJSONArray(tagName), oldValues.getJSONArray(tagName), key, sort, ignoreRemote, valueKey);
		oldValues.put(tagName, list);
	}

	/**
	 * Merges src rows into oldValues in place, matching on the key fields. For example, old [A, B]
	 * and src [B', C] keyed by id: C is appended and B takes the valueKey fields of B'. With
	 * ignoreRemote, unmatched rows marked with is_local 0 or null are not appended. A resort
	 * happens only when something was appended and a sort is given.
	 */
	private JSONArray mergeAll(JSONArray src, JSONArray oldValues, String[] key, String sort, boolean ignoreRemote, String[] valueKey) {
		boolean sorted = false;
		for (int i = 0; i < src.length(); i++) {
			try {
				JSONObject row = src.getJSONObject(i);
				JSONObject savedRow = findRow(oldValues, row, key);
				if (savedRow == null) {
					boolean added = true;
					if (ignoreRemote) {
						// rows explicitly marked as not local are skipped
						added = !(row.has("is_local") && (row.isNull("is_local") || (row.getInt("is_local") == 0)));
					}
					if (added) {
						oldValues.put(row);
						sorted = true;
					}
				} else if (valueKey != null) {
					for (String valueKeyName : valueKey) {
						if (!row.has(valueKeyName)) {
							continue;
						}
						try {
							if (row.isNull(valueKeyName)) {
								savedRow.put(valueKeyName, JSONObject.NULL);
							} else {
								savedRow.put(valueKeyName, (row.get(valueKeyName)).toString());
							}
						} catch (JSONException e) {
							Log.e(TAG, e.toString(), e);
						}
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString(), e);
			}
		}
		if (sorted && (!TextUtils.isEmpty(sort))) {
			return sort(oldValues, sort);
		}
		return oldValues;
	}

	/**
	 * Like the value-copy part of mergeAll, but it updates every matching row and never appends.
	 */
	public void mergeFields(JSONArray src, JSONArray oldValues, String[] key, String[] compareKey) {
		for (int i = 0; i < src.length(); i++) {
			try {
				JSONObject row = src.getJSONObject(i);
				for (int j = 0; j < oldValues.length(); j++) {
					JSONObject savedRow = oldValues.getJSONObject(j);
					if (isEqualKey(row, savedRow, key)) {
						for (String compareKeyName : compareKey) {
							if (!row.has(compareKeyName)) {
								continue;
							}
							try {
								if (row.isNull(compareKeyName)) {
									savedRow.put(compareKeyName, JSONObject.NULL);
								} else {
									savedRow.put(compareKeyName, (row.get(compareKeyName)).toString());
								}
							} catch (JSONException e) {
								Log.e(TAG, e.toString(), e);
							}
						}
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString(), e);
			}
		}
	}

	private String BundleToJSON(Bundle params) {
		JSONObject result = new JSONObject();
		for (String key : params.keySet()) {
			try {
				// Values go in as they are, but JSONToBundle reads every value back as a string,
				// so a replayed bundle holds only strings.
				result.put(key, params.get(key));
			} catch (JSONException e) {
				Log.e(TAG, e.toString(), e);
			}
		}
		return result.toString();
	}

	/**
	 * Invalid JSON is logged and gives an empty bundle; every value is read back with getString.
	 */
	private Bundle JSONToBundle(String str) {
		Bundle result = new Bundle();
		JSONObject jobj = null;
		try {
			jobj = new JSONObject(str);
		} catch (JSONException e) {
			Log.e(TAG, e.toString(), e);
		}
		if (jobj != null) {
			Iterator<String> iter = jobj.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				try {
					result.putString(key, jobj.getString(key));
				} catch (JSONException e) {
					Log.e(TAG, e.toString(), e);
				}
			}
		}
		return result;
	}

	/**
	 * Reads a table's column names once with a query that returns no rows ("where 1 = 0") and
	 * keeps them in the static cache for later calls.
	 */
	private List<String> getColumnNames(String tableName) {
		List<String> result;
		if (mCacheColumns.containsKey(tableName)) {
			result = (List<String>) mCacheColumns.get(tableName);
		} else {
			SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
			String query = "select * from " + tableName + " where 1 = 0";
			Cursor cursor = db.rawQuery(query, null);
			try {
				if (cursor == null) {
					result = new ArrayList<>();
				} else {
					result = Arrays.asList(cursor.getColumnNames());
				}
				mCacheColumns.put(tableName, result);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	/**
	 * Removes keys that are not columns, so server fields the local schema lacks do not break
	 * inserts.
	 */
	private void checkColumnNames(String tableName, ContentValues values) {
		ArrayList<String> keys = new ArrayList<String>(values.keySet());
		List<String> names = getColumnNames(tableName);
		for (String key : keys) {
			if (!names.contains(key)) {
				values.remove(key);
			}
		}
	}

	private String getOrder(boolean ascending) {
		return ascending ? "asc" : "desc";
	}

	/**
	 * One parsed term of a sort spec: field name, direction, and whether it compares as a string.
	 */
	private class SortField {
		public String name;
		public boolean desc;
		public boolean typeString;
	}

	/**
	 * Functions uploaded in two phases (step 0, then step 1 with the media).
	 */
	private static final List<String> mDeferredFunctions = Arrays.asList("ray-reflect");
	/**
	 * In-memory map from "file name,media type" to the reflection id already uploaded with that
	 * file, holding up to 1000 entries and lost when the process ends.
	 */
	private static final LruCache<String, String> mSentFiles = new LruCache<>(1000);
	/**
	 * Column names per table, filled on first use by getColumnNames.
	 */
	private static final HashMap<String, List<String>> mCacheColumns = new HashMap<>();
	private final String TAG = getClass().getSimpleName();
}
