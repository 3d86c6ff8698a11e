/*
 * Binds each NewsItem's reflection into a card row: description and remark text, a preview, the
 * creator, view, flash, comment and share counts, a position label and voice-note controls. Rows
 * are built only when the ProgressAdapter base class returns no holder of its own. Each ViewHolder
 * keeps the NewsItem it last bound, and its click handlers pass that item to a single
 * OnItemClickListener. The play/pause button instead talks to AudioPlayerService directly. The
 * list is shared with its owner, and the owning NewsGlanceItem's ray decides whether comments
 * show.
 */
package com.melmero.reflective;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class NewsGlanceGalleryAdapter extends ProgressAdapter {
    /**
     * Same List object the constructor receives, so items the owner adds show up here; bind
     * positions index straight into it.
     */
    private List<NewsItem> mList;
    /**
     * Read only for its ray.no_comment flag, which hides the comments block on every row of this
     * gallery.
     */
    private NewsGlanceItem mNewsGlanceItem;

    /**
     * May be null; every callback below checks it and does nothing in that case.
     */
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onReflectionTitleClick(NewsItem item);
        void onClick(NewsItem item);
        void onShowOnMapClick(NewsItem item);
        void onFavoriteClick(NewsItem item);
        void onReflectClick(NewsItem item);
        void onCreatorClick(NewsItem item);
        void onFlashesClick(NewsItem item, View view);
        void onCommentsClick(NewsItem item);
        void onSharesClick(NewsItem item, View view);
        void onTagClick(TextTag tag);
    }
    
    /**
     * Views are looked up and listeners wired once per holder, and each listener reads the
     * holder's item field at click time. A recycled holder therefore reports whichever item was
     * bound last. Clicks before the first bind, while item is still null, are ignored.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public CustomTextView reflectionDescription;
		public CustomTextView reflectionRemark;
		public ImageButton btnShowOnMap;
		public ImageButton btnFavorite;
		public ImageButton btnReflect;
		public ReflectionPreviewView reflectionPreview;
		public TextView views;
		public TextView number;
		public View voiceNoteLayout;
		public ImageView voiceNoteIcon;
		public ImageButton btnVoiceNotePlayPause;
		public View voiceNoteProgress;
        public View creatorLayout;
		public AvatarView creatorAvatar;
		public TextView creatorUsername;
		public View flashesLayout;
		public ImageView flashImage;
		public TextView flashes;
		public View commentsLayout;
		public TextView comments;
		public View sharesLayout;
		public TextView shares;

        /**
         * Set in onBindViewHolder; it is also compared with the new item there to decide whether
         * the costly parts of the row need rebuilding.
         */
        public NewsItem item;

		public ViewHolder(View view) {
            super(view);
			reflectionDescription = (CustomTextView)view.findViewById(R.id.reflection_description);
			reflectionRemark = (CustomTextView)view.findViewById(R.id.reflection_remark);
			btnShowOnMap = (ImageButton)view.findViewById(R.id.show_on_map);
			btnFavorite = (ImageButton)view.findViewById(R.id.favorite);
			btnReflect = (ImageButton)view.findViewById(R.id.reflect);
			reflectionPreview = (ReflectionPreviewView)view.findViewById(R.id.reflection_preview);
			views = (TextView)view.findViewById(R.id.views);
			number = (TextView)view.findViewById(R.id.number);
			voiceNoteLayout = view.findViewById(R.id.voice_note_layout);
			voiceNoteIcon = (ImageView)view.findViewById(R.id.voice_note_icon);
			btnVoiceNotePlayPause = (ImageButton)view.findViewById(R.id.voice_note_play_pause);
            voiceNoteProgress = view.findViewById(R.id.voice_note_progress);
            creatorLayout = view.findViewById(R.id.creator_layout);
			creatorAvatar = (AvatarView)view.findViewById(R.id.creator_avatar);
			creatorUsername = (TextView)view.findViewById(R.id.creator_username);
			flashesLayout = view.findViewById(R.id.flashes_layout);
			flashImage = (ImageView)view.findViewById(R.id.flash_image);
			flashes = (TextView)view.findViewById(R.id.flashes);
			commentsLayout = view.findViewById(R.id.comments_layout);
			comments = (TextView)view.findViewById(R.id.comments);
			sharesLayout = view.findViewById(R.id.shares_layout);
			shares = (TextView)view.findViewById(R.id.shares);
			
			// One tag handler is shared by the description, the remark and the preview's text
			// view, so a tag tapped in any of them reaches onTagClick.
			CustomTextView.OnTagClickListener tagClickListener = new CustomTextView.OnTagClickListener() {
				@Override
				public void onClick(View view, TextTag tag) {
					if (mListener != null) {
						mListener.onTagClick(tag);
					}
				}
			};

			reflectionDescription.setTypes(0);
			// Tapping the description or the remark opens the same reflection-title callback.
			reflectionDescription.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mListener != null && item != null) {
						mListener.onReflectionTitleClick(item);
					}
				}
			});
			reflectionDescription.setOnTagClickListener(tagClickListener);
			reflectionRemark.setTypes(0, 1);
            reflectionRemark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mListener != null && item != null) {
						mListener.onReflectionTitleClick(item);
					}
				}
			});
			reflectionRemark.setOnTagClickListener(tagClickListener);
			reflectionPreview.setType(ReflectionPreviewView.PreviewType.GLANCE);
			reflectionPreview.getTextView().setTypes(0, 1);
            reflectionPreview.getTextView().setOnTagClickListener(tagClickListener);

			btnShowOnMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mListener != null && item != null) {
						mListener.onShowOnMapClick(item);
					}
				}
			});
			btnFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mListener != null && item != null) {
						mListener.onFavoriteClick(item);
					}
				}
			});
			btnReflect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mListener != null && item != null) {
						mListener.onReflectClick(item);
					}
				}
			});
			creatorAvatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mListener != null && item != null) {
						mListener.onCreatorClick(item);
					}
				}
			});
			flashesLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mListener != null && item != null) {
						mListener.onFlashesClick(item, view);
					}
				}
			});
			commentsLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mListener != null && item != null) {
						mListener.onCommentsClick(item);
					}
				}
			});
			sharesLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mListener != null && item != null) {
						mListener.onSharesClick(item, view);
					}
				}
			});
			// The empty handler makes the voice-note area clickable, so taps inside it that miss
			// the icon or button are consumed there and do not reach the row's onClick.
			voiceNoteLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {}
			});
			voiceNoteIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The icon reuses the button's handler, so both controls toggle playback the
					// same way.
					btnVoiceNotePlayPause.performClick();
				}
			});
			btnVoiceNotePlayPause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Pauses only when the service is playing this reflection's note; if it is
					// idle or playing a different note, a new play starts. The fifth argument is
					// the reflection description, or the text_voice_note string when the
					// description is empty.
					if (AudioPlayerService.isPlaying() && TextUtils.equals(AudioPlayerService.getVoiceNoteId(), item.reflection.voice_note_id)) {
						AudioPlayerService.pause();
					} else {
						AudioPlayerService.play(item.reflection.voice_note_id, Utils.getProxyUrl(item.reflection.getVoiceNote()), 0L, item.ray.description,
								TextUtils.isEmpty(item.reflection.description) ?  App.getAppContext().getString(R.string.text_voice_note) : item.reflection.description, 0, item.ray.id, item.reflection.id, null);
					}
				}
			});

            // A tap on the row outside the controls that have their own handlers goes to the
            // holder's onClick and then to listener.onClick.
            view.setOnClickListener(this);
		}

        @Override
        public void onClick(View view) {
            if (mListener != null && item != null) {
                mListener.onClick(item);
            }
        }
	}

    /**
     * The list is stored by reference, not copied, so the caller must change it and notify this
     * adapter itself.
     */
    public NewsGlanceGalleryAdapter(List<NewsItem> items, NewsGlanceItem newsGlanceItem, OnItemClickListener listener) {
        super(items, 1);
        mList = items;
        mNewsGlanceItem = newsGlanceItem;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The base class gets the first chance; a null result means a normal reflection row is
        // needed.
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        if (viewHolder == null) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_glance_reflection_list_item, parent, false);
            viewHolder = new ViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        // Holders created by the base class get only the base binding.
        if (viewHolder instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder)viewHolder;
            NewsItem newsItem = mList.get(position);
            Reflection reflection = newsItem.reflection;
            // ray type 2 hides the creator
            boolean privateRay = newsItem.ray.type == 2;
            // On a holder's first bind, item is null, isEqualKey(null) returns false, and
            // itemChanged is true. Rebinding the same reflection id gives false and skips the
            // preview and creator setup.
            boolean itemChanged = !newsItem.isEqualKey(holder.item);
            holder.item = newsItem;
            // Media type 4 rows get their preview reapplied on every bind, not only when the item
            // changes.
            if (itemChanged || reflection.media_type == 4) {
                holder.reflectionPreview.apply(newsItem, reflection.getReflectionPreview(), reflection.media_type, reflection.style_id, reflection.remark);
            }
            if (itemChanged) {
                // The avatar is detached from online-status tracking before it is reused. The
                // lines below attach it again on each bind when the creator is shown and is a
                // friend or the current user.
                OnlineStatusManager.remove(holder.creatorAvatar);
                holder.creatorLayout.setVisibility(!privateRay ? View.VISIBLE : View.GONE);
                if (!privateRay) {
                    holder.creatorAvatar.load(holder.creatorAvatar.getContext(), reflection.creator_id, reflection.creator_avatar);
                    holder.creatorUsername.setText(reflection.getCreatorUsername());
                }
            }
            if (!privateRay && (reflection.creator_is_friend || reflection.creator_id == Utils.getUser().id)) {
                OnlineStatusManager.add(holder.creatorAvatar.getContext(), reflection.creator_id, holder.creatorAvatar);
            }
            holder.reflectionDescription.setText(reflection.description);
            // An empty description uses INVISIBLE, which keeps its space, while an empty remark
            // below uses GONE. The remark is also hidden for media type 4, whose remark goes to
            // the preview instead.
            holder.reflectionDescription.setVisibility(TextUtils.isEmpty(reflection.description) ? View.INVISIBLE : View.VISIBLE);
            holder.reflectionRemark.setText(reflection.remark);
            holder.reflectionRemark.setVisibility(!TextUtils.isEmpty(reflection.remark) && reflection.media_type != 4 ? View.VISIBLE : View.GONE);
			// The map button shows only when the reflection has a real location.
			holder.btnShowOnMap.setVisibility(Utils.isNullLocation(reflection.getLatLng()) ? View.GONE : View.VISIBLE);
			// Guests never see the favorite button; for other users the tint marks whether the
			// reflection is a favorite.
			holder.btnFavorite.setVisibility(Utils.getUser().isGuest() ? View.GONE : View.VISIBLE);
			holder.btnFavorite.setColorFilter(ContextCompat.getColor(App.getAppContext(), reflection.is_favorite ? R.color.colorAccent : R.color.image_button));
			holder.btnReflect.setVisibility(NewsGlanceAdapter.getReflectButtonVisible() ? View.VISIBLE : View.GONE);
            holder.btnReflect.setImageDrawable(Utils.getRayRoundDrawable(newsItem.ray, reflection.canReflect(newsItem.ray)));
			holder.views.setText(Utils.countToShortString(reflection.view_count));
			// Fills the formatted number string with the index and total, for example 3 and 10 for
			// the third of ten reflections.
			holder.number.setText(App.getAppContext().getString(R.string.text_reflection_number, newsItem.number_index, newsItem.number_total));

            // One color tints both the flash icon and its count: the accent color once the
            // reflection has been flashed, the plain button color otherwise.
            int community = ContextCompat.getColor(App.getAppContext(), !reflection.is_flashed ? R.color.image_button : R.color.colorAccent);
			holder.flashImage.setColorFilter(community);
			holder.flashes.setTextColor(community);
            holder.flashes.setText(Utils.countToShortString(reflection.flash_count));

			// Uses the gallery's own ray, not the item's, so comments show or hide for the whole
			// gallery at once.
			holder.commentsLayout.setVisibility(mNewsGlanceItem.ray.no_comment ? View.GONE : View.VISIBLE);
			holder.comments.setText(Utils.countToShortString(reflection.comment_count));
            holder.sharesLayout.setVisibility(Utils.isSharingEnabled(reflection.creator_id, reflection.no_share) ? View.VISIBLE : View.GONE);
			holder.shares.setText(Utils.countToShortString(reflection.share_count));

			boolean isRecording = AudioRecorderService.isRecording(newsItem.ray.id);
			// The voice-note block is hidden while recording is active for this item's ray, even
			// if the reflection has a note.
			holder.voiceNoteLayout.setVisibility(!TextUtils.isEmpty(reflection.getVoiceNote()) && !isRecording ? View.VISIBLE : View.GONE);
			// The pause icon appears only when the service is playing this exact note, which
			// matches the check the button's click handler makes.
			holder.btnVoiceNotePlayPause.setImageResource(AudioPlayerService.isPlaying() && TextUtils.equals(AudioPlayerService.getVoiceNoteId(), reflection.voice_note_id) ? R.drawable.ic_pause_simple : R.drawable.ic_play_simple);
            
            // While the service is loading this note, a progress view replaces the play/pause
            // button.
            boolean isLoading = AudioPlayerService.isLoading() && TextUtils.equals(AudioPlayerService.getVoiceNoteId(), reflection.voice_note_id);
            holder.btnVoiceNotePlayPause.setVisibility(isLoading ? View.GONE : View.VISIBLE);
            holder.voiceNoteProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
	}
}
