package welrirex.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Build metadata, written into {@code welrirex/build.properties} by the build. */
public final class BuildInfo {

  private static final String VERSION = load();

  private BuildInfo() {}

  /** The plugin version the build declares. */
  public static String version() {
    return VERSION;
  }

  private static String load() {
    Properties props = new Properties();
    try (InputStream in = BuildInfo.class.getResourceAsStream("/welrirex/build.properties")) {
      if (in != null) {
        props.load(in);
      }
    } catch (IOException e) {
      // fall through to "unknown"
    }
    return props.getProperty("version", "unknown");
  }
}
