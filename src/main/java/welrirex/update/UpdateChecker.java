/*
 * Checks whether a newer release of the plugin is published and, if one is, stores it and prints a
 * banner to the console. checkAsync hands runCheck to the executor. runCheck asks the
 * VersionSource for version strings, picks the highest with VersionCompare, and stores an
 * UpdateStatus in a volatile field. status() and chatComponents() read that field later. The
 * production source queries the Modrinth v2 API and drops non-release entries unless prereleases
 * are enabled. create runs checks on one daemon thread, which shutdown stops.
 */
package welrirex.update;

import welrirex.config.schema.UpdateSettings;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import welrirex.text.MiniMessageAdapter;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

/**
 * Modrinth-backed update checker. Runs on its executor, never on the caller's
 * thread; failures are logged at fine level and otherwise ignored.
 */
public final class UpdateChecker {

    /** Pluggable source — production impl hits Modrinth. */
    public interface VersionSource {
        /** Return all published version-number strings. */
        List<String> availableVersions() throws Exception;
    }

    /** Result of a check that found a newer version. */
    public record UpdateStatus(String currentVersion, String latestVersion, String url) {}

    private final String currentVersion;
    private final UpdateSettings settings;
    private final Logger logger;
    private final VersionSource source;
    private final Executor executor;
    /**
     * Written only by the check thread, and only when a newer version is found; read from other
     * threads, so volatile makes the write visible. It stays null when up to date, disabled or
     * failed.
     */
    private volatile UpdateStatus status;

    public UpdateChecker(final String currentVersion,
                         final UpdateSettings settings,
                         final Logger logger,
                         final VersionSource source,
                         final Executor executor) {
        // "unknown" parses as the single numeric part 0, so any published version such as 1.0.0
        // compares as newer.
        this.currentVersion = currentVersion == null ? "unknown" : currentVersion;
        this.settings = settings == null ? UpdateSettings.DEFAULT : settings;
        this.logger = logger;
        this.source = source;
        this.executor = executor;
    }

    /** Convenience factory using the real Modrinth source. */
    public static UpdateChecker create(final String currentVersion,
                                       final UpdateSettings settings,
                                       final Logger logger) {
        final UpdateSettings s = settings == null ? UpdateSettings.DEFAULT : settings;
        // A daemon thread, so a pending check does not keep the JVM alive at exit.
        final ExecutorService pool = Executors.newSingleThreadExecutor(r -> {
            final Thread t = new Thread(r, "broadcast++-updatecheck");
            t.setDaemon(true);
            return t;
        });
        return new UpdateChecker(
                currentVersion, s, logger,
                new ModrinthVersionSource(s.modrinthProject(), s.includePrereleases(), logger),
                pool);
    }

    /** Trigger an async version check. No-op when disabled in config. */
    public void checkAsync() {
        if (!settings.enabled()) return;
        // The returned future is discarded; runCheck catches its own exceptions, so nothing
        // surfaces here.
        CompletableFuture.runAsync(this::runCheck, executor);
    }

    private void runCheck() {
        try {
            final List<String> versions = source.availableVersions();
            String latest = null;
            // Keeps the maximum regardless of list order, and ties keep the first string seen
            // because isNewer is strict. For ["1.2.0", "1.10.0", "1.10.0-rc1"] the result is
            // 1.10.0: parts compare as integers (10 > 2), and rc1 sorts before its release.
            for (final String v : versions) {
                if (latest == null || VersionCompare.isNewer(v, latest)) {
                    latest = v;
                }
            }
            // An empty list also lands here, including the empty list the Modrinth source returns
            // for a non-2xx status or a non-array body.
            if (latest == null || !VersionCompare.isNewer(latest, currentVersion)) {
                if (logger != null) logger.info("Broadcast++ is up to date (v" + currentVersion + ").");
                return;
            }
            final UpdateStatus found = new UpdateStatus(currentVersion, latest, projectUrl());
            // Set before logging, so a status() call that runs while the banner prints already
            // sees the update.
            status = found;
            for (final String line : consoleLines(found)) {
                if (logger != null) logger.warning(line);
            }
        } catch (final Exception e) {
            // Covers network, parse and interruption failures alike; fine level is hidden under
            // default logger settings.
            if (logger != null) logger.fine("Broadcast++ update check skipped: " + e.getMessage());
        }
    }

    /** Most recent status, or {@link Optional#empty()} if the check hasn't completed yet / found nothing. */
    public Optional<UpdateStatus> status() { return Optional.ofNullable(status); }

    /** Permission gate for the in-game notification. */
    public String notifyPermission() { return settings.notifyPermission(); }

