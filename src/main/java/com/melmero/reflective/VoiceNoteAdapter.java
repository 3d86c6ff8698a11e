/*
 * Binds the voice notes of a shared list to rows, each with a play/pause button, a delete button
 * and a radio marking the single attached note. Delete and radio clicks go to the
 * OnItemClickListener, while play/pause drives AudioPlayerService directly. mVoiceNoteId decides
 * which radio is checked; changing it or removing a note redraws every row. The ProgressAdapter
 * base gets the first chance to create and bind each holder, and a row is inflated here only when
 * the base creates none.
 */
package com.melmero.reflective;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class VoiceNoteAdapter extends ProgressAdapter {
    public interface OnItemClickListener {
        void onDeleteClick(VoiceNote item);

        void onAttachClick(VoiceNote item, CustomRadioButton radio);
    }

    private List<VoiceNote> mList;
    /**
     * Id of the attached note; when null or matching no loaded note, no radio is checked.
     */
    private String mVoiceNoteId;
    private OnItemClickListener mListener;
    private String mRayId;
    private String mReflectionId;
    private String mRayDescription;

    public VoiceNoteAdapter(List<VoiceNote> list, String voiceNoteId, String rayId, String reflectionId, String rayDescription, OnItemClickListener listener) {
        super(list);
        // Held by reference, so items the activity adds are seen here; whoever changes the list
        // must notify the adapter.
        mList = list;
        mVoiceNoteId = voiceNoteId;
        mRayId = rayId;
        mReflectionId = reflectionId;
        mRayDescription = rayDescription;
        mListener = listener;
    }

    public String getVoiceNoteId() {
        return mVoiceNoteId;
    }

    public void setVoiceNoteId(String id) {
        mVoiceNoteId = id;
        // Full redraw, since both the previously checked row and the newly checked row may change.
        notifyDataSetChanged();
    }

    /**
     * Clears the attachment when the removed note was attached, then removes only the first note
     * with that id.
     */
    public void remove(String id) {
        if (TextUtils.equals(id, mVoiceNoteId)) {
            mVoiceNoteId = null;
        }
        for (int i = 0; i < mList.size(); i++) {
            if (TextUtils.equals(mList.get(i).id, id)) {
                mList.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        // A null holder from the base class means this view type is a note row.
        if (holder == null) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.voice_note_list_item, parent, false);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Holders of other types are bound only by the base class.
        if (holder instanceof ViewHolder) {
            ViewHolder h = (ViewHolder) holder;

            // The adapter position is used directly as the index into mList.
            VoiceNote item = mList.get(position);
            h.item = item;

            // The pause icon shows only for the note that is playing right now; while that note
            // loads, the spinner takes the button's place.
            h.btnPlayPause.setImageResource(AudioPlayerService.isPlaying() && TextUtils.equals(AudioPlayerService.getVoiceNoteId(), item.id) ? R.drawable.ic_pause_simple : R.drawable.ic_play_simple);

            boolean loading = AudioPlayerService.isLoading() && TextUtils.equals(AudioPlayerService.getVoiceNoteId(), item.id);
            h.btnPlayPause.setVisibility(loading ? View.GONE : View.VISIBLE);
            h.progress.setVisibility(loading ? View.VISIBLE : View.GONE);

            h.createdAt.setText(Utils.dateTimeToStringEx(item.created_at));

            // Checked only for the note whose id matches mVoiceNoteId, so at most one matching row
            // is marked.
            h.radio.setChecked(TextUtils.equals(item.id, mVoiceNoteId));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageButton btnPlayPause;
        public View progress;
        public TextView createdAt;
        public ImageButton btnDelete;
        /**
         * Set on every bind so the click listeners, created once here, always act on the row's
         * current note; null before the first bind.
         */
        public VoiceNote item;
        public CustomRadioButton radio;

        public ViewHolder(View itemView) {
            super(itemView);

            btnPlayPause = (ImageButton) itemView.findViewById(R.id.play_pause);
            progress = itemView.findViewById(R.id.progress);
            createdAt = (TextView) itemView.findViewById(R.id.created_at);
            btnDelete = (ImageButton) itemView.findViewById(R.id.delete);
            radio = (CustomRadioButton) itemView.findViewById(R.id.radio);

            btnPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item == null) {
                        return;
                    }

                    // Pauses when this note is the one playing; otherwise plays it from position
                    // 0, labelled with the ray description and the voice note text.
                    if (AudioPlayerService.isPlaying() && TextUtils.equals(AudioPlayerService.getVoiceNoteId(), item.id)) {
                        AudioPlayerService.pause();
                    } else {
                        AudioPlayerService.play(item.id, Utils.getProxyUrl(item.getVoiceNote()), 0L, mRayDescription, App.getAppContext().getString(R.string.text_voice_note), 1, mRayId, mReflectionId, null);
                    }
                }
            });
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored until a note is bound or when no listener was given.
                    if (mListener != null && item != null) {
                        mListener.onDeleteClick(item);
                    }
                }
            });
            radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && item != null) {
                        mListener.onAttachClick(item, radio);
                    }
                }
            });
        }
    }
}
