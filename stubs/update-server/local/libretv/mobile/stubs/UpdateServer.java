/*
 * Stand-in for the update server (updates.example), a host that does not exist here: an HTTPS
 * server on 127.0.0.1:443 with a test certificate that serves the files under a folder, and can
 * drop one download connection halfway so that the app's retry runs. Tests start it; the test
 * JVM's hosts file and trust store point updates.example at it.
 */
package local.libretv.mobile.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer implements AutoCloseable {
  private final Path root;
  private final HttpsServer server;
  private final AtomicBoolean dropNext = new AtomicBoolean();
  private final List<String> requests = new CopyOnWriteArrayList<>();

  public UpdateServer(Path root, Path keyStore, char[] password) throws Exception {
    this.root = root.toAbsolutePath().normalize();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(keyStore)) { keys.load(input, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::serve);
    server.start();
  }

  /** The next APK response is cut off after half of its body. */
  public void dropNextDownload() {
    dropNext.set(true);
  }

  /** The paths asked for so far, in order. */
  public List<String> requests() {
    return requests;
  }

  private void serve(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    requests.add(path);
    Path file = root.resolve(path.substring(1)).normalize();
    if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    byte[] body = Files.readAllBytes(file);
    exchange.getResponseHeaders().set("Content-Type",
        path.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
    exchange.sendResponseHeaders(200, body.length);
    OutputStream output = exchange.getResponseBody();
    boolean drop = path.endsWith(".apk") && dropNext.getAndSet(false);
    output.write(body, 0, drop ? body.length / 2 : body.length);
    output.flush();
    // An exception out of the handler makes the server close the connection mid-body.
    if (drop) throw new IOException("Download dropped on purpose");
    output.close();
  }

  @Override public void close() {
    server.stop(0);
  }
}
