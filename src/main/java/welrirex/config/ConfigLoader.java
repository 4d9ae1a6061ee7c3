/*
 * Turns a YAML document, or a map already parsed from one, into a Config of chat, title,
 * action-bar and boss-bar presets, scenes and update-checker settings. fromYaml parses the text
 * and hands the root map to load, which reads each channel first, then the declared scenes, then
 * adds scenes built from the legacy rotation and join sections to the same map. It then checks
 * every scene step's preset names against the finished channel maps and reads the update-checker
 * section last. Every helper appends to one shared errors list and one shared warnings list
 * instead of throwing, so a LoadResult carries a Config even when it also carries errors.
 */
package welrirex.config;

import welrirex.config.schema.ActionBarsChannel;
import welrirex.config.schema.BossBarPreset;
import welrirex.config.schema.BossBarsChannel;
import welrirex.config.schema.ChatChannel;
import welrirex.config.schema.Config;
import welrirex.config.schema.Scene;
import welrirex.config.schema.SceneStep;
import welrirex.config.schema.SceneTrigger;
import welrirex.config.schema.SoundDefaults;
import welrirex.config.schema.TitlesChannel;
import welrirex.config.schema.UpdateSettings;
import org.yaml.snakeyaml.Yaml;
import welrirex.model.ActionBarSpec;
import welrirex.model.MessageSpec;
import welrirex.model.TitleSpec;
import welrirex.model.TitleTimes;
import welrirex.util.ConfigUtil;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Parses an unstructured map (loaded from YAML) into an immutable {@link Config}.
 *
 * <p>Design notes:
 * <ul>
 *   <li>Errors are collected into a list so they can all be reported at once
 *       instead of failing one-by-one.</li>
 *   <li>Warnings flag mismatched config-version and similar issues
 *       that should not block load but should be reported to the operator.</li>
 *   <li>Legacy <code>rotation:</code> and <code>join:</code> top-level sections
 *       are migrated into {@link Scene}s on the fly, with a warning prompting
 *       the operator to rewrite the config.</li>
 * </ul>
 */
public final class ConfigLoader {

    /** Result of loading a config: the parsed {@link Config} plus collected errors and warnings. */
    public record LoadResult(Config config, List<String> errors, List<String> warnings) {
        /**
         * Only errors decide success. A result that has warnings alone still counts as ok, and a
         * failed result still holds a usable Config.
         */
        public boolean ok() { return errors.isEmpty(); }
    }

    /**
     * Holds only static methods and is never instantiated.
     */
    private ConfigLoader() {}

    /** Parses a raw YAML string into a {@link Config}. */
    @SuppressWarnings("unchecked")
    public static LoadResult fromYaml(String yaml) {
        try {
            Object parsed = new Yaml().load(yaml);

            Map<String, Object> root;
            // A root that is not a mapping is treated as having no keys, so load still runs and
            // every section takes its default. This covers a scalar, a list, or the null that an
            // empty document yields.
            if (parsed instanceof Map<?, ?> m) {
                root = (Map<String, Object>) m;
            } else {
                root = Map.of();
            }

            // The try also wraps load, so any exception thrown while building the config is
            // reported under the same "failed to parse YAML" message, with an empty Config and no
            // warnings.
            return load(root);
        } catch (Exception e) {
            return new LoadResult(
                    Config.empty(),
                    List.of("failed to parse YAML: " + e.getMessage()),
                    List.of());
        }
    }

    // ─── allowed-key sets for warn-unknown-keys ───

    private static final Set<String> TOP_LEVEL_KEYS = Set.of(
            "config-version", "server-name", "server-color", "chat", "titles", "actionbars",
            "bossbars", "scenes", "rotation", "join", "update-checker");

    /**
     * Each key set below feeds warnUnknownKeys for one section. A key outside its set only
     * produces a warning and is otherwise ignored.
     */
    private static final Set<String> UPDATE_KEYS = Set.of(
            "enabled", "modrinth-project", "notify-permission", "include-prereleases");

    private static final Set<String> CHAT_KEYS = Set.of(
            "prefix", "frames", "defaults", "presets");

    private static final Set<String> TITLES_KEYS = Set.of(
            "defaults", "presets");

    /**
     * Used by both actionbars and bossbars, which have no channel-level defaults block, unlike
     * chat and titles.
     */
    private static final Set<String> CHANNEL_WITH_PRESETS_KEYS = Set.of(
            "presets");

    /**
     * on-join, every and daily-at are the three trigger keys. timezone is read only alongside
     * daily-at, and only when the daily-at value carries no inline zone.
     */
    private static final Set<String> SCENE_KEYS = Set.of(
            "description", "steps", "on-join", "every", "daily-at", "timezone",
            "cycle", "random", "min-players", "max-players",
            "worlds", "servers", "permission");

    /**
     * delay is read only when at is absent; parseSceneStep prefers at when both are given.
     */
    private static final Set<String> STEP_KEYS = Set.of(
            "at", "delay", "chat", "title", "actionbar", "bossbar", "note");

    /**
     * Checked only for rotation channels that are actually present as sections.
     */
    private static final Set<String> OLD_ROTATION_CHANNEL_KEYS = Set.of(
            "enabled", "interval", "random", "presets");

    private static final Set<String> OLD_JOIN_KEYS = Set.of(
            "chat", "title", "actionbar", "bossbar");

    /** Default gradient endpoints used when no valid colors are supplied in {@code server-color}. */
    static final String DEFAULT_GRADIENT_FROM = "#00C8FF";
    static final String DEFAULT_GRADIENT_TO   = "#5C78FF";

