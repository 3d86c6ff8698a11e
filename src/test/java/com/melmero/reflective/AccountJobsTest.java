package com.melmero.reflective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.StandInSignInActivity;
import com.google.android.material.navigation.NavigationView;
import com.melmero.reflective.server.State;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

// Account jobs from the start: start, sign in, sign up, Google sign-in, reset password, sign out
public class AccountJobsTest extends AppTest {
    private static final String PASSWORD = "Str0ng-Passw0rd!";

    // The app as it starts again after an earlier run signed "alice" (user id 1) in: her id and cached profile in prefs
    public static class StoredSessionApp extends HostApp {
        @Override
        public void onCreate() {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("user_id", 1).commit();
            getSharedPreferences(getPackageName() + "_preferences_1", MODE_PRIVATE).edit()
                    .putString("username", "alice").commit();
            super.onCreate();
        }
    }

    // ---------------------------------------------------------------- start

    @Test
    public void startsSignedOut() throws Exception {
        MainActivity main = startMain();

        assertTrue(drawer(main).findItem(R.id.nav_sign_in).isVisible());
        assertFalse(drawer(main).findItem(R.id.nav_sign_out).isVisible());
        assertEquals(main.getString(R.string.main_page_map), main.getToolbar().getTitle().toString());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(notifications.getNotificationChannels().isEmpty());
        assertTrue(requested("SettingsWorker"));
        assertFalse(requested("UserStateWorker"));
        assertFalse(requested("SyncWorkerPeriodic"));
    }

    @Test
    @Config(application = StoredSessionApp.class)
    public void startsSignedInFromStoredSessionAndPollsPushes() throws Exception {
        State.Login alice = state().createUser("alice", PASSWORD, "alice@example.com");
        assertEquals(1, alice.id);
        Utils.setAuthToken(Utils.encodeString(alice.authKey));

        MainActivity main = startMain();

        assertTrue(drawer(main).findItem(R.id.nav_sign_out).isVisible());
        assertEquals("alice", drawer(main).findItem(R.id.nav_profile).getTitle().toString());
        for (String tag : new String[]{"FCMRegistrationWorker", "UserProfileWorker", "UserStateWorker", "SyncWorkerPeriodic"}) {
            assertTrue(tag, requested(tag));
        }
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, String> push = new HashMap<>();
        push.put("msg_type", "8");
        push.put("user_id", "7");
        push.put("username", "bob");
        state().pushTo(alice.id, push);
        waitWhileTimePasses(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString().contains("bob"));
    }

    // ---------------------------------------------------------------- sign in

    @Test
    public void signInFromDrawerStoresTokenAccountAndProfile() {
        State.Login alice = state().createUser("alice", PASSWORD, "alice@example.com");
        MainActivity main = startMain();
        tapDrawer(main, R.id.nav_sign_in);
        AuthenticatorActivity auth = startNext(main, AuthenticatorActivity.class);

        submitSignIn(auth, "alice", PASSWORD);
        returnResult(auth, main);

        assertEquals("alice@example.com", Utils.getUser().email);
        assertNotNull(Utils.getAuthToken());
        AccountManager accounts = AccountManager.get(main);
        Account account = Utils.getAccount(accounts);
        assertEquals(Utils.getAuthToken(), accounts.peekAuthToken(account, "FULL_ACCESS"));
        assertEquals(alice.id, Utils.getUser().id);
        MainActivity restarted = startNext(main, MainActivity.class);
        assertEquals("alice", drawer(restarted).findItem(R.id.nav_profile).getTitle().toString());
        assertFalse(drawer(restarted).findItem(R.id.nav_sign_in).isVisible());
    }

    @Test
    public void signInShowsFieldErrorAndRefusesWrongPassword() {
        state().createUser("alice", PASSWORD, "alice@example.com");
        MainActivity main = startMain();
        assertFalse(main.checkLoggedIn());
        ShadowDialog.getLatestDialog().findViewById(R.id.sign_in_button).performClick();
        AuthenticatorActivity auth = startNext(main, AuthenticatorActivity.class);

        click(auth, R.id.toggle_layouts);
        type(auth, R.id.username, "alice");
        click(auth, R.id.sign_in_button);
        assertEquals(auth.getString(R.string.error_field_required), ((EditText) auth.findViewById(R.id.password)).getError());

        type(auth, R.id.password, "Wr0ng-Passw0rd!");
        click(auth, R.id.sign_in_button);
        waitFor(() -> auth.findViewById(R.id.form).getVisibility() == View.VISIBLE);
        assertEquals("Incorrect username or password.", latestMessage());
        assertFalse(auth.isFinishing());
        assertNull(Utils.getAuthToken());
        assertTrue(Utils.getUser().isNotSignedIn());
    }

