package com.melmero.reflective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melmero.reflective.server.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// Ray jobs from MainActivity against the local server (view a ray, arrange, lists, share)
public class RayJobsTest extends AppTest {
    static final double LAT = 48.8566, LNG = 2.3522;
    private State.Login login;

    @Override
    protected State.Login signIn(String username, String password) {
        return login = super.signIn(username, password);
    }

    // ------------------------------------------------------------------ view a ray

    @Test
    public void rayFromTheMapShowsItsReflectionsAndDeletingItTakesItOffTheMap() {
        State.Login me = signIn("alice", "secret-1");
        ray(me, "r1", LAT, LNG, "picnic", 3);
        text(me, "r1", "f1", "bread");
        text(me, "r1", "f2", "cheese");
        ActivityController<MainActivity> controller = startMainAt(LAT, LNG);
        MainActivity main = controller.get();
        GoogleMap map = map(main);
        settle(() -> markers(map).size() == 1);

        tap(main, map, markers(map).get(0));
        RayActivity ray = startNext(main, RayActivity.class);
        View screen = ray.getWindow().getDecorView();
        settle(() -> findText(screen, "cheese") != null);
        assertEquals("picnic", ((TextView) ray.findViewById(R.id.description)).getText().toString());
        assertShown(ray.findViewById(R.id.description));
        assertEquals("Ray", title(ray));
        RecyclerView list = ray.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertShown(list.getChildAt(0));
        tapShown(ray.findViewById(R.id.reflect_toggle)); // every way to reflect fits the screen
        for (int button : new int[]{R.id.photo_reflection, R.id.video_reflection, R.id.gallery_reflection,
                R.id.text_reflection, R.id.voice_note_reflection}) {
            settle(() -> ray.findViewById(button).isShown() && ray.findViewById(button).getWidth() > 0);
            assertShown(ray.findViewById(button));
        }
        list.scrollToPosition(1);
        settle(() -> findText(screen, "bread") != null);

        tapShown(ray.findViewById(R.id.edit));
        choose("Delete");
        yes();
        settle(ray::isFinishing);
        controller.pause();
        returnResult(main, ray);
        controller.resume();
        settle(() -> markers(map).isEmpty());
        assertTrue(state().rays().isEmpty());
        assertTrue(state().reflections().isEmpty());
    }

    @Test
    public void privacyChangedOnTheRayPageDecidesWhoMayOpenIt() {
        State.Login me = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        State.Login carol = state().createUser("carol", "secret-3", "carol@example.com");
        state().befriend(me.id, bob.id);
        ray(me, "r1", LAT, LNG, "party", 3);
        RayActivity ray = openFromHistory(startMain(), "party");
        settle(() -> ray.findViewById(R.id.edit_privacy).isEnabled());

        android.widget.Spinner privacy = ray.findViewById(R.id.edit_privacy);
        assertShown(privacy);
        Utils.setIntegerSpinner(privacy, Ray.PRIVACY_FRIENDS);
        settle(() -> state().rays().get(0).privacy == Ray.PRIVACY_FRIENDS);
        assertTrue(get(bob, "ray-get", "id", "r1").startsWith("200"));
        assertTrue(get(carol, "ray-get", "id", "r1").startsWith("404"));
    }

    @Test
    public void aReflectionOpenedFromTheRayPageIsReportedAsInappropriate() {
        State.Login me = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        ray(bob, "r1", LAT, LNG, "market", 3);
        text(bob, "r1", "f1", "buy now!!!");
        ActivityController<MainActivity> controller = startMainAt(LAT, LNG);
        MainActivity main = controller.get();
        GoogleMap map = map(main);
        settle(() -> markers(map).size() == 1);
        tap(main, map, markers(map).get(0));
        RayActivity ray = startNext(main, RayActivity.class);
        RecyclerView list = ray.findViewById(R.id.list);
        settle(() -> findText(list, "buy now!!!") != null);

        tapShown(list.getChildAt(0));
        ReflectionActivity reflection = startNext(ray, ReflectionActivity.class);
        settle(() -> findText(reflection.getWindow().getDecorView(), "buy now!!!") != null);
        shadowOf(reflection).clickMenuItem(R.id.action_content_spam);
        yes();
        settle(() -> reflection.getString(R.string.dialog_message_complaint_submitted).equals(dialogMessage()));
        assertEquals(1, api(me, "reflection-get", "id", "f1").get("complained").getAsInt());
    }

