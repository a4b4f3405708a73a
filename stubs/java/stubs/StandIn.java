/*
 * Stand-in for the three servers the app calls, which can't be had here: the files server
 * (https://files.example/audio/<name>.mp3), the widget config server
 * (https://widget-config.example/widget.json) and the stats server (https://stats-counter.example:
 * POST /count takes Sender's counts, GET /pub answers the totals Milestone reads). One HTTPS server
 * on 127.0.0.1:443 answers all three names, with the self-signed certificate in stubs/standin.p12;
 * stubs/hosts points the names at this machine (-Djdk.net.hosts.file).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {
  /** The category of Milestone's totals that each counted name adds to; other names add to none. */
  static final Map<String, String> CATEGORY = Map.of("ist_taps", "tasbih");

  final File audioDir, widgetJson;
  /** name -> day -> sum of the counts posted that day */
  final Map<String, Map<LocalDate, Long>> sums = new HashMap<>();
  private HttpsServer server;

  public StandIn(File audioDir, File widgetJson) { this.audioDir = audioDir; this.widgetJson = widgetJson; }

  public static void main(String[] a) throws Exception {
    new StandIn(new File(a[0]), new File(a[1])).start(443);
  }

  public StandIn start(int port) throws Exception {
    char[] pw = "standin".toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(new File("stubs", "standin.p12"))) { ks.load(in, pw); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pw);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
    server.start();
    return this;
  }

  public void stop() { if (server != null) server.stop(0); server = null; }

  private void handle(HttpExchange x) {
    try {
      String path = x.getRequestURI().getPath();
      if (path.startsWith("/audio/")) audio(x, path.substring("/audio/".length()));
      else if (path.equals("/widget.json")) file(x, widgetJson, null);
      else if (path.equals("/count") && "POST".equals(x.getRequestMethod())) count(x);
      else if (path.equals("/pub")) pub(x);
      else reply(x, 404, new byte[0]);
    } catch (Exception e) {
      try { reply(x, 500, e.toString().getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) {}
    } finally { x.close(); }
  }

  private void audio(HttpExchange x, String name) throws Exception {
    File f = new File(audioDir, name);
    if (!f.getCanonicalPath().startsWith(audioDir.getCanonicalPath() + File.separator)) { reply(x, 404, new byte[0]); return; }
    file(x, f, x.getRequestHeaders().getFirst("If-None-Match"));
  }

  /** A file with an ETag from its content: 304 for a matching If-None-Match, 404 when missing. */
  private void file(HttpExchange x, File f, String ifNoneMatch) throws Exception {
    if (!f.isFile()) { reply(x, 404, new byte[0]); return; }
    byte[] body = Files.readAllBytes(f.toPath());
    StringBuilder tag = new StringBuilder("\"");
    for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) tag.append(String.format("%02x", b));
    String etag = tag.append('"').toString();
    x.getResponseHeaders().set("ETag", etag);
    if (etag.equals(ifNoneMatch)) { x.sendResponseHeaders(304, -1); return; }
    reply(x, 200, body);
  }

  /** Adds each posted {"name": n} to today's sum of that name. */
  private void count(HttpExchange x) throws Exception {
    String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(-?\\d+)").matcher(body);
    synchronized (sums) {
      while (m.find())
        sums.computeIfAbsent(m.group(1), k -> new HashMap<>()).merge(LocalDate.now(), Long.parseLong(m.group(2)), Long::sum);
    }
    reply(x, 200, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
  }

  /** {"cats":{"<category>":{"t":all time,"d":today}}} from the posted sums. */
  private void pub(HttpExchange x) throws Exception {
    Map<String, long[]> cats = new HashMap<>();
    synchronized (sums) {
      for (Map.Entry<String, Map<LocalDate, Long>> e : sums.entrySet()) {
        String cat = CATEGORY.get(e.getKey());
        if (cat == null) continue;
        long[] td = cats.computeIfAbsent(cat, k -> new long[2]);
        for (Map.Entry<LocalDate, Long> d : e.getValue().entrySet()) {
          td[0] += d.getValue();
          if (d.getKey().equals(LocalDate.now())) td[1] += d.getValue();
        }
      }
    }
    StringBuilder sb = new StringBuilder("{\"cats\":{");
    for (Map.Entry<String, long[]> e : cats.entrySet()) {
      if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
      sb.append('"').append(e.getKey()).append("\":{\"t\":").append(e.getValue()[0]).append(",\"d\":").append(e.getValue()[1]).append('}');
    }
    reply(x, 200, sb.append("}}").toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange x, int code, byte[] body) throws Exception {
    x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    if (body.length > 0) try (OutputStream os = x.getResponseBody()) { os.write(body); }
  }
}
