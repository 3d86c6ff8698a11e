/*
 * Plays one remote or local voice note at a time in a foreground service backed by a single static
 * ExoPlayer, and passes state, progress and audio-level events to registered listeners. Callers
 * start playback through the static play method, which packs its arguments into an Intent;
 * onStartCommand reads them and then reuses, resumes or replaces the current player. Player
 * callbacks go through doOnPlayerStateChanged, which reposts the notification when play/pause
 * flips and then notifies listeners. A main-thread handler re-runs updateProgress every 100 ms
 * while the player is neither idle nor ended, and the static controls act on whatever player is
 * current.
 */
package com.melmero.reflective;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

public class AudioPlayerService extends Service {

    /**
     * Called from updateState, updateProgress and updateLevel for every registered listener, in
     * registration order.
     */
    public interface EventListener {
        void onStateChange();
        void onProgress();
        void onCapture(LevelAudioProcessor.PcmData pcmData);
    }

    /**
     * Bound to the main looper, so progress ticks and the listener calls they trigger run on the
     * main thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Re-enters updateProgress, which posts this runnable again, forming a 100 ms polling loop
     * that ends once the player is null, idle or ended.
     */
    private static Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Static and shared across service instances; a listener stays referenced until removeListener
     * is called.
     */
    private static ArrayList<EventListener> mListeners = new ArrayList<>();

    public static final String ACTION_PLAYER_PLAY = "ACTION_PLAYER_PLAY";
    public static final String ACTION_PLAYER_PAUSE = "ACTION_PLAYER_PAUSE";
    public static final String ACTION_PLAYER_CLICK = "ACTION_PLAYER_CLICK";
    public static final String ACTION_PLAYER_CANCEL = "ACTION_PLAYER_CANCEL";

    /**
     * These keys, plus the literal AUDIO_TYPE, RAY_ID, REFLECTION_ID and CHAT keys, must match
     * between play and onStartCommand.
     */
    private static final String ARG_VOICE_NOTE_ID = "VOICE_NOTE_ID";
    private static final String ARG_URI_STRING = "URI_STRING";
    private static final String ARG_POSITION   = "POSITION";
    private static final String ARG_TITLE      = "TITLE";
    private static final String ARG_SUBTITLE   = "SUBTITLE";

    /**
     * Static so the static getters can answer without a service instance; mVoiceNoteId identifies
     * the loaded note and gates getDuration, getCurrentPosition and the reuse checks.
     */
    private static String mVoiceNoteId;
    private static int mAudioType;
    private static String mRayId;
    private String mReflectionId;
    private String mTitle;
    private String mSubtitle;
    private Chat mChat;

    /**
     * Last play-when-ready value that the notification was built from, so the notification is
     * reposted only when it changes.
     */
    private boolean mIsPlaying;
    /**
     * Null whenever nothing is loaded; release resets it.
     */
    private static SimpleExoPlayer mPlayer;

    private static final String TAG = "AudioPlayerService";

