/*
 * Turns a player UUID or name into an 8×8 face image, asynchronously. face checks an in-memory map
 * first; on a miss or an expired entry it runs loadSkin on the executor. loadSkin checks the map
 * again, calls the fetcher, and stores the result with the long TTL if a skin was found or the
 * short TTL if not. The face is cut from the cached full skin on each call, so the overlay flag
 * does not split the cache. The built-in fetcher resolves a name to an id, reads the profile's
 * base64 textures property to find the skin URL, then downloads and decodes the PNG.
 */
package welrirex.skin;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Resolves and caches player skins and extracts their faces.
 *
 * <p>Lookups run on the supplied executor through a {@link SkinFetcher};
 * results, including failed lookups, are cached in memory with a TTL.
 */
public final class SkinService {

  /**
   * Thirty minutes for a found skin. With the defaults, a missing skin is fetched again after five
   * minutes instead.
   */
  private static final long DEFAULT_TTL_MILLIS = TimeUnit.MINUTES.toMillis(30);
  /**
   * Shorter TTL for failed lookups, so they are retried sooner while still
   * not being fetched on every request.
   */
  private static final long DEFAULT_NEGATIVE_TTL_MILLIS = TimeUnit.MINUTES.toMillis(5);

  private final SkinFetcher fetcher;
  private final Executor executor;
  private final Logger logger;
  private final long ttlMillis;
  private final long negativeTtlMillis;

  /**
   * Keys are "uuid:" plus the id, or "name:" plus the lowercased name. A lookup by name and a
   * lookup by UUID for the same player therefore get separate entries.
   */
  private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

  public SkinService(
      SkinFetcher fetcher,
      Executor executor,
      Logger logger,
      long ttlMillis,
      long negativeTtlMillis) {
    this.fetcher = fetcher;
    this.executor = executor;
    this.logger = logger;
    this.ttlMillis = ttlMillis;
    this.negativeTtlMillis = negativeTtlMillis;
  }

  /**
   * Default wiring: the {@link MojangSkinFetcher} on a pool of two daemon
   * threads.
   */
  public static SkinService createDefault(Logger logger) {
    AtomicInteger counter = new AtomicInteger();
    // Two daemon threads, so pending fetches do not keep the JVM alive. The counter numbers the
    // thread names 1 and 2.
    ExecutorService pool = Executors.newFixedThreadPool(2, r -> {
      Thread t = new Thread(r, "broadcast++-skin-" + counter.incrementAndGet());
      t.setDaemon(true);
      return t;
    });
    return new SkinService(
        new MojangSkinFetcher(logger),
        pool,
        logger,
        DEFAULT_TTL_MILLIS,
        DEFAULT_NEGATIVE_TTL_MILLIS);
  }

  /**
   * Resolve the 8×8 face region (plus optional hat overlay) for the given
   * player. If {@code uuid} is supplied it is used directly; otherwise the
   * fetcher resolves {@code name} to a profile id. Pass {@code null} name when
   * the UUID is sufficient.
   */
  public CompletableFuture<Optional<BufferedImage>> face(UUID uuid, String name, boolean overlay) {
    // With neither identifier there is nothing to fetch. The method completes empty at once and
    // never touches the cache.
    if (uuid == null && (name == null || name.isBlank())) {
      return CompletableFuture.completedFuture(Optional.empty());
    }
    String key = cacheKey(uuid, name);
    long now = System.currentTimeMillis();
    CacheEntry hit = cache.get(key);
    // A live hit is answered without using the executor. An expired entry stays in the map until
    // loadSkin overwrites it.
    if (hit != null && hit.expiresAt > now) {
      return CompletableFuture.completedFuture(hit.skin.map(skin -> extractFace(skin, overlay)));
    }
    return CompletableFuture
        .supplyAsync(() -> loadSkin(key, uuid, name), executor)
        .thenApply(skin -> skin.map(img -> extractFace(img, overlay)));
  }

