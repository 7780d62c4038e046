/*
 * Starts at most once per JVM, and only after start has run does it answer anything. Tests read
 * the request and body lists and set the diagnostics status, DNS records, TTL and failing
 * resolvers while it runs.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-ins for the game's servers, which are not rebuilt here: one HTTPS server on 127.0.0.1:443
 * answers by host name (the hosts file in stubs/ points the code's own names at it) for the content
 * server, the diagnostics endpoint, the two DNS-over-HTTPS resolvers and the game API.
 */
public final class StandInServers {
  private static final Pattern PART = Pattern.compile(
      "/client-content/base208/[a-f0-9]{24}/chunks/([a-f0-9]{64})/([0-9]+)-[a-f0-9]{64}\\.part");
  /** The folder of package files that the content server holds. */
  public static volatile File content = new File(System.getProperty("stubs.content", "stubs/content"));
  /** Chunk size of the packages, from the app's manifest. */
  public static volatile int chunkBytes;
  /** Every part path the content server was asked for. */
  public static final List<String> partRequests = new CopyOnWriteArrayList<>();
  /** Bodies received by the diagnostics endpoint, and the status it answers with. */
  public static final List<String> diagnostics = new CopyOnWriteArrayList<>();
  public static volatile int diagnosticsStatus = 204;
  /** A records the resolvers answer with (name to addresses), their TTL, and resolvers that fail. */
  public static final Map<String, List<String>> dnsRecords = new ConcurrentHashMap<>();
  public static volatile int dnsTtl = 60;
  public static final Set<String> failingResolvers = ConcurrentHashMap.newKeySet();
  public static final List<String> dnsRequests = new CopyOnWriteArrayList<>();
  private static HttpsServer server;

  private StandInServers() {}

  public static synchronized void start() throws Exception {
    if (server != null) return;
    JSONObject manifest = new JSONObject(new String(Files.readAllBytes(
        new File("src/main/assets/content208.json").toPath()), StandardCharsets.UTF_8));
    chunkBytes = manifest.getInt("chunkBytes");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    char[] password = "changeit".toCharArray();
    try (InputStream in = new FileInputStream(System.getProperty("stubs.keyStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", StandInServers::handle);
    server.setExecutor(Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "stand-in-server");
      thread.setDaemon(true);
      return thread;
    }));
    server.start();
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":443$", "");
      URI uri = exchange.getRequestURI();
      String path = uri.getPath();
      if (host.equals("game2.content.example") && exchange.getRequestMethod().equals("GET")) {
        Matcher part = PART.matcher(path);
        File file = part.matches() ? new File(content, part.group(1) + ".zip") : null;
        long offset = file == null ? -1 : Long.parseLong(part.group(2)) * chunkBytes;
        if (file == null || !file.isFile() || offset >= file.length()) {
          answer(exchange, 404, "");
          return;
        }
        partRequests.add(path);
        byte[] bytes = new byte[(int) Math.min(chunkBytes, file.length() - offset)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
          in.seek(offset);
          in.readFully(bytes);
        }
        answer(exchange, 200, bytes);
      } else if (host.equals("diagnostics.example") && path.equals("/game/client-diagnostics")
          && exchange.getRequestMethod().equals("POST")) {
        diagnostics.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        answer(exchange, diagnosticsStatus, "");
      } else if ((host.equals("dns.google") && path.equals("/resolve"))
          || (host.equals("cloudflare-dns.com") && path.equals("/dns-query"))) {
        dnsRequests.add(host);
        // A resolver listed in failingResolvers always answers 503 here. The real services answer
        // 503 only when they fail, and the request is still counted in dnsRequests first.
        if (failingResolvers.contains(host)) {
          answer(exchange, 503, "");
          return;
        }
        Map<String, String> query = query(uri);
        answer(exchange, 200, resolve(query.get("name"), query.get("type")));
      } else if (host.equals("api.server.example")) {
        answer(exchange, 200, "game api: " + exchange.getRequestMethod() + " " + uri);
      } else {
        answer(exchange, 404, "");
      }
    } finally {
      exchange.close();
    }
  }

  /** DNS-JSON for an A query, built from dnsRecords. */
  private static String resolve(String name, String type) {
    // Unlike the public DNS-over-HTTPS resolvers, which look any name up in real DNS, this stub
    // knows only the names put in dnsRecords, with a trailing dot removed. Any other name gets
    // Status 3 and no Answer. Only type A, or 1, gets an Answer; other types of a known name get
    // Status 0 and no records.
    List<String> addresses = name == null ? null : dnsRecords.get(name.replaceAll("\\.$", ""));
    JSONObject body = new JSONObject();
    JSONArray answer = new JSONArray();
    try {
      body.put("Status", addresses == null ? 3 : 0).put("TC", false);
      if (addresses != null && ("A".equals(type) || "1".equals(type))) {
        for (String address : addresses) {
          answer.put(new JSONObject().put("name", name + ".").put("type", 1).put("TTL", dnsTtl)
              .put("data", address));
        }
        body.put("Answer", answer);
      }
    } catch (Exception impossible) {
      throw new IllegalStateException(impossible);
    }
    return body.toString();
  }

  private static Map<String, String> query(URI uri) {
    Map<String, String> values = new LinkedHashMap<>();
    for (String pair : String.valueOf(uri.getQuery()).split("&")) {
      String[] parts = pair.split("=", 2);
      values.put(parts[0], parts.length > 1 ? parts[1] : "");
    }
    return values;
  }

  private static void answer(HttpExchange exchange, int status, String body) throws IOException {
    answer(exchange, status, body.getBytes(StandardCharsets.UTF_8));
  }

  private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, status == 204 || body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      if (body.length > 0 && status != 204) out.write(body);
    }
  }
}
