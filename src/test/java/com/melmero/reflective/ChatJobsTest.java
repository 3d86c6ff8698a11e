package com.melmero.reflective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melmero.reflective.server.LocalServer;
import com.melmero.reflective.server.State;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

// Messenger and chat, from MainActivity against the local server, with bob acting through the server
public class ChatJobsTest extends AppTest {
    @Test
    public void messengerListsAChatAndTheChatSendsAndReceives() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = bob(alice);
        MainActivity main = startMain();

        send(bob, alice, "Hi Alice", 0);
        RecyclerView list = showMessenger(main);
        poll(() -> texts(list).contains("Hi Alice"));
        assertTrue(texts(list).toString(), texts(list).contains("bob"));

        // the chat from its row: bob's message came through the poll into the encrypted store, and went back delivered
        tap(list.getChildAt(0));
        ChatActivity chat = startNext(main, ChatActivity.class);
        RecyclerView messages = chat.findViewById(R.id.chat);
        waitFor(() -> texts(messages).contains("Hi Alice"));
        assertEquals(ChatItem.STATUS_DELIVERED, state().chatItems().get(0).status);

        // bob types: alice sees it
        call(server, bob, "chat-typing", "ChatItem[chat_id]", Chat.userIdToChatId(alice.id), "ChatItem[chat_type]", "0", "ChatItem[typing]", "1");
        TextView typing = chat.findViewById(R.id.typing);
        poll(() -> typing.getVisibility() == View.VISIBLE);
        assertEquals("bob is typing…", typing.getText().toString());