  private Optional<BufferedImage> loadSkin(String key, UUID uuid, String name) {
    long now = System.currentTimeMillis();
    // Checked again on the worker thread. A request queued behind another one for the same key
    // then reuses the entry that the first request stored.
    CacheEntry hit = cache.get(key);
    if (hit != null && hit.expiresAt > now) {
      return hit.skin;
    }
    Optional<BufferedImage> skin;
    try {
      skin = fetcher.fetch(uuid, name);
    } catch (RuntimeException e) {
      if (logger != null) {
        logger.warning("Broadcast++ could not fetch skin for " + (uuid != null ? uuid : name)
            + ": " + e.getMessage());
      }
      skin = Optional.empty();
    }
    long ttl = skin.isPresent() ? ttlMillis : negativeTtlMillis;
    // The expiry is measured from the end of the fetch, so a slow request does not shorten the
    // cache lifetime.
    cache.put(key, new CacheEntry(skin, System.currentTimeMillis() + ttl));
    return skin;
  }

  /**
   * Extract the 8×8 face from a 64×64 (or 64×32 legacy) skin, optionally
   * overlaying the hat layer. Returns the skin unchanged when it is smaller
   * than 16×16.
   */
  static BufferedImage extractFace(BufferedImage skin, boolean overlay) {
    if (skin == null) return null;
    // An image this small cannot contain the face region at (8, 8), so it is returned as is.
    if (skin.getWidth() < 16 || skin.getHeight() < 16) {
      return skin;
    }
    BufferedImage face = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = face.createGraphics();
    try {
      // Base face: skin(8, 8, 8, 8)
      g.drawImage(skin.getSubimage(8, 8, 8, 8), 0, 0, null);
      // The hat region spans x 40 to 47, so it needs a width of at least 48; legacy 64×32 skins
      // qualify. It is drawn over the base face, and its transparent pixels leave the base
      // visible.
      if (overlay && skin.getWidth() >= 48 && skin.getHeight() >= 16) {
        // Hat layer: skin(40, 8, 8, 8)
        g.drawImage(skin.getSubimage(40, 8, 8, 8), 0, 0, null);
      }
    } finally {
      // Releases the graphics context even if a subimage call throws.
      g.dispose();
    }
    return face;
  }

  /**
   * Shut down the executor if it is an {@link ExecutorService} and drop the
   * memory cache.
   */
  public void shutdown() {
    // An executor the caller supplied that is not an ExecutorService is left running.
    if (executor instanceof ExecutorService pool) {
      pool.shutdownNow();
    }
    cache.clear();
  }

  private static String cacheKey(UUID uuid, String name) {
    if (uuid != null) return "uuid:" + uuid;
    // face has already returned when both the UUID and the name are missing, so name is non-null
    // here. Locale.ROOT keeps the key the same whatever the default locale is.
    return "name:" + name.toLowerCase(Locale.ROOT);
  }

  /**
   * Fetches skin pixel data from an external source. Implementations should
   * return {@link Optional#empty()} on failure.
   */
  public interface SkinFetcher {
    Optional<BufferedImage> fetch(UUID uuid, String name);
  }

  private record CacheEntry(Optional<BufferedImage> skin, long expiresAt) {}

  /**
   * Fetches skins from the Mojang web API.
   */
  static final class MojangSkinFetcher implements SkinFetcher {

    /**
     * The base URLs can be overridden through system properties, which are read once when the
     * fetcher is built.
     */
    private final String sessionUrl = System.getProperty(
        "broadcastplusplus.session-server", "https://sessionserver.mojang.com") + "/session/minecraft/profile/";
    private final String profileUrl = System.getProperty(
        "broadcastplusplus.mojang-api", "https://api.mojang.com") + "/users/profiles/minecraft/";

    private final HttpClient http;
    private final Logger logger;

    MojangSkinFetcher(Logger logger) {
      this.http = HttpClient.newBuilder()
          .connectTimeout(Duration.ofSeconds(5))
          .build();
      this.logger = logger;
    }

    @Override
    public Optional<BufferedImage> fetch(UUID uuid, String name) {
      try {
        // A known UUID skips the name lookup and its extra HTTP request.
        UUID id = uuid != null ? uuid : resolveUuid(name);
        if (id == null) return Optional.empty();
        String skinUrl = resolveSkinUrl(id);
        if (skinUrl == null) return Optional.empty();
        byte[] png = get(URI.create(skinUrl));
        if (png == null) return Optional.empty();
        // ImageIO.read returns null for data it cannot decode, and that becomes an empty result.
        return Optional.ofNullable(ImageIO.read(new ByteArrayInputStream(png)));
      } catch (Exception e) {
        if (logger != null) {
          logger.warning("Broadcast++ skin fetch failed for " + (uuid != null ? uuid : name)
              + ": " + e.getMessage());
        }
        return Optional.empty();
      }
    }

