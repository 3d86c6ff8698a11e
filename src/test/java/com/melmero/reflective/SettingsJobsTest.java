package com.melmero.reflective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.melmero.amalgamj.Amalgam;
import com.melmero.amalgamj.Signature;
import com.melmero.reflective.server.State;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

// Account and app jobs reached from MainActivity's drawer: account settings, chain account, wallet,
// settings, about and texts, maintenance and version check, data export and deletion.
public class SettingsJobsTest extends AppTest {
    private static final String PASSWORD = "Old-pass-2024";

    // LocalBroadcastManager is process-wide: screens of earlier tests, never paused, would get this test's broadcasts
    @Before
    public void freshBroadcastManager() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    // ---------------------------------------------------------------- account settings

    @Test
    public void changeEmailFromTheDrawer() {
        State.Login login = signIn("alice", PASSWORD);
        MainActivity main = startMain();
        drawer(main, R.id.nav_change_email);
        ChangeEmailActivity screen = startNext(main, ChangeEmailActivity.class);

        type(screen, R.id.email, "alice.new@example.com");
        screen.findViewById(R.id.submit_button).performClick();
        waitFor(screen::isFinishing);

        assertEquals("alice.new@example.com", state().user(login.id).email);
        assertEquals("alice.new@example.com", Utils.getUser().email);
        shadowOf(main).receiveResult(new Intent(main, ChangeEmailActivity.class), Activity.RESULT_OK,
                shadowOf(screen).getResultIntent());
        assertEquals("Your e-mail address is now alice.new@example.com.", dialogMessage());
    }