    public static LoadResult load(Map<String, Object> root) {
        // Both lists stay mutable and are passed to every helper, which append in the order the
        // sections are processed. They are returned as-is inside the LoadResult.
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        // A null root gets a single error and no warnings; none of the sections are inspected.
        if (root == null) {
            return new LoadResult(Config.empty(), List.of("config is null"), warnings);
        }

        // The asInt fallback of 0 makes a missing config-version compare as version 0. A mismatch
        // only warns, and parsing continues with the current schema either way.
        int version = ConfigUtil.asInt(root.get("config-version"), 0);
        if (version != Config.VERSION) {
            warnings.add("config-version is " + version + "; expected "
                    + Config.VERSION + " (run migrator)");
        }

        // Passing an empty path makes the warning read "unknown config key 'foo'", with no leading
        // dot.
        warnUnknownKeys(root, TOP_LEVEL_KEYS, "", warnings);

        // A non-string value, such as a number, is turned into its toString form.
        String serverName = asString(root.get("server-name"), "");

        // server-color feeds the auto-generated chat prefix. Accepts a hex list
        // (#RRGGBB) or named-color list (gold, aqua, ...). One color → flat;
        // two or more → gradient; empty → default gradient.
        List<String> serverColor = ConfigUtil.toStringList(root.get("server-color"));

        // The channels load before the scenes because validateSceneRefs later needs their finished
        // preset maps. Chat also takes the server name and colors so it can build its automatic
        // prefix.
        ChatChannel chat = loadChat(asMap(root.get("chat")), serverName, serverColor, errors, warnings);
        TitlesChannel titles = loadTitles(asMap(root.get("titles")), errors, warnings);
        ActionBarsChannel actionbars = loadActionBars(asMap(root.get("actionbars")), errors, warnings);
        BossBarsChannel bossbars = loadBossBars(asMap(root.get("bossbars")), errors, warnings);

        // Scenes — first pass builds the declared scenes.
        Map<String, Scene> scenes = new LinkedHashMap<>();
        // The scenes are copied into a LinkedHashMap because loadScenes may return the immutable
        // Map.of(), and the migrations below insert into this map. Declared scenes keep their
        // order, ahead of any migrated ones.
        scenes.putAll(loadScenes(asMap(root.get("scenes")), errors, warnings));

        // Legacy rotation migration runs BEFORE reference validation so the
        // migrated scenes are also cross-checked against the preset maps.
        Map<String, String> migratedOrigin = new LinkedHashMap<>();
        // The compound |= always evaluates its right-hand side. A config with both legacy sections
        // therefore gets both kinds of synthetic scene, which a short-circuiting || would not
        // allow.
        boolean migratedAnything = false;
        migratedAnything |= migrateLegacyRotation(asMap(root.get("rotation")), scenes, migratedOrigin, warnings, errors);
        migratedAnything |= migrateLegacyJoin(asMap(root.get("join")), scenes, migratedOrigin, warnings);
        // This one summary warning is added on top of any per-key warnings raised during the
        // migration.
        if (migratedAnything) {
            warnings.add("Detected legacy 'rotation:' / 'join:' sections — migrated to scenes "
                    + "automatically. See the 2.2 release notes and move them into the "
                    + "'scenes:' block to silence this warning.");
        }

        // Cross-reference validation across ALL scenes (declared + migrated).
        Map<String, Scene> sceneMap = Collections.unmodifiableMap(scenes);
        // Only step references are checked here. A preset that failed to parse is missing from its
        // channel map, so a step naming it yields a second, "unknown preset" error as well.
        validateSceneRefs(sceneMap, chat, titles, actionbars, bossbars, migratedOrigin, errors);

        // Reads last and can only add warnings, never errors.
        UpdateSettings update = loadUpdateSettings(asMap(root.get("update-checker")), warnings);

        // The Config is built even when errors is non-empty; callers must check ok() to reject it.
        Config result = new Config(serverName, chat, titles, actionbars, bossbars, sceneMap, update);
        return new LoadResult(result, errors, warnings);
    }

    // ─── update-checker ───

    private static UpdateSettings loadUpdateSettings(Map<String, Object> section, List<String> warnings) {
        // When the section exists, enabled defaults to true and include-prereleases defaults to
        // false.
        if (section == null) return UpdateSettings.DEFAULT;
        warnUnknownKeys(section, UPDATE_KEYS, "update-checker", warnings);

        boolean enabled = ConfigUtil.asBoolean(section.get("enabled"), true);
        // stringOrNull treats an empty string like a missing key. For example, modrinth-project:
        // "" falls back to UpdateSettings.DEFAULT_PROJECT.
        String project = stringOrNull(section.get("modrinth-project"));
        String permission = stringOrNull(section.get("notify-permission"));
        boolean includePrereleases = ConfigUtil.asBoolean(section.get("include-prereleases"), false);

        return new UpdateSettings(
                enabled,
                project == null ? UpdateSettings.DEFAULT_PROJECT : project,
                permission == null ? UpdateSettings.DEFAULT_NOTIFY_PERMISSION : permission,
                includePrereleases);
    }

    // ─── server-color normalization ───

    /** Named colors accepted in {@code server-color}; matching is case-insensitive. */
    private static final Set<String> NAMED_COLORS = Set.of(
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple",
            "gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple",
            "yellow", "white");
    /**
     * Requires exactly six hex digits with an optional '#'. matches() must cover the whole trimmed
     * string, so shorthand like #FC0 and eight-digit values are rejected.
     */
    private static final Pattern HEX_COLOR = Pattern.compile("^#?[0-9A-Fa-f]{6}$");

    /**
     * Normalizes one entry from the {@code server-color} list. Accepts a hex color
     * (with or without leading {@code #}) or a named color; hex colors get a leading
     * {@code #}, named colors are returned in their lowercase form.
     *
     * @return the normalized color string ({@code #RRGGBB} or color name) or
     *         {@code null} if the input does not look like a recognizable color.
     */
    static String normalizeColor(String raw) {
        if (raw == null) return null;
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return null;
        // Hex is tried before the color names, so any six-digit hex string is taken as a color.
        if (HEX_COLOR.matcher(trimmed).matches()) {
            // Letter case is kept, so "00c8ff" becomes "#00c8ff" and "#ABCDEF" stays as it is.
            return trimmed.startsWith("#") ? trimmed : "#" + trimmed;
        }
        // Locale.ROOT keeps the lowercasing independent of the JVM locale, so "GOLD" becomes
        // "gold" everywhere.
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (NAMED_COLORS.contains(lower)) return lower;
        return null;
    }

