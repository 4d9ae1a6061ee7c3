// Stand-in for the Mojang profile API and session server (not reachable here): a local HTTP server
// on 127.0.0.1 that serves the skins in a folder of <name>.png files under offline-mode UUIDs.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.stream.Stream;

public final class MojangStandIn extends LocalHttpStandIn {

  private final Path skins;

  public MojangStandIn(Path skins) throws IOException {
    this.skins = skins;
    server.createContext("/users/profiles/minecraft/", exchange -> {
      String name = skinName(tail(exchange));
      // The id is the offline-mode UUID of the skin file's name, not the account UUID that the
      // Mojang profile API returns.
      respond(exchange, name == null ? 204 : 200, name == null ? new byte[0]
          : json("{\"id\":\"" + id(name) + "\",\"name\":\"" + name + "\"}"));
    });
    server.createContext("/session/minecraft/profile/", exchange -> {
      String id = tail(exchange);
      String name = null;
      for (String candidate : names()) {
        if (id(candidate).equalsIgnoreCase(id)) name = candidate;
      }
      if (name == null) {
        respond(exchange, 204, new byte[0]);
        return;
      }
      // The textures value holds only a SKIN url. The session server also encodes timestamp,
      // profileId and profileName fields.
      String textures = "{\"textures\":{\"SKIN\":{\"url\":\"" + address() + "/skins/" + name + ".png\"}}}";
      String value = Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8));
      respond(exchange, 200, json("{\"id\":\"" + id + "\",\"name\":\"" + name
          + "\",\"properties\":[{\"name\":\"textures\",\"value\":\"" + value + "\"}]}"));
    });
    server.createContext("/skins/", exchange -> {
      String name = skinName(tail(exchange).replaceFirst("\\.png$", ""));
      respond(exchange, name == null ? 404 : 200, name == null ? new byte[0]
          : Files.readAllBytes(skins.resolve(name + ".png")));
    });
    server.start();
  }

  /** The skin file's own spelling of a name, or null when there is none. */
  private String skinName(String requested) throws IOException {
    for (String name : names()) {
      if (name.equalsIgnoreCase(requested)) return name;
    }
    return null;
  }

  private String[] names() throws IOException {
    try (Stream<Path> files = Files.list(skins)) {
      return files.map(p -> p.getFileName().toString())
          .filter(f -> f.endsWith(".png"))
          .map(f -> f.substring(0, f.length() - 4))
          .toArray(String[]::new);
    }
  }

  private static String id(String name) {
    return StandInPlayer.offlineUuid(name).toString().replace("-", "");
  }

  private static String tail(HttpExchange exchange) {
    String path = exchange.getRequestURI().getPath();
    return path.substring(path.lastIndexOf('/') + 1);
  }

  private static byte[] json(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }
}
