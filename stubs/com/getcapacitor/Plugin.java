// Stand-in for the web-app bridge library (com.getcapacitor), written from this project's callers only.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;

public class Plugin {
  BridgeActivity activity;

  public Context getContext() {
    return activity;
  }

  public Activity getActivity() {
    return activity;
  }

  private String[] permissions(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions())
      if (permission.alias().equals(alias)) return permission.strings();
    throw new IllegalArgumentException("Unknown permission alias " + alias);
  }

  /** Granted when the device holds every permission that the alias in @CapacitorPlugin names. */
  public PermissionState getPermissionState(String alias) {
    for (String name : permissions(alias))
      if (activity.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) return PermissionState.DENIED;
    return PermissionState.GRANTED;
  }

  /** Asks Android for the alias's permissions; the answer is what the device has granted, then the named callback runs with the call. */
  public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    activity.requestPermissions(permissions(alias), 0);
    try {
      Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
      callback.setAccessible(true);
      callback.invoke(this, call);
    } catch (ReflectiveOperationException exception) {
      call.reject("Permission callback failed", exception);
    }
  }

  protected void handleOnDestroy() {}
}
