/*
 * Makes one call to each of PosPrinter, RiderLocation and DeviceStorage in a single run and checks
 * that each settles, showing MainActivity registers all three under these names.
 */
package com.ellavex.pos.billing;

import static org.hamcrest.CoreMatchers.hasItems;
import static org.junit.Assert.assertThat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void mainActivityServesEachPluginByName() throws Exception {
    assertThat(AppStart.run("""
        [{"call": "PosPrinter.pairPrinter"}, {"call": "RiderLocation.status"}, {"call": "DeviceStorage.load"}]"""),
        hasItems("PosPrinter.pairPrinter resolved {}",
            "RiderLocation.status resolved {\"active\":false,\"message\":\"Location sharing is off\",\"permission\":false,\"enabled\":true}",
            "DeviceStorage.load resolved {\"values\":{}}"));
  }
}