    private UUID resolveUuid(String name) throws Exception {
      // Encode the name so it cannot alter the request path or query.
      byte[] body = get(URI.create(profileUrl + URLEncoder.encode(name.trim(), StandardCharsets.UTF_8)));
      if (body == null) return null;
      // The JSON body is parsed by the YAML loader into plain maps and lists. Anything other than
      // a top-level map gives no id.
      Object root = newYaml().load(new String(body, StandardCharsets.UTF_8));
      if (root instanceof Map<?, ?> map) {
        Object id = map.get("id");
        // The profile id comes without dashes, and undash rebuilds the standard UUID form from it.
        return id == null ? null : undash(id.toString());
      }
      return null;
    }

    private String resolveSkinUrl(UUID id) throws Exception {
      // The session endpoint is called with the id in its undashed 32-character form.
      byte[] body = get(URI.create(sessionUrl + id.toString().replace("-", "")));
      if (body == null) return null;
      Object root = newYaml().load(new String(body, StandardCharsets.UTF_8));
      if (!(root instanceof Map<?, ?> map)) return null;
      Object props = map.get("properties");
      if (!(props instanceof List<?> list)) return null;
      for (Object prop : list) {
        // Only the first property named "textures" is examined. Every branch inside this check
        // returns.
        if (prop instanceof Map<?, ?> pm && "textures".equals(String.valueOf(pm.get("name")))) {
          Object value = pm.get("value");
          if (value == null) continue;
          // The value is base64 text of a second JSON document. The skin URL sits in its
          // textures.SKIN.url entry.
          String decoded = new String(Base64.getDecoder().decode(value.toString()), StandardCharsets.UTF_8);
          Object texRoot = newYaml().load(decoded);
          if (!(texRoot instanceof Map<?, ?> tm)) return null;
          Object textures = tm.get("textures");
          if (!(textures instanceof Map<?, ?> tex)) return null;
          Object skin = tex.get("SKIN");
          if (skin instanceof Map<?, ?> sk) {
            Object url = sk.get("url");
            return url == null ? null : url.toString();
          }
          return null;
        }
      }
      return null;
    }

    private static Yaml newYaml() {
      // A new instance is made for each parse because Yaml objects are not thread-safe and fetch
      // runs on two threads. SafeConstructor limits the output to standard types.
      return new Yaml(new SafeConstructor(new LoaderOptions()));
    }

    private byte[] get(URI uri) throws Exception {
      HttpRequest request = HttpRequest.newBuilder(uri)
          .timeout(Duration.ofSeconds(5))
          .header("User-Agent", "BroadcastPlusPlus")
          .GET()
          .build();
      HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
      int code = response.statusCode();
      // 204 and 404 mean there is no such profile or skin, so they return null without logging.
      // Other non-2xx codes are logged at fine level.
      if (code == 204 || code == 404) return null;
      if (code / 100 != 2) {
        if (logger != null) {
          logger.fine("Broadcast++ skin request to " + uri + " returned HTTP " + code);
        }
        return null;
      }
      byte[] body = response.body();
      // An empty body is handled the same as a missing one.
      return body == null || body.length == 0 ? null : body;
    }

    private static UUID undash(String raw) {
      String s = raw.replace("-", "");
      // Needs exactly 32 characters once dashes are removed. They are then regrouped 8-4-4-4-12,
      // the form UUID.fromString expects.
      if (s.length() != 32) return null;
      String dashed = s.substring(0, 8) + "-" + s.substring(8, 12)
          + "-" + s.substring(12, 16) + "-" + s.substring(16, 20)
          + "-" + s.substring(20);
      try {
        return UUID.fromString(dashed);
      } catch (IllegalArgumentException e) {
        // Non-hex characters make fromString throw, and that becomes null instead.
        return null;
      }
    }
  }
}
