/*
 * Boots the plugin on the proxy: at initialization it prepares config.yml, migrates and loads it,
 * then builds the platform, DeliveryService, SceneRunner and SceneScheduler, starts the update
 * check, and registers the join listener and the bc command. The live Config sits in one volatile
 * field that every component reads through snapshotConfig, so a reload swaps it with a single
 * write. A reload replaces it only when the file parses without errors. Shutdown cancels scheduled
 * scenes and stops delivery and update checking.
 */
package welrirex.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import welrirex.command.BroadcastCommand;
import welrirex.config.ConfigLoader;
import welrirex.config.ConfigMigrator;
import welrirex.config.schema.Config;
import welrirex.delivery.DeliveryService;
import welrirex.delivery.SceneRunner;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;
import welrirex.scheduler.SceneScheduler;
import welrirex.update.UpdateChecker;
import welrirex.util.BuildInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

@Plugin(
        id = "broadcastplusplus",
        name = "Broadcast++",
        version = "2.6.0",
        description = "A plug-and-play broadcast tool for Paper / Spigot / Velocity.",
        authors = { "PluginAuthor" }
)
public final class VelocityPlugin {

    private static final String DEFAULT_CONFIG_RESOURCE = "/config.yml";

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;

    // Starts as Config.empty() so snapshotConfig never returns null, even before loading or after
    // a failed first load; volatile so a config written by reload is visible to readers on other
    // threads.
    private volatile Config config = Config.empty();
    // These stay null until onInit builds them, which is why reload and onShutdown null-check the
    // ones they use.
    private VelocityPlatform platform;
    private DeliveryService delivery;
    private SceneRunner sceneRunner;
    private SceneScheduler sceneScheduler;
    private UpdateChecker updateChecker;

