/*
 * Hosts the app's preference screens in one activity: onCreate picks a starting fragment from the
 * launching intent, and header preferences open sub-screens through onPreferenceStartFragment,
 * which pushes them on the back stack and copies the header's title. initSummary walks every leaf
 * preference, attaches the shared static change listener and fills its summary from stored values.
 * That listener keeps summaries current and starts DownloadService or SyncService when multimedia
 * keys change. BasePreferenceFragment removes icon padding and drives the system ringtone picker.
 * On Android O and later the notification screen ties checkboxes to notification channels.
 */
package com.melmero.reflective;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.transition.Slide;

import java.util.Set;

public class SettingsActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    /**
     * Request code for the ringtone picker; onActivityResult uses it to tell the picker's result
     * apart from any other result delivered to the fragment.
     */
    private static final int REQ_SELECT_NOTIFICATION_SOUND = 9001;

    /**
     * Shared by every leaf that initSummary visits, and also called by hand from the ringtone
     * result and the channel checkboxes, so UI and manual changes take the same path. Returning
     * true lets the new value be saved. Keys are matched by prefix, so any key starting with
     * multimedia_download or multimedia_upload triggers its service.
     */
    private static Preference.OnPreferenceChangeListener sOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Runs before the value is stored, so the summary is built from the incoming value
            // rather than from what shared preferences still hold.
            setSummary(preference, value);

            if (preference.getKey().startsWith("multimedia_download")) {
                if (value != null) {
                    // parseInt throws NumberFormatException on a non-numeric value; any number
                    // other than 2 starts DownloadService, while 2 starts nothing.
                    int network = Integer.parseInt(value.toString());
                    if (network != 2) {
                        DownloadService.start();
                    }
                }
            } else if (preference.getKey().startsWith("multimedia_upload")) {
                // Any change to an upload key starts SyncService, whatever the new value is.
                SyncService.start();
            }

            return true;
        }
    };

    /**
     * Turns a raw value into the visible summary: a list shows the entry label for its value, a
     * multi-select list shows its chosen labels joined by commas, and the ringtone key shows the
     * sound's title. Other types, such as checkboxes, are left untouched. A null value returns
     * early and keeps whatever summary was already shown.
     */
    private static void setSummary(Preference preference, Object value) {
        if (value == null) {
            return;
        }

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;

            // findIndexOfValue returns -1 when the value is not among the entry values; the
            // summary is then cleared instead of indexing out of range.
            int index = listPreference.findIndexOfValue(value.toString());

            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

        } else if (preference instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) preference;

            StringBuilder stringBuilder = new StringBuilder();

            // A multi-select list delivers a set of strings, both through the change listener and
            // through getStringSet in initSummary.
            Set<String> keySet = (Set<String>) value;
            for (String key : keySet) {
                int index = multiSelectListPreference.findIndexOfValue(key);

                // Values without a matching entry are skipped; e.g. values {a, x, b} with entries
                // only for a and b give the two labels joined by a single comma, since the
                // separator is added only before a second kept label.
                if (index >= 0) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(", ");
                    }

                    stringBuilder.append(multiSelectListPreference.getEntries()[index]);
                }
            }

            // An empty set, or one where nothing matches, gives an empty summary rather than null.
            preference.setSummary(stringBuilder.toString());
        } else if (TextUtils.equals(preference.getKey(), "notifications_ringtone")) {
            String stringValue = value.toString();

            // An empty string is how onActivityResult stores a silent choice, so it shows the
            // silent label instead of being parsed as a URI.
            if (TextUtils.isEmpty(stringValue)) {
                preference.setSummary(R.string.pref_ringtone_silent);
            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));

                // getRingtone returns null when the URI cannot be resolved, which leaves the
                // summary blank.
                if (ringtone == null) {
                    preference.setSummary(null);
                } else {
                    preference.setSummary(ringtone.getTitle(preference.getContext()));
                }
            }
        }
    }

    /**
     * Depth-first walk: groups such as categories are only descended into, while each leaf gets
     * the shared listener and a summary from stored values. Only multi-select lists, lists and the
     * ringtone key get a summary here; with nothing stored, the null value makes setSummary keep
     * the summary from the XML.
     */
    private static void initSummary(PreferenceManager preferenceManager, Preference preference) {
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
            for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
                initSummary(preferenceManager, preferenceGroup.getPreference(i));
            }
        } else {
            // Replaces any listener already set; updateNotificationPreference later sets its own
            // listener on the channel checkboxes, which is why that one forwards to this listener
            // itself.
            preference.setOnPreferenceChangeListener(sOnPreferenceChangeListener);

            if (preference instanceof MultiSelectListPreference) {
                // Multi-select values are stored as a string set and must be read with
                // getStringSet; getString on such a key would throw ClassCastException.
                setSummary(preference, preferenceManager.getSharedPreferences().getStringSet(preference.getKey(), null));
            } else if (preference instanceof ListPreference || TextUtils.equals(preference.getKey(), "notifications_ringtone")) {
                setSummary(preference, preferenceManager.getSharedPreferences().getString(preference.getKey(), null));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Utils.setupToolbar(this);

        BasePreferenceFragment basePreferenceFragment;
        Intent intent = getIntent();
        // A launch with ACTION_MAIN opens the notification screen directly; any other or missing
        // intent opens the header list.
        if (intent != null && Intent.ACTION_MAIN.equals(intent.getAction())) {
            setTitle(R.string.pref_header_notifications);
            basePreferenceFragment = new NotificationPreferenceFragment();
        } else {
            setTitle(R.string.title_activity_settings);
            basePreferenceFragment = new SettingsPreferenceFragment();
        }

        // The starting screen is not added to the back stack, so it is the root that popping the
        // last entry returns to.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, basePreferenceFragment).commit();
        // Sub-screens set their own title when opened; once the back stack is empty again, the
        // settings title is restored.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    setTitle(R.string.title_activity_settings);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button goes through onBackPressed, which pops a sub-screen when
                // one is shown and otherwise finishes the activity.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Pops a sub-screen synchronously if one is on the back stack; default up handling runs
        // only when the stack is empty.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        }

        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat preferenceFragmentCompat, Preference preference) {
        // Called when a header with a fragment attribute is clicked. The named fragment class is
        // built through the fragment factory, gets the preference's extras as arguments and the
        // calling screen as target, and replaces the current screen on the back stack so back
        // returns to the headers. Returning true marks the click as handled.
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), preference.getFragment());
        fragment.setArguments(preference.getExtras());
        fragment.setTargetFragment(preferenceFragmentCompat, 0);
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, fragment).addToBackStack(null).commit();
        setTitle(preference.getTitle());

        return true;
    }

    /**
     * Base for every screen: strips icon padding from all preferences and answers clicks on the
     * ringtone key with the system picker, so any screen holding that key behaves the same.
     */
    public static abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
        /**
         * Recursive, so preferences inside categories and nested groups also lose the reserved
         * icon space, not only the top-level ones.
         */
        private void updateIconSpaceReserved(PreferenceGroup preferenceGroup) {
            for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
                Preference preference = preferenceGroup.getPreference(i);
                preference.setIconSpaceReserved(false);
                if (preference instanceof PreferenceGroup) {
                    updateIconSpaceReserved((PreferenceGroup) preference);
                }
            }
        }

        @Override
        public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
            // setPreferencesFromResource installs the inflated screen through this method, so
            // padding is adjusted right after inflation; a null screen is passed on untouched.
            super.setPreferenceScreen(preferenceScreen);

            if (preferenceScreen != null) {
                updateIconSpaceReserved(preferenceScreen);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            String prefKey = preference.getKey();

            // The ringtone key has no built-in editor, so a click opens the system picker for
            // notification sounds, offering both the default and a silent entry.
            if (TextUtils.equals(prefKey, "notifications_ringtone")) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
                // Preselects the stored sound: an empty string means silent and is passed as a
                // null URI, a stored URI is parsed, and a missing value falls back to the system
                // default notification sound.
                String existingValue = getPreferenceManager().getSharedPreferences().getString(prefKey, null);
                if (existingValue != null) {
                    if (existingValue.length() == 0) {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                    } else {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingValue));
                    }
                } else {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
                }

                // Started from the fragment so the result returns to this fragment's
                // onActivityResult.
                startActivityForResult(intent, REQ_SELECT_NOTIFICATION_SOUND);
                return true;
            }

            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only results for this request that carry data are handled. A null picked URI,
            // meaning silent, is stored as an empty string, which setSummary later shows as the
            // silent label.
            if (requestCode == REQ_SELECT_NOTIFICATION_SOUND && data != null) {
                Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                String ringtoneStr = ringtone != null ? ringtone.toString() : "";
                // The value is written directly because the ringtone preference does not store
                // itself; the shared listener is then called by hand so the summary updates as for
                // any other change.
                SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
                editor.putString("notifications_ringtone", ringtoneStr);
                editor.apply();
                sOnPreferenceChangeListener.onPreferenceChange(getPreferenceManager().findPreference("notifications_ringtone"), ringtoneStr);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Sub-screen opened from a header; it slides in from the end edge and attaches summaries and
     * the shared listener to every leaf.
     */
    public static class GeneralPreferenceFragment extends BasePreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setEnterTransition(new Slide(Gravity.END));
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The preference file must be named before inflating, so values and defaults are read
            // from the file PreferenceHelper names, the same one every screen uses.
            getPreferenceManager().setSharedPreferencesName(PreferenceHelper.getPreferenceName());
            setPreferencesFromResource(R.xml.pref_general, rootKey);

            initSummary(getPreferenceManager(), getPreferenceScreen());
        }
    }

    public static class NotificationPreferenceFragment extends BasePreferenceFragment {
        /**
         * Held in a field because SharedPreferences keeps registered listeners only weakly, so a
         * listener held nowhere else could be collected.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener mListener;

        @Override
        public void onDestroy() {
            if (mListener != null) {
                getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mListener);
                mListener = null;
            }

            super.onDestroy();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setEnterTransition(new Slide(Gravity.END));
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setSharedPreferencesName(PreferenceHelper.getPreferenceName());
            setPreferencesFromResource(R.xml.pref_notifications, rootKey);

            PreferenceScreen preferenceScreen = getPreferenceScreen();
            // initSummary runs first and sets the shared listener on every checkbox;
            // updateNotificationPreference below then replaces it on the channel checkboxes, so
            // this order matters.
            initSummary(getPreferenceManager(), preferenceScreen);

            PreferenceGroup preferenceGroup = (PreferenceGroup) preferenceScreen.findPreference("notifications_events");
            CheckBoxPreference checkBoxPreferenceActivity = (CheckBoxPreference) preferenceGroup.findPreference("notifications_activity");
            CheckBoxPreference checkBoxPreferenceRequestLocation = (CheckBoxPreference) preferenceGroup.findPreference("notifications_location_request");
            CheckBoxPreference checkBoxPreferenceSync = (CheckBoxPreference) preferenceGroup.findPreference("notifications_sync");
            CheckBoxPreference checkBoxPreferenceDownload = (CheckBoxPreference) preferenceGroup.findPreference("notifications_download");
            CheckBoxPreference checkBoxPreferenceIncomingCall = (CheckBoxPreference) preferenceGroup.findPreference("notifications_incoming_call");
            // Per-channel toggles exist only from Android O, where notification channels exist;
            // below it the five checkboxes are removed from the group. Each one is bound to a
            // numeric channel id and starts checked from that channel's current enabled state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                updateNotificationPreference(checkBoxPreferenceActivity, 5);
                updateNotificationPreference(checkBoxPreferenceRequestLocation, 8);
                updateNotificationPreference(checkBoxPreferenceSync, 6);
                updateNotificationPreference(checkBoxPreferenceDownload, 7);
                updateNotificationPreference(checkBoxPreferenceIncomingCall, 9);

                mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        // A change to any of these four keys makes Notification update channels 1
                        // and 2; any other key is ignored.
                        if (TextUtils.equals(key, "notifications_sound")
                                || TextUtils.equals(key, "notifications_ringtone")
                                || TextUtils.equals(key, "notifications_led")
                                || TextUtils.equals(key, "notifications_vibrate")) {
                            Notification.updateNotificationChannel(1);
                            Notification.updateNotificationChannel(2);
                        }
                    }
                };

                getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(mListener);
            } else {
                preferenceGroup.removePreference(checkBoxPreferenceActivity);
                preferenceGroup.removePreference(checkBoxPreferenceRequestLocation);
                preferenceGroup.removePreference(checkBoxPreferenceSync);
                preferenceGroup.removePreference(checkBoxPreferenceDownload);
                preferenceGroup.removePreference(checkBoxPreferenceIncomingCall);
            }
        }

        /**
         * The checkbox shows the channel's enabled state rather than a stored value; on change it
         * enables or disables the channel, then forwards to the shared listener it replaced.
         */
        private void updateNotificationPreference(CheckBoxPreference preference, final int notificationId) {
            preference.setChecked(Notification.getChannelEnabled(notificationId));
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Notification.enableNotificationChannel(notificationId, (Boolean) newValue);
                    sOnPreferenceChangeListener.onPreferenceChange(preference, newValue);
                    return true;
                }
            });
        }
    }

    /**
     * Privacy sub-screen, loaded like the others from the shared preference file.
     */
    public static class PrivacyPreferenceFragment extends BasePreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setEnterTransition(new Slide(Gravity.END));
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setSharedPreferencesName(PreferenceHelper.getPreferenceName());
            setPreferencesFromResource(R.xml.pref_privacy, rootKey);

            initSummary(getPreferenceManager(), getPreferenceScreen());
        }
    }

    /**
     * Multimedia sub-screen; the download and upload keys here are the ones the shared listener
     * reacts to.
     */
    public static class MultimediaPreferenceFragment extends BasePreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setEnterTransition(new Slide(Gravity.END));
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setSharedPreferencesName(PreferenceHelper.getPreferenceName());
            setPreferencesFromResource(R.xml.pref_multimedia, rootKey);

            initSummary(getPreferenceManager(), getPreferenceScreen());
        }
    }

    /**
     * Root header list; it slides out toward the start edge when a sub-screen replaces it.
     */
    public static class SettingsPreferenceFragment extends BasePreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setExitTransition(new Slide(Gravity.START));
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setSharedPreferencesName(PreferenceHelper.getPreferenceName());
            setPreferencesFromResource(R.xml.pref_headers, rootKey);

            // When Core.disableUserIdentityHiding is true, the first header whose fragment class
            // name ends with PrivacyPreferenceFragment's simple name is removed, so the privacy
            // screen cannot be reached.
            if (Settings.getBoolean("Core.disableUserIdentityHiding")) {
                int index = -1;

                PreferenceScreen preferenceScreen = getPreferenceScreen();
                for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
                    if (preferenceScreen.getPreference(i).getFragment().endsWith(PrivacyPreferenceFragment.class.getSimpleName())) {
                        index = i;
                        break;
                    }
                }

                // index stays -1 when no header matches, and then nothing is removed.
                if (index != -1) {
                    preferenceScreen.removePreference(preferenceScreen.getPreference(index));
                }
            }
        }
    }
}
