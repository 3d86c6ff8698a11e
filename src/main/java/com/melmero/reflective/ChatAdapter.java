/*
 * Binds a chat's message list to a RecyclerView and picks one of nine row layouts for each item.
 * The choice depends on the item's direction, its media_type and the media type parsed from its
 * info string, and the ProgressAdapter base class gets the first say on both view type and holder.
 * Text rows show the message, fetch and cache an Open Graph link preview, and re-fetch message
 * bodies flagged as pending. Image, voice and file rows load their reflection through the REST
 * client, then track download progress or audio playback. Each async callback captures the item it
 * was started for and skips its on-screen update if the recycled holder now shows another item.
 * Selection is kept in each item's is_checked flag, which the tap handlers and the selection
 * queries share, and every change is reported through onSelectionChanged.
 */
package com.melmero.reflective;

import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatAdapter extends ProgressAdapter {

    /**
     * View-type ids returned by getItemViewType and switched on in onCreateViewHolder. Each id
     * maps to one layout, and the incoming and outgoing variants of a kind share one holder class.
     */
    private static final int TYPE_INCOMING_MESSAGE        = 0;
    private static final int TYPE_OUTGOING_MESSAGE        = 1;
    private static final int TYPE_INCOMING_IMAGE          = 2;
    private static final int TYPE_OUTGOING_IMAGE          = 3;
    private static final int TYPE_DATE_ITEM               = 4;
    private static final int TYPE_INCOMING_VOICE_MESSAGE  = 5;
    private static final int TYPE_OUTGOING_VOICE_MESSAGE  = 6;
    private static final int TYPE_INCOMING_FILE           = 7;
    private static final int TYPE_OUTGOING_FILE           = 8;

    /**
     * Smallest downloaded Open Graph image, in pixels, that is shown; both sides must pass, so a
     * 150 by 300 image fails on width and stays hidden.
     */
    private static final int OPEN_GRAPH_IMAGE_MIN_WIDTH   = 200;
    private static final int OPEN_GRAPH_IMAGE_MIN_HEIGHT  = 200;

    /**
     * Callbacks to the hosting screen. Every call site checks mListener for null first, so passing
     * no listener only disables these events.
     */
    public interface OnItemClickListener {
        void onReflectionClick(ChatItem chat);
        void onFileClick(ChatItem item, String path);
        void onTagClick(TextTag tag);
        void onSelectionChanged();
    }

    /**
     * Holder for plain text rows and the base of every media row. Its item field is the ChatItem
     * currently bound, and async callbacks compare it with the item they captured to notice that
     * the holder was recycled.
     */
    private class BaseMessageViewHolder extends RecyclerView.ViewHolder {

        public AsyncTaskHelper taskOpenGraph = new AsyncTaskHelper();
        public AsyncTaskHelper taskOpenGraphImage = new AsyncTaskHelper();
        public AsyncTaskHelper taskGetMessage = new AsyncTaskHelper();

        public ChatItem item;

        public BoundedCardView card;
        public View og_layout;
        public ImageView og_image;
        public TextView og_title;
        public TextView og_description;
        public TextView og_url;
        public CustomTextView info;
        public TextView createdAt;
        public ImageView status;
        public TextView statusText;

        /**
         * Views are looked up once. Any of them may be missing from a given layout, which is why
         * later code null-checks card, og_layout, info, status and statusText before using them.
         */
        public BaseMessageViewHolder(View itemView) {
            super(itemView);

            card = (BoundedCardView) itemView.findViewById(R.id.card);
            og_layout = itemView.findViewById(R.id.og_layout);
            og_image = (ImageView) itemView.findViewById(R.id.og_image);
            og_title = (TextView) itemView.findViewById(R.id.og_title);
            og_description = (TextView) itemView.findViewById(R.id.og_description);
            og_url = (TextView) itemView.findViewById(R.id.og_url);
            info = (CustomTextView) itemView.findViewById(R.id.info);
            createdAt = (TextView) itemView.findViewById(R.id.created_at);
            status = (ImageView) itemView.findViewById(R.id.status);
            statusText = (TextView) itemView.findViewById(R.id.status_text);

            updateMaxWidth();

            if (itemView instanceof SelectionLayout) {
                ((SelectionLayout) itemView).setOnEventListener(new SelectionLayout.OnEventListener() {
                    @Override
                    public void onClick() {
                        if (item != null) {
                            // While any row in the list is checked, a tap toggles this row instead
                            // of opening it. Outside selection mode the tap goes to doClick, which
                            // only the file holder overrides.
                            if (isSelected()) {
                                toggle(item);
                            } else {
                                doClick();
                            }
                        }
                    }

                    @Override
                    public void onLongClick() {
                        if (item != null) {
                            toggle(item);
                        }
                    }

                    @Override
                    public boolean onShouldInterceptClicks() {
                        return isSelected();
                    }
                });
            }

            // Tapping the link preview behaves like tapping the first http or https link in the
            // message text, so the preview and the link open the same URL.
            if (og_layout != null) {
                og_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (info != null) {
                            URLSpan urlSpan = findURLSpan(info);
                            if (urlSpan != null) {
                                urlSpan.onClick(info);
                            }
                        }
                    }
                });
            }

            // Tag taps are forwarded to the listener; the image holder later replaces these text
            // types and this listener for its caption.
            if (info != null) {
                info.setTypes(0, 1);
                info.setOnTagClickListener(new CustomTextView.OnTagClickListener() {
                    @Override
                    public void onClick(View view, TextTag tag) {
                        if (mListener != null) {
                            mListener.onTagClick(tag);
                        }
                    }
                });
            }
        }

        /**
         * Caps the bubble at 67% of the current screen width, read fresh on every call; on a
         * 1080-pixel-wide display 723.6 is truncated to 723.
         */
        public void updateMaxWidth() {
            if (card != null) {
                card.setMaxWidth((int) (App.getAppContext().getResources().getDisplayMetrics().widthPixels * 0.67));
            }
        }

        /**
         * Hook for a tap outside selection mode; it does nothing here and is overridden by
         * BaseFileViewHolder.
         */
        public void doClick() {

        }
    }

    private class DateItemViewHolder extends RecyclerView.ViewHolder {

        public TextView date;

        public DateItemViewHolder(View itemView) {
            super(itemView);

            date = (TextView) itemView.findViewById(R.id.date);
        }
    }

    /**
     * Row for an item whose info parses to media type 0 or 1. It adds a preview, a progress
     * indicator and a not-found message to the base message views.
     */
    private class BaseImageViewHolder extends BaseMessageViewHolder {

        public AsyncTaskHelper taskGet = new AsyncTaskHelper();

        public ReflectionPreviewView reflectionPreview;
        public ProgressView progressIndicator;
        public TextView noData;

        public BaseImageViewHolder(View itemView) {
            super(itemView);

            reflectionPreview = (ReflectionPreviewView) itemView.findViewById(R.id.reflection_preview);
            progressIndicator = (ProgressView) itemView.findViewById(R.id.progress_indicator);
            noData = (TextView) itemView.findViewById(R.id.no_data);

            // Opening the full reflection is blocked before the first bind, while item is null,
            // and while the not-found message is showing.
            reflectionPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null && item != null && noData.getVisibility() != View.VISIBLE) {
                        mListener.onReflectionClick(item);
                    }
                }
            });

            // Overrides the types and tag listener set by the base constructor, because in this
            // row info shows the reflection's description.
            if (info != null) {
                info.setTypes(0);
                info.setOnTagClickListener(new CustomTextView.OnTagClickListener() {
                    @Override
                    public void onClick(View view, TextTag tag) {
                        if (mListener != null) {
                            mListener.onTagClick(tag);
                        }
                    }
                });
            }
        }

        /**
         * Called from onBindViewHolder only when the bound item's key has changed. It resets the
         * row to an empty state, then fetches the reflection and fills the row when the result
         * arrives.
         */
        public void show() {
            reflectionPreview.clear();
            noData.setVisibility(View.GONE);
            // The not-found text is built now from the media type in info, but it becomes visible
            // only if the fetch reports not found.
            noData.setText(App.getAppContext().getString(R.string.error_data_not_found,
                    Utils.getReflectionType(AppUri.getMediaType(item.info), AppUri.isChatMedia(item.info))));
            info.setVisibility(View.GONE);
            // Clearing the reflection turns refreshViews and updateProgress into no-ops until the
            // fetch succeeds, so progress for the previous item is not shown.
            item.reflection = null;

            final ChatItem i = item;
            RESTClient.OnReflectionGetListener h = new RESTClient.OnReflectionGetListener() {
               @Override
               public void onFinish(RESTObject result, Reflection data) {
                   if (!BaseListItem.compare(i, item)) return; // object is in a different state
                   // On success the reflection is stored before refreshViews, which needs its id
                   // to look up progress. An error other than not found leaves the row in its
                   // reset state with no message.
                   switch (result.getResult()) {
                       case SUCCESS:
                           item.reflection = data;
                           refreshViews();
                           info.setText(data.description);
                           info.setVisibility(!TextUtils.isEmpty(data.description) ? View.VISIBLE : View.GONE);
                           reflectionPreview.apply(item, item.getPreview(), data.media_type, data.style_id);
                           break;
                       case ERROR:
                           if (result.isNotFound()) {
                               noData.setVisibility(View.VISIBLE);
                               info.setVisibility(View.GONE);
                           }
                           break;
                   }
               }
            };

            // An empty rayId selects the media endpoint, otherwise the full reflection endpoint.
            // Both read the cache first and report to the same listener.
            AppUri.ReflectionKey reflectionKey = AppUri.parseReflection(item.info);
            if (TextUtils.isEmpty(reflectionKey.rayId)) {
                taskGet.put(App.getREST().reflectionGetMedia(reflectionPreview.getContext(), reflectionKey.reflectionId,
                        RESTClient.CacheStrategy.CACHE_FIRST, h));
            } else {
                taskGet.put(App.getREST().reflectionGet(reflectionPreview.getContext(), reflectionKey.reflectionId,
                        RESTClient.CacheStrategy.CACHE_FIRST, h));
            }
        }

        /**
         * Sets the indicator's state from the ProgressManager entry for this reflection id, and
         * does nothing until the reflection has loaded.
         */
        public void refreshViews() {
            if (progressIndicator != null && item.reflection != null) {
                Utils.setProgressState(progressIndicator, ProgressManager.get(item.reflection.id));
            }
        }

        /**
         * Updates only the indicator's value. It runs on each bind and from
         * ChatAdapter.updateProgress when that method finds this row by reflection id.
         */
        public void updateProgress() {
            if (progressIndicator != null && item.reflection != null) {
                Utils.setProgressValue(progressIndicator, ProgressManager.get(item.reflection.id));
            }
        }
    }

    /**
     * Voice note row. Playback goes through the static AudioPlayerService, which plays one note at
     * a time, identified by the item id, so each control here first checks that the service's note
     * is this item.
     */
    private class BaseVoiceMessageViewHolder extends BaseMessageViewHolder {

        public AsyncTaskHelper taskGet = new AsyncTaskHelper();

        public View uiLayout;
        public ImageButton btnPlayPause;
        public View progress;
        public SeekBar seekBar;
        public LevelMeterView meter;
        public TextView time;
        public TextView noData;

        /**
         * Set only when a seek-bar drag paused playback, so releasing the bar resumes audio this
         * holder paused and never starts playback that was already stopped.
         */
        private boolean mPaused;

        public BaseVoiceMessageViewHolder(View itemView) {
            super(itemView);

            uiLayout = itemView.findViewById(R.id.ui_layout);
            btnPlayPause = (ImageButton) itemView.findViewById(R.id.play_pause);
            progress = itemView.findViewById(R.id.progress);
            seekBar = (SeekBar) itemView.findViewById(R.id.seek_bar);
            meter = (LevelMeterView) itemView.findViewById(R.id.meter);
            time = (TextView) itemView.findViewById(R.id.time);
            noData = (TextView) itemView.findViewById(R.id.no_data);

            meter.setRefreshRate(LevelAudioProcessor.getCaptureRate());

            btnPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pauses when the service is playing this very note. Otherwise it starts this
                    // note from position 0 through a proxied URL, replacing any other note.
                    if (item != null && item.reflection != null) {
                        if (AudioPlayerService.isPlaying() && TextUtils.equals(AudioPlayerService.getVoiceNoteId(), item.id)) {
                            AudioPlayerService.pause();
                        } else {
                            // For item.type 1 the title uses the text_voice_message_to string with
                            // the chat name. Otherwise it uses the text_voice_message_from string
                            // with the chat name when mChat.type is 0, or else with the sender's
                            // username.
                            AudioPlayerService.play(item.id, Utils.getProxyUrl(item.reflection.getReflection()), 0L, null,
                                    item.type == 1 ? App.getAppContext().getString(R.string.text_voice_message_to, mChat.name) :
                                        App.getAppContext().getString(R.string.text_voice_message_from, mChat.type == 0 ? mChat.name : item.getUsername()),
                                    2, null, null, mChat);
                        }
                    }
                }
            });

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                    // Only user drags seek. When the service has no duration for this item (-1)
                    // the thumb snaps back to 0; otherwise the final progress value is captured
                    // and the seek is posted to the app handler.
                    if (fromUser) {
                        long duration = AudioPlayerService.getDuration(item.id);
                        if (duration == -1L) {
                            seekBar.setProgress(0);
                        } else {
                            App.getAppHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    AudioPlayerService.seekTo(progress);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Pauses for the length of the drag, but only if this item has a duration and
                    // audio is playing, so the position does not move under the thumb.
                    long duration = AudioPlayerService.getDuration(item.id);
                    if (duration != -1L && AudioPlayerService.isPlaying()) {
                        mPaused = true;
                        AudioPlayerService.pause();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Resumes with the no-argument play only if the drag itself paused playback
                    // and the service still has a duration for this item; mPaused is cleared
                    // either way.
                    if (mPaused) {
                        long duration = AudioPlayerService.getDuration(item.id);
                        if (duration != -1L) {
                            AudioPlayerService.play();
                        }
                        mPaused = false;
                    }
                }
            });
        }

        /**
         * Same reset-then-fetch flow as the image row. The player controls stay hidden until the
         * reflection loads, because the play button needs its URL.
         */
        public void show() {
            noData.setVisibility(View.GONE);
            noData.setText(App.getAppContext().getString(R.string.error_data_not_found,
                    Utils.getReflectionType(AppUri.getMediaType(item.info), AppUri.isChatMedia(item.info))));
            item.reflection = null;
            uiLayout.setVisibility(View.GONE);

            final ChatItem i = item;
            RESTClient.OnReflectionGetListener h = new RESTClient.OnReflectionGetListener() {
                @Override
                public void onFinish(RESTObject result, Reflection data) {
                    if (!BaseListItem.compare(i, item)) return; // object is in a different state
                    switch (result.getResult()) {
                        case SUCCESS:
                            item.reflection = data;
                            uiLayout.setVisibility(View.VISIBLE);
                            // Passing -1 shows the reflection's total duration, or an empty string
                            // when that duration is 0.
                            updateTime(-1);
                            break;
                        case ERROR:
                            if (result.isNotFound()) {
                                noData.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                }
            };

            AppUri.ReflectionKey reflectionKey = AppUri.parseReflection(item.info);
            if (TextUtils.isEmpty(reflectionKey.rayId)) {
                taskGet.put(App.getREST().reflectionGetMedia(uiLayout.getContext(), reflectionKey.reflectionId,
                        RESTClient.CacheStrategy.CACHE_FIRST, h));
            } else {
                taskGet.put(App.getREST().reflectionGet(uiLayout.getContext(), reflectionKey.reflectionId,
                        RESTClient.CacheStrategy.CACHE_FIRST, h));
            }
        }

        /**
         * -1 means there is no live position, so the label falls back to the total duration; any
         * other value is formatted as a position, as updateSeekBar does with the player's
         * position.
         */
        private void updateTime(int value) {
            if (value == -1) {
                time.setText(item.reflection != null && item.reflection.duration != 0 ? Utils.intToTimeString((int) item.reflection.duration) : "");
            } else {
                time.setText(Utils.intToTimeString(value));
            }
        }

        /**
         * Reads duration and position for this item id from the service. If either is -1 the bar
         * is emptied with max 0. When the position is -1 the time label then shows the total
         * duration through updateTime(-1).
         */
        public void updateSeekBar() {
            int duration = (int) AudioPlayerService.getDuration(item.id);
            int position = (int) AudioPlayerService.getCurrentPosition(item.id);
            if (duration != -1 && position != -1) {
                seekBar.setMax(duration);
                seekBar.setProgress(position);
            } else {
                seekBar.setMax(0);
                seekBar.setProgress(0);
            }
            updateTime(position);
        }

        public void updateMeter(LevelAudioProcessor.PcmData pcmData) {
            meter.setData(pcmData);
        }
    }

    /**
     * Row for a file attachment. It shows the name, an extension and size line, a download button
     * or progress indicator, and a preview for image or video files.
     */
    private class BaseFileViewHolder extends BaseMessageViewHolder {

        public AsyncTaskHelper taskGet = new AsyncTaskHelper();
        public AsyncTaskHelper taskDownload = new AsyncTaskHelper();

        public View previewLayout;
        public ReflectionPreviewView reflectionPreview;
        public View uiLayout;
        public TextView fileName;
        public TextView fileInfo;
        public TextView noData;
        public ImageButton btnDownload;
        public ProgressView progressIndicator;

        public BaseFileViewHolder(View itemView) {
            super(itemView);

            previewLayout = itemView.findViewById(R.id.preview_layout);
            reflectionPreview = (ReflectionPreviewView) itemView.findViewById(R.id.reflection_preview);
            uiLayout = itemView.findViewById(R.id.ui_layout);
            fileName = (TextView) itemView.findViewById(R.id.file_name);
            fileInfo = (TextView) itemView.findViewById(R.id.file_info);
            noData = (TextView) itemView.findViewById(R.id.no_data);
            btnDownload = (ImageButton) itemView.findViewById(R.id.download);
            progressIndicator = (ProgressView) itemView.findViewById(R.id.progress_indicator);

            // The download callback opens the file on success and shows a snackbar on error, but
            // only while the holder still shows the item the download was started for.
            if (btnDownload != null) {
                btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (item != null && item.reflection != null) {
                            final ChatItem i = item;
                            taskDownload.put(DownloadFileTask.download(uiLayout.getContext(), item.reflection.id,
                                    item.reflection.getReflection(), new DownloadFileTask.OnDownloadListener() {
                                @Override
                                public void onFinish(DownloadInfo data) {
                                    if (!BaseListItem.compare(i, item)) return; // object is in a different state
                                    switch (data.result) {
                                        case SUCCESS:
                                            viewFile();
                                            break;
                                        case ERROR:
                                            Utils.showSnackbar(uiLayout, Utils.getReflectionDownloadError(data, 3, true));
                                            break;
                                    }
                                }
                            }));
                            // force download right away
                            if (AppUri.isChatMedia(item.info)) {
                                DownloadManager.force(item.reflection.id);
                            }
                        }
                    }
                });
            }
        }

        /**
         * A tap outside selection mode downloads the file while the download button is visible,
         * and otherwise opens it.
         */
        @Override
        public void doClick() {
            if (btnDownload.getVisibility() == View.VISIBLE) {
                btnDownload.performClick();
            } else {
                viewFile();
            }
        }

        /**
         * Same reset-then-fetch flow as the other media rows; the file info line and the preview
         * start hidden and are filled only after a successful fetch.
         */
        public void show() {
            noData.setVisibility(View.GONE);
            noData.setText(App.getAppContext().getString(R.string.error_data_not_found,
                    Utils.getReflectionType(AppUri.getMediaType(item.info), AppUri.isChatMedia(item.info))));
            item.reflection = null;
            uiLayout.setVisibility(View.GONE);
            fileInfo.setVisibility(View.GONE);

            final ChatItem i = item;
            RESTClient.OnReflectionGetListener h = new RESTClient.OnReflectionGetListener() {
                @Override
                public void onFinish(RESTObject result, Reflection data) {
                    if (!BaseListItem.compare(i, item)) return; // object is in a different state
                    switch (result.getResult()) {
                        case SUCCESS:
                            item.reflection = data;
                            uiLayout.setVisibility(View.VISIBLE);

                            fileName.setText(Utils.getChatMessage(item));

                            // Builds the info line from the upper-cased extension of the
                            // reflection URL and the short file size. With both, text_file_info is
                            // formatted with the two; with only an extension the line is just that
                            // extension, such as "PDF". A size of 0 counts as unknown, and with
                            // neither value the line is null and hidden.
                            String s1 = data.getReflection();
                            String s2 = UriUtils.getExtension(s1);
                            if (!TextUtils.isEmpty(s2)) {
                                s2 = s2.toUpperCase();
                            }
                            String s3;
                            if (data.file_size == 0) {
                                s3 = "";
                            } else {
                                s3 = Utils.fileSizeToShortString(data.file_size);
                            }
                            String s = null;
                            if (!TextUtils.isEmpty(s2) && !TextUtils.isEmpty(s3)) {
                                s = App.getAppContext().getString(R.string.text_file_info, s2, s3);
                            } else if (!TextUtils.isEmpty(s2)) {
                                s = s2;
                            } else if (!TextUtils.isEmpty(s3)) {
                                s = s3;
                            }
                            fileInfo.setText(s);
                            fileInfo.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);

                            // Runs after the reflection is stored, so the download button and
                            // progress indicator reflect this file's cache and progress state.
                            refreshViews();

                            // The preview box stays hidden until the preview view reports
                            // completion, so nothing is shown for other file types.
                            previewLayout.setVisibility(View.GONE);

                            // image or video files get a preview
                            int t = UriUtils.getMediaType(s1);
                            if (t == 0 || t == 1) {
                                reflectionPreview.apply(item, item.getPreview(), t, 0, null, 0.0, new ReflectionPreviewView.CompletionListener() {
                                    @Override
                                    public void onFinish() {
                                        previewLayout.setVisibility(View.VISIBLE);
                                    }
                                });
                            }

                            break;
                        case ERROR:
                            if (result.isNotFound()) {
                                noData.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                }
            };

            // Same endpoint choice as in the image row: media endpoint for an empty rayId, full
            // reflection otherwise, both cache first.
            AppUri.ReflectionKey reflectionKey = AppUri.parseReflection(item.info);
            if (TextUtils.isEmpty(reflectionKey.rayId)) {
                taskGet.put(App.getREST().reflectionGetMedia(uiLayout.getContext(), reflectionKey.reflectionId,
                        RESTClient.CacheStrategy.CACHE_FIRST, h));
            } else {
                taskGet.put(App.getREST().reflectionGet(uiLayout.getContext(), reflectionKey.reflectionId,
                        RESTClient.CacheStrategy.CACHE_FIRST, h));
            }
        }

        /**
         * The download button hides when the URL is already cached or ProgressManager has an entry
         * for this reflection, meaning the file is on disk or a download is tracked.
         */
        public void refreshViews() {
            if (progressIndicator != null && item.reflection != null) {
                ProgressInfo info = ProgressManager.get(item.reflection.id);
                btnDownload.setVisibility(Utils.checkUrlCached(item.reflection.getReflection(), 3) ||
                        info != null ? View.GONE : View.VISIBLE);
                Utils.setProgressState(progressIndicator, info);
            }
        }

        /**
         * Updates only the indicator's value, and does nothing until the reflection has loaded.
         */
        public void updateProgress() {
            if (progressIndicator != null && item.reflection != null) {
                Utils.setProgressValue(progressIndicator, ProgressManager.get(item.reflection.id));
            }
        }

        /**
         * Opens the file only when it has loaded and was found, and, for items other than type 1,
         * only while no progress indicator is showing. A local file with UriUtils media type 0 or
         * 1 goes to onReflectionClick, any other file to onFileClick with its path; without a
         * local path nothing happens.
         */
        private void viewFile() {
            if (mListener != null && item != null && item.reflection != null && noData.getVisibility() != View.VISIBLE &&
                    (item.type == 1 || progressIndicator.getVisibility() != View.VISIBLE)) {
                String fileName = Utils.getLocalFileFromUrl(item.reflection.getReflection());
                if (!TextUtils.isEmpty(fileName)) {
                    int t = UriUtils.getMediaType(fileName);
                    if (t == 0 || t == 1) {
                        mListener.onReflectionClick(item);
                    } else {
                        mListener.onFileClick(item, fileName);
                    }
                }
            }
        }
    }

    /**
     * The same list object passed to ProgressAdapter, not a copy. Positions are read from it
     * directly, so after changing it the caller must notify the adapter.
     */
    private List<ChatItem> mList;
    /**
     * Supplies the chat name and type used when titling voice notes for the player.
     */
    private Chat mChat;
    private OnItemClickListener mListener;

    public ChatAdapter(List<ChatItem> data, Chat chat, OnItemClickListener listener) {
        super(data);

        mList = data;
        mChat = chat;
        mListener = listener;
    }

    /**
     * Flips one item and redraws every row, so each row re-applies its selected state in
     * onBindViewHolder, then tells the listener.
     */
    private void toggle(ChatItem item) {
        item.is_checked = !item.is_checked;
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.onSelectionChanged();
        }
    }

    /**
     * Unchecks every item and redraws only if something was checked, but it calls
     * onSelectionChanged even when nothing changed.
     */
    public void clearSelection() {
        boolean b = false;
        for (ChatItem item : mList) {
            if (item.is_checked) {
                item.is_checked = false;
                b = true;
            }
        }
        if (b) {
            notifyDataSetChanged();
        }
        if (mListener != null) {
            mListener.onSelectionChanged();
        }
    }

    /**
     * Linear scan that stops at the first checked item. It runs on every row tap and on every
     * intercept check.
     */
    public boolean isSelected() {
        for (ChatItem item : mList) {
            if (item.is_checked) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for checked items of type 0 or 1 with media_type 0; checked date separators and
     * media rows do not count.
     */
    public boolean hasSelectedMessages() {
        for (ChatItem item : mList) {
            if ((item.type == 0 || item.type == 1) &&
                    item.media_type == 0 && item.is_checked) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same filter as hasSelectedMessages, but for media_type 1.
     */
    public boolean hasSelectedReflections() {
        for (ChatItem item : mList) {
            if ((item.type == 0 || item.type == 1) &&
                    item.media_type == 1 && item.is_checked) {
                return true;
            }
        }
        return false;
    }

    public int getSelectedCount() {
        int c = 0;
        for (ChatItem item : mList) {
            if (item.is_checked) {
                c++;
            }
        }
        return c;
    }

    /**
     * Walks the list backwards, so the result is in reverse list order; with items A, B and C
     * where A and C are checked, it returns C then A.
     */
    public ArrayList<ChatItem> getSelected() {
        ArrayList<ChatItem> l = new ArrayList<>();
        for (int i = mList.size() - 1; i >= 0; i--) { // reversing order!!!
            ChatItem item = mList.get(i);
            if (item.is_checked) {
                l.add(item);
            }
        }
        return l;
    }

    /**
     * Unlike getSelected, the ids come out in list order.
     */
    public String[] getSelectedIds() {
        ArrayList<String> l = new ArrayList<>();
        for (ChatItem item : mList) {
            if (item.is_checked) {
                l.add(item.id);
            }
        }
        return l.toArray(new String[l.size()]);
    }

    /**
     * Lets the host re-apply the 67% width cap to an existing message holder; other holder types
     * are ignored.
     */
    public void updateViewHolder(RecyclerView.ViewHolder holder) {
        if (holder instanceof BaseMessageViewHolder) {
            ((BaseMessageViewHolder) holder).updateMaxWidth();
        }
    }

    /**
     * Finds the row of the note the player is on. It takes the first item whose id equals the
     * service's voice note id, then that item's holder by item id. It returns null if no item
     * matches, the row is not laid out, or the holder is not a voice holder.
     */
    private BaseVoiceMessageViewHolder findVoiceMessageViewHolder(RecyclerView recyclerView) {
        BaseVoiceMessageViewHolder holder = null;
        String voiceNoteId = AudioPlayerService.getVoiceNoteId();
        ChatItem item = null;
        for (ChatItem i : mList) {
            if (TextUtils.equals(i.id, voiceNoteId)) {
                item = i;
                break;
            }
        }
        if (item != null) {
            RecyclerView.ViewHolder h = recyclerView.findViewHolderForItemId(item.getItemId());
            if (h != null && h instanceof BaseVoiceMessageViewHolder) {
                holder = (BaseVoiceMessageViewHolder) h;
            }
        }
        return holder;
    }

    /**
     * Refreshes only the playing note's row, without rebinding, so frequent position updates do
     * not redraw the whole list.
     */
    public void updateSeekBar(RecyclerView recyclerView) {
        BaseVoiceMessageViewHolder holder = findVoiceMessageViewHolder(recyclerView);
        if (holder != null) {
            holder.updateSeekBar();
        }
    }

    /**
     * Pushes level data only to the playing note's meter; the rows of other notes are never
     * touched.
     */
    public void updateMeter(RecyclerView recyclerView, LevelAudioProcessor.PcmData pcmData) {
        BaseVoiceMessageViewHolder holder = findVoiceMessageViewHolder(recyclerView);
        if (holder != null) {
            holder.updateMeter(pcmData);
        }
    }

    /**
     * Uses the first item whose reflection id matches, and updates its holder only if that holder
     * is currently laid out and is an image or file row.
     */
    public void updateProgress(String id, RecyclerView recyclerView) {
        ChatItem item = null;
        for (ChatItem i : mList) {
            if (i.reflection != null && TextUtils.equals(i.reflection.id, id)) {
                item = i;
                break;
            }
        }
        if (item != null) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForItemId(item.getItemId());
            if (holder != null) {
                if (holder instanceof BaseImageViewHolder) {
                    ((BaseImageViewHolder) holder).updateProgress();
                } else if (holder instanceof BaseFileViewHolder) {
                    ((BaseFileViewHolder) holder).updateProgress();
                }
            }
        }
    }

    /**
     * Updates every matching item, not just the first, and changes data only; nothing is redrawn.
     */
    public void updateReflectionOriginal(String id, String original) {
        for (ChatItem item : mList) {
            if (item.reflection != null && TextUtils.equals(item.reflection.id, id)) {
                item.reflection.reflection_original = original;
            }
        }
    }

    /**
     * The base class gets the first chance to create a holder. Only when it returns null is the
     * view type mapped to a layout here, and an unknown type still yields null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        if (holder == null) {
            switch (viewType) {
                case TYPE_INCOMING_MESSAGE:
                    holder = new BaseMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_incoming_message_list_item, parent, false));
                    break;
                case TYPE_OUTGOING_MESSAGE:
                    holder = new BaseMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_outgoing_message_list_item, parent, false));
                    break;
                case TYPE_INCOMING_IMAGE:
                    holder = new BaseImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_incoming_image_list_item, parent, false));
                    break;
                case TYPE_OUTGOING_IMAGE:
                    holder = new BaseImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_outgoing_image_list_item, parent, false));
                    break;
                case TYPE_DATE_ITEM:
                    holder = new DateItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_date_item_list_item, parent, false));
                    break;
                case TYPE_INCOMING_VOICE_MESSAGE:
                    holder = new BaseVoiceMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_incoming_voice_message_list_item, parent, false));
                    break;
                case TYPE_OUTGOING_VOICE_MESSAGE:
                    holder = new BaseVoiceMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_outgoing_voice_message_list_item, parent, false));
                    break;
                case TYPE_INCOMING_FILE:
                    holder = new BaseFileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_incoming_file_list_item, parent, false));
                    break;
                case TYPE_OUTGOING_FILE:
                    holder = new BaseFileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_outgoing_file_list_item, parent, false));
                    break;
            }
        }
        return holder;
    }

    /**
     * The base class binds first. A media row's expensive work runs only when the item's key
     * differs from the one the holder showed before; cheap state is re-applied on every bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        ChatItem item = mList.get(position);
        boolean showChanged = false;

        if (holder instanceof BaseMessageViewHolder) {
            final BaseMessageViewHolder h = (BaseMessageViewHolder) holder;
            // isEqualKey compares the new item with the holder's previous one, so rebinding the
            // same item skips the preview, refresh and fetch work below.
            showChanged = !item.isEqualKey(h.item);
            h.item = item;

            // plain text messages only
            if (!(holder instanceof BaseImageViewHolder || holder instanceof BaseVoiceMessageViewHolder ||
                    holder instanceof BaseFileViewHolder)) {
                // The text is set on every bind; the preview and the pending-refresh fetch run
                // only when the key changed.
                if (h.info != null) {
                    h.info.setText(item.info);
                    if (showChanged) {
                        // og_checked means preview data was fetched before, possibly empty, so it
                        // is shown straight from the item without animation. Otherwise any old
                        // preview is hidden and a fetch starts for the first http or https link.
                        if (item.og_checked) {
                            showOpenGraph(h, item, false);
                        } else {
                            hideOpenGraph(h);
                            URLSpan urlSpan = findURLSpan(h.info);
                            if (urlSpan != null) {
                                final ChatItem i = item;
                                h.taskOpenGraph.put(OpenGraph.get(h.info.getContext(), urlSpan.getURL(), new OpenGraph.OnGetListener() {
                                    @Override
                                    public void onFinish(HashMap<String, String> data) {
                                        // The data is saved on the captured item and in the
                                        // database before the holder check, so a later bind finds
                                        // og_checked set and skips the fetch even if this row has
                                        // scrolled away.
                                        i.og_checked = true;
                                        i.og_title = data.get("title");
                                        i.og_description = data.get("description");
                                        i.og_url = data.get("url");
                                        i.og_image = data.get("image");

                                        App.getDbClient().chatItemSaveOpenGraphData(i);

                                        if (!BaseListItem.compare(h.item, i)) return; // object is in a different state
                                        showOpenGraph(h, i, true);
                                    }
                                }));
                            }
                        }

                        // Re-fetches the message body for an item flagged as pending. On success
                        // the new text is shown only if the holder still shows the item.
                        if (item.refresh_pending) {
                            final ChatItem i = item;
                            h.taskGetMessage.put(App.getREST().chatMessageGet(h.info.getContext(), item.id,
                                    new RESTClient.OnChatMessageGetListener() {
                                        @Override
                                        public void onFinish(RESTObject result, String message) {
                                            // Both success and not found clear refresh_pending;
                                            // any other failure leaves it set, so the next bind
                                            // with a changed key tries again.
                                            if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                                                i.info = message;
                                                i.refresh_pending = false;
                                                App.getDbClient().chatItemSetRefreshPending(i, true);
                                                if (!BaseListItem.compare(h.item, i)) return; // object is in a different state
                                                h.info.setText(i.info);
                                            } else if (result.isNotFound()) {
                                                i.refresh_pending = false;
                                                App.getDbClient().chatItemSetRefreshPending(i, false);
                                            }
                                        }
                                    }));
                        }
                    }
                }
            }

            h.createdAt.setText(Utils.timeToString(item.created_at));

            if (h.status != null) {
                // Status 0, 1 and 2 each get their own icon and 3 through 6 share the error icon.
                // Any other value leaves whatever icon the recycled view showed last.
                switch (item.status) {
                    case 0:
                        h.status.setImageResource(R.drawable.ic_schedule);
                        break;
                    case 1:
                        h.status.setImageResource(R.drawable.ic_done);
                        break;
                    case 2:
                        h.status.setImageResource(R.drawable.ic_done_all);
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        h.status.setImageResource(R.drawable.ic_error_outline);
                        break;
                }
            }

            if (h.statusText != null) {
                String s = null;
                // Only status 6 and 5 have an explanatory line; for every other status the text is
                // null and the view is hidden.
                switch (item.status) {
                    case 6:
                        s = App.getAppContext().getString(R.string.text_error_privacy);
                        break;
                    case 5:
                        s = App.getAppContext().getString(R.string.text_error_no_share);
                        break;
                }
                h.statusText.setText(s);
                h.statusText.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }

            // For an incoming item with a non-zero ttl that has never been viewed, the first bind
            // of its key records the view time; the viewed_at check stops it from being recorded
            // twice.
            if (showChanged && item.type == 0 && item.ttl != 0 && item.viewed_at == 0) {
                item.updateViewedAt();
            }
        }

        // refreshViews and updateProgress run before show, using any reflection the item kept from
        // an earlier load. When the key changed, show then clears it and fetches again.
        if (holder instanceof BaseImageViewHolder) {
            BaseImageViewHolder h = (BaseImageViewHolder) holder;

            h.refreshViews();
            h.updateProgress();

            if (showChanged) {
                h.show();
            }
        }

        if (holder instanceof BaseVoiceMessageViewHolder) {
            BaseVoiceMessageViewHolder h = (BaseVoiceMessageViewHolder) holder;

            // The pause icon appears only when the service is playing this note; any other row
            // shows play.
            h.btnPlayPause.setImageResource(AudioPlayerService.isPlaying() &&
                    TextUtils.equals(AudioPlayerService.getVoiceNoteId(), item.id) ? R.drawable.ic_pause_simple : R.drawable.ic_play_simple);

            // While the service is loading this note, a progress view replaces the play button so
            // it cannot be pressed again.
            boolean b = AudioPlayerService.isLoading() &&
                    TextUtils.equals(AudioPlayerService.getVoiceNoteId(), item.id);
            h.btnPlayPause.setVisibility(b ? View.GONE : View.VISIBLE);
            h.progress.setVisibility(b ? View.VISIBLE : View.GONE);

            // Runs on every bind so a recycled voice row never shows another note's position.
            h.updateSeekBar();

            if (showChanged) {
                h.show();
            }
        }

        // Same order as the image row: progress state first, then a fresh fetch only when the key
        // changed.
        if (holder instanceof BaseFileViewHolder) {
            BaseFileViewHolder h = (BaseFileViewHolder) holder;

            h.refreshViews();
            h.updateProgress();

            if (showChanged) {
                h.show();
            }
        }

        if (holder instanceof DateItemViewHolder) {
            DateItemViewHolder h = (DateItemViewHolder) holder;

            // Date separators show only the upper-cased date of created_at.
            h.date.setText(Utils.dateToStringEx(item.created_at).toUpperCase());
        }

        // Applied to every row type, date separators included, so the checked highlight follows
        // the item across recycling.
        holder.itemView.setSelected(item.is_checked);
    }

    /**
     * Clears the meter when a voice row leaves the screen, so the view shows no stale levels when
     * it is reused.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        if (holder instanceof BaseVoiceMessageViewHolder) {
            BaseVoiceMessageViewHolder h = (BaseVoiceMessageViewHolder) holder;

            h.meter.reset();
        }
    }

    private URLSpan findURLSpan(TextView textView) {
        URLSpan span = null;

        SpannableString s = new SpannableString(textView.getText());
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        if (spans != null) {
            for (URLSpan urlSpan : spans) {
                String url = urlSpan.getURL();
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    span = urlSpan;
                    break;
                }
            }
        }

        return span;
    }

    /**
     * Shows the preview only if the layout has every preview view and the item has a title, a
     * description or an image; otherwise the preview is hidden. animate is true when the data has
     * just arrived from a fetch, and false when it is shown from stored fields.
     */
    private void showOpenGraph(final BaseMessageViewHolder h, final ChatItem item, boolean animate) {
        if (h.og_layout != null && h.og_image != null && h.og_title != null &&
                h.og_description != null && h.og_url != null) {
            boolean b = !TextUtils.isEmpty(h.item.og_title) ||
                    !TextUtils.isEmpty(h.item.og_description) ||
                    !TextUtils.isEmpty(h.item.og_image);

            if (!b) {
                hideOpenGraph(h);
                return;
            }

            // In both branches the image is hidden and cleared first. When there is an image URL,
            // it is downloaded to a file named from the item id and made visible only after its
            // size passes the minimum check.
            if (TextUtils.isEmpty(h.item.og_image)) {
                h.og_image.setVisibility(View.GONE);
                Utils.clearImage(h.og_image);
            } else {
                h.og_image.setVisibility(View.GONE);
                Utils.clearImage(h.og_image);
                final String fileName = ChatItem.getOpenGraphFileName(h.item.id);
                h.taskOpenGraphImage.put(DownloadFileTask.download(h.og_image.getContext(),
                        null, h.item.og_image, fileName, false, false,
                        new DownloadFileTask.OnDownloadListener() {
                    @Override
                    public void onFinish(DownloadInfo data) {
                        // Both the download and the size callbacks re-check the holder, because
                        // either can finish after the row was rebound.
                        if (!BaseListItem.compare(h.item, item)) return; // object is in a different state
                        if (data.result == DownloadFileTask.DownloadResult.SUCCESS) {
                            Utils.getImageSize(h.og_image, fileName, new Utils.OnImageSizeListener() {
                                @Override
                                public void onFinish(int width, int height) {
                                    if (!BaseListItem.compare(h.item, item)) return; // object is in a different state
                                    if (width >= OPEN_GRAPH_IMAGE_MIN_WIDTH && height >= OPEN_GRAPH_IMAGE_MIN_HEIGHT) {
                                        h.og_image.setVisibility(View.VISIBLE);
                                        Utils.setImage(h.og_image, fileName);
                                    } else {
                                        h.og_image.setVisibility(View.GONE);
                                        Utils.clearImage(h.og_image);
                                    }
                                }
                            });
                        }
                    }
                }));
            }

            h.og_title.setVisibility(TextUtils.isEmpty(h.item.og_title) ? View.GONE : View.VISIBLE);
            h.og_title.setText(h.item.og_title);

            h.og_description.setVisibility(TextUtils.isEmpty(h.item.og_description) ? View.GONE : View.VISIBLE);
            h.og_description.setText(h.item.og_description);

            // Only the host of og_url is shown, so a full page address is reduced to its domain;
            // an unparseable URL leaves the host line hidden.
            String url = null;
            if (!TextUtils.isEmpty(h.item.og_url)) {
                try {
                    URL u = new URL(h.item.og_url);
                    url = u.getHost();
                } catch (Exception e) {
                    // malformed URL: no host is shown
                }
            }

            h.og_url.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
            h.og_url.setText(url);

            // expandView is used for freshly fetched data, and showView for data already on the
            // item.
            if (b) {
                if (animate) {
                    Utils.expandView(h.og_layout);
                } else {
                    Utils.showView(h.og_layout);
                }
            }
        }
    }

    /**
     * Hides the layout and clears each preview field and the image, so a recycled row keeps none
     * of another message's preview.
     */
    private void hideOpenGraph(BaseMessageViewHolder h) {
        Utils.hideView(h.og_layout);

        h.og_image.setVisibility(View.GONE);
        Utils.clearImage(h.og_image);

        h.og_title.setVisibility(View.GONE);
        h.og_title.setText(null);

        h.og_description.setVisibility(View.GONE);
        h.og_description.setText(null);

        h.og_url.setVisibility(View.GONE);
        h.og_url.setText(null);
    }

    /**
     * When the base class returns -1, the type comes from item.type, then media_type, then the
     * media type parsed from info. For example type 1, media_type 1 and a parsed type of 3 give
     * TYPE_OUTGOING_FILE. Unknown media values fall back to a date row, and an item.type other
     * than 0, 1 or 100 returns -1.
     */
    @Override
    public int getItemViewType(int position) {
        int type = super.getItemViewType(position);

        if (type == -1) {
            ChatItem item = mList.get(position);
            int t = -1;
            switch (item.type) {
                case 0: // incoming
                        switch (item.media_type) {
                            case 0:
                                    t = TYPE_INCOMING_MESSAGE;
                                break;
                            case 1:
                                    switch (AppUri.getMediaType(item.info)) {
                                        case 0:
                                        case 1:
                                                t = TYPE_INCOMING_IMAGE;
                                            break;
                                        case 2:
                                                t = TYPE_INCOMING_VOICE_MESSAGE;
                                            break;
                                        case 3:
                                                t = TYPE_INCOMING_FILE;
                                            break;
                                        default:
                                                t = TYPE_DATE_ITEM;
                                            break;
                                    }
                                break;
                            default:
                                    t = TYPE_DATE_ITEM;
                                break;
                        }
                    break;
                case 1: // outgoing
                        switch (item.media_type) {
                            case 0:
                                    t = TYPE_OUTGOING_MESSAGE;
                                break;
                            case 1:
                                    switch (AppUri.getMediaType(item.info)) {
                                        case 0:
                                        case 1:
                                                t = TYPE_OUTGOING_IMAGE;
                                            break;
                                        case 2:
                                                t = TYPE_OUTGOING_VOICE_MESSAGE;
                                            break;
                                        case 3:
                                                t = TYPE_OUTGOING_FILE;
                                            break;
                                        default:
                                                t = TYPE_DATE_ITEM;
                                            break;
                                    }
                                break;
                            default:
                                    t = TYPE_DATE_ITEM;
                                break;
                        }
                    break;
                case 100: // date separator
                        t = TYPE_DATE_ITEM;
                    break;
            }

            return t;
        }

        return type;
    }
}
