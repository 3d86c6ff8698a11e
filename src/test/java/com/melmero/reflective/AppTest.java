package com.melmero.reflective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmero.reflective.server.LocalServer;
import com.melmero.reflective.server.State;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

// Base of the job tests: the local server on a free port of this machine, the app pointed at it, and waiting
// for the app's background work the way a user waits for the screen to change.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    // how long a wait may last before the test fails: a bound for a busy machine, never a pause
    protected static final long PATIENCE = 60000;

    protected LocalServer server;

    @Before
    public void startServer() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = LocalServer.start(port);
        App.BASE_URL = server.baseUrl();
        App.REST_API_URL = App.BASE_URL + "/api";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Robolectric gives each test a new app but keeps the support library's LocalBroadcastManager, whose receivers
    // include the screens this test left open: dropped here, so they don't hear the next test's broadcasts
    @After
    public void forgetLocalReceivers() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected State state() {
        return server.state();
    }

    // Signs in as the app does once the server gave an auth key (AuthenticatorActivity.finishLogin)
    protected State.Login signIn(String username, String password) {
        return signIn(server, username, password);
    }

    static State.Login signIn(LocalServer server, String username, String password) {
        State.Login login = server.state().createUser(username, password, username + "@example.com");
        String token = Utils.encodeString(login.authKey);
        Utils.setAuthToken(token);
        AccountManager accountManager = AccountManager.get(App.getAppContext());
        Account account = new Account(username, App.getAppContext().getPackageName());
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setAuthToken(account, "FULL_ACCESS", token);
        User[] user = new User[1];
        Thread thread = new Thread(() -> user[0] = App.getREST().userProfile(Utils.getDeviceId()));
        thread.start();
        waitFor(() -> !thread.isAlive());
        Utils.getUser().loadFromSignIn(user[0]);
        return login;
    }

    // The launcher activity, as Android starts the app
    protected MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    // The activity that `from` started last, created with that intent the way Android would
    protected <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    // A control as the user finds it on the host's 320 dp screen: shown, with a size, and inside its window
    protected static void assertShown(View control) {
        assertTrue("not on the screen: " + control, control.isShown() && control.getWidth() > 0 && control.getHeight() > 0
                && control.getGlobalVisibleRect(new Rect()));
    }

    // A tap as the user makes it: only on a control that shows
    protected static void tapShown(View control) {
        assertShown(control);
        control.performClick();
    }

    // What the screen's toolbar reads
    protected static String title(AppCompatActivity screen) {
        return String.valueOf(screen.getSupportActionBar().getTitle());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A taken username's server check (200 ms after typing, on the app's clock) has answered: the screen holds the error
    protected static void waitForUsernameError(Activity screen) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Field error = screen.getClass().getDeclaredField("mUsernameError");
                error.setAccessible(true);
                return error.get(screen) != null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    // Runs the main looper until the condition holds (background tasks post their results to it)
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + PATIENCE;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
