/*
 * Runs ConfigMigrator.migrateIfNeeded twice in a temp folder. An older config-version is copied to
 * a versioned .bak and replaced from the supplied stream, while a current one is left alone.
 */
package welrirex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigMigratorTest {

    @Test
    void backsUpOldConfigsAndLeavesCurrentOnes(@TempDir Path dir) throws IOException {
        Path config = dir.resolve("config.yml");
        Files.writeString(config, "config-version: 5\nold: true\n");
        // 5 is below the supplied 10, so the old text is kept byte for byte as config.yml.v5.bak,
        // and the banner names that file.
        ConfigMigrator.Result result = ConfigMigrator.migrateIfNeeded(dir,
                () -> new ByteArrayInputStream("config-version: 10\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(new ConfigMigrator.Result(true, 5, "config.yml.v5.bak", null), result);
        assertEquals("config-version: 5\nold: true\n", Files.readString(dir.resolve("config.yml.v5.bak")));
        assertEquals("config-version: 10\n", Files.readString(config));
        assertTrue(ConfigMigrator.bannerLines(result).contains("  Old file saved as: config.yml.v5.bak"));

        Files.writeString(config, "config-version: 10\nmine: true\n");
        // The supplier throws if it is called, so this passes only when a current config never
        // reads the default.
        ConfigMigrator.Result current = ConfigMigrator.migrateIfNeeded(dir, () -> {
            throw new AssertionError("a current config is not replaced");
        });
        assertFalse(current.migrated());
        assertEquals("config-version: 10\nmine: true\n", Files.readString(config));
        // There is still exactly one backup, because the second call made none.
        assertEquals(1, Files.list(dir).filter(p -> p.toString().endsWith(".bak")).count());
    }
}