    /**
     * Builds the default chat prefix from a list of server-colors.
     * <ul>
     *   <li>2+ valid colors → {@code <gradient:c1:c2:...><bold><server></bold></gradient> <dark_gray>|</dark_gray> }</li>
     *   <li>1 valid color  → {@code <color:c1><bold><server></bold></color> <dark_gray>|</dark_gray> }</li>
     *   <li>0 valid colors (empty list, all invalid) → 2-color default gradient.</li>
     * </ul>
     * Invalid entries are reported via {@code warnings} when it is non-null.
     */
    static String buildAutoPrefix(List<String> rawColors, List<String> warnings) {
        // Entries keep their order and duplicates are kept. For example, ["gold", "gold"] yields a
        // two-stop gradient of gold to gold.
        List<String> normalized = new ArrayList<>();
        if (rawColors != null) {
            for (String raw : rawColors) {
                String norm = normalizeColor(raw);
                if (norm != null) {
                    normalized.add(norm);
                } else if (warnings != null) {
                    // Each rejected entry warns on its own, so two typos produce two warnings.
                    warnings.add("server-color entry '" + raw + "' is not a valid hex (#RRGGBB) or named color — ignored");
                }
            }
        }

        String wrapper;
        boolean isGradient;
        // The result depends on how many entries survived. [] or ["nope"] gives the default
        // two-color gradient, ["aqua"] gives a flat <color:aqua>, and two or more entries give a
        // gradient.
        if (normalized.isEmpty()) {
            wrapper = "<gradient:" + DEFAULT_GRADIENT_FROM + ":" + DEFAULT_GRADIENT_TO + ">";
            isGradient = true;
        } else if (normalized.size() == 1) {
            wrapper = "<color:" + normalized.get(0) + ">";
            isGradient = false;
        } else {
            // For ["gold", "#FF5500", "aqua"], this builds "<gradient:gold:#FF5500:aqua>".
            StringBuilder sb = new StringBuilder("<gradient");
            for (String c : normalized) sb.append(':').append(c);
            sb.append('>');
            wrapper = sb.toString();
            isGradient = true;
        }
        // The closing tag must match the kind of tag that was opened. A flat color opened with
        // <color:...> is closed with </color>, never </gradient>.
        String closer = isGradient ? "</gradient>" : "</color>";
        // The <server> tag is written literally into the prefix rather than being replaced with
        // the server name here.
        return wrapper + "<bold><server></bold>" + closer + " <dark_gray>|</dark_gray> ";
    }

    /** Convenience overload for callers without a warnings sink. */
    static String buildAutoPrefix(List<String> rawColors) {
        // Invalid entries are dropped silently, because a null warnings list skips the warning
        // branch.
        return buildAutoPrefix(rawColors, null);
    }

    // ─── chat ───

    private static ChatChannel loadChat(
            Map<String, Object> section, String serverName, List<String> serverColor,
            List<String> errors, List<String> warnings) {

        // Explicit prefix wins. Otherwise auto-generate a default from
        // server-name + server-color. Empty server-name still falls through to "".
        String autoPrefix = buildAutoPrefix(serverColor, warnings);

        // autoPrefix is built before this check. Invalid server-color entries are therefore warned
        // about even when the prefix is later discarded, because chat.prefix is set or server-name
        // is empty.
        if (section == null) {
            // If no chat section but serverName is set, provide auto-prefix.
            if (serverName != null && !serverName.isEmpty()) {
                // With no chat section, a non-empty server-name still yields a channel that has
                // only the automatic prefix: frames off, no sound defaults and no presets.
                return new ChatChannel(autoPrefix, false, SoundDefaults.NONE, Map.of());
            }
            return ChatChannel.EMPTY;
        }
        warnUnknownKeys(section, CHAT_KEYS, "chat", warnings);

        String prefix;
        // containsKey checks for the key, not its value, so "prefix:" with a null value or an
        // empty string gives an empty prefix. This suppresses the automatic one even when
        // server-name is set.
        if (section.containsKey("prefix")) {
            prefix = asString(section.get("prefix"), "");
        } else if (serverName != null && !serverName.isEmpty()) {
            prefix = autoPrefix;
        } else {
            prefix = "";
        }

        boolean frames = ConfigUtil.asBoolean(section.get("frames"), false);

        SoundDefaults defaults = loadSoundDefaults(asMap(section.get("defaults")));

        Map<String, MessageSpec> presets = new LinkedHashMap<>();
        Map<String, Object> presetsSection = asMap(section.get("presets"));
        // Each preset is parsed on its own. A bad one is recorded as an error and skipped, while
        // the rest load in their declared order.
        if (presetsSection != null) {
            for (String name : presetsSection.keySet()) {
                Object raw = presetsSection.get(name);
                MessageSpec spec = PresetParser.parseMessage(raw);
                if (spec == null) {
                    errors.add("chat preset '" + name + "' is empty or invalid");
                    continue;
                }
                // The defaults are baked in at load time, so each stored MessageSpec already
                // carries its resolved sound, volume and pitch.
                spec = applyChatDefaults(spec, defaults);
                presets.put(name, spec);
            }
        }

        return new ChatChannel(prefix, frames, defaults,
                Collections.unmodifiableMap(presets));
    }

    /** Fills in default sound/volume/pitch for chat presets that set none. */
    private static MessageSpec applyChatDefaults(MessageSpec spec, SoundDefaults defaults) {
        // An empty or null sound counts as unset. Volume or pitch at or below zero also counts as
        // unset. For example, a preset volume of 0 with a default of 0.5 becomes 0.5, while a
        // preset pitch of 1.2 is kept.
        String sound = (spec.sound() != null && !spec.sound().isEmpty()) ? spec.sound() : defaults.sound();
        float volume = spec.volume() > 0 ? spec.volume() : defaults.volume();
        float pitch = spec.pitch() > 0 ? spec.pitch() : defaults.pitch();
        return new MessageSpec(spec.lines(), spec.tooltip(),
                spec.permission(), spec.worlds(), spec.servers(),
                sound, volume, pitch, spec.minPlayers(), spec.maxPlayers(),
                spec.usePrefix(), spec.framesOverride());
    }

    // ─── titles ───

    private static TitlesChannel loadTitles(
            Map<String, Object> section, List<String> errors, List<String> warnings) {

        // An absent titles section yields the EMPTY channel. Scene steps that name a title preset
        // then fail validation.
        if (section == null) return TitlesChannel.EMPTY;
        warnUnknownKeys(section, TITLES_KEYS, "titles", warnings);

        // The channel defaults fall back field by field to TitlesChannel.DEFAULT_TIMES, and each
        // preset then falls back to these defaults. For example, defaults with only stay: 100 give
        // presets DEFAULT_TIMES' fade-in and fade-out, but a stay of 100.
        TitleTimes defaults = parseTitleTimes(
                asMap(section.get("defaults")),
                TitlesChannel.DEFAULT_TIMES,
                "titles.defaults",
                errors);

        Map<String, TitleSpec> presets = new LinkedHashMap<>();
        Map<String, Object> presetsSection = asMap(section.get("presets"));
        if (presetsSection != null) {
            for (String name : presetsSection.keySet()) {
                Map<String, Object> presetSection = asMap(presetsSection.get(name));
                // Presets here must be mappings. A bare string value is rejected, unlike chat and
                // actionbar presets, which go through PresetParser.
                if (presetSection == null) {
                    errors.add("title preset '" + name + "' is not a valid section");
                    continue;
                }
                TitleSpec spec = parseTitleSpec(
                        presetSection, defaults, "titles.presets." + name, errors);
                // A null spec only comes from a missing or empty title, so this error message
                // holds for every null.
                if (spec == null) {
                    errors.add("title preset '" + name + "' is missing required 'title' field");
                    continue;
                }
                presets.put(name, spec);
            }
        }

        return new TitlesChannel(defaults, Collections.unmodifiableMap(presets));
    }

