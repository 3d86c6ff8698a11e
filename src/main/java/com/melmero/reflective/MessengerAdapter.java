/*
 * Shows the messenger chat list and keeps a selection state stored on each ChatItem's is_checked
 * flag, so selection survives rebinding and is read back by scanning the list. A tap on a row
 * opens the chat through the listener unless some row is already checked; then taps, like long
 * presses, toggle that row, and every toggle redraws the whole list and reports a selection
 * change. Binding records which chat IDs have been shown, getViewedItems hands out those not yet
 * processed, and updateViewedItems applies fresh names and avatars, marks the chats processed and
 * flags changed rows so the next bind reloads them.
 */
package com.melmero.reflective;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

// Adapter for the messenger chat list
public class MessengerAdapter extends ProgressAdapter {
    /**
     * May be null; every call through it is guarded, so a null listener only disables opening
     * chats and selection callbacks.
     */
    private OnItemClickListener mListener;
    /**
     * The same list object is passed to the superclass and is owned by the caller, which adds,
     * moves and removes items itself before calling notifyDataSetChanged.
     */
    private List<ChatItem> mList;

    /**
     * Chat IDs whose row has been fully bound at least once; nothing in this class removes
     * entries.
     */
    private HashSet<String> mViewedItems = new HashSet<>();
    /**
     * Chat IDs already passed to updateViewedItems, whether or not a matching row existed;
     * getViewedItems skips them so a chat's info is sent out for refresh once.
     */
    private HashSet<String> mProcessedItems = new HashSet<>();

    // Constructor
    public MessengerAdapter(List<ChatItem> list, OnItemClickListener listener) {
        super(list);
        mList = list;
        mListener = listener;
    }

    // Toggle the selection of an item
    private void toggle(ChatItem item) {
        // Toggle the selection
        item.is_checked = !item.is_checked;
        // The highlight comes from setSelected in onBindViewHolder and no position is known here,
        // so the whole list is redrawn to show the new state.
        notifyDataSetChanged();

        // Notify selection change
        if (mListener != null)
            mListener.onSelectionChanged();
    }

    // Clear the current selected items
    public void clearSelection() {
        // The redraw is skipped when nothing was checked, but the listener below is still notified
        // either way.
        boolean changed = false;

        for (ChatItem item: mList) {
            if (item.is_checked) {
                item.is_checked = false;
                changed = true;
            }
        }

        // Refresh the UI if changed
        if (changed)
            notifyDataSetChanged();

        // Notify selection change
        if (mListener != null)
            mListener.onSelectionChanged();
    }

    // Returns true if there is selected item
    public boolean isSelected() {
        // Linear scan over all items; it also runs on every click and on every
        // onShouldInterceptClicks query.
        for (ChatItem item: mList)
            if (item.is_checked) {
                return true;
            }

        return false;
    }

    // Returns the number of selected items
    public int getSelectedCount() {
        // Counts by the same flag as isSelected, so a count above zero always matches isSelected
        // returning true.
        int count = 0;

        for (ChatItem item: mList) {
            if (item.is_checked)
                count++;
        }

        return count;
    }

    // Returns the IDs of all selected items
    public String[] getSelectedIds() {
        ArrayList<String> chat_ids = new ArrayList<>();

        for (ChatItem item: mList) {
            if (item.is_checked)
                chat_ids.add(item.chat_id);
        }

        // IDs come out in list order, one per checked item.
        return chat_ids.toArray(new String[chat_ids.size()]);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The superclass gets the first chance; a non-null holder from it is used as is and only a
        // null result leads to a chat row being inflated.
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(viewGroup, i);

        // Create the item view
        if (holder == null) {
            View view = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.messenger_list_item, viewGroup, false);
            holder = new MessengerAdapter.ViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The superclass binds first; only rows of this class's ViewHolder type are filled with
        // chat data, any other holder is left to the superclass.
        super.onBindViewHolder(viewHolder, position);

        // Reflect the item properties on the item view
        if (viewHolder instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;
            ChatItem item = mList.get(position);

            // Check if we need to rebind the view
            boolean rebind = !item.isEqualKey(holder.item) || item.rebind;
            // The flag is consumed here, so a later bind of the same item skips the avatar and
            // name reload unless updateViewedItems sets it again.
            item.rebind = false;
            // Kept for the key comparison on the next bind and for the click handlers, which act
            // on whatever item the row currently shows.
            holder.item = item;

            // Populate the view
            if (rebind) {
                // Reset the online status avatars
                OnlineStatusManager.remove(holder.avatar);

                // Update all fields
                if (item.chat_type == 0) {
                    // Direct messages
                    int user_id = Chat.chatIdToUserId(item.chat_id);
                    // A direct chat loads the other user's avatar by the user ID derived from the
                    // chat ID; when that ID equals the current user's, the name is wrapped in
                    // text_current_user.
                    holder.avatar.load(holder.avatar.getContext(), user_id, item.chat_avatar);
                    holder.username.setText(user_id == Utils.getUser().id ?
                        App.getAppContext().getString(R.string.text_current_user, item.chat_name) :
                        item.chat_name);
                } else {
                    // Group chat messages
                    holder.avatar.load(holder.avatar.getContext(), item.chat_id, item.chat_avatar);
                    // A group chat has no user, so the avatar is loaded by the chat ID itself.
                    holder.username.setText(item.chat_name);
                }

                // Keep track of the viewed items
                mViewedItems.add(item.chat_id);
            }

            // Registered on every bind, while the removal above runs only on a rebind, so a
            // recycled row keeps tracking the user it now shows.
            if (item.chat_type == 0) {
                // Refresh the avatars' online status if needed
                OnlineStatusManager.add(holder.avatar.getContext(), Chat.chatIdToUserId(item.chat_id),
                    holder.avatar);
            }

            // Text, time and unread count are refreshed on every bind, since they change without
            // the key or rebind flag changing.
            holder.info.setText(Utils.getChatMessage(item));
            int counter = Notification.getChatMessagesCounter(item.chat_id);
            // A created_at of 0, as in the placeholder items the fragment builds, hides the time
            // instead of showing a formatted zero.
            holder.createdAt.setVisibility(item.created_at == 0 ? View.GONE : View.VISIBLE);
            holder.createdAt.setText(Utils.dateTimeToStringEx(item.created_at, false));
            // Unread chats draw their time in the accent colour; read ones copy the message text's
            // current colour.
            holder.createdAt.setTextColor(counter > 0 ? ContextCompat.getColor(App.getAppContext(),
                R.color.colorAccent) : holder.info.getCurrentTextColor());

            Utils.setBadge(holder.badge, counter);

            // Drives the row's selected look from is_checked, which is why toggle and
            // clearSelection must refresh the list.
            holder.itemView.setSelected(item.is_checked);
        }
    }

