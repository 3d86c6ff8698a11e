/*
 * Lets the user choose where shared items go: into existing rays picked from a paged, searchable
 * server list, into a new spotlight, and/or to chat, with a full-size toggle for chat media.
 * newInstance packs the item lists and flag bitmasks into arguments, and onCreate unpacks them.
 * onCreateView builds the views, adapter, fetcher and listeners and reads the choices saved in
 * default SharedPreferences. onActivityCreated starts the first fetch, and the first successful
 * page restores those choices through setCheckboxes; onPause writes them back. After a restore,
 * radio-button mode lets the user's first pick replace the restored one; the host reads the result
 * through the public getters and canSubmit.
 */
package com.melmero.reflective;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;

public class PublishTargetFragment extends Fragment {
    public static final String TAG = "PublishTargetFragment";

    /**
     * Both flag arguments are bitmasks that getDetailsByFlags turns into text; the lists are
     * stored as Serializable extras under the same literal keys that onCreate reads.
     */
    public static PublishTargetFragment newInstance(ArrayList<ShareItem> items, ArrayList<GalleryItem> ray_media_list, ArrayList<ShareItem> chat_media_list, final int flags_ray, final int flags_chat) {
        PublishTargetFragment fragment = new PublishTargetFragment();
        Bundle args = new Bundle();
        args.putSerializable("ITEMS", items);
        args.putSerializable("RAY_MEDIA_LIST", ray_media_list);
        args.putSerializable("CHAT_MEDIA_LIST", chat_media_list);
        args.putInt("FLAGS_RAY", flags_ray);
        args.putInt("FLAGS_CHAT", flags_chat);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * These match the literal keys written in newInstance.
     */
    private static final String ARG_FLAGS_RAY = "FLAGS_RAY";
    private static final String ARG_FLAGS_CHAT = "FLAGS_CHAT";

    private Context mContext;

    private TextView mPublishDescription;
    private EditText mSearchEdit;
    private RecyclerView mRays;
    private View mNewSpotlightLayout;
    private CustomCheckBox mNewSpotlight;
    private CustomCheckBox mSendToChat;
    private View mFullSizeLayout;
    private SwitchCompat mFullSize;
    private TextView mFullSizeFalse;
    private TextView mFullSizeTrue;
    private TextView mSendDescription;
    private TextView mListEmpty;

    private LinearLayoutManager mLayoutManager;
    private RayListAdapter mAdapter;
    private ArrayList<RayListItem> mList;
    private ListFetcher<RayListItem> mFetcher;

    // This boolean indicates that checkboxes are initialized.
    private boolean mCheckboxesInitialized;

    private ColorStateList mColorChecked;
    private ColorStateList mColorUnchecked;
    /**
     * Number of chat items that can be sent at the current full-size setting, recomputed by
     * doOnFullSizeClick and read by canSubmit.
     */
    private int mChatMediaListSize;

    // Radio button mode forces one single selected item.
    private boolean mRadioButtonMode;
    // This boolean indicates that list data is ready.
    private boolean mRayListReady;

    private static final String KEY_EXISTING_RAY_IDS = "publish_existing_ray_ids";
    private static final String KEY_NEW_SPOTLIGHT = "publish_new_spotlight";
    private static final String KEY_NEW_SPOTLIGHT_ID = "publish_new_spotlight_id";
    private static final String KEY_SEND_TO_CHAT = "publish_send_to_chat";

    // For using in event handlers.
    private boolean mStateNewSpotlight;
    /**
     * Id stored by saveNewSpotlightId; setCheckboxes uses it only when no existing ray ids were
     * saved and the new-spotlight flag was saved as true.
     */
    private String mStateNewSpotlightId;
    private boolean mStateSendToChat;
    // Comma separated list of ids, *not actually* Array.
    private String mStateExistingRayIds;

    private ArrayList<ShareItem> mShareList;
    private ArrayList<GalleryItem> mRayMediaList;
    /**
     * Derived once in onCreate; it decides whether the ray list and spotlight row are shown,
     * whether fetches run, and how setCheckboxes restores state.
     */
    private boolean mHasRayMediaToPublish;
    private ArrayList<ShareItem> mChatMediaList;

    /**
     * Bitmasks passed to getDetailsByFlags; mFlagsChat also gains the flags that doOnFullSizeClick
     * collects.
     */
    private int mFlagsRay;
    private int mFlagsChat;

    public PublishTargetFragment() {
        // The same object is passed to every rayList request and to Utils.cleanupContextTasks in
        // onDestroy.
        mContext = new FragmentContext();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            mShareList = (ArrayList<ShareItem>) args.getSerializable("ITEMS");
            mRayMediaList = (ArrayList<GalleryItem>) args.getSerializable("RAY_MEDIA_LIST");
            mChatMediaList = (ArrayList<ShareItem>) args.getSerializable("CHAT_MEDIA_LIST");
            mFlagsRay = args.getInt(ARG_FLAGS_RAY);
            mFlagsChat = args.getInt(ARG_FLAGS_CHAT);
        }
        // Reads mRayMediaList, so it relies on the arguments set by newInstance.
        mHasRayMediaToPublish = mRayMediaList.size() > 0;
    }

