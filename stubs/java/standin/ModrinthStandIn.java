// Stand-in for the Modrinth API (api.modrinth.com cannot be reached here): a local HTTP server on
// 127.0.0.1 that answers GET /v2/project/<project>/version with the versions it was started with.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.StringJoiner;

public final class ModrinthStandIn implements AutoCloseable {

  private final HttpServer server;

  /** Each version is {@code <number>} (a release) or {@code <number>:<type>}, e.g. {@code 2.8.0-beta:beta}. */
  public ModrinthStandIn(String project, List<String> versions) throws IOException {
    StringJoiner json = new StringJoiner(",", "[", "]");
    for (String version : versions) {
      String[] parts = version.trim().split(":", 2);
      json.add("{\"version_number\":\"" + parts[0] + "\",\"version_type\":\""
          + (parts.length > 1 ? parts[1] : "release") + "\"}");
    }
    String body = json.toString();
    String path = "/v2/project/" + project + "/version";
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/v2/project/", exchange -> {
      boolean known = exchange.getRequestURI().getPath().equals(path);
      respond(exchange, known ? 200 : 404, known ? body : "{\"error\":\"not_found\"}");
    });
    server.start();
  }

  /** Base address to hand the plugin as {@code broadcastplusplus.modrinth-api}. */
  public String address() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private static void respond(HttpExchange exchange, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
