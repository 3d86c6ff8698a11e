package com.melmero.reflective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.melmero.reflective.server.State;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

// Publish and publish wizard from the map page of MainActivity, and the upload queue they fill,
// against the local server
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishJobsTest extends AppTest {
    static final String BOB_RAY = "0123456789abcdef0123456789abcdef";

    // The device's media store as the gallery reads it: one "files" table under the "media" authority
    public static class GalleryProvider extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INTEGER, bucket_display_name TEXT,"
                    + " orientation INTEGER, datetaken INTEGER, duration INTEGER, _display_name TEXT, mime_type TEXT,"
                    + " _size INTEGER, _data TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String id = uri.getLastPathSegment();
            if (id.matches("\\d+")) {
                selection = "_id = " + id;
            } else if (uri.getPathSegments().contains("images")) {
                selection = "media_type = 1" + (selection == null ? "" : " AND " + selection);
            }
            return db.query("files", projection, selection, args, null, null, sort);
        }

        @Override
        public String getType(Uri uri) {
            try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
                if (!cursor.moveToFirst()) {
                    throw new FileNotFoundException(uri.toString());
                }
                return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }

        // The camera app saving a photo: the row, then the change the media store announces
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert("files", null, values);
            getContext().getContentResolver().notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    Long.toString(id)), null);
            return Uri.withAppendedPath(uri, Long.toString(id));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    // Stands between the app and the local server: answers the first file uploads itself with the given errors
    static class Hop {
        final HttpServer server;
        final String[] errors;
        int uploads;

        Hop(String... errors) throws IOException {
            this.errors = errors;
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            App.REST_API_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
        }

        private void handle(HttpExchange exchange) throws IOException {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String error = null;
            if (type != null && type.startsWith("multipart")) {
                synchronized (this) {
                    error = uploads < errors.length ? errors[uploads] : null;
                    uploads++;
                }
            }
            byte[] reply;
            int status;
            if (error != null) {
                status = JsonParser.parseString(error).getAsJsonObject().get("status").getAsInt();
                reply = error.getBytes(StandardCharsets.UTF_8);
            } else {
                HttpURLConnection c = (HttpURLConnection) new URL(App.BASE_URL + exchange.getRequestURI()).openConnection();
                c.setRequestMethod(exchange.getRequestMethod());
                c.setRequestProperty("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
                if (body.length > 0) {
                    c.setRequestProperty("Content-Type", type);
                    c.setDoOutput(true);
                    c.getOutputStream().write(body);
                }
                status = c.getResponseCode();
                try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                    reply = in.readAllBytes();
                }
            }
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
    }

    private GalleryProvider mGallery;

    @Before
    public void setUpGallery() throws Exception {
        // LocalBroadcastManager is a process-wide singleton: the screens of earlier tests would still get the broadcasts
        java.lang.reflect.Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        mGallery = Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION);
    }

    @After
    public void closeGallery() {
        mGallery.db.close();
    }

    // A photo taken with the camera: a JPEG file and its media store row
    static long addMedia(GalleryProvider gallery, String name, int mediaType, String bucket, long durationMs) throws IOException {
        File file = new File(App.getAppContext().getExternalFilesDir(null), name);
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put("media_type", mediaType);
        values.put("bucket_display_name", bucket);
        values.put("orientation", 0);
        values.put("datetaken", System.currentTimeMillis() - 60000);
        values.put("duration", durationMs);
        values.put("_display_name", name);
        values.put("mime_type", mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? "video/mp4" : "image/jpeg");
        values.put("_size", file.length());
        values.put("_data", file.getAbsolutePath());
        return Long.parseLong(gallery.insert(MediaStore.Files.getContentUri("external"), values).getLastPathSegment());
    }

    static long addPhoto(GalleryProvider gallery, String name) throws IOException {
        return addMedia(gallery, name, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "Camera", 0);
    }

    // Another user acting through the server's API, as their own app does
    static String api(State.Login as, String function, String... keyValues) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(keyValues[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(App.BASE_URL + "/api/" + function).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + as.authKey);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(function, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // Alice signed in, her friend Bob, and the ray Bob sent her
    State.Login aliceWithBobsRay() throws IOException {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        state().befriend(alice.id, bob.id);
        api(bob, "ray-create", "Ray[id]", BOB_RAY, "Ray[to_user_id]", Integer.toString(alice.id), "Ray[description]", "For Alice");
        return alice;
    }

    // The target page's ray list, once the gallery page has turned to it: the turn waits for the photos' locations
    static RecyclerView rays(ShareActivity share) {
        waitFor(() -> share.findViewById(R.id.rays) != null);
        return share.findViewById(R.id.rays);
    }

    // The list's rows laid out as on a phone screen
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position
                && list.getAdapter().getItemViewType(position) != ProgressAdapter.VIEW_TYPE_PROGRESS);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    // The toolbar's next/submit button, once the page allows it
    static void next(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_submit) != null && toolbar.getMenu().findItem(R.id.action_submit).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_submit, 0);
        idle();
    }

    // The map page's "new spotlight" button, then its gallery or text button
    ShareActivity openWizard(MainActivity main, int button) {
        main.findViewById(R.id.new_spotlight).performClick();
        idle();
        main.findViewById(button).performClick();
        return startNext(main, ShareActivity.class);
    }

    // The gallery's first photos into Bob's ray and nowhere else; beforeSubmit runs on the last page
    void publishPhotosToBobsRay(MainActivity main, int count, Runnable beforeSubmit) {
        ShareActivity share = openWizard(main, R.id.new_spotlight_gallery);
        for (int i = 0; i < count; i++) {
            row(share.findViewById(R.id.gallery), i).itemView.performClick();
        }
        next(share);
        row(rays(share), 0).itemView.findViewById(R.id.check).performClick();
        next(share);
        beforeSubmit.run();
        next(share);
        waitFor(share::isFinishing);
    }

    // The upload service as Android runs it once SyncService.start asked for it, until it stops itself
    static void runService(Class<? extends android.app.Service> type) {
        runService(type, 0);
    }

    // ... letting the app's clock run on by so many seconds a step (the poll of the server, a retry delay)
    static void runService(Class<? extends android.app.Service> type, int stepSeconds) {
        long end = System.currentTimeMillis() + PATIENCE;
        Intent intent = null;
        while (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            assertTrue(type.getSimpleName() + " not started", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(stepSeconds));
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                intent = new Intent(App.getAppContext(), Object.class);
            }
        }
        android.app.Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    static long queued() {
        return DatabaseUtils.queryNumEntries(App.getDbHelper().getReadableDatabase(), "sync_queue");
    }

    // The reflection the app keeps for the ray (what its ray page shows)
    static String storedUrl(String reflectionId) {
        return DatabaseUtils.stringForQuery(App.getDbHelper().getReadableDatabase(),
                "SELECT reflection FROM reflection WHERE id = ?", new String[]{reflectionId});
    }

    static State.Reflection reflectionIn(State state, String rayId) {
        for (State.Reflection f : state.reflections()) {
            if (rayId.equals(f.rayId)) {
                return f;
            }
        }
        return null;
    }

    // The device's network: none, mobile or Wi-Fi (ConnectivityManager.TYPE_*), told to the app's callbacks or not
    static void setNetwork(int type, boolean tell) {
        ConnectivityManager manager = App.getAppContext().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : tell ? new ArrayList<>(shadowOf(manager).getNetworkCallbacks())
                : new ArrayList<ConnectivityManager.NetworkCallback>()) {
            if (type < 0) {
                callback.onLost(ShadowNetwork.newInstance(1));
            } else {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            }
        }
        idle();
    }

    static void assertUploaded(State.Reflection reflection) {
        assertTrue(reflection.reflection, reflection.reflection.startsWith(App.BASE_URL + "/media/"));
    }

    // ------------------------------------------------------------------ publish

    @Test
    public void publishPhotoFromGalleryToReceivedRayNewSpotlightAndChat() throws Exception {
        State.Login alice = aliceWithBobsRay();
        addPhoto(mGallery, "IMG_1.jpg");

        MainActivity main = startMain();
        ShareActivity share = openWizard(main, R.id.new_spotlight_gallery);
        row(share.findViewById(R.id.gallery), 0).itemView.performClick();
        next(share);
        // Bob's ray, a new spotlight and a chat with Bob
        RecyclerView.ViewHolder ray = row(rays(share), 0);
        assertEquals("For Alice", ((TextView) ray.itemView.findViewById(R.id.description)).getText().toString());
        ray.itemView.findViewById(R.id.check).performClick();
        share.findViewById(R.id.new_spotlight).performClick();
        share.findViewById(R.id.send_to_chat).performClick();
        next(share);
        next(share);
        RecyclerView.ViewHolder friend = row(share.findViewById(R.id.list), 1);
        assertEquals("bob", ((TextView) friend.itemView.findViewById(R.id.username)).getText().toString());
        friend.itemView.findViewById(R.id.check).performClick();
        next(share);
        waitFor(share::isFinishing);

        // back on the map: publishing started, and the chat with Bob opens
        shadowOf(main).receiveResult(share.getIntent(), shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        idle();
        assertEquals(main.getString(R.string.text_publishing_started), ShadowToast.getTextOfLatestToast());
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob", ((Chat) chat.getSerializableExtra("CHAT")).name);

        // the queue uploads the photo: step 0 went at once, the file goes from the queue
        runService(SyncService.class);
        assertEquals(0, queued());
        State.Reflection inBobsRay = reflectionIn(state(), BOB_RAY);
        assertUploaded(inBobsRay);
        assertEquals(inBobsRay.reflection, storedUrl(inBobsRay.id));
        assertEquals(120, BitmapFactory.decodeFile(state().mediaDir.resolve(inBobsRay.id + ".jpg").toString()).getWidth());
        State.Ray spotlight = state().rays().get(1);
        assertEquals(1, spotlight.type);
        assertEquals(alice.id, spotlight.creator_id);
        assertUploaded(reflectionIn(state(), spotlight.id));
        State.ChatMessage message = state().chatItems().get(0);
        assertEquals(1, message.media_type);
        String mediaId = AppUri.parseReflection(message.info).reflectionId;
        assertUploaded(state().reflections().stream().filter(f -> f.id.equals(mediaId)).findFirst().get());
    }

    @Test
    public void publishStyledTextToNewSpotlight() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        MainActivity main = startMain();
        ShareActivity share = openWizard(main, R.id.new_spotlight_text);
        ((TextView) share.findViewById(R.id.remark)).setText("Sunny at the lake");
        row(share.findViewById(R.id.list), 3).itemView.performClick();
        next(share);
        // the target page checks a new spotlight once its ray list has loaded
        waitFor(() -> ((android.widget.Checkable) share.findViewById(R.id.new_spotlight)).isChecked());
        next(share);
        ((TextView) share.findViewById(R.id.edit_description)).setText("Lake days");
        next(share);
        waitFor(share::isFinishing);

        waitFor(() -> !state().reflections().isEmpty());
        State.Reflection text = state().reflections().get(0);
        assertEquals(4, text.media_type);
        assertEquals("Sunny at the lake", text.remark);
        assertEquals(3, text.style_id);
        State.Ray spotlight = state().rays().get(0);
        assertEquals(1, spotlight.type);
        assertEquals(alice.id, spotlight.creator_id);
        assertEquals("Lake days", spotlight.description);
        assertEquals(0, queued());
    }

    @Test
    public void offlinePhotoWaitsInTheQueueAndGoesWhenTheNetworkReturns() throws Exception {
        aliceWithBobsRay();
        addPhoto(mGallery, "IMG_1.jpg");
        publishPhotosToBobsRay(startMain(), 1, () -> setNetwork(-1, true));

        // step 0 and step 1 wait; nothing reached the server
        assertEquals(2, queued());
        assertTrue(state().reflections().isEmpty());

        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        runService(SyncService.class);
        assertEquals(0, queued());
        State.Reflection reflection = reflectionIn(state(), BOB_RAY);
        assertUploaded(reflection);
        assertEquals(reflection.reflection, storedUrl(reflection.id));
    }

    // Sync queue rules: a failed upload is tried again, a fatal error ("code": 1) ends it at once
    @Test
    public void uploadRetriesAfterServerErrorAndGivesUpOnFatalError() throws Exception {
        aliceWithBobsRay();
        addPhoto(mGallery, "IMG_1.jpg");
        addPhoto(mGallery, "IMG_2.jpg");
        Hop hop = new Hop("{\"name\":\"Internal Server Error\",\"message\":\"Try again\",\"code\":0,\"status\":500,\"type\":\"x\"}",
                "{\"name\":\"Data Validation Failed\",\"message\":\"Bad file\",\"code\":1,\"status\":422,\"type\":\"x\"}");

        publishPhotosToBobsRay(startMain(), 2, () -> { });
        runService(SyncService.class);

        // first photo: server error, fatal error, no third try; second photo: uploaded at the first try
        assertEquals(3, hop.uploads);
        assertEquals(0, queued());
        int uploaded = 0;
        for (State.Reflection f : state().reflections()) {
            uploaded += f.reflection.isEmpty() ? 0 : 1;
        }
        assertEquals(2, state().reflections().size());
        assertEquals(1, uploaded);
        hop.server.stop(0);
    }

    // Media type checks of the gallery: too long videos and the app's own saved media are not offered
    @Test
    public void galleryOffersOnlyPublishableMedia() throws Exception {
        signIn("alice", "secret-1");
        long photo = addPhoto(mGallery, "IMG_1.jpg");
        addMedia(mGallery, "VID_LONG.mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, "Camera",
                (Settings.getInt("Media.videoDuration") + 1) * 1000L);
        addMedia(mGallery, "SAVED.jpg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                Utils.getBucketName(0, Utils.BucketType.SAVED), 0);
        long video = addMedia(mGallery, "VID_SHORT.mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, "Camera", 5000);

        ShareActivity share = openWizard(startMain(), R.id.new_spotlight_gallery);
        RecyclerView gallery = share.findViewById(R.id.gallery);
        row(gallery, 1);
        idle();
        assertEquals(2, gallery.getAdapter().getItemCount());
        assertEquals(photo + video, gallery.getAdapter().getItemId(0) + gallery.getAdapter().getItemId(1));
    }

    // A photo that waits for Wi-Fi (multimedia_upload_photo = 1) stays queued on a mobile network (SyncWorker)
    @Test
    public void photoWaitsForWifiAndPeriodicWorkerSendsIt() throws Exception {
        aliceWithBobsRay();
        addPhoto(mGallery, "IMG_1.jpg");
        new PreferenceHelper().getSharedPreferences().edit().putString("multimedia_upload_photo", "1").commit();
        setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        publishPhotosToBobsRay(startMain(), 1, () -> { });
        runService(SyncService.class);
        assertEquals(1, queued());
        assertEquals("", reflectionIn(state(), BOB_RAY).reflection);

        // on Wi-Fi, the periodic worker's next run sends it
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        assertEquals(ListenableWorker.Result.success(), new SyncWorker(App.getAppContext(), new WorkerParameters(UUID.randomUUID(),
                Data.EMPTY, Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null)).doWork());
        runService(SyncService.class);
        assertEquals(0, queued());
        assertUploaded(reflectionIn(state(), BOB_RAY));
    }

    // ------------------------------------------------------------------ publish wizard

    @Test
    public void newCameraPhotoOffersThePublishWizard() throws Exception {
        signIn("alice", "secret-1");
        MainActivity main = startMain();
        addPhoto(mGallery, "IMG_NEW.jpg");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.main_new_content),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShareActivity share = startNext(main, ShareActivity.class);
        RecyclerView gallery = share.findViewById(R.id.gallery);
        row(gallery, 0);
        assertEquals(1, gallery.getAdapter().getItemCount());
        assertFalse(App.getMediaObserver().getShowPublishWizard());
    }
}