    private static TitleTimes parseTitleTimes(
            Map<String, Object> section, TitleTimes fallback, String path, List<String> errors) {
        // A value that fails to parse adds an error and keeps the fallback for that one field. The
        // other fields are unaffected.
        if (section == null) return fallback;
        int fadeIn  = parseTicksInt(section.get("fade-in"),  fallback.fadeIn(),  path + ".fade-in",  errors);
        int stay    = parseTicksInt(section.get("stay"),     fallback.stay(),    path + ".stay",     errors);
        int fadeOut = parseTicksInt(section.get("fade-out"), fallback.fadeOut(), path + ".fade-out", errors);
        return new TitleTimes(fadeIn, stay, fadeOut);
    }

    private static TitleSpec parseTitleSpec(
            Map<String, Object> section, TitleTimes defaults, String path, List<String> errors) {
        String title = asString(section.get("title"), "");
        // Returning before any timings are parsed means an untitled preset reports only the
        // missing-title error, never tick errors as well.
        if (title.isEmpty()) return null;  // caller turns this into an error

        String subtitle = asString(section.get("subtitle"), "");
        int fadeIn  = parseTicksInt(section.get("fade-in"),  defaults.fadeIn(),  path + ".fade-in",  errors);
        int stay    = parseTicksInt(section.get("stay"),     defaults.stay(),    path + ".stay",     errors);
        int fadeOut = parseTicksInt(section.get("fade-out"), defaults.fadeOut(), path + ".fade-out", errors);

        String permission = stringOrNull(section.get("permission"));
        List<String> worlds  = ConfigUtil.toStringList(section.get("worlds"));
        List<String> servers = ConfigUtil.toStringList(section.get("servers"));
        String sound = stringOrNull(section.get("sound"));
        // Volume and pitch default to 1.0 here. Titles have no channel-level sound defaults,
        // unlike chat.
        float volume = ConfigUtil.asFloat(section.get("volume"), 1.0f);
        float pitch  = ConfigUtil.asFloat(section.get("pitch"),  1.0f);
        Integer minPlayers = normalizeBound(section.get("min-players"));
        Integer maxPlayers = normalizeBound(section.get("max-players"));
        // The error is recorded, but the spec is still built and stored, so the preset exists
        // while ok() returns false.
        if (minPlayers != null && maxPlayers != null && minPlayers > maxPlayers) {
            errors.add(path + ": min-players (" + minPlayers + ") > max-players (" + maxPlayers + ")");
        }

        // Empty world and server lists are passed as null instead of as empty lists.
        return new TitleSpec(title, subtitle, fadeIn, stay, fadeOut,
                permission,
                worlds.isEmpty()  ? null : worlds,
                servers.isEmpty() ? null : servers,
                sound, volume, pitch, minPlayers, maxPlayers);
    }

    // ─── actionbars ───

    private static ActionBarsChannel loadActionBars(
            Map<String, Object> section, List<String> errors, List<String> warnings) {

        if (section == null) return ActionBarsChannel.EMPTY;
        warnUnknownKeys(section, CHANNEL_WITH_PRESETS_KEYS, "actionbars", warnings);

        Map<String, ActionBarSpec> presets = new LinkedHashMap<>();
        Map<String, Object> presetsSection = asMap(section.get("presets"));
        if (presetsSection != null) {
            for (String name : presetsSection.keySet()) {
                Object raw = presetsSection.get(name);
                // Whether a raw value is acceptable is decided entirely by
                // PresetParser.parseActionBar; a null return becomes an error.
                ActionBarSpec spec = PresetParser.parseActionBar(raw);
                if (spec == null) {
                    errors.add("actionbar preset '" + name + "' is empty or invalid");
                    continue;
                }
                presets.put(name, spec);
            }
        }

        return new ActionBarsChannel(Collections.unmodifiableMap(presets));
    }

    // ─── bossbars ───

    private static BossBarsChannel loadBossBars(
            Map<String, Object> section, List<String> errors, List<String> warnings) {

        if (section == null) return BossBarsChannel.EMPTY;
        warnUnknownKeys(section, CHANNEL_WITH_PRESETS_KEYS, "bossbars", warnings);

        Map<String, BossBarPreset> presets = new LinkedHashMap<>();
        Map<String, Object> presetsSection = asMap(section.get("presets"));
        if (presetsSection != null) {
            for (String name : presetsSection.keySet()) {
                Map<String, Object> presetSection = asMap(presetsSection.get(name));
                if (presetSection == null) {
                    errors.add("bossbar preset '" + name + "' is not a valid section");
                    continue;
                }
                BossBarPreset preset = parseBossBarPreset(
                        presetSection, "bossbars.presets." + name, errors, warnings);
                if (preset == null) {
                    errors.add("bossbar preset '" + name + "' is missing required 'text' field");
                    continue;
                }
                presets.put(name, preset);
            }
        }

        return new BossBarsChannel(Collections.unmodifiableMap(presets));
    }