    // ---------------------------------------------------------------- sign up

    @Test
    public void signUpAfterTermsWithUsernameCheckAndBirthday() {
        state().createUser("bob", PASSWORD, "bob@example.com");
        MainActivity main = startMain();
        tapDrawer(main, R.id.nav_sign_in);
        AuthenticatorActivity auth = startNext(main, AuthenticatorActivity.class);
        click(auth, R.id.sign_up);
        TextActivity terms = startNext(auth, TextActivity.class);
        waitFor(() -> shadowOf((WebView) terms.findViewById(R.id.text)).getLastLoadData() != null);
        click(terms, R.id.agree_button);
        returnResult(terms, auth);
        SignUpActivity signUp = startNext(auth, SignUpActivity.class);
        assertEquals("Sign up", title(signUp));

        type(signUp, R.id.email, "carol@example.com");
        type(signUp, R.id.username, "bob");
        type(signUp, R.id.password, PASSWORD);
        type(signUp, R.id.confirm_password, PASSWORD);
        click(signUp, R.id.birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, Calendar.MAY, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForUsernameError(signUp);
        click(signUp, R.id.sign_up_button);
        assertEquals("Username \"bob\" has already been taken.", ((EditText) signUp.findViewById(R.id.username)).getError());
        type(signUp, R.id.username, "car.-ol");
        click(signUp, R.id.sign_up_button);
        assertEquals("The username should not have special characters next to each other",
                ((EditText) signUp.findViewById(R.id.username)).getError().toString());

        type(signUp, R.id.username, "carol");
        settle();
        click(signUp, R.id.sign_up_button);
        returnResult(signUp, auth);
        returnResult(auth, main);

        State.User carol = state().user(Utils.getUser().id);
        assertEquals("carol", carol.username);
        assertEquals("carol@example.com", carol.email);
        assertTrue(carol.is_in_chain);
        Calendar birthday = Calendar.getInstance();
        birthday.setTimeInMillis(carol.birthday * 1000L);
        assertEquals(17, birthday.get(Calendar.DAY_OF_MONTH));
        assertEquals("carol", drawer(startNext(main, MainActivity.class)).findItem(R.id.nav_profile).getTitle().toString());
    }

    // ---------------------------------------------------------------- Google sign-in and connect

    @Test
    public void googleSignInOfNewAccountConnectsWithUsernameAndBirthday() {
        MainActivity main = startMain();
        tapDrawer(main, R.id.nav_sign_in);
        AuthenticatorActivity auth = startNext(main, AuthenticatorActivity.class);
        googleSignIn(auth);
        SocialSignUpActivity social = next(auth, SocialSignUpActivity.class);
        assertEquals("Sign up", title(social));

        type(social, R.id.username, "gina");
        click(social, R.id.birthday);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        click(social, R.id.sign_up_button);
        returnResult(social, auth);
        returnResult(auth, main);

        assertEquals("gina", Utils.getUser().username);
        assertEquals(StandInSignInActivity.ACCOUNT_EMAIL, state().user(Utils.getUser().id).email);
    }

    @Test
    public void googleSignInOfKnownAccountSignsInAtOnce() {
        state().createUser("gina", PASSWORD, StandInSignInActivity.ACCOUNT_EMAIL);
        MainActivity main = startMain();
        tapDrawer(main, R.id.nav_sign_in);
        AuthenticatorActivity auth = startNext(main, AuthenticatorActivity.class);
        googleSignIn(auth);
        returnResult(auth, main);

        assertEquals("gina", Utils.getUser().username);
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- reset password

    @Test
    public void resetPasswordWithEmailedCodeThenNewPasswordSignsIn() {
        state().createUser("dave", "0ld-Passw0rd!", "dave@example.com");
        MainActivity main = startMain();
        tapDrawer(main, R.id.nav_sign_in);
        AuthenticatorActivity auth = startNext(main, AuthenticatorActivity.class);
        click(auth, R.id.toggle_layouts);
        click(auth, R.id.reset_password);
        ResetPasswordActivity reset = startNext(auth, ResetPasswordActivity.class);
        assertEquals("Reset password", title(reset));

        type(reset, R.id.email, "dave@example.com");
        click(reset, R.id.request_button);
        waitFor(() -> reset.findViewById(R.id.layout_check).getVisibility() == View.VISIBLE);
        type(reset, R.id.security_code, "000000");
        click(reset, R.id.check_button);
        waitFor(() -> reset.findViewById(R.id.form).getVisibility() == View.VISIBLE);
        assertEquals("The security code is wrong or has expired.", latestMessage());
        assertEquals(View.VISIBLE, reset.findViewById(R.id.layout_check).getVisibility());

        type(reset, R.id.security_code, state().resetCode("dave@example.com"));
        click(reset, R.id.check_button);
        waitFor(() -> reset.findViewById(R.id.layout_set).getVisibility() == View.VISIBLE);
        type(reset, R.id.new_password, PASSWORD);
        type(reset, R.id.confirm_password, PASSWORD);
        click(reset, R.id.submit_button);
        returnResult(reset, auth);
        returnResult(auth, main);
        assertEquals("dave", Utils.getUser().username);

        // signed out again, the new password signs in
        MainActivity restarted = startNext(main, MainActivity.class);
        Utils.forcedLogout();
        tapDrawer(restarted, R.id.nav_sign_in);
        AuthenticatorActivity again = startNext(restarted, AuthenticatorActivity.class);
        submitSignIn(again, "dave", PASSWORD);
        assertEquals("dave", Utils.getUser().username);
    }

    // ---------------------------------------------------------------- sign out and forced logout

    @Test
    public void signOutFromDrawerDropsTheSession() throws Exception {
        State.Login alice = signIn("alice", PASSWORD);
        MainActivity main = startMain();
        tapDrawer(main, R.id.nav_sign_out);
        // signed out, and the main screen restarted once the server answered
        waitFor(() -> Utils.getUser().isNotSignedIn() && shadowOf(main).peekNextStartedActivity() != null);

        assertNull(Utils.getAuthToken());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main).getInt("user_id", -1));
        AccountManager accounts = AccountManager.get(main);
        assertNull(accounts.peekAuthToken(Utils.getAccount(accounts), "FULL_ACCESS"));
        assertFalse(requested("UserStateWorker"));
        assertEquals(401, status("user-profile", alice.authKey));
        MainActivity restarted = startNext(main, MainActivity.class);
        assertTrue(drawer(restarted).findItem(R.id.nav_sign_in).isVisible());
    }

