/*
 * Shows a list of users in a RecyclerView, one row per entry of the given list, with avatar, name
 * and action buttons. Which controls appear depends on the list-type string and on each user's
 * friendship flags. Every row click and button click is passed with the row's current user to one
 * listener. Selection is kept in each item's is_checked flag, so toggle and the selection queries
 * all read the same list that binding reads. Binding reloads avatar and name only when a row
 * starts showing a different user, and registers avatars with OnlineStatusManager for friends or
 * the current user in some list types.
 */
package com.melmero.reflective;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends ProgressAdapter
{
    /**
     * Each value picks the status message that onBindViewHolder shows under the name when a user's
     * event is set.
     */
    public enum EventType
    {
        REQUEST_CONFIRMED,
        RECEIVED_REQUEST_DELETED,
        SENT_REQUEST_DELETED,
        UNFRIENDED,
        REQUEST_SENT
    }

    /**
     * An inner, non-static class, so its click handlers can read the adapter's mListener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Set by onBindViewHolder; the handlers read it at click time, so a recycled row reports
         * the user it currently shows, and clicks before the first bind are ignored.
         */
        public UserInfoLite item;

        public AvatarView avatar;
        public TextView username;
        public View receivedRequestButtons;
        public Button btnConfirm;
        public Button btnDeleteReceived;
        public Button btnDeleteSent;
        public ImageButton btnShowOnMap;
        public ImageButton btnSendRay;
        public ImageButton btnChat;
        public ImageButton btnRecentPosts;
        public ImageButton btnBlock;
        public Button btnAddFriend;
        public CustomCheckBox check;
        public ImageView flag;
        public TextView info;

        public ViewHolder(View view)
        {
            super(view);

            avatar = view.findViewById(R.id.avatar);
            username = view.findViewById(R.id.username);
            receivedRequestButtons = view.findViewById(R.id.received_request_buttons);
            btnConfirm = view.findViewById(R.id.confirm_button);
            btnDeleteReceived = view.findViewById(R.id.delete_received_button);
            btnDeleteSent = view.findViewById(R.id.delete_sent_button);
            btnShowOnMap = view.findViewById(R.id.show_on_map_button);
            btnSendRay = view.findViewById(R.id.send_ray_button);
            btnChat = view.findViewById(R.id.chat_button);
            btnRecentPosts = view.findViewById(R.id.recent_posts_button);
            btnBlock = view.findViewById(R.id.block_button);
            btnAddFriend = view.findViewById(R.id.add_friend_button);
            check = view.findViewById(R.id.check);
            flag = view.findViewById(R.id.flag);
            info = view.findViewById(R.id.info);

            // Listeners are attached once per holder, not on each bind, which is why they look up
            // item when clicked instead of capturing a user.
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mListener != null && item != null)
                        mListener.onClick(item);
                }
            });
            btnConfirm.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mListener != null && item != null)
                        mListener.onConfirmClick(item);
                }
            });
            btnDeleteReceived.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mListener != null && item != null)
                        mListener.onDeleteReceivedClick(item);
                }
            });
            btnDeleteSent.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mListener != null && item != null)
                        mListener.onDeleteSentClick(item);
                }
            });
            btnShowOnMap.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mListener != null && item != null)
                        mListener.onShowOnMapClick(item);
                }
            });
            btnSendRay.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mListener != null && item != null)
                        mListener.onSendRayClick(item);
                }
            });
            btnChat.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mListener != null && item != null)
                        mListener.onChatClick(item);
                }
            });
            btnRecentPosts.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mListener != null && item != null)
                        mListener.onRecentPostsClick(item);
                }
            });
            btnBlock.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mListener != null && item != null)
                        mListener.onBlockClick(item);
                }
            });
            btnAddFriend.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mListener != null && item != null)
                        mListener.onAddFriendClick(item);
                }
            });
            // The view is passed as Checkable so the listener can read or set the box's state
            // along with the user.
            check.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mListener != null && item != null)
                        mListener.onCheckClick(item, (Checkable)view);
                }
            });
        }
    }

    /**
     * One callback per row action; each receives the user bound to the clicked row.
     */
    public interface OnItemClickListener
    {
        void onClick(UserInfoLite item);

        void onConfirmClick(UserInfoLite item);

        void onDeleteReceivedClick(UserInfoLite item);

        void onDeleteSentClick(UserInfoLite item);

        void onShowOnMapClick(UserInfoLite item);

        void onSendRayClick(UserInfoLite item);

        void onChatClick(UserInfoLite item);

        void onRecentPostsClick(UserInfoLite item);

        void onBlockClick(UserInfoLite item);

        void onAddFriendClick(UserInfoLite item);

        void onCheckClick(UserInfoLite item, Checkable check);
    }

    private List<UserInfoLite> mList;
    /**
     * List-type string such as "FRIENDS", "FOLLOWERS" or "SELECT_FAMILY" that onBindViewHolder
     * compares to choose the visible controls; a value matching none of them still shows request
     * and add-friend controls, because those test only against "FOLLOWERS".
     */
    private String mType;
    private UserListAdapter.OnItemClickListener mListener;

    /**
     * The same list is given to the base adapter and kept here; binding and all selection methods
     * read mList.
     */
    public UserListAdapter(List<UserInfoLite> list, String type, UserListAdapter.OnItemClickListener listener)
    {
        super(list);

        mList = list;
        mType = type;
        mListener = listener;
    }

    /**
     * Flips the item's selection and redraws all rows, returning false with a toast when the
     * selection limit is reached. Example: with a limit of 5 and 5 users checked, checking a sixth
     * is refused, while unchecking one of the five succeeds and leaves 4.
     */
    public boolean toggle(UserInfoLite item)
    {
        // Read on every call, so a changed setting applies at the next toggle.
        int maxFriends = Settings.getInt("Core.maxFriendsToSelect");
        // The limit only applies when selecting; deselecting is always allowed
        if (!item.is_checked && getSelectedCount() >= maxFriends)
        {
            Utils.showToast(App.getAppContext().getString(R.string.text_max_friends_to_select, maxFriends));
            return false;
        }

        item.is_checked = !item.is_checked;
        // Rebinds every row so the checkboxes show the new state.
        notifyDataSetChanged();

        return true;
    }

    /**
     * Stops at the first checked item; returns false for an empty list.
     */
    public boolean isSelected()
    {
        for (UserInfoLite item : mList)
        {
            if (item.is_checked)
                return true;
        }

        return false;
    }

    /**
     * Full scan of mList on each call; used by toggle to enforce the selection limit.
     */
    private int getSelectedCount()
    {
        int count = 0;

        for (UserInfoLite item : mList)
        {
            if (item.is_checked)
                ++count;
        }

        return count;
    }

    /**
     * Returns a new list of the checked items in list order, empty when none are checked.
     */
    public ArrayList<UserInfoLite> getSelected()
    {
        ArrayList<UserInfoLite> rlist = new ArrayList<>();

        for (UserInfoLite item : mList)
        {
            if (item.is_checked)
                rlist.add(item);
        }

        return rlist;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup view, int viewType)
    {
        // The base adapter gets the first chance to create a holder; only when it returns null is
        // a user row inflated.
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(view, viewType);

        if (holder == null)
        {
            // Inflated against the parent so layout params come from it, but not attached, since
            // RecyclerView attaches rows itself.
            View rowView = LayoutInflater.from(view.getContext()).inflate(R.layout.user_list_item, view, false);
            holder = new ViewHolder(rowView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The base class binds first; holders that are not this ViewHolder are left entirely to
        // it.
        super.onBindViewHolder(holder, position);

        if (holder instanceof ViewHolder)
        {
            ViewHolder h = (ViewHolder)holder;

            // User rows are looked up in mList at the adapter position as given.
            UserInfoLite info = mList.get(position);
            // Compares with the user this holder showed before, so rebinding the same user after
            // notifyDataSetChanged skips the avatar reload.
            boolean update = !info.isEqualKey(h.item);
            h.item = info;

            if (update)
            {
                // Detaches the avatar from status tracking before it shows another user; the add
                // below registers it again when the new user qualifies.
                OnlineStatusManager.remove(h.avatar);

                h.avatar.load(h.avatar.getContext(), info.id, info.avatar);
                // The signed-in user's own row has its name wrapped in the text_current_user
                // format.
                h.username.setText(info.id == Utils.getUser().id ? App.getAppContext().getString(R.string.text_current_user, info.username) : info.username);
            }

            // Online status is tracked only in these list types.
            if ("FRIENDS".equals(mType)
                    || "FAMILY".equals(mType)
                    || "CLOSE_FRIENDS".equals(mType)
                    || "SELECT_FAMILY".equals(mType)
                    || "SELECT_CLOSE_FRIENDS".equals(mType)
                    || "ADD_FRIENDS".equals(mType)
                    || "FLASHES".equals(mType)
                    || "SHARES".equals(mType)
                    || "SELECT_FRIEND".equals(mType)
                    || "SELECT_FRIENDS_MULTIPLE".equals(mType)
                    || "ADD_FRIENDS_CONTACTS".equals(mType)
                    )
            {
                // Runs on every bind, not only when the user changed, and only for friends or the
                // signed-in user.
                if (info.is_friend || info.id == Utils.getUser().id)
                    OnlineStatusManager.add(h.avatar.getContext(), info.id, h.avatar);
            }

            // In "FOLLOWERS" lists the request controls are hidden whatever the flags say; that
            // list type instead shows only the block button.
            h.receivedRequestButtons.setVisibility(!"FOLLOWERS".equals(mType) && info.is_friend_request_received ? View.VISIBLE : View.GONE);
            h.btnDeleteSent.setVisibility(!"FOLLOWERS".equals(mType) && info.is_friend_request_sent ? View.VISIBLE : View.GONE);
            // Map, ray, chat and recent-posts buttons appear only for friends in "FRIENDS",
            // "FAMILY" or "CLOSE_FRIENDS" lists.
            h.btnShowOnMap.setVisibility(("FRIENDS".equals(mType) || "FAMILY".equals(mType) || "CLOSE_FRIENDS".equals(mType)) && info.is_friend ? View.VISIBLE : View.GONE);
            h.btnSendRay.setVisibility(("FRIENDS".equals(mType) || "FAMILY".equals(mType) || "CLOSE_FRIENDS".equals(mType)) && info.is_friend ? View.VISIBLE : View.GONE);
            h.btnChat.setVisibility(("FRIENDS".equals(mType) || "FAMILY".equals(mType) || "CLOSE_FRIENDS".equals(mType)) && info.is_friend ? View.VISIBLE : View.GONE);
            h.btnRecentPosts.setVisibility(("FRIENDS".equals(mType) || "FAMILY".equals(mType) || "CLOSE_FRIENDS".equals(mType)) && info.is_friend ? View.VISIBLE : View.GONE);
            h.btnBlock.setVisibility("FOLLOWERS".equals(mType) ? View.VISIBLE : View.GONE);
            // Add-friend shows only for another user with no friendship and no pending request
            // either way; a user with a sent request gets the delete-sent button instead.
            h.btnAddFriend.setVisibility(!"FOLLOWERS".equals(mType) && info.id != Utils.getUser().id && !info.is_friend && !info.is_friend_request_sent && !info.is_friend_request_received ? View.VISIBLE : View.GONE);
            // The checkbox is visible only in the three multi-select types, but its checked state
            // is still set on every bind so recycled rows stay correct.
            h.check.setVisibility("SELECT_FAMILY".equals(mType) || "SELECT_CLOSE_FRIENDS".equals(mType) || "SELECT_FRIENDS_MULTIPLE".equals(mType) ? View.VISIBLE : View.GONE);
            h.check.setChecked(info.is_checked);

            // Country flags appear only in the two add-friend list types, looked up from
            // country_code.
            if ("ADD_FRIENDS".equals(mType) || "ADD_FRIENDS_CONTACTS".equals(mType))
            {
                int flag = Utils.getFlagResId(info.country_code);
                Utils.setImage(h.flag, flag);
                h.flag.setVisibility(View.VISIBLE);
            }
            else
                h.flag.setVisibility(View.GONE);

            // A set event takes precedence over the friends label below.
            if (info.event != null)
            {
                switch (info.event)
                {
                    case REQUEST_CONFIRMED:
                        h.info.setText(R.string.text_request_confirmed);
                        break;
                    case RECEIVED_REQUEST_DELETED:
                        h.info.setText(R.string.text_received_request_deleted);
                        break;
                    case SENT_REQUEST_DELETED:
                        h.info.setText(R.string.text_sent_request_deleted);
                        break;
                    case UNFRIENDED:
                        h.info.setText(R.string.text_unfriended);
                        break;
                    case REQUEST_SENT:
                        h.info.setText(R.string.text_request_sent);
                        break;
                }
            }
            else
            {
                // Text is cleared in every other case so a recycled row does not keep the previous
                // user's label.
                if (("ADD_FRIENDS".equals(mType) || "FLASHES".equals(mType) || "ADD_FRIENDS_CONTACTS".equals(mType)) && info.is_friend)
                    h.info.setText(R.string.text_friends);
                else
                {
                    h.info.setText("");
                }
            }

            // The info line is hidden whenever the steps above left it empty.
            h.info.setVisibility(!TextUtils.isEmpty(h.info.getText()) ? View.VISIBLE : View.GONE);
        }
    }
}
