/*
 * Lists messenger privacy options, each a MessengerPrivacyItem with a type and a value, shown
 * through MessengerPrivacyAdapter. Tapping a row remembers its type in mType and, for type 0,
 * starts MessengerPrivacyActivity for a result. A returned ARG_PRIVACY_VALUE is written into the
 * first row whose type equals the remembered one, and the list is redrawn.
 */
package com.melmero.reflective;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

//
// Messenger Privacy Activity
//
public class MessengerPrivacyActivity extends AppCompatActivity {
    // Argument string constants
    public static final String ARG_PRIVACY_VALUE = "PRIVACY_VALUE";

    /**
     * Holds one entry per option type; the adapter displays this same list.
     */
    private ArrayList<MessengerPrivacyItem> mList;
    private MessengerPrivacyAdapter mAdapter;
    private ListView mListView;

    /**
     * Identifies results coming back from the detail screen in onActivityResult.
     */
    private static final int REQ_PRIVACY_SETTING = 9001;
    /**
     * Type of the last tapped row; it links a returned value to the row that started the request.
     */
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger_privacy);

        // Setup the toolbar
        Utils.setupToolbar(this);

        // Get references to child views
        mListView = findViewById(R.id.list);

        mList = new ArrayList<>();
        if (getCallingActivity() != null) {
            // Started for a result: the values of option 0, the tapped one goes back
            for (int value = MessengerPrivacyItem.DISAPPEARING_MESSAGES_OFF; value <= MessengerPrivacyItem.DISAPPEARING_MESSAGES_90_DAYS; value++) {
                MessengerPrivacyItem item = new MessengerPrivacyItem(0);
                item.value = value;
                mList.add(item);
            }
        } else {
            // The list starts with a single option of type 0.
            mList.add(new MessengerPrivacyItem(0));
        }
        mAdapter = new MessengerPrivacyAdapter(this, mList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int index, long id) {
                if (getCallingActivity() != null) {
                    setResult(RESULT_OK, new Intent().putExtra(ARG_PRIVACY_VALUE, mList.get(index).value));
                    finish();
                    return;
                }

                // Stored before launching, because the result arrives later with only the value
                // and no type.
                mType = mList.get(index).type;

                // Call activity for more detailed messenger privacy settings.
                if (mType == 0) {
                    // Only type 0 opens a detail screen; taps on other types only update mType.
                    Intent intent = new Intent(getBaseContext(), MessengerPrivacyActivity.class);
                    startActivityForResult(intent, REQ_PRIVACY_SETTING);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_PRIVACY_SETTING) {
            // Returned from editing value, update it in the list
            if (resultCode == Activity.RESULT_OK) {
                // A result without the extra is stored as 0.
                int sync = data.getIntExtra(ARG_PRIVACY_VALUE, 0);

                // Update this value
                for (int i = 0; i < mList.size(); i++) {
                    // The first row with the remembered type receives the value; if no row
                    // matches, the value is dropped.
                    if (mList.get(i).type == mType) {
                        mList.get(i).value = sync;
                        mList.get(i).save();

                        // Refresh the list
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The toolbar's home button behaves exactly like the system Back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
