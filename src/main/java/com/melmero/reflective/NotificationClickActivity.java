/*
 * Handles taps on the app's notifications without showing a screen of its own: it reads the
 * intent's action, does the matching work and finishes within onCreate. A call-back tap clears the
 * missed-call state for the chat and starts a call back. Recorder and player taps first check
 * whether an open activity already shows the related ray, reflection, voice note or chat. Only
 * when none does do they open the main activity with the audio details.
 */
package com.melmero.reflective;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationClickActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            switch (action) {
                case "ACTION_CALL_BACK": {
                    ChatItem chatItem = (ChatItem) intent.getSerializableExtra("CHAT_ITEM");
                    Notification.resetMissedCallsStatusBarAndCounter(chatItem.chat_id);
                    VoIPService.callBack(App.getAppContext(), chatItem);
                    break;
                }

                case "ACTION_RECORDER_CLICK": {
                    handleRecorderClick();
                    break;
                }

                case "ACTION_PLAYER_CLICK": {
                    handlePlayerClick(intent);
                    break;
                }
            }
        }

        // Reached for every action, including unknown ones and a null intent, so the activity
        // never stays on screen.
        finish();
    }

    /**
     * The recorder's details come from the recorder service's own state rather than from the
     * intent. If the open ray activity shows this ray, it jumps to the reflection. If the share,
     * voice note or chat activity already shows the target, nothing more is done.
     */
    private void handleRecorderClick() {
        int audioType = AudioRecorderService.getAudioType();
        String rayId = AudioRecorderService.getRayId();
        String reflectionId = AudioRecorderService.getReflectionId();
        Chat chat = AudioRecorderService.getChat();

        RayActivity rayActivity = Utils.getRayActivity();
        if (rayActivity != null && rayActivity.isThisRay(rayId)) {
            rayActivity.toReflection(reflectionId);
            return;
        }

        ShareActivity shareActivity = Utils.getShareActivity();
        if (shareActivity != null && shareActivity.isThisRay(rayId)) {
            return;
        }

        VoiceNoteActivity voiceNoteActivity = Utils.getVoiceNoteActivity();
        if (voiceNoteActivity != null && voiceNoteActivity.isThisReflection(reflectionId)) {
            return;
        }

        ChatActivity chatActivity = Utils.getChatActivity();
        if (chatActivity != null && chatActivity.isThisChat(chat)) {
            return;
        }

        // Reached only when no open activity matched; passes the request code and audio details on
        // to the main activity.
        Utils.showMainActivity(9018, audioType, rayId, reflectionId, chat);
    }

    /**
     * audioType defaults to -1 when the extra is missing, which matches no case and falls through
     * to opening the main activity. Only the activity tied to the audio type is checked: 0 checks
     * a ray, 1 a voice note and 2 a chat.
     */
    private void handlePlayerClick(Intent intent) {
        int audioType = intent.getIntExtra("AUDIO_TYPE", -1);
        String rayId = intent.getStringExtra("RAY_ID");
        String reflectionId = intent.getStringExtra("REFLECTION_ID");
        Chat chat = (Chat) intent.getSerializableExtra("CHAT");

        switch (audioType) {
            case 0: {
                RayActivity rayActivity = Utils.getRayActivity();
                if (rayActivity != null && rayActivity.isThisRay(rayId)) {
                    rayActivity.toReflection(reflectionId);
                    return;
                }
                break;
            }

            case 1: {
                VoiceNoteActivity voiceNoteActivity = Utils.getVoiceNoteActivity();
                // A voice note activity also counts as a match when it holds the voice note the
                // player service is playing, even if the reflection id differs.
                if (voiceNoteActivity != null && (voiceNoteActivity.isThisReflection(reflectionId) || voiceNoteActivity.hasThisVoiceNote(AudioPlayerService.getVoiceNoteId()))) {
                    return;
                }
                break;
            }

            case 2: {
                ChatActivity chatActivity = Utils.getChatActivity();
                if (chatActivity != null && chatActivity.isThisChat(chat)) {
                    return;
                }
                break;
            }
        }

        Utils.showMainActivity(9021, audioType, rayId, reflectionId, chat);
    }
}
