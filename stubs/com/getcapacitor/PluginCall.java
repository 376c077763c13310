// Stand-in for the web-app bridge library (com.getcapacitor), written from this project's callers only.
package com.getcapacitor;

import java.util.function.Consumer;

/** One call from the web page, settled once by resolve or reject; the outcome goes to the caller's listener. */
public class PluginCall {
  private final String methodName;
  private final JSObject data;
  private final Consumer<String> settled;
  private boolean done;

  public PluginCall(String methodName, JSObject data, Consumer<String> settled) {
    this.methodName = methodName;
    this.data = data;
    this.settled = settled;
  }

  public String getMethodName() {
    return methodName;
  }

  public String getString(String key) {
    return getString(key, null);
  }

  public String getString(String key, String defaultValue) {
    Object value = data.opt(key);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Integer getInt(String key, Integer defaultValue) {
    Object value = data.opt(key);
    return value instanceof Integer ? (Integer) value : defaultValue;
  }

  public Boolean getBoolean(String key) {
    return getBoolean(key, null);
  }

  public Boolean getBoolean(String key, Boolean defaultValue) {
    Object value = data.opt(key);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject value) {
    settle("resolved " + value);
  }

  public void reject(String message) {
    reject(message, (String) null);
  }

  /**
   * The exception is ignored, so only the message reaches the listener; the library logs the
   * exception with the rejection.
   */
  public void reject(String message, Exception exception) {
    reject(message, (String) null);
  }

  public void reject(String message, String code) {
    settle("rejected " + message + (code == null ? "" : " (" + code + ")"));
  }

  private synchronized void settle(String outcome) {
    if (done) return;
    done = true;
    settled.accept(outcome);
  }
}
