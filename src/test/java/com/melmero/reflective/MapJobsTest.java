package com.melmero.reflective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.melmero.reflective.server.State;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

// Map and ray jobs from MainActivity's map page against the local server.
public class MapJobsTest extends AppTest {
    private static final double PARIS_LAT = 48.8566, PARIS_LNG = 2.3522;

    // ------------------------------------------------------------------ the other users' apps

    // A call to the local server as another user's app makes it: "<HTTP status> <JSON>"
    private String call(State.Login who, String function, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(App.REST_API_URL + "/" + function).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + who.authKey);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return code + " " + bytes.toString("UTF-8");
        }
    }

    private void rayBy(State.Login who, String id, double lat, double lng, String description, int privacy) throws Exception {
        String answer = call(who, "ray-create", "Ray[id]", id, "Ray[lat]", Double.toString(lat), "Ray[lng]", Double.toString(lng),
                "Ray[description]", description, "Ray[privacy]", Integer.toString(privacy), "Ray[lifespan]", "12");
        assertTrue(answer, answer.startsWith("200"));
    }

    private State.Ray serverRay(String description) {
        for (State.Ray ray : state().rays()) {
            if (description.equals(ray.description)) {
                return ray;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ the map page

    private static void cameraAt(double lat, double lng, float zoom) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit();
        editor.putFloat("map_lat", (float) lat).putFloat("map_lng", (float) lng).putFloat("map_zoom", zoom).commit();
    }

    private static MapFragment mapPage(MainActivity main) {
        return (MapFragment) main.getSupportFragmentManager().findFragmentByTag("PAGE_" + R.id.page_map);
    }

    private static SupportMapFragment mapView(MainActivity main) {
        for (Fragment f : mapPage(main).getChildFragmentManager().getFragments()) {
            if (f instanceof SupportMapFragment) {
                return (SupportMapFragment) f;
            }
        }
        throw new AssertionError("no map");
    }

    private static GoogleMap map(MainActivity main) {
        GoogleMap[] map = new GoogleMap[1];
        mapView(main).getMapAsync(m -> map[0] = m);
        settle(() -> map[0] != null);
        return map[0];
    }

    // What the map stand-in holds (its markers, its tile overlays)
    @SuppressWarnings("unchecked")
    private static <T> List<T> mapField(GoogleMap map, String name) {
        try {
            java.lang.reflect.Field field = GoogleMap.class.getDeclaredField(name);
            field.setAccessible(true);
            return new ArrayList<>((List<T>) field.get(map));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Marker markerAt(GoogleMap map, double lat, double lng) {
        for (Marker m : MapJobsTest.<Marker>mapField(map, "mMarkers")) {
            if (!m.isRemoved() && Math.abs(m.getPosition().latitude - lat) < 1e-5 && Math.abs(m.getPosition().longitude - lng) < 1e-5) {
                return m;
            }
        }
        return null;
    }

    // Time passes on the main looper (animations, delays) while the background work answers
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

    private static void pass() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void touch(View view, int action, float x, float y, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void longPress(View view, Point point) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, point.x, point.y, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(view, MotionEvent.ACTION_UP, point.x, point.y, down);
        idle();
    }

    private static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x, y, down);
        touch(view, MotionEvent.ACTION_UP, x, y, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void tapMarker(MainActivity main, GoogleMap map, Marker marker) {
        Point point = map.getProjection().toScreenLocation(marker.getPosition());
        tap(mapView(main).getView(), point.x, point.y - marker.getIcon().getBitmap().getHeight() / 2f);
    }

    // A row of the pop-up list shown last (androidx PopupMenu), chosen by its text
    private static void choosePopupItem(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no pop-up", popup);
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

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // The row of a list that shows `text`, found by going up from that text to a view holding `id`
    private static View rowOf(View root, String text, int id) {
        View label = findText(root, text);
        assertNotNull("no " + text, label);
        View row = label;
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void select(Spinner spinner, Object value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            if (value.equals(item) || (item instanceof KeyValuePair && value.equals(((KeyValuePair<?, ?>) item).getKey()))) {
                spinner.setSelection(i);
                pass();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + value + " in the spinner");
    }

    private static boolean markersAt(GoogleMap map, double[]... points) {
        for (double[] p : points) {
            if (markerAt(map, p[0], p[1]) == null) {
                return false;
            }
        }
        return true;
    }

    // Hands the result `child` finished with back to the activity that started it
    private static void returnResult(Activity parent, Activity child) {
        assertTrue("still open", child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    // ------------------------------------------------------------------ map

    @Test
    public void mapShowsTheRaysUsersAndHeatmapOfTheVisibleAreaAndDropsDeletedRays() throws Exception {
        State.Login me = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        state().befriend(me.id, bob.id);
        rayBy(bob, "r-seine", PARIS_LAT, PARIS_LNG, "by the Seine", 3);
        rayBy(bob, "r-louvre", 48.8606, 2.3376, "at the Louvre", 3);
        rayBy(bob, "r-tokyo", 35.6762, 139.6503, "far away", 3);
        call(bob, "ray-reflect", "id", "r-seine", "type", "0", "media_type", "4", "Reflection[id]", "f-seine",
                "Reflection[lat]", "48.857", "Reflection[lng]", "2.353", "Reflection[description]", "water");
        call(bob, "user-state-set", "lat", "48.85", "lng", "2.34", "device_id", "bobs-phone");
        cameraAt(PARIS_LAT, PARIS_LNG, 12);

        MainActivity main = startMain();
        GoogleMap map = map(main);
        settle(() -> markerAt(map, 48.8606, 2.3376) != null && markerAt(map, PARIS_LAT, PARIS_LNG) != null
                && markerAt(map, 48.85, 2.34) != null);
        assertNull(markerAt(map, 35.6762, 139.6503));
        assertEquals(1, mapField(map, "mTileOverlays").size());

        call(bob, "ray-delete", "id", "r-louvre");
        settle(() -> markerAt(map, 48.8606, 2.3376) == null);
        assertNotNull(markerAt(map, PARIS_LAT, PARIS_LNG));
    }

    // ------------------------------------------------------------------ send a ray

    @Test
    public void longPressSendsARayToChosenFriendsThatShowsOnTheMap() throws Exception {
        State.Login me = signIn("alice", "secret-1");
        State.Login carol = state().createUser("carol", "secret-3", "carol@example.com");
        State.Login dave = state().createUser("dave", "secret-4", "dave@example.com");
        state().befriend(me.id, carol.id);
        state().befriend(me.id, dave.id);
        cameraAt(PARIS_LAT, PARIS_LNG, 12);
        MainActivity main = startMain();
        GoogleMap map = map(main);
        View view = mapView(main).getView();
        Point point = new Point(view.getWidth() / 2, view.getHeight() / 3);
        LatLng spot = map.getProjection().fromScreenLocation(point);

        longPress(view, point);
        choosePopupItem("Send a ray here");
        RayCreateActivity create = startNext(main, RayCreateActivity.class);
        ((TextView) create.findViewById(R.id.edit_description)).setText("picnic at noon");
        assertShown(create.findViewById(R.id.lifespan));
        select(create.findViewById(R.id.lifespan), 24);
        Spinner privacy = create.findViewById(R.id.privacy);
        assertShown(privacy);
        select(privacy, Ray.PRIVACY_JUST_ME);
        // "+" on the open list's row: pick the friends who may see it too
        privacy.getAdapter().getDropDownView(privacy.getSelectedItemPosition(), null, privacy).findViewById(R.id.add).performClick();
        UserListActivity picker = startNext(create, UserListActivity.class);
        settle(() -> findText(picker.getWindow().getDecorView(), "carol") != null);
        rowOf(picker.getWindow().getDecorView(), "carol", R.id.check).findViewById(R.id.check).performClick();
        shadowOf(picker).clickMenuItem(R.id.action_submit);
        returnResult(create, picker);
        tapShown(create.findViewById(R.id.create));
        settle(create::isFinishing);
        returnResult(main, create);

        State.Ray ray = serverRay("picnic at noon");
        assertNotNull(ray);
        assertEquals(me.id, ray.creator_id);
        assertEquals(spot.latitude, ray.lat, 1e-6);
        assertEquals(spot.longitude, ray.lng, 1e-6);
        assertEquals(24, ray.lifespan);
        assertEquals(Ray.PRIVACY_JUST_ME, ray.privacy);
        assertTrue(call(carol, "ray-get", "id", ray.id).startsWith("200"));
        assertTrue(call(dave, "ray-get", "id", ray.id).startsWith("404"));
        settle(() -> markerAt(map, ray.lat, ray.lng) != null);
    }

    // ------------------------------------------------------------------ edit a ray

    @Test
    public void rayOpenedFromTheMapIsEditedAndShowsTheChange() throws Exception {
        State.Login me = signIn("alice", "secret-1");
        rayBy(me, "r-mine", PARIS_LAT, PARIS_LNG, "old words", 3);
        cameraAt(PARIS_LAT, PARIS_LNG, 12);
        MainActivity main = startMain();
        GoogleMap map = map(main);
        settle(() -> markerAt(map, PARIS_LAT, PARIS_LNG) != null);

        tapMarker(main, map, markerAt(map, PARIS_LAT, PARIS_LNG));
        RayActivity rayActivity = startNext(main, RayActivity.class);
        TextView description = rayActivity.findViewById(R.id.description);
        settle(() -> "old words".equals(description.getText().toString()));
        tapShown(rayActivity.findViewById(R.id.edit));
        choosePopupItem("Edit");
        RayEditActivity edit = startNext(rayActivity, RayEditActivity.class);
        ((TextView) edit.findViewById(R.id.edit_description)).setText("new words");
        shadowOf(edit).clickMenuItem(R.id.action_submit);
        settle(edit::isFinishing);
        returnResult(rayActivity, edit);

        assertEquals("new words", serverRay("new words").description);
        assertEquals("new words", description.getText().toString());
    }

    // ------------------------------------------------------------------ a ray to a user

    @Test
    public void rayToAFriendFromTheFriendsList() throws Exception {
        State.Login me = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        state().befriend(me.id, bob.id);
        MainActivity main = startMain();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.page_friends);
        settle(() -> findText(main.getWindow().getDecorView(), "bob") != null);

        rowOf(main.getWindow().getDecorView(), "bob", R.id.send_ray_button).findViewById(R.id.send_ray_button).performClick();
        RayCreateActivity create = startNext(main, RayCreateActivity.class);
        ((TextView) create.findViewById(R.id.edit_description)).setText("just for you");
        tapShown(create.findViewById(R.id.create));
        settle(create::isFinishing);

        State.Ray ray = serverRay("just for you");
        assertEquals(bob.id, ray.to_user_id);
        assertEquals(Ray.PRIVACY_JUST_ME, ray.privacy);
        boolean pushed = false;
        for (State.PollItem push : state().pushesFor(bob.id)) {
            pushed |= "2".equals(push.data.get("msg_type")) && ray.id.equals(push.data.get("ray_id"));
        }
        assertTrue("bob is told of the ray", pushed);
    }

    // ------------------------------------------------------------------ filters, and the rules under them

    @Test
    public void filtersPickTheRaysByCreatorAndAgeAndExpiredRaysStayHidden() throws Exception {
        State.Login me = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        State.Login carol = state().createUser("carol", "secret-3", "carol@example.com");
        state().befriend(me.id, bob.id);
        double[] mine = {48.8530, 2.3499}, friends = {48.8606, 2.3376}, friendsOld = {48.8738, 2.2950},
                strangers = {48.8462, 2.3372}, expired = {48.8635, 2.3275};
        rayBy(me, "r-mine", mine[0], mine[1], "mine", 0);
        rayBy(bob, "r-friend", friends[0], friends[1], "friend", 2);
        rayBy(bob, "r-friend-old", friendsOld[0], friendsOld[1], "friend old", 2);
        rayBy(carol, "r-stranger", strangers[0], strangers[1], "stranger", 3);
        rayBy(carol, "r-expired", expired[0], expired[1], "expired", 3);
        serverRay("friend old").created_at -= 2 * 24 * 3600;
        serverRay("friend old").lifespan = 0; // forever
        serverRay("expired").lifespan = 1;
        serverRay("expired").created_at -= 2 * 3600;
        try {
            cameraAt(48.858, 2.33, 12);
            MainActivity main = startMain();
            GoogleMap map = map(main);
            settle(() -> markersAt(map, mine, friends, friendsOld, strangers));
            assertNull(markerAt(map, expired[0], expired[1]));
            // the server turns the filters on and tells the app to fetch its settings again
            state().settings.add(java.util.Map.of("section", "MainScreen", "key", "filtersVisible", "value", "1"));
            state().pushTo(me.id, java.util.Map.of("msg_type", Integer.toString(Notification.APPLICATION_SETTINGS)));
            View filters = main.findViewById(R.id.filter_layout);
            settle(() -> filters.getVisibility() == View.VISIBLE);

            Spinner privacy = main.findViewById(R.id.privacy);
            Spinner timeFrame = main.findViewById(R.id.time_frame);
            select(privacy, Ray.PRIVACY_FRIENDS);
            settle(() -> markerAt(map, mine[0], mine[1]) == null && markerAt(map, strangers[0], strangers[1]) == null);
            assertTrue(markersAt(map, friends, friendsOld));

            select(timeFrame, 24);
            settle(() -> markerAt(map, friendsOld[0], friendsOld[1]) == null);
            assertTrue(markersAt(map, friends));

            select(timeFrame, 0);
            select(privacy, 3); // non-friends
            settle(() -> markersAt(map, strangers) && markerAt(map, friends[0], friends[1]) == null);
            select(privacy, Ray.PRIVACY_JUST_ME);
            settle(() -> markersAt(map, mine) && markerAt(map, strangers[0], strangers[1]) == null);
        } finally {
            Setting off = new Setting();
            off.section = "MainScreen";
            off.key = "filtersVisible";
            off.value = "0";
            Settings.update(new Setting[]{off});
        }
    }

    // ------------------------------------------------------------------ place and ray search

    @Test
    public void searchFindsPlacesNearTheMapAndRaysAndGoesThere() throws Exception {
        signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        rayBy(bob, "r-tower", 48.8590, 2.2950, "tower picnic", 3);
        cameraAt(48.8566, 2.32, 12);
        MainActivity main = startMain();
        GoogleMap map = map(main);
        settle(() -> markerAt(map, 48.8590, 2.2950) != null);

        MenuItem searchItem = main.getToolbar().getMenu().findItem(R.id.action_search);
        searchItem.expandActionView();
        idle();
        AutoCompleteTextView search = searchItem.getActionView().findViewById(R.id.place_search);
        search.setText("tower");
        settle(() -> search.getAdapter().getCount() > 0);
        List<String> found = new ArrayList<>();
        int place = -1, ray = -1;
        for (int i = 0; i < search.getAdapter().getCount(); i++) {
            Object item = search.getAdapter().getItem(i);
            if (item instanceof RaySearch) {
                found.add("ray " + ((RaySearch) item).description);
                ray = i;
            } else {
                found.add("place " + ((AutocompletePrediction) item).getPrimaryText(null));
                place = ((AutocompletePrediction) item).getPrimaryText(null).toString().equals("Eiffel Tower") ? i : place;
            }
        }
        // Tokyo Tower is far from the map: places are looked up around what it shows
        assertEquals("[ray tower picnic, place Eiffel Tower]", found.toString());

        search.getOnItemClickListener().onItemClick(null, null, place, place);
        settle(() -> markerAt(map, 48.8584, 2.2945) != null);
        assertEquals(48.8584, map.getCameraPosition().target.latitude, 0.001);

        searchItem.expandActionView();
        search.setText("tower");
        settle(() -> search.getAdapter().getCount() > 0);
        search.getOnItemClickListener().onItemClick(null, null, ray, ray);
        settle(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("r-tower", startNext(main, RayActivity.class).getIntent().getStringExtra("RAY_ID"));
    }

    // ------------------------------------------------------------------ business spotlight

    private static <T extends RecyclerView.ViewHolder> T holder(RecyclerView list, Class<T> type) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            if (type.isInstance(h)) {
                return type.cast(h);
            }
        }
        return null;
    }

    private static void addAttribute(RecyclerView list, int type) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle(() -> holder(list, RayAttributeEditAdapter.FooterViewHolder.class) != null);
        holder(list, RayAttributeEditAdapter.FooterViewHolder.class).btnAddMore.performClick();
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(type));
        pass();
    }

    @Test
    public void businessSpotlightIsCreatedFromTheMapAndAnInvalidAttributeIsFlagged() throws Exception {
        signIn("alice", "secret-1");
        cameraAt(PARIS_LAT, PARIS_LNG, 15);
        MainActivity main = startMain();
        GoogleMap map = map(main);

        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_new_business_spotlight, 0);
        settle(() -> main.findViewById(R.id.temp_ray).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.text_confirm_new_business), ((TextView) main.findViewById(R.id.confirm_text)).getText().toString());
        main.findViewById(R.id.submit).performClick();
        BusinessSpotlightEditActivity edit = startNext(main, BusinessSpotlightEditActivity.class);
        RecyclerView list = edit.findViewById(R.id.list);
        settle(() -> holder(list, RayAttributeEditAdapter.HeaderViewHolder.class) != null);

        RayAttributeEditAdapter.HeaderViewHolder header = holder(list, RayAttributeEditAdapter.HeaderViewHolder.class);
        header.editDescription.setText("Cafe Lumiere");
        header.businessCategory.setSelection(1);
        settle(() -> header.businessType.getCount() > 1);
        header.businessType.setSelection(1);
        pass();
        BusinessType type = (BusinessType) header.businessType.getSelectedItem();

        addAttribute(list, RayAttribute.TYPE_PHONE);
        RayAttributeEditAdapter.PhoneViewHolder phone = holder(list, RayAttributeEditAdapter.PhoneViewHolder.class);
        Utils.setPhonePrefixSpinner(phone.phonePrefix, "FR");
        phone.value.setText("612345678");
        addAttribute(list, RayAttribute.TYPE_HOURS);
        RayAttributeEditAdapter.HoursViewHolder hours = holder(list, RayAttributeEditAdapter.HoursViewHolder.class);
        RayAttributeEditAdapter.Weekday monday = null;
        for (RayAttributeEditAdapter.Weekday day : hours.weekdays) {
            monday = day.day == java.util.Calendar.MONDAY ? day : monday;
        }
        monday.timeBegin.performClick();
        idle();
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog)
                ((androidx.fragment.app.DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("timePicker")).getDialog();
        picker.updateTime(10, 30);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Utils.timeToString(10, 30), monday.timeBegin.getText().toString());
        addAttribute(list, RayAttribute.TYPE_EMAIL);
        RayAttributeEditAdapter.BaseViewHolder email = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            email = h.getItemViewType() == RayAttribute.TYPE_EMAIL ? (RayAttributeEditAdapter.BaseViewHolder) h : email;
        }
        email.value.setText("cafe at lumiere");

        shadowOf(edit).clickMenuItem(R.id.action_submit);
        idle();
        assertEquals(edit.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertNull(serverRay("Cafe Lumiere"));

        email.value.setText("cafe@lumiere.example");
        shadowOf(edit).clickMenuItem(R.id.action_submit);
        settle(edit::isFinishing);
        returnResult(main, edit);

        State.Ray ray = serverRay("Cafe Lumiere");
        assertEquals(Ray.TYPE_BUSINESS, ray.type);
        assertEquals(type.id, ray.business_type_id);
        String attributes = ray.attribute_list.toString();
        assertTrue(attributes, attributes.contains("FR 33 612345678") && attributes.contains("cafe@lumiere.example")
                && attributes.contains("10:30-18:00"));
        settle(() -> markerAt(map, ray.lat, ray.lng) != null);
    }

    @Test
    public void businessSpotlightOpenedFromTheMapIsEdited() throws Exception {
        State.Login me = signIn("alice", "secret-1");
        String answer = call(me, "ray-create", "Ray[id]", "r-shop", "Ray[lat]", "48.8566", "Ray[lng]", "2.3522",
                "Ray[description]", "Corner shop", "Ray[privacy]", "3", "Ray[lifespan]", "0", "Ray[business_type_id]", "1",
                "Ray[attribute_list]", "[{\"id\":\"a1\",\"type\":1,\"sort_order\":1,\"value\":\"FR 33 100000000\"}]");
        assertTrue(answer, answer.startsWith("200"));
        cameraAt(PARIS_LAT, PARIS_LNG, 15);
        MainActivity main = startMain();
        GoogleMap map = map(main);
        settle(() -> markerAt(map, PARIS_LAT, PARIS_LNG) != null);
        tapMarker(main, map, markerAt(map, PARIS_LAT, PARIS_LNG));
        RayActivity rayActivity = startNext(main, RayActivity.class);
        View attributes = rayActivity.findViewById(R.id.attributes);
        settle(() -> findText(attributes, "+33100000000") != null);

        tapShown(rayActivity.findViewById(R.id.edit));
        choosePopupItem("Edit");
        BusinessSpotlightEditActivity edit = startNext(rayActivity, BusinessSpotlightEditActivity.class);
        RecyclerView list = edit.findViewById(R.id.list);
        settle(() -> holder(list, RayAttributeEditAdapter.PhoneViewHolder.class) != null);
        RayAttributeEditAdapter.PhoneViewHolder phone = holder(list, RayAttributeEditAdapter.PhoneViewHolder.class);
        assertEquals("100000000", phone.value.getText().toString());
        phone.value.setText("200000000");
        shadowOf(edit).clickMenuItem(R.id.action_submit);
        settle(edit::isFinishing);
        returnResult(rayActivity, edit);

        assertTrue(serverRay("Corner shop").attribute_list.toString().contains("FR 33 200000000"));
        settle(() -> findText(attributes, "+33200000000") != null);
    }

    // ------------------------------------------------------------------ previews strip: paging to the end
}
