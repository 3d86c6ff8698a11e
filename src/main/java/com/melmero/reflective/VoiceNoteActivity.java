/*
 * Shows the voice notes of one ray as a paged list and lets the user record, pick, play, delete
 * and attach a note to one reflection. onCreate reads the Ray and Reflection from the intent,
 * builds the adapter whose row callbacks call the REST client, and starts a ListFetcher that fills
 * the shared mList page by page. A long press on the record button starts a recording and a later
 * short press stops it. The stopped recording is then sent through onActivityResult, the same path
 * an audio file picked with the attach button takes. Both paths post the audio with mRay.reflect,
 * and reflectionPosted puts the new note at the top and marks it attached. The attached note's id
 * is kept in the adapter and handed back as the activity result when leaving.
 */
package com.melmero.reflective;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class VoiceNoteActivity extends AppCompatActivity {
    /**
     * Request code this activity passes to its own onActivityResult after stopping the recorder;
     * it selects the recorder's file and the location saved when recording started.
     */
    private final static int REQ_TAKE_AUDIO = 9001;
    /**
     * Request code handed to Utils.chooseAudio; its result carries the picked audio's Uri in the
     * intent data.
     */
    private final static int REQ_CHOOSE_AUDIO = 9002;

    private VoiceNoteAdapter mAdapter;
    /**
     * Backing list shared by the adapter and the fetcher; newly posted notes are inserted at index
     * 0.
     */
    private ArrayList<VoiceNote> mList;
    private ListFetcher<VoiceNote> mFetcher;
    private RecyclerView mListView;
    private TextView mListEmpty;
    private Ray mRay;
    private View mRecordingLayout;
    private TextView mRecordingTime;
    private Reflection mReflection;
    private FloatingActionButton mBtnRecord;
    private FloatingActionButton mBtnAttach;
    /**
     * Becomes true after the first successful page fetch; until then onBackPressed sets no result.
     */
    private boolean mReady;
    /**
     * Registered only between onResume and onPause, so the rows follow the player only while
     * visible.
     */
    private AudioPlayerService.EventListener mPlayerListener;
    /**
     * Location captured when a recording was started, saved across recreation so the posted note
     * carries where recording began rather than where it ended.
     */
    private LatLng mRecordAudioLatLng;
    /**
     * Original tint of the record button, restored by updateUI when no matching recording is
     * running.
     */
    private ColorStateList mButtonBackground;
    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_note);

        Utils.setupToolbar(this);

        mListView = (RecyclerView) findViewById(R.id.list);
        mListEmpty = (TextView) findViewById(R.id.list_empty);
        mRecordingLayout = findViewById(R.id.recording_layout);
        mRecordingTime = (TextView) findViewById(R.id.recording_time);
        mBtnRecord = (FloatingActionButton) findViewById(R.id.record);
        mBtnAttach = (FloatingActionButton) findViewById(R.id.attach);
        mProgress = findViewById(R.id.progress);

        // Both extras must be present: mRay and mReflection are dereferenced unconditionally
        // below, starting with the adapter's constructor arguments.
        mRay = (Ray) getIntent().getSerializableExtra("RAY");
        mReflection = (Reflection) getIntent().getSerializableExtra("REFLECTION");

        // With RAY_PARTIAL set, recording and attaching stay disabled until mRay.get reports
        // success; on ERROR they stay disabled and only a snackbar appears.
        if (getIntent().getBooleanExtra("RAY_PARTIAL", false)) {
            mBtnRecord.setEnabled(false);
            mBtnAttach.setEnabled(false);
            mRay.get(this, new RESTClient.OnResultListener() {
                @Override
                public void onFinish(final RESTObject result) {
                    switch (result.getResult()) {
                        case SUCCESS:
                            mBtnRecord.setEnabled(true);
                            mBtnAttach.setEnabled(true);
                            break;
                        case ERROR:
                            Utils.showSnackbar(mProgress, result.getError());
                            break;
                    }
                }
            });
        }

        // Only on first creation; after recreation the fragment manager restores the preview
        // itself, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.preview_container, PreviewFragment.newInstance(mRay, mReflection, true))
                    .commit();
        }

        // Captured before updateUI can replace the tint with red.
        mButtonBackground = mBtnRecord.getBackgroundTintList();

        mListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        Utils.setHasFixedSize(mListView);

        mListView.addItemDecoration(new DividerItemDecoration(this));

        mList = new ArrayList<>();

        // The reflection's current voice_note_id seeds which row's radio starts checked.
        mAdapter = new VoiceNoteAdapter(mList, mReflection.voice_note_id, mRay.id, mReflection.id, mRay.description, new VoiceNoteAdapter.OnItemClickListener() {
            @Override
            public void onDeleteClick(final VoiceNote item) {
                Utils.confirm(
                        VoiceNoteActivity.this,
                        null,
                        getString(R.string.dialog_message_delete_voice_note),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Progress covers the list while the delete request runs and is
                                // hidden again after both SUCCESS and ERROR.
                                Utils.showProgress(true, mProgress, null, mListView);
                                App.getREST().voiceNoteDelete(
                                        VoiceNoteActivity.this,
                                        item.id,
                                        new RESTClient.OnResultListener() {
                                            @Override
                                            public void onFinish(final RESTObject result) {
                                                switch (result.getResult()) {
                                                    case SUCCESS:
                                                        // remove also clears the attached id when the
                                                        // deleted note was the attached one.
                                                        mAdapter.remove(item.id);
                                                        refreshListEmpty();
                                                        break;
                                                    case ERROR:
                                                        Utils.showSnackbar(mProgress, result.getError());
                                                        break;
                                                }
                                                Utils.showProgress(false, mProgress, null, mListView);
                                            }
                                        });
                            }
                        });
            }

            @Override
            public void onAttachClick(final VoiceNote item, CustomRadioButton radio) {
                // Snapshot of the attached note's id, used to roll back the optimistic change if
                // the request ends in ERROR or CANCEL.
                final String id = mAdapter.getVoiceNoteId();
                // Tapping the note that is already attached asks to detach it; tapping any other
                // note attaches it at once without a dialog.
                if (TextUtils.equals(item.id, id)) {
                    Utils.confirm(
                            VoiceNoteActivity.this,
                            null,
                            getString(R.string.dialog_message_detach_voice_note),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Optimistic detach: the radio clears before the request, is
                                    // restored to id on ERROR or CANCEL, and stays cleared on
                                    // SUCCESS.
                                    mAdapter.setVoiceNoteId(null);

                                    Utils.showProgress(true, mProgress, null, mListView);

                                    // A null voice note id is sent to detach.
                                    App.getREST().reflectionAttachVoiceNote(
                                            VoiceNoteActivity.this,
                                            mReflection.id,
                                            null,
                                            new RESTClient.OnResultListener() {
                                                @Override
                                                public void onFinish(final RESTObject result) {
                                                    switch (result.getResult()) {
                                                        case ERROR:
                                                            mAdapter.setVoiceNoteId(id);
                                                            Utils.showSnackbar(mProgress, result.getError());
                                                            break;
                                                        case CANCEL:
                                                            mAdapter.setVoiceNoteId(id);
                                                            break;
                                                    }
                                                    Utils.showProgress(false, mProgress, null, mListView);
                                                }
                                            });
                                }
                            });

                } else {
                    // Optimistic attach: e.g. with note A attached and B tapped, B is checked
                    // immediately and A is checked again if the request ends in ERROR or CANCEL.
                    mAdapter.setVoiceNoteId(item.id);

                    Utils.showProgress(true, mProgress, null, mListView);

                    App.getREST().reflectionAttachVoiceNote(
                            VoiceNoteActivity.this,
                            mReflection.id,
                            item.id,
                            new RESTClient.OnResultListener() {
                                @Override
                                public void onFinish(final RESTObject result) {
                                    switch (result.getResult()) {
                                        case ERROR:
                                            mAdapter.setVoiceNoteId(id);
                                            Utils.showSnackbar(mProgress, result.getError());
                                            break;
                                        case CANCEL:
                                            mAdapter.setVoiceNoteId(id);
                                            break;
                                    }
                                    Utils.showProgress(false, mProgress, null, mListView);
                                }
                            });
                }
            }
        });

        mAdapter.setHasStableIds(true);
        mListView.setAdapter(mAdapter);

        // Page size and the scroll threshold for loading the next page come from settings.
        mFetcher = new ListFetcher<VoiceNote>(VoiceNote.class, mList, mAdapter, mListView, Settings.getInt("Pagination.listPageSize"), Settings.getInt("Pagination.verticalListThreshold")) {
            @Override
            public AsyncTask doFetch(int page) {
                return App.getREST().voiceNoteList(
                        VoiceNoteActivity.this,
                        mRay.id,
                        page,
                        new RESTClient.OnVoiceNoteListListener() {
                            @Override
                            public void onFinish(final RESTObject result, final VoiceNote[] voiceNotes) {
                                // The fetcher is fed first so mList already holds the new page
                                // when refreshListEmpty checks its size.
                                mFetcher.onFetchEnd(result, voiceNotes);
                                switch (result.getResult()) {
                                    case SUCCESS:
                                        // Any successful page marks the list as loaded, which
                                        // enables the result set in onBackPressed.
                                        mReady = true;
                                        refreshListEmpty();
                                        break;
                                    case ERROR:
                                        Utils.showSnackbar(mProgress, result.getError());
                                        break;
                                }
                            }
                        });
            }
        };

        mBtnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A short press only acts on a running recording; with no recording it shows a
                // hint, since recording starts from a long press.
                if (AudioRecorderService.isRunning()) {
                    // A recording of audio type 1 for this ray: with no reflection id it is
                    // refused with a message, otherwise it is stopped and posted here.
                    if (AudioRecorderService.getAudioType() == 1 && TextUtils.equals(mRay.id, AudioRecorderService.getRayId())) {
                        if (TextUtils.isEmpty(AudioRecorderService.getReflectionId())) {
                            Utils.showMessage(VoiceNoteActivity.this, getString(R.string.error_voice_note_recording_for_ray));
                        } else {
                            AudioRecorderService.stop();
                            // Called directly with null data; the REQ_TAKE_AUDIO branch reads its
                            // file from the recorder and never touches data.
                            onActivityResult(REQ_TAKE_AUDIO, RESULT_OK, null);
                        }

                    } else {
                        // A recording of another type or ray is running; after confirmation the
                        // main activity is opened with that recording's details.
                        Utils.confirm(
                                VoiceNoteActivity.this,
                                null,
                                getString(R.string.dialog_message_recording_in_progress),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Utils.showMainActivity(9018,
                                                AudioRecorderService.getAudioType(),
                                                AudioRecorderService.getRayId(),
                                                AudioRecorderService.getReflectionId(),
                                                AudioRecorderService.getChat());
                                    }
                                });
                    }

                } else {
                    Utils.showToast(getString(R.string.text_start_recording_voice_note_hint));
                }
            }
        });

        // Returning false while a recording runs leaves the long press unconsumed, so Android
        // follows it with the short-click handler above.
        mBtnRecord.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!AudioRecorderService.isRunning()) {
                    // Location is taken at press time, before any confirmation dialog.
                    final LatLng latLng = UserState.getLastLocation();
                    // A new recording replaces the attached note once posted (reflectionPosted
                    // sets the attached id), so an existing attachment needs confirmation first.
                    if (!TextUtils.isEmpty(mAdapter.getVoiceNoteId())) {
                        Utils.confirm(
                                VoiceNoteActivity.this,
                                null,
                                getString(R.string.dialog_message_voice_note_overwrite_confirmation),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        recordAudio(latLng);
                                    }
                                });
                    } else {
                        recordAudio(latLng);
                    }
                    return true;
                }
                return false;
            }
        });

        mBtnAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picking a file is refused while a type 1 recording for this same reflection is
                // running.
                if (AudioRecorderService.isRunning() &&
                        AudioRecorderService.getAudioType() == 1 &&
                        TextUtils.equals(AudioRecorderService.getReflectionId(), mReflection.id)) {
                    Utils.showMessage(VoiceNoteActivity.this, getString(R.string.error_voice_note_recording_attach_requested));

                } else {
                    // A picked file also replaces the attached note, so the same overwrite
                    // confirmation applies.
                    if (!TextUtils.isEmpty(mAdapter.getVoiceNoteId())) {
                        Utils.confirm(
                                VoiceNoteActivity.this,
                                null,
                                getString(R.string.dialog_message_voice_note_overwrite_confirmation),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Utils.chooseAudio(VoiceNoteActivity.this, REQ_CHOOSE_AUDIO);
                                    }
                                });
                    } else {
                        Utils.chooseAudio(VoiceNoteActivity.this, REQ_CHOOSE_AUDIO);
                    }
                }
            }
        });

        // Every player state change redraws all rows so play/pause icons and loading spinners
        // follow the player; capture and progress events are ignored.
        mPlayerListener = new AudioPlayerService.EventListener() {
            @Override
            public void onStateChange() {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCapture(LevelAudioProcessor.PcmData pcmData) {
            }

            @Override
            public void onProgress() {
            }
        };

        if (savedInstanceState != null) {
            mRecordAudioLatLng = savedInstanceState.getParcelable("mRecordAudioLatLng");
        }

        // Sets the recording indicator from the recorder's current state before the first fetch.
        updateUI();

        mFetcher.refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putParcelable("mRecordAudioLatLng", mRecordAudioLatLng);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including a cancelled picker, is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_TAKE_AUDIO:
                case REQ_CHOOSE_AUDIO:
                    String uri = null;
                    // A recording uses the location saved at its start when there is one; a picked
                    // file, or a recording with no saved location, uses the last known location.
                    final LatLng latLng = requestCode == REQ_TAKE_AUDIO && mRecordAudioLatLng != null ? mRecordAudioLatLng : UserState.getLastLocation();
                    // With no location at all, (0, 0) is posted.
                    final LatLng finalLatLng = latLng != null ? latLng : new LatLng(0, 0);

                    switch (requestCode) {
                        case REQ_TAKE_AUDIO:
                            uri = AudioRecorderService.getUri();
                            break;

                        case REQ_CHOOSE_AUDIO:
                            // These early returns happen before progress is shown and the buttons
                            // are disabled, so nothing needs undoing.
                            if (data == null) {
                                return;
                            }
                            Uri audio = data.getData();
                            if (audio == null) {
                                return;
                            }
                            uri = audio.toString();
                            // The setting is in seconds and is multiplied by 1000 before comparing
                            // with MediaUtils.getDuration: e.g. 120 gives 120000, so a reported
                            // 125000 is rejected with a message and nothing is posted.
                            int voiceNoteDuration = Settings.getInt("Media.externalVoiceNoteDuration");
                            if (MediaUtils.getDuration(uri) > voiceNoteDuration * 1000L) {
                                Utils.showMessage(this, getString(R.string.error_voice_note_duration_exceeded, Utils.secondsToString(voiceNoteDuration)));
                                return;
                            }
                            break;
                    }

                    // Final copy of the uri so the callback can pass it to reflectionPosted.
                    final String file = uri;

                    Utils.showProgress(true, mProgress, null, mListView);

                    // Both buttons stay disabled while the post runs so a second post cannot
                    // start; the callback re-enables them in every outcome.
                    mBtnRecord.setEnabled(false);
                    mBtnAttach.setEnabled(false);

                    // Posts the audio with the resolved location and this reflection's id. The
                    // boolean built from the ray is true only for type 1 or 2 rays created by the
                    // current user.
                    mRay.reflect(
                            this,
                            2,
                            uri,
                            finalLatLng,
                            null,
                            false,
                            null,
                            Utils.getCreatedAt(),
                            null,
                            false,
                            false,
                            (mRay.type == 1 || mRay.type == 2) && mRay.creator_id == Utils.getUser().id,
                            null,
                            mReflection.id,
                            0,
                            new RESTClient.OnRayReflectListener() {
                                @Override
                                public void onFinish(final RESTObject result, String id, String rayId) {
                                    Utils.showProgress(false, mProgress, null, mListView);

                                    mBtnRecord.setEnabled(true);
                                    mBtnAttach.setEnabled(true);

                                    reflectionPosted(result, id, file, finalLatLng);
                                }
                            }
                    );

                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button goes through onBackPressed so the result is still set.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AudioPlayerService.addListener(mPlayerListener);

        // Redraws rows to catch playback changes that happened while paused and the listener was
        // removed.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        AudioPlayerService.removeListener(mPlayerListener);
    }

    @Override
    public void onBackPressed() {
        // Only once a page has loaded; the result is RESULT_CANCELED carrying the attached note,
        // or null when nothing is attached or the attached note is not among the loaded pages.
        if (mReady) {
            String id = mAdapter.getVoiceNoteId();

            VoiceNote voiceNote = null;
            // Searches only the notes fetched or posted so far.
            for (VoiceNote item : mList) {
                if (TextUtils.equals(item.id, id)) {
                    voiceNote = item;
                    break;
                }
            }

            Intent data = new Intent();
            data.putExtra("VOICE_NOTE", voiceNote);
            setResult(RESULT_CANCELED, data);
        }

        super.onBackPressed();
    }

    private void refreshListEmpty() {
        // Shows the empty-list view exactly when mList has no items.
        Utils.animateView(mListEmpty, mList.size() == 0);
    }

    /**
     * Builds the note locally from the posted id, the file uri, the location, the current user and
     * a fresh timestamp instead of fetching it again. On SUCCESS it goes to the top and becomes
     * the attached note. setVoiceNoteId calls notifyDataSetChanged, which also shows the
     * insertion.
     */
    public void reflectionPosted(RESTObject result, String id, String data_original, LatLng latLng) {
        switch (result.getResult()) {
            case SUCCESS:
                VoiceNote item = new VoiceNote();
                item.id = id;
                item.lat = latLng.latitude;
                item.lng = latLng.longitude;
                item.creator_id = Utils.getUser().id;
                item.created_at = Utils.getCreatedAt();
                item.data_original = data_original;

                mList.add(0, item);

                mAdapter.setVoiceNoteId(id);

                refreshListEmpty();

                break;

            case ERROR:
                Utils.showSnackbar(mProgress, result.getError());
                break;
        }
    }

    public boolean isThisReflection(String id) {
        // True only when id equals this screen's reflection id; two nulls count as equal under
        // TextUtils.equals.
        return TextUtils.equals(mReflection.id, id);
    }

    /**
     * Linear scan over the notes loaded so far; false for notes on pages not yet fetched.
     */
    public boolean hasThisVoiceNote(String id) {
        for (VoiceNote voiceNote : mList) {
            if (TextUtils.equals(voiceNote.id, id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The red tint and recording layout show only while the recorder runs for this same ray and
     * reflection; the time text is set from the recorder even when it is idle.
     */
    public void updateUI() {
        boolean recording = false;
        if (AudioRecorderService.isRunning()) {
            recording = TextUtils.equals(mRay.id, AudioRecorderService.getRayId()) && TextUtils.equals(mReflection.id, AudioRecorderService.getReflectionId());
        }
        mRecordingTime.setText(Utils.intToTimeString(AudioRecorderService.getTime()));
        mRecordingLayout.setVisibility(recording ? View.VISIBLE : View.GONE);
        mBtnRecord.setBackgroundTintList(recording ? ColorStateList.valueOf(ContextCompat.getColor(this, R.color.red)) : mButtonBackground);
    }

    private void recordAudio(LatLng latLng) {
        // Stored before recording starts so onActivityResult and onSaveInstanceState can use it
        // later.
        mRecordAudioLatLng = latLng;
        Utils.recordAudio(this, 1, mRay, mReflection.id, mRecordAudioLatLng, null);
    }
}