    @Override
    public void onDestroy() {
        Utils.cleanupContextTasks(mContext);
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Page size and load-more threshold are handed to the ListFetcher below.
        final int listPageSize = Settings.getInt("Pagination.listPageSize");
        final int verticalListThreshold = Settings.getInt("Pagination.verticalListThreshold");

        final View view = inflater.inflate(R.layout.fragment_publish_target, container, false);
        mPublishDescription = view.findViewById(R.id.publish_description);

        mSearchEdit = view.findViewById(R.id.search);
        final ImageButton btnClear = view.findViewById(R.id.clear_button);
        mRays = view.findViewById(R.id.rays);
        mNewSpotlightLayout = view.findViewById(R.id.new_spotlight_layout);
        mNewSpotlight = view.findViewById(R.id.new_spotlight);
        mSendToChat = view.findViewById(R.id.send_to_chat);
        mFullSizeLayout = view.findViewById(R.id.full_size_layout);
        mFullSize = view.findViewById(R.id.full_size);
        mFullSizeFalse = view.findViewById(R.id.text_full_size_false);
        mFullSizeTrue = view.findViewById(R.id.text_full_size_true);
        mSendDescription = view.findViewById(R.id.send_description);
        mListEmpty = view.findViewById(R.id.list_empty);

        // True when some shared items cannot be published as rays; for example, 4 shared items
        // with 2 in the ray media list gives true.
        boolean haveMoreThanPossibleToAttach = mShareList.size() > mRayMediaList.size();
        boolean haveChatMediaToSend = false;
        // Only type 0 items whose gallery media_type is 0, 1 or 2 make the full-size row visible;
        // one match is enough, so the loop stops early.
        for (ShareItem item : mChatMediaList)
            if (item.type == 0 && (item.gallery_item.media_type == 0 || item.gallery_item.media_type == 1 || item.gallery_item.media_type == 2)) {
                haveChatMediaToSend = true;
                break;
            }

        mFullSizeLayout.setVisibility(haveChatMediaToSend ? View.VISIBLE : View.GONE);

        String description = "";
        if (mHasRayMediaToPublish) {
            description = App.getAppContext().getString(R.string.text_select_to_publish);
            if (haveMoreThanPossibleToAttach)
                description += ". " + App.getAppContext().getString(R.string.text_items_to_publish_description, mRayMediaList.size(), mShareList.size());
        } else
            description = App.getAppContext().getString(R.string.text_no_suitable_items_to_publish);
        // The issue details are appended in both branches above, but only when some items were
        // left out and at least one flag bit is set.
        if (haveMoreThanPossibleToAttach && mFlagsRay != 0)
            description += ". " + App.getAppContext().getString(R.string.text_share_issues, getDetailsByFlags(mFlagsRay));
        mPublishDescription.setText(description);

        // With no ray media, the list and the new-spotlight row are hidden, so getNewSpotlight
        // then always returns false.
        mRays.setVisibility(mHasRayMediaToPublish ? View.VISIBLE : View.GONE);
        mNewSpotlightLayout.setVisibility(mHasRayMediaToPublish ? View.VISIBLE : View.GONE);

        // Created on the UI thread and used only to debounce the search field.
        final Handler handler = new Handler();

        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRays.setLayoutManager(mLayoutManager);
        Utils.setHasFixedSize(mRays);
        mRays.addItemDecoration(new DividerItemDecoration(getActivity()));
        mList = new ArrayList<>();
        mAdapter = new RayListAdapter(mList, "SELECT_TO_PUBLISH",
                new RayListAdapter.OnItemClickListener() {
                    @Override
                    public void onRayTitleClick(final RayListItem item) {
                        final Context context = getContext();
                        if (context == null)
                            return;
                        Intent intent = new Intent(context, RayActivity.class);
                        intent.putExtra("RAY_ID", item.id);
                        startActivityForResult(intent, 9102);
                    }

                    @Override
                    public void onTagClick(final TextTag tag) {
                        Utils.performTagClick(PublishTargetFragment.this, tag);
                    }

                    @Override
                    public void onCheckClick(final RayListItem item) {
                        // Runs after the adapter has updated its selection. In radio mode, the
                        // first item the user checks replaces the restored choice by becoming the
                        // only selected ray and unchecking both boxes; clickCheckbox fires their
                        // listeners, but with the mode already off those listeners only refresh
                        // the menu.
                        if (mRadioButtonMode && mAdapter.getSelected().contains(item)) {
                            mRadioButtonMode = false;
                            mAdapter.getSelected().clear();
                            mAdapter.getSelected().add(item);
                            mAdapter.notifyDataSetChanged();
                            clickCheckbox(mNewSpotlight, false);
                            clickCheckbox(mSendToChat, false);
                        }
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onShareClick(final RayListItem item) {
                    }
                },
                new RayGalleryAdapter.OnItemClickListener() {
                    @Override
                    public void onClick(final RayGalleryItem item) {
                        final Context context = getContext();
                        if (context == null)
                            return;
                        Intent intent = new Intent(context, RayActivity.class);
                        intent.putExtra("RAY_ID", item.ray_id);
                        intent.putExtra("REFLECTION_ID", item.reflection_id);
                        startActivityForResult(intent, 9102);
                    }
                }
        );
        // Stable ids let the RecyclerView keep rows matched while notifyDataSetChanged rebinds the
        // whole list.
        mAdapter.setHasStableIds(true);
        mRays.setAdapter(mAdapter);

        mFetcher = new ListFetcher<RayListItem>(RayListItem.class, mList, mAdapter, mRays, listPageSize, verticalListThreshold) {
            @Override
            public AsyncTask doFetch(final int offset) {
                // Rebuilt on every page request from the ray media locations, skipping items whose
                // location Utils.isNullLocation rejects.
                ArrayList<LatLng> location = new ArrayList<LatLng>();
                for(GalleryItem item : mRayMediaList)
                    if(!Utils.isNullLocation(item.getLatLng()))
                        location.add(item.getLatLng());
                // The trimmed search text and the page offset go into each request, so a refresh
                // after typing restarts the list for the new query.
                return App.getREST().rayList(mContext, "SELECT_TO_PUBLISH", false, false, false, false, false, false, 1, mSearchEdit.getText().toString().trim(), false, false, false, 0, null, location, offset,
                        new RESTClient.OnRayListListener() {
                            @Override
                            public void onFinish(final RESTObject result, final RayListItem[] items) {
                                // The page is merged into mList first, so setCheckboxes can search
                                // the loaded items; because setCheckboxes runs only once, later
                                // pages and searches leave the selection alone.
                                mFetcher.onFetchEnd(result, items);
                                switch (result.getResult()) {
                                    case SUCCESS:
                                        setCheckboxes();
                                        mRayListReady = true;
                                        refreshListEmpty();
                                        break;
                                    case ERROR:
                                        Utils.showSnackbar(mRays, result.getError());
                                        break;
                                }
                            }
                        });
            }
        };

        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                btnClear.setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);
                // Each keystroke cancels the pending refresh and schedules a new one, so only the
                // last change within the interval triggers a fetch.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null)
                            refresh();
                    }
                }, Settings.getInt("UI.refreshOnTextChangedInterval"));
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mSearchEdit.setText("");
            }
        });

        // Enabled state uses the accent color and disabled uses the secondary label color;
        // doOnFullSizeClick applies it to the label that matches the switch position.
        mColorChecked = new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_enabled }, new int[] {-android.R.attr.state_enabled } },
                new int[] { ContextCompat.getColor(App.getAppContext(), R.color.colorAccent), ContextCompat.getColor(App.getAppContext(), R.color.secondary_label) }
        );
        // For the enabled state, this reads the switch's current text color at setup time, before
        // any color is applied to it.
        mColorUnchecked = new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_enabled }, new int[] {-android.R.attr.state_enabled } },
                new int[] { mFullSize.getCurrentTextColor(), ContextCompat.getColor(App.getAppContext(), R.color.secondary_label) }
        );

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        // Loaded once per view creation; setCheckboxes applies these values only after the first
        // successful fetch, or directly when there is no ray media.
        mStateExistingRayIds = sp.getString(KEY_EXISTING_RAY_IDS, "");
        mStateNewSpotlight = sp.getBoolean(KEY_NEW_SPOTLIGHT, false);
        mStateNewSpotlightId = sp.getString(KEY_NEW_SPOTLIGHT_ID, "");
        mStateSendToChat = sp.getBoolean(KEY_SEND_TO_CHAT, false);

        mNewSpotlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only checking the box in radio mode, not unchecking it, clears the list
                // selection and the chat box.
                if (mRadioButtonMode && mNewSpotlight.isChecked()) {
                    mRadioButtonMode = false;
                    clearSelected();
                    clickCheckbox(mSendToChat, false);
                }
                invalidateOptionsMenu();
            }
        });
        mSendToChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Same replacement rule as the new-spotlight box; afterwards the full-size
                // controls are enabled or disabled to match the box.
                if (mRadioButtonMode && mSendToChat.isChecked()) {
                    mRadioButtonMode = false;
                    clearSelected();
                    clickCheckbox(mNewSpotlight, false);
                }
                doOnSendToChatClick();
                invalidateOptionsMenu();
            }
        });
        // Also fires when the two labels below call setChecked, so label taps recount the sendable
        // chat items.
        mFullSize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                doOnFullSizeClick();
                invalidateOptionsMenu();
            }
        });
        mFullSizeFalse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mFullSize.setChecked(false);
            }
        });
        mFullSizeTrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mFullSize.setChecked(true);
            }
        });

        // Applies the initial enabled state, label colors and chat description. This must come
        // after the color lists exist, because doOnFullSizeClick uses them.
        doOnSendToChatClick();
        doOnFullSizeClick();

        invalidateOptionsMenu();
        // setCheckboxes sets the mode itself when there is ray media, so this value matters only
        // until the first fetch finishes; without ray media the mode stays off.
        mRadioButtonMode = mHasRayMediaToPublish;

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit();

        // Until the list has loaded, the restored selection was never applied, so the saved rays
        // and spotlight flag are left unchanged instead of being overwritten with empty defaults.
        if (mRayListReady) {
            ArrayList<String> ray_ids = new ArrayList<>();
            for (RayListItem item : mAdapter.getSelected())
                ray_ids.add(item.id);
            editor.putString(KEY_EXISTING_RAY_IDS, TextUtils.join(",", ray_ids));
            editor.putBoolean(KEY_NEW_SPOTLIGHT, mNewSpotlight.isChecked());
        }
        // For the same reason, when ray media exists but the list never loaded, the previously
        // loaded chat flag is saved again; otherwise the live checkbox state is saved.
        editor.putBoolean(KEY_SEND_TO_CHAT, !mRayListReady && mHasRayMediaToPublish ? mStateSendToChat : mSendToChat.isChecked());
        editor.apply();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With ray media, the first fetch ends in setCheckboxes; without it there is nothing to
        // fetch, so the checkboxes are restored at once.
        if (mHasRayMediaToPublish)
            refresh();
        else
            setCheckboxes();
    }

    private void refresh() {
        if (!mHasRayMediaToPublish)
            return;
        // An empty query always fetches, and so does one at least Search.minSearchLength long; for
        // example, with a minimum of 3, "ab" does nothing and the old results stay.
        final int length = mSearchEdit.getText().toString().trim().length();
        if (length == 0 || length >= Settings.getInt("Search.minSearchLength"))
            mFetcher.refresh();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9102:
                if (resultCode == Activity.RESULT_OK) {
                    // With RESULT_OK, the result is expected to carry both the ACTION and RAY
                    // extras.
                    RayActivity.RayAction action = (RayActivity.RayAction) data.getSerializableExtra("ACTION");
                    String ray_id = ((Ray)data.getSerializableExtra("RAY")).id;
                    switch (action) {
                        case REFRESH:
                            // Only the first row with a matching id is refreshed in place and
                            // rebound by position.
                            for (int i = 0; i < mList.size(); i++) {
                                RayListItem item = mList.get(i);
                                if (TextUtils.equals(item.id, ray_id)) {
                                    item.refresh();
                                    mAdapter.notifyItemChanged(i);
                                    break;
                                }
                            }
                            break;
                        case DELETE:
                            removeItem(ray_id);
                            break;
                        case ERROR:
                            String error;
                            // When the ray was not found it is also dropped from the list; other
                            // errors only show the message from the result.
                            if (data.getBooleanExtra("NOT_FOUND", false)) {
                                removeItem(ray_id);
                                error = App.getAppContext().getString(R.string.error_ray_not_found);
                            } else
                                error = data.getStringExtra("ERROR");
                            Utils.showSnackbar(mRays, error);
                            break;
                    }
                }
                break;
        }
    }

    private void refreshListEmpty() {
        // The empty-state view is driven only by the loaded list size, so it updates after each
        // successful fetch and each removal.
        Utils.animateView(mListEmpty, mList.size() == 0);
    }

    private void removeItem(final String ray_id) {
        // Removes the first matching row, rebinds the whole list and updates the empty-state view.
        for (int i = 0; i < mList.size(); i++) {
            if (TextUtils.equals(mList.get(i).id, ray_id)) {
                mList.remove(i);
                mAdapter.notifyDataSetChanged();
                refreshListEmpty();
                break;
            }
        }
    }

    /**
     * Builds a comma-separated list with one string per set bit, in the order 1, 2, 4, 8, 0x10.
     * For example, flags 6 gives the bit 2 text, then ", ", then the bit 4 text, which includes
     * the Core.maxItemAgeToPublish setting.
     */
    private String getDetailsByFlags(final int flags) {
        String details = "";

        if ((flags & 1) != 0) {
            if (!TextUtils.isEmpty(""))
                details += ", ";
            details += App.getAppContext().getString(R.string.text_share_unknown_media);
        }

        if ((flags & 2) != 0) {
            if (!TextUtils.isEmpty(details))
                details += ", ";
            details += App.getAppContext().getString(R.string.text_share_not_supported_media);
        }

        if ((flags & 4) != 0) {
            if (!TextUtils.isEmpty(details))
                details += ", ";
            details += App.getAppContext().getString(R.string.text_share_old_media, Settings.getInt("Core.maxItemAgeToPublish"));
        }

        if ((flags & 8) != 0) {
            if (!TextUtils.isEmpty(details))
                details += ", ";
            details += App.getAppContext().getString(R.string.text_share_long_video, Utils.secondsToString(Settings.getInt("Media.videoDuration")));
        }

        if ((flags & 0x10) != 0) {
            if (!TextUtils.isEmpty(details))
                details += ", ";
            details += App.getAppContext().getString(R.string.text_share_big_file, Settings.getInt("Media.maxFileSize"));
        }

        return details;
    }

    /**
     * Full-size controls are usable only while send-to-chat is checked; the switch keeps its value
     * while disabled.
     */
    private void doOnSendToChatClick() {
        final boolean isChecked = mSendToChat.isChecked();
        mFullSize.setEnabled(isChecked);
        mFullSizeFalse.setEnabled(isChecked);
        mFullSizeTrue.setEnabled(isChecked);
    }

    private void doOnFullSizeClick() {
        final boolean isChecked = mFullSize.isChecked();
        mFullSizeFalse.setTextColor(isChecked ? mColorUnchecked : mColorChecked);
        mFullSizeTrue.setTextColor(isChecked ? mColorChecked : mColorUnchecked);

        // Type 0 items count when getPublishMediaType at the chosen size reports no flags, and
        // otherwise add their flags to mFlagsChat; type 1 items always count, and other types
        // never do.
        mChatMediaListSize = 0;
        final Bundle args = getArguments();
        mFlagsChat = args != null ? args.getInt(ARG_FLAGS_CHAT) : 0;
        for (ShareItem item : mChatMediaList)
            if (item.type == 0) {
                final PublishMediaType type = item.gallery_item.getPublishMediaType(isChecked);
                if (type.flags == 0)
                    mChatMediaListSize++;
                else
                    mFlagsChat |= type.flags;
            } else if (item.type == 1)
                mChatMediaListSize++;

        // For example, 5 shared items with 3 sendable shows the send description with 3 and 5; 5
        // of 5 leaves it empty, and the view is hidden.
        final boolean haveMoreThanPossibleToAttach = mShareList.size() > mChatMediaListSize;
        String description;
        if (mChatMediaListSize > 0) {
            description = haveMoreThanPossibleToAttach ? App.getAppContext().getString(R.string.text_items_to_send_description, mChatMediaListSize, mShareList.size()) : "";
        } else
            description = App.getAppContext().getString(R.string.text_no_suitable_items_to_send);
        if (haveMoreThanPossibleToAttach && mFlagsChat != 0)
            description += ". " + App.getAppContext().getString(R.string.text_share_issues, getDetailsByFlags(mFlagsChat));
        mSendDescription.setText(description);

        mSendDescription.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
    }

    private void clearSelected() {
        // Changes the adapter's selection list in place and rebinds every row, so all checkmarks
        // update.
        mAdapter.getSelected().clear();
        mAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    /**
     * setChecked does not trigger the click listener, so callOnClick runs the same logic as a user
     * tap, including radio-mode clearing and enabling the full-size controls.
     */
    private void clickCheckbox(final CustomCheckBox checkBox, final boolean value) {
        checkBox.setChecked(value);
        checkBox.callOnClick();
    }

    private void clickListItem(RayListItem item) {
        // The item always comes from mList, so indexOf finds it; the list scrolls only when the
        // row is not fully visible.
        mAdapter.getSelected().add(item);
        mAdapter.notifyDataSetChanged();
        int index = mList.indexOf(item);
        if (index < mLayoutManager.findFirstCompletelyVisibleItemPosition() || index > mLayoutManager.findLastCompletelyVisibleItemPosition())
            mRays.smoothScrollToPosition(index);
        invalidateOptionsMenu();
    }

    private void setCheckboxes() {
        // Runs at most once per fragment instance, so later pages, searches and refreshes never
        // reapply the saved choice.
        if (mCheckboxesInitialized)
            return;

        mCheckboxesInitialized = true;

        // Without ray media, only the chat box can be restored.
        if (!mHasRayMediaToPublish) {
            if (mStateSendToChat)
                clickCheckbox(mSendToChat, true);
            return;
        }

        // The mode is off while restoring, so the checkbox listeners that clickCheckbox fires do
        // not clear each other.
        mRadioButtonMode = false;

        if (mList.size() != 0) {
            RayListItem item = null;
            if (TextUtils.isEmpty(mStateExistingRayIds)) {
                // No saved rays: try to choose the newly created spotlight
                if (mStateNewSpotlight && !TextUtils.isEmpty(mStateNewSpotlightId))
                    for (RayListItem _item : mList)
                        if (TextUtils.equals(_item.id, mStateNewSpotlightId))
                            item = _item;
            } else {
                ArrayList<String> ids = new ArrayList<>(Arrays.asList(TextUtils.split(mStateExistingRayIds, ",")));
                if (mStateNewSpotlight) {
                    // Choose a saved ray by privacy, then by creation time
                    for (RayListItem _item : mList)
                        if (ids.contains(_item.id)) {
                            // A candidate replaces the current pick when comparePrivacy(current,
                            // candidate) is positive, or when it is zero and the candidate was
                            // created earlier; on a full tie the first in list order stays.
                            if (item == null ||
                                    Ray.comparePrivacy(item.privacy, _item.privacy) > 0 ||
                                    Ray.comparePrivacy(item.privacy, _item.privacy) == 0 && item.created_at > _item.created_at)
                                item = _item;
                        }
                } else {
                    // Choose the most recently reflected saved ray
                    for (RayListItem _item : mList)
                        if (ids.contains(_item.id))
                            if (item == null || item.reflected_at < _item.reflected_at)
                                item = _item;
                }
            }
            // If no saved ray is in the loaded page, chat is restored when it was saved; otherwise
            // a new spotlight is checked as the default.
            if (item == null) {
                if (mStateSendToChat)
                    clickCheckbox(mSendToChat, true);
                else
                    clickCheckbox(mNewSpotlight, true);
            } else
                clickListItem(item);
        } else {
            if (mStateSendToChat)
                clickCheckbox(mSendToChat, true);
            else
                clickCheckbox(mNewSpotlight, true);
        }

        // From here on, the user's first check of a box or list item replaces this restored
        // choice.
        mRadioButtonMode = true;
    }

    private void invalidateOptionsMenu() {
        // The Activity is null while detached; the options menu is rebuilt after every selection
        // change.
        Activity activity = getActivity();
        if (activity != null)
            activity.invalidateOptionsMenu();
    }

    /**
     * Static, so it can be called without a fragment instance; it writes to the same preference
     * key that onCreateView reads.
     */
    static public void saveNewSpotlightId(String newSpotlightId) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit();
        editor.putString(KEY_NEW_SPOTLIGHT_ID, newSpotlightId);
        editor.apply();
    }

    public ArrayList<RayListItem> getSelected() {
        return mAdapter.getSelected();
    }

    public boolean getNewSpotlight() {
        // A checked box counts only while its row is visible, which means only when there is ray
        // media to publish.
        return mNewSpotlight.isChecked() && mNewSpotlightLayout.getVisibility() == View.VISIBLE;
    }

    public boolean getSendToChat() {
        return mSendToChat.isChecked();
    }

    public boolean getFullSize() {
        // Counts only while the full-size row is visible, which requires at least one qualifying
        // chat item.
        return mFullSize.isChecked() && mFullSizeLayout.getVisibility() == View.VISIBLE;
    }

    public boolean canSubmit() {
        // && binds tighter than ||: submission needs either ray media with a selected ray or a new
        // spotlight, or at least one sendable chat item with send-to-chat checked. For example,
        // with no ray media, 2 sendable items and chat checked, the result is true.
        return mHasRayMediaToPublish && (mAdapter.getSelected().size() > 0 || getNewSpotlight()) || mChatMediaListSize > 0 && getSendToChat();
    }
}
