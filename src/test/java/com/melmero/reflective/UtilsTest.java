package com.melmero.reflective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The rules of Utils that the screens' counts, sizes, durations, map bounds and stored auth token rest on
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void countsSizesAndDurationsShortenByTheirUnits() {
        assertEquals("999", Utils.countToShortString(999));
        assertEquals("1.5K", Utils.countToShortString(1560));
        assertEquals("12K", Utils.countToShortString(12345));
        assertEquals("3.4M", Utils.countToShortString(3_400_000));
        assertEquals("512 B", Utils.fileSizeToShortString(512));
        assertEquals("1.5 KB", Utils.fileSizeToShortString(1536));
        assertEquals("1:01", Utils.intToTimeString(61_000));
        assertEquals("1:01:01", Utils.intToTimeString(3_661_000));
    }

    @Test
    public void distancesAndBoundsFollowTheSphereAndTheDateLine() {
        double parisLondon = Utils.calculateDistance(new LatLng(48.8566, 2.3522), new LatLng(51.5074, -0.1278));
        assertEquals(343_500, parisLondon, 1_500);

        LatLngBounds acrossDateLine = new LatLngBounds(new LatLng(-1, 179), new LatLng(1, -179));
        LatLngBounds grown = Utils.expandBounds(acrossDateLine, 2);
        assertEquals(-2, grown.southwest.latitude, 1e-9);
        assertEquals(2, grown.northeast.latitude, 1e-9);
        assertTrue(grown.contains(new LatLng(0, 178.5)) && grown.contains(new LatLng(0, -178.5)));
        assertFalse(grown.contains(new LatLng(0, 0)));
        // 2 x 2 degrees at the equator is about 222 km square either side of the date line
        assertEquals(222.4 * 222.4, Utils.calculateArea(acrossDateLine.southwest, acrossDateLine.northeast), 200);
    }

    @Test
    public void theStoredAuthTokenIsEncodedAndRoundTrips() {
        String token = "kq3BfV0_auth-key";
        String encoded = Utils.encodeString(token);
        assertNotEquals(token, encoded);
        assertEquals(token, Utils.decodeString(encoded));
        Utils.setAuthToken(encoded);
        assertEquals(token, Utils.decodeString(Utils.getAuthToken()));
    }
}
