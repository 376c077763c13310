/*
 * Lists bonded Bluetooth devices and prints a base64 PNG receipt to one of them over an RFCOMM
 * socket. Prints run one at a time on the worker thread, and a second scheduler closes the socket
 * if a job takes over 25 seconds. Each print request_id is recorded in the "receipt-dispatch"
 * preferences with a SHA-256 fingerprint of address and image, so repeating an id reports the
 * earlier outcome instead of printing again. Failures resolve with a status of "unavailable" or
 * "uncertain" and a message, and are never rejected.
 */
package com.ellavex.pos.billing;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(
  name = "PosPrinter",
  permissions = @Permission(
    alias = "bluetooth",
    strings = {Manifest.permission.BLUETOOTH_CONNECT}
  )
)
public class PosPrinterPlugin extends Plugin {
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ScheduledExecutorService timeouts = Executors.newSingleThreadScheduledExecutor();

  // Before Android 12 there is no runtime BLUETOOTH_CONNECT permission, so it counts as granted.
  private boolean permitted() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || getPermissionState("bluetooth") == PermissionState.GRANTED;
  }

  private BluetoothAdapter adapter() {
    BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
    return manager == null ? null : manager.getAdapter();
  }

  private void result(PluginCall call, String status, String error) {
    JSObject value = new JSObject();
    value.put("status", status);
    value.put("error", error);
    call.resolve(value);
  }

  @PluginMethod
  public void pairPrinter(PluginCall call) {
    getActivity().startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    call.resolve();
  }

  @PluginMethod
  public void pairedPrinters(PluginCall call) {
    if (!permitted()) {
      // The same call resumes in permissionResult once the user answers.
      requestPermissionForAlias("bluetooth", call, "permissionResult");
      return;
    }
    list(call);
  }

  @PermissionCallback
  private void permissionResult(PluginCall call) {
    if (permitted()) list(call);
    else result(call, "unavailable", "Allow Nearby devices permission to use Bluetooth printers.");
  }

  private void list(PluginCall call) {
    try {
      BluetoothAdapter bluetooth = adapter();
      if (bluetooth == null || !bluetooth.isEnabled()) {
        result(call, "unavailable", "Enable Bluetooth, then pair the printer in Android settings.");
        return;
      }
      JSArray printers = new JSArray();
      for (BluetoothDevice device : bluetooth.getBondedDevices()) {
        JSObject printer = new JSObject();
        // Unnamed devices fall back to their address, so each entry has a name.
        printer.put("name", device.getName() == null ? device.getAddress() : device.getName());
        printer.put("address", device.getAddress());
        printers.put(printer);
      }
      JSObject value = new JSObject();
      value.put("status", "ready");
      value.put("printers", printers);
      call.resolve(value);
    } catch (Exception exception) {
      result(call, "unavailable", "Cannot read paired printers. Check Bluetooth permission.");
    }
  }

  @PluginMethod
  public void printBitmap(PluginCall call) {
    // Returns at once; the single-thread worker runs queued prints in submission order.
    worker.execute(() -> print(call));
  }

  private void print(PluginCall call) {
    Bitmap bitmap = null;
    BluetoothSocket socket = null;
    ScheduledFuture<?> deadline = null;
    // Set once the printer may have received bytes; the catch uses it to choose "uncertain" over
    // "unavailable".
    boolean entered = false;
    SharedPreferences dispatches = getContext().getSharedPreferences("receipt-dispatch", Context.MODE_PRIVATE);
    String key = "";
    String fingerprint = "";
    try {
      key = call.getString("request_id", "");
      String address = call.getString("address", "");
      String data = call.getString("png", "");
      // The id must be 8 to 128 letters, digits, underscores or hyphens, and the base64 text at
      // most 4,000,000 chars; a failure lands in the catch as "unavailable".
      if (!key.matches("[A-Za-z0-9_-]{8,128}") || !BluetoothAdapter.checkBluetoothAddress(address) || data.length() > 4_000_000) throw new IllegalArgumentException("Invalid print request");
      // Binds the request id to one printer and one image, so reusing an id with another address
      // or image is reported as changed.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest((address + ":" + data).getBytes(StandardCharsets.UTF_8));
      fingerprint = Base64.encodeToString(digest, Base64.NO_WRAP);
      // A request id that was already dispatched is never printed twice.
      String state = dispatches.getString(key, "");
      if (!state.isEmpty()) {
        boolean same = dispatches.getString(key + ".hash", "").equals(fingerprint);
        if (!same) {
          result(call, "uncertain", "This print request changed. Check the printer before starting a new copy.");
        } else {
          // Only "submitted" is reported as submitted; "uncertain", and a "printing" left when the
          // process stopped midway, both report "uncertain".
          result(call, state.equals("submitted") ? "submitted" : "uncertain", "Check the paper before printing another copy.");
        }
        return;
      }
      if (!permitted()) {
        result(call, "unavailable", "Allow Nearby devices permission in Printer settings.");
        return;
      }
      BluetoothAdapter bluetooth = adapter();
      if (bluetooth == null || !bluetooth.isEnabled()) {
        result(call, "unavailable", "Bluetooth is off.");
        return;
      }
      byte[] png = Base64.decode(data, Base64.DEFAULT);
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      // Reads only the dimensions; data that is not an image leaves a negative width and is
      // rejected, and the 640 limit matches EscPosRaster.
      BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
      if (bounds.outWidth < 1 || bounds.outWidth > 640 || bounds.outHeight < 1 || bounds.outHeight > 20_000)
        throw new IllegalArgumentException("Receipt image is too large");
      bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
      if (bitmap == null) throw new IllegalArgumentException("Invalid receipt image");
      socket = bluetooth.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
      BluetoothSocket open = socket;
      // Closing the socket aborts a connect or write that hangs too long.
      deadline = timeouts.schedule(() -> {
        try {
          open.close();
        } catch (Exception ignored) {}
      }, 25, TimeUnit.SECONDS);
      socket.connect();
      OutputStream output = socket.getOutputStream();
      // "printing" is saved after the connection opens and before any byte is sent; if the commit
      // fails nothing is printed and the result is "unavailable".
      if (!dispatches.edit().putString(key, "printing").putString(key + ".hash", fingerprint).commit()) throw new IllegalStateException("Unable to save print state");
      entered = true;
      output.write(new byte[] {27, 64});
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      // Sends bands of at most 128 rows, e.g. height 300 gives 128, 128 and 44, each flushed on
      // its own.
      for (int y = 0; y < height; y += 128) {
        int bitmapRows = Math.min(128, height - y);
        int[] pixels = new int[width * bitmapRows];
        bitmap.getPixels(pixels, 0, width, 0, y, width, bitmapRows);
        output.write(EscPosRaster.band(width, bitmapRows, pixels));
        output.flush();
      }
      output.write(new byte[] {27, 100, 4});
      // Cuts only when "cut" is true; a missing flag counts as false.
      if (Boolean.TRUE.equals(call.getBoolean("cut", false))) {
        output.write(new byte[] {29, 86, 66, 0});
      }
      output.flush();
      // The commit result is not checked; if it fails the key stays "printing" and a retry reports
      // "uncertain".
      dispatches.edit().putString(key, "submitted").commit();
      result(call, "submitted", "");
    } catch (Exception exception) {
      if (entered) {
        // Once bytes may have reached the printer, the id is stored as "uncertain" so it is never
        // printed again automatically.
        dispatches.edit().putString(key, "uncertain").putString(key + ".hash", fingerprint).commit();
        result(call, "uncertain", "Connection changed during printing. Check the paper before reprinting or switching to laptop.");
      } else {
        result(call, "unavailable", "Printer did not connect. Check power, pairing and the selected ESC/POS profile.");
      }
    } finally {
      // Cancelling without interrupt stops a pending close; the socket is still closed below.
      if (deadline != null) deadline.cancel(false);
      if (bitmap != null) bitmap.recycle();
      if (socket != null) try {
        socket.close();
      } catch (Exception ignored) {}
    }
  }

  @Override
  protected void handleOnDestroy() {
    // shutdownNow interrupts a running print and drops queued ones.
    worker.shutdownNow();
    timeouts.shutdownNow();
  }
}