    @Test
    public void changePasswordFromTheDrawerSignsInWithTheNewOneOnly() throws Exception {
        signIn("alice", PASSWORD);
        MainActivity main = startMain();
        drawer(main, R.id.nav_change_password);
        ChangePasswordActivity screen = startNext(main, ChangePasswordActivity.class);

        // a wrong old password changes nothing
        type(screen, R.id.old_password, "Wrong-pass-1!");
        type(screen, R.id.new_password, "New-pass-2025!");
        type(screen, R.id.confirm_password, "New-pass-2025!");
        screen.findViewById(R.id.submit_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Incorrect old password.", dialogMessage());
        assertFalse(screen.isFinishing());

        type(screen, R.id.old_password, PASSWORD);
        screen.findViewById(R.id.submit_button).performClick();
        waitFor(screen::isFinishing);

        assertFalse(signsIn(main, "alice", PASSWORD));
        assertTrue(signsIn(main, "alice", "New-pass-2025!"));
    }

    @Test
    public void changeUsernameRefusesATakenNameAndTakesAFreeOne() {
        state().createUser("bob", PASSWORD, "bob@example.com");
        State.Login login = signIn("alice", PASSWORD);
        MainActivity main = startMain();
        drawer(main, R.id.nav_change_username);
        ChangeUsernameActivity screen = startNext(main, ChangeUsernameActivity.class);
        EditText username = screen.findViewById(R.id.username);

        username.setText("bob");
        waitForUsernameError(screen);
        screen.findViewById(R.id.submit_button).performClick();
        assertEquals("Username \"bob\" has already been taken.", String.valueOf(username.getError()));
        assertEquals("alice", state().user(login.id).username);

        username.setText("alice2");
        settle();
        screen.findViewById(R.id.submit_button).performClick();
        waitFor(screen::isFinishing);
        assertEquals("alice2", state().user(login.id).username);
        assertEquals("alice2", navigation(main).findItem(R.id.nav_profile).getTitle().toString());
    }

    @Test
    public void resendConfirmationForAnUnconfirmedUser() {
        State.Login login = signIn("alice", PASSWORD);
        state().user(login.id).confirmed = false;
        runWorker(new UserProfileWorker(App.getAppContext(), workerParameters()));
        MainActivity main = startMain();
        drawer(main, R.id.nav_resend_confirmation);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("A confirmation e-mail was sent to alice@example.com.", dialogMessage());
    }

    // ---------------------------------------------------------------- chain account

    @Test
    public void createChainAccountFromTheDrawer() {
        State.Login login = signIn("alice", PASSWORD);
        MainActivity main = startMain();
        drawer(main, R.id.nav_add_account);
        AddAccountActivity screen = startNext(main, AddAccountActivity.class);
        assertEquals("Create wallet account", title(screen));

        type(screen, R.id.password, "Chain-Pass-2024!x");
        type(screen, R.id.confirm_password, "Chain-Pass-2024!x");
        assertTrue(((ProgressBar) screen.findViewById(R.id.strength)).getProgress() >= 50);
        screen.findViewById(R.id.submit_button).performClick();
        waitFor(screen::isFinishing);

        State.User user = state().user(login.id);
        assertTrue(user.is_in_chain);
        assertTrue(user.account_name, user.account_name.matches("rfl\\d{8}"));
        assertTrue(Utils.getUser().is_in_chain);
        assertEquals(user.account_name, Utils.getUser().account_name);
        assertTrue(navigation(main).findItem(R.id.nav_wallet).isVisible());
        assertFalse(navigation(main).findItem(R.id.nav_add_account).isVisible());
    }

    @Test
    public void chainPasswordMustMatchAndAWeakOneIsConfirmedFirst() {
        State.Login login = signIn("alice", PASSWORD);
        MainActivity main = startMain();
        drawer(main, R.id.nav_add_account);
        AddAccountActivity screen = startNext(main, AddAccountActivity.class);
        EditText confirm = screen.findViewById(R.id.confirm_password);

        type(screen, R.id.password, "password1");
        confirm.setText("password2");
        screen.findViewById(R.id.submit_button).performClick();
        assertEquals(screen.getString(R.string.error_passwords_not_match), String.valueOf(confirm.getError()));

        confirm.setText("password1");
        screen.findViewById(R.id.submit_button).performClick();
        assertEquals(screen.getString(R.string.dialog_message_weak_password), dialogMessage());
        assertFalse(state().user(login.id).is_in_chain);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
        assertTrue(state().user(login.id).is_in_chain);
    }

    // ---------------------------------------------------------------- wallet

    @Test
    public void walletShowsTheChainBalancePowerAndHistory() {
        State.Login login = signIn("alice", PASSWORD);
        State.User user = state().user(login.id);
        user.is_in_chain = true;
        user.account_name = "rfl12345678";
        user.vestingShares = 1_500_000_000_000L; // 1500000.000000 VESTS at the chain's 1000 VESTS per AML
        runWorker(new UserProfileWorker(App.getAppContext(), workerParameters()));
        MainActivity main = startMain();
        drawer(main, R.id.nav_wallet);
        WalletActivity wallet = startNext(main, WalletActivity.class);
        assertEquals("Wallet", title(wallet));

        TextView balance = wallet.findViewById(R.id.balance);
        waitFor(() -> balance.getText().length() > 0);
        assertEquals("10.000 AML", balance.getText().toString());
        assertEquals("1500.000 AML", text(wallet, R.id.power));
        assertEquals("0.000 ABD", text(wallet, R.id.dollars));
        assertEquals("rfl12345678", text(wallet, R.id.account_name));
        assertEquals(View.GONE, wallet.findViewById(R.id.delegated_power_layout).getVisibility());
        assertEquals("Wallet: 10.000 AML", navigation(main).findItem(R.id.nav_wallet).getTitle().toString());

        ((TabLayout) wallet.findViewById(R.id.tab_layout)).getTabAt(1).select();
        RecyclerView list = wallet.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.info) != null); // not the loading row
        assertEquals("Welcome reward", ((TextView) list.getChildAt(0).findViewById(R.id.info)).getText().toString());
    }

    // ---------------------------------------------------------------- settings

    @Test
    public void settingsScreensOpenAndKeepTheChoices() {
        signIn("alice", PASSWORD);
        MainActivity main = startMain();
        drawer(main, R.id.nav_settings);
        SettingsActivity settings = startNext(main, SettingsActivity.class);
        PreferenceScreen headers = screen(settings).getPreferenceScreen();
        assertEquals(4, headers.getPreferenceCount());

        for (int i = 0; i < headers.getPreferenceCount(); i++) {
            headers.getPreference(i).performClick();
            idle();
            assertEquals(headers.getPreference(i).getFragment(), screen(settings).getClass().getName());
            assertEquals(headers.getPreference(i).getTitle(), settings.getTitle());
            if (i == 1) {
                CheckBoxPreference channel = screen(settings).findPreference("notifications_activity");
                assertTrue(channel.isChecked());
                channel.performClick();
                assertFalse(Notification.getChannelEnabled(5));
            } else if (i == 3) {
                ListPreference photos = screen(settings).findPreference("multimedia_download_photo");
                if (photos.callChangeListener("2")) { // what its dialog does with the choice
                    photos.setValue("2");
                }
                assertEquals("Never", photos.getSummary().toString());
            }
            settings.onBackPressed();
            idle();
        }
        assertEquals("2", new PreferenceHelper().getString("multimedia_download_photo"));
        assertEquals(settings.getString(R.string.title_activity_settings), settings.getTitle());
    }

    @Test
    public void settingsPushedByTheServerLandInSettings() {
        State.Login login = signIn("alice", PASSWORD);
        MainActivity main = startMain();
        Map<String, Object> hiding = new LinkedHashMap<>();
        hiding.put("section", "Core");
        hiding.put("key", "disableUserIdentityHiding");
        hiding.put("value", "1");
        state().settings.add(hiding);
        state().pushTo(login.id, Collections.singletonMap("msg_type", "22"));
        try {
            waitWithClock(() -> Settings.getBoolean("Core.disableUserIdentityHiding"));

            drawer(main, R.id.nav_settings);
            SettingsActivity settings = startNext(main, SettingsActivity.class);
            PreferenceScreen headers = screen(settings).getPreferenceScreen();
            assertEquals(3, headers.getPreferenceCount());
            for (int i = 0; i < headers.getPreferenceCount(); i++) {
                assertNotEquals("Privacy", headers.getPreference(i).getTitle().toString());
            }
        } finally {
            Setting shown = new Setting();
            shown.section = "Core";
            shown.key = "disableUserIdentityHiding";
            shown.value = "0";
            Settings.update(new Setting[]{shown}); // Settings are static: the next test starts without it
        }
    }

    // ---------------------------------------------------------------- about and texts

    @Test
    public void aboutOpensTheServersTermsAndPrivacyTexts() {
        MainActivity main = startMain();
        drawer(main, R.id.nav_about);
        AboutActivity about = startNext(main, AboutActivity.class);
        assertTrue(text(about, R.id.version).startsWith("Version "));

        about.findViewById(R.id.terms_of_use).performClick();
        TextActivity terms = startNext(about, TextActivity.class);
        assertEquals("Terms of use", terms.getTitle().toString());
        waitFor(() -> shadowOf((WebView) terms.findViewById(R.id.text)).getLastLoadData() != null);
        assertTrue(page(terms).contains(state().texts.get(0)));
        assertEquals(View.GONE, terms.findViewById(R.id.buttons_layout).getVisibility());

        about.findViewById(R.id.privacy_policy).performClick();
        TextActivity privacy = startNext(about, TextActivity.class);
        assertEquals("Privacy policy", privacy.getTitle().toString());
        waitFor(() -> shadowOf((WebView) privacy.findViewById(R.id.text)).getLastLoadData() != null);
        assertTrue(page(privacy).contains(state().texts.get(1)));
    }

    // ---------------------------------------------------------------- maintenance and version check

    @Test
    public void maintenanceDialogStaysUntilTheServerAnswersAgain() {
        MainActivity main = startMain();
        drawer(main, R.id.nav_about);
        AboutActivity about = startNext(main, AboutActivity.class);
        state().maintenance = "Back at noon.";
        about.findViewById(R.id.terms_of_use).performClick();
        TextActivity terms = startNext(about, TextActivity.class);
        // an answer to a request sent before maintenance began may close the dialog; the next one opens it again
        waitWithClock(() -> ShadowDialog.getLatestDialog() instanceof MaintenanceDialog && ShadowDialog.getLatestDialog().isShowing()
                && terms.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Back at noon.", ((TextView) dialog.findViewById(R.id.maintenance)).getText().toString());
        // behind it the page tells of its error and offers Retry
        View retry = terms.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Back at noon.", text(terms, com.google.android.material.R.id.snackbar_text));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // its check finds the server still down
        settle();
        assertTrue(dialog.isShowing());

        state().maintenance = null;
        waitWithClock(() -> !dialog.isShowing());
        assertTrue(retry.isShown());
        retry.performClick();
        waitFor(() -> shadowOf((WebView) terms.findViewById(R.id.text)).getLastLoadData() != null);
        assertTrue(page(terms).contains(state().texts.get(0)));
    }

    @Test
    public void versionCheckOfTheServerOffersTheUpdate() {
        signIn("alice", PASSWORD);
        state().versionCheck = 1;
        state().versionCheckInfo = "Version 2 is out.";
        MainActivity main = startMain();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.page_news);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(1, App.getVersionCheck());
        assertEquals("Version 2 is out.", dialogMessage());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
    }

    // ---------------------------------------------------------------- data export and deletion

    @Test
    public void personalDataExportOpensTheExportedFile() throws Exception {
        signIn("alice", PASSWORD);
        MainActivity main = startMain();
        drawer(main, R.id.nav_request_data);
        assertEquals(main.getString(R.string.main_confirm_request_data), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        try (InputStream in = new URL(view.getDataString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"username\":\"alice\""));
        }
    }

    @Test
    public void accountDeletionIsRequestedAfterConfirming() throws Exception {
        signIn("alice", PASSWORD);
        MainActivity main = startMain();
        drawer(main, R.id.nav_delete_account);
        assertEquals(main.getString(R.string.main_confirm_delete_account), dialogMessage());
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
        assertEquals(main.getString(R.string.main_delete_account_requested), dialogMessage());
        assertFalse(signsIn(main, "alice", PASSWORD));
    }

    // ---------------------------------------------------------------- helpers

    // The server's answer to the app's sign-in with this password (AuthenticatorActivity's key and signature)
    private static boolean signsIn(Activity activity, String username, String password) throws Exception {
        String signature = Signature.sign(username, Amalgam.generateKey(username, password, "auth")).toString();
        RESTObject[] result = new RESTObject[1];
        App.getREST().userSignIn(activity, username, signature, true, "", "", (obj, authKey, other) -> result[0] = obj);
        waitFor(() -> result[0] != null);
        return result[0].getResult() == RESTClient.RESTResult.SUCCESS;
    }

    private static Menu navigation(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
    }

    // Taps a drawer item the way the user does: it must be shown
    private static void drawer(MainActivity main, int itemId) {
        MenuItem item = navigation(main).findItem(itemId);
        assertTrue(item.getTitle() + " is not shown", item.isVisible());
        navigation(main).performIdentifierAction(itemId, 0);
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static PreferenceFragmentCompat screen(SettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    // The page TextActivity put in its web view
    private static String page(TextActivity activity) {
        String data = shadowOf((WebView) activity.findViewById(R.id.text)).getLastLoadData().data;
        return new String(java.util.Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
    }

    // The user pauses after typing: debounced checks run and their answers arrive
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            idle();
        }
    }

    // WorkManager holds work with a network constraint here (Robolectric reports no network to it): the worker
    // the app requested runs as WorkManager would run it
    private static void runWorker(Worker worker) {
        Thread thread = new Thread(worker::doWork);
        thread.start();
        waitFor(() -> !thread.isAlive());
        idle();
    }

    private static WorkerParameters workerParameters() {
        return new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(), new WorkerParameters.RuntimeExtras(),
                0, 0, Runnable::run, null, null, null, null);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    // Like waitFor, while the clock runs on (delayed work: debounced checks, polls)
    private static void waitWithClock(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + PATIENCE;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
