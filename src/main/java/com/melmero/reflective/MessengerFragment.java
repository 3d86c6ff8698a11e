/*
 * Hosts the messenger chat list, filling one shared ArrayList that the adapter displays and a
 * ListFetcher pages in from the database client. Local broadcasts keep the list current: new
 * messages move their chat to the top, "last" and "deleted" events replace a chat's row, and each
 * change is followed by a full adapter refresh. When scrolling stops, and once after the first
 * rows are bound, the rows seen so far are sent to the REST chatInfoList call and the answer goes
 * back to the adapter to update names and avatars. Checking rows turns the toolbar into a
 * selection header with a delete action, and deletion runs through a confirmation dialog, the
 * database client and a local cleanup of list items and notification counters.
 */
package com.melmero.reflective;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

//
// Messenger Fragment
//
public class MessengerFragment extends MainBaseFragment {
    // The request code to use when selecting friends
    private static final int REQ_SELECT_USER = 9101;

    /**
     * Created in onCreateView; menuCreate and onBackPressed check it for null because they can run
     * before the view exists.
     */
    private MessengerAdapter mAdapter;
    private RecyclerView mListView;
    private FloatingActionButton mBtnFriends;
    private String mTitle;
    /**
     * Passed to the database and REST requests and then to Utils.cleanupContextTasks in onDestroy,
     * so all requests made here share one owner object.
     */
    private Context mContext = new FragmentContext();
    private TextView mListEmpty;
    /**
     * Pages ChatItem results into mList and notifies mAdapter; created in onCreateView and first
     * used in onActivityCreated.
     */
    private ListFetcher<ChatItem> mFetcher;
    private BroadcastReceiver mNotificationReceiver;
    private View mProgress;
    /**
     * The single list shared by the adapter, the fetcher and the broadcast receiver; every change
     * to it here is followed by notifyDataSetChanged.
     */
    private ArrayList<ChatItem> mList;

    static MessengerFragment newInstance() {
        return new MessengerFragment();
    }

