/*
 * Exercises the RiderLocation plugin and RiderLocationService through AppStart, with a
 * RestaurantServer on port 18443. The constants are step templates filled in per test: SERVER sets
 * the token and delivery 42 at version 3 with a chosen status, START calls start for an origin and
 * an order, FIX gives a GPS fix with a chosen accuracy, and WAIT moves the clock on 5 seconds. The
 * tests cover rejected starts, fixes sent to the restaurant, the ways the service ends, permission
 * prompts, currentPosition and settings.
 */
package com.ellavex.pos.billing;

import static org.hamcrest.CoreMatchers.hasItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RiderLocationPluginTest {
  /**
   * 64 characters, used both by the server and by start, so that the restaurant accepts the
   * rider's requests.
   */
  private static final String TOKEN = "0123456789abcdef".repeat(4);
  private static final String ALLOWED = "{\"allow\": [\"POST_NOTIFICATIONS\", \"ACCESS_FINE_LOCATION\", \"ACCESS_COARSE_LOCATION\"]}";
  private static final String SERVER = "{\"server\": {\"port\": 18443, \"token\": \"" + TOKEN + "\", \"deliveries\": [{\"id\": 42, \"version\": 3, \"status\": \"%s\", \"order_status\": \"Ready\"}]}}";
  private static final String START = "{\"call\": \"RiderLocation.start\", \"data\": {\"origin\": \"%s\", \"token\": \"" + TOKEN + "\", \"orderId\": %d, \"version\": 3}}";
  private static final String FIX = "{\"fix\": {\"lat\": 24.86, \"lng\": 67.01, \"accuracy\": %d}}";
  private static final String WAIT = "{\"wait\": 5}";
  private static final String STATUS = "{\"call\": \"RiderLocation.status\"}";

  private static List<String> run(String... steps) throws Exception {
    return AppStart.run("[" + String.join(", ", steps) + "]");
  }

  /**
   * Builds the expected status line for a device whose location permission is granted and whose
   * location is on.
   */
  private static String state(boolean active, String message) {
    return "RiderLocation.status resolved {\"active\":" + active + ",\"message\":\"" + message + "\",\"permission\":true,\"enabled\":true}";
  }

  @Test
  public void startRejectsAnythingButASecureOriginTokenOrderAndVersion() throws Exception {
    String rejected = "RiderLocation.start rejected Could not start tracking. Open the Rider app and allow location access.";
    // Four starts fail with the same message: an http origin, an origin with a path, order 0, and
    // a three-character token.
    assertEquals(Collections.nCopies(4, rejected), run(ALLOWED, START.formatted("http://localhost:18443", 42),
        START.formatted("https://localhost:18443/pos", 42), START.formatted("https://localhost:18443", 0),
        "{\"call\": \"RiderLocation.start\", \"data\": {\"origin\": \"https://localhost:18443\", \"token\": \"abc\", \"orderId\": 42, \"version\": 3}}"));
  }

  @Test
  public void startAsksForNotificationsThenSharesEachFixWithTheRestaurant() throws Exception {
    // Notifications are not allowed here, so start asks for them. The 250 fix is never posted:
    // exactly two 204 answers come back, for the fixes with accuracy 12 and 13.
    List<String> out = run("{\"allow\": [\"ACCESS_FINE_LOCATION\", \"ACCESS_COARSE_LOCATION\"]}", SERVER.formatted("On the way"),
        START.formatted("https://localhost:18443", 42), FIX.formatted(250), WAIT, FIX.formatted(12), STATUS, WAIT, FIX.formatted(13));
    assertThat(out, hasItems("Android asked for android.permission.POST_NOTIFICATIONS", "RiderLocation.start resolved {}",
        "Android started RiderLocationService for https://localhost:18443, order 42, version 3",
        "RiderLocationService in the foreground: Delivery location is being shared",
        "restaurant answered GET /api/staff/delivery with 200", "restaurant kept the fix for delivery 42: lat 24.86, lng 67.01, accuracy 12.0",
        state(true, "Location sent to restaurant"), "restaurant kept the fix for delivery 42: lat 24.86, lng 67.01, accuracy 13.0"));
    assertEquals(2, Collections.frequency(out, "restaurant answered POST /api/staff/delivery/42/location with 204"));
  }

  @Test
  public void startAcceptsThePlatformOriginWithoutItsTrailingSlash() throws Exception {
    String origin = "https://pos-platform.example/pos-core/r/" + "0123456789abcdef".repeat(2);
    // The slash is dropped from the origin that the service reports; with location off, the
    // service ends at once.
    assertThat(run(ALLOWED, "{\"location\": false}", START.formatted(origin + "/", 7)), hasItems("RiderLocation.start resolved {}",
        "Android started RiderLocationService for " + origin + ", order 7, version 3",
        "RiderLocationService ended: Tracking stopped: enable device location and permission"));
  }

  @Test
  public void serviceEndsWhenTheDeliveryIsNoLongerUnderWay() throws Exception {
    // With the delivery already Delivered, the service ends right after starting.
    assertThat(run(ALLOWED, SERVER.formatted("Delivered"), START.formatted("https://localhost:18443", 42), STATUS),
        hasItems("RiderLocationService ended: This delivery is no longer active", state(false, "This delivery is no longer active")));
    // Tracking starts while the delivery is Arrived; after the server switches to Delivered, the
    // next fix is answered with 409 and the service ends with a different message.
    List<String> out = run(ALLOWED, SERVER.formatted("Arrived"), START.formatted("https://localhost:18443", 42),
        SERVER.formatted("Delivered"), FIX.formatted(12), STATUS);
    assertThat(out, hasItems("restaurant answered POST /api/staff/delivery/42/location with 409",
        "RiderLocationService ended: Tracking ended or access changed. Open the Rider app.", state(false, "Tracking ended or access changed. Open the Rider app.")));
  }

  @Test
  public void stopSharingAndStopEndTheService() throws Exception {
    String ended = "RiderLocationService ended: Waiting for GPS";
    // The tap ends the first service and RiderLocation.stop ends the second; no fix is given, so
    // both end with "Waiting for GPS".
    assertEquals(2, Collections.frequency(run(ALLOWED, SERVER.formatted("On the way"), START.formatted("https://localhost:18443", 42),
        "{\"tap\": \"Stop sharing\"}", START.formatted("https://localhost:18443", 42), "{\"call\": \"RiderLocation.stop\"}"), ended));
  }

  @Test
  public void prepareAsksForPreciseLocationAndStatusDoesNot() throws Exception {
    // status makes no request, while prepare without permission rejects and then asks for both
    // location permissions; the request line follows the rejection because pump reports it after
    // the call.
    assertEquals(List.of("RiderLocation.status resolved {\"active\":false,\"message\":\"Location sharing is off\",\"permission\":false,\"enabled\":true}",
        "RiderLocation.prepare rejected Allow precise location in Android settings to use GPS (LOCATION_PERMISSION)",
        "Android asked for android.permission.ACCESS_COARSE_LOCATION, android.permission.ACCESS_FINE_LOCATION",
        "RiderLocation.prepare resolved {\"active\":false,\"message\":\"Location sharing is off\",\"permission\":true,\"enabled\":true}"),
        run(STATUS, "{\"call\": \"RiderLocation.prepare\"}", ALLOWED, "{\"call\": \"RiderLocation.prepare\"}"));
  }

  @Test
  public void currentPositionTakesTheFirstFreshAccurateFix() throws Exception {
    String position = "{\"call\": \"RiderLocation.currentPosition\"}";
    // The 201 fix is passed over and the 150 fix resolves the first call; the 250 fix plus a
    // 20-second wait times out the second; with location off, the third fails at once.
    assertEquals(List.of("RiderLocation.currentPosition resolved {\"lat\":24.86,\"lng\":67.01,\"accuracy\":150}",
        "RiderLocation.currentPosition rejected GPS could not get a clear fix. Move near a window and retry. (LOCATION_TIMEOUT)",
        "RiderLocation.currentPosition rejected Turn on phone location, then try again (LOCATION_DISABLED)"),
        run(ALLOWED, position, FIX.formatted(201), WAIT, FIX.formatted(150), position, FIX.formatted(250), "{\"wait\": 20}", "{\"location\": false}", position));
  }

  @Test
  public void openSettingsOpensLocationOrTheAppsDetails() throws Exception {
    // With location true the location settings open; with no data the app details page opens for
    // this package.
    assertThat(run("{\"call\": \"RiderLocation.openSettings\", \"data\": {\"location\": true}}", "{\"call\": \"RiderLocation.openSettings\"}"),
        hasItems("Android opened android.settings.LOCATION_SOURCE_SETTINGS", "Android opened android.settings.APPLICATION_DETAILS_SETTINGS package:com.ellavex.pos.billing"));
  }
}