        // alice answers: her typing goes to bob, the message is shown sent, then bob's device reports it delivered
        CustomEditText message = chat.findViewById(R.id.message);
        message.setText("Hi Bob");
        chat.findViewById(R.id.submit).performClick();
        waitFor(() -> state().chatItems().size() == 2);
        State.ChatMessage sent = lastFrom(alice);
        assertEquals("Hi Bob", sent.info);
        assertTrue(state().pushesFor(bob.id).stream().anyMatch(p -> "18".equals(p.data.get("msg_type"))));
        waitFor(() -> statusIcon(messages, "Hi Bob") == R.drawable.ic_done);
        call(server, bob, "chat-message-status", "ChatItem[id]", sent.id, "ChatItem[chat_id]", Chat.userIdToChatId(bob.id),
                "ChatItem[chat_type]", "0", "ChatItem[status]", "2");
        poll(() -> statusIcon(messages, "Hi Bob") == R.drawable.ic_done_all);
        assertEquals(ChatItem.STATUS_DELIVERED, storedInt("status", sent.id));
    }

    @Test
    public void photoFromTheCameraIsUploadedAndSent() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = bob(alice);
        Robolectric.setupContentProvider(CameraRoll.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ChatActivity chat = openChat(Chat.newUser(bob.id, "bob", null));

        chat.findViewById(R.id.attach).performClick();
        chat.findViewById(R.id.send_photo).performClick();
        Intent capture = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes the photo where it was asked to
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (OutputStream os = chat.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);

        runSync();
        waitFor(() -> state().chatItems().size() == 1);
        State.ChatMessage sent = lastFrom(alice);
        assertEquals(bob.id, sent.to);
        assertEquals(ChatItem.MEDIA_TYPE_REFLECTION, sent.media_type);
        assertTrue(state().reflections().stream().anyMatch(r -> sent.info.contains(r.id) && r.media_type == 0));
        assertEquals(ChatItem.STATUS_SENT, storedInt("status", sent.id));
    }

    @Test
    public void linkInAMessageShowsThePagePreview() throws Exception {
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/trip", exchange -> {
            byte[] page = ("<html><head><title>Plain</title><meta property=\"og:title\" content=\"Our trip\">"
                    + "<meta property=\"og:description\" content=\"Photos from the lake\"></head><body>x</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        try {
            State.Login alice = signIn("alice", "secret-1");
            State.Login bob = bob(alice);
            ChatActivity chat = openChat(Chat.newUser(bob.id, "bob", null));
            String link = "http://127.0.0.1:" + site.getAddress().getPort() + "/trip";

            ((CustomEditText) chat.findViewById(R.id.message)).setText("Look " + link);
            chat.findViewById(R.id.submit).performClick();
            RecyclerView messages = chat.findViewById(R.id.chat);
            waitFor(() -> texts(messages).contains("Our trip"));
            assertTrue(texts(messages).contains("Photos from the lake"));
            waitFor(() -> lastFrom(alice) != null);
            assertEquals("Our trip", storedString("og_title", lastFrom(alice).id));
        } finally {
            site.stop(0);
        }
    }

    @Test
    public void disappearingMessagesChosenInMessengerPrivacyGoWithEachMessage() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = bob(alice);
        MainActivity main = startMain();
        showMessenger(main);

        assertNotNull(main.getToolbar().getMenu().findItem(R.id.action_privacy));
        main.getToolbar().getMenu().performIdentifierAction(R.id.action_privacy, 0);
        MessengerPrivacyActivity privacy = startNext(main, MessengerPrivacyActivity.class);
        ListView options = privacy.findViewById(R.id.list);
        assertEquals("Off", options.getItemAtPosition(0).toString());
        options.performItemClick(options.getChildAt(0), 0, 0);
        Intent request = shadowOf(privacy).getNextStartedActivityForResult().intent;
        // Android tells the screen started for a result who asked
        org.robolectric.android.controller.ActivityController<MessengerPrivacyActivity> controller =
                Robolectric.buildActivity(MessengerPrivacyActivity.class, request);
        shadowOf(controller.get()).setCallingActivity(privacy.getComponentName());
        MessengerPrivacyActivity values = controller.setup().get();
        ListView choices = values.findViewById(R.id.list);
        assertEquals("1 day", choices.getItemAtPosition(1).toString());
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        assertTrue(values.isFinishing());
        shadowOf(privacy).receiveResult(request, shadowOf(values).getResultCode(), shadowOf(values).getResultIntent());
        assertEquals("1 day", options.getItemAtPosition(0).toString());

        ChatActivity chat = openChat(Chat.newUser(bob.id, "bob", null));
        ((CustomEditText) chat.findViewById(R.id.message)).setText("See you");
        chat.findViewById(R.id.submit).performClick();
        waitFor(() -> lastFrom(alice) != null);
        assertEquals(86400, lastFrom(alice).ttl);
        assertEquals(86400, storedInt("ttl", lastFrom(alice).id));
    }

    @Test
    public void disappearingMessagesGoWhenTheirTimeIsUpIncomingOnesCountingFromSeen() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = bob(alice);
        send(bob, alice, "Burn after reading", 60);
        poll(() -> storedId("Burn after reading") != null);
        String incoming = storedId("Burn after reading");
        assertEquals(0, storedInt("viewed_at", incoming));

        ChatActivity chat = openChat(Chat.newUser(bob.id, "bob", null));
        RecyclerView messages = chat.findViewById(R.id.chat);
        waitFor(() -> texts(messages).contains("Burn after reading"));
        waitFor(() -> storedInt("viewed_at", incoming) != 0);

        // a one-minute message from the send button's menu
        ((CustomEditText) chat.findViewById(R.id.message)).setText("Gone soon");
        chat.findViewById(R.id.submit).performLongClick();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        int minute = 0;
        assertEquals("Disappearing in 1 minute", ((android.view.MenuItem) items.getItemAtPosition(minute)).getTitle().toString());
        items.performItemClick(items.getChildAt(minute), minute, minute);
        waitFor(() -> lastFrom(alice) != null);
        assertEquals(60, lastFrom(alice).ttl);
        String outgoing = lastFrom(alice).id;

        // a minute later both go; a message seen just now stays
        send(bob, alice, "Still here", 60);
        poll(() -> texts(messages).contains("Still here"));
        String seenNow = storedId("Still here");
        waitFor(() -> storedInt("viewed_at", seenNow) != 0);
        age("viewed_at", incoming, 61);
        age("created_at", outgoing, 61);
        age("created_at", seenNow, 61);
        poll(() -> !texts(messages).contains("Burn after reading") && !texts(messages).contains("Gone soon"));
        assertTrue(texts(messages).contains("Still here"));
        assertEquals(null, storedId("Burn after reading"));
    }

    @Test
    public void messagePartsAreJoinedInIndexOrderOnceAllHaveArrived() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = bob(alice);
        String text = "A long story, told in two parts";
        String encoded = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        String id = newId();
        state().pushTo(alice.id, part(bob, id, 1, encoded.substring(encoded.length() / 2)));
        poll(() -> state().pushesFor(alice.id).isEmpty());
        assertEquals(null, storedId(text));

        state().pushTo(alice.id, part(bob, id, 0, encoded.substring(0, encoded.length() / 2)));
        poll(() -> storedId(text) != null);
        assertEquals(id, storedId(text));
        ChatActivity chat = openChat(Chat.newUser(bob.id, "bob", null));
        waitFor(() -> texts(chat.findViewById(R.id.chat)).contains(text));
    }

    @Test
    public void replyFromTheNotificationSendsItAndClearsTheNotification() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = bob(alice);
        startMain();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        send(bob, alice, "Are you coming?", 0);
        poll(() -> chatNotification(manager) != null);
        android.app.Notification notification = chatNotification(manager);
        assertEquals("Are you coming?", notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        android.app.Notification.Action reply = notification.actions[0];
        Intent answer = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(Notification.KEY_CHAT_REPLY, "On my way");
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, results);
        reply.actionIntent.send(RuntimeEnvironment.getApplication(), 0, answer);

        waitFor(() -> lastFrom(alice) != null);
        assertEquals("On my way", lastFrom(alice).info);
        assertEquals(bob.id, lastFrom(alice).to);
        waitFor(() -> chatNotification(manager) == null);
    }

    @Test
    public void aStatusOnlyMovesOnSendingSentDelivered() {
        signIn("alice", "secret-1");
        ChatItem item = new ChatItem();
        item.id = newId();
        item.chat_id = Chat.userIdToChatId(7);
        item.user_id = Utils.getUser().id;
        item.type = ChatItem.TYPE_OUTGOING_MESSAGE;
        item.info = "Hello";
        item.status = ChatItem.STATUS_SENDING;
        item.create();

        item.updateStatus(ChatItem.STATUS_DELIVERED);
        assertEquals(ChatItem.STATUS_SENDING, storedInt("status", item.id));
        item.updateStatus(ChatItem.STATUS_SENT);
        assertEquals(ChatItem.STATUS_SENT, storedInt("status", item.id));
        item.updateStatus(ChatItem.STATUS_DELIVERED);
        assertEquals(ChatItem.STATUS_DELIVERED, storedInt("status", item.id));
        item.updateStatus(ChatItem.STATUS_SENT);
        assertEquals(ChatItem.STATUS_DELIVERED, storedInt("status", item.id));
        item.updateStatus(ChatItem.SEND_STATUS_ERROR_PRIVACY);
        assertEquals(ChatItem.STATUS_DELIVERED, storedInt("status", item.id));
    }

    // ---------------------------------------------------------------- helpers

    // The device's media store as the camera writes into it: a file per row
    public static class CameraRoll extends ContentProvider {
        private final Map<Long, File> mFiles = new HashMap<>();
        private final Map<Long, ContentValues> mRows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = mRows.size() + 1;
            try {
                mFiles.put(id, File.createTempFile("camera", ".jpg"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            mRows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            mRows.get(ContentUris.parseId(uri)).putAll(values);
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            long id = uri.getLastPathSegment().matches("\\d+") ? ContentUris.parseId(uri) : 0;
            String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            if (mRows.containsKey(id)) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = MediaStore.MediaColumns.SIZE.equals(columns[i]) ? mFiles.get(id).length()
                            : MediaStore.MediaColumns.DATA.equals(columns[i]) ? mFiles.get(id).getPath() : mRows.get(id).get(columns[i]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return mRows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(mFiles.get(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return mRows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }
    }

    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    State.Login bob(State.Login alice) {
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        state().befriend(alice.id, bob.id);
        return bob;
    }

    // bob's device sends a text message
    void send(State.Login from, State.Login to, String text, int ttl) throws Exception {
        call(server, from, "chat-message-send", "ChatItem[id]", newId(), "ChatItem[chat_id]", Chat.userIdToChatId(to.id),
                "ChatItem[chat_type]", "0", "ChatItem[media_type]", "0", "ChatItem[info]", text, "ChatItem[ttl]", Integer.toString(ttl));
    }

    Map<String, String> part(State.Login from, String id, int index, String info) {
        Map<String, String> data = new HashMap<>();
        data.put("msg_type", "36");
        data.put("user_id", Integer.toString(from.id));
        data.put("username", "bob");
        data.put("chat_id", Chat.userIdToChatId(from.id));
        data.put("chat_name", "bob");
        data.put("chat_type", "0");
        data.put("chat_item_id", id);
        data.put("media_type", "0");
        data.put("part_index", Integer.toString(index));
        data.put("part_count", "2");
        data.put("info", info);
        return data;
    }

    State.ChatMessage lastFrom(State.Login user) {
        State.ChatMessage last = null;
        for (State.ChatMessage message : state().chatItems()) {
            if (message.from == user.id && (last == null || message.created_at >= last.created_at)) {
                last = message;
            }
        }
        return last;
    }

    static RecyclerView showMessenger(MainActivity main) {
        main.findViewById(R.id.page_messenger).performClick();
        idle();
        return main.findViewById(R.id.list);
    }

    static ChatActivity openChat(Chat chat) {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("CHAT", chat)).setup().get();
        idle();
        return activity;
    }

    static android.app.Notification chatNotification(NotificationManager manager) {
        for (android.app.Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.actions != null && notification.actions.length > 0 && notification.actions[0].getRemoteInputs() != null) {
                return notification;
            }
        }
        return null;
    }

    // The upload service as Android runs it once SyncService.start asked for it
    static void runSync() {
        Intent intent = null;
        long end = System.currentTimeMillis() + PATIENCE;
        while (intent == null && System.currentTimeMillis() < end) {
            idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null && !SyncService.class.getName().equals(intent.getComponent().getClassName())) {
                intent = null;
            }
        }
        assertNotNull("SyncService not started", intent);
        org.robolectric.android.controller.ServiceController<SyncService> service =
                Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    // The encrypted chat store
    static int storedInt(String column, String id) {
        try (Cursor cursor = App.getCryptDbHelper().getReadableDatabase().query("chat", new String[]{column}, "id = ?",
                new String[]{id}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    static String storedString(String column, String id) {
        try (Cursor cursor = App.getCryptDbHelper().getReadableDatabase().query("chat", new String[]{column}, "id = ?",
                new String[]{id}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    static String storedId(String info) {
        try (Cursor cursor = App.getCryptDbHelper().getReadableDatabase().query("chat", new String[]{"id"}, "info = ?",
                new String[]{info}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    // Moves a stored time back, as if that many seconds had passed
    static void age(String column, String id, int seconds) {
        ContentValues values = new ContentValues();
        values.put(column, storedInt(column, id) - seconds);
        App.getCryptDbHelper().getWritableDatabase().update("chat", values, "id = ?", new String[]{id});
    }

    // Runs the app's clock on (the poll loop waits Core.pollInterval seconds between polls) until the condition holds
    static void poll(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + PATIENCE;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            pause();
        }
    }

    // Lets the app's background threads and the server work a little
    static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // What the other user's device does: a REST call to the local server with that user's auth key
    static JsonObject call(LocalServer server, State.Login who, String function, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/api/" + function).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + who.authKey);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = connection.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(function, 200, connection.getResponseCode());
        return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        idle();
    }

    // The status icon shown on the message with this text, or 0
    static int statusIcon(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View status = row.findViewById(R.id.status);
            if (status != null && texts(row).contains(text)) {
                return shadowOf(((ImageView) status).getDrawable()).getCreatedFromResId();
            }
        }
        return 0;
    }

    // The texts of the shown text views under view
    static List<String> texts(View view) {
        List<String> list = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            list.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                list.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return list;
    }
}
