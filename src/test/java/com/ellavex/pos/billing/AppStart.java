/*
 * Drives MainActivity under Robolectric from a JSON array of steps and records what follows as
 * text lines in out. play prepares the device and builds the activity, then runs step and pump in
 * turn for each entry. step changes the shadowed device first (permissions, Bluetooth, bonded
 * printers, location, fixes, clock, restaurant server, notification taps) and only then makes the
 * plugin call, so a call sees the changes made in its own step. pump runs the main looper and
 * turns started activities, services and printer bytes into lines. The fields pending, service and
 * printer carry state from call to pump.
 */
package com.ellavex.pos.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import standins.AndroidKeyStoreProvider;
import standins.EscPosPrinter;
import standins.RestaurantServer;

/**
 * The start. Android starts MainActivity, here under Robolectric with the project's manifest and
 * resources; this class plays the web page and the device around it. It reads steps from the JSON
 * file named by -Dcalls: calls to the plugins through the bridge, and what the device and the user
 * do, and prints how each call settled. Not a test: mvn test runs it only when it is named.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  /**
   * Synchronized because plugin callbacks and the server's listener may add lines from threads
   * other than the one running the steps.
   */
  private final List<String> out = Collections.synchronizedList(new ArrayList<>());
  /**
   * Raised before each plugin call and lowered when it settles; pump keeps looping while it is
   * above zero, and reads the printer only once it is back to zero.
   */
  private final AtomicInteger pending = new AtomicInteger();
  private final Application app = RuntimeEnvironment.getApplication();
  private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
  private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
  private MainActivity activity;
  private ServiceController<RiderLocationService> service;
  private RestaurantServer server;
  private PipedInputStream printer;
  /**
   * commands is the start id given to the service, counting 1, 2, … and reset to 0 when the
   * service ends; prints numbers the PNG files, so the first print goes to target/printer-1.png.
   */
  private int commands, prints;

  @Test
  public void start() throws Exception {
    // The steps file path comes from the calls system property and is read as UTF-8.
    run(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8)).forEach(System.out::println);
  }

  /** Plays the steps on a freshly started MainActivity and gives back what happened, a line each. */
  static List<String> run(String steps) throws Exception {
    // Each run gets fresh fields, but the Robolectric application, and with it the stored shared
    // preferences, stays the same for every run within one test.
    AppStart start = new AppStart();
    start.play(new JSONArray(steps));
    return start.out;
  }

  private void play(JSONArray steps) throws Exception {
    // Removing first matters because addProvider does not replace a provider already installed
    // under the same name; both happen before MainActivity is built so its plugins find this
    // provider.
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
    ShadowSystemClock.advanceBy(Duration.ofMinutes(10)); // the phone has been on for a while
    shadowOf(bluetooth).setEnabled(true);
    // setup() takes the activity through create, start and resume, so the bridge has created its
    // plugins before the first step.
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    activity = main.get();
    try {
      for (int i = 0; i < steps.length(); i++) {
        step(steps.getJSONObject(i));
        // pump follows every step, not only calls, so fixes, waits and taps also get their effects
        // recorded.
        pump();
      }
    } finally {
      // Order matters here: the service goes down before the activity, and the server is stopped
      // last.
      if (service != null) service.destroy();
      main.destroy();
      if (server != null) server.stop();
    }
  }

  private void step(JSONObject step) throws Exception {
    JSONArray allow = step.optJSONArray("allow"), refuse = step.optJSONArray("refuse"), printers = step.optJSONArray("printers");
    // Steps list bare names such as "BLUETOOTH_CONNECT"; the android.permission. prefix is added
    // here.
    for (int i = 0; allow != null && i < allow.length(); i++) shadowOf(app).grantPermissions("android.permission." + allow.getString(i));
    for (int i = 0; refuse != null && i < refuse.length(); i++) shadowOf(app).denyPermissions("android.permission." + refuse.getString(i));
    if (step.has("bluetooth")) shadowOf(bluetooth).setEnabled(step.getBoolean("bluetooth"));
    // A printers entry replaces the whole bonded set; a printer without a name gets a null name.
    if (printers != null) {
      Set<BluetoothDevice> bonded = new HashSet<>();
      for (int i = 0; i < printers.length(); i++) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(printers.getJSONObject(i).getString("address"));
        shadowOf(device).setName(printers.getJSONObject(i).optString("name", null));
        bonded.add(device);
      }
      shadowOf(bluetooth).setBondedDevices(bonded);
    }
    // One flag switches both the GPS and the network provider together.
    if (step.has("location")) {
      shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, step.getBoolean("location"));
      shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, step.getBoolean("location"));
    }
    // The fix is stamped with the current wall time and elapsed time, so code that judges a fix by
    // its age sees it as new.
    if (step.has("fix")) {
      JSONObject given = step.getJSONObject("fix");
      Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(given.getDouble("lat"));
      fix.setLongitude(given.getDouble("lng"));
      fix.setAccuracy((float) given.getDouble("accuracy"));
      fix.setTime(System.currentTimeMillis());
      fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      shadowOf(locations).simulateLocation(fix);
    }
    // Idling the main looper for, say, {"wait": 5} moves the clock on five seconds and runs
    // whatever falls due, which is how timeouts are reached.
    if (step.has("wait")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(step.getLong("wait")));
    if (step.has("server")) {
      JSONObject data = step.getJSONObject("server");
      // The server is created on the first server step only, so the port of later steps is
      // ignored; each server step still replaces the token and the deliveries.
      if (server == null) server = new RestaurantServer(data.getInt("port"), out::add);
      server.update(data.getString("token"), data.getJSONArray("deliveries"));
    }
    // Needs a running service; every action in its last foreground notification whose title
    // matches is sent.
    if (step.has("tap")) {
      for (Notification.Action action : shadowOf(service.get()).getLastForegroundNotification().actions)
        if (action.title.toString().equals(step.getString("tap"))) action.actionIntent.send();
    }
    if (step.has("call")) call(step.getString("call"), step.optJSONObject("data"));
  }

  private void call(String name, JSONObject data) throws Exception {
    // The name splits at its first dot, so "PosPrinter.printBitmap" gives plugin "PosPrinter" and
    // method "printBitmap"; a name without a dot throws.
    String plugin = name.substring(0, name.indexOf('.')), method = name.substring(name.indexOf('.') + 1);
    if (name.equals("PosPrinter.printBitmap")) {
      // The printer is the device at the other end of the one RFCOMM socket that Robolectric hands out.
      ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
      BluetoothSocket socket = ShadowBluetoothDevice.newInstance("00:00:00:00:00:00").createRfcommSocketToServiceRecord(null);
      // The 4 MiB buffer holds the whole job, because the pipe is only read in pump after the call
      // has settled and a full pipe would block the writer.
      printer = new PipedInputStream(1 << 22);
      shadowOf(socket).setOutputStream(new PipedOutputStream(printer));
    }
    // Counted before the call, since a plugin may settle within callPluginMethod itself.
    pending.incrementAndGet();
    // Missing data becomes an empty object; each outcome becomes a line such as
    // "PosPrinter.pairPrinter resolved {}".
    activity.callPluginMethod(plugin, method, new PluginCall(method, new JSObject(data == null ? "{}" : data.toString()), outcome -> {
      out.add(name + " " + outcome);
      pending.decrementAndGet();
    }));
  }

  /** Lets Android run: the main looper, started and stopped services and activities, the printer. */
  private void pump() throws Exception {
    // Runs at least 5 rounds, or 60 while the service exists, and keeps going while calls are
    // pending up to 150 rounds; with the 20 ms sleep that is at most about three seconds.
    for (int i = 0; i < (service == null ? 5 : 60) || pending.get() > 0 && i < 150; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
        // Permission requests show up as started activities that carry the requested names; any
        // other activity is reported by its action and, if it has one, its data URI.
        String[] asked = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        out.add(asked != null ? "Android asked for " + String.join(", ", asked) : "Android opened " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()));
      }
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
        // The service is built from the first start intent only; later intents go to the same
        // instance through startCommand.
        if (service == null) {
          service = Robolectric.buildService(RiderLocationService.class, intent).create();
          out.add("Android started RiderLocationService for " + intent.getStringExtra("origin") + ", order " + intent.getIntExtra("order", 0) + ", version " + intent.getIntExtra("version", 0));
        }
        service.withIntent(intent).startCommand(0, ++commands);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground title is reported for the first start command only.
        if (commands == 1 && notification != null) out.add("RiderLocationService in the foreground: " + notification.extras.getString(Notification.EXTRA_TITLE));
      }
      // The stopped-service record is taken every round, even when there is no service to end.
      boolean stopped = shadowOf(app).getNextStoppedService() != null;
      if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
        service.destroy();
        service = null;
        commands = 0;
        // The message is read from the class after destroy, so it shows how the service last left
        // it.
        out.add("RiderLocationService ended: " + RiderLocationService.message);
      }
      // Gives other threads, such as the server and plugin workers, time to progress between
      // rounds.
      Thread.sleep(20);
    }
    // After reading, printer is set to null so later pumps skip it; an empty pipe adds no line.
    if (printer != null && pending.get() == 0) {
      byte[] received = new byte[printer.available()];
      printer.read(received, 0, received.length);
      printer = null;
      if (received.length > 0) out.add("printer " + EscPosPrinter.print(received, new File("target/printer-" + ++prints + ".png")));
    }
  }
}