    @Override
    public void onDestroy() {
        // Cleanup the context
        Utils.cleanupContextTasks(mContext);
        // Request cleanup runs before the superclass tears down the fragment.
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Initialize
        View view = inflater.inflate(R.layout.fragment_messenger, container, false);
        mProgress = view.findViewById(R.id.progress);
        mListView = view.findViewById(R.id.list);
        mListEmpty = view.findViewById(R.id.list_empty);
        mBtnFriends = view.findViewById(R.id.friends_button);
        // Kept so updateToolbar can restore the normal title once the selection is empty.
        mTitle = App.getAppContext().getString(R.string.title_activity_messenger);
        FragmentActivity activity = getActivity();

        // Setup the list view and its item separator and decoration
        mListView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL,
            false));
        // Row height does not depend on content, which lets the list skip relayout on item
        // changes.
        Utils.setHasFixedSize(mListView);

        // Add an item separator to the list
        mListView.addItemDecoration(new DividerItemDecoration(activity));

        // Setup the adapter
        mList = new ArrayList<>();
        // The fragment, not the adapter, decides what a tap opens and how selection changes show
        // in the toolbar.
        mAdapter = new MessengerAdapter(mList, new MessengerAdapter.OnItemClickListener() {
            @Override
            public void onClick(ChatItem data) {
                // Launch the messenger chat activity for this item
                Context context = getContext();

                if (context == null)
                    return;

                Intent intent = new Intent(context, ChatActivity.class);
                // The chat screen receives the Chat built from the row, not the ChatItem itself.
                intent.putExtra("CHAT", data.getChat());

                startActivity(intent);
            }

            @Override
            public void onSelectionChanged() {
                // Update the header and menu items
                updateToolbar();
            }
        });
        // Stable IDs let RecyclerView match rows across the many full notifyDataSetChanged calls
        // below instead of rebuilding every view.
        mAdapter.setHasStableIds(true);
        mListView.setAdapter(mAdapter);

        // Initialize the fetcher for the list
        mFetcher = new ListFetcher<ChatItem>(ChatItem.class, mList, mAdapter,
                mListView, Settings.getInt("Pagination.messengerListPageSize"),
                Settings.getInt("Pagination.messengerListThreshold")) {
            @Override
            public AsyncTask doFetch(int page) {
                // Runs the database query for the requested page; the page size and the fetch
                // threshold come from Settings and are fixed for this fetcher.
                return App.getDbClient().chatMessengerList(mContext, page, new DbClient.OnChatListListener() {
                    @Override
                    public void onFinish(RESTObject result, ChatItem[] data) {
                        // The fetcher handles the page first, so the empty-list check below sees
                        // the updated list.
                        mFetcher.onFetchEnd(result, data);

                        // Check the result
                        switch (result.getResult()) {
                            case SUCCESS:
                                // Only a successful fetch updates the empty message; an error
                                // leaves it as it was.
                                refreshListEmpty();
                                break;

                            case ERROR:
                                // Errors are shown over the list as a snackbar.
                                Utils.showSnackbar(mListView, result.getError());
                                break;
                        }
                    }
                });
            }
        };

        // Handle scrolling events
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Once a fling or drag settles, rows bound during the scroll get their chat info
                // refreshed.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    doOnView();
            }
        });

        // Poll until some items have been viewed
        mListView.post(new Runnable() {
            @Override
            public void run() {
                // Checks every 100 ms until some row has been bound, then calls doOnView once and
                // stops rescheduling; while no row is bound it keeps polling.
                if (mAdapter.getViewedItems().size() != 0)
                    doOnView();
                else
                    mListView.postDelayed(this, 100);
            }
        });

        // Handle the friends button
        mBtnFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();

                if (context == null)
                    return;

                Intent intent = new Intent(context, UserListActivity.class);

                // Asks the user list for a friend picker that also offers the current user; the
                // pick comes back to onActivityResult under REQ_SELECT_USER.
                intent.putExtra("LIST_TYPE", "SELECT_FRIEND");
                intent.putExtra("ADD_CURRENT", true);
                startActivityForResult(intent, REQ_SELECT_USER);
            }
        });

        // Start listening to chat notifications
        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("com.melmero.reflective.CHAT_MESSAGE_NEW".equals(action)) {
                    // Receiving a new chat item
                    ChatItem chatItem = (ChatItem) intent.getExtras().getSerializable("CHAT_ITEM");
                    // findItem gives the row with the same chat ID, or -1 if the chat is not in
                    // the list.
                    int pos = findItem(chatItem.chat_id);

                    // Example: list [A, B, C] and a new message for C at index 2 removes it and
                    // reinserts it, giving [C', A, B]; a chat not yet listed is simply added at
                    // the top.
                    if (pos == -1)
                        // Add to the beginning of the list
                        mList.add(0, chatItem);
                    else if (pos == 0)
                        // Replace existing item
                        mList.set(0, chatItem);
                    else {
                        // Move a non-zero existing item to the begining
                        mList.remove(pos);
                        mList.add(0, chatItem);
                    }

                    // Update the adapter
                    mAdapter.notifyDataSetChanged();
                    // An inserted first chat hides the empty message.
                    refreshListEmpty();
                } else if ("com.melmero.reflective.CHAT_MESSAGE_LAST".equals(action)) {
                    // Receiving the last chat item
                    String id = intent.getStringExtra("CHAT_ID");

                    // Ignore chats with unread messages
                    if (Notification.getChatMessagesCounter(id) > 0) {
                        // A chat with unread messages keeps its current row here.
                        return;
                    }

                    // A chat that is not listed cannot be updated, so the event is dropped.
                    int pos = findItem(id);

                    // Check if we have such an item
                    if (pos == -1) {
                        // Ignore, since we have no such item
                        return;
                    }

                    // NULL here will use the current item's info
                    ChatItem chatItem = (ChatItem) intent.getSerializableExtra("CHAT_ITEM");
                    // A missing CHAT_ITEM extra reaches setItem as null, which turns the row into
                    // an empty-chat placeholder.
                    setItem(pos, chatItem);
                } else if ("com.melmero.reflective.CHAT_MESSAGE_DELETED".equals(action)) {
                    // Messages deleted from a chat, update the last item
                    final ChatItem chatItem = (ChatItem) intent.getExtras().getSerializable("CHAT_ITEM");

                    // Check if we have such an item
                    int pos = findItem(chatItem.chat_id);

                    // Chats not in the list need no refresh.
                    if (pos == -1)
                        return;

                    // Check if it's the same item
                    if (!TextUtils.equals(mList.get(pos).id, chatItem.id))
                        return;

                    // Get the new last message
                    App.getDbClient().chatGetMessageLast(mContext, chatItem.chat_id, new DbClient.OnChatItemListener() {
                        @Override
                        public void onFinish(RESTObject result, ChatItem data) {
                            // Check the result
                            if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                                // The position is looked up again because the list can change
                                // while the request is running.
                                int pos = findItem(chatItem.chat_id);

                                if (pos != -1)
                                    // Set the new item
                                    setItem(pos, data);
                            }
                        }
                    });
                }
            }
        };

        // Subscribe to chat message notifications
        IntentFilter filter = new IntentFilter("com.melmero.reflective.CHAT_MESSAGE_NEW");

        // One receiver handles all three chat actions and dispatches on the action string.
        filter.addAction("com.melmero.reflective.CHAT_MESSAGE_LAST");
        filter.addAction("com.melmero.reflective.CHAT_MESSAGE_DELETED");
        LocalBroadcastManager.getInstance(App.getAppContext())
            .registerReceiver(mNotificationReceiver, filter);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stop listening to data changes
        LocalBroadcastManager.getInstance(App.getAppContext())
            .unregisterReceiver(mNotificationReceiver);

        // Registration happens in onCreateView, so unregistering here keeps exactly one receiver
        // per created view.
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Rebinds every row on return, so unread counters, badges and time colours read during
        // binding are current.
        super.onResume();

        // Refresh the list items
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Refresh the list if visible
        if (!hidden)
            mFetcher.refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request or a cancelled pick is ignored.
        if (requestCode == REQ_SELECT_USER && resultCode == Activity.RESULT_OK) {
            // Start the chat activity with this friend
            Context context = getContext();

            if (context == null)
                return;

            UserInfoLite user = (UserInfoLite) data.getSerializableExtra("USER");
            Intent intent = new Intent(context, ChatActivity.class);

            // The picked user becomes a direct chat built from id, username and avatar, which the
            // chat screen opens.
            intent.putExtra("CHAT", Chat.newUser(user.id, user.username, user.avatar));
            startActivity(intent);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fetch the first page of data
        mFetcher.refresh();
    }

    @Override
    public boolean menuCreate(Menu menu, MenuInflater inflater) {
        // The selection menu is shown only in selection mode; outside it nothing is added here.
        if (mAdapter != null && mAdapter.isSelected()) {
            // Inflate the menu; this adds items to the action bar if it is present
            inflater.inflate(R.menu.messenger_selection, menu);

            // Enable/disable menu items
            menu.findItem(R.id.action_delete).setVisible(mAdapter.isSelected());
        } else {
            // The messenger's own actions: its privacy settings
            inflater.inflate(R.menu.messenger, menu);
        }

        return true;
    }

    @Override
    public boolean menuAction(int id) {
        switch (id) {
            case R.id.action_delete:
                // Delete selected chats
                final FragmentActivity activity = getActivity();

                if (activity == null)
                    break;

                // Captured before the dialog, so the toast reports the count the user confirmed;
                // example: 1 gives text_this_chat, 3 gives the plural text with 3.
                final int count = mAdapter.getSelectedCount();

                // Confirm before deleting
                Utils.confirm(activity, null,
                    App.getAppContext().getString(R.string.dialog_message_delete_item,
                        count == 1 ? App.getAppContext().getString(R.string.text_this_chat) :
                            App.getAppContext().getResources().getQuantityString(R.plurals.number_of_chats,
                                count, count)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Delete all selected chats
                            final String[] ids = mAdapter.getSelectedIds();

                            // Progress stays visible until the delete request answers, with either
                            // result.
                            Utils.showProgress(true, mProgress, null, null);
                            // The IDs are read when the user confirms, so the request covers the
                            // selection at that moment.
                            App.getDbClient().chatMessengerDelete(ids, new DbClient.OnResultListener() {
                                @Override
                                public void onFinish(RESTObject result) {
                                    Utils.showProgress(false, mProgress, null, null);

                                    // Check the result
                                    switch (result.getResult()) {
                                        case SUCCESS:
                                            // Remove the deleted items
                                            for (String id: ids) {
                                                // Each deleted chat leaves the list and its
                                                // notification counter is reset, so its unread state
                                                // does not stay behind.
                                                removeItem(id);
                                                Notification.resetChatMessagesStatusBarAndCounter(id);
                                            }

                                            // Update the UI
                                            mAdapter.notifyDataSetChanged();
                                            // Deleted rows took their checked flags with them, so
                                            // the count drops and the title returns to normal when
                                            // nothing checked remains.
                                            updateToolbar();
                                            refreshListEmpty();

                                            // Notify the user its action was successful
                                            Utils.showToast(count == 1 ?
                                                App.getAppContext().getString(R.string.text_chat_deleted) :
                                                App.getAppContext().getResources().getQuantityString(R.plurals.chats_deleted,
                                                    count, count));
                                            break;

                                        case ERROR:
                                            // On error the list and selection are left unchanged.
                                            Utils.showSnackbar(mListView, result.getError());
                                            break;
                                    }
                                }
                            });
                        }
                    });
                break;

            case R.id.action_privacy:
                // Open the messenger privacy settings
                Context context = getContext();

                if (context == null)
                    break;

                Intent intent = new Intent(context, MessengerPrivacyActivity.class);

                startActivity(intent);
                break;

            default:
                // Unknown menu IDs are handled by the base fragment, whose result is returned as
                // is.
                return super.menuAction(id);
        }

        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Deselect the selected items
        if (mAdapter != null && mAdapter.isSelected()) {
            // Back first leaves selection mode; only a back press with nothing selected goes to
            // the base class.
            mAdapter.clearSelection();
            return true;
        }

        return super.onBackPressed();
    }

    // Toggle the empty list message as needed
    private void refreshListEmpty() {
        // The empty message shows exactly when the shared list has no items.
        Utils.animateView(mListEmpty, mList.size() == 0);
    }

    // Update the toolbar and refresh the menu items
    private void updateToolbar() {
        // Update the header
        int count = mAdapter.getSelectedCount();

        // Example: 2 checked rows show text_selected_number with 2; 0 restores the saved title.
        setTitle(count == 0 ? mTitle : App.getAppContext().getString(R.string.text_selected_number, count));

        // Refresh the menu
        invalidateOptionsMenu();
    }

    // Find a chat item in the list by chat ID
    private int findItem(String chat_id) {
        // Returns the first row with a matching chat ID, or -1 for a null list entry match failure
        // or an unknown ID.
        for (int i = 0; i < mList.size(); i++) {
            if (TextUtils.equals(mList.get(i).chat_id, chat_id)) {
                return i;
            }
        }

        return -1;
    }

    // Remove a chat item by ID
    private void removeItem(String chat_id) {
        // Removes only the first row with the chat ID and does not notify the adapter; callers
        // refresh once after a batch.
        for (int i = 0; i < mList.size(); i++) {
            if (TextUtils.equals(mList.get(i).chat_id, chat_id)) {
                mList.remove(i);
                break;
            }
        }
    }

    // Set a chat item's UI in the list (the item's ID must exist)
    private void setItem(int pos, ChatItem chatItem) {
        // Check if the new last item exists
        if (chatItem == null) {
            // Build an empty item from the current one
            ChatItem item = mList.get(pos);

            // A null item becomes a placeholder that keeps the row's message id, chat identity,
            // name, avatar and type but shows the empty-chat text with no time; a given item is
            // placed unchecked instead, so that row drops out of any selection.
            chatItem = new ChatItem();
            chatItem.id = item.id;
            chatItem.chat_id = item.chat_id;
            chatItem.chat_name = item.chat_name;
            chatItem.chat_avatar = item.chat_avatar;
            chatItem.chat_type = item.chat_type;
            chatItem.media_type = 0;
            chatItem.info = App.getAppContext().getString(R.string.text_chat_empty);
            chatItem.created_at = 0;
            chatItem.add_info = null;
        } else
            // Unselect any selected item
            chatItem.is_checked = false;

        // Update the current item
        mList.set(pos, chatItem);

        // Refresh the list
        mAdapter.notifyDataSetChanged();
    }

    // Refresh the chat info of the viewed items
    private void doOnView() {
        // Get the viewed items
        ArrayList<ChatItem> viewedItems = mAdapter.getViewedItems();

        // With nothing new to refresh no request is sent.
        if (viewedItems.size() == 0)
            // Nothing viewed
            return;

        // Fetch the updated chat info of the visible items
        App.getREST().chatInfoList(mContext, viewedItems, new RESTClient.OnChatListListener() {
            @Override
            public void onFinish(RESTObject result, Chat[] data) {
                // Check the result
                if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                    // Only a successful answer updates rows; the adapter then marks these chats
                    // processed, so later calls skip them.
                    mAdapter.updateViewedItems(data);
                }
            }
        });
    }
}
