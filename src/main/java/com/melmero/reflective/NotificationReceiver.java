package com.melmero.reflective;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.RemoteInput;

public class NotificationReceiver extends BroadcastReceiver {

    private final String TAG = getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case AudioPlayerService.ACTION_PLAYER_PAUSE: {
                    AudioPlayerService.pause();
                    break;
                }
                case AudioPlayerService.ACTION_PLAYER_PLAY: {
                    AudioPlayerService.play();
                    break;
                }
                case LocationService.ACTION_LOCATION_SERVICE_CLOSE: {
                    LocationService.stop();
                    break;
                }
                case Notification.ACTION_CHAT_REPLY: {
                    Chat chat = (Chat) intent.getSerializableExtra("CHAT");
                    Bundle results = RemoteInput.getResultsFromIntent(intent);
                    CharSequence text = (results == null) ? null : results.getCharSequence(Notification.KEY_CHAT_REPLY);
                    if (chat != null && !TextUtils.isEmpty(text)) {
                        Utils.sendChatMessage(chat, text.toString(), false, 0, null);
                        Notification.resetChatMessagesStatusBarAndCounter(chat.id);
                    }
                    break;
                }
            }
        } catch (Exception exception) {
            Log.e(TAG, exception.toString(), exception);
        }
    }
}
