package com.melmero.reflective;

import static com.melmero.reflective.PeopleJobsTest.as;
import static com.melmero.reflective.PeopleJobsTest.drawer;
import static com.melmero.reflective.PeopleJobsTest.drawerTitle;
import static com.melmero.reflective.PeopleJobsTest.waitClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.melmero.reflective.server.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// Notification lists and counters, push handling: the server's pushes reach the app through its poll
// (and FCM) and end where Notification sends them.
public class NotificationJobsTest extends AppTest {

    // The status-bar entry whose text holds this text, or null
    static StatusBarNotification statusBar(String text) {
        NotificationManager manager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification entry : manager.getActiveNotifications()) {
            CharSequence shown = entry.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
            if (shown != null && shown.toString().contains(text)) {
                return entry;
            }
        }
        return null;
    }

    // The user taps the entry: its intent reaches the running MainActivity, and the system removes it (auto-cancel)
    static void tap(ActivityController<MainActivity> main, String text) {
        StatusBarNotification entry = statusBar(text);
        main.newIntent(shadowOf(entry.getNotification().contentIntent).getSavedIntent());
        ((NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(entry.getTag(), entry.getId());
        idle();
    }

    static String tabBadge(NotificationActivity activity, int tab) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        TextView badge = tabs.getTabAt(tab).getCustomView().findViewById(R.id.badge);
        return badge.isShown() ? badge.getText().toString() : "";
    }

    static RecyclerView page(NotificationActivity activity, int type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NotificationFragment && ((NotificationFragment) fragment).getType() == type) {
                return fragment.getView().findViewById(R.id.list);
            }
        }
        return null;
    }

    // The row of a notification list that shows this text, or null
    static View row(RecyclerView list, String text) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView info = list.getChildAt(i).findViewById(R.id.info);
            if (info != null && info.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private State.Notif notif(int userId, int type) {
        for (State.Notif n : state().notificationsFor(userId)) {
            if (n.type == type) {
                return n;
            }
        }
        return null;
    }

    // WorkManager holds work with a network constraint here (Robolectric reports no network to it)
    static boolean requested(String tag) {
        try {
            for (WorkInfo info : WorkManager.getInstance(App.getAppContext()).getWorkInfosByTag(tag).get()) {
                if (!info.getState().isFinished()) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // The worker the app requested, run as WorkManager would run it
    static void runWorker(Worker worker) {
        Thread thread = new Thread(worker::doWork);
        thread.start();
        waitFor(() -> !thread.isAlive());
        idle();
    }

    static WorkerParameters workerParameters() {
        return new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(), new WorkerParameters.RuntimeExtras(),
                0, 0, Runnable::run, null, null, null, null);
    }

    static Map<String, String> push(Object... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        return data;
    }

    // ------------------------------------------------------------------ notifications

    @Test
    public void notificationPagesCountAndMarkWhatWasSeen() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        // alice turned off the status-bar notice for rays of people she follows: the row and counter still come
        new PreferenceHelper().getSharedPreferences().edit().putBoolean("notifications_follower_ray_created", false).commit();
        as(bob, "friend-request-add", "id", alice.id);
        state().pushTo(alice.id, push("msg_type", 6, "user_id", bob.id, "username", "bob", "ray_id", "ray-1", "ray_type", 0));
        String notifications = main.getString(R.string.main_nav_notifications);
        waitClock(() -> main.getString(R.string.main_counter, notifications, 2).equals(drawerTitle(main, R.id.nav_notifications))
                && state().pushesFor(alice.id).isEmpty()); // both handled and acknowledged
        String request = main.getString(R.string.notification_friend_request_sent, "bob");
        String ray = main.getString(R.string.notification_follower_ray_created, "bob");
        assertNotNull(statusBar(request));
        assertNull(statusBar(ray));

        drawer(main, R.id.nav_notifications);
        NotificationActivity activity = startNext(main, NotificationActivity.class);
        assertEquals("Notifications", title(activity));
        assertEquals("1", tabBadge(activity, 0));
        assertEquals("1", tabBadge(activity, 1));
        waitClock(() -> row(page(activity, 1), request) != null && notif(alice.id, 8).viewed_at != 0);
        assertEquals(0, notif(alice.id, 6).viewed_at);

        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitClock(() -> row(page(activity, 2), ray) != null && notif(alice.id, 6).viewed_at != 0);

        // a push while the page is open: the list refreshes
        state().pushTo(alice.id, push("msg_type", 9, "user_id", bob.id, "username", "bob"));
        String confirmed = activity.getString(R.string.notification_friend_request_confirmed, "bob");
        waitClock(() -> row(page(activity, 1), confirmed) != null);

        // a tap on the request opens bob's profile
        row(page(activity, 1), request).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.id, profile.getIntExtra("USER_ID", 0));

        // back on the main screen the drawer counts what is left unseen: the row that came while the page was open
        waitClock(() -> Utils.getUser().non_direct_notifications_count == 0); // the viewed reply is in
        activity.finish();
        controller.pause().resume();
        assertEquals(main.getString(R.string.main_counter, notifications, 1), drawerTitle(main, R.id.nav_notifications));
    }

    // ------------------------------------------------------------------ push handling

    @Test
    public void savedPushesReachTheStatusBarAndCountersAndGoWhenDeleted() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        String notifications = main.getString(R.string.main_nav_notifications);
        String received = main.getString(R.string.title_activity_received_requests);

        // a friend request: a status-bar entry and the counters; bob withdraws it and both go
        as(bob, "friend-request-add", "id", alice.id);
        String request = main.getString(R.string.notification_friend_request_sent, "bob");
        waitClock(() -> statusBar(request) != null);
        assertEquals(main.getString(R.string.main_counter, received, 1), drawerTitle(main, R.id.nav_friend_requests));
        as(bob, "friend-request-delete", "id", bob.id, "user_id", alice.id);
        waitClock(() -> statusBar(request) == null && received.equals(drawerTitle(main, R.id.nav_friend_requests)));

        // two reflections of one group: one row, whose entry counts both
        for (int i = 0; i < 2; i++) {
            state().pushTo(alice.id, push("msg_type", 4, "user_id", bob.id, "username", "bob", "ray_id", "ray-1", "ray_type", 0,
                    "group_id", "group-1", "reflection_id", "reflection-" + i, "reflection", ""));
        }
        String grouped = main.getString(R.string.notification_ray_reflected, "bob",
                main.getResources().getQuantityString(R.plurals.number_of_reflections, 2, 2));
        waitClock(() -> statusBar(grouped) != null
                && main.getString(R.string.main_counter, notifications, 1).equals(drawerTitle(main, R.id.nav_notifications)));
        assertEquals(1, state().notificationsFor(alice.id).size());

        // a tap on the entry opens the ray at the latest reflection and marks the row seen
        tap(controller, grouped);
        Intent ray = shadowOf(main).getNextStartedActivity();
        assertEquals(RayActivity.class.getName(), ray.getComponent().getClassName());
        assertEquals("ray-1", ray.getStringExtra("RAY_ID"));
        assertEquals("reflection-1", ray.getStringExtra("REFLECTION_ID"));
        waitClock(() -> notifications.equals(drawerTitle(main, R.id.nav_notifications)));
        assertTrue(notif(alice.id, 4).viewed_at != 0);
    }

    @Test
    public void directPushesReachChatProfileSettingsAndLocationAndFcmTakesTheSamePath() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        state().befriend(alice.id, bob.id);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView bottom = main.findViewById(R.id.bottom_navigation);

        // a chat message: status bar, messenger badge, delivered on the server (unread counts live as long as the
        // process, so earlier tests' messages still count here)
        int unread = Notification.getChatMessagesCounter();
        String id = UUID.randomUUID().toString();
        as(bob, "chat-message-send", "ChatItem[id]", id, "ChatItem[chat_id]", Chat.newUser(alice.id, "alice", null).id,
                "ChatItem[chat_type]", 0, "ChatItem[media_type]", 0, "ChatItem[info]", "hello alice");
        waitClock(() -> state().chatItems().get(0).status == 2);
        BadgeDrawable badge = bottom.getBadge(R.id.page_messenger);
        assertNotNull(badge);
        assertEquals(unread + 1, badge.getNumber());
        assertNotNull(statusBar("hello alice"));

        // the profile changed on the server: the app reloads it
        state().user(alice.id).is_in_chain = true;
        state().pushTo(alice.id, push("msg_type", 20));
        waitClock(() -> requested(UserProfileWorker.TAG));
        runWorker(new UserProfileWorker(App.getAppContext(), workerParameters()));
        NavigationView navigation = main.findViewById(R.id.navigation_view);
        assertTrue(navigation.getMenu().findItem(R.id.nav_wallet).isVisible());

        // bob asks where alice is: the location service starts for him
        as(bob, "user-request-location", "user_id", alice.id, "device_id", Utils.getDeviceId());
        Application app = (Application) App.getAppContext();
        waitClock(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        assertEquals("bob", service.getStringExtra("USERNAME"));

        // FCM hands its message to the same path; one for another user is left alone
        FCMMessagingService fcm = Robolectric.buildService(FCMMessagingService.class).get();
        Map<String, String> data = push("to_user_id", alice.id, "msg_type", 16, "user_id", bob.id, "username", "bob",
                "chat_id", Chat.newUser(bob.id, "bob", null).id, "chat_name", "bob", "chat_avatar", "", "chat_type", 0,
                "chat_item_id", UUID.randomUUID().toString(), "media_type", 0, "info", "second", "is_silent", "0", "ttl", 0);
        Map<String, String> other = new HashMap<>(data);
        other.put("to_user_id", Integer.toString(bob.id));
        Thread thread = new Thread(() -> {
            fcm.onMessageReceived(new RemoteMessage.Builder("app").setData(other).build());
            fcm.onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
        });
        thread.start();
        waitFor(() -> !thread.isAlive());
        waitClock(() -> bottom.getBadge(R.id.page_messenger).getNumber() == unread + 2);
    }
}
