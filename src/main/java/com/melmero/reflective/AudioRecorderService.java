/*
 * Records microphone audio in a started foreground service and keeps all recording state in static
 * fields, so activities can query and control it without binding. onStartCommand reads the intent
 * extras, shows the ongoing notification, sets up a MediaRecorder that writes AAC in MPEG-4 to a
 * file path or a content-URI descriptor, and starts a 100 ms main-thread loop. The loop refreshes
 * the UI about once a second and, for audio type 2, sends chat typing signals. A recording ends
 * through stop, cancel, the error listener or the max-duration listener. All four run stopRecorder
 * as the shared teardown, and stop() and cancel() also stop the service, whose onDestroy runs that
 * teardown again.
 */
package com.melmero.reflective;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class AudioRecorderService extends Service {
    private static final String TAG = "AudioRecorderService";

    public static final String ACTION_RECORDER_CLICK = "ACTION_RECORDER_CLICK";
    public static final String ACTION_RECORDER_CANCEL = "ACTION_RECORDER_CANCEL";

    /**
     * Posted on the static handler; teardown clears every callback on that handler rather than
     * removing just this runnable.
     */
    private Runnable mProgressRunnable;

    private static Handler mProgressHandler = new Handler(Looper.getMainLooper());
    /**
     * Moves forward only when a progress tick sees at least a second pass, so getTime advances in
     * steps of about one second rather than smoothly.
     */
    private static long mTimeCurrent;
    private static long mTimeStarted;

    /**
     * Blocks a second start while set; cleared only in onDestroy.
     */
    private static boolean mIsRunning;
    /**
     * Set only when the max duration is reached; a new start or resetFinished clears it.
     */
    private static boolean mIsFinished;
    private static Ray mRay;
    private static String mReflectionId;
    /**
     * Ids gathered through addReflection; joined with commas for the reflect call when no
     * reflection id came in the intent.
     */
    private static ArrayList<String> mReflections = new ArrayList<>();
    private static String mUriString;
    private static LatLng mLatLng;
    private static Chat mChat;
    private static MediaRecorder mRecorder;
    private static ParcelFileDescriptor mParcelFileDescriptor;
    /**
     * Is -1 when the extra is missing; any value other than 2 uses the voice-note settings keys,
     * and types 0 and 2 get their own finishing steps.
     */
    private static int mAudioType;
    /**
     * Zero after stopTyping, so the first tick of a later type-2 recording sends a typing signal
     * at once.
     */
    private static long mLastTypingTime;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; no binding is offered.
        return null;
    }

    @Override
    public void onDestroy() {
        // Cleared before the UI refresh below, so screens see the recording as stopped and getTime
        // returns 0.
        mIsRunning = false;

        try {
            // Stop foreground to remove the notification.
            stopForeground(true);

            // Does nothing to a recorder or descriptor that stop() or cancel() already cleared,
            // but it still sends a typing-stopped signal for type 2.
            stopRecorder();
            updateUI();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // If we're already running, kill this start.
            if (mIsRunning) return START_STICKY;

            // Nothing to record without the start intent.
            if (intent == null) {
                stopSelf();
                // Not sticky, so the system does not schedule this empty start again.
                return START_NOT_STICKY;
            }
            // Set before any step that can throw; on failure the catch block stops the service,
            // and onDestroy clears it.
            mIsRunning = true;

            mIsFinished = false;

            mAudioType = intent.getIntExtra("AUDIO_TYPE", -1);
            mRay = (Ray) intent.getSerializableExtra("RAY");
            mReflectionId = intent.getStringExtra("REFLECTION_ID");
            mUriString = intent.getStringExtra("URI_STRING");
            mLatLng = intent.getParcelableExtra("LATLNG");
            mChat = (Chat) intent.getSerializableExtra("CHAT");
            // A default chat keeps the later name lookup and typing calls from working on null.
            if (mChat == null) mChat = new Chat();

            // Drops the reflection ids left over from the previous recording.
            mReflections.clear();

            // Id 4 is shared by the finished notification and by the cancel in resetFinished; the
            // microphone service type is passed only on API 30 and above.
            startForeground(4, createNotification(false).build(), Build.VERSION.SDK_INT >= 30 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);

            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            Uri uri = Uri.parse(mUriString);
            String scheme = uri.getScheme();
            // A missing or file scheme writes straight to the path; any other scheme opens a
            // read-write descriptor, which stays open until stopRecorder closes it.
            if (scheme == null || scheme.equals("file")) {
                mRecorder.setOutputFile(uri.getPath());
            } else {
                mParcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "rw");
                mRecorder.setOutputFile(mParcelFileDescriptor.getFileDescriptor());
            }

            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setAudioChannels(1);
            // The setting is multiplied by 1024, so a value of 32 gives 32768 bits per second.
            mRecorder.setAudioEncodingBitRate(1024 * Settings.getInt(mAudioType == 2 ? "Media.voiceMessageBitRate" : "Media.voiceNoteBitRate"));
            mRecorder.setAudioSamplingRate(Settings.getInt(mAudioType == 2 ? "Media.voiceMessageSamplingRate" : "Media.voiceNoteSamplingRate"));
            // The setting is in seconds; 60 becomes 60000 ms.
            mRecorder.setMaxDuration(Settings.getInt(mAudioType == 2 ? "Media.voiceMessageDuration" : "Media.voiceNoteDuration") * 1000);
            mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        mIsFinished = true;
                        // Stops the progress loop before teardown so no tick runs against a
                        // released recorder.
                        mProgressHandler.removeCallbacksAndMessages(null);
                        stopRecorder();
                        Utils.submitUri(Uri.parse(mUriString));
                        stopSelf();


                        // Swaps the ongoing notification for the finished one under the same id;
                        // it is auto-cancelled and has a delete intent, so it stays until the user
                        // acts on it.
                        stopForeground(true);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(4, createNotification(true).build());

                        if (mAudioType == 0 && !ShareActivity.isPublishing() && !TextUtils.isEmpty(mRay.id)) {
                            // Copied into finals because the static fields may change through a
                            // later recording before the reflect callback runs.
                            final String uriString = mUriString;
                            final LatLng latLng = mLatLng;
                            // The reflection-id argument is mReflectionId when set, else the
                            // collected ids joined, e.g. ["a","b"] gives "a,b". The flag before it
                            // is true only for ray type 1 or 2 created by the current user.
                            mRay.reflect(null, 2, uriString, latLng, null, false, null, Utils.getCreatedAt(), null, false, false, (mRay.type == 1 || mRay.type == 2) && mRay.creator_id == Utils.getUser().id, null, TextUtils.isEmpty(mReflectionId) ? TextUtils.join(",", mReflections) : mReflectionId, 0, new RESTClient.OnRayReflectListener() {
                                @Override
                                public void onFinish(RESTObject response, String id, String rayId) {
                                    RayActivity rayActivity = Utils.getRayActivity();
                                    if (rayActivity != null)
                                        rayActivity.reflectionPosted(response, id);

                                    VoiceNoteActivity voiceNoteActivity = Utils.getVoiceNoteActivity();
                                    if (voiceNoteActivity != null)
                                        voiceNoteActivity.reflectionPosted(response, id, uriString, latLng);

                                    // Both activities are told of the result whatever it is; the
                                    // local broadcast goes out only on success.
                                    if (response.getResult() == RESTClient.RESTResult.SUCCESS) {
                                        Intent localIntent = new Intent("com.melmero.reflective.VOICE_NOTE_RECORDING_FINISHED");
                                        localIntent.putExtra("RAY_ID", rayId);
                                        localIntent.putExtra("LATLNG", latLng);
                                        LocalBroadcastManager.getInstance(AudioRecorderService.this).sendBroadcast(localIntent);

                                    }
                                }
                            });
                        } else if (mAudioType == 2) {
                            // A voice message is wrapped as a gallery item of media type 2 and
                            // published to the recording's chat.
                            GalleryItem galleryItem = new GalleryItem();
                            galleryItem.media_type = 2;
                            galleryItem.uri = mUriString;

                            ArrayList<ShareItem> shareItems = new ArrayList<>();
                            shareItems.add(ShareItem.itemGalleryItem(galleryItem));

                            ShareActivity.publish(mChat, shareItems, false, null);
                        }
                    }
                }
            });
            mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    // On a recorder error the file is deleted and never submitted.
                    stopRecorder();
                    deleteMedia();
                    stopSelf();
                }
            });
            mRecorder.prepare();
            mRecorder.start();

            mTimeStarted = SystemClock.elapsedRealtime();
            mTimeCurrent = mTimeStarted;

            mProgressRunnable = new Runnable() {
                @Override
                public void run() {
                    long timeNow = SystemClock.elapsedRealtime();
                    // Example: started at 10000 ms, ticks at 10100…10900 change nothing; at 11000
                    // the gap reaches 1000, so mTimeCurrent becomes 11000 and getTime returns
                    // 1000.
                    if (timeNow - mTimeCurrent >= DateUtils.SECOND_IN_MILLIS) {
                        mTimeCurrent = timeNow;
                        updateUI();
                    }

                    // Resends typing state 2 each time the configured interval has passed, keeping
                    // the chat's typing indicator alive while recording.
                    if (mAudioType == 2 && System.currentTimeMillis() - mLastTypingTime > Settings.getInt("UI.typingSendInterval")) {
                        mLastTypingTime = System.currentTimeMillis();
                        App.getREST().chatTyping(mChat, 2);
                    }
                    // Reschedules itself; the loop ends only when the handler's callbacks are
                    // cleared.
                    mProgressHandler.postDelayed(this, 100);
                }
            };
            mProgressHandler.postDelayed(mProgressRunnable, 100);

            updateUI();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            // Tears down whatever was set up before the failure; mIsRunning stays set until
            // onDestroy runs.
            stopRecorder();
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Builds either the ongoing red notification with a chronometer or the finished one, which
     * auto-cancels and sends ACTION_RECORDER_CANCEL when dismissed; tapping either opens
     * NotificationClickActivity with ACTION_RECORDER_CLICK.
     */
    private NotificationCompat.Builder createNotification(boolean isFinished) {
        // Create intent that will bring us to the recording activity.
        Intent recordingIntent = new Intent(this, NotificationClickActivity.class);
        recordingIntent.setAction(ACTION_RECORDER_CLICK);

        String text;
        if (isFinished) {
            text = getString(mAudioType == 2 ? R.string.text_voice_message_recording_finished : R.string.text_voice_note_recording_finished);
        } else {
            if (mAudioType == 2) {
                // Voice-message text names the chat being recorded for.
                text = getString(R.string.text_voice_message_recording, mChat.name);
            } else {
                text = getString(R.string.text_voice_note_recording);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Notification.getChannelId(4))
                .setSmallIcon(R.drawable.ic_stat_mic)
                .setContentText(text)
                .setTicker(text)
                .setColor(isFinished ? Color.TRANSPARENT : Color.RED)
                .setContentIntent(PendingIntent.getActivity(this, 0, recordingIntent, Utils.getIntentFlags()));

        if (isFinished) {
            builder.setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);

            // Intent sent when the notification is dismissed.
            Intent deleteIntent = new Intent(this, DeleteNotificationReceiver.class);
            deleteIntent.setAction(ACTION_RECORDER_CANCEL);
            builder.setDeleteIntent(PendingIntent.getBroadcast(this, 0, deleteIntent, Utils.getIntentFlags()));
        } else {
            builder.setOngoing(true);
            builder.setUsesChronometer(true);
        }

        return builder;
    }

    private static void stopRecorder() {
        // Clears every pending tick on the shared main-thread handler.
        mProgressHandler.removeCallbacksAndMessages(null);

        if (mRecorder != null) {
            try {
                // Separate try blocks let release and the descriptor close run even when stop
                // throws, as MediaRecorder.stop does when no valid audio was captured.
                mRecorder.stop();
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            try {
                mRecorder.release();
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
        }
        // Nulled so later teardown calls skip the recorder.
        mRecorder = null;

        if (mParcelFileDescriptor != null) {
            try {
                mParcelFileDescriptor.close();
            } catch (Exception ignored) {
            }
        }
        mParcelFileDescriptor = null;

        stopTyping();
    }

    private static void stopTyping() {
        // Only chat recordings send typing state; state 0 ends the indicator and the reset time
        // makes the next recording signal at once.
        if (mAudioType == 2) {
            mLastTypingTime = 0;
            App.getREST().chatTyping(mChat, 0);
        }
    }

    /**
     * Asks each screen that Utils currently returns to redraw; the null checks skip screens that
     * are not open.
     */
    private void updateUI() {
        RayActivity rayActivity = Utils.getRayActivity();
        if (rayActivity != null)
            rayActivity.updateVoiceNoteRecordingUI();

        ShareActivity shareActivity = Utils.getShareActivity();
        if (shareActivity != null)
            shareActivity.updateUI();

        VoiceNoteActivity voiceNoteActivity = Utils.getVoiceNoteActivity();
        if (voiceNoteActivity != null) voiceNoteActivity.updateUI();

        ChatActivity chatActivity = Utils.getChatActivity();
        if (chatActivity != null) chatActivity.updateUI();
    }

    public static boolean isRunning() {
        return mIsRunning;
    }

    public static boolean isFinishedRecording() {
        // True only after a max-duration finish, once the service has stopped and before
        // resetFinished.
        return !mIsRunning && mIsFinished;
    }

    public static int getTime() {
        // Milliseconds in whole-second steps, or 0 when not running.
        return mIsRunning ? (int) (mTimeCurrent - mTimeStarted) : 0;
    }

    public static int getAudioType() {
        return mAudioType;
    }

    public static String getRayId() {
        return mRay == null ? null : mRay.id;
    }

    public static void setRayId(String rayId) {
        // Changes the ray the max-duration path reflects on and the id isThisRay compares against.
        if (mRay != null) mRay.id = rayId;
    }

    public static String getReflectionId() {
        return mReflectionId;
    }

    public static String getUri() {
        return mUriString;
    }

    public static LatLng getLatLng() {
        return mLatLng;
    }

    public static Chat getChat() {
        return mChat;
    }

    public static ArrayList<String> getReflections() {
        // Returns the live list, so callers see and can change the service's own ids.
        return mReflections;
    }

    public static void addReflection(String id) {
        // Skips duplicates, so each id appears once in the joined string.
        if (!mReflections.contains(id))
            mReflections.add(id);
    }

    public static void stop() {
        // Keeps the media and submits its URI; stopping the service then runs onDestroy, which
        // repeats the teardown.
        stopRecorder();
        Utils.submitUri(Uri.parse(mUriString));

        Context context = App.getAppContext();
        context.stopService(new Intent(context, AudioRecorderService.class));
    }

    public static void cancel() {
        // Same as stop, except the recorded media is deleted instead of submitted.
        stopRecorder();
        deleteMedia();

        Context context = App.getAppContext();
        context.stopService(new Intent(context, AudioRecorderService.class));
    }

    public static void deleteMedia() {
        // Uses the same scheme rule as the recorder setup, deleting by path for file or missing
        // schemes and through the URI otherwise.
        Uri uri = Uri.parse(mUriString);
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            Utils.deleteFile(uri.getPath());
        } else {
            Utils.deleteUri(uri);
        }
    }

    public static void resetFinished() {
        mIsFinished = false;
        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the finished notification, which uses id 4.
        notificationManager.cancel(4);
    }

    private static boolean isThisRay(String rayId) {
        String recordingRayId = getRayId();
        // && binds tighter than ||, so null and "" count as the same ray; otherwise the ids must
        // be equal.
        return TextUtils.isEmpty(recordingRayId) && TextUtils.isEmpty(rayId) || TextUtils.equals(recordingRayId, rayId);
    }

    public static boolean isRecording(String rayId) {
        // Only ray voice notes (type 0) count; chat voice messages never match.
        return isRunning() && getAudioType() == 0 && isThisRay(rayId);
    }

    public static boolean isFinished(String rayId) {
        return isFinishedRecording() && getAudioType() == 0 && isThisRay(rayId);
    }

    public static boolean isForRay() {
        // True when the recording was started without a reflection id.
        return TextUtils.isEmpty(AudioRecorderService.getReflectionId());
    }
}
