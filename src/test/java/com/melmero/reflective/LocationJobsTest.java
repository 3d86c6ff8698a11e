package com.melmero.reflective;

import static com.melmero.reflective.RayJobsTest.api;
import static com.melmero.reflective.RayJobsTest.drawer;
import static com.melmero.reflective.RayJobsTest.findText;
import static com.melmero.reflective.RayJobsTest.map;
import static com.melmero.reflective.RayJobsTest.settle;
import static com.melmero.reflective.RayJobsTest.startMainAt;
import static com.melmero.reflective.ReflectionJobsTest.waitWithClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;


import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonElement;
import com.melmero.reflective.server.State;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

// Location presence and privacy, through the location stand-in: the device's fixes go to
// LocationManager, which the Play services location stand-in hands on to LocationCore and UserState
public class LocationJobsTest extends AppTest {
    private LocationManager mLocationManager;

    @Before
    public void deviceWithLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        mLocationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(mLocationManager).setLocationEnabled(true);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(mLocationManager).simulateLocation(location);
        idle();
    }

    @Test
    public void theMapPagePingsTheServerWithTheDevicesFix() {
        State.Login me = signIn("alice", "secret-1");
        startMainAt(48.85, 2.35);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        fix(48.8584, 2.2945);
        settle(() -> state().user(me.id).lat != null);
        assertEquals(48.8584, state().user(me.id).lat, 1e-6);
        assertEquals(2.2945, state().user(me.id).lng, 1e-6);
    }

    @Test
    public void aLocationRequestPushedByAFriendIsAnsweredWithAFreshFix() {
        State.Login me = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        state().befriend(me.id, bob.id);
        startMainAt(48.85, 2.35);
        api(me, "user-state-set", "lat", "1.0", "lng", "1.0", "device_id", Utils.getDeviceId());

        api(bob, "user-request-location", "user_id", Integer.toString(me.id));
        Intent start = waitForService();
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
        fix(40.4168, -3.7038);
        settle(() -> state().user(me.id).lat == 40.4168);
        assertEquals(-3.7038, state().user(me.id).lng, 1e-6);
        service.destroy();
    }

    private Intent waitForService() {
        Intent[] started = new Intent[1];
        settle(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals(LocationService.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    @Test
    public void theLocationPrivacyLevelChosenDecidesWhoSeesMeOnTheirMap() {
        State.Login me = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        State.Login carol = state().createUser("carol", "secret-3", "carol@example.com");
        state().befriend(me.id, bob.id);
        api(me, "user-state-set", "lat", "48.85", "lng", "2.35", "device_id", Utils.getDeviceId());
        MainActivity main = startMainAt(48.85, 2.35).get();
        assertTrue(seesMe(bob, me) && !seesMe(carol, me));

        drawer(main, R.id.nav_privacy_location);
        PrivacyLocationActivity privacy = startNext(main, PrivacyLocationActivity.class);
        assertEquals("Location privacy", title(privacy));
        ListView levels = privacy.findViewById(R.id.list);
        settle(() -> levels.getChildCount() == 5 && checked(levels) == 3);
        String[] titles = privacy.getResources().getStringArray(R.array.privacy_location_titles);
        assertEquals(titles[Ray.PRIVACY_FRIENDS], ((android.widget.TextView) levels.getChildAt(3).findViewById(R.id.title)).getText());

        levels.performItemClick(levels.getChildAt(4), 4, 4);
        settle(() -> checked(levels) == 4);
        assertTrue(seesMe(bob, me) && seesMe(carol, me));
        levels.performItemClick(levels.getChildAt(0), 0, 0);
        settle(() -> checked(levels) == 0);
        assertFalse(seesMe(bob, me) || seesMe(carol, me));
    }

    private static int checked(ListView levels) {
        for (int i = 0; i < levels.getChildCount(); i++) {
            if (levels.getChildAt(i).findViewById(R.id.check).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    // Whether the other user's map (ray-query of the visible area) shows me
    private static boolean seesMe(State.Login other, State.Login me) {
        for (JsonElement user : api(other, "ray-query", "southwest_lat", "48", "southwest_lng", "2", "northeast_lat", "49",
                "northeast_lng", "3").getAsJsonArray("user_list")) {
            if (user.getAsJsonObject().get("user_id").getAsInt() == me.id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showOnMapAsksTheFriendForAFreshFixAndGoesThere() throws Exception {
        State.Login me = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        state().befriend(me.id, bob.id);
        api(bob, "user-state-set", "lat", "51.5", "lng", "-0.12", "device_id", "bobs-phone");
        ActivityController<MainActivity> controller = startMainAt(48.85, 2.35);
        MainActivity main = controller.get();
        GoogleMap map = map(main);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.page_friends);
        settle(() -> findText(main.getWindow().getDecorView(), "bob") != null);

        showOnMapButton(main, "bob").performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof WaitLocationDialog && wait.isShowing());
        settle(() -> asked(bob, me));

        Thread.sleep(1100); // the answer is a later fix than the one the server had
        api(bob, "user-state-set", "lat", "51.51", "lng", "-0.13", "device_id", "bobs-phone");
        settle(() -> !wait.isShowing());
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), show.getComponent().getClassName());
        controller.newIntent(show);
        settle(() -> Math.abs(map.getCameraPosition().target.latitude - 51.51) < 1e-6);
        assertEquals(-0.13, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(main.getString(R.string.main_page_map), main.getToolbar().getTitle().toString());
    }

    @Test
    public void showOnMapTellsWhenAFriendHidesTheirLocationOrNeverAnswers() throws Exception {
        State.Login me = signIn("alice", "secret-1");
        State.Login bob = state().createUser("bob", "secret-2", "bob@example.com");
        State.Login carol = state().createUser("carol", "secret-3", "carol@example.com");
        state().befriend(me.id, bob.id);
        state().befriend(me.id, carol.id);
        api(bob, "privacy-location-set", "privacy_location", Integer.toString(Ray.PRIVACY_JUST_ME));
        api(carol, "user-state-set", "lat", "51.5", "lng", "-0.12", "device_id", "carols-phone");
        MainActivity main = startMainAt(48.85, 2.35).get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.page_friends);
        settle(() -> findText(main.getWindow().getDecorView(), "carol") != null);

        showOnMapButton(main, "bob").performClick();
        assertEquals(main.getString(R.string.error_show_location_disabled), RayJobsTest.dialogMessage());
        RayJobsTest.yes();
        showOnMapButton(main, "carol").performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        settle(() -> asked(carol, me));
        waitWithClock(5000, () -> !wait.isShowing()); // the dialog asks every 5 s and gives up after 30 s
        assertEquals(main.getString(R.string.error_location_timeout), RayJobsTest.dialogMessage());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    private static View showOnMapButton(MainActivity main, String username) {
        View row = findText(main.getWindow().getDecorView(), username);
        while (row.findViewById(R.id.show_on_map_button) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.show_on_map_button);
    }

    // A location request (msg_type 34) from `from` waits on the other user's devices
    private boolean asked(State.Login to, State.Login from) {
        for (State.PollItem push : state().pushesFor(to.id)) {
            Map<String, String> data = push.data;
            if ("34".equals(data.get("msg_type")) && Integer.toString(from.id).equals(data.get("user_id"))) {
                return true;
            }
        }
        return false;
    }
}