    // Returns the viewed item list
    public ArrayList<ChatItem> getViewedItems() {
        // Example: viewed {A, B}, processed {A}, list [B, C, A] gives [B], in list order; chats no
        // longer in the list are dropped.
        ArrayList<ChatItem> items = new ArrayList<>();

        // Get all items in the current item list and are viewed
        // But are not in the processed items list
        for (ChatItem item: mList)
            if (mViewedItems.contains(item.chat_id) && !mProcessedItems.contains(item.chat_id))
                items.add(item);

        return items;
    }

    // Update the viewed items given the updated chat items
    public void updateViewedItems(Chat[] chats) {
        // Update the current list
        boolean changed = false;

        // Each incoming chat is matched to the first item with the same chat ID; its ID is marked
        // processed even when no item matches.
        for (Chat chat: chats) {
            for (ChatItem item: mList) {
                if (TextUtils.equals(item.chat_id, chat.id)) {
                    // Found a match
                    if (!TextUtils.equals(item.chat_name, chat.name)) {
                        // Update the chat name
                        item.chat_name = chat.name;
                        // Marks the row for a full rebind, since onBindViewHolder otherwise
                        // reloads name and avatar only when the item's key differs.
                        item.rebind = true;
                        changed = true;
                    }

                    if (!TextUtils.equals(item.chat_avatar, chat.avatar)) {
                        // Update the chat avatar
                        item.chat_avatar = chat.avatar;
                        item.rebind = true;
                        changed = true;
                    }

                    // Chat IDs are treated as unique in the list, so the search stops at the first
                    // match.
                    break;
                }
            }

            // Mark the chat as processed
            mProcessedItems.add(chat.id);
        }

        // One redraw after all chats are applied, and none when nothing differed.
        if (changed)
            notifyDataSetChanged();
    }

    // Interface to handle click and selection change
    public interface OnItemClickListener {
        /**
         * Called only for a tap made while no row is checked.
         */
        void onClick(ChatItem data);
        /**
         * Called after every toggle and every clearSelection, even when nothing was checked.
         */
        void onSelectionChanged();
    }

    // View holder for a chat item
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView username;
        public TextView createdAt;
        public TextView info;
        public AvatarView avatar;
        public View badge;
        /**
         * Set in onBindViewHolder; null until the first bind, which the click handlers check
         * before acting.
         */
        public ChatItem item;

        public ViewHolder(View itemView) {
            super(itemView);

            avatar = itemView.findViewById(R.id.avatar);
            username = itemView.findViewById(R.id.username);
            info = itemView.findViewById(R.id.info);
            createdAt = itemView.findViewById(R.id.created_at);
            badge = itemView.findViewById(R.id.badge);

            // Make the item clickable/selectable
            if (itemView instanceof SelectionLayout) {
                ((SelectionLayout) itemView).setOnEventListener(new SelectionLayout.OnEventListener() {
                    @Override
                    public void onClick() {
                        // In selection mode a tap extends or shrinks the selection; otherwise it
                        // opens the chat.
                        if (item != null) {
                            // Toggle or activate
                            if (isSelected())
                                toggle(item);
                            else if (mListener != null)
                                mListener.onClick(item);
                        }
                    }

                    @Override
                    public void onLongClick() {
                        // A long press always toggles, so it is the way into selection mode when
                        // nothing is checked yet.
                        if (item != null) {
                            // Toggle the selection
                            toggle(item);
                        }
                    }

                    @Override
                    public boolean onShouldInterceptClicks() {
                        // True whenever at least one item is checked, read fresh from the list on
                        // each query.
                        return isSelected();
                    }
                });
            }
        }
    }
}
