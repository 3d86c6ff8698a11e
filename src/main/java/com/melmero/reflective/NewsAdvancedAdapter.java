/*
 * Binds a list of news items, each pairing a ray with one reflection, into rich rows in a
 * RecyclerView built on ProgressAdapter. The screen passes in the list and an OnItemClickListener.
 * The adapter shares that list object with its base class, reverses it in place for the sort
 * direction and sends every tap back to the listener. Per-row state lives on the items: the draft
 * typed into a row's comment box is written to item.comment and survives recycling, and
 * mFocusedReflectionId marks whose draft saveCurrentMessage must persist. Progress, voice-note
 * playback and recording state are read from static managers on each bind, and updateProgress
 * refreshes one visible row without a full rebind.
 */
package com.melmero.reflective;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Rows come from the base adapter first. Only when it yields no holder does this class create its
 * own ViewHolder, and only those holders get the news binding below.
 */
public class NewsAdvancedAdapter extends ProgressAdapter
{
    /**
     * Same list object that is handed to the base class, so in-place reversal and comment edits
     * are seen by both.
     */
    private List<NewsItem> mList;
    /**
     * When true, the ray header and the reflect button are hidden, and row numbers come from
     * position and list size instead of the item's own index and total.
     */
    private boolean mSingleRay;
    private OnItemClickListener mListener;
    /**
     * Id of the reflection whose comment box has focus, or null. It is set and cleared by the
     * focus listener in ViewHolder.
     */
    private String mFocusedReflectionId;
    /**
     * Must match the real order of mList, because setAscending reverses the list only when this
     * flag changes.
     */
    private boolean mAscending;
    /**
     * Read on each bind; changing it does not notify the adapter, so rows pick it up only when
     * rebound.
     */
    private boolean mReflectButtonVisible;
    /**
     * Every reflection bound so far, one entry per id in first-bound order, each replaced by the
     * newest object seen for that id.
     */
    private ArrayList<Reflection> mViewed = new ArrayList<>();

    /**
     * Keeps the caller's list reference rather than a copy, so setAscending reorders the caller's
     * list too.
     */
    public NewsAdvancedAdapter(List<NewsItem> list, boolean single, OnItemClickListener listener)
    {
        super(list);
        mList = list;
        mSingleRay = single;
        mListener = listener;
    }

    /**
     * Prepends the new comment to the reflection's preview comments, trims from the end to
     * UI.maxCommentsInNews, clears the row's draft and saved message, then redraws all rows. With
     * a limit of 3 and comments [b, c, d], adding a gives [a, b, c, d] and then [a, b, c].
     * comment_count is not changed here.
     */
    public void addComment(NewsItem item, Comment comment)
    {
        // Arrays.asList is fixed-size, so it is copied into an ArrayList to allow the insert and
        // removals below.
        ArrayList<NewsComment> list = new ArrayList<>(Arrays.asList(item.reflection.comments));
        NewsComment newsComment = new NewsComment();
        newsComment.creator_id = comment.creator_id;
        newsComment.creator_username = comment.creator_username;
        newsComment.info = comment.info;
        list.add(0, newsComment);
        int max = Settings.getInt("UI.maxCommentsInNews");
        while (list.size() > max)
            list.remove(list.size() - 1);
        item.reflection.comments = list.toArray(new NewsComment[list.size()]);
        // Clearing the draft empties the comment box on the next bind, since onBindViewHolder
        // copies item.comment into it.
        item.comment = null;
        notifyDataSetChanged();
        // Replaces the stored message for this reflection with null, matching the now-empty
        // item.comment.
        SavedMessage.put(1, item.reflection.id, null);
    }

    public void setReflectButtonVisible(boolean show)
    {
        mReflectButtonVisible = show;
    }

    public boolean getReflectButtonVisible()
    {
        return mReflectButtonVisible;
    }

    /**
     * Sets the flag without touching the list; use it when the list is already in that order.
     */
    public void initAscending(boolean ascending)
    {
        mAscending = ascending;
    }

    /**
     * Reverses mList in place only when the direction actually changes, so a repeated call with
     * the same value does nothing. With five items and mAscending false, setAscending(true)
     * reverses and redraws, and a second setAscending(true) leaves them as they are. The flag is
     * updated even for an empty list.
     */
    public void setAscending(boolean ascending)
    {
        boolean reverse = (mAscending != ascending);
        mAscending = ascending;
        if (mList.size() > 0 && reverse)
        {
            Collections.reverse(mList);
            notifyDataSetChanged();
        }
    }