    private static BossBarPreset parseBossBarPreset(
            Map<String, Object> section, String path, List<String> errors, List<String> warnings) {

        // text is required. An empty or missing text returns null, and the caller turns that into
        // an error.
        String text = asString(section.get("text"), "");
        if (text.isEmpty()) return null;

        // color and overlay are taken as plain strings without any check here. They default to
        // PURPLE and PROGRESS.
        String color   = asString(section.get("color"),   "PURPLE");
        String overlay = asString(section.get("overlay"), "PROGRESS");

        // progress: number → static. Mapping with from/to → animated.
        Object rawProgress = section.get("progress");
        double progressFrom = 1.0;
        double progressTo   = 1.0;
        boolean animated = false;

        // A mapping makes the bar animated. Its defaults are from 1.0 and to 0.0, so "progress:
        // {}" animates from full to empty.
        if (rawProgress instanceof Map<?, ?> rawMap) {
            Map<String, Object> pm = castMap(rawMap);
            progressFrom = ConfigUtil.asDouble(pm.get("from"), 1.0);
            progressTo   = ConfigUtil.asDouble(pm.get("to"),   0.0);
            animated = true;
        } else if (rawProgress != null) {
            // A plain number gives a static bar with from equal to to. With no progress key at
            // all, both stay at 1.0.
            progressFrom = progressTo = ConfigUtil.asDouble(rawProgress, 1.0);
        }

        // Out-of-range values are clamped with a warning rather than rejected. For example, 1.5
        // becomes 1.0 and -0.2 becomes 0.0.
        if (progressFrom < 0.0 || progressFrom > 1.0) {
            warnings.add(path + ".progress.from is " + progressFrom + "; clamping to [0,1]");
            progressFrom = Math.max(0.0, Math.min(1.0, progressFrom));
        }
        if (progressTo < 0.0 || progressTo > 1.0) {
            warnings.add(path + ".progress.to is " + progressTo + "; clamping to [0,1]");
            progressTo = Math.max(0.0, Math.min(1.0, progressTo));
        }

        long durationTicks;
        // A missing duration key warns and uses 200 ticks. A key that is present with a null value
        // also gets 200, through parseTicksLong, but without any message. An unparsable value
        // records an error and uses 200.
        if (!section.containsKey("duration")) {
            // Missing duration defaults to 200 ticks (10s); the warning tells the user that value.
            durationTicks = 200L;
            warnings.add(path + ".duration missing; defaulting to 200 ticks (10s)");
        } else {
            durationTicks = parseTicksLong(section.get("duration"), 200L, path + ".duration", errors);
        }

        String permission = stringOrNull(section.get("permission"));
        List<String> worlds  = ConfigUtil.toStringList(section.get("worlds"));
        List<String> servers = ConfigUtil.toStringList(section.get("servers"));
        String sound = stringOrNull(section.get("sound"));
        float volume = ConfigUtil.asFloat(section.get("volume"), 1.0f);
        float pitch  = ConfigUtil.asFloat(section.get("pitch"),  1.0f);
        Integer minPlayers = normalizeBound(section.get("min-players"));
        Integer maxPlayers = normalizeBound(section.get("max-players"));
        // As with titles, a reversed range records an error but the preset is still returned.
        if (minPlayers != null && maxPlayers != null && minPlayers > maxPlayers) {
            errors.add(path + ": min-players (" + minPlayers + ") > max-players (" + maxPlayers + ")");
        }

        return new BossBarPreset(text, color, overlay, progressFrom, progressTo, animated,
                durationTicks, permission,
                worlds.isEmpty()  ? null : worlds,
                servers.isEmpty() ? null : servers,
                sound, volume, pitch, minPlayers, maxPlayers);
    }

    // ─── scenes ───

    /**
     * Builds the declared {@code scenes:} map. Malformed scenes are skipped
     * (with errors appended) so the rest of the config can still load —
     * matches how the per-channel preset loaders behave.
     */
    private static Map<String, Scene> loadScenes(
            Map<String, Object> section, List<String> errors, List<String> warnings) {
        // An absent scenes section yields an immutable empty map, which load copies before adding
        // migrated scenes to it.
        if (section == null) return Map.of();
        Map<String, Scene> scenes = new LinkedHashMap<>();
        for (String name : section.keySet()) {
            Map<String, Object> sceneSection = asMap(section.get(name));
            if (sceneSection == null) {
                errors.add("scene '" + name + "' is not a valid section");
                continue;
            }
            Scene scene = parseScene(sceneSection, "scenes." + name, errors, warnings);
            // parseScene has already recorded why it returned null, so nothing more is added here.
            if (scene == null) continue;  // error already recorded
            // Steps can be empty even when the steps list was not, because parseScene drops every
            // entry that fails. For example, a list whose only entry lacks any preset reference
            // gets two errors: one for the step and this one.
            if (scene.steps().isEmpty()) {
                errors.add("scene '" + name + "' has no valid steps");
                continue;
            }
            scenes.put(name, scene);
        }
        return scenes;
    }

    private static Scene parseScene(
            Map<String, Object> section, String path, List<String> errors, List<String> warnings) {

        warnUnknownKeys(section, SCENE_KEYS, path, warnings);

        String description = section.containsKey("description")
                ? String.valueOf(section.get("description"))
                : null;

        // The trigger is parsed first so that the cycle check below can tell whether the scene is
        // manual-only.
        SceneTrigger trigger = parseTrigger(section, path, errors);

        boolean cycle  = ConfigUtil.asBoolean(section.get("cycle"),  false);
        boolean random = ConfigUtil.asBoolean(section.get("random"), false);

        Integer minPlayers = normalizeBound(section.get("min-players"));
        Integer maxPlayers = normalizeBound(section.get("max-players"));
        if (minPlayers != null && maxPlayers != null && minPlayers > maxPlayers) {
            errors.add(path + ": min-players (" + minPlayers + ") > max-players (" + maxPlayers + ")");
        }

        List<String> worlds  = ConfigUtil.toStringList(section.get("worlds"));
        List<String> servers = ConfigUtil.toStringList(section.get("servers"));
        String permission = stringOrNull(section.get("permission"));

        // Logic sanity warnings.
        if (cycle && trigger instanceof SceneTrigger.Manual) {
            warnings.add(path + ": cycle: true has no effect on a manual-only scene (no trigger)");
        }
        if (random && !cycle) {
            warnings.add(path + ": random: true has no effect without cycle: true");
        }

        // Steps — parse + sort + basic validation.
        Object stepsObj = section.get("steps");
        // Each of these three early returns records its own error, so loadScenes skips the scene
        // without adding another.
        if (stepsObj == null) {
            errors.add(path + ".steps: missing — a scene must have at least one step");
            return null;
        }
        if (!(stepsObj instanceof List<?> stepsList)) {
            errors.add(path + ".steps: expected a list, got " + stepsObj.getClass().getSimpleName()
                    + " — each step is a map like { at: 0s, chat: welcome }");
            return null;
        }
        if (stepsList.isEmpty()) {
            errors.add(path + ".steps: list is empty — a scene must have at least one step");
            return null;
        }

        List<SceneStep> steps = new ArrayList<>();
        boolean sawNonMonotonic = false;
        // Starting lastAt at -1 means the first accepted step never counts as out of order.
        long lastAt = -1;
        for (int i = 0; i < stepsList.size(); i++) {
            Object raw = stepsList.get(i);
            if (!(raw instanceof Map<?, ?> map)) {
                errors.add(path + ".steps[" + i + "] is not a map");
                continue;
            }
            SceneStep step = parseSceneStep(castMap(map), path + ".steps[" + i + "]", errors, warnings);
            if (step == null) continue;
            // Each step is compared only with the previous accepted step. For example, at: 0, 40,
            // 20 is flagged when the third step is reached.
            if (step.atTicks() < lastAt) sawNonMonotonic = true;
            lastAt = step.atTicks();
            steps.add(step);
        }
        // A cycle scene keeps its declared list order even when its at: values go down. Only
        // non-cycle scenes are sorted, and List.sort is stable, so steps with equal ticks keep
        // their relative order.
        if (!cycle && sawNonMonotonic) {
            warnings.add(path + ": steps were not in ascending `at:` order; auto-sorted");
            steps.sort((a, b) -> Long.compare(a.atTicks(), b.atTicks()));
        }

        return new Scene(description, trigger, cycle, random,
                minPlayers, maxPlayers,
                worlds.isEmpty() ? null : worlds,
                servers.isEmpty() ? null : servers,
                permission,
                Collections.unmodifiableList(steps));
    }

