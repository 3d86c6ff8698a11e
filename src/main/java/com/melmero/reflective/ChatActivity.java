/*
 * Shows one chat as a scrolling message list with a composer, attachments, voice-message recording
 * and call buttons. A ListFetcher pages messages into mList, which it shares with the adapter; the
 * list is drawn in a reversed layout, so index 0 is the newest entry at the bottom. Date separator
 * entries (type 100) are stored among the messages and are kept in place by addDateItemIfNeeded,
 * createDateItem and removeItem. Local broadcasts registered in onCreate add, update and remove
 * items live, while the playback and upload-progress listeners are attached only between onResume
 * and onPause. Camera, picker and recorder results all return through onActivityResult, which
 * publishes them to this chat through ShareActivity.publish.
 */
package com.melmero.reflective;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ChatActivity extends AppCompatActivity
{
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. The record
     * and voice-submit buttons also pass REQ_TAKE_AUDIO to onActivityResult directly when they
     * stop a recording.
     */
    private static final int REQ_SHARE_USING_MESSENGER = 9001;
    private static final int REQ_TAKE_PHOTO = 9002;
    private static final int REQ_TAKE_VIDEO = 9003;
    private static final int REQ_TAKE_AUDIO = 9004;
    private static final int REQ_CHOOSE_AUDIO = 9005;
    private static final int REQ_CHOOSE_FILE = 9006;
    private static final int REQ_PUBLISH = 9007;

    private View mProgress;
    private RecyclerView mChatView;
    private ImageButton mBtnSubmit;
    private ImageButton mBtnRecord;
    private TextView mTyping;
    private View mScrollLayout;
    private View mScrollIcon;
    private View mBadge;
    /**
     * Number of messages from others that arrived while the list was scrolled away from position
     * 0. It is shown on mBadge and reset to 0 by the scroll listener once position 0 is the first
     * visible item again.
     */
    private int mNewCount;
    /**
     * First message that arrived while scrolled away; the scroll button jumps to it instead of to
     * position 0, and it is cleared together with mNewCount.
     */
    private ChatItem mNewChatItem;
    private CustomEditText mMessage;
    private ImageButton mBtnAttach;
    private View mAttachmentPanel;
    private ImageButton mSendPhoto;
    private ImageButton mSendVideo;
    private ImageButton mSendGallery;
    private View mSendGalleryLayout;
    private ImageButton mSendAudio;
    private ImageButton mSendFile;
    private CoordinatorLayout mRecordingCoordinatorLayout;
    private LinearLayout mRecordingLayout;
    private TextView mRecordingTime;
    private ImageButton mBtnSubmitVoiceMessage;
    private CallLayoutView mCallLayout;
    private LinearLayoutManager mLayoutManager;
    private OnlineStatusLocation mOnlineStatusLocation;
    private AudioPlayerService.EventListener mPlayerListener;
    private ProgressManager.EventListener mProgressListener;

    /**
     * Set after the first page loads successfully; until then onBackPressed does not broadcast the
     * chat's last message.
     */
    private boolean mReady;
    private Chat mChat;
    /**
     * True only for a one-to-one chat (type 0) whose user id is the signed-in user. It suppresses
     * typing events, online status, notification subscription and the call menu.
     */
    private boolean mIsCurrentUser;
    /**
     * Target URI of a pending photo or video capture. onSaveInstanceState stores it so
     * onActivityResult can still publish or delete the capture.
     */
    private Uri mReflectionUri;
    /**
     * Subtitle text: either the online location from mOnlineStatusLocation or the "message
     * yourself" text. updateSubtitle hides it while messages are selected.
     */
    private String mSubtitle;
    private ChatAdapter mAdapter;
    /**
     * Backing list shared by mAdapter and mFetcher. Index 0 is the newest entry, and date
     * separators (type 100) sit among the messages, so positions are not message counts.
     */
    private ArrayList<ChatItem> mList;
    private ListFetcher<ChatItem> mFetcher;
    /**
     * Used here only for the typing-indicator timeout, so removeCallbacksAndMessages(null) on it
     * cancels only that timer.
     */
    private Handler mHandler;
    /**
     * Time in milliseconds of the last typing event sent; onTextChanged uses it to send at most
     * one event per UI.typingSendInterval.
     */
    private long mLastTypingTime;
    /**
     * Raised around text changes made by code (restoring or clearing the draft), so that these
     * changes do not send typing events.
     */
    private boolean mDisableTyping;
    private BroadcastReceiver mNotificationReceiver;
    private AsyncTaskHelper mTaskCheckMedia = new AsyncTaskHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Utils.setupToolbar(this);

        mProgress = findViewById(R.id.progress);
        mChatView = (RecyclerView) findViewById(R.id.chat);
        mTyping = (TextView) findViewById(R.id.typing);
        mScrollLayout = findViewById(R.id.scroll_layout);
        mScrollIcon = findViewById(R.id.scroll_icon);
        mBadge = findViewById(R.id.badge);
        mMessage = (CustomEditText) findViewById(R.id.message);
        mBtnSubmit = (ImageButton) findViewById(R.id.submit);
        mBtnRecord = (ImageButton) findViewById(R.id.record);
        mBtnAttach = (ImageButton) findViewById(R.id.attach);
        mAttachmentPanel = findViewById(R.id.attachment_panel);
        mSendPhoto = (ImageButton) findViewById(R.id.send_photo);
        mSendVideo = (ImageButton) findViewById(R.id.send_video);
        mSendGallery = (ImageButton) findViewById(R.id.send_gallery);
        mSendGalleryLayout = findViewById(R.id.send_gallery_layout);
        mSendAudio = (ImageButton) findViewById(R.id.send_audio);
        mSendFile = (ImageButton) findViewById(R.id.send_file);
        mRecordingCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.recording_coordinator_layout);
        mRecordingLayout = (LinearLayout) findViewById(R.id.recording_layout);
        mRecordingTime = (TextView) findViewById(R.id.recording_time);
        mBtnSubmitVoiceMessage = (ImageButton) findViewById(R.id.submit_voice_message);
        mCallLayout = (CallLayoutView) findViewById(R.id.call_layout);

        // A missing extra falls back to an empty Chat so that the setup below can still run.
        mChat = (Chat) getIntent().getSerializableExtra("CHAT");
        if (mChat == null) mChat = new Chat();
        // Only type 0 chats have their id converted to a user id. Comparing that id with the
        // signed-in user detects a chat with yourself.
        if (mChat.type == 0) mIsCurrentUser = Chat.chatIdToUserId(mChat.id) == Utils.getUser().id;
        setTitle(mIsCurrentUser ? getString(R.string.text_current_user, mChat.name) : mChat.name);

        // The callback stores the resolved location as the subtitle; refreshLocation below and
        // setOnlineStatus in onResume and the receiver feed this object.
        mOnlineStatusLocation = new OnlineStatusLocation(this, new OnlineStatusLocation.CompletionListener()
        {
            @Override
            public void onFinish(String location)
            {
                mSubtitle = location;
                updateSubtitle();
            }
        });

        // The same item elevation is applied to the scroll button and its badge, so both float
        // above the list rows at equal height.
        int dpElevation = getResources().getDimensionPixelSize(R.dimen.item_elevation);
        ViewCompat.setElevation(mScrollIcon, (float) dpElevation);
        ViewCompat.setElevation(mBadge, (float) dpElevation);

        mHandler = new Handler();

        // The third argument is reverseLayout = true: position 0 (the newest entry in mList) is
        // drawn at the bottom, and higher indices go upward into history.
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        mChatView.setLayoutManager(mLayoutManager);
        Utils.setHasFixedSize(mChatView);

        mList = new ArrayList<>();
        // The adapter reads the same mList the fetcher fills. Selection changes call
        // updateToolbar, which switches the title, subtitle and options menu between chat mode and
        // selection mode.
        mAdapter = new ChatAdapter(mList, mChat, new ChatAdapter.OnItemClickListener()
        {
            @Override
            public void onReflectionClick(ChatItem item)
            {
                Intent intent = new Intent(getBaseContext(), ReflectionActivity.class);
                intent.putExtra("CHAT_ID", mChat.id);
                intent.putExtra("CHAT_ITEM", item);
                startActivity(intent);
            }

            @Override
            public void onFileClick(ChatItem item, String uriString)
            {
                Utils.viewFile(ChatActivity.this, uriString);
            }

            @Override
            public void onTagClick(TextTag tag)
            {
                Utils.performTagClick(ChatActivity.this, tag);
            }

            @Override
            public void onSelectionChanged()
            {
                updateToolbar();
            }
        });
        // Stable ids work because every entry carries an id, including date separators, which
        // createDateItem gives an id from App.getCache().getId().
        mAdapter.setHasStableIds(true);
        mChatView.setAdapter(mAdapter);

        // Page size and prefetch threshold come from Settings. The page size is also read again
        // below to detect the last page.
        mFetcher = new ListFetcher<ChatItem>(ChatItem.class, mList, mAdapter, mChatView,
                Settings.getInt("Pagination.chatListPageSize"),
                Settings.getInt("Pagination.chatListThreshold"))
        {
            @Override
            public AsyncTask doFetch(int offset)
            {
                // Loads one page of this chat starting at the given offset; the returned AsyncTask
                // is handed back to the fetcher.
                return App.getDbClient().chatList(ChatActivity.this, mChat.id, false, offset, new DbClient.OnChatListListener()
                {
                    @Override
                    public void onFinish(RESTObject restObject, ChatItem[] items)
                    {
                        // The fetcher handles the result before the date pass below, which then
                        // works on mList as the fetcher leaves it.
                        mFetcher.onFetchEnd(restObject, items);

                        switch (restObject.getResult())
                        {
                            case SUCCESS:
                                mReady = true;

                                // insert date items
                                for (int i = mList.size() - 1; i >= 1; i--)
                                {
                                    // Going from the top index down keeps the indices still to be
                                    // visited valid, because an insert at i shifts only entries at
                                    // i and above. Pairs where either neighbour is already a
                                    // separator are skipped, so entries from earlier pages are not
                                    // doubled.
                                    addDateItemIfNeeded(i);
                                }

                                // is this the last page?
                                if (mList.size() > 0 && items.length < Settings.getInt("Pagination.chatListPageSize"))
                                {
                                    // insert date item at the end
                                    ChatItem item = mList.get(mList.size() - 1);
                                    // With a page size of 50, a reply of 23 items means the oldest
                                    // message has been reached. A separator with that message's
                                    // date is then placed above it, unless the top entry is
                                    // already one.
                                    if (item.type != 100)
                                    {
                                        mList.add(createDateItem(item.created_at));
                                    }
                                }
                                break;

                            case ERROR:
                                Utils.showSnackbar(mChatView, restObject.getError());
                                break;
                        }
                    }
                });
            }
        };

        mChatView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // Because the layout is reversed, a first visible position above 0 means the
                // newest message is off screen.
                boolean isScrolled = (mLayoutManager.findFirstVisibleItemPosition() > 0);

                mScrollLayout.setVisibility(isScrolled ? View.VISIBLE : View.GONE);

                // reset mNewChatItem and mNewCount
                if (!isScrolled && mNewCount > 0)
                {
                    // Back at the newest message, the pending jump target and the badge count are
                    // cleared together.
                    mNewChatItem = null;
                    setNewCount(0);
                }
            }
        });

        if (mChat.type == 0)
        {
            if (mIsCurrentUser)
            {
                mSubtitle = getString(R.string.text_message_yourself);
                updateSubtitle();
            } else
            {
                mOnlineStatusLocation.refreshLocation(Chat.chatIdToUserId(mChat.id));
            }
        }

        mScrollLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The target is the first unseen new message when the fetcher still finds it in
                // the list; otherwise it is position 0, the newest entry.
                int position = 0;
                if (mNewChatItem != null)
                {
                    int i = mFetcher.findItem(mNewChatItem);
                    if (i != -1) position = i;
                }

                // if item is too far, scroll to it directly
                if (Math.abs(position - mLayoutManager.findFirstVisibleItemPosition()) > Settings.getInt("UI.maxSmoothScrollPositionsInChat"))
                {
                    // If the scroll threshold were 20 and the first visible position 3, a target
                    // at 40 is 37 away, so the list jumps there; a target at 10 would be 7 away
                    // and would scroll smoothly.
                    mChatView.scrollToPosition(position);
                } else
                {
                    mChatView.smoothScrollToPosition(position);
                }
            }
        });

        mCallLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getBaseContext(), VoIPActivity.class));
            }
        });

        mMessage.setTypes(0, 1);
        mMessage.setUserAutocompleteType(0, null);
        // Caps the composer at Core.maxChatMessageLength characters.
        mMessage.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Settings.getInt("Core.maxChatMessageLength"))});
        mMessage.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int lengthBefore, int lengthAfter)
            {
                // Only one of submit and record is shown: record while the composer is empty,
                // submit once it holds text.
                boolean isEmpty = charSequence.toString().isEmpty();
                mBtnSubmit.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                mBtnRecord.setVisibility(!isEmpty ? View.GONE : View.VISIBLE);

                // With a 3000 ms interval, edits at 0, 1000 and 3500 ms send events at 0 and 3500
                // only, because the first check compares against an initial time of 0. Changes
                // that neither remove nor add characters send nothing. Self-chats and code-driven
                // edits also send nothing.
                if ((lengthBefore != 0 || lengthAfter != 0) && System.currentTimeMillis() - mLastTypingTime > Settings.getInt("UI.typingSendInterval") && !mDisableTyping && !mIsCurrentUser)
                {
                    mLastTypingTime = System.currentTimeMillis();
                    App.getREST().chatTyping(mChat, 1);
                }
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
            }
        });

        mBtnSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A plain send: noBadge false and a second argument of 0.
                sendMessage(false, 0);
            }
        });

        mBtnSubmit.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // Long-pressing submit offers disappearing and silent variants of the same send.
                PopupMenu popupMenu = new PopupMenu(ChatActivity.this, view);
                popupMenu.inflate(R.menu.chat_message_send);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem)
                    {
                        int id = menuItem.getItemId();
                        switch (id)
                        {
                            case R.id.action_disappearing_message_1_minute:
                            {
                                // The second argument is the lifetime in seconds, matching each
                                // menu item: 60, 900 = 15 × 60, 3600, 10800 = 3 × 3600, 43200,
                                // 86400, 259200 = 3 × 86400 and 604800 = 7 × 86400.
                                sendMessage(false, 60);
                                return true;
                            }

                            case R.id.action_disappearing_message_15_minutes:
                            {
                                sendMessage(false, 900);
                                return true;
                            }

                            case R.id.action_disappearing_message_1_hour:
                            {
                                sendMessage(false, 3600);
                                return true;
                            }

                            case R.id.action_disappearing_message_3_hours:
                            {
                                sendMessage(false, 10800);
                                return true;
                            }

                            case R.id.action_disappearing_message_12_hours:
                            {
                                sendMessage(false, 43200);
                                return true;
                            }

                            case R.id.action_disappearing_message_1_day:
                            {
                                sendMessage(false, 86400);
                                return true;
                            }

                            case R.id.action_disappearing_message_3_days:
                            {
                                sendMessage(false, 259200);
                                return true;
                            }

                            case R.id.action_disappearing_message_1_week:
                            {
                                sendMessage(false, 604800);
                                return true;
                            }

                            case R.id.action_silent_message:
                            {
                                // A silent message sets noBadge to true and passes 0 as the
                                // lifetime.
                                sendMessage(true, 0);
                                return true;
                            }
                        }

                        return false;
                    }
                });
                popupMenu.show();

                // Returning true consumes the long press, so the plain-send click does not also
                // fire.
                return true;
            }
        });

        mBtnAttach.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // This only opens the panel. The option buttons, back and a tap outside the panel
                // (dispatchTouchEvent) close it.
                if (mAttachmentPanel.getVisibility() != View.VISIBLE)
                {
                    Utils.showCircularReveal(mBtnAttach, mAttachmentPanel, true);
                }
            }
        });

        mSendPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each attachment option closes the panel before it starts its own flow.
                Utils.showCircularReveal(mBtnAttach, mAttachmentPanel, false);
                // The returned URI is kept so onActivityResult knows which file to publish, or to
                // delete if the capture is cancelled.
                mReflectionUri = Utils.takePhotoOrVideo(ChatActivity.this, REQ_TAKE_PHOTO, false);
            }
        });

        mSendVideo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utils.showCircularReveal(mBtnAttach, mAttachmentPanel, false);

                // Video capture is refused while the audio recorder service is running.
                if (AudioRecorderService.isRunning())
                {
                    Utils.showMessage(ChatActivity.this, getString(R.string.error_video_reflection_voice_note_in_progress));
                } else
                {
                    mReflectionUri = Utils.takePhotoOrVideo(ChatActivity.this, REQ_TAKE_VIDEO, true);
                }
            }
        });

        mSendGallery.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utils.showCircularReveal(mBtnAttach, mAttachmentPanel, false);
                // The gallery share screen opens only after the gallery permission request
                // finishes, and it receives this chat as its target.
                PermissionActivity.requestPermissions(ChatActivity.this, PermissionActivity.PermissionsType.GALLERY, new PermissionActivity.OnResultListener()
                {
                    @Override
                    public void onFinish()
                    {
                        Intent intent = new Intent(getBaseContext(), ShareActivity.class);
                        intent.putExtra("CHAT", mChat);
                        startActivityForResult(intent, REQ_PUBLISH);
                    }
                });
            }
        });

        mSendAudio.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utils.showCircularReveal(mBtnAttach, mAttachmentPanel, false);
                Utils.chooseAudio(ChatActivity.this, REQ_CHOOSE_AUDIO);
            }
        });

        mSendFile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utils.showCircularReveal(mBtnAttach, mAttachmentPanel, false);
                Utils.chooseFile(ChatActivity.this, REQ_CHOOSE_FILE);
            }
        });

        mBtnRecord.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A click while recording a voice message (audio type 2) for this chat finishes
                // and sends it. A recording of another kind or for another chat asks whether to go
                // to it. With no recording, the click only shows a hint toast.
                if (AudioRecorderService.isRunning())
                {
                    if (AudioRecorderService.getAudioType() == 2 && isThisChat(AudioRecorderService.getChat()))
                    {
                        AudioRecorderService.stop();

                        // data may be null here because the REQ_TAKE_AUDIO branch reads the file
                        // from AudioRecorderService.getUri(), not from the intent.
                        onActivityResult(REQ_TAKE_AUDIO, RESULT_OK, null);
                    } else
                    {
                        Utils.confirm(ChatActivity.this, null, getString(R.string.dialog_message_recording_in_progress), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                Utils.showMainActivity(9018, AudioRecorderService.getAudioType(), AudioRecorderService.getRayId(), AudioRecorderService.getReflectionId(), AudioRecorderService.getChat());
                            }
                        });
                    }
                } else
                {
                    Utils.showToast(getString(R.string.text_start_recording_voice_message_hint));
                }
            }
        });

        mBtnRecord.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // A long press starts a voice recording of audio type 2 bound to this chat. When a
                // recording is already running, it returns false and leaves the press unconsumed.
                if (!AudioRecorderService.isRunning())
                {
                    Utils.hideKeyboard(mMessage);
                    Utils.recordAudio(ChatActivity.this, 2, null, null, null, mChat);

                    return true;
                }

                return false;
            }
        });

        mBtnSubmitVoiceMessage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The check makes sure the recording being stopped is this chat's voice message
                // before it is published.
                if (AudioRecorderService.getAudioType() == 2 && isThisChat(AudioRecorderService.getChat()))
                {
                    AudioRecorderService.stop();

                    onActivityResult(REQ_TAKE_AUDIO, RESULT_OK, null);
                }
            }
        });

        // Playback state changes rebind every row; progress and level captures only update the
        // seek bars and meters of visible rows.
        mPlayerListener = new AudioPlayerService.EventListener()
        {
            @Override
            public void onStateChange()
            {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onProgress()
            {
                mAdapter.updateSeekBar(mChatView);
            }

            @Override
            public void onCapture(LevelAudioProcessor.PcmData pcmData)
            {
                mAdapter.updateMeter(mChatView, pcmData);
            }
        };

        // Upload state changes rebind every row, while progress ticks update only the row for the
        // given id.
        mProgressListener = new ProgressManager.EventListener()
        {
            @Override
            public void onStateChange(String id)
            {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onProgress(String id)
            {
                mAdapter.updateProgress(id, mChatView);
            }
        };

        // All actions arrive through LocalBroadcastManager; the receiver is registered below and
        // unregistered in onDestroy.
        mNotificationReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                if ("com.melmero.reflective.CHAT_MESSAGE_NEW".equals(action))
                {
                    // new message
                    ChatItem chatItem = (ChatItem) intent.getExtras().getSerializable("CHAT_ITEM");

                    // is this the current chat?
                    if (mFetcher.findItem(chatItem) == -1 && TextUtils.equals(chatItem.chat_id, mChat.id))
                    {
                        // add new message
                        mList.add(0, chatItem);

                        // add date item if needed
                        int increment = 2;
                        // With only the new message in the list, a separator with its date goes
                        // above it, so two entries were inserted. Otherwise addDateItemIfNeeded(1)
                        // compares the previous newest (now at 1) with the new one at 0 and
                        // inserts a separator at 1 only when their days differ; for example, if it
                        // is a new day the list becomes [new, date, old…] and 2 entries were
                        // inserted, else 1.
                        if (mList.size() == 1)
                        {
                            mList.add(createDateItem(chatItem.created_at));
                        } else
                        {
                            if (!addDateItemIfNeeded(1)) increment = 1;
                        }
                        // Rows 0 to increment − 1 are reported as inserted, matching the entries
                        // just added at the bottom.
                        mAdapter.notifyItemRangeInserted(0, increment);

                        // Type 1 messages (copied under the current user's name in
                        // onOptionsItemSelected) always bring the list to the newest entry; type 0
                        // messages do so only when the list is already there.
                        if (chatItem.type == 1)
                        {
                            // scroll to top
                            mLayoutManager.scrollToPosition(0);
                        } else if (chatItem.type == 0)
                        {
                            // While scrolled away, the arrival is counted instead of moving the
                            // view.
                            if (mScrollLayout.getVisibility() == View.VISIBLE)
                            {
                                // Only the first unseen arrival is kept, so the scroll button
                                // lands on the oldest of the new messages.
                                if (mNewChatItem == null) mNewChatItem = chatItem;
                                setNewCount(mNewCount + 1);
                            } else
                            {
                                // scroll to top
                                mLayoutManager.scrollToPosition(0);
                            }

                            // Applies only to chats that are not one-to-one (type != 0) and to
                            // messages that carry a user id.
                            if (mChat.type != 0 && chatItem.user_id != 0)
                            {
                                // refresh all user details if any incoming message differs from existing, e.g. nickname change
                                boolean isChanged = false;
                                // Starting at 1 skips the new message itself. Only the newest
                                // earlier type 0 message from the same user is compared, and the
                                // loop stops there.
                                for (int i = 1; i < mList.size(); i++)
                                {
                                    ChatItem item = mList.get(i);
                                    if (item.type == 0 && item.user_id == chatItem.user_id)
                                    {
                                        isChanged = (!TextUtils.equals(item.username, chatItem.username) || !TextUtils.equals(item.avatar, chatItem.avatar));
                                        break;
                                    }
                                }

                                if (isChanged)
                                {
                                    // When the name or avatar changed, every earlier type 0
                                    // message from that user is updated in place.
                                    for (int i = 1; i < mList.size(); i++)
                                    {
                                        ChatItem item = mList.get(i);
                                        if (item.type == 0 && item.user_id == chatItem.user_id)
                                        {
                                            item.username = chatItem.username;
                                            item.avatar = chatItem.avatar;
                                        }
                                    }

                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                } else if ("com.melmero.reflective.CHAT_MESSAGE_STATUS".equals(action))
                {
                    // message status change
                    ChatItem chatItem = (ChatItem) intent.getExtras().getSerializable("CHAT_ITEM");

                    // is this item in the current chat list?
                    int index = mFetcher.findItem(chatItem);
                    if (index != -1)
                    {
                        // update existing item status
                        ChatItem item = mList.get(index);
                        // The status is copied onto the list's own instance rather than replacing
                        // it, so the adapter's reference stays the same.
                        item.status = chatItem.status;

                        mAdapter.notifyDataSetChanged();
                    }
                } else if ("com.melmero.reflective.CHAT_MESSAGE_DELETED".equals(action))
                {
                    // message deleted
                    ChatItem chatItem = (ChatItem) intent.getExtras().getSerializable("CHAT_ITEM");

                    // is it in the current chat list?
                    int index = mFetcher.findItem(chatItem);
                    if (index != -1)
                    {
                        // Only the message entry is removed; separators around it are left as they
                        // are.
                        mList.remove(index);
                        mAdapter.notifyItemRemoved(index);
                    }
                } else if ("com.melmero.reflective.FILE_READY".equals(action))
                {
                    // file is ready
                    mAdapter.updateReflectionOriginal(intent.getStringExtra("REFLECTION_ID"), intent.getStringExtra("URI_STRING"));
                } else if ("com.melmero.reflective.ONLINE_STATUS".equals(action))
                {
                    // online status changed
                    OnlineStatus onlineStatus = (OnlineStatus) intent.getExtras().getSerializable("ONLINE_STATUS");
                    // The status's user id is wrapped with Chat.newUser so isThisChat can compare
                    // it with this chat's id; in a self-chat the update is ignored.
                    if (isThisChat(Chat.newUser(onlineStatus.id, null, null)) && !mIsCurrentUser)
                    {
                        // update online status
                        mOnlineStatusLocation.setOnlineStatus(onlineStatus);
                    }
                } else if ("com.melmero.reflective.VOIP_STATE_CHANGED".equals(action))
                {
                    // VoIP state has changed
                    invalidateOptionsMenu();
                }
            }
        };

        // Registered once in onCreate and removed in onDestroy, so live updates still reach the
        // list while the activity is paused.
        IntentFilter intentFilter = new IntentFilter("com.melmero.reflective.CHAT_MESSAGE_NEW");
        intentFilter.addAction("com.melmero.reflective.CHAT_MESSAGE_STATUS");
        intentFilter.addAction("com.melmero.reflective.CHAT_MESSAGE_DELETED");
        intentFilter.addAction("com.melmero.reflective.FILE_READY");
        intentFilter.addAction("com.melmero.reflective.ONLINE_STATUS");
        intentFilter.addAction("com.melmero.reflective.VOIP_STATE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, intentFilter);

        // Swiping the recording bar from start to end dismisses it; the dismiss listener below
        // cancels the recording.
        final SwipeDismissBehavior<LinearLayout> behavior = new SwipeDismissBehavior<>();
        behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mRecordingLayout.getLayoutParams();
        params.setBehavior(behavior);

        mRecordingCoordinatorLayout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // The coordinator forwards its raw touches to the behavior so that the swipe is
                // tracked on the recording bar.
                return behavior.onTouchEvent(mRecordingCoordinatorLayout, mRecordingLayout, motionEvent);
            }
        });

        behavior.setListener(new SwipeDismissBehavior.OnDismissListener()
        {
            @Override
            public void onDismiss(View view)
            {
                // Cancelling discards the recording rather than sending it.
                AudioRecorderService.cancel();

                // hide the layout without animation
                mRecordingCoordinatorLayout.setVisibility(View.INVISIBLE);

                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mRecordingLayout.getLayoutParams();
                // The swipe leaves the bar moved and faded. Resetting margins and alpha makes it
                // appear in place and opaque the next time it is shown.
                params.setMargins(0, 0, 0, 0);
                mRecordingLayout.setLayoutParams(params);
                mRecordingLayout.setAlpha(1f);
            }

            @Override
            public void onDragStateChanged(int i)
            {
            }
        });

        // Shows or hides the recording bar without animation, matching any recording for this chat
        // that is already running.
        updateUI(false);

        // The first page is requested only after the adapter, scroll and broadcast listeners are
        // in place.
        mFetcher.refresh();

        if (savedInstanceState != null)
        {
            // Restoring the capture URI lets a photo or video taken while the activity was
            // recreated still be found in onActivityResult.
            mReflectionUri = savedInstanceState.getParcelable("mReflectionUri");
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregistering stops broadcasts from reaching a destroyed activity; clearing the handler
        // drops a pending typing-indicator timeout.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putParcelable("mReflectionUri", mReflectionUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQ_SHARE_USING_MESSENGER:
                if (resultCode == RESULT_OK)
                {
                    // A forward to exactly one chat opens that chat, unless it is this one.
                    // Forwards to several chats open the messenger screen instead.
                    ArrayList<TargetChat> targetChatList = (ArrayList<TargetChat>) data.getSerializableExtra("TARGET_CHAT_LIST");

                    if (targetChatList.size() == 1)
                    {
                        Chat chat = targetChatList.get(0).chat;
                        if (!isThisChat(chat))
                        {
                            // redirect to selected chat
                            Intent intent = new Intent(this, ChatActivity.class);
                            intent.putExtra("CHAT", chat);
                            startActivity(intent);
                        }
                    } else
                    {
                        Utils.showMessenger(this);
                    }

                    // clear selected messages
                    mAdapter.clearSelection();
                }
                break;

            case REQ_TAKE_PHOTO:
            case REQ_TAKE_VIDEO:
                // Nothing happens when no capture URI was prepared.
                if (mReflectionUri != null)
                {
                    if (resultCode == RESULT_OK)
                    {
                        // After a successful capture the file is submitted, added to the gallery
                        // and published to this chat with the last known location.
                        Utils.submitUri(mReflectionUri);
                        Utils.refreshGallery(mReflectionUri);

                        ArrayList<ShareItem> shareItems = new ArrayList<>();
                        // The media type is 1 for video and 0 for a photo, taken from which
                        // request code returned.
                        shareItems.add(ShareItem.itemUri(mReflectionUri, requestCode == REQ_TAKE_VIDEO ? 1 : 0, UserState.getLastLocation()));

                        // The progress view is shown in place of the attach button until the
                        // publish callback reports back; errors appear as a snackbar.
                        Utils.showProgress(true, mProgress, null, mBtnAttach);
                        ShareActivity.publish(mChat, shareItems, false, new Utils.OnProcessListener()
                        {
                            @Override
                            public void onFinish(Utils.ProcessResult result, String taskTag, String error)
                            {
                                Utils.showProgress(false, mProgress, null, mBtnAttach);

                                if (result == Utils.ProcessResult.ERROR)
                                {
                                    Utils.showSnackbar(mProgress, error);
                                }
                            }
                        });
                    } else
                    {
                        // A cancelled capture deletes the file prepared for it.
                        Utils.deleteUri(mReflectionUri);
                    }
                }
                break;

            case REQ_CHOOSE_AUDIO:
            case REQ_CHOOSE_FILE:
            case REQ_TAKE_AUDIO:
                if (resultCode == RESULT_OK)
                {
                    Uri uri;
                    // Each source fills in a GalleryItem; any early return below skips the publish
                    // step entirely.
                    GalleryItem galleryItem = new GalleryItem();
                    switch (requestCode)
                    {
                        case REQ_CHOOSE_AUDIO:
                            // A picker result without data or a URI is dropped.
                            if (data == null) return;

                            uri = data.getData();
                            if (uri == null) return;

                            galleryItem.media_type = 2;
                            galleryItem.uri = uri.toString();

                            // Chosen audio longer than Media.externalVoiceMessageDuration is
                            // refused with a message showing the limit.
                            if (galleryItem.isTooLong(true))
                            {
                                Utils.showMessage(this, getString(R.string.error_voice_message_duration_exceeded, Utils.secondsToString(Settings.getInt("Media.externalVoiceMessageDuration"))));
                                return;
                            }
                            break;

                        case REQ_CHOOSE_FILE:
                            if (data == null) return;

                            uri = data.getData();
                            if (uri == null) return;

                            // Taking a persistable read grant keeps the chosen document readable
                            // after this result is handled, which a later upload may need.
                            App.getAppContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            galleryItem.media_type = 3;
                            galleryItem.uri = uri.toString();

                            // Files over Media.maxFileSize are refused with a message showing the
                            // limit.
                            if (galleryItem.isTooBig())
                            {
                                Utils.showMessage(this, getString(R.string.error_file_size_exceeded, Settings.getInt("Media.maxFileSize")));
                                return;
                            }
                            break;

                        case REQ_TAKE_AUDIO:
                            galleryItem.media_type = 2;
                            // A recorded voice message is published from the recorder's own output
                            // URI.
                            galleryItem.uri = AudioRecorderService.getUri();
                            break;

                        // Unreachable, because the outer cases already limit requestCode to these
                        // three values.
                        default:
                            return;
                    }

                    ArrayList<ShareItem> shareItems = new ArrayList<>();
                    shareItems.add(ShareItem.itemGalleryItem(galleryItem));

                    Utils.showProgress(true, mProgress, null, mBtnAttach);
                    ShareActivity.publish(mChat, shareItems, false, new Utils.OnProcessListener()
                    {
                        @Override
                        public void onFinish(Utils.ProcessResult result, String taskTag, String error)
                        {
                            Utils.showProgress(false, mProgress, null, mBtnAttach);

                            if (result == Utils.ProcessResult.ERROR)
                            {
                                Utils.showSnackbar(mProgress, error);
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // With a selection, the selection menu replaces the call menu. Copy is offered only for a
        // selection of plain messages that contains no reflections.
        if (mAdapter != null && mAdapter.isSelected())
        {
            getMenuInflater().inflate(R.menu.chat_selection, menu);

            // can we copy?
            MenuItem item = menu.findItem(R.id.action_copy);
            item.setVisible(!mAdapter.hasSelectedReflections() && mAdapter.hasSelectedMessages());
        } else if (!mIsCurrentUser)
        {
            // voice and video call
            getMenuInflater().inflate(R.menu.chat, menu);

            // Calls are disabled while VoIPService has a shared instance; the VOIP_STATE_CHANGED
            // broadcast rebuilds this menu when that changes.
            boolean enabled = (VoIPService.getSharedInstance() == null);

            MenuItem item = menu.findItem(R.id.action_voice_call);
            item.setEnabled(enabled);
            // Disabled icons are drawn at alpha 64 of 255, about a quarter opacity.
            item.getIcon().setAlpha(enabled ? 255 : 64);

            item = menu.findItem(R.id.action_video_call);
            item.setEnabled(enabled);
            item.getIcon().setAlpha(enabled ? 255 : 64);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
            {
                onBackPressed();
                return true;
            }

            case R.id.action_voice_call:
            case R.id.action_video_call:
            {
                // The call kind is passed as 3 for video and 2 for voice.
                VoIPService.start(this, VoIPService.createOutgoingCallChatItem(mChat, id == R.id.action_video_call ? 3 : 2));

                return true;
            }

            case R.id.action_copy:
            {
                ArrayList<ChatItem> chatList = mAdapter.getSelected();

                int numItems = chatList.size();
                if (numItems == 1)
                {
                    ChatItem chatItem = chatList.get(0);
                    // A single message is copied as its bare text, with embedded objects removed.
                    Utils.copyToClipboard(CustomTextView.removeObjects(chatItem.info));
                } else
                {
                    ArrayList<String> list = new ArrayList<>();
                    for (ChatItem chatItem : chatList)
                    {
                        // Each line holds the short date-time, the sender and the text. The sender
                        // is the current user for type 1, the chat name in a one-to-one chat, and
                        // otherwise the item's own username.
                        list.add(getString(R.string.text_message_to_copy, Utils.dateTimeToStringShort(chatItem.created_at), chatItem.type == 1 ? Utils.getUser().username : (mChat.type == 0 ? mChat.name : chatItem.getUsername()), CustomTextView.removeObjects(chatItem.info)));
                    }

                    // Lines are joined with CRLF.
                    Utils.copyToClipboard(TextUtils.join("\r\n", list));
                }

                mAdapter.clearSelection();
                // The toast uses the singular text for one message and the plural resource for
                // more.
                Utils.showToast(numItems == 1 ? getString(R.string.text_message_copied) : getResources().getQuantityString(R.plurals.messages_copied, numItems, numItems));
                return true;
            }

            case R.id.action_forward:
            {
                final ArrayList<ShareItem> shareItems = new ArrayList<>();
                // The selection is copied before it is turned into share items.
                ArrayList<ChatItem> selectedControlChatItems = new ArrayList<>(mAdapter.getSelected());
                for (ChatItem chatItem : selectedControlChatItems)
                {
                    shareItems.add(ShareItem.itemChatItem(chatItem));
                }

                Intent intent = new Intent(getBaseContext(), ShareActivity.class);
                intent.putExtra("ITEMS", shareItems);
                // The share screen gets the messages and NO_PUBLISH_TARGET; its result comes back
                // under REQ_SHARE_USING_MESSENGER.
                intent.putExtra("NO_PUBLISH_TARGET", true);
                startActivityForResult(intent, REQ_SHARE_USING_MESSENGER);

                return true;
            }

            case R.id.action_delete:
            {
                // The count is read before the dialog opens and is reused for both the question
                // and the confirmation toast.
                final int count = mAdapter.getSelectedCount();
                Utils.confirm(this, null, getString(R.string.dialog_message_delete_item, count == 1 ? getString(R.string.text_this_message) : getResources().getQuantityString(R.plurals.number_of_messages, count, count)), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Ids are read when the user confirms, then reused after the server
                        // replies to remove the same entries.
                        final String[] ids = mAdapter.getSelectedIds();

                        Utils.showProgress(true, mProgress, null, null);
                        App.getDbClient().chatItemDelete(ids, new DbClient.OnResultListener()
                        {
                            @Override
                            public void onFinish(RESTObject restObject)
                            {
                                Utils.showProgress(false, mProgress, null, null);

                                switch (restObject.getResult())
                                {
                                    case SUCCESS:
                                        // removeItem may also drop a separator next to each
                                        // message, so positions shift; that is why a full refresh
                                        // follows rather than per-row notifications.
                                        for (String id : ids)
                                        {
                                            // remove chat item
                                            removeItem(id);
                                        }
                                        mAdapter.notifyDataSetChanged();

                                        updateToolbar();

                                        Utils.showToast(count == 1 ? getString(R.string.text_message_deleted) : getResources().getQuantityString(R.plurals.messages_deleted, count, count));
                                        break;

                                    case ERROR:
                                        Utils.showSnackbar(mChatView, restObject.getError());
                                        break;
                                }
                            }
                        });
                    }
                });
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Back first clears a selection, then closes the attachment panel. Only after that does it
        // leave the screen.
        if (mAdapter != null && mAdapter.isSelected())
        {
            mAdapter.clearSelection();
        } else if (mAttachmentPanel.getVisibility() == View.VISIBLE)
        {
            Utils.showCircularReveal(mBtnAttach, mAttachmentPanel, false);
        } else
        {
            // Leaving tells listeners which message is now last in this chat, once a page has
            // loaded.
            if (mReady)
            {
                // send last message info
                Intent intent = new Intent("com.melmero.reflective.CHAT_MESSAGE_LAST");
                intent.putExtra("CHAT_ID", mChat.id);

                // find last message
                ChatItem chatItem = null;
                // Scanning from index 0 finds the newest real message and skips separators; if
                // there is none, a null CHAT_ITEM is sent.
                for (ChatItem item : mList)
                {
                    if (item.type == 1 || item.type == 0)
                    {
                        chatItem = item;
                        break;
                    }
                }
                intent.putExtra("CHAT_ITEM", chatItem);

                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }

            super.onBackPressed();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // These listeners are added here and removed in onPause, so rows update only while the
        // screen is in front.
        AudioPlayerService.addListener(mPlayerListener);
        ProgressManager.addListener(mProgressListener);

        mCallLayout.start();

        // Rebinding on resume picks up playback or upload changes that happened while the
        // listeners were detached.
        mAdapter.notifyDataSetChanged();

        // Opening the chat resets its notification status and counter.
        Notification.resetChatMessagesStatusBarAndCounter(mChat.id);

        if (mChat.type == 0 && !mIsCurrentUser)
        {
            int userId = Chat.chatIdToUserId(mChat.id);
            // One-to-one chats subscribe to notification kind 5 for the other user while visible;
            // onPause unsubscribes.
            App.getREST().notificationSubscribe(5, true, userId, null, null);

            // The online status from OnlineStatusManager is applied right away instead of waiting
            // for a broadcast.
            mOnlineStatusLocation.setOnlineStatus(OnlineStatusManager.add(this, userId, null));
        }

        checkMediaExists();

        // The saved draft is restored with typing events suppressed.
        mDisableTyping = true;
        mMessage.setText(SavedMessage.get(0, mChat.id));
        mDisableTyping = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        AudioPlayerService.removeListener(mPlayerListener);
        ProgressManager.removeListener(mProgressListener);

        mCallLayout.stop();

        // In chats that are not self-chats, pausing unsubscribes from the user's notifications
        // (one-to-one only) and sends typing state 0.
        if (!mIsCurrentUser)
        {
            if (mChat.type == 0)
            {
                App.getREST().notificationSubscribe(5, false, Chat.chatIdToUserId(mChat.id), null, null);
            }

            App.getREST().chatTyping(mChat, 0);
        }

        // save message
        SavedMessage.put(0, mChat.id, mMessage.getFullText().toString());
    }

    /**
     * callback when the configuration changes
     */
    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        // Only currently attached rows are rebound here; rows bound later get the new
        // configuration when they are bound.
        super.onConfigurationChanged(configuration);

        if (mChatView == null || mAdapter == null) return;

        for (int i = 0; i < mChatView.getChildCount(); i++)
        {
            View view = mChatView.getChildAt(i);
            if (view == null) continue;

            RecyclerView.ViewHolder viewHolder = mChatView.getChildViewHolder(view);
            if (viewHolder == null) continue;

            mAdapter.updateViewHolder(viewHolder);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Masking the action ignores the pointer index, so only the first finger down is checked.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                if (mAttachmentPanel.getVisibility() == View.VISIBLE)
                {
                    Rect bounds = new Rect();
                    // A down event outside the open panel's on-screen bounds closes it. If the
                    // panel has no visible area, getGlobalVisibleRect returns false and the panel
                    // is left open.
                    if (mAttachmentPanel.getGlobalVisibleRect(bounds) && !bounds.contains((int) event.getRawX(), (int) event.getRawY()))
                    {
                        Utils.showCircularReveal(mBtnAttach, mAttachmentPanel, false);
                        // The closing tap is consumed, so it does not also reach the view beneath
                        // it.
                        return true;
                    }
                }
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Compares chats by id only; a null chat never matches.
     */
    public synchronized boolean isThisChat(Chat chat)
    {
        return (chat != null && TextUtils.equals(mChat.id, chat.id));
    }

    /**
     * Shows or hides the typing line. typing is 0 for hidden, 1 for typing and 2 for recording;
     * other nonzero values show the line with empty text.
     */
    public void setTyping(String name, final int typing)
    {
        String text;

        if (typing != 0)
        {
            // In a one-to-one chat the chat name is shown instead of the name passed in.
            if (mChat.type == 0) name = mChat.name;

            text = null;
            if (typing == 1)
            {
                text = getString(R.string.text_user_is_typing, name);
            } else if (typing == 2)
            {
                text = getString(R.string.text_user_is_recording, name);
            }

            mTyping.setText(text);
        }

        mTyping.setVisibility(typing == 0 ? View.INVISIBLE : View.VISIBLE);

        if (typing != 0)
        {
            // Each nonzero event restarts the timeout, so the line hides UI.typingStopInterval
            // milliseconds after the last event received.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    setTyping(null, 0);
                }
            }, Settings.getInt("UI.typingStopInterval"));
        }
    }

    private void updateToolbar()
    {
        // The title shows the selected count during selection and the chat name otherwise; the
        // subtitle and menu are refreshed to match.
        int numSelected = mAdapter.getSelectedCount();

        setTitle(numSelected == 0 ? (mIsCurrentUser ? getString(R.string.text_current_user, mChat.name) : mChat.name) : getString(R.string.text_selected_number, numSelected));
        updateSubtitle();

        invalidateOptionsMenu();
    }

    private void updateSubtitle()
    {
        // The subtitle is hidden while messages are selected.
        getSupportActionBar().setSubtitle(mAdapter.isSelected() ? null : mSubtitle);
    }

    private void sendMessage(boolean noBadge, int max)
    {
        // Sends the composer's full text, not its displayed text, with the given badge flag and
        // lifetime.
        Utils.sendChatMessage(mChat, mMessage.getFullText().toString(), noBadge, max, null);

        // Clearing the composer is wrapped so it does not send a typing event.
        mDisableTyping = true;
        mMessage.getText().clear();
        mDisableTyping = false;

        // The saved draft is cleared so onResume does not restore the sent text.
        SavedMessage.put(0, mChat.id, null);
    }

    // date separator item
    private ChatItem createDateItem(int createdAt)
    {
        // A separator holds only an id, type 100 and the timestamp whose day it labels.
        ChatItem chatItem = new ChatItem();
        chatItem.id = App.getCache().getId();
        chatItem.type = 100;
        chatItem.created_at = createdAt;

        return chatItem;
    }

    /**
     * Checks entry i against the newer entry at i − 1 and inserts a separator at i, labelled with
     * the newer entry's date, when their days differ. In the reversed layout the separator is
     * drawn just above that newer entry. It returns true only when something was inserted.
     */
    private boolean addDateItemIfNeeded(int i)
    {
        // Out-of-range indices, including 0, insert nothing.
        if ((i >= 1) && (i < mList.size()))
        {
            Calendar currentDate = Calendar.getInstance();
            Calendar itemDate = Calendar.getInstance();

            ChatItem chatItem = mList.get(i);
            ChatItem previousItem = mList.get(i - 1);
            if (chatItem.type != 100 && previousItem.type != 100)
            {
                // created_at holds seconds. Multiplying by 1000L in long avoids int overflow: any
                // value above 2147483 seconds would exceed the int range once multiplied by 1000.
                currentDate.setTime(new Date(chatItem.created_at * 1000L));
                itemDate.setTime(new Date(previousItem.created_at * 1000L));

                if (!Utils.isSameDay(currentDate, itemDate))
                {
                    // add date item to the list
                    mList.add(i, createDateItem(previousItem.created_at));

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Removes the first entry with the given id. If that leaves a separator with no message below
     * it, the separator is removed as well.
     */
    private void removeItem(final String id)
    {
        for (int i = 0; i < mList.size(); i++)
        {
            if (TextUtils.equals(mList.get(i).id, id))
            {
                mList.remove(i);

                // For [A, D(A's day), B], removing A at 0 leaves D at 0, so D is dropped. For [X,
                // D1, A, D2, C], removing A leaves D1 and D2 adjacent, so D2 is dropped. A
                // separator that still sits above a message is kept.
                if (i < mList.size() && mList.get(i).type == 100 && (i == 0 || mList.get(i - 1).type == 100))
                {
                    // date item
                    mList.remove(i);
                }

                break;
            }
        }
    }

    /**
     * The task is tracked by mTaskCheckMedia. Its result chooses the gallery button's background:
     * the normal style when media exists, the light style when it does not.
     */
    private void checkMediaExists()
    {
        mTaskCheckMedia.put(App.getMediaObserver().checkMediaExists(this, null, false, new MediaObserver.OnMediaExistsListener()
        {
            @Override
            public void onFinish(boolean exists)
            {
                mSendGalleryLayout.setBackgroundResource(exists ? R.drawable.button_background_middle : R.drawable.button_background_middle_light);
            }
        }));
    }

    private void showRecordingLayout(final boolean show)
    {
        Animation slideAnimation = AnimationUtils.loadAnimation(this, show ? R.anim.slide_in_right : R.anim.slide_out_right);
        slideAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // When showing, the bar becomes visible as the slide starts so the slide-in can be
                // seen. When hiding, it turns invisible only after the slide-out ends.
                if (show) mRecordingCoordinatorLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if (!show) mRecordingCoordinatorLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
        mRecordingCoordinatorLayout.startAnimation(slideAnimation);
    }

    /**
     * update UI main method
     * @param animate show/hide the recording layout with animation
     */
    private void updateUI(boolean animate)
    {
        // Counts as recording only for a running voice-message recording (audio type 2) that
        // belongs to this chat.
        boolean isRecording = AudioRecorderService.isRunning() && (AudioRecorderService.getAudioType() == 2) && isThisChat(AudioRecorderService.getChat());

        // The elapsed time is refreshed on every call, whether or not the bar changes visibility.
        mRecordingTime.setText(Utils.intToTimeString(AudioRecorderService.getTime()));

        if (animate)
        {
            // The animation runs only when visibility actually needs to change, so repeated calls
            // do not restart it.
            if (isRecording && mRecordingCoordinatorLayout.getVisibility() != View.VISIBLE)
            {
                // show the layout with animation
                showRecordingLayout(true);
            } else if (!isRecording && mRecordingCoordinatorLayout.getVisibility() == View.VISIBLE)
            {
                // hide the layout with animation
                showRecordingLayout(false);
            }
        } else
        {
            // Without animation the bar just switches visibility; INVISIBLE keeps its space in the
            // layout.
            mRecordingCoordinatorLayout.setVisibility(isRecording ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * update UI with animation
     */
    public void updateUI()
    {
        // Same update as updateUI(false), but showing or hiding the recording bar with a slide.
        updateUI(true);
    }

    /**
     * Stores the count and shows it on the badge through Utils.setBadge.
     */
    private void setNewCount(int newCount)
    {
        mNewCount = newCount;

        Utils.setBadge(mBadge, mNewCount);
    }
}