    /**
     * Versions page on the Modrinth site, used as the console download line and as the chat click
     * target.
     */
    private String projectUrl() {
        return "https://modrinth.com/plugin/" + settings.modrinthProject() + "/versions";
    }

    // ---------------------------------------------------------------- formatting

    /**
     * Flat list of pre-formatted lines for the console. Each entry is the plain
     * visible text the admin sees.
     */
    public static List<String> consoleLines(final UpdateStatus s) {
        return List.of(
                "============================================================",
                "  Broadcast++ update available",
                "  Installed: v" + s.currentVersion() + "   ->   Latest: v" + s.latestVersion(),
                "  Download:  " + s.url(),
                "============================================================");
    }

    /** MiniMessage-rendered chat lines that match the console content.
     *  Empty when no update is available. */
    public List<Component> chatComponents() {
        // The method reference resolves to the static one-argument overload below, so chat text
        // always comes from the stored status.
        return status().map(UpdateChecker::chatComponents).orElse(List.of());
    }

    /** Overload for an explicit status. */
    public static List<Component> chatComponents(final UpdateStatus s) {
        final String url = s.url();
        final List<Component> out = new ArrayList<>();
        // First line: gradient plugin name, then installed version → latest version.
        out.add(MiniMessageAdapter.render(
                "<gradient:#00C8FF:#5C78FF><bold>Broadcast++</bold></gradient> <gray>update available:</gray> "
                        + "<white>v" + s.currentVersion() + "</white> <dark_gray>→</dark_gray> "
                        + "<green><bold>v" + s.latestVersion() + "</bold></green>"));
        // Second line: clicking opens the versions page, and hovering shows the same URL.
        out.add(MiniMessageAdapter.render(
                "<click:open_url:'" + url + "'>"
                        + "<hover:show_text:'"
                        + "<gray>Open <white>" + url + "</white></gray>'>"
                        + "<aqua>▶ Click here to download the latest version</aqua>"
                        + "</hover>"
                        + "</click>"));
        return out;
    }

    /** Shut down the background executor if it is an {@link ExecutorService}. */
    public void shutdown() {
        // shutdownNow interrupts a check in progress; the resulting exception from the HTTP call
        // is swallowed by runCheck at fine level. An executor passed in from outside that is not
        // an ExecutorService is left running.
        if (executor instanceof ExecutorService pool) pool.shutdownNow();
    }

    // ---------------------------------------------------------------- Modrinth source

    /** Production source backed by the Modrinth v2 API. */
    static final class ModrinthVersionSource implements VersionSource {

        private final String project;
        private final boolean includePrereleases;
        private final Logger logger;
        /**
         * One client per source with a 5-second connect timeout; each request adds its own
         * 6-second overall timeout.
         */
        private final HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();

        ModrinthVersionSource(final String project, final boolean includePrereleases, final Logger logger) {
            this.project = project;
            this.includePrereleases = includePrereleases;
            this.logger = logger;
        }

        @Override
        public List<String> availableVersions() throws Exception {
            final String encoded = URLEncoder.encode(project, StandardCharsets.UTF_8);
            // When the system property broadcastplusplus.modrinth-api is set, it replaces the API
            // base host. The project id is URL-encoded before it goes into the path.
            final URI uri = URI.create(System.getProperty("broadcastplusplus.modrinth-api", "https://api.modrinth.com")
                    + "/v2/project/" + encoded + "/version");
            final HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(6))
                    .header("User-Agent", "ExampleDev/BroadcastPlusPlus (update-check)")
                    .GET().build();
            final HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Integer division groups status codes by class: 200 and 204 give 2, while 404 gives 4
            // and returns an empty list.
            if (response.statusCode() / 100 != 2) {
                if (logger != null) logger.fine("Modrinth returned HTTP " + response.statusCode() + " for " + project);
                return List.of();
            }
            // JSON is a subset of YAML, so the bundled YAML parser reads the response.
            final Object parsed = new Yaml(new SafeConstructor(new LoaderOptions()))
                    .load(new ByteArrayInputStream(response.body()));
            // The endpoint's body is expected to be a JSON array of version objects; any other
            // shape yields no versions.
            if (!(parsed instanceof List<?> list)) return List.of();
            final List<String> versions = new ArrayList<>();
            for (final Object entry : list) {
                if (!(entry instanceof Map<?, ?> map)) continue;
                final Object type = map.get("version_type");
                // With prereleases excluded, entries whose version_type is anything other than
                // "release" (for example "beta") are skipped, while entries with no version_type
                // are kept.
                if (!includePrereleases && type != null && !"release".equals(String.valueOf(type))) continue;
                final Object number = map.get("version_number");
                if (number != null) versions.add(String.valueOf(number));
            }
            return versions;
        }
    }
}