    private static SceneTrigger parseTrigger(Map<String, Object> section, String path, List<String> errors) {
        int triggerCount = 0;
        // With none of the trigger keys present, the scene stays MANUAL.
        SceneTrigger trigger = SceneTrigger.MANUAL;

        if (ConfigUtil.asBoolean(section.get("on-join"), false)) {
            trigger = SceneTrigger.ON_JOIN;
            triggerCount++;
        }
        // A null or unparsable every falls back to 6000 ticks. That value passes the minimum
        // check, so a bad value still becomes an Every trigger, with an error recorded when it
        // could not be parsed.
        if (section.containsKey("every")) {
            long every = parseTicksLong(section.get("every"), 6000L, path + ".every", errors);
            // Anything below 20 ticks, for example 10, records an error and is not counted as a
            // trigger, so the previous trigger, if any, stays.
            if (every < 20) {
                errors.add(path + ".every must be at least 1s (20 ticks)");
            } else {
                trigger = new SceneTrigger.Every(every);
                triggerCount++;
            }
        }
        if (section.containsKey("daily-at")) {
            String raw = section.get("daily-at") == null ? null : String.valueOf(section.get("daily-at"));
            String zoneHint = stringOrNull(section.get("timezone"));
            SceneTrigger.DailyAt parsed = parseDailyAt(raw, zoneHint, path, errors);
            if (parsed != null) {
                trigger = parsed;
                triggerCount++;
            }
        }
        // Each valid trigger overwrites the previous one, so daily-at wins over every, which wins
        // over on-join. The extra error is what makes such a config fail ok().
        if (triggerCount > 1) {
            errors.add(path + ": only one trigger allowed per scene (pick one of on-join / every / daily-at)");
        }
        return trigger;
    }

    /**
     * Parses a {@code daily-at} value. Accepted grammar: {@code HH:mm [timezone]} where
     * timezone is either one of {@code utc}/{@code gmt}/{@code z} (case-insensitive),
     * an IANA zone id like {@code America/Los_Angeles}, {@code local}/{@code server}/{@code system}
     * (meaning the JVM's default), or omitted (falls back to {@code explicitZone}).
     */
    private static SceneTrigger.DailyAt parseDailyAt(String raw, String explicitZone, String path, List<String> errors) {
        // An explicit null daily-at returns null without an error, so the scene falls back to
        // whatever trigger came before.
        if (raw == null) return null;
        String trimmed = raw.trim();

        String timePart;
        String zonePart;
        int spaceIdx = trimmed.indexOf(' ');
        // The value is split at its first space. "07:00 Europe/Paris" gives the time "07:00" and
        // the zone "Europe/Paris", and an inline zone overrides the separate timezone key. Because
        // of the trim, a space can never be at index 0.
        if (spaceIdx > 0) {
            timePart  = trimmed.substring(0, spaceIdx).trim();
            zonePart  = trimmed.substring(spaceIdx + 1).trim();
        } else {
            timePart = trimmed;
            zonePart = explicitZone;  // may be null → resolveZone falls back to DEFAULT_ZONE
        }

        // "7:30:00" splits into three parts and "0730" into one; both are rejected here.
        String[] parts = timePart.split(":");
        if (parts.length != 2) {
            errors.add(path + ".daily-at: expected 'HH:mm' (optionally followed by a timezone "
                    + "like UTC, local, or America/Los_Angeles); got '" + raw + "'");
            return null;
        }

        int hour, minute;
        try {
            // Single digits are accepted, so "8:5" means 08:05.
            hour = Integer.parseInt(parts[0].trim());
            minute = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            errors.add(path + ".daily-at: could not parse '" + raw + "' — expected numeric HH:mm");
            return null;
        }
        // The range is checked after parsing. For example, "24:00" or "12:60" is rejected rather
        // than wrapped to the next hour or day.
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            errors.add(path + ".daily-at: hour 0-23 and minute 0-59 required");
            return null;
        }

        // A zone that cannot be resolved has already been recorded by resolveZone; the whole
        // daily-at is dropped.
        ZoneId zone = resolveZone(zonePart, path, errors);
        if (zone == null) return null;

