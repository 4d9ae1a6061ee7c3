/*
 * Detects an outdated config.yml in the data directory, backs it up under a versioned name and
 * overwrites it with the bundled default. migrateIfNeeded performs these steps and returns a
 * Result, which bannerLines turns into console text, so the migration runs before its banner is
 * printed. No presets from the old file are carried over.
 */
package welrirex.config;

import welrirex.config.schema.Config;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class ConfigMigrator {
  private ConfigMigrator() {}

  /**
   * migrated is true only after both the backup and the overwrite succeed; error is set only when
   * a step failed.
   */
  public record Result(boolean migrated, int oldVersion, String backupName, String error) {
    public static Result none() {
      return new Result(false, -1, null, null);
    }

    public static Result error(String msg) {
      return new Result(false, -1, null, msg);
    }
  }

  /**
   * Empty when nothing happened, one warning line when an error was recorded, otherwise the full
   * notice.
   */
  public static List<String> bannerLines(Result result) {
    if (!result.migrated()) {
      if (result.error() != null) {
        return List.of("Config migration issue: " + result.error());
      }
      return List.of();
    }
    return List.of(
        "",
        "========================================================",
        "  BROADCAST++ CONFIG MIGRATION",
        "  ----------------------------------------------------",
        "  Detected old config (v" + result.oldVersion() + ").",
        "  Old file saved as: " + result.backupName(),
        "  Replaced with the shipping v10 default.",
        "",
        "  ACTION REQUIRED: your custom presets are NOT",
        "  auto-translated. Port them from the backup above",
        "  before relying on broadcasts.",
        "========================================================",
        "");
  }

  public static Result migrateIfNeeded(Path dataDirectory, Supplier<InputStream> defaultConfigStream) {
    Path configFile = dataDirectory.resolve("config.yml");
    if (!Files.exists(configFile)) {
      return Result.none();
    }

    // A missing or non-numeric config-version, or a top level that is not a map, counts as version
    // 0.
    int version;
    try (InputStream in = Files.newInputStream(configFile)) {
      Object parsed = new Yaml().load(in);
      if (parsed instanceof Map<?, ?> map) {
        Object v = map.get("config-version");
        version = v instanceof Number n ? n.intValue() : 0;
      } else {
        version = 0;
      }
    } catch (IOException | YAMLException e) {
      return Result.error("could not read config: " + e.getMessage());
    }

    if (version >= Config.VERSION) {
      return Result.none();
    }
    if (version >= 9) {
      return Result.none();
    }

    // Versions 0 and below are reported as 1, so an unversioned file is saved as
    // config.yml.v1.bak.
    int effectiveOld = Math.max(version, 1);
    String backupName = "config.yml.v" + effectiveOld + ".bak";
    Path backup = dataDirectory.resolve(backupName);
    // The backup is made before the live file is touched, and it replaces any earlier backup of
    // the same name.
    try {
      Files.copy(configFile, backup, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      return Result.error("could not back up old config: " + e.getMessage());
    }

    // A null stream skips the close and returns an error, leaving the backup in place and
    // config.yml unchanged.
    try (InputStream defaultStream = defaultConfigStream.get()) {
      if (defaultStream == null) {
        return Result.error("bundled default config.yml not found");
      }
      Files.copy(defaultStream, configFile, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      return Result.error("could not write fresh default config: " + e.getMessage());
    }

    return new Result(true, effectiveOld, backupName, null);
  }
}