    @Inject
    public VelocityPlugin(
            ProxyServer proxy,
            org.slf4j.Logger slf4jLogger,
            @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        // Velocity hands us an SLF4J logger, but this plugin logs through a
        // java.util.logging logger obtained by name.
        this.logger = Logger.getLogger("Broadcast++");
        bridgeSlf4j(slf4jLogger);
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onInit(ProxyInitializeEvent event) {
        // The directory must exist before the bundled default is copied into it, and both happen
        // before migration and loading so a fresh install loads the shipped defaults.
        ensureDataDirectory();
        saveDefaultConfigIfMissing();

        // The migrator gets a supplier that opens the bundled default resource; its banner lines
        // are logged as warnings.
        ConfigMigrator.Result migration = ConfigMigrator.migrateIfNeeded(
                dataDirectory, () -> getClass().getResourceAsStream(DEFAULT_CONFIG_RESOURCE));
        for (String line : ConfigMigrator.bannerLines(migration)) {
            logger.warning(line);
        }

        // Loaded before the components are built so the scheduler's first apply and the update
        // checker's settings come from the file.
        loadInitialConfig();
        warnAboutWorldFilters();

        this.platform = new VelocityPlatform(this, proxy, dataDirectory, logger);
        this.delivery = new DeliveryService(platform, this::snapshotConfig);
        this.sceneRunner = new SceneRunner(platform.scheduler(), delivery, platform);
        this.sceneScheduler = new SceneScheduler(
                platform.scheduler(), sceneRunner, this::snapshotConfig);
        // Starts schedules for the loaded config; reload calls apply again with each accepted
        // config.
        this.sceneScheduler.apply(config);

        // Update checker; permitted players are notified on join.
        this.updateChecker = UpdateChecker.create(BuildInfo.version(), config.update(), logger);
        this.updateChecker.checkAsync();

        // Register listeners, commands.
        proxy.getEventManager().register(this,
                new JoinListener(this::snapshotConfig, sceneRunner, updateChecker));

        // reload installs a good config, while loadFromFile only parses config.yml into a
        // LoadResult without touching the live one; the inventory GUI predicate always answers
        // false.
        BroadcastCommand command = new BroadcastCommand(
                this::snapshotConfig,
                delivery,
                sceneRunner,
                this::reload,
                this::loadFromFile,
                audience -> false,   // no inventory GUI on Velocity
                platform);
        CommandManager cm = proxy.getCommandManager();
        CommandMeta meta = cm.metaBuilder("bc")
                .aliases("broadcast")
                .plugin(this)
                .build();
        cm.register(meta, new VelocityCommandAdapter(command));

        for (String line : config.summaryLines(BuildInfo.version(), "Velocity")) {
            logger.info(line);
        }
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent event) {
        // Null checks cover a shutdown that arrives before onInit created these components.
        if (sceneScheduler != null) sceneScheduler.cancelAll();
        if (delivery != null) delivery.shutdown();
        if (updateChecker != null) updateChecker.shutdown();
    }

    // ---- Reload ----------------------------------------------------------

    public Config snapshotConfig() {
        return config;
    }

    // On success the new config is installed, scenes are rescheduled against it, warnings are
    // logged and world filters rechecked. With, say, two errors it logs "Reload rejected — 2
    // error(s)" plus each error indented, and keeps the old config; the result is returned either
    // way.
    public ConfigLoader.LoadResult reload() {
        ConfigLoader.LoadResult result = loadFromFile();
        if (result.ok()) {
            this.config = result.config();
            if (sceneScheduler != null) sceneScheduler.apply(config);
            logWarnings(result.warnings());
            warnAboutWorldFilters();
        } else {
            logger.warning("Reload rejected — " + result.errors().size()
                    + " error(s); previous config retained.");
            for (String e : result.errors()) logger.warning("  " + e);
        }
        return result;
    }

    // ---- Config I/O ------------------------------------------------------

    private void ensureDataDirectory() {
        try {
            Files.createDirectories(dataDirectory);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not create data directory: " + dataDirectory, e);
        }
    }

    private void saveDefaultConfigIfMissing() {
        Path configFile = dataDirectory.resolve("config.yml");
        // Never overwrites an existing file, so user edits survive restarts.
        if (Files.exists(configFile)) return;
        try (InputStream in = getClass().getResourceAsStream(DEFAULT_CONFIG_RESOURCE)) {
            if (in == null) {
                logger.warning("Bundled config.yml resource is missing from the jar.");
                return;
            }
            Files.copy(in, configFile);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not write default config.yml", e);
        }
    }

    // A failed first load leaves the initial Config.empty() in place and logs each error as
    // severe.
    private void loadInitialConfig() {
        ConfigLoader.LoadResult result = loadFromFile();
        if (result.ok()) {
            this.config = result.config();
            logWarnings(result.warnings());
        } else {
            logger.severe("Config has errors on initial load — running with an empty config.");
            for (String e : result.errors()) logger.severe("  " + e);
        }
    }

    private ConfigLoader.LoadResult loadFromFile() {
        Path file = dataDirectory.resolve("config.yml");
        // A missing file is not an error: it returns an empty config with no messages.
        if (!Files.exists(file)) {
            return new ConfigLoader.LoadResult(Config.empty(), List.of(), List.of());
        }
        try (InputStream in = Files.newInputStream(file)) {
            Object parsed = new Yaml().load(in);
            // A root that is not a mapping, such as an empty file, a scalar or a list, becomes an
            // empty map, leaving ConfigLoader to judge it.
            Map<String, Object> root = parsed instanceof Map<?, ?> m
                    ? (Map<String, Object>) m : Map.of();
            return ConfigLoader.load(root);
        } catch (IOException | YAMLException e) {
            return new ConfigLoader.LoadResult(Config.empty(),
                    List.of("could not read config.yml: " + e.getMessage()), List.of());
        }
    }

    // Runs at startup and after each accepted reload, reporting world lists in the four preset
    // channels since a proxy cannot apply them.
    private void warnAboutWorldFilters() {
        if (config == null) return;
        warnFilter("chat", config.chat().presets(), p -> p.worlds());
        warnFilter("actionbars", config.actionbars().presets(), p -> p.worlds());
        warnFilter("titles", config.titles().presets(), p -> p.worlds());
        warnFilter("bossbars", config.bossbars().presets(), p -> p.worlds());
    }

    private <T> void warnFilter(String channel, Map<String, T> presets,
                                Function<T, List<String>> worldsGetter) {
        // For example, a chat preset "welcome" with worlds [lobby] logs one warning naming the
        // channel, key and list; null or empty lists log nothing.
        for (Map.Entry<String, T> entry : presets.entrySet()) {
            List<String> worlds = worldsGetter.apply(entry.getValue());
            if (worlds != null && !worlds.isEmpty()) {
                logger.warning(channel + " preset '" + entry.getKey()
                        + "' specifies worlds: " + worlds
                        + " — ignored on Velocity (proxies have no world concept).");
            }
        }
    }

    private void logWarnings(List<String> warnings) {
        for (String w : warnings) logger.warning(w);
    }

    /**
     * Intentionally a no-op. Logging goes through {@code java.util.logging}; the
     * SLF4J {@code Logger} handed to us by Velocity is not used.
     */
    private static void bridgeSlf4j(org.slf4j.Logger slf4j) {
    }
}