    @Test
    public void unauthorizedAnswerSignsOut() {
        signIn("alice", PASSWORD);
        // the server no longer knows the stored token (revoked elsewhere)
        Utils.setAuthToken(Utils.encodeString("revoked"));
        MainActivity main = startMain();
        tapDrawer(main, R.id.nav_resend_confirmation);
        waitFor(() -> Utils.getUser().isNotSignedIn());

        assertNull(Utils.getAuthToken());
        assertTrue(drawer(main).findItem(R.id.nav_sign_in).isVisible());
    }

    // ---------------------------------------------------------------- helpers

    private void googleSignIn(AuthenticatorActivity auth) {
        click(auth, R.id.google_sign_in_button);
        if (!PreferenceManager.getDefaultSharedPreferences(auth).getBoolean("terms_agreed", false)) {
            TextActivity terms = startNext(auth, TextActivity.class);
            click(terms, R.id.agree_button);
            returnResult(terms, auth);
        }
        StandInSignInActivity google = next(auth, StandInSignInActivity.class);
        returnResult(google, auth);
    }

    private void submitSignIn(AuthenticatorActivity auth, String username, String password) {
        if (auth.findViewById(R.id.username_sign_in_layout).getVisibility() != View.VISIBLE) {
            click(auth, R.id.toggle_layouts);
        }
        type(auth, R.id.username, username);
        type(auth, R.id.password, password);
        click(auth, R.id.sign_in_button);
        waitFor(auth::isFinishing);
    }

    // The activity `from` starts once its background work is done
    private <T extends Activity> T next(Activity from, Class<T> type) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return startNext(from, type);
    }

    // Lets a debounced check (200 ms on the app's clock) run and its answer arrive
    private static void settle() {
        long end = System.currentTimeMillis() + 600;
        waitWhileTimePasses(() -> System.currentTimeMillis() >= end);
    }

    private static Menu drawer(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
    }

    private static void tapDrawer(MainActivity activity, int itemId) {
        drawer(activity).performIdentifierAction(itemId, 0);
        idle();
    }

    private static void type(Activity activity, int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    private static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    private static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // The finishing activity's result, delivered to the activity that started it for that result
    private static void returnResult(Activity finishing, Activity caller) {
        waitFor(finishing::isFinishing);
        shadowOf(caller).receiveResult(finishing.getIntent(), shadowOf(finishing).getResultCode(),
                shadowOf(finishing).getResultIntent());
        waitFor(() -> true);
    }

    // As waitFor, while the app's clock moves on, so delayed work (the poll loop, debounced checks) runs
    private static void waitWhileTimePasses(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    private static boolean requested(String tag) throws Exception {
        for (WorkInfo info : WorkManager.getInstance(App.getAppContext()).getWorkInfosByTag(tag).get()) {
            if (!info.getState().isFinished()) {
                return true;
            }
        }
        return false;
    }

    private int status(String function, String authKey) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/api/" + function).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + authKey);
        return connection.getResponseCode();
    }
}
