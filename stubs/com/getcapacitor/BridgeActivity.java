// Stand-in for the web-app bridge library (com.getcapacitor), written from this project's callers only.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Creates the registered plugins and serves the web page's calls to them by plugin and method name. */
public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> registered = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();

  public void registerPlugin(Class<? extends Plugin> plugin) {
    registered.add(plugin);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> type : registered) {
      try {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.activity = this;
        plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException exception) {
        throw new IllegalStateException("Cannot create plugin " + type.getName(), exception);
      }
    }
  }

  /**
   * Runs the plugin method at once on the caller's thread; the library instead hands plugin calls
   * to its own background thread.
   */
  public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
    Plugin plugin = plugins.get(pluginName);
    try {
      if (plugin == null) throw new NoSuchMethodException(pluginName);
      Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
      method.invoke(plugin, call);
    } catch (NoSuchMethodException exception) {
      call.reject("Not implemented: " + pluginName + "." + methodName, "UNIMPLEMENTED");
    } catch (IllegalAccessException | InvocationTargetException exception) {
      call.reject("Plugin method failed", exception);
    }
  }

  @Override
  public void onDestroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    super.onDestroy();
  }
}
