/*
 * Runs a foreground service that shares the rider's location for one delivery order with the
 * restaurant server. onStartCommand stores the route values, posts an ongoing notification,
 * registers GPS and network updates and starts a 20-second heartbeat. Fixes that pass rate,
 * accuracy and age checks, and each heartbeat, go through submit(), which runs at most one HTTP
 * request at a time on a single worker thread. A heartbeat GET lists deliveries and stops the
 * service once this order and version is no longer on the way or arrived. The static active and
 * message fields are what the plugin reads for status.
 */
package com.ellavex.pos.billing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class RiderLocationService extends Service implements LocationListener {
  private static final String CHANNEL = "rider-delivery";
  /**
   * Static and volatile so the plugin can read them from its own thread without a service
   * reference.
   */
  public static volatile boolean active = false;
  public static volatile String message = "Location sharing is off";
  private volatile String origin, token;
  // generation changes on every start and destroy so that responses from an older run are ignored
  private volatile int order, version, generation;
  /**
   * One thread keeps requests in order, and sending allows only one in flight; a fix or heartbeat
   * arriving meanwhile is dropped, not queued.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final AtomicBoolean sending = new AtomicBoolean(false);
  private LocationManager locations;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Measured with elapsedRealtime, so wall-clock changes don't affect the 5-second spacing between
   * sends.
   */
  private long lastSent = 0;
  // Periodically checks with the server that the delivery is still active
  private final Runnable heartbeat = new Runnable() { public void run() { if (active) { submit(null); handler.postDelayed(this, 20000); } } };

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    // Without an intent there are no route values to share, so the service stops.
    if (intent == null) { stopSelf(); return START_NOT_STICKY; }
    // The notification's "Stop sharing" action sends this action back to the service.
    if ("stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
    // generation is bumped before validation, so even a rejected restart invalidates responses
    // from the previous run.
    origin = intent.getStringExtra("origin"); token = intent.getStringExtra("token"); order = intent.getIntExtra("order", 0); version = intent.getIntExtra("version", 0); generation += 1;
    if (origin == null || token == null || order < 1) { stopSelf(); return START_NOT_STICKY; }
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Delivery location", NotificationManager.IMPORTANCE_LOW));
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Request codes 0 and 1 keep the open and stop pending intents distinct.
    PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, RiderLocationService.class).setAction("stop"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this))
      .setContentTitle("Delivery location is being shared").setContentText("Your restaurant can see this active trip. Tap to open.")
      .setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentIntent(open).setOngoing(true)
      .addAction(android.R.drawable.ic_delete, "Stop sharing", stop).build();
    try {
      // From API 29 the location foreground-service type is declared with the notification.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(87, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      else startForeground(87, notification);
      locations = (LocationManager) getSystemService(LOCATION_SERVICE);
      // Drops any registration from an earlier start before registering again.
      locations.removeUpdates(this);
      boolean providerReady = false;
      for (String provider : new String[]{ LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
        if (locations.isProviderEnabled(provider)) { providerReady = true; locations.requestLocationUpdates(provider, 5000, 0, this, Looper.getMainLooper()); }
      }
      // This throw, or one from startForeground or registration, lands in the catch, which records
      // a message and stops the service.
      if (!providerReady) throw new IllegalStateException("Enable device location");
      // removeCallbacks before post keeps a single heartbeat loop across repeated starts; the
      // first check runs immediately.
      active = true; message = "Waiting for GPS"; handler.removeCallbacks(heartbeat); handler.post(heartbeat);
    } catch (Exception ignored) { message = "Tracking stopped: enable device location and permission"; stopSelf(); }
    return START_NOT_STICKY;
  }

  @Override public void onLocationChanged(Location location) {
    // For example, a fix arriving 3 s after the last send, or while a request is in flight, is
    // skipped without changing message.
    if (!active || SystemClock.elapsedRealtime() - lastSent < 5000 || sending.get()) return;
    if (!location.hasAccuracy() || location.getAccuracy() > 200) { message = "Waiting for a more accurate GPS fix"; return; }
    // Fixes older than two minutes are ignored silently, unlike inaccurate ones, which update
    // message.
    if (System.currentTimeMillis() - location.getTime() > 120000) return;
    // lastSent is set even if submit then finds a request in flight and drops this fix.
    lastSent = SystemClock.elapsedRealtime(); submit(location);
  }

  private void submit(Location location) {
    // compareAndSet claims the single in-flight slot; the finally block releases it.
    if (!sending.compareAndSet(false, true)) return;
    // Route values are captured here so a restart mid-request cannot mix old and new origin,
    // token, order or version.
    final String routeOrigin = origin, routeToken = token; final int routeOrder = order, routeVersion = version, routeGeneration = generation;
    worker.execute(() -> {
      HttpURLConnection connection = null;
      try {
        // A null location means heartbeat: a GET of origin/api/staff/delivery; otherwise a POST
        // to, for order 42, origin/api/staff/delivery/42/location.
        connection = (HttpURLConnection) new URL(routeOrigin + "/api/staff/delivery" + (location == null ? "" : "/" + routeOrder + "/location")).openConnection();
        // Redirects are not followed, so a 3xx status falls to the "not accepted" branch.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10000); connection.setReadTimeout(10000); connection.setRequestProperty("Authorization", "Bearer " + routeToken);
        if (location != null) {
          connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
          JSONObject payload = new JSONObject().put("lat", location.getLatitude()).put("lng", location.getLongitude()).put("accuracy", location.getAccuracy()).put("captured_at", location.getTime()).put("version", routeVersion);
          try (OutputStream output = connection.getOutputStream()) { output.write(payload.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int status = connection.getResponseCode();
        // Responses from an earlier run, or arriving after destroy, are discarded before touching
        // message or stopping.
        if (routeGeneration != generation || !active) return;
        // These statuses end the run; stopSelf is posted to the main thread and skipped if a newer
        // start has bumped generation.
        if (status == 401 || status == 403 || status == 404 || status == 409) { message = "Tracking ended or access changed. Open the Rider app."; handler.post(() -> { if (routeGeneration == generation) stopSelf(); }); }
        else if (status >= 200 && status < 300) {
          if (location == null) {
            // The body is capped at 2,097,152 bytes (2 MiB); a larger response throws and ends in
            // the "connection interrupted" message.
            String text; try (InputStream input = connection.getInputStream()) { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; for (int read; (read = input.read(buffer)) != -1; ) { if (out.size() + read > 2_097_152) throw new IOException("Response too large"); out.write(buffer, 0, read); } text = new String(out.toByteArray(), StandardCharsets.UTF_8); }
            JSONArray rows = new JSONObject(text).getJSONArray("deliveries"); boolean found = false;
            // A row matches only when id and version equal this run's, order_status is not
            // Cancelled and status is On the way or Arrived; a row missing id, version or status
            // throws JSONException.
            for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.getJSONObject(i); if (row.getInt("id") == routeOrder && row.getInt("version") == routeVersion && !"Cancelled".equals(row.optString("order_status")) && ("On the way".equals(row.getString("status")) || "Arrived".equals(row.getString("status")))) found = true; }
            if (!found) { message = "This delivery is no longer active"; handler.post(() -> { if (routeGeneration == generation) stopSelf(); }); }
          } else message = "Location sent to restaurant";
        } else message = "Location not accepted. Open the Rider app.";
      } catch (Exception ignored) { if (routeGeneration == generation) message = "Connection interrupted; waiting to reconnect"; }
      finally { if (connection != null) connection.disconnect(); sending.set(false); }
    });
  }

  @Override public void onProviderEnabled(String provider) {}
  /**
   * Only message changes; the other provider, if registered, keeps delivering fixes.
   */
  @Override public void onProviderDisabled(String provider) { message = "GPS disabled. Enable device location."; }
  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
  @Override public IBinder onBind(Intent intent) { return null; }
  /**
   * Clearing active and bumping generation make any in-flight worker response return early;
   * shutdownNow interrupts the worker thread.
   */
  @Override public void onDestroy() { active = false; generation += 1; handler.removeCallbacks(heartbeat); if (locations != null) locations.removeUpdates(this); worker.shutdownNow(); token = null; super.onDestroy(); }
}
