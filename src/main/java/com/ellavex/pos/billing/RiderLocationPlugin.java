/*
 * Exposes a Capacitor plugin that lets the web layer check location readiness, take one position
 * fix, open system settings, and start or stop RiderLocationService. Calls that need location go
 * through a permission chain and end in permitted(), which routes each call by its method name to
 * a state snapshot, a one-shot fix or a validated service launch. Status comes from
 * RiderLocationService's static active and message fields, so the plugin reads service state
 * without binding to it.
 */
package com.ellavex.pos.billing;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.net.URI;

@CapacitorPlugin(name = "RiderLocation", permissions = {
    @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }),
    @Permission(alias = "precise", strings = { Manifest.permission.ACCESS_FINE_LOCATION }),
    @Permission(alias = "location", strings = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
})
public class RiderLocationPlugin extends Plugin {
  // start, prepare and currentPosition all pass through the same permission check. permitted()
  // then chooses the action from the method name.
  // start posts the foreground service's notification, so from API 33 it asks for notifications first.
  @PluginMethod public void start(PluginCall call) {
    // The callback runs whatever the user answers, so a denied notification request still
    // continues to the location check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) requestPermissionForAlias("notifications", call, "notificationsGranted");
    else ensureLocation(call);
  }
  @PluginMethod public void prepare(PluginCall call) { ensureLocation(call); }
  @PluginMethod public void currentPosition(PluginCall call) { ensureLocation(call); }

  @PermissionCallback private void notificationsGranted(PluginCall call) { ensureLocation(call); }

  private void ensureLocation(PluginCall call) {
    // Only precise is checked, but the location alias is requested, which asks for coarse and fine
    // together; a user who grants only coarse is then rejected in locationGranted.
    if (getPermissionState("precise") != PermissionState.GRANTED) requestPermissionForAlias("location", call, "locationGranted");
    else permitted(call);
  }

  @PermissionCallback private void locationGranted(PluginCall call) {
    // Reached when the user granted only approximate location or denied both.
    if (getPermissionState("precise") != PermissionState.GRANTED) call.reject("Allow precise location in Android settings to use GPS", "LOCATION_PERMISSION");
    else permitted(call);
  }

  private void permitted(PluginCall call) {
    // Besides prepare and currentPosition, only start (directly or through notificationsGranted)
    // reaches here, so the final branch always launches the service.
    if ("prepare".equals(call.getMethodName())) call.resolve(state());
    else if ("currentPosition".equals(call.getMethodName())) locate(call);
    else launch(call);
  }

  // Snapshot shared by prepare and status; enabled is true when either the GPS or the network
  // provider is on, and permission reflects fine location only.
  private JSObject state() {
    LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    JSObject value = new JSObject();
    value.put("active", RiderLocationService.active);
    value.put("message", RiderLocationService.message);
    value.put("permission", getPermissionState("precise") == PermissionState.GRANTED);
    value.put("enabled", manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    return value;
  }

  private void locate(PluginCall call) {
    // Registration, timeout and listener callbacks all run on the main looper, so the one-element
    // done array works as a plain flag shared by the lambdas.
    getActivity().runOnUiThread(() -> {
      LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
      Handler handler = new Handler(Looper.getMainLooper());
      // Set by whichever of success, timeout or error comes first, so the call settles once and
      // later fixes or the timer do nothing.
      boolean[] done = { false };
      LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
          // Accept only a fresh fix (at most two minutes old) with accuracy of 200 m or better
          if (done[0] || System.currentTimeMillis() - location.getTime() > 120000 || !location.hasAccuracy() || location.getAccuracy() > 200) return;
          done[0] = true;
          manager.removeUpdates(this);
          JSObject value = new JSObject();
          value.put("lat", location.getLatitude());
          value.put("lng", location.getLongitude());
          value.put("accuracy", location.getAccuracy());
          call.resolve(value);
        }
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
      };
      try {
        boolean started = false;
        // Each enabled provider is registered with the same listener at 1 s intervals; the first
        // fix that passes the age and accuracy test wins, whichever provider gave it.
        for (String provider : new String[]{ LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
          if (manager.isProviderEnabled(provider)) {
            started = true;
            manager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
          }
        }
        // With neither provider enabled nothing was registered, so the call is rejected at once
        // and no timeout is scheduled.
        if (!started) { call.reject("Turn on phone location, then try again", "LOCATION_DISABLED"); return; }
        // After 20 seconds without an acceptable fix, updates are removed and the call is rejected
        // with LOCATION_TIMEOUT.
        handler.postDelayed(() -> { if (!done[0]) { done[0] = true; manager.removeUpdates(listener); call.reject("GPS could not get a clear fix. Move near a window and retry.", "LOCATION_TIMEOUT"); } }, 20000);
      } catch (Exception error) { done[0] = true; manager.removeUpdates(listener); call.reject("Could not read phone location", error); }
    });
  }

  @PluginMethod public void openSettings(PluginCall call) {
    // location: true opens the system location-source screen; false or absent opens this app's
    // details page, where its permissions can be changed.
    Intent intent = Boolean.TRUE.equals(call.getBoolean("location"))
        ? new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
    getActivity().startActivity(intent);
    call.resolve();
  }

  private void launch(PluginCall call) {
    try {
      String rawOrigin = call.getString("origin", "");
      URI origin = new URI(rawOrigin);
      // The hosted platform serves each restaurant under its own path; other hosts must be a bare origin
      boolean platform = "pos-platform.example".equals(origin.getHost()) && origin.getPort() == -1 && origin.getPath().matches("/pos-core/r/[a-f0-9]{32}/?");
      if (!"https".equals(origin.getScheme()) || origin.getHost() == null || origin.getUserInfo() != null || origin.getQuery() != null || origin.getFragment() != null || (!platform && !origin.getPath().isEmpty() && !"/".equals(origin.getPath()))) throw new Exception("Use the secure restaurant service");
      String token = call.getString("token", ""); int order = call.getInt("orderId", 0), version = call.getInt("version", 0);
      // getInt defaults missing order and version to 0, which fails the at-least-1 check; the
      // token must be exactly 64 lowercase hex characters.
      if (!token.matches("[a-f0-9]{64}") || order < 1 || version < 1) throw new Exception("Sign in and open an active delivery first");
      // One trailing slash is stripped so the service can append /api paths directly; the extra
      // names match what onStartCommand reads.
      Intent service = new Intent(getContext(), RiderLocationService.class).putExtra("origin", rawOrigin.replaceAll("/$", "")).putExtra("token", token).putExtra("order", order).putExtra("version", version);
      // From API 26 the service must be started as foreground, and the service then calls
      // startForeground itself.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(service);
      else getContext().startService(service);
      // Resolves once the start is requested; a failure inside the service shows only through
      // status's active and message.
      call.resolve();
    } catch (Exception error) { call.reject("Could not start tracking. Open the Rider app and allow location access.", error); }
  }

  // stopService leads to onDestroy, which clears active so any in-flight response is ignored.
  @PluginMethod public void stop(PluginCall call) { getContext().stopService(new Intent(getContext(), RiderLocationService.class)); call.resolve(); }
  @PluginMethod public void status(PluginCall call) { call.resolve(state()); }
}
