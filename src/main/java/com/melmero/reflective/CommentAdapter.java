/*
 * Binds comments to rows of comment_list_item on top of ProgressAdapter. ProgressAdapter gets the
 * first chance to create a holder, and only when it returns none is a comment row inflated and
 * filled here. Avatar and name are reloaded only when a holder shows a different comment, while
 * the time label is refreshed every 5 seconds by a Runnable in each holder that runs while the row
 * is attached to a window. Avatar and name clicks, long presses on the row or its text, and tag
 * clicks are passed to the OnItemClickListener with the holder's current comment.
 */
package com.melmero.reflective;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CommentAdapter extends ProgressAdapter {

    private List<Comment> mList;
    private OnItemClickListener mListener;
    private Handler mHandler;

    public interface OnItemClickListener {

        void onUserClick(Comment item);

        void onTagClick(TextTag item);

        void onLongClick(Comment item, View view);
    }

    public CommentAdapter(List<Comment> list, OnItemClickListener listener) {
        super(list);
        mList = list;
        mListener = listener;
        mHandler = new Handler();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        if (holder == null) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.comment_list_item, parent, false);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (holder instanceof ViewHolder) {
            ViewHolder vh = (ViewHolder) holder;
            Comment item = mList.get(position);
            // A holder rebound to the same comment id, for example after notifyDataSetChanged,
            // skips the avatar and name reload; the text and time are always rebound because edits
            // change them.
            boolean newItem = vh.item == null || !item.isEqualKey(vh.item);
            vh.item = item;
            if (newItem) {
                // The avatar is taken out of online-status tracking before a new creator is
                // loaded; it is added again below only for friends or the current user.
                OnlineStatusManager.remove(vh.avatar);
                vh.avatar.load(vh.avatar.getContext(), item.creator_id, item.creator_avatar);
                vh.username.setText(item.getCreatorUsername());
            }
            if (item.creator_is_friend || item.creator_id == Utils.getUser().id) {
                OnlineStatusManager.add(vh.avatar.getContext(), item.creator_id, vh.avatar);
            }
            // Any pending refresh is cancelled before running one now, so each holder keeps a
            // single chain of timer callbacks.
            mHandler.removeCallbacks(vh.refreshCreatedAt);
            vh.refreshCreatedAt.run();
            vh.info.setText(item.info);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof ViewHolder) {
            ViewHolder vh = (ViewHolder) holder;
            // A reattached row restarts its refresh chain at once.
            mHandler.removeCallbacks(vh.refreshCreatedAt);
            vh.refreshCreatedAt.run();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof ViewHolder) {
            // A detached row stops refreshing; run() also stops rescheduling itself once the view
            // has no window token.
            mHandler.removeCallbacks(((ViewHolder) holder).refreshCreatedAt);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public Comment item;
        public AvatarView avatar;
        public TextView username;
        public CustomTextView info;
        public TextView createdAt;
        public Runnable refreshCreatedAt;

        public ViewHolder(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.avatar);
            username = itemView.findViewById(R.id.username);
            info = itemView.findViewById(R.id.info);
            createdAt = itemView.findViewById(R.id.created_at);
            refreshCreatedAt = new Runnable() {
                @Override
                public void run() {
                    // item is null until the holder's first bind.
                    if (item != null) {
                        createdAt.setText(Utils.dateTimeToString(item.created_at));
                    }
                    if (itemView.getWindowToken() != null) {
                        // Reschedules itself only while the row is attached to a window.
                        mHandler.postDelayed(this, 5000);
                    }
                }
            };

            View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mListener != null && item != null) {
                        mListener.onLongClick(item, v);
                    }
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            };

            itemView.setOnLongClickListener(onLongClickListener);
            info.setTypes(0, 1);
            info.setOnLongClickListener(onLongClickListener);
            info.setOnTagClickListener(new CustomTextView.OnTagClickListener() {
                @Override
                public void onClick(View view, TextTag tag) {
                    if (mListener != null) {
                        mListener.onTagClick(tag);
                    }
                }
            });

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && item != null) {
                        mListener.onUserClick(item);
                    }
                }
            };

            avatar.setOnClickListener(onClickListener);
            username.setOnClickListener(onClickListener);
        }
    }
}
