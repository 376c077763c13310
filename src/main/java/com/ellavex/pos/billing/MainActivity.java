/*
 * Registers the app's three plugins before super.onCreate, so the bridge it starts exposes them to
 * the web layer.
 */
package com.ellavex.pos.billing;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(PosPrinterPlugin.class);
    registerPlugin(RiderLocationPlugin.class);
    registerPlugin(DeviceStoragePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