    // ------------------------------------------------------------------ share with friends

    @Test
    public void sharingARayAndAReflectionNamesTheFriendsWhoMayNotSeeThem() {
        State.Login me = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        State.Login carol = state().createUser("carol", "secret-3", "carol@example.com");
        state().befriend(me.id, bob.id);
        state().befriend(me.id, carol.id);
        state().user(me.id).family.add(bob.id);
        ray(me, "r1", LAT, LNG, "family dinner", Ray.PRIVACY_FAMILY);
        text(me, "r1", "f1", "soup");
        RayActivity ray = openFromHistory(startMain(), "family dinner");
        settle(() -> findText(ray.getWindow().getDecorView(), "soup") != null);

        tapShown(ray.findViewById(R.id.share));
        pickFriends(ray, "bob", "carol");
        settle(() -> dialogMessage() != null);
        assertTrue(dialogMessage(), dialogMessage().startsWith("carol "));
        assertEquals(1, state().rays().get(0).shares.size());
        assertEquals(bob.id, state().rays().get(0).shares.get(0)[1]);
        yes();

        ((RecyclerView) ray.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.shares_layout).performClick();
        choose("Share with a user");
        pickFriends(ray, "carol", "bob");
        settle(() -> dialogMessage() != null);
        assertTrue(dialogMessage(), dialogMessage().startsWith("carol "));
        assertEquals(1, state().reflections().get(0).shares.size());
        assertEquals(bob.id, state().reflections().get(0).shares.get(0)[1]);
        boolean told = false;
        for (State.PollItem push : state().pushesFor(bob.id)) {
            told |= "15".equals(push.data.get("msg_type")) && "f1".equals(push.data.get("reflection_id"));
        }
        assertTrue("bob is told of the shared reflection", told);
    }

    // The friend picker the activity started: the named friends checked and chosen
    void pickFriends(Activity from, String... names) {
        UserListActivity picker = startNext(from, UserListActivity.class);
        RecyclerView list = picker.findViewById(R.id.list);
        for (String name : names) {
            settle(() -> rowOf(list, name) != null);
            rowOf(list, name).findViewById(R.id.check).performClick();
        }
        shadowOf(picker).clickMenuItem(R.id.action_submit);
        returnResult(from, picker);
    }

    // ------------------------------------------------------------------ arrange and bulk-delete

    @Test
    public void reflectionsSortedByTimeAreSavedInThatOrderAndSelectedOnesDeleted() {
        State.Login me = signIn("alice", "secret-1");
        ray(me, "r1", LAT, LNG, "trip", 3);
        text(me, "r1", "f1", "one", "Reflection[taken_at]", "300");
        text(me, "r1", "f2", "two", "Reflection[taken_at]", "100");
        text(me, "r1", "f3", "three", "Reflection[taken_at]", "200");
        MainActivity main = startMain();
        RecyclerView history = historyList(main);
        settle(() -> rowOf(history, "trip") != null);
        rowOf(history, "trip").findViewById(R.id.description).performClick();
        RayActivity ray = startNext(main, RayActivity.class);
        RecyclerView reflections = ray.findViewById(R.id.list);
        settle(() -> reflections.getAdapter().getItemCount() == 3);
        frames();
        assertShown(reflections.getChildAt(0));

        tapShown(ray.findViewById(R.id.edit));
        choose("Arrange");
        ArrangerActivity arranger = startNext(ray, ArrangerActivity.class);
        assertEquals("Arrange reflections", title(arranger));
        RecyclerView gallery = arranger.findViewById(R.id.gallery);
        settle(() -> gallery.getAdapter().getItemCount() == 3);
        assertEquals("[three, two, one]", arranged(gallery).toString());
        arranger.findViewById(R.id.sort_by_time).performClick();
        idle();
        assertEquals("[two, three, one]", arranged(gallery).toString());
        shadowOf(arranger).clickMenuItem(R.id.action_submit);
        settle(arranger::isFinishing);
        assertEquals("[two, three, one]", serverOrder("r1").toString());
        returnResult(ray, arranger);
        settle(() -> "two".equals(((NewsItem) newsItems(reflections).get(0)).reflection.description));

        tapShown(ray.findViewById(R.id.edit));
        choose("Arrange");
        ArrangerActivity second = startNext(ray, ArrangerActivity.class);
        RecyclerView items = second.findViewById(R.id.gallery);
        settle(() -> items.getAdapter().getItemCount() == 3);
        shadowOf(second).clickMenuItem(R.id.action_selection);
        check(items, 0);
        check(items, 2);
        assertEquals(second.getString(R.string.text_selected_number, 2), second.getTitle().toString());
        shadowOf(second).clickMenuItem(R.id.action_delete);
        yes();
        settle(() -> items.getAdapter().getItemCount() == 1);
        assertEquals("[three]", serverOrder("r1").toString());
        second.onBackPressed();
        returnResult(ray, second);
        settle(() -> newsItems(reflections).size() == 1);
        assertEquals("three", newsItems(reflections).get(0).reflection.description);
    }