    /**
     * Exceptions from starting the service are logged and swallowed, so the caller gets no failure
     * signal.
     */
    public static void play(String voiceNoteId, String uriString, long position, String title, String subtitle, int audioType, String rayId, String reflectionId, Chat chat) {
        Context context = App.getAppContext();

        Intent intent = new Intent(context, AudioPlayerService.class);
        intent.putExtra(ARG_VOICE_NOTE_ID, voiceNoteId);
        intent.putExtra(ARG_URI_STRING, uriString);
        intent.putExtra(ARG_POSITION, position);
        intent.putExtra(ARG_TITLE, title);
        intent.putExtra(ARG_SUBTITLE, subtitle);
        intent.putExtra("AUDIO_TYPE", audioType);
        intent.putExtra("RAY_ID", rayId);
        intent.putExtra("REFLECTION_ID", reflectionId);
        intent.putExtra("CHAT", chat);

        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Stopping the service runs onDestroy, which releases the player.
     */
    public static void stop() {
        Context context = App.getAppContext();

        Intent intent = new Intent(context, AudioPlayerService.class);
        context.stopService(intent);
    }

    @Override
    public void onDestroy() {
        try {
            stopForeground(true);

            // Releasing before updateState means listeners querying isPlaying during onStateChange
            // already see false.
            release();
            updateState();
            updateProgress();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; the existing player, if any, is left untouched.
        if (intent == null) {
            return START_STICKY;
        }

        try {
            Context context = App.getAppContext();

            String voiceNoteId = intent.getStringExtra(ARG_VOICE_NOTE_ID);
            String uriString = intent.getStringExtra(ARG_URI_STRING);
            long position = intent.getLongExtra(ARG_POSITION, 0);
            mTitle = intent.getStringExtra(ARG_TITLE);
            mSubtitle = intent.getStringExtra(ARG_SUBTITLE);
            // Defaults to -1 when the extra is absent.
            mAudioType = intent.getIntExtra("AUDIO_TYPE", -1);
            mRayId = intent.getStringExtra("RAY_ID");
            mReflectionId = intent.getStringExtra("REFLECTION_ID");
            mChat = (Chat) intent.getSerializableExtra("CHAT");
            // Keeps a non-null Chat for the notification's click intent.
            if (mChat == null) {
                mChat = new Chat();
            }

            // Reuse the current player when the same voice note is requested again
            if (mPlayer != null) {
                // Same note while buffering or playing: keep it as is; same note while paused:
                // resume; any other note: tear down and rebuild. For example, playing note A and
                // requesting B stops A, releases it and builds a fresh player for B.
                if (isLoading()) {
                    if (TextUtils.equals(mVoiceNoteId, voiceNoteId)) {
                        return START_STICKY;
                    }
                } else if (isPlaying()) {
                    if (TextUtils.equals(mVoiceNoteId, voiceNoteId)) {
                        return START_STICKY;
                    }
                    mPlayer.stop();
                } else {
                    if (TextUtils.equals(mVoiceNoteId, voiceNoteId)) {
                        mPlayer.setPlayWhenReady(true);
                        return START_STICKY;
                    }
                }

                // Reached only when a different note was requested; release also cancels the
                // pending progress tick.
                release();
            }

            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();

            // Forwards each captured PCM buffer to updateLevel, which passes it to every
            // listener's onCapture.
            LevelRenderersFactory renderersFactory = new LevelRenderersFactory(context, new LevelAudioProcessor.LevelListener() {
                @Override
                public void onCapture(LevelAudioProcessor.PcmData pcmData) {
                    updateLevel(pcmData);
                }
            });
            // Extension renderers are preferred over the built-in ones when both can play the
            // stream.
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

            mPlayer = new SimpleExoPlayer.Builder(context, renderersFactory)
                    .setTrackSelector(new DefaultTrackSelector(context, trackSelectionFactory))
                    .build();
            // Routing play-when-ready changes through the same handler as state changes lets a
            // pause or resume refresh the notification; a playback error stops the service, whose
            // onDestroy releases the player.
            mPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    doOnPlayerStateChanged(playbackState);
                }

                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    doOnPlayerStateChanged(mPlayer.getPlaybackState());
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    stopSelf();
                }

                @Override
                public void onCues(List<Cue> cues) {
                }

                @Override
                public void onMetadata(Metadata metadata) {
                }
            });

            // Set before the media source is built, so the id queries match the new note from here
            // on.
            mVoiceNoteId = voiceNoteId;
            // Progressive (non-adaptive) source; DefaultDataSourceFactory serves HTTP through the
            // given factory with an app-name user agent and also handles local URIs.
            MediaSource mediaSource = new ProgressiveMediaSource.Factory(
                            new DefaultDataSourceFactory(context,
                                    new DefaultHttpDataSource.Factory()
                                            .setUserAgent(Util.getUserAgent(context, getString(R.string.app_name)))))
                            .createMediaSource(new MediaItem.Builder().setUri(Uri.parse(uriString)).build());
            mPlayer.setMediaSource(mediaSource);

            mPlayer.prepare();
            mPlayer.setPlayWhenReady(true);
            // Zero, the default when no position was passed, means start from the beginning, so no
            // seek is issued.
            if (position > 0) {
                mPlayer.seekTo(position);
            }

            // Just after setPlayWhenReady(true) this is true, so the first notification shows the
            // pause action.
            mIsPlaying = isPlaying();
            // Notification id 3 matches the channel lookup in createNotification; the
            // media-playback type is passed only on API 30 and above.
            startForeground(3, createNotification().build(),
                    Build.VERSION.SDK_INT < 30 ? 0 : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

        // Sticky is returned on every path, including after a caught exception.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients use the static methods instead.
        return null;
    }

    /**
     * Does nothing when no player exists, so repeated calls are harmless; removing the callback
     * keeps a queued tick from outliving the player.
     */
    private void release() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;

