// Stand-in for the Modrinth API (api.modrinth.com cannot be reached here): a local HTTP server on
// 127.0.0.1 that answers GET /v2/project/<project>/version with the versions it was started with.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.StringJoiner;

public final class ModrinthStandIn extends LocalHttpStandIn {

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
    server.createContext("/v2/project/", exchange -> {
      boolean known = exchange.getRequestURI().getPath().equals(path);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      String answer = known ? body : "{\"error\":\"not_found\"}";
      respond(exchange, known ? 200 : 404, answer.getBytes(StandardCharsets.UTF_8));
    });
    server.start();
  }
}