    static void check(RecyclerView gallery, int position) {
        gallery.scrollToPosition(position);
        frames();
        gallery.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.check).performClick();
        frames();
    }

    static List<String> arranged(RecyclerView gallery) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < gallery.getAdapter().getItemCount(); i++) {
            gallery.scrollToPosition(i);
            frames();
            list.add(((ArrangerAdapter.ViewHolder) gallery.findViewHolderForAdapterPosition(i)).item.reflection.description);
        }
        return list;
    }

    // The reflections of the ray as the server hands them out (highest sort order first)
    List<String> serverOrder(String rayId) {
        List<State.Reflection> list = new ArrayList<>();
        for (State.Reflection f : state().reflections()) {
            if (rayId.equals(f.rayId)) {
                list.add(f);
            }
        }
        JsonObject news = api(login, "ray-news", "type", "5", "ray_id", rayId);
        List<String> order = new ArrayList<>();
        for (com.google.gson.JsonElement e : news.getAsJsonArray("list")) {
            order.add(e.getAsJsonObject().get("description").getAsString());
        }
        assertEquals(list.size(), order.size());
        return order;
    }

    @SuppressWarnings("unchecked")
    static List<NewsItem> newsItems(RecyclerView list) {
        try {
            Field field = NewsAdvancedAdapter.class.getDeclaredField("mList");
            field.setAccessible(true);
            return new ArrayList<>((List<NewsItem>) field.get(list.getAdapter()));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // ------------------------------------------------------------------ ray lists

    @Test
    public void historyPageListsOwnRaysPageByPageToTheEnd() {
        State.Login me = signIn("alice", "secret-1");
        for (int i = 1; i <= 13; i++) {
            ray(me, "r" + i, LAT, LNG, "ray " + i, 3);
        }
        MainActivity main = startMain();
        RecyclerView history = historyList(main);
        settle(() -> history.getAdapter().getItemCount() == State.LIST_PAGE);
        settle(() -> {
            history.scrollToPosition(history.getAdapter().getItemCount() - 1);
            return history.getAdapter().getItemCount() == 13;
        });
        for (int i = 0; i < 3; i++) {
            history.scrollToPosition(history.getAdapter().getItemCount() - 1);
            frames();
        }
        List<String> shown = texts(history);
        assertEquals(13, new java.util.HashSet<>(shown).size());
        assertTrue(shown.contains("ray 1") && shown.contains("ray 13"));
    }

    @Test
    public void drawerListsShowTheReceivedFavouriteAndSharedRaysAndOpenThem() {
        State.Login me = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        state().befriend(me.id, bob.id);
        api(bob, "ray-create", "Ray[id]", "to-me", "Ray[to_user_id]", Integer.toString(me.id), "Ray[description]", "for alice",
                "Ray[privacy]", "0");
        ray(bob, "liked", LAT, LNG, "sunset", 3);
        text(bob, "liked", "f1", "orange sky");
        api(me, "reflection-favorite", "id", "f1");
        ray(bob, "passed", LAT, LNG, "concert", 3);
        api(bob, "ray-share", "id", "passed", "to_user_ids", Integer.toString(me.id));
        ray(bob, "other", LAT, LNG, "nothing for alice", 3);
        MainActivity main = startMain();

        int[] items = {R.id.nav_received_rays, R.id.nav_favorites, R.id.nav_shares};
        String[] shown = {"for alice", "sunset", "concert"};
        for (int i = 0; i < items.length; i++) {
            drawer(main, items[i]);
            RayListActivity list = startNext(main, RayListActivity.class);
            RecyclerView rays = list.findViewById(R.id.rays);
            String description = shown[i];
            settle(() -> rowOf(rays, description) != null);
            assertEquals(1, rays.getAdapter().getItemCount());
            if (i == 1) {
                rowOf(rays, description).findViewById(R.id.description).performClick();
                RayActivity ray = startNext(list, RayActivity.class);
                settle(() -> findText(ray.getWindow().getDecorView(), "orange sky") != null);
            }
        }
    }

    @Test
    public void theMapAndAFriendsRowOpenRaysToReflectSearchAndRecentPosts() {
        State.Login me = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        State.Login carol = state().createUser("carol", "secret-3", "carol@example.com");
        state().befriend(me.id, bob.id);
        ray(bob, "lake", LAT + 0.001, LNG, "lake walk", 3);
        ray(bob, "far", 35.68, 139.76, "temple walk", 3);
        ray(bob, "park", LAT - 0.001, LNG, "park", 3);
        text(me, "park", "f1", "was there");
        ray(carol, "hidden", LAT, LNG + 0.001, "secret walk", Ray.PRIVACY_FRIENDS);
        MainActivity main = startMainAt(LAT, LNG).get();
        RecyclerView strip = main.findViewById(R.id.ray_gallery);
        settle(() -> strip.getChildCount() > 0 && ((RayGalleryAdapter) strip.getAdapter()).getItemCount() > 1);

        strip.getChildAt(0).performClick();
        assertEquals("[lake walk]", listed(startNext(main, RayListActivity.class)).toString());

        MenuItem search = main.getToolbar().getMenu().findItem(R.id.action_search);
        search.expandActionView();
        idle();
        ((TextView) search.getActionView().findViewById(R.id.place_search)).setText("walk");
        search.getActionView().findViewById(R.id.search_button).performClick();
        assertEquals("[lake walk, temple walk]", listed(startNext(main, RayListActivity.class)).toString());

        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.page_friends);
        settle(() -> findText(main.getWindow().getDecorView(), "bob") != null);
        View row = findText(main.getWindow().getDecorView(), "bob");
        while (row.findViewById(R.id.recent_posts_button) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.recent_posts_button).performClick();
        RayListActivity recent = startNext(main, RayListActivity.class);
        assertEquals("[lake walk, park, temple walk]", listed(recent).toString());
        assertEquals(recent.getString(R.string.ray_list_title_recent_posts, "bob"), recent.getTitle().toString());
    }

    // The descriptions of the rays a list shows once loaded, sorted
    static List<String> listed(RayListActivity activity) {
        RecyclerView rays = activity.findViewById(R.id.rays);
        settle(() -> rays.getChildCount() > 0 && rays.getChildAt(rays.getChildCount() - 1).findViewById(R.id.description) != null);
        List<String> list = texts(rays);
        java.util.Collections.sort(list);
        return list;
    }

    // The descriptions in a list of rays, row by row
    static List<String> texts(RecyclerView rays) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < rays.getAdapter().getItemCount(); i++) {
            rays.scrollToPosition(i);
            frames();
            list.add(((TextView) rays.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.description)).getText().toString());
        }
        return list;
    }

    @Test
    public void aRayGoneSinceTheListWasShownIsDroppedFromItWithAMessage() {
        State.Login me = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        api(bob, "ray-create", "Ray[id]", "to-me", "Ray[to_user_id]", Integer.toString(me.id), "Ray[description]", "for alice",
                "Ray[privacy]", "0");
        MainActivity main = startMain();
        drawer(main, R.id.nav_received_rays);
        RayListActivity list = startNext(main, RayListActivity.class);
        RecyclerView rays = list.findViewById(R.id.rays);
        settle(() -> rowOf(rays, "for alice") != null);

        api(bob, "ray-delete", "id", "to-me");
        rowOf(rays, "for alice").findViewById(R.id.description).performClick();
        RayActivity ray = startNext(list, RayActivity.class);
        settle(ray::isFinishing);
        returnResult(list, ray);
        settle(() -> findText(list.getWindow().getDecorView(), list.getString(R.string.error_ray_not_found)) != null);
        assertEquals(0, rays.getAdapter().getItemCount());
    }

    RayActivity openFromHistory(MainActivity main, String description) {
        RecyclerView history = historyList(main);
        settle(() -> rowOf(history, description) != null);
        rowOf(history, description).findViewById(R.id.description).performClick();
        return startNext(main, RayActivity.class);
    }

    static RecyclerView historyList(MainActivity main) {
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.page_history);
        idle();
        return main.getSupportFragmentManager().findFragmentByTag("PAGE_" + R.id.page_history).getView().findViewById(R.id.rays);
    }

    static void drawer(MainActivity main, int itemId) {
        ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(itemId, 0);
        idle();
    }

    // The shown row of a list that holds `text`
    static View rowOf(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ the other users' apps and the server

    // Calls the server as a user does from their own device: "<HTTP status> <JSON answer>"
    static String get(State.Login login, String function, String... params) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(App.REST_API_URL + "/" + function).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Authorization", "Bearer " + login.authKey);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            try (InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                return code + " " + new String(is.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    static JsonObject api(State.Login login, String function, String... params) {
        String answer = get(login, function, params);
        assertTrue(function + ": " + answer, answer.startsWith("200 "));
        return JsonParser.parseString(answer.substring(4)).getAsJsonObject();
    }

    static void ray(State.Login login, String id, double lat, double lng, String description, int privacy) {
        api(login, "ray-create", "Ray[id]", id, "Ray[lat]", Double.toString(lat), "Ray[lng]", Double.toString(lng),
                "Ray[description]", description, "Ray[privacy]", Integer.toString(privacy));
    }

    static void text(State.Login login, String rayId, String id, String description, String... more) {
        List<String> params = new ArrayList<>(List.of("id", rayId, "type", "0", "media_type", "4", "Reflection[id]", id,
                "Reflection[description]", description));
        params.addAll(List.of(more));
        api(login, "ray-reflect", params.toArray(new String[0]));
    }

    // ------------------------------------------------------------------ screens

    static ActivityController<MainActivity> startMainAt(double lat, double lng) {
        PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit().putFloat("map_lat", (float) lat)
                .putFloat("map_lng", (float) lng).putFloat("map_zoom", 12).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static GoogleMap map(MainActivity main) {
        MapFragment page = (MapFragment) main.getSupportFragmentManager().findFragmentByTag("PAGE_" + R.id.page_map);
        SupportMapFragment fragment = (SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map_layout);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        settle(() -> map[0] != null);
        return map[0];
    }

    @SuppressWarnings("unchecked")
    static List<Marker> markers(GoogleMap map) {
        try {
            Field field = GoogleMap.class.getDeclaredField("mMarkers");
            field.setAccessible(true);
            List<Marker> list = new ArrayList<>((List<Marker>) field.get(map));
            list.removeIf(Marker::isRemoved);
            return list;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // A finger tap on the marker's icon, through the activity as the screen delivers it
    static void tap(MainActivity main, GoogleMap map, Marker marker) {
        android.graphics.Point point = map.getProjection().toScreenLocation(marker.getPosition());
        int[] at = new int[2];
        main.findViewById(R.id.map_layout).getLocationInWindow(at);
        float x = at[0] + point.x, y = at[1] + point.y - marker.getIcon().getBitmap().getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    // The item of the pop-up menu shown last, by its title
    static void choose(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MenuItem && title.contentEquals(((MenuItem) item).getTitle())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    // "Yes" (or "OK") of the dialog shown last
    static void yes() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void returnResult(Activity parent, Activity child) {
        assertTrue("still open", child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // The app's clock runs on a little: layout passes and short delays come due
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    // Like waitFor, with the app's clock running (delayed posts such as marker animations come due)
    static void settle(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + PATIENCE;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
