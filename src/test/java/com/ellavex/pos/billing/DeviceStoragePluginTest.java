/*
 * Drives DeviceStorage through AppStart: the first test checks the set, load and remove round trip
 * and then that the stored preferences do not hold the value as plain text; the second checks
 * which set and remove calls are rejected.
 */
package com.ellavex.pos.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceStoragePluginTest {
  @Test
  public void setLoadAndRemoveKeepValuesEncrypted() throws Exception {
    assertEquals(List.of("DeviceStorage.set resolved {}",
        "DeviceStorage.load resolved {\"values\":{\"original.staff.session.rider\":\"rider-session\"}}",
        "DeviceStorage.remove resolved {}",
        "DeviceStorage.load resolved {\"values\":{}}"), AppStart.run("""
        [{"call": "DeviceStorage.set", "data": {"key": "original.staff.session.rider", "value": "rider-session"}},
         {"call": "DeviceStorage.load"},
         {"call": "DeviceStorage.remove", "data": {"key": "original.staff.session.rider"}},
         {"call": "DeviceStorage.load"}]"""));
    // A second run with a fresh activity in the same application, so the preferences it writes are
    // still there when read below.
    AppStart.run("""
        [{"call": "DeviceStorage.set", "data": {"key": "pakpos.staff.mode", "value": "counter"}}]""");
    String saved = RuntimeEnvironment.getApplication().getSharedPreferences("pakpos.installation", Context.MODE_PRIVATE).getAll().toString();
    // Fails when nothing was saved or when the plain value "counter" appears anywhere in the
    // stored map; the map itself is the failure message.
    assertFalse(saved, saved.isEmpty() || saved.contains("counter"));
  }

  @Test
  public void rejectsKeysOutsideTheListAndMissingOrOversizedValues() throws Exception {
    String invalid = "DeviceStorage.set rejected Invalid saved installation value";
    // The first three sets fail: a key the plugin refuses, a missing value, and a value of 32,769
    // characters; the final load shows that none of them was stored.
    assertEquals(List.of(invalid, invalid, invalid, "DeviceStorage.remove rejected Invalid installation key", "DeviceStorage.load resolved {\"values\":{}}"), AppStart.run("""
        [{"call": "DeviceStorage.set", "data": {"key": "pakpos.staff.token", "value": "x"}},
         {"call": "DeviceStorage.set", "data": {"key": "pakpos.staff.mode"}},
         {"call": "DeviceStorage.set", "data": {"key": "pakpos.staff.mode", "value": "%s"}},
         {"call": "DeviceStorage.remove", "data": {"key": "original.staff.session.owner"}},
         {"call": "DeviceStorage.load"}]""".formatted("x".repeat(32_769))));
  }
}