    public boolean getAscending()
    {
        return mAscending;
    }

    /**
     * Returns the live list, so the caller sees entries that later binds add or replace.
     */
    public ArrayList<Reflection> getViewed()
    {
        return mViewed;
    }

    /**
     * Finds the first item whose reflection id matches and asks its holder to redraw only the
     * progress value, avoiding a full rebind.
     */
    public void updateProgress(String reflectionId, RecyclerView recyclerView)
    {
        NewsItem newsItem = null;
        for (NewsItem item: mList)
        {
            if (item.reflection != null && TextUtils.equals(item.reflection.id, reflectionId))
            {
                newsItem = item;
                break;
            }
        }
        if (newsItem != null)
        {
            // findViewHolderForItemId returns null when no attached row has that id, so off-screen
            // items are skipped. They pick up the value on their next bind, which also calls
            // updateProgress.
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForItemId(newsItem.getItemId());
            if (holder != null && holder instanceof ViewHolder)
            {
                ViewHolder vh = (ViewHolder)holder;
                vh.updateProgress();
            }
        }
    }

    /**
     * Drafts are otherwise saved only when a comment box loses focus, so this persists the focused
     * row's text explicitly. It does nothing when no box is focused.
     */
    public void saveCurrentMessage()
    {
        if (!TextUtils.isEmpty(mFocusedReflectionId))
        {
            for (NewsItem item: mList)
            {
                // Reads item.reflection directly, so each item must carry a reflection here.
                if (TextUtils.equals(item.reflection.id, mFocusedReflectionId))
                {
                    SavedMessage.put(1, item.reflection.id, item.comment);
                    break;
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // A null result from the base adapter means this is a news row to inflate.
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        return viewHolder == null ? new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_advanced_reflection_list_item, parent, false)) : viewHolder;
    }

    /**
     * Callbacks for taps in a row. The ViewHolder raises each one only while an item is bound and
     * a listener is set, and the methods taking a View receive the tapped view.
     */
    public interface OnItemClickListener
    {
        void onClick(NewsItem item);
        void onRayTitleClick(NewsItem item);
        void onReflectionTitleClick(NewsItem item);
        void onShowOnMapClick(NewsItem item);
        void onEditClick(NewsItem item, View view);
        void onFavoriteClick(NewsItem item);
        void onReflectClick(NewsItem item);
        void onCreatorClick(NewsItem item);
        void onFlashesClick(NewsItem item, View view);
        void onCommentsClick(NewsItem item);
        void onTagClick(TextTag textTag);
        void onAddCommentClick(NewsItem item);
        void onSharesClick(NewsItem item, View view);
        /**
         * Raised from a commenter's name in the comment preview, with the values captured when
         * that preview text was built.
         */
        void onCommentCreatorClick(int userId, String username, boolean hidden);

        void onVoiceNoteRecordClick(NewsItem item);
        /**
         * The return value is passed back as the long-click result, so true consumes the gesture.
         */
        boolean onVoiceNoteRecordLongClick(NewsItem item);
        void onVoiceNoteAttachClick(NewsItem item);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder2, int position)
    {
        // Base binding runs first for every holder; the rest applies only to this adapter's own
        // rows.
        super.onBindViewHolder(holder2, position);
        if (holder2 instanceof ViewHolder)
        {
            final ViewHolder holder = (ViewHolder)holder2;
            NewsItem item = mList.get(position);
            Reflection top = item.reflection;

            // Keep the latest version of every reflection that has been shown
            int index = -1;
            // Linear search by id, so the cost grows with the number of distinct reflections
            // shown.
            for (int i = 0; i < mViewed.size(); i++)
            {
                if (TextUtils.equals(mViewed.get(i).id, top.id))
                {
                    index = i;
                    break;
                }
            }
            if (index == -1)
                mViewed.add(top);
            else
                mViewed.set(index, top);

            // Creator details are shown for every ray type except 2.
            boolean creator = item.ray.type != 2;
            // changed is true when the holder is new or recycled to a different item. The preview,
            // avatar and autocomplete setup are redone only then, while cheap fields are reset on
            // every bind.
            boolean changed = !item.isEqualKey(holder.item);
            holder.item = item;
            // Media type 4 re-applies the preview on every bind, even for the same item.
            if (changed || top.media_type == 4)
            {
                // Width over height, left at 0 when either size is missing; 1080 by 1920 gives
                // 0.5625.
                double ratio = 0;
                if (top.width > 0 && top.height > 0)
                    ratio = (double)top.width / (double)top.height;
                holder.reflectionPreview.apply(item, top.getReflectionPreview(), top.media_type, top.style_id, top.remark, ratio, null);
            }
            if (changed)
            {
                // The avatar view may still be registered for the previous row's creator, so it is
                // detached before any new registration.
                OnlineStatusManager.remove(holder.creatorAvatar);
                holder.creatorLayout.setVisibility(creator ? View.VISIBLE : View.GONE);
                if (creator)
                {
                    holder.creatorAvatar.load(holder.creatorAvatar.getContext(), top.creator_id, top.creator_avatar);
                    holder.creatorUsername.setText(top.getCreatorUsername());
                }
                // Autocomplete for the comment box is scoped to this reflection's id.
                holder.comment.setUserAutocompleteType(1, top.id);
            }
            // Runs on every bind, not only when changed, and only for friends or the current
            // user's own reflections.
            if (creator && (top.creator_is_friend || top.creator_id == Utils.getUser().id))
                OnlineStatusManager.add(holder.creatorAvatar.getContext(), top.creator_id, holder.creatorAvatar);

            // In a single ray the number comes from position. With 5 items, position 0 reads 1 of
            // 5 when ascending and 5 of 5 when descending. Otherwise the item's own number_index
            // and number_total are used.
            holder.number.setText(App.getAppContext().getString(R.string.text_reflection_number, (mSingleRay ? (mAscending ? position + 1 : mList.size() - position) : item.number_index), (mSingleRay ? mList.size() : item.number_total)));

            holder.btnShowRay.setImageDrawable(Utils.getRayDrawable(item.ray));
            holder.rayDescription.setText(item.ray.description);
            // INVISIBLE rather than GONE keeps the empty description's space in the layout.
            holder.rayDescription.setVisibility(TextUtils.isEmpty(item.ray.description) ? View.INVISIBLE : View.VISIBLE);
            holder.reflectionDescription.setText(top.description);
            holder.reflectionDescription.setVisibility(TextUtils.isEmpty(top.description) ? View.INVISIBLE : View.VISIBLE);
            holder.reflectionRemark.setText(top.remark);
            // For media type 4 the separate remark line stays hidden; the remark is already handed
            // to the preview above.
            holder.reflectionRemark.setVisibility(TextUtils.isEmpty(top.remark) || top.media_type == 4 ? View.GONE : View.VISIBLE);
            holder.rayLayout.setVisibility(mSingleRay ? View.GONE : View.VISIBLE);
            // Edit is offered only to a signed-in user who created either the reflection or its
            // ray; guests never see it.
            holder.btnEdit.setVisibility(Utils.getUser().isGuest() || !(top.creator_id == Utils.getUser().id || item.ray.creator_id == Utils.getUser().id) ? View.GONE : View.VISIBLE);
            holder.btnShowOnMap.setVisibility(Utils.isNullLocation(top.getLatLng()) ? View.GONE : View.VISIBLE);
            holder.btnFavorite.setVisibility(Utils.getUser().isGuest() ? View.GONE : View.VISIBLE);
            holder.btnFavorite.setColorFilter(ContextCompat.getColor(App.getAppContext(), top.is_favorite ? R.color.colorAccent : R.color.image_button));
            // Hidden in a single ray or when the screen has not enabled the reflect button.
            holder.btnReflect.setVisibility(mSingleRay || !mReflectButtonVisible  ? View.GONE : View.VISIBLE);
            holder.btnReflect.setImageDrawable(Utils.getRayRoundDrawable(item.ray, top.canReflect(item.ray)));
            // One color marks both the flash icon and the count: accent when the user has flashed
            // the reflection.
            int color = ContextCompat.getColor(App.getAppContext(), !top.is_flashed ? R.color.image_button : R.color.colorAccent);
            holder.flashImage.setColorFilter(color);
            holder.flashes.setTextColor(color);
            holder.flashes.setText(Integer.toString(top.flash_count));
            holder.commentsLayout.setVisibility(item.ray.no_comment ? View.GONE : View.VISIBLE);
            holder.comments.setText(Integer.toString(top.comment_count));
            holder.sharesLayout.setVisibility(Utils.isSharingEnabled(top.creator_id, top.no_share) ? View.VISIBLE : View.GONE);
            holder.shares.setText(Integer.toString(top.share_count));
            final LatLng latLng = top.getLatLng();
            // taken_at is used when set; 0 falls back to created_at.
            final String createdAt = Utils.dateTimeToString(top.taken_at == 0 ? top.created_at : top.taken_at, latLng);
            holder.createdAt.setText(createdAt);
            // The place name is looked up asynchronously and appended to the date when it arrives.
            if (!Utils.isNullLocation(latLng))
            {
                holder.taskLocation.put(Geocoding.getLocation(holder.createdAt.getContext(), latLng, new Geocoding.OnResultListener()
                {
                    @Override
                    public void onFinish(City city)
                    {
                        // The holder may have been recycled to another item before the lookup
                        // finishes, so the result is dropped and does not land on the wrong row.
                        if (!BaseListItem.compare(holder.item, item))
                            return;
                        holder.createdAt.setText(createdAt + " " + App.getAppContext().getString(R.string.text_in_location, city.toString()));
                    }
                }));
            }
            // Builds the comment preview: an optional "more" line when comment_count exceeds the
            // preview limit, then each stored comment as a bold clickable name, a space and the
            // text.
            SpannableStringBuilder builder = new SpannableStringBuilder();
            if (top.comment_count > Settings.getInt("UI.maxCommentsInNews"))
                builder.append(App.getAppContext().getString(R.string.text_more));
            // Walks the array backwards, so the most recently added comment, at index 0, ends up
            // last; [a, b, c] is shown as c, b, a from top to bottom.
            for (int i = top.comments.length - 1; i >= 0; i--)
            {
                NewsComment newsComment = top.comments[i];
                // Between lines, a normal newline plus a newline at 30 percent height adds a small
                // gap; the first line gets none.
                if (!TextUtils.isEmpty(builder))
                {
                    builder.append("\n");
                    SpannableString spanString = new SpannableString("\n");
                    spanString.setSpan(new RelativeSizeSpan(.3f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(spanString);
                }
                // Copied into finals so the span's click handler keeps this comment's values after
                // the loop moves on.
                final int userId = newsComment.creator_id;
                final String username = newsComment.getCreatorUsername();
                final boolean isHiddenUsername = newsComment.isHiddenUsername();
                SpannableString spanString = new SpannableString(username);
                spanString.setSpan(new ClickableSpan()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (mListener != null)
                            mListener.onCommentCreatorClick(userId, username, isHiddenUsername);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds)
                    {
                        // Takes the link color but skips the underline that the default
                        // ClickableSpan drawing adds.
                        ds.setColor(ds.linkColor);
                    }
                }, 0, username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, username.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(spanString);
                builder.append(" ");
                builder.append(newsComment.info);
            }
            holder.commentsText.setText(builder);
            // The box hides when there is neither a "more" line nor any comment.
            holder.commentsText.setVisibility(TextUtils.isEmpty(builder) ? View.GONE : View.VISIBLE);
            // Spacer and submit area are mutually exclusive: the submit area shows only to
            // signed-in users on rays that allow comments.
            holder.spacerView.setVisibility(!Utils.getUser().isGuest() && !item.ray.no_comment ? View.GONE : View.VISIBLE);
            holder.submitLayout.setVisibility(!Utils.getUser().isGuest() && !item.ray.no_comment ? View.VISIBLE : View.GONE);

            // The watcher is detached while the draft is restored, so setText does not count as
            // typing; otherwise it would rewrite item.comment and send a typing notice. The
            // finally block re-attaches it even if setText throws.
            holder.removeWatcher();
            try
            {
                holder.comment.setText(item.comment);
            }
            finally
            {
                holder.addWatcher();
            }
            // Submit tint comes from the draft just restored, then the progress state and the
            // progress value are refreshed.
            holder.refreshSubmitButton();
            holder.refreshViews();
            holder.updateProgress();
            boolean isRecording = AudioRecorderService.isRecording(item.ray.id); // Recording is running.
            boolean isForRay = AudioRecorderService.isForRay(); // Recording for ray.
            // While a submit is in progress the send button is swapped for a spinner.
            holder.btnSubmit.setVisibility(item.in_progress ? View.GONE : View.VISIBLE);
            holder.progress.setVisibility(item.in_progress ? View.VISIBLE : View.GONE);
            // Playback controls hide when the reflection has no voice note or a recording for this
            // ray is running.
            holder.voiceNoteLayout.setVisibility((TextUtils.isEmpty(top.getVoiceNote()) || isRecording) ? View.GONE : View.VISIBLE);
            holder.btnVoiceNotePlayPause.setImageResource((AudioPlayerService.isPlaying() && TextUtils.equals(AudioPlayerService.getVoiceNoteId(), top.voice_note_id)) ? R.drawable.ic_pause_simple : R.drawable.ic_play_simple);
            // The spinner replaces the play button only while this particular note is loading.
            boolean loading = (AudioPlayerService.isLoading() && TextUtils.equals(AudioPlayerService.getVoiceNoteId(), top.voice_note_id));
            holder.btnVoiceNotePlayPause.setVisibility(loading ? View.GONE : View.VISIBLE);
            holder.voiceNoteProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
            // Add-voice-note controls show only on the current user's own reflections that have an
            // id and media type 0 or 4. They hide while a reflection recording for a different
            // reflection is running.
            holder.voiceNoteAddToReflectionLayout.setVisibility(TextUtils.isEmpty(top.id) || top.creator_id != Utils.getUser().id || !(top.media_type == 0 || top.media_type == 4) || (isRecording && !isForRay && !TextUtils.equals(AudioRecorderService.getReflectionId(), top.id)) ? View.GONE : View.VISIBLE);
            // Red frame while a reflection recording, as opposed to a ray recording, is in
            // progress.
            holder.voiceNoteRecordToReflectionLayout.setBackgroundResource(isRecording && !isForRay ? R.drawable.item_frame_red : R.drawable.item_frame);
        }
    }

    /**
     * Holds the views of one row and its bound item. Listeners are wired once here and read item
     * at tap time, so they follow the holder through recycling.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        /**
         * Null until the first bind; nearly every handler checks it before calling the listener.
         */
        public NewsItem item;
        public View rayLayout;
        public CustomTextView rayDescription;
        public CustomTextView reflectionDescription;
        public CustomTextView reflectionRemark;
        public ImageButton btnShowRay;
        public ImageButton btnEdit;
        public ImageButton btnShowOnMap;
        public ImageButton btnFavorite;
        public ImageButton btnReflect;
        public ReflectionPreviewView reflectionPreview;
        public TextView number;
        public View voiceNoteLayout;
        public ImageView voiceNoteIcon;
        public ImageButton btnVoiceNotePlayPause;
        public View voiceNoteProgress;
        public View voiceNoteAddToReflectionLayout;
        public View voiceNoteRecordToReflectionLayout;
        public ImageButton btnVoiceNoteRecordToReflection;
        public ImageButton btnVoiceNoteAttachToReflection;
        public ProgressView progressIndicator;
        public View creatorLayout;
        public AvatarView creatorAvatar;
        public TextView creatorUsername;
        public TextView createdAt;
        public View flashesLayout;
        public ImageView flashImage;
        public TextView flashes;
        public View commentsLayout;
        public TextView comments;
        public View sharesLayout;
        public TextView shares;
        public CustomTextView commentsText;
        public View spacerView;
        public View submitLayout;
        public CustomEditText comment;
        public ImageButton btnSubmit;
        public View progress;
        /**
         * Kept in a field so the same instance can be removed and re-added around programmatic
         * text changes.
         */
        private TextWatcher mCommentTextWatcher;
        /**
         * Holds the place-name lookup started for this row in onBindViewHolder.
         */
        public AsyncTaskHelper taskLocation = new AsyncTaskHelper();
        /**
         * Time of the last typing notice; it starts at 0, so the first real edit always sends one.
         */
        private long mLastTypingTime;

        public ViewHolder(View v)
        {
            super(v);
            rayDescription = v.findViewById(R.id.ray_description);
            reflectionDescription = v.findViewById(R.id.reflection_description);
            reflectionRemark = v.findViewById(R.id.reflection_remark);
            rayLayout = v.findViewById(R.id.ray_layout);
            btnShowRay = v.findViewById(R.id.show_ray);
            btnEdit = v.findViewById(R.id.edit);
            btnShowOnMap = v.findViewById(R.id.show_on_map);
            btnFavorite = v.findViewById(R.id.favorite);
            btnReflect = v.findViewById(R.id.reflect);
            reflectionPreview = v.findViewById(R.id.reflection_preview);
            number = v.findViewById(R.id.number);
            voiceNoteLayout = v.findViewById(R.id.voice_note_layout);
            voiceNoteIcon = v.findViewById(R.id.voice_note_icon);
            btnVoiceNotePlayPause = v.findViewById(R.id.voice_note_play_pause);
            voiceNoteProgress = v.findViewById(R.id.voice_note_progress);
            voiceNoteAddToReflectionLayout = v.findViewById(R.id.voice_note_add_to_reflection_layout);
            voiceNoteRecordToReflectionLayout = v.findViewById(R.id.voice_note_record_to_reflection_layout);
            btnVoiceNoteRecordToReflection = v.findViewById(R.id.voice_note_record_to_reflection);
            btnVoiceNoteAttachToReflection = v.findViewById(R.id.voice_note_attach_to_reflection);
            progressIndicator = v.findViewById(R.id.progress_indicator);
            creatorLayout = v.findViewById(R.id.creator_layout);
            creatorAvatar = v.findViewById(R.id.creator_avatar);
            creatorUsername = v.findViewById(R.id.creator_username);
            createdAt = v.findViewById(R.id.created_at);
            flashesLayout = v.findViewById(R.id.flashes_layout);
            flashImage = v.findViewById(R.id.flash_image);
            flashes = v.findViewById(R.id.flashes);
            commentsLayout = v.findViewById(R.id.comments_layout);
            comments = v.findViewById(R.id.comments);
            sharesLayout = v.findViewById(R.id.shares_layout);
            shares = v.findViewById(R.id.shares);
            commentsText = v.findViewById(R.id.comments_text);
            spacerView = v.findViewById(R.id.spacer_view);
            submitLayout = v.findViewById(R.id.submit_layout);
            comment = v.findViewById(R.id.comment);
            btnSubmit = v.findViewById(R.id.submit);
            progress = v.findViewById(R.id.progress);
            comment.setTypes(0, 1);
            mCommentTextWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int before, int count)
                {
                    if (item != null)
                    {
                        // Every change, deletions included, is stored on the item so the draft
                        // survives recycling.
                        item.comment = comment.getFullText().toString();
                        refreshSubmitButton();
                        // A notice goes out only when text actually changed and more than
                        // UI.typingSendInterval milliseconds have passed since the last one. With
                        // 3000, edits at 0, 1000 and 3500 ms send at 0 and 3500.
                        if ((before != 0 || count != 0) && (System.currentTimeMillis() - mLastTypingTime) > Settings.getInt("UI.typingSendInterval"))
                        {
                            mLastTypingTime = System.currentTimeMillis();
                            App.getREST().commentTyping(item.reflection.id, true);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {}
            };
            // Attached once here; onBindViewHolder only detaches and re-attaches it.
            addWatcher();
            comment.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (item != null)
                    {
                        // Gaining focus marks this reflection for saveCurrentMessage; losing focus
                        // saves the draft at once and clears the mark.
                        if (hasFocus)
                            mFocusedReflectionId = item.reflection.id;
                        else
                        {
                            mFocusedReflectionId = null;
                            SavedMessage.put(1, item.reflection.id, comment.getFullText().toString());
                        }
                    }
                }
            });

            // One tag listener shared by all text views of the row.
            CustomTextView.OnTagClickListener mTagClickListener = new CustomTextView.OnTagClickListener()
            {
                @Override
                public void onClick(View view, TextTag textTag)
                {
                    if (mListener != null)
                        mListener.onTagClick(textTag);
                }
            };
            rayDescription.setTypes(0);
            rayDescription.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null && item != null)
                        mListener.onRayTitleClick(item);
                }
            });
            rayDescription.setOnTagClickListener(mTagClickListener);
            reflectionDescription.setTypes(0);
            reflectionDescription.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null && item != null)
                        mListener.onReflectionTitleClick(item);
                }
            });
            reflectionDescription.setOnTagClickListener(mTagClickListener);
            reflectionRemark.setTypes(0, 1);
            reflectionRemark.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null && item != null)
                        mListener.onReflectionTitleClick(item);
                }
            });
            reflectionRemark.setOnTagClickListener(mTagClickListener);
            reflectionPreview.setType(ReflectionPreviewView.PreviewType.VERTICAL_LIST);
            reflectionPreview.getTextView().setTypes(0, 1);
            reflectionPreview.getTextView().setOnTagClickListener(mTagClickListener);
            commentsText.setTypes(0, 1);
            commentsText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null && item != null)
                        mListener.onCommentsClick(item);
                }
            });
            commentsText.setOnTagClickListener(mTagClickListener);
            btnShowRay.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null && item != null)
                        mListener.onRayTitleClick(item);
                }
            });
            btnEdit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null && item != null)
                        mListener.onEditClick(item, v);
                }
            });
            btnShowOnMap.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null && item != null)
                        mListener.onShowOnMapClick(item);
                }
            });
            btnFavorite.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null && item != null)
                        mListener.onFavoriteClick(item);
                }
            });
            btnReflect.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null && item != null)
                        mListener.onReflectClick(item);
                }
            });
            creatorLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null && item != null)
                        mListener.onCreatorClick(item);
                }
            });
            flashesLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null && item != null)
                        mListener.onFlashesClick(item, v);
                }
            });
            commentsLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null && item != null)
                        mListener.onCommentsClick(item);
                }
            });
            sharesLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null && item != null)
                        mListener.onSharesClick(item, v);
                }
            });
            btnSubmit.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null && item != null)
                        mListener.onAddCommentClick(item);
                }
            });
            // An empty listener still makes the area clickable, so taps on it are consumed instead
            // of reaching the row's own click handler.
            voiceNoteLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // No function
                }
            });
            // The icon acts as a second play or pause button.
            voiceNoteIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    btnVoiceNotePlayPause.performClick();
                }
            });
            // Pauses when this row's note is the one playing; otherwise it plays it, with the ray
            // description as one title and the reflection description, or a generic voice-note
            // label when that is empty, as the other.
            btnVoiceNotePlayPause.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (AudioPlayerService.isPlaying() && TextUtils.equals(AudioPlayerService.getVoiceNoteId(), item.reflection.voice_note_id))
                        AudioPlayerService.pause();
                    else
                        AudioPlayerService.play(item.reflection.voice_note_id, Utils.getProxyUrl(item.reflection.getVoiceNote()), 0, item.ray.description, TextUtils.isEmpty(item.reflection.description) ? App.getAppContext().getString(R.string.text_voice_note) : item.reflection.description, 0, item.ray.id, item.reflection.id, null);
                }
            });
            btnVoiceNoteRecordToReflection.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null && item != null)
                        mListener.onVoiceNoteRecordClick(item);
                }
            });
            // Returns false when nothing is bound, leaving the long press unconsumed.
            btnVoiceNoteRecordToReflection.setOnLongClickListener(new View.OnLongClickListener()
            {
                 @Override
                public boolean onLongClick(View v)
                 {
                     if (mListener != null && item != null)
                         return mListener.onVoiceNoteRecordLongClick(item);
                     return false;
                 }
            });
            btnVoiceNoteAttachToReflection.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null && item != null)
                        mListener.onVoiceNoteAttachClick(item);
                }
            });
            // Taps on the row itself go to onClick below.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if (mListener != null && item != null)
                mListener.onClick(item);
        }

        /**
         * Pairs with removeWatcher; adding twice without removing would register the watcher
         * twice.
         */
        public void addWatcher()
        {
            comment.addTextChangedListener(mCommentTextWatcher);
        }

        public void removeWatcher()
        {
            comment.removeTextChangedListener(mCommentTextWatcher);
        }

        /**
         * Primary color when a draft exists, the plain button color when it is empty; item must
         * already be bound.
         */
        public void refreshSubmitButton()
        {
            btnSubmit.setColorFilter(ContextCompat.getColor(App.getAppContext(), TextUtils.isEmpty(item.comment) ? R.color.image_button : R.color.primary_button));
        }

        /**
         * Sets the indicator's overall state from ProgressManager. updateProgress sets only its
         * value and is the call used for live updates.
         */
        public void refreshViews()
        {
            if (progressIndicator != null && item.reflection != null)
                Utils.setProgressState(progressIndicator, ProgressManager.get(item.reflection.id));
        }

        public void updateProgress()
        {
            if (progressIndicator != null && item.reflection != null)
                Utils.setProgressValue(progressIndicator, ProgressManager.get(item.reflection.id));
        }
    }
}
