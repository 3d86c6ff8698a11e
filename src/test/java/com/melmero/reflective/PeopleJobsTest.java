package com.melmero.reflective;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.melmero.reflective.server.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

// User profile, friends and pickers, block and report: from MainActivity against the local server,
// with a second user acting through the server's own functions.
public class PeopleJobsTest extends AppTest {

    // ------------------------------------------------------------------ helpers (NotificationJobsTest uses them too)

    // A REST call as another user (what that user's app would send)
    static String as(State.Login who, String function, Object... keyValues) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < keyValues.length; i += 2) {
                body.append(body.length() == 0 ? "" : "&").append(keyValues[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(keyValues[i + 1]), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(App.REST_API_URL + "/" + function).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + who.authKey);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            assertEquals(function, 200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // Like waitFor, with the app's clock running (delayed posts: the poll, search delays, view checks)
    static void waitClock(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + PATIENCE;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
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

    static void drawer(MainActivity main, int itemId) {
        NavigationView navigation = main.findViewById(R.id.navigation_view);
        navigation.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    static String drawerTitle(MainActivity main, int itemId) {
        NavigationView navigation = main.findViewById(R.id.navigation_view);
        return navigation.getMenu().findItem(itemId).getTitle().toString();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        AlertDialog dialog = dialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // The row of a user list that shows this username
    static View row(RecyclerView list, String username) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView name = child.findViewById(R.id.username);
            if (name != null && name.getText().toString().startsWith(username)) {
                return child;
            }
        }
        return null;
    }

    static String rowInfo(RecyclerView list, String username) {
        View row = row(list, username);
        return row == null ? null : ((TextView) row.findViewById(R.id.info)).getText().toString();
    }

    static UserListFragment userList(Fragment host, String type) {
        for (Fragment fragment : host.getChildFragmentManager().getFragments()) {
            if (fragment instanceof UserListFragment && type.equals(fragment.getArguments().getString("LIST_TYPE"))) {
                return (UserListFragment) fragment;
            }
        }
        return null;
    }

    static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    // The result a started-for-result activity set, handed back as Android does when it finishes
    static void finishWithResult(Activity caller, Intent request, Activity started) {
        shadowOf(caller).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }

    // The phone's part: its contacts provider with three contacts, answering ContactsContract.Data queries by mimetype
    public static class PhoneContacts extends ContentProvider {
        static final List<String> COLUMNS = List.of(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1);
        static final Object[][] ROWS = {
                {1L, "Bob B.", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "bob@example.com"},
                {1L, "Bob B.", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+41 79 555 01 01"},
                {2L, "Carol C.", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "carol@example.com"},
                {3L, "Dave D.", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "dave@example.org"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            assertEquals(ContactsContract.Data.CONTENT_URI, uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                if (Arrays.asList(selectionArgs).contains(row[2])) {
                    cursor.addRow(Arrays.stream(projection).map(column -> row[COLUMNS.indexOf(column)]).toArray());
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ user profile

    @Test
    public void profileFromReceivedRequestsConfirmsAndHandsTheStateBack() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        as(bob, "friend-request-add", "id", alice.id);

        MainActivity main = startMain();
        drawer(main, R.id.nav_friend_requests);
        UserListActivity requests = startNext(main, UserListActivity.class);
        assertEquals(requests.getString(R.string.title_activity_received_requests), requests.getTitle().toString());
        RecyclerView list = requests.findViewById(R.id.list);
        waitFor(() -> row(list, "bob") != null);
        row(list, "bob").performClick();

        Intent request = shadowOf(requests).peekNextStartedActivityForResult().intent;
        UserActivity profile = startNext(requests, UserActivity.class);
        Button friend = profile.findViewById(R.id.friend);
        waitFor(friend::isShown);
        assertEquals(profile.getString(R.string.user_action_confirm_request), friend.getText().toString());
        assertTrue(profile.findViewById(R.id.decline).isShown());
        friend.performClick();
        waitFor(() -> profile.getString(R.string.user_action_unfriend).contentEquals(friend.getText()));
        assertTrue(state().user(alice.id).friends.contains(bob.id));

        finishWithResult(requests, request, profile);
        assertEquals(requests.getString(R.string.text_request_confirmed), rowInfo(list, "bob"));
    }

    @Test
    public void profileFromPeopleSearchFollowsRequestsUnfriendsAndReports() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        state().createUser("carol", "secret-3", "carol@example.com");

        MainActivity main = startMain();
        main.findViewById(R.id.page_friends).performClick();
        idle();
        shadowOf(main).clickMenuItem(R.id.action_add);
        UserListActivity search = startNext(main, UserListActivity.class);
        ((EditText) search.findViewById(R.id.search)).setText("bo");
        RecyclerView list = search.findViewById(R.id.list);
        waitClock(() -> row(list, "bob") != null);
        assertNull(row(list, "carol"));
        row(list, "bob").performClick();
        UserActivity profile = startNext(search, UserActivity.class);
        Button follow = profile.findViewById(R.id.follow);
        Button friend = profile.findViewById(R.id.friend);
        waitFor(friend::isShown);

        follow.performClick();
        waitFor(() -> profile.getString(R.string.user_action_unfollow).contentEquals(follow.getText()));
        assertTrue(state().user(alice.id).following.contains(bob.id));
        assertEquals(profile.getString(R.string.user_action_add_friend), friend.getText().toString());
        friend.performClick();
        waitFor(() -> profile.getString(R.string.action_cancel_request).contentEquals(friend.getText()));
        assertTrue(state().user(alice.id).requestsSent.contains(bob.id));

        // bob confirms on his side; alice opens the profile again
        as(bob, "friend-request-confirm", "id", alice.id);
        UserActivity again = Robolectric.buildActivity(UserActivity.class, profile.getIntent()).setup().get();
        Button friendAgain = again.findViewById(R.id.friend);
        waitFor(() -> again.getString(R.string.user_action_unfriend).contentEquals(friendAgain.getText()));
        friendAgain.performClick();
        yes();
        waitFor(() -> again.getString(R.string.user_action_add_friend).contentEquals(friendAgain.getText()));
        assertTrue(state().user(bob.id).friends.isEmpty());

        shadowOf(again).clickMenuItem(R.id.action_content_spam);
        yes();
        waitFor(() -> again.getString(R.string.dialog_message_complaint_submitted).equals(dialogMessage()));
        assertTrue(as(alice, "user-info", "id", bob.id).contains("\"complained\":1"));
    }

    @Test
    public void ownProfileSavesNamesAndANewAvatar() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        MainActivity main = startMain();
        drawer(main, R.id.nav_profile);
        UserActivity profile = startNext(main, UserActivity.class);
        waitFor(() -> profile.findViewById(R.id.edit_form).isShown() && !profile.findViewById(R.id.progress).isShown());
        assertTrue(!profile.findViewById(R.id.actions).isShown());

        File photo = new File(profile.getCacheDir(), "me.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        profile.findViewById(R.id.change_photo).performClick();
        idle();
        shadowOf(dialog().getListView()).performItemClick(1);
        idle();
        Intent choose = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, choose.getAction());
        shadowOf(profile).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        ((EditText) profile.findViewById(R.id.first_name)).setText("Alice");
        ((EditText) profile.findViewById(R.id.about_edit)).setText("Hello from the map");
        profile.findViewById(R.id.save).performClick();
        waitFor(() -> profile.getString(R.string.user_profile_saved).equals(ShadowToast.getTextOfLatestToast()));

        State.User saved = state().user(alice.id);
        assertEquals("Alice", saved.first_name);
        assertEquals("Hello from the map", saved.about);
        String name = saved.photo_avatar.substring(saved.photo_avatar.lastIndexOf('/') + 1);
        assertTrue(name, name.endsWith(".png"));
        assertEquals(photo.length(), Files.size(state().mediaDir.resolve(name)));
        waitFor(() -> "Hello from the map".contentEquals(((TextView) profile.findViewById(R.id.about)).getText()));
    }

    @Test
    public void confirmingARequestTheSenderWithdrewSaysItIsGone() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        as(bob, "friend-request-add", "id", alice.id);

        MainActivity main = startMain();
        drawer(main, R.id.nav_friend_requests);
        UserListActivity requests = startNext(main, UserListActivity.class);
        RecyclerView list = requests.findViewById(R.id.list);
        waitFor(() -> row(list, "bob") != null);
        as(bob, "friend-request-delete", "id", bob.id, "user_id", alice.id);
        row(list, "bob").findViewById(R.id.confirm_button).performClick();
        waitFor(() -> requests.getString(R.string.error_friend_request_not_found).equals(dialogMessage()));
        assertTrue(state().user(alice.id).friends.isEmpty());
    }

    // ------------------------------------------------------------------ friends and pickers

    @Test
    public void friendsTabPagesAndCloseFriendsAreEditedThroughThePicker() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        for (int i = 1; i <= 12; i++) {
            State.Login friend = state().createUser(String.format("friend%02d", i), "secret-x", "f" + i + "@example.com");
            state().befriend(alice.id, friend.id);
        }

        MainActivity main = startMain();
        main.findViewById(R.id.page_friends).performClick();
        idle();
        Fragment friendsPage = main.getSupportFragmentManager().findFragmentByTag("PAGE_" + R.id.page_friends);
        RecyclerView friends = userList(friendsPage, UserListFragment.FRIENDS).getView().findViewById(R.id.list);
        // the server pages by 10: the second page follows the first as the list shows its end
        waitFor(() -> count(friends) == 12 && row(friends, "friend12") != null);

        TabLayout tabs = friendsPage.getView().findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        idle();
        UserListFragment closeFriends = userList(friendsPage, UserListFragment.CLOSE_FRIENDS);
        RecyclerView closeList = closeFriends.getView().findViewById(R.id.list);
        waitFor(() -> closeList.getAdapter().getItemCount() == 0 && closeFriends.getView().findViewById(R.id.list_empty).isShown());
        shadowOf(main).clickMenuItem(R.id.action_edit);
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(UserListFragment.SELECT_CLOSE_FRIENDS, request.getStringExtra("LIST_TYPE"));
        UserListActivity picker = startNext(main, UserListActivity.class);
        RecyclerView choices = picker.findViewById(R.id.list);
        waitFor(() -> row(choices, "friend02") != null);
        row(choices, "friend02").findViewById(R.id.check).performClick();
        waitFor(() -> state().user(alice.id).close.size() == 1);

        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        waitFor(() -> row(closeList, "friend02") != null && count(closeList) == 1);
    }

    @Test
    public void inviteFriendsSendsThePhonesContactsAndListsThoseWhoUseTheApp() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        state().createUser("carol", "secret-3", "carol@example.com");
        state().createUser("erin", "secret-4", "erin@example.com"); // not among the contacts
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);

        MainActivity main = startMain();
        main.findViewById(R.id.page_friends).performClick();
        idle();
        Fragment friendsPage = main.getSupportFragmentManager().findFragmentByTag("PAGE_" + R.id.page_friends);
        ViewGroup invite = userList(friendsPage, UserListFragment.FRIENDS).getView().findViewById(R.id.invite_friends_container);
        waitFor(() -> invite.isShown() && invite.getWidth() > 0 && invite.getHeight() > 0);
        assertEquals(main.getString(R.string.action_invite_friends), ((TextView) invite.getChildAt(0)).getText().toString());

        // the contacts permission refused: nothing is sent and the page stays
        invite.performClick();
        PermissionActivity ask = startNext(main, PermissionActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(ask).getNextStartedActivity().getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the user reads the system's question, then refuses
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(ask.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(invite.isShown());
        assertEquals("{\"list\":[]}", as(alice, "user-list", "type", UserListFragment.ADD_FRIENDS_CONTACTS, "device_id", Utils.getDeviceId()));

        // granted: the contacts who use the app are listed and one gets a friend request
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        invite.performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        UserListActivity contacts = startNext(main, UserListActivity.class);
        assertEquals(UserListFragment.ADD_FRIENDS_CONTACTS, contacts.getIntent().getStringExtra("LIST_TYPE"));
        RecyclerView list = contacts.findViewById(R.id.list);
        waitFor(() -> row(list, "bob") != null && row(list, "carol") != null);
        assertEquals(2, count(list));
        View add = row(list, "bob").findViewById(R.id.add_friend_button);
        waitFor(() -> add.isShown() && add.getWidth() > 0 && add.getHeight() > 0);
        add.performClick();
        waitFor(() -> state().user(alice.id).requestsSent.contains(bob.id));
        waitFor(() -> row(list, "bob").findViewById(R.id.delete_sent_button).isShown());
    }

    @Test
    public void recentPostsOfAFriendOpenFromTheFriendsList() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        state().befriend(alice.id, bob.id);
        as(bob, "ray-create", "Ray[id]", UUID.randomUUID().toString(), "Ray[description]", "Morning at the lake",
                "Ray[lat]", 46.2, "Ray[lng]", 6.1, "Ray[privacy]", 2);

        MainActivity main = startMain();
        main.findViewById(R.id.page_friends).performClick();
        idle();
        Fragment friendsPage = main.getSupportFragmentManager().findFragmentByTag("PAGE_" + R.id.page_friends);
        RecyclerView friends = userList(friendsPage, UserListFragment.FRIENDS).getView().findViewById(R.id.list);
        waitFor(() -> row(friends, "bob") != null);
        row(friends, "bob").findViewById(R.id.recent_posts_button).performClick();
        RayListActivity posts = startNext(main, RayListActivity.class);
        assertEquals(posts.getString(R.string.ray_list_title_recent_posts, "bob"), posts.getTitle().toString());
        RecyclerView rays = posts.findViewById(R.id.rays);
        waitFor(() -> {
            TextView description = rays.getChildCount() == 1 ? rays.getChildAt(0).findViewById(R.id.description) : null;
            return description != null && "Morning at the lake".contentEquals(description.getText());
        });
    }

    @Test
    public void friendPickerStartsAChatAndTheMultiplePickerSetsWhoSeesMyLocation() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        State.Login carol = state().createUser("carol", "secret-3", "carol@example.com");
        state().befriend(alice.id, bob.id);
        state().befriend(alice.id, carol.id);

        MainActivity main = startMain();
        main.findViewById(R.id.page_messenger).performClick();
        idle();
        main.findViewById(R.id.friends_button).performClick();
        Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
        UserListActivity picker = startNext(main, UserListActivity.class);
        RecyclerView list = picker.findViewById(R.id.list);
        waitFor(() -> row(list, "bob") != null);
        assertNotNull(row(list, picker.getString(R.string.text_current_user, "alice")));
        row(list, "bob").performClick();
        assertTrue(picker.isFinishing());
        finishWithResult(main, pick, picker);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(Chat.newUser(bob.id, "bob", null).id, ((Chat) chat.getSerializableExtra("CHAT")).id);

        drawer(main, R.id.nav_privacy_location);
        PrivacyLocationActivity privacy = startNext(main, PrivacyLocationActivity.class);
        android.widget.ListView levels = privacy.findViewById(R.id.list);
        waitFor(() -> levels.getChildCount() > 0 && levels.getChildAt(0).findViewById(R.id.add).isShown());
        levels.getChildAt(0).findViewById(R.id.add).performClick();
        Intent pickMany = shadowOf(privacy).peekNextStartedActivityForResult().intent;
        UserListActivity many = startNext(privacy, UserListActivity.class);
        RecyclerView choices = many.findViewById(R.id.list);
        waitFor(() -> row(choices, "carol") != null);
        row(choices, "bob").findViewById(R.id.check).performClick();
        row(choices, "carol").findViewById(R.id.check).performClick();
        shadowOf(many).clickMenuItem(R.id.action_submit);
        ArrayList<?> items = (ArrayList<?>) shadowOf(many).getResultIntent().getSerializableExtra("ITEMS");
        assertEquals(2, items.size());
        finishWithResult(privacy, pickMany, many);
        waitFor(() -> as(alice, "privacy-location-get").contains("\"username\":\"carol\""));
        String saved = as(alice, "privacy-location-get");
        assertTrue(saved, saved.contains("\"username\":\"bob\""));
    }

    @Test
    public void multiplePickerStopsAtTheServersLimit() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        State.Login carol = state().createUser("carol", "secret-3", "carol@example.com");
        state().befriend(alice.id, bob.id);
        state().befriend(alice.id, carol.id);
        // the server lowers the limit and tells the app through the settings push
        state().settings.add(new HashMap<>(Map.of("section", "Core", "key", "maxFriendsToSelect", "value", "1")));
        startMain();
        try {
            state().pushTo(alice.id, Map.of("msg_type", "22"));
            waitClock(() -> Settings.getInt("Core.maxFriendsToSelect") == 1);

            Intent intent = new Intent(App.getAppContext(), UserListActivity.class);
            intent.putExtra("LIST_TYPE", UserListFragment.SELECT_FRIENDS_MULTIPLE);
            UserListActivity many = Robolectric.buildActivity(UserListActivity.class, intent).setup().get();
            RecyclerView choices = many.findViewById(R.id.list);
            waitFor(() -> row(choices, "carol") != null);
            row(choices, "bob").findViewById(R.id.check).performClick();
            Checkable second = row(choices, "carol").findViewById(R.id.check);
            ((View) second).performClick();
            idle();
            assertEquals(many.getString(R.string.text_max_friends_to_select, 1), ShadowToast.getTextOfLatestToast());
            assertFalse(second.isChecked());
            shadowOf(many).clickMenuItem(R.id.action_submit);
            assertEquals(1, ((ArrayList<?>) shadowOf(many).getResultIntent().getSerializableExtra("ITEMS")).size());
        } finally {
            Setting limit = new Setting();
            limit.section = "Core";
            limit.key = "maxFriendsToSelect";
            limit.value = "10";
            Settings.update(new Setting[]{limit}); // static: later tests start from the default
        }
    }

    @Test
    public void sentRequestsListCancelsARequest() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        as(alice, "friend-request-add", "id", bob.id);

        MainActivity main = startMain();
        drawer(main, R.id.nav_sent_requests);
        UserListActivity sent = startNext(main, UserListActivity.class);
        RecyclerView list = sent.findViewById(R.id.list);
        waitFor(() -> row(list, "bob") != null);
        row(list, "bob").findViewById(R.id.delete_sent_button).performClick();
        waitFor(() -> sent.getString(R.string.text_sent_request_deleted).equals(rowInfo(list, "bob")));
        assertTrue(state().user(alice.id).requestsSent.isEmpty());
        assertTrue(state().notificationsFor(bob.id).isEmpty());
    }

    // ------------------------------------------------------------------ block and report

    @Test
    public void blockingAFollowerFromTheFollowersList() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        as(bob, "follower-add", "id", alice.id);

        MainActivity main = startMain();
        drawer(main, R.id.nav_followers);
        UserListActivity followers = startNext(main, UserListActivity.class);
        RecyclerView list = followers.findViewById(R.id.list);
        waitFor(() -> row(list, "bob") != null);
        row(list, "bob").findViewById(R.id.block_button).performClick();
        BlockUserActivity block = startNext(followers, BlockUserActivity.class);
        CheckBox blockFollower = block.findViewById(R.id.block_follower);
        waitFor(() -> block.findViewById(R.id.form).isShown() && !block.findViewById(R.id.progress).isShown());
        assertTrue(!blockFollower.isChecked());
        blockFollower.setChecked(true);
        block.onBackPressed();
        waitFor(block::isFinishing);

        assertTrue(state().user(bob.id).following.isEmpty());
        assertTrue(as(alice, "user-block-get", "id", bob.id).contains("\"block_follower\":1"));
    }
}