            mHandler.removeCallbacks(mProgressRunnable);
        }
    }

    /**
     * Ended stops the service; idle only notifies listeners; any other state reposts the
     * notification when isPlaying flipped. For example, a user pause turns playWhenReady false,
     * mIsPlaying true differs, so the notification is rebuilt with the play action.
     */
    private void doOnPlayerStateChanged(int playbackState) {
        if (playbackState == Player.STATE_ENDED) {
            stopSelf();
        } else if (playbackState != Player.STATE_IDLE) {
            boolean isPlaying = isPlaying();
            if (mIsPlaying != isPlaying) {
                mIsPlaying = isPlaying;
                startForeground(3, createNotification().build(),
                        Build.VERSION.SDK_INT >= 30 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0);
            }
        }

        updateState();
        updateProgress();
    }

    private static void updateState() {
        for (EventListener listener : mListeners) {
            listener.onStateChange();
        }
    }

    /**
     * Removing before reposting keeps at most one tick queued even when seekTo and player
     * callbacks call this concurrently with the loop.
     */
    private static void updateProgress() {
        if (mPlayer == null) {
            return;
        }

        mHandler.removeCallbacks(mProgressRunnable);

        int playbackState = mPlayer.getPlaybackState();
        if ((playbackState != Player.STATE_IDLE) && (playbackState != Player.STATE_ENDED)) {
            mHandler.postDelayed(mProgressRunnable, 100);
        }

        for (EventListener listener : mListeners) {
            listener.onProgress();
        }
    }

    private static void updateLevel(LevelAudioProcessor.PcmData pcmData) {
        for (EventListener listener : mListeners) {
            listener.onCapture(pcmData);
        }
    }

    public static void addListener(EventListener listener) {
        // Duplicates are detected with equals; null is ignored.
        if ((listener != null) && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public static void removeListener(EventListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Tapping opens NotificationClickActivity with the current note's context; dismissing or the
     * cancel button broadcasts ACTION_PLAYER_CANCEL; the single play/pause action sits at
     * compact-view index 0.
     */
    private NotificationCompat.Builder createNotification() {
        Intent intent = new Intent(this, NotificationClickActivity.class);
        intent.setAction(ACTION_PLAYER_CLICK);
        intent.putExtra("AUDIO_TYPE", mAudioType);
        intent.putExtra("RAY_ID", mRayId);
        intent.putExtra("REFLECTION_ID", mReflectionId);
        intent.putExtra("CHAT", mChat);
        Intent deleteIntent = new Intent(this, DeleteNotificationReceiver.class);
        deleteIntent.setAction(ACTION_PLAYER_CANCEL);

        // All pending intents share request code 0; their differing actions keep them distinct,
        // since intent matching compares the action.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Notification.getChannelId(3));
        builder.setSmallIcon(R.drawable.ic_stat_play)
                .setContentTitle(mTitle)
                .setContentText(mSubtitle)
                .setTicker(mSubtitle)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, Utils.getIntentFlags()))
                .setDeleteIntent(PendingIntent.getBroadcast(this, 0, deleteIntent, Utils.getIntentFlags()))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(PendingIntent.getBroadcast(this, 0, deleteIntent, Utils.getIntentFlags())));

        if (isPlaying()) {
            Intent pauseIntent = new Intent(this, NotificationReceiver.class);
            pauseIntent.setAction(ACTION_PLAYER_PAUSE);
            builder.addAction(R.drawable.ic_pause_simple, getString(R.string.action_pause), PendingIntent.getBroadcast(this, 0, pauseIntent, Utils.getIntentFlags()));
        } else {
            Intent playIntent = new Intent(this, NotificationReceiver.class);
            playIntent.setAction(ACTION_PLAYER_PLAY);
            builder.addAction(R.drawable.ic_play_simple, getString(R.string.action_play), PendingIntent.getBroadcast(this, 0, playIntent, Utils.getIntentFlags()));
        }

        return builder;
    }

    /**
     * Resumes the current player; no effect when nothing is loaded or it is already playing.
     */
    public static void play() {
        if (mPlayer != null) {
            if (!isPlaying()) {
                mPlayer.setPlayWhenReady(true);
            }
        }
    }

    public static void pause() {
        if (mPlayer != null) {
            if (isPlaying()) {
                mPlayer.setPlayWhenReady(false);
            }
        }
    }

    /**
     * True only while buffering, regardless of whether playback was requested.
     */
    public static boolean isLoading() {
        return (mPlayer != null) && (mPlayer.getPlaybackState() == Player.STATE_BUFFERING);
    }

    /**
     * Reflects play-when-ready, not audible output, so it is true while buffering with play
     * requested.
     */
    public static boolean isPlaying() {
        return (mPlayer != null) && mPlayer.getPlayWhenReady();
    }

    /**
     * Returns -1 when no player exists, the id is empty, or another note is loaded; otherwise
     * ExoPlayer may still report an unset time before the duration is known.
     */
    public static long getDuration(String voiceNoteId) {
        if ((mPlayer != null) && !TextUtils.isEmpty(voiceNoteId) && TextUtils.equals(mVoiceNoteId, voiceNoteId)) {
            return mPlayer.getDuration();
        }
        return -1;
    }

    public static long getCurrentPosition(String voiceNoteId) {
        if ((mPlayer != null) && !TextUtils.isEmpty(voiceNoteId) && TextUtils.equals(mVoiceNoteId, voiceNoteId)) {
            return mPlayer.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Calling updateProgress right away lets listeners see the new position without waiting for
     * the next tick.
     */
    public static void seekTo(long position) {
        if (mPlayer != null) {
            mPlayer.seekTo(position);
            updateProgress();
        }
    }

    /**
     * These getters report the last requested values; release does not clear them, so they persist
     * after the service stops.
     */
    public static String getVoiceNoteId() {
        return mVoiceNoteId;
    }

    public static int getAudioType() {
        return mAudioType;
    }

    public static String getRayId() {
        return mRayId;
    }
}
