/*
 * Shows a search field over a NewsFragment and keeps the fragment's results in step with the
 * field. Each text change swaps the clear and voice buttons so one of them is visible. It then
 * restarts a delayed refresh on a Handler, so the fragment is queried only once typing pauses. The
 * clear button and a voice recognition result both change the field through setText, so they take
 * the same text-watcher path to a refresh. The voice request code ties startActivityForResult to
 * onActivityResult.
 */
package com.melmero.reflective;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity {
    /**
     * Request code for the speech recognizer; onActivityResult acts only on results that carry it.
     */
    private static final int REQ_VOICE_SEARCH = 9001;

    private EditText mSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout setup
        setContentView(R.layout.activity_search);

        // Setup the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Utils.setupToolbar(this);

        // Setup the search bar
        mSearch = findViewById(R.id.search);

        final ImageButton btnClear = findViewById(R.id.clear_button);
        final ImageButton btnVoice = findViewById(R.id.voice_button);

        // Created on the UI thread, so delayed refreshes run there and may touch the fragment and
        // views; it is shared by every text change so the pending refresh can be cancelled.
        final Handler handler = new Handler();

        // Setup the fragment
        if (savedInstanceState == null) {
            // This runs only on a fresh start: after recreation the FragmentManager restores the
            // existing fragment, and adding another would put a second one in the container.
            FragmentManager fm = getSupportFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.news_fragment_container, NewsFragment.newInstance(1));
            ft.commit();
        }

        // Controls the text changes in the search field and sets the controls visibility accordingly
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Empty text shows voice and hides clear, and any text does the reverse, so one of
                // the two is visible after each change.
                btnClear.setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);
                btnVoice.setVisibility(s.toString().isEmpty() ? View.VISIBLE : View.GONE);

                // Dropping the pending refresh before posting a new one means that typing three
                // letters quickly schedules three refreshes but only the last runs. With the
                // default setting it runs 500 ms after the final key.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Refresh the fragment
                        NewsFragment fr = ((NewsFragment)getSupportFragmentManager().findFragmentById(R.id.news_fragment_container));
                        // The fragment is looked up when the refresh runs rather than captured,
                        // and may be absent. The query is the field's current text, trimmed, not
                        // the CharSequence seen when the refresh was scheduled.
                        if (fr != null)
                            fr.refresh(mSearch.getText().toString().trim());
                    }
                }, Settings.getInt("UI.refreshOnTextChangedInterval"));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Clear button click listener
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the text watcher, which brings back the voice button and refreshes
                // with an empty query.
                mSearch.setText("");
            }
        });

        // Voice button click listener
        btnVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

                // No installed activity handles speech recognition, so a toast is shown instead of
                // starting the intent.
                if (intent.resolveActivity(getPackageManager()) == null)
                    Utils.showToast(getString(R.string.error_no_voice_search));
                else
                    startActivityForResult(intent, REQ_VOICE_SEARCH);
            }
        });

        mSearch.requestFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled recognition, other request codes or a missing result intent leave the field
        // untouched.
        if (requestCode == REQ_VOICE_SEARCH && resultCode == RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // Populate the search with the first result
            if (results != null && results.size() != 0) {
                // Only the first candidate is used; setting it triggers the text watcher and so a
                // refresh.
                mSearch.setText(results.get(0));
            }
        }
    }
}
