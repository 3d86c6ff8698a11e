package com.melmero.reflective;

import static com.melmero.reflective.PublishJobsTest.api;
import static com.melmero.reflective.PublishJobsTest.row;
import static com.melmero.reflective.PublishJobsTest.runService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melmero.reflective.server.State;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

// Viewing reflections and background downloads, from MainActivity against the local server; the app's
// caching proxy and GlideApp as the screens use them
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest extends AppTest {
    static final String RAY = "11111111111111111111111111111111";
    static final String PHOTO = "22222222222222222222222222222222";
    static final String VIDEO = "33333333333333333333333333333333";
    static final String AUDIO = "44444444444444444444444444444444";
    static final String TEXT = "55555555555555555555555555555555";

    static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    // One second of a 440 Hz tone as 8 kHz 16-bit mono PCM
    static byte[] wav() {
        int samples = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        return b.array();
    }

    // A reflection with its file, as the other user's app uploads it (ray-reflect step 1, multipart); its URL
    static String upload(State.Login as, String rayId, String id, int mediaType, String name, byte[] data) throws IOException {
        String boundary = "===test===";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[] fields = {"id", rayId, "type", "0", "Reflection[id]", id, "media_type", "" + mediaType, "step", "1"};
        for (int i = rayId == null ? 4 : 0; i < fields.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"reflection_file\"; filename=\"" + name
                + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write(("\r\n--" + boundary + "--").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(App.BASE_URL + "/api/ray-reflect").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + as.authKey);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.getOutputStream().write(body.toByteArray());
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .get("reflection_url").getAsString();
        }
    }

    // The reflection as the server shows it to the user (view count, flashed, favourite, reported), null if hidden
    static JsonObject seen(State.Login user, String id) {
        try {
            return JsonParser.parseString(api(user, "reflection-get", "id", id)).getAsJsonObject();
        } catch (AssertionError | IOException e) {
            return null;
        }
    }

    // The page the reflection pager shows
    static View page(ReflectionActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReflectionFragment && activity.isCurrentFragment(fragment)) {
                return fragment.getView();
            }
        }
        return null;
    }

    static Bitmap shown(ImageView view) {
        Drawable drawable = view.getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // ------------------------------------------------------------------ viewing reflections

    @Test
    public void browseReceivedRayReflectionsAndActOnThem() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        State.Login carol = state().createUser("carol", "secret-3", "carol@example.com");
        state().befriend(alice.id, bob.id);
        state().befriend(alice.id, carol.id);
        api(bob, "ray-create", "Ray[id]", RAY, "Ray[to_user_id]", "" + alice.id, "Ray[description]", "Trip",
                "Ray[privacy_ex]", "2");
        upload(bob, RAY, PHOTO, 0, "photo.jpg", jpeg(Color.RED));
        byte[] video = new byte[64 * 1024];
        new Random(1).nextBytes(video);
        String videoUrl = upload(bob, RAY, VIDEO, 1, "clip.mp4", video);
        String audioUrl = upload(bob, RAY, AUDIO, 2, "tone.wav", wav());
        api(alice, "ray-reflect", "id", RAY, "type", "0", "media_type", "4", "Reflection[id]", TEXT,
                "Reflection[remark]", "Thanks!");

        // the drawer's received rays, Bob's ray
        MainActivity main = startMain();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_received_rays, 0);
        idle();
        RayListActivity rays = startNext(main, RayListActivity.class);
        row(rays.findViewById(R.id.rays), 0).itemView.findViewById(R.id.description).performClick();
        idle();
        RayActivity ray = startNext(rays, RayActivity.class);

        // the ray page shows the photo's preview, loaded by GlideApp
        RecyclerView list = ray.findViewById(R.id.list);
        NewsAdvancedAdapter.ViewHolder photoRow = null;
        for (int i = 0; i < 4; i++) {
            NewsAdvancedAdapter.ViewHolder holder = (NewsAdvancedAdapter.ViewHolder) row(list, i);
            if (PHOTO.equals(holder.item.reflection.id)) {
                photoRow = holder;
            }
        }
        ImageView preview = findView(photoRow.reflectionPreview, ImageView.class);
        waitFor(() -> shown(preview) != null);
        Bitmap bitmap = shown(preview);
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);

        // the photo full screen: viewed, flashed, favourite, shared with Carol, reported
        photoRow.itemView.performClick();
        idle();
        ReflectionActivity reflections = startNext(ray, ReflectionActivity.class);
        waitFor(() -> page(reflections) != null);
        View photo = page(reflections);
        waitFor(() -> "1".equals(text(photo, R.id.views)));
        assertEquals(1, seen(alice, PHOTO).get("view_count").getAsInt());
        photo.findViewById(R.id.flash).performClick();
        waitFor(() -> plural(R.plurals.number_of_flashes, 1).equals(text(photo, R.id.flashes)));
        assertEquals(1, seen(alice, PHOTO).get("is_flashed").getAsInt());
        photo.findViewById(R.id.favorite).performClick();
        waitFor(() -> photo.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        assertEquals(1, seen(alice, PHOTO).get("is_favorite").getAsInt());
        photo.findViewById(R.id.share).performClick();
        choosePopupItem(reflections, R.id.action_share_with_user);
        Intent pick = shadowOf(reflections).getNextStartedActivityForResult().intent;
        assertEquals("SELECT_FRIENDS_MULTIPLE", pick.getStringExtra("LIST_TYPE"));
        UserInfoLite carolItem = new UserInfoLite();
        carolItem.id = carol.id;
        carolItem.username = "carol";
        shadowOf(reflections).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("ITEMS", new ArrayList<>(Arrays.asList(carolItem))));
        waitFor(() -> plural(R.plurals.number_of_shares, 1).equals(text(photo, R.id.shares)));
        assertNotNull(seen(carol, PHOTO));
        shadowOf(reflections).clickMenuItem(R.id.action_content_spam);
        yes();
        waitFor(() -> seen(alice, PHOTO).get("complained").getAsInt() == 1);

        // the video and the voice play through the app's caching proxy, which keeps the server's files
        reflections.<CustomViewPager>findViewById(R.id.pager).setPosition(positionOf(reflections, VIDEO));
        idle();
        waitFor(() -> !Utils.isUrl(App.getProxyCache().getProxyUrl(videoUrl)));
        assertArrayEquals(video, Files.readAllBytes(new File(App.getProxyCache().getProxyUrl(videoUrl)).toPath()));
        reflections.<CustomViewPager>findViewById(R.id.pager).setPosition(positionOf(reflections, AUDIO));
        idle();
        waitFor(() -> !Utils.isUrl(App.getProxyCache().getProxyUrl(audioUrl)));
        assertArrayEquals(wav(), Files.readAllBytes(new File(App.getProxyCache().getProxyUrl(audioUrl)).toPath()));

        // her own text reflection: deleted, and gone from the ray page
        reflections.<CustomViewPager>findViewById(R.id.pager).setPosition(positionOf(reflections, TEXT));
        idle();
        shadowOf(reflections).clickMenuItem(R.id.action_delete);
        yes();
        waitFor(reflections::isFinishing);
        for (State.Reflection f : state().reflections()) {
            assertFalse(TEXT.equals(f.id));
        }
        shadowOf(ray).receiveResult(reflections.getIntent(), shadowOf(reflections).getResultCode(),
                shadowOf(reflections).getResultIntent());
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
    }

    // The item of the popup menu the screen shows, tapped
    static void choosePopupItem(Activity activity, int itemId) {
        idle();
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        for (View root : windows.getViews()) {
            ListView list = findView(root, ListView.class);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup menu item " + itemId);
    }

    static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String plural(int id, int count) {
        return App.getAppContext().getResources().getQuantityString(id, count, count);
    }

    static int positionOf(ReflectionActivity activity, String reflectionId) {
        return activity.getRay().reflectionIdToIndex(reflectionId);
    }

    // ------------------------------------------------------------------ background downloads

    // A photo Bob sends in the chat is fetched by the download service: preview for the chat, file for the gallery
    @Test
    public void receivedChatPhotoIsDownloadedInTheBackground() throws Exception {
        State.Login alice = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        state().befriend(alice.id, bob.id);
        startMain();
        upload(bob, null, PHOTO, 0, "photo.jpg", jpeg(Color.GREEN));
        String itemId = "66666666666666666666666666666666";
        api(bob, "chat-message-send", "ChatItem[id]", itemId, "ChatItem[chat_id]", String.format("%032x", alice.id),
                "ChatItem[chat_type]", "0", "ChatItem[media_type]", "1", "ChatItem[info]", AppUri.makeMedia(PHOTO, 0));

        runService(DownloadService.class, Settings.getInt("Core.pollInterval"));
        assertEquals(0, DatabaseUtils.queryNumEntries(App.getDbHelper().getReadableDatabase(), "download_queue"));
        assertTrue(Utils.fileExists(ChatItem.getPreviewFileName(itemId)));
        String saved = DatabaseUtils.stringForQuery(App.getDbHelper().getReadableDatabase(),
                "SELECT reflection_original FROM reflection WHERE id = ?", new String[]{PHOTO});
        assertArrayEquals(jpeg(Color.GREEN), readUri(saved));
    }

    static byte[] readUri(String uri) throws IOException {
        try (InputStream in = App.getAppContext().getContentResolver().openInputStream(android.net.Uri.parse(
                uri.startsWith("/") ? "file://" + uri : uri))) {
            return in.readAllBytes();
        }
    }

    // ------------------------------------------------------------------ the caching proxy

    @Test
    public void proxyServesRangeOfServerFileAndKeepsIt() throws Exception {
        byte[] data = new byte[300 * 1024];
        new Random(7).nextBytes(data);
        Files.write(state().mediaDir.resolve("clip.mp4"), data);
        String url = App.BASE_URL + "/media/clip.mp4";
        int[] percent = {0};
        App.getProxyCache().registerCacheListener((file, cachedUrl, percents) -> percent[0] = percents, url);

        HttpURLConnection c = (HttpURLConnection) new URL(App.getProxyCache().getProxyUrl(url)).openConnection();
        c.setRequestProperty("Range", "bytes=1000-1999");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 1000-1999/" + data.length, c.getHeaderField("Content-Range"));
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(data, 1000, 2000), in.readAllBytes());
        }
        // the whole file as a player reads it; then the proxy hands out its copy instead of the origin
        String whole = App.getProxyCache().getProxyUrl(url);
        if (Utils.isUrl(whole)) {
            try (InputStream in = new URL(whole).openStream()) {
                assertArrayEquals(data, in.readAllBytes());
            }
        }
        waitFor(() -> percent[0] == 100 && !Utils.isUrl(App.getProxyCache().getProxyUrl(url)));
        assertArrayEquals(data, Files.readAllBytes(new File(App.getProxyCache().getProxyUrl(url)).toPath()));
    }
}
