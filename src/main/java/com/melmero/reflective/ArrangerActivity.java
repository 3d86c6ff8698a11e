/*
 * Shows one ray's reflections as a draggable one-column grid, lets the user reorder them and sends
 * the final order to the server. onCreate loads the items through the REST client into mList,
 * which the activity and ArrangerAdapter share, so every mutation here must be followed by a
 * notify call on the adapter. A selection mode, owned by the adapter, lets the user delete several
 * items at once. Removing items sets mDoRefresh, so leaving with back reports the change to the
 * caller. A successful submit also returns RESULT_OK and finishes.
 */
package com.melmero.reflective;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ArrangerActivity extends AppCompatActivity {
    /**
     * Request code for opening a single reflection; onActivityResult uses it to learn whether that
     * reflection was deleted.
     */
    public static final int REQ_SHOW_REFLECTION = 9001;
    private Ray mRay;

    /**
     * Spinner entries keyed 0 (descending) and 1 (ascending); their labels start empty and are
     * filled with the item count once loading succeeds.
     */
    private ArrayList<KeyValuePair> mAscendingList = new ArrayList<>();
    private ArrayAdapter<KeyValuePair> mAscendingAdapter;

    private View mForm;
    private RecyclerView mGallery;
    private GridLayoutManager mLayoutManager;
    private ArrangerAdapter mAdapter;
    private ArrayList<NewsItem> mList;
    private TextView mListEmpty;
    private Spinner mAscending;
    private View mProgress;
    private ImageButton mBtnSortByTime;

    /**
     * True when the clock button asks for oldest-first display; it is combined with mRay.ascending
     * when sorting.
     */
    private boolean mSortByTimeAscending;
    /**
     * Set only by removeItem when an item actually leaves mList; onBackPressed then returns
     * IS_EMPTY to the caller.
     */
    private boolean mDoRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arranger);
        Utils.setupToolbar(this);
        mForm = findViewById(R.id.form);
        mAscending = findViewById(R.id.ascending);
        mBtnSortByTime = findViewById(R.id.sort_by_time);
        mGallery = findViewById(R.id.gallery);
        mListEmpty = findViewById(R.id.list_empty);
        mProgress = findViewById(R.id.progress);

        // The starting intent must carry a serialized Ray under "RAY", because mRay.ascending is
        // read right below without a null check.
        mRay = (Ray)getIntent().getSerializableExtra("RAY");

        // Placeholder entries are needed now so the spinner can be bound and preselected before
        // the counts are known.
        mAscendingList.add(new KeyValuePair<>(0, ""));
        mAscendingList.add(new KeyValuePair<>(1, ""));
        mAscendingAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, mAscendingList);
        mAscendingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAscending.setAdapter(mAscendingAdapter);
        // Preselects entry 1 when the ray is ascending and entry 0 otherwise.
        Utils.setKeyValueSpinner(mAscending, mRay.ascending ? 1 : 0);
        mAscending.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Key 1 means ascending; the key is read from the selected entry rather than from
                // position.
                boolean ascending = ((int)((KeyValuePair)mAscending.getSelectedItem()).getKey() == 1 ? true : false);
                // The listener can fire for the initial selection; this check avoids a needless
                // adapter refresh when nothing changed.
                if (mRay.ascending != ascending) {
                    mRay.ascending = ascending;
                    mAdapter.setAscending(ascending);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A span count of 1 gives a single-column list.
        mLayoutManager = new GridLayoutManager(this, 1);
        mGallery.setLayoutManager(mLayoutManager);
        Utils.setHasFixedSize(mGallery);

        mList = new ArrayList<>();
        // mList is passed by reference, so later addAll and remove calls here change what the
        // adapter shows.
        mAdapter = new ArrangerAdapter(mList, mRay.ascending, new ArrangerAdapter.OnItemClickListener() {
            @Override
            public void onClick(NewsItem item) {
                Intent intent = new Intent(getBaseContext(), ReflectionActivity.class);
                intent.putExtra("RAY_ID", item.ray.id);
                intent.putExtra("REFLECTION_ID", item.reflection.id);
                startActivityForResult(intent, REQ_SHOW_REFLECTION);
            }

            @Override
            public void onCheckClick(NewsItem item) {
                // Refreshes the title count and the menu, which hides Delete while nothing is
                // checked.
                updateToolbar();
            }
        });
        // Stable ids come from ArrangerAdapter.getItemId, which maps positions through the same
        // ascending reversal as binding.
        mAdapter.setHasStableIds(true);
        mGallery.setAdapter(mAdapter);

        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Dragging is allowed in all four directions and swiping is disabled, because the
                // swipe flags are 0.
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0);
            }
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // These are adapter positions; moveItem converts them to list indices itself, so
                // they are passed on unchanged.
                mAdapter.moveItem(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
                return true;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        }).attachToRecyclerView(mGallery);

        mBtnSortByTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is toggled before sorting because the comparator reads the new value.
                setSortByTimeAscending(!mSortByTimeAscending);
                Collections.sort(mList, new Comparator<NewsItem>() {
                    @Override
                    public int compare(NewsItem lhs, NewsItem rhs) {
                        int res;
                        // The XOR compensates for the adapter reversing the list in ascending
                        // mode, so the screen always follows the button. With mRay.ascending false
                        // and the button ascending, XOR is true and the list sorts oldest-first,
                        // which is shown as is. With both true, XOR is false and the list sorts
                        // newest-first, and the reversed display again shows oldest-first.
                        if (mSortByTimeAscending ^ mRay.ascending) {
                            res = lhs.reflection.taken_at - rhs.reflection.taken_at;
                        } else {
                            res = rhs.reflection.taken_at - lhs.reflection.taken_at;
                        }
                        return res;
                    }
                });
                // Sorting reorders the shared list in place, so the whole adapter must be
                // refreshed.
                mAdapter.notifyDataSetChanged();
            }
        });

        // Starts in the descending state, which also sets the clockwise icon.
        setSortByTimeAscending(false);

        // The form stays hidden behind the progress view until the load callback runs.
        Utils.showProgress(true, mProgress, mForm, null);
        App.getREST().rayReflections(this, mRay, new RESTClient.OnRayNewsListener() {
            @Override
            public void onFinish(RESTObject result, NewsItem[] items) {
                Utils.showProgress(false, mProgress, mForm, null);
                switch (result.getResult()) {
                    case SUCCESS:
                        // Both labels get the same count, for example 12 items gives each format
                        // string the argument 12.
                        mAscendingList.set(0, new KeyValuePair<>(0, getString(R.string.text_ascending_value_0, items.length)));
                        mAscendingList.set(1, new KeyValuePair<>(1, getString(R.string.text_ascending_value_1, items.length)));
                        mAscendingAdapter.notifyDataSetChanged();

                        // Items are appended in server order; they are not sorted here.
                        mList.addAll(Arrays.asList(items));
                        mAdapter.notifyDataSetChanged();
                        refreshListEmpty();
                        invalidateOptionsMenu();
                        break;
                    case ERROR:
                        // Even on failure the adapter is refreshed and the error goes to a
                        // snackbar; mList stays empty.
                        mAdapter.notifyDataSetChanged();
                        Utils.showSnackbar(mGallery, result.getError());
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_SHOW_REFLECTION:
                // Only a result that reports a deletion matters; a cancelled result or plain back
                // navigation leaves the list untouched.
                if (resultCode != RESULT_OK ||
                        data == null ||
                        !data.hasExtra("REFLECTION_DELETED")) {
                    return;
                }
                // The deleted item is dropped from both the selection and mList, then the list,
                // title, empty view and menu are refreshed in turn.
                removeItem(data.getStringExtra("REFLECTION_ID"));
                mAdapter.notifyDataSetChanged();
                updateToolbar();
                refreshListEmpty();
                invalidateOptionsMenu();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu can be created before onCreate assigns mAdapter, hence the null check;
        // selection mode swaps in the delete menu.
        boolean selectionMode = (mAdapter != null && mAdapter.getSelectionMode() ? true : false);
        getMenuInflater().inflate(selectionMode ? R.menu.delete : R.menu.arranger, menu);
        if (selectionMode) {
            // Delete is shown only while at least one item is checked.
            menu.findItem(R.id.action_delete).setVisible(mAdapter.getSelected().size() > 0);
        } else {
            boolean empty = mList.size() == 0;
            // With no items there is nothing to select or submit, so both actions are hidden.
            menu.findItem(R.id.action_selection).setVisible(!empty);
            menu.findItem(R.id.action_submit).setVisible(!empty);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_selection:
                // Ignored while a load or submit shows the progress view.
                if (mProgress.getVisibility() == View.VISIBLE) {
                    return true;
                }
                mAdapter.setSelectionMode(true);
                updateToolbar();
                return true;
            case R.id.action_submit:
                if (mProgress.getVisibility() == View.VISIBLE) {
                    return true;
                }
                // Ids are collected from the last list item to the first, so the server receives
                // the reverse of mList's order; with a list A,B,C the joined string is "C,B,A".
                ArrayList<String> ids = new ArrayList<>();
                for (int i = mList.size() - 1; i >= 0; i--) {
                    ids.add(mList.get(i).reflection.id);
                }

                Utils.showProgress(true, mProgress, mForm, null);
                // The ids are sent as one comma-separated string.
                App.getREST().rayArrange(this, mRay, TextUtils.join(",", ids), new RESTClient.OnResultListener() {
                    @Override
                    public void onFinish(RESTObject result) {
                        Utils.showProgress(false, mProgress, mForm, null);
                        switch (result.getResult()) {
                            case SUCCESS:
                                // Success returns RESULT_OK with no extras and closes the screen;
                                // on error the user stays and can retry.
                                setResult(RESULT_OK);
                                finish();
                                break;
                            case ERROR:
                                Utils.showSnackbar(mProgress, result.getError());
                                break;
                        }
                    }
                });
                return true;
            case R.id.action_delete:
                // This is the adapter's live selection list; removeItem below edits it during
                // deletion.
                final ArrayList<NewsItem> selected = mAdapter.getSelected();
                if (selected.size() == 0) {
                    return true;
                }
                // The message uses a plural string, for example 3 selected items picks the plural
                // form with the count 3.
                Utils.confirm(ArrangerActivity.this, null, getString(R.string.dialog_message_arranger_delete_confirmation, getResources().getQuantityString(R.plurals.number_of_reflections, selected.size(), selected.size())), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ArrayList<String> ids = new ArrayList<>();
                        for (NewsItem item : selected) {
                            ids.add(item.reflection.id);
                        }

                        // Progress is toggled directly here, and the form is disabled instead of
                        // hidden, so the list stays visible while deleting.
                        mProgress.setVisibility(View.VISIBLE);
                        mForm.setEnabled(false);
                        Reflection.deleteMultiple(ArrangerActivity.this, ids, new RESTClient.OnResultListener() {
                            @Override
                            public void onFinish(RESTObject result) {
                                mProgress.setVisibility(View.GONE);
                                mForm.setEnabled(true);
                                switch (result.getResult()) {
                                    case SUCCESS:
                                        mAdapter.setSelectionMode(false);
                                        // Selection mode was already turned off, which cleared the
                                        // adapter's selection, so removeItem only has to remove
                                        // each id from mList.
                                        for (String id : ids) {
                                            removeItem(id);
                                        }
                                        mAdapter.notifyDataSetChanged();
                                        updateToolbar();
                                        refreshListEmpty();
                                        invalidateOptionsMenu();
                                        break;
                                    case ERROR:
                                        Utils.showSnackbar(mProgress, result.getError());
                                        break;
                                }
                            }
                        });
                    }
                });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode and only closes the screen when selection mode is off.
        if (mAdapter != null && mAdapter.getSelectionMode()) {
            mAdapter.setSelectionMode(false);
            updateToolbar();
        } else {
            // The result is set only after a removal; otherwise the default result, not OK, is
            // returned.
            if (mDoRefresh) {
                Intent data = new Intent();
                data.putExtra("IS_EMPTY", mList.size() == 0);
                setResult(RESULT_OK, data);
            }
            super.onBackPressed();
        }
    }

    /**
     * Keeps the flag and the icon in step: counter-clockwise for ascending, clockwise for
     * descending.
     */
    private void setSortByTimeAscending(boolean ascending) {
        mSortByTimeAscending = ascending;
        mBtnSortByTime.setImageResource(ascending ? R.drawable.ic_clock_ccw : R.drawable.ic_clock_cw);
    }

    /**
     * The title shows the selected count in selection mode; the menu is always rebuilt, because
     * its items depend on the same state.
     */
    private void updateToolbar() {
        if (mAdapter.getSelectionMode()) {
            setTitle(getString(R.string.text_selected_number, mAdapter.getSelected().size()));
        } else {
            setTitle(getString(R.string.title_activity_arranger));
        }
        invalidateOptionsMenu();
    }

    /**
     * Only the first match is removed from the selection and from mList.
     */
    private void removeItem(String id) {
        ArrayList<NewsItem> selected = mAdapter.getSelected();
        for (int i = 0; i < selected.size(); i++) {
            if (TextUtils.equals(selected.get(i).reflection.id, id)) {
                selected.remove(i);
                break;
            }
        }

        // mDoRefresh is set only when the id was really in mList, so an unknown id changes
        // nothing.
        for (int i = 0; i < mList.size(); i++) {
            if (TextUtils.equals(mList.get(i).reflection.id, id)) {
                mList.remove(i);
                mDoRefresh = true;
                break;
            }
        }
    }

    /**
     * The form is hidden and the empty view shown when mList has no items.
     */
    private void refreshListEmpty() {
        boolean empty = mList.size() == 0;
        mForm.setVisibility(empty ? View.GONE : View.VISIBLE);
        Utils.animateView(mListEmpty, empty);
        // Selection mode cannot continue with nothing left to select, so it is switched off and
        // the title reset.
        if (empty && mAdapter.getSelectionMode()) {
            mAdapter.setSelectionMode(false);
            updateToolbar();
        }
    }
}
