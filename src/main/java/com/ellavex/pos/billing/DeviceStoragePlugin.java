/*
 * Keeps a short fixed set of keyed strings for the web layer in private shared preferences, each
 * value encrypted with an AES-GCM key held in the Android keystore. The bridge methods set, load
 * and remove each check the key against the allow-list first; set encrypts and writes, load
 * decrypts every stored key that passes, and remove deletes one. All three are synchronized on the
 * plugin instance, so calls through it do not interleave.
 */
package com.ellavex.pos.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "DeviceStorage")
public class DeviceStoragePlugin extends Plugin {
  /**
   * Alias of the keystore key; a different alias makes key() create a new key, and values written
   * under the old one then fail to decrypt, so load rejects.
   */
  private static final String ALIAS = "pakpos.installation.v1";

  private SharedPreferences store() {
    return getContext().getSharedPreferences("pakpos.installation", Context.MODE_PRIVATE);
  }

  /**
   * String.matches needs the whole key to match: the first pattern allows 8 keys such as
   * "original.staff.session.rider", the second 4 exact keys, 12 in all.
   */
  private boolean allowed(String key) {
    return key != null
      && (key.matches("original\\.staff\\.(connection|session)\\.(counter|waiter|kitchen|rider)")
        || key.matches("original\\.staff\\.device|pakpos\\.staff\\.mode|pakpos\\.restaurant\\.connection|restaurant\\.mobile\\.service-origin"));
  }

  /**
   * Reuses the key under ALIAS or creates it on first use; GCM with no padding must agree with the
   * "AES/GCM/NoPadding" cipher used by encrypt and decrypt.
   */
  private SecretKey key() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // An AndroidKeyStore instance has to be loaded before containsAlias or getKey can be called.
    keyStore.load(null);
    if (keyStore.containsAlias(ALIAS)) return (SecretKey) keyStore.getKey(ALIAS, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .build();
    generator.init(spec);
    return generator.generateKey();
  }

  /**
   * Gives "base64(iv):base64(ciphertext)"; the cipher picks the IV during init and it is read back
   * with getIV, so each call uses a fresh IV.
   */
  private String encrypt(String value) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
      + ":"
      + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
  }

  /**
   * Splits on the first colon only, uses the IV with a 128-bit tag length, and doFinal throws if
   * the tag does not verify.
   */
  private String decrypt(String token) throws Exception {
    String[] parts = token.split(":", 2);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
    return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }

  @PluginMethod
  public synchronized void load(PluginCall call) {
    try {
      JSObject values = new JSObject();
      // Keys outside the allow-list are left out of the result, and one value that fails to
      // decrypt rejects the whole load.
      for (String key : store().getAll().keySet()) if (allowed(key)) values.put(key, decrypt(store().getString(key, "")));
      JSObject result = new JSObject();
      result.put("values", values);
      call.resolve(result);
    } catch (Exception exception) {
      call.reject("Saved installation could not be opened", exception);
    }
  }

  @PluginMethod
  public synchronized void set(PluginCall call) {
    String key = call.getString("key");
    String value = call.getString("value");
    // A null value is rejected, an empty one is accepted; the limit is 32,768 chars.
    if (!allowed(key) || value == null || value.length() > 32_768) {
      call.reject("Invalid saved installation value");
      return;
    }
    try {
      // commit writes synchronously and returns false on failure, which becomes a rejection.
      if (!store().edit().putString(key, encrypt(value)).commit()) throw new Exception("Storage unavailable");
      call.resolve();
    } catch (Exception exception) {
      call.reject("Could not save this installation", exception);
    }
  }

  @PluginMethod
  public synchronized void remove(PluginCall call) {
    String key = call.getString("key");
    if (!allowed(key)) {
      call.reject("Invalid installation key");
      return;
    }
    if (store().edit().remove(key).commit()) call.resolve();
    else call.reject("Could not clear the saved sign-in");
  }
}