        return new SceneTrigger.DailyAt(hour, minute, zone);
    }

    private static ZoneId resolveZone(String raw, String path, List<String> errors) {
        // No zone, whether inline or from the timezone key, means
        // SceneTrigger.DailyAt.DEFAULT_ZONE.
        if (raw == null || raw.isEmpty()) {
            return SceneTrigger.DailyAt.DEFAULT_ZONE;
        }
        String lower = raw.toLowerCase(Locale.ROOT);
        // Only these aliases are matched without regard to case. "utc", "UTC" and "Z" all give
        // ZoneOffset.UTC.
        if (lower.equals("utc") || lower.equals("gmt") || lower.equals("z")) {
            return ZoneOffset.UTC;
        }
        if (lower.equals("local") || lower.equals("server") || lower.equals("system")) {
            return ZoneId.systemDefault();
        }
        // ZoneId.of receives the original text and is case-sensitive for region ids. It also
        // accepts offsets such as "+02:00", and throws a DateTimeException for anything it does
        // not know.
        try {
            return ZoneId.of(raw);
        } catch (DateTimeException e) {
            errors.add(path + ".daily-at: unknown timezone '" + raw + "' — use 'UTC', 'local', "
                    + "or an IANA zone like 'America/Los_Angeles'");
            return null;
        }
    }

    private static SceneStep parseSceneStep(
            Map<String, Object> map, String path, List<String> errors, List<String> warnings) {
        warnUnknownKeys(map, STEP_KEYS, path, warnings);

        // at is preferred over delay. With neither key, the null goes to parseTicksLong and
        // becomes tick 0. Parse errors cite ".at" even when the value came from delay.
        Object atObj = map.containsKey("at") ? map.get("at") : map.get("delay");
        long atTicks = parseTicksLong(atObj, 0L, path + ".at", errors);

        String chatRef = stringOrNull(map.get("chat"));
        String titleRef = stringOrNull(map.get("title"));
        String actionBarRef = stringOrNull(map.get("actionbar"));
        String bossBarRef = stringOrNull(map.get("bossbar"));
        String note = stringOrNull(map.get("note"));

        SceneStep step = new SceneStep(atTicks, chatRef, titleRef, actionBarRef, bossBarRef, note);
        // A step with only a note, or with no keys at all, is rejected because it would send
        // nothing.
        if (!step.hasAny()) {
            errors.add(path + " has no preset references (need chat/title/actionbar/bossbar)");
            return null;
        }
        return step;
    }

    // ─── legacy rotation / join migration ───

    /**
     * Lifts legacy top-level {@code rotation.<channel>} sections into synthetic
     * {@link Scene}s (one per enabled channel). Each synthetic scene cycles just
     * its own channel at the original {@code interval} with the original
     * {@code random} flag. Populates {@code migratedOrigin} so validation errors
     * can cite the original {@code rotation.<channel>} path.
     */
    private static boolean migrateLegacyRotation(
            Map<String, Object> section, Map<String, Scene> into,
            Map<String, String> migratedOrigin, List<String> warnings, List<String> errors) {
        // Returns true only if at least one synthetic scene was added, which drives the summary
        // warning in load.
        if (section == null) return false;

        // The fixed order means migrated rotation scenes are inserted as chat, title, actionbar,
        // bossbar, whatever order the YAML used.
        String[] channels = { "chat", "title", "actionbar", "bossbar" };
        boolean any = false;
        for (String channel : channels) {
            Map<String, Object> chanSection = asMap(section.get(channel));
            if (chanSection == null) continue;
            warnUnknownKeys(chanSection, OLD_ROTATION_CHANNEL_KEYS, "rotation." + channel, warnings);

            // A channel block is ignored unless enabled is set to true.
            boolean enabled = ConfigUtil.asBoolean(chanSection.get("enabled"), false);
            if (!enabled) continue;

            // A null interval gives 6000 ticks silently. An unparsable one records an error and
            // also uses 6000.
            long interval = parseTicksLong(chanSection.get("interval"), 6000L, "rotation." + channel + ".interval", errors);
            // Unlike the every key on a scene, an interval below 20 ticks skips the channel
            // without any error or warning.
            if (interval < 20) continue;  // too short → broken config, ignore

            boolean random = ConfigUtil.asBoolean(chanSection.get("random"), false);
            List<String> presets = ConfigUtil.toStringList(chanSection.get("presets"));
            if (presets.isEmpty()) continue;

            // Build a scene whose steps target only this channel.
            List<SceneStep> steps = new ArrayList<>();
            // Each preset becomes its own step at tick 0. The scene cycles through them in list
            // order, one channel per step.
            for (String p : presets) {
                steps.add(buildSingleChannelStep(channel, p));
            }
            // The suffix avoids overwriting a declared scene or an earlier migrated one that has
            // the same name.
            String name = uniqueSceneName(into, "_migrated_rotation_" + channel);
            // The scene is cycle: true and keeps the legacy random flag. It has no player bounds,
            // world, server or permission filters.
            into.put(name, new Scene(
                    "Migrated from rotation." + channel + " (deprecated section)",
                    new SceneTrigger.Every(interval),
                    true, random,
                    null, null, null, null,
                    null,
                    Collections.unmodifiableList(steps)));
            // This records the legacy path, so reference errors for this scene name
            // rotation.<channel> instead of the generated scene name.
            migratedOrigin.put(name, "rotation." + channel);
            any = true;
        }
        return any;
    }

    /**
     * Lifts a legacy top-level {@code join:} block into a single on-join
     * {@link Scene}. Only the first preset per channel is migrated; further
     * entries produce a warning.
     */
    private static boolean migrateLegacyJoin(
            Map<String, Object> section, Map<String, Scene> into,
            Map<String, String> migratedOrigin, List<String> warnings) {
        if (section == null) return false;
        warnUnknownKeys(section, OLD_JOIN_KEYS, "join", warnings);

        // Each channel reads only its first entry. A list with more than one entry warns, and an
        // empty list or empty string leaves that channel out.
        String chatRef      = firstOf(section.get("chat"),      "join.chat",      warnings);
        String titleRef     = firstOf(section.get("title"),     "join.title",     warnings);
        String actionBarRef = firstOf(section.get("actionbar"), "join.actionbar", warnings);
        String bossBarRef   = firstOf(section.get("bossbar"),   "join.bossbar",   warnings);

        // A join section that names no presets at all adds no scene and does not trigger the
        // summary warning.
        if (chatRef == null && titleRef == null && actionBarRef == null && bossBarRef == null) {
            return false;
        }

        // All referenced channels are sent in one step at tick 0, not as separate steps.
        SceneStep step = new SceneStep(0, chatRef, titleRef, actionBarRef, bossBarRef, null);
        if (!step.hasAny()) return false;  // shouldn't happen after the null check above

        // The name is made unique in the same way as for rotation, for example _migrated_join_2
        // when a scene called _migrated_join already exists.
        String name = uniqueSceneName(into, "_migrated_join");
        into.put(name, new Scene(
                "Migrated from join: (deprecated section)",
                SceneTrigger.ON_JOIN,
                false, false, null, null, null, null, null,
                List.of(step)));
        migratedOrigin.put(name, "join");
        return true;
    }

    private static String firstOf(Object raw, String path, List<String> warnings) {
        if (raw == null) return null;
        // A list contributes its first element, through String.valueOf. Any other non-null value
        // contributes its toString, and an empty string counts as absent.
        if (raw instanceof List<?> list) {
            if (list.isEmpty()) return null;
            if (list.size() > 1) {
                warnings.add(path + ": legacy multi-entry list — only the first entry '"
                        + list.get(0) + "' was migrated. Create additional on-join scenes for "
                        + "the rest.");
            }
            return String.valueOf(list.get(0));
        }
        String s = raw.toString();
        return s.isEmpty() ? null : s;
    }

    private static SceneStep buildSingleChannelStep(String channel, String presetName) {
        SceneStep step;
        // The channel name decides which one of the four reference slots receives presetName; the
        // other three stay null.
        switch (channel.toLowerCase(Locale.ROOT)) {
            case "chat"      -> step = new SceneStep(0, presetName, null, null, null, null);
            case "title"     -> step = new SceneStep(0, null, presetName, null, null, null);
            case "actionbar" -> step = new SceneStep(0, null, null, presetName, null, null);
            case "bossbar"   -> step = new SceneStep(0, null, null, null, presetName, null);
            default          -> step = new SceneStep(0, null, null, null, null, null);
        }
        return step;
    }

    private static String uniqueSceneName(Map<String, Scene> scenes, String base) {
        // A free base name is used as it is. Otherwise suffixes are tried from _2 upward. For
        // example, with base and base_2 both taken, the result is base_3.
        if (!scenes.containsKey(base)) return base;
        int i = 2;
        while (scenes.containsKey(base + "_" + i)) i++;
        return base + "_" + i;
    }

    // ─── cross-reference validation ───

    private static void validateSceneRefs(
            Map<String, Scene> scenes,
            ChatChannel chat, TitlesChannel titles,
            ActionBarsChannel actionbars, BossBarsChannel bossbars,
            Map<String, String> migratedOrigin, List<String> errors) {

        // Every scene in the map is checked, both declared and migrated, since migration has
        // already finished.
        for (var entry : scenes.entrySet()) {
            String sceneName = entry.getKey();
            List<SceneStep> steps = entry.getValue().steps();
            String prefix;
            String migratedFrom = migratedOrigin.get(sceneName);
            for (int i = 0; i < steps.size(); i++) {
                SceneStep step = steps.get(i);
                // Migrated scenes are cited by their legacy path without a step index. Declared
                // scenes are cited by name and by their zero-based index in the list as it ends
                // up, which may be sorted.
                prefix = migratedFrom != null
                        ? "legacy '" + migratedFrom + "'"
                        : "scene '" + sceneName + "' step " + i;
                // The lookup is an exact, case-sensitive key match against the preset map, so
                // "Welcome" does not match a preset named "welcome".
                if (step.chatRef()      != null && !chat.presets().containsKey(step.chatRef()))
                    errors.add(prefix + " references unknown chat preset '" + step.chatRef() + "'");
                if (step.titleRef()     != null && !titles.presets().containsKey(step.titleRef()))
                    errors.add(prefix + " references unknown title preset '" + step.titleRef() + "'");
                if (step.actionBarRef() != null && !actionbars.presets().containsKey(step.actionBarRef()))
                    errors.add(prefix + " references unknown actionbar preset '" + step.actionBarRef() + "'");
                if (step.bossBarRef()   != null && !bossbars.presets().containsKey(step.bossBarRef()))
                    errors.add(prefix + " references unknown bossbar preset '" + step.bossBarRef() + "'");
            }
        }
    }

    // ─── misc helpers ───

    private static SoundDefaults loadSoundDefaults(Map<String, Object> section) {
        // Volume and pitch default to 1.0. An empty sound becomes null, which applyChatDefaults
        // then passes through to presets that have no sound of their own.
        if (section == null) return SoundDefaults.NONE;
        String sound = stringOrNull(section.get("sound"));
        float volume = ConfigUtil.asFloat(section.get("volume"), 1.0f);
        float pitch  = ConfigUtil.asFloat(section.get("pitch"),  1.0f);
        return new SoundDefaults(sound, volume, pitch);
    }

    private static long parseTicksLong(Object raw, long fallback, String path, List<String> errors) {
        // A missing value returns the fallback without recording anything. Only a value that
        // DurationParser rejects adds an error.
        if (raw == null) return fallback;
        try {
            return DurationParser.parseTicks(raw);
        } catch (IllegalArgumentException e) {
            errors.add(path + ": " + e.getMessage());
            return fallback;
        }
    }

    private static int parseTicksInt(Object raw, int fallback, String path, List<String> errors) {
        // The int fallback is widened for the shared parser. Only values above Integer.MAX_VALUE
        // are rejected here; negative values are passed through unchanged.
        long ticks = parseTicksLong(raw, fallback, path, errors);
        if (ticks > Integer.MAX_VALUE) {
            errors.add(path + ": duration too large for int ticks");
            // On overflow, the fallback is returned instead of a truncated cast, which would wrap
            // the value.
            return fallback;
        }
        return (int) ticks;
    }

    private static String asString(Object obj, String def) {
        // Non-string scalars are stringified, so 42 becomes "42". An empty string is kept as it
        // is, unlike with stringOrNull.
        if (obj == null) return def;
        return obj.toString();
    }

    private static String stringOrNull(Object obj) {
        if (obj == null) return null;
        // An empty string is folded into null, so "permission: ''" behaves as if the key were
        // absent.
        String s = obj.toString();
        return s.isEmpty() ? null : s;
    }

    private static void warnUnknownKeys(
            Map<String, Object> section, Set<String> expected, String path, List<String> warnings) {
        // A null section is ignored, so callers can pass sections that may be missing without
        // checking them first.
        if (section == null) return;
        for (String key : section.keySet()) {
            if (!expected.contains(key)) {
                // For example, chat.prefx gives "unknown config key 'chat.prefx' (ignored —
                // typo?)".
                String prefix = path.isEmpty() ? "" : path + ".";
                warnings.add("unknown config key '" + prefix + key + "' (ignored — typo?)");
            }
        }
    }

    private static Integer normalizeBound(Object raw) {
        // A missing bound, a negative one, or one for which asInt falls back to -1 all become
        // null. 0 is kept as a real bound.
        if (raw == null) return null;
        int value = ConfigUtil.asInt(raw, -1);
        return value < 0 ? null : value;
    }

    /**
     * Every section lookup goes through here. A null result is how each loader above recognizes an
     * absent or non-map section.
     */
    private static Map<String, Object> asMap(Object raw) { return ConfigUtil.asMap(raw); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Map<?, ?> raw) {
        // The cast is unchecked: key types are not verified, and the map is used as a String-keyed
        // section.
        return (Map<String, Object>) raw;
    }
}
