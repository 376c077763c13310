// Stand-in for the restaurant service: an HTTPS server on loopback with a self-signed certificate for
// localhost, made at start by the JDK's keytool, that the run trusts as a phone trusts a real one. It
// serves the two delivery endpoints from its own data, which the start's input gives.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request must carry the Bearer token last given to update, or it gets 401; a location fix
 * gets 204 only when its version equals the delivery's and the delivery is On the way or Arrived,
 * else 409, and is only logged, never written into deliveries.
 */
public final class RestaurantServer {
  private static final char[] PASSWORD = "restaurant".toCharArray();
  private final HttpsServer server;
  private final Consumer<String> log;
  private volatile String token = "";
  private volatile JSONArray deliveries = new JSONArray();

  public RestaurantServer(int port, Consumer<String> log) throws Exception {
    this.log = log;
    File file = File.createTempFile("restaurant", ".p12");
    file.delete();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
        "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", file.getPath(), "-storepass", new String(PASSWORD)).inheritIO().start();
    if (keytool.waitFor() != 0) throw new IOException("keytool could not make the certificate");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(file)) {
      keys.load(input, PASSWORD);
    } finally {
      file.delete();
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD);
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagers.init(keys);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    // From here every HttpsURLConnection in the process that keeps the default factory trusts only
    // this server's certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/staff/delivery", this::serve);
    server.start();
  }

  /** The rider's token that this service knows, and its deliveries: id, version, status, order_status. */
  public void update(String token, JSONArray deliveries) {
    this.token = token;
    this.deliveries = deliveries;
  }

  public void stop() {
    server.stop(0);
  }

  private void serve(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath(), body = "";
    int status = 404;
    try {
      if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) status = 401;
      else if ("GET".equals(method) && "/api/staff/delivery".equals(path)) {
        status = 200;
        body = new JSONObject().put("deliveries", deliveries).toString();
      } else if ("POST".equals(method) && path.matches("/api/staff/delivery/\\d+/location")) {
        JSONObject fix = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject delivery = find(Integer.parseInt(path.split("/")[4]));
        if (delivery == null) status = 404;
        else if (delivery.getInt("version") != fix.getInt("version") || !delivery.getString("status").matches("On the way|Arrived")) status = 409;
        else {
          status = 204;
          log.accept("restaurant kept the fix for delivery " + delivery.getInt("id") + ": lat " + fix.getDouble("lat") + ", lng " + fix.getDouble("lng") + ", accuracy " + fix.getDouble("accuracy"));
        }
      }
    } catch (JSONException | NumberFormatException exception) {
      status = 400;
    }
    log.accept("restaurant answered " + method + " " + path + " with " + status);
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private JSONObject find(int id) throws JSONException {
    for (int i = 0; i < deliveries.length(); i++)
      if (deliveries.getJSONObject(i).getInt("id") == id) return deliveries.getJSONObject(i);
    return null;
  }
}
