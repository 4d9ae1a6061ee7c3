/*
 * Turns /bc arguments into calls on the delivery service, scene runner, config suppliers and
 * studio opener, and answers tab completion from the same config. dispatch lowercases the first
 * word and routes it to one handler. Each handler checks its own permission, and those that need
 * presets read the current Config from the supplier on every call. Each then either resolves a
 * named preset or builds an ad-hoc spec from literal text through extractCustomText. The typed
 * broadcast and scene handlers go through the service's broadcast and play calls, to sends to one
 * looked-up player, and preview to the invoking player. All feedback is MiniMessage markup
 * rendered through reply, and suggest mirrors the argument positions the handlers accept.
 */
package welrirex.command;

import welrirex.Permissions;
import welrirex.config.ConfigLoader;
import welrirex.config.schema.BossBarPreset;
import welrirex.config.schema.Config;
import welrirex.config.schema.Scene;
import welrirex.delivery.DeliveryService;
import welrirex.delivery.SceneRunner;
import welrirex.model.ActionBarSpec;
import welrirex.model.LineSpec;
import welrirex.model.MessageSpec;
import welrirex.model.TitleSpec;
import welrirex.platform.Audience;
import welrirex.platform.CommandSource;
import welrirex.platform.Platform;
import welrirex.text.MiniMessageAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Command surface for BroadcastPlusPlus: parses {@code /bc} arguments,
 * dispatches to the matching handler and provides tab completion.
 */
public final class BroadcastCommand {

    /**
     * Alias sets consulted only in dispatch's default branch, after the exact-match cases; they
     * are compared against the already lowercased first word, so entries must stay lowercase. The
     * to and preview handlers accept ab and bb through their own equals checks, not these sets.
     */
    private static final Set<String> ACTIONBAR_KEYS = Set.of("actionbar", "ab");
    private static final Set<String> BOSSBAR_KEYS   = Set.of("bossbar", "bb");
    private static final Set<String> STUDIO_KEYS    = Set.of("studio", "gui");

    /**
     * Called on every command and completion rather than cached, so presets added by a reload are
     * seen by the very next call.
     */
    private final Supplier<Config>            configSupplier;
    private final DeliveryService             delivery;
    private final SceneRunner                 sceneRunner;
    /**
     * Both yield a LoadResult read for ok(), errors() and warnings(); reload and validate differ
     * only in which supplier runs and how the result is reported.
     */
    private final Supplier<ConfigLoader.LoadResult> reloader;
    private final Supplier<ConfigLoader.LoadResult> validator;
    /**
     * May be null; handleStudio then reports the studio as unavailable instead of calling it.
     */
    private final StudioOpener                studioOpener;
    /**
     * Null when built through the five-argument constructor; to is then refused, scene subjects
     * get no UUID, and player-name completion returns an empty list.
     */
    private final Platform                    platform;

    /**
     * Hook for opening the studio menu for one player; a false return is reported to the sender
     * the same way as a missing opener.
     */
    public interface StudioOpener {
        /** @return {@code true} if a menu was actually opened. */
        boolean open(Audience whoseMenu);
    }

    public BroadcastCommand(Supplier<Config> configSupplier,
                            DeliveryService delivery,
                            SceneRunner sceneRunner,
                            Supplier<ConfigLoader.LoadResult> reloader,
                            Supplier<ConfigLoader.LoadResult> validator,
                            StudioOpener studioOpener,
                            Platform platform) {
        // Collaborators are stored as given with no null checks; only studioOpener and platform
        // are tested for null later.
        this.configSupplier = configSupplier;
        this.delivery       = delivery;
        this.sceneRunner    = sceneRunner;
        this.reloader       = reloader;
        this.validator      = validator;
        this.studioOpener   = studioOpener;
        this.platform       = platform;
    }

    /** Uses the reloader as the validator as well. */
    public BroadcastCommand(Supplier<Config> configSupplier,
                            DeliveryService delivery,
                            SceneRunner sceneRunner,
                            Supplier<ConfigLoader.LoadResult> reloader,
                            StudioOpener studioOpener,
                            Platform platform) {
        // Validation and reload run the same supplier here, so /bc validate does whatever the
        // reload supplier does rather than a separate check.
        this(configSupplier, delivery, sceneRunner, reloader, reloader, studioOpener, platform);
    }

    /** No-platform variant. */
    public BroadcastCommand(Supplier<Config> configSupplier,
                            DeliveryService delivery,
                            SceneRunner sceneRunner,
                            Supplier<ConfigLoader.LoadResult> reloader,
                            StudioOpener studioOpener) {
        // Passes a null platform; the platform field lists which commands then degrade.
        this(configSupplier, delivery, sceneRunner, reloader, reloader, studioOpener, null);
    }

    // ----- dispatch ----------------------------------------------------

    public void dispatch(CommandSource source, String[] args) {
        // No subcommand at all prints the permission-aware usage list instead of an error.
        if (args.length == 0) {
            showUsage(source);
            return;
        }
        // Lowercased with the root locale so matching does not depend on the server's default
        // locale; only this first word is normalised, while preset and player names later in args
        // keep their case.
        String first = args[0].toLowerCase(Locale.ROOT);

        switch (first) {
            case "list"     -> handleList(source, args);
            case "reload"   -> handleReload(source);
            case "validate" -> handleValidate(source);
            case "preview"  -> handlePreview(source, args);
            // chat, title, actionbar and bossbar all hand tail(args) to one handler; for /bc chat
            // welcome the handler receives [welcome].
            case "to"       -> handleTargeted(source, args);
            case "chat"     -> handleTypedBroadcast(source, "chat", tail(args));
            case "title"    -> handleTypedBroadcast(source, "title", tail(args));
            case "scene"    -> handleScene(source, args);
            // Aliases are checked after the exact cases; an unrecognised word gets a short hint
            // listing the channels, not the full usage.
            default -> {
                if (ACTIONBAR_KEYS.contains(first)) {
                    handleTypedBroadcast(source, "actionbar", tail(args));
                } else if (BOSSBAR_KEYS.contains(first)) {
                    handleTypedBroadcast(source, "bossbar", tail(args));
                } else if (STUDIO_KEYS.contains(first)) {
                    handleStudio(source);
                } else {
                    reply(source, "<red>Specify a channel:</red> <gray>/bc chat|title|actionbar|bossbar|scene <preset></gray>");
                }
            }
        }
    }

    // ----- handlers ----------------------------------------------------

    private void handleScene(CommandSource source, String[] args) {
        // Permission is checked before the argument count, so a sender without SEND sees the
        // denial even for a malformed command.
        if (!source.hasPermission(Permissions.SEND)) { denied(source); return; }
        if (args.length < 2) {
            reply(source, "<red>Usage:</red> <gray>/bc scene <name> [player]</gray>");
            return;
        }
        Config config = configSupplier.get();
        // The scene name is used exactly as typed, so this lookup is case-sensitive, unlike the
        // subcommand word.
        String sceneName = args[1];
        Scene scene = config.scenes().get(sceneName);
        if (scene == null) {
            reply(source, "<red>No scene named '" + sceneName + "'.</red> <gray>Use /bc list scenes.</gray>");
            return;
        }
        DeliveryService.Subject playerSubject = null;
        // An optional third word names a player subject; it is built even when no online player
        // has that name, and when the platform is absent, with the UUID left null in both cases.
        if (args.length >= 3) {
            String playerName = args[2];
            UUID playerUuid = platform == null ? null
                    : platform.audienceByName(playerName).map(Audience::uuid).orElse(null);
            playerSubject = new DeliveryService.Subject(playerName, playerUuid);
        }
        // No audience is passed here; the runner gets the config read above and the optional
        // subject.
        sceneRunner.play(scene, config, null, playerSubject);
    }

    /**
     * Unified handler for {@code chat}, {@code title}, {@code actionbar},
     * and {@code bossbar}. Input wrapped in {@code "..."} quotes, or made
     * of several words, is broadcast as ad-hoc literal text; a single bare
     * word is looked up as a preset name.
     */
    private void handleTypedBroadcast(CommandSource source, String type, String[] rest) {
        // Checked before the empty-argument usage reply, the same order as in the other send
        // handlers.
        if (!source.hasPermission(Permissions.SEND)) { denied(source); return; }
        if (rest.length == 0) {
            reply(source, "<red>Usage:</red> <gray>/bc " + type + " <preset|\"custom text\"></gray>");
            return;
        }
        Config config = configSupplier.get();

        // presetName is set only when extractCustomText returns null, which after the empty check
        // above means exactly one bare word; for /bc chat "hi there" customText is hi there and
        // presetName stays null.
        String customText = extractCustomText(rest);
        String presetName = customText == null ? rest[0] : null;

        switch (type) {
            case "chat" -> {
                if (customText != null) {
                    // Ad-hoc chat still gets the configured chat prefix and frames, just as a
                    // preset does.
                    delivery.broadcastChat(adHocMessage(customText), config.chat().prefix(), config.chat().frames());
                    return;
                }
                MessageSpec spec = config.chat().presets().get(presetName);
                if (spec == null) {
                    reply(source, "<red>No chat preset named '" + presetName
                        + "'.</red> <gray>Use /bc list, or quote \"your text\" to broadcast ad-hoc.</gray>");
                    return;
                }
                delivery.broadcastChat(spec, config.chat().prefix(), config.chat().frames());
            }
            case "title" -> {
                if (customText != null) {
                    // The ad-hoc title reads its timings from the current config, so it follows
                    // the configured title defaults.
                    delivery.broadcastTitle(adHocTitle(customText, config));
                    return;
                }
                TitleSpec spec = config.titles().presets().get(presetName);
                if (spec == null) {
                    reply(source, "<red>No title preset named '" + presetName
                        + "'.</red> <gray>Quote \"your text\" to broadcast ad-hoc.</gray>");
                    return;
                }
                delivery.broadcastTitle(spec);
            }
            case "actionbar" -> {
                if (customText != null) {
                    delivery.broadcastActionBar(adHocActionBar(customText));
                    return;
                }
                ActionBarSpec spec = config.actionbars().presets().get(presetName);
                if (spec == null) {
                    reply(source, "<red>No actionbar preset named '" + presetName
                        + "'.</red> <gray>Quote \"your text\" to broadcast ad-hoc.</gray>");
                    return;
                }
                delivery.broadcastActionBar(spec);
            }
            case "bossbar" -> {
                if (customText != null) {
                    delivery.broadcastBossBar(adHocBossBar(customText));
                    return;
                }
                BossBarPreset bbp = config.bossbars().presets().get(presetName);
                if (bbp == null) {
                    reply(source, "<red>No bossbar preset named '" + presetName
                        + "'.</red> <gray>Quote \"your text\" to broadcast ad-hoc.</gray>");
                    return;
                }
                delivery.broadcastBossBar(bbp);
            }
            default -> reply(source, "<red>Unknown type '" + type + "'.</red>");
        }
    }

    /**
     * When the user wrote a quoted message — e.g.
     * {@code /bc chat "hello world"} — strip the quotes and return the
     * inside as one literal string. Several bare words are returned joined
     * by spaces. A single bare word yields {@code null}, and the caller
     * treats it as a preset name.
     */
    private static String extractCustomText(String[] rest) {
        // Callers in this class never pass an empty array, since each checks its argument count
        // first.
        if (rest.length == 0) return null;
        // Joining first lets a quoted phrase split across tokens be recognised: the tokens "hello
        // and world" join to "hello world" with a quote character at each end.
        String joined = String.join(" ", rest);
        // The length check stops a lone quote character from counting as both start and end, so a
        // single token that is just one quote is looked up as a preset name; only the outermost
        // pair is removed and any inner quotes stay in the text.
        if (joined.length() >= 2 && joined.startsWith("\"") && joined.endsWith("\"")) {
            return joined.substring(1, joined.length() - 1);
        }
        // Multi-word bare input without surrounding quotes — treat as ad-hoc text.
        if (rest.length > 1) return joined;
        // Single bare word — preset lookup.
        return null;
    }

    /**
     * Wraps the raw text as the only line of a MessageSpec; every other constructor argument is a
     * fixed literal or null, so ad-hoc chat takes nothing from any chat preset.
     */
    private static MessageSpec adHocMessage(String text) {
        return new MessageSpec(
            List.of(new LineSpec(text, null, null, null)),
            null, null, null, null, null,
            1.0f, 1.0f, null, null, true, null);
    }

    /**
     * Unlike the other ad-hoc builders this one needs the Config, because fade-in, stay and
     * fade-out are read from the title defaults; the subtitle is left empty.
     */
    private static TitleSpec adHocTitle(String text, Config config) {
        var defaults = config.titles().defaults();
        return new TitleSpec(
            text, "",
            defaults.fadeIn(), defaults.stay(), defaults.fadeOut(),
            null, null, null, null,
            1.0f, 1.0f, null, null);
    }

    /**
     * Action bar counterpart of adHocMessage: the text plus fixed literals and nulls.
     */
    private static ActionBarSpec adHocActionBar(String text) {
        return new ActionBarSpec(text, null, null, null, null,
            1.0f, 1.0f, null, null);
    }

    /**
     * Every bar setting besides the text is a fixed literal, so the look of ad-hoc boss bars is
     * set here, not in the config.
     */
    private static BossBarPreset adHocBossBar(String text) {
        return new BossBarPreset(
            text, "PURPLE", "PROGRESS", 1.0, 1.0, false, 200L,
            null, null, null, null, 1.0f, 1.0f, null, null);
    }

    private void handleTargeted(CommandSource source, String[] args) {
        // Checks run in the order permission, platform, argument count, online lookup, so a
        // missing platform is reported before any usage error.
        if (!source.hasPermission(Permissions.SEND)) { denied(source); return; }
        if (platform == null) {
            reply(source, "<red>/bc to is not available on this platform build.</red>");
            return;
        }
        // At least four words are needed: to, the player, the channel and one word of preset or
        // text; /bc to somePlayer chat has only three and prints usage.
        if (args.length < 4) {
            reply(source, "<red>Usage:</red> <gray>/bc to <player> <chat|title|actionbar|bossbar> <preset|\"custom text\"></gray>");
            return;
        }
        String playerName = args[1];
        String channel    = args[2].toLowerCase(Locale.ROOT);
        // Unlike handleScene, an unknown or offline name stops here rather than producing a
        // subject with a null UUID.
        Audience target   = platform.audienceByName(playerName).orElse(null);
        if (target == null) {
            reply(source, "<red>Player '" + playerName + "' isn't online.</red>");
            return;
        }
        Config config = configSupplier.get();
        // Everything after the channel is preset or text, parsed by the same rule as the broadcast
        // handlers, so preset is non-null only for a single bare word.
        String[] rest = Arrays.copyOfRange(args, 3, args.length);
        String customText = extractCustomText(rest);
        String preset     = customText == null ? rest[0] : null;

        if (channel.equals("chat")) {
            if (customText != null) {
                delivery.sendChatToAudience(target, adHocMessage(customText), config.chat().prefix(), config.chat().frames());
            } else {
                MessageSpec spec = config.chat().presets().get(preset);
                if (spec == null) { reply(source, "<red>No chat preset named '" + preset + "'.</red>"); return; }
                delivery.sendChatToAudience(target, spec, config.chat().prefix(), config.chat().frames());
            }
        } else if (channel.equals("title")) {
            if (customText != null) {
                delivery.sendTitleToAudience(target, adHocTitle(customText, config));
            } else {
                TitleSpec spec = config.titles().presets().get(preset);
                if (spec == null) { reply(source, "<red>No title preset named '" + preset + "'.</red>"); return; }
                delivery.sendTitleToAudience(target, spec);
            }
        } else if (channel.equals("actionbar") || channel.equals("ab")) {
            if (customText != null) {
                delivery.sendActionBarToAudience(target, adHocActionBar(customText));
            } else {
                ActionBarSpec spec = config.actionbars().presets().get(preset);
                if (spec == null) { reply(source, "<red>No actionbar preset named '" + preset + "'.</red>"); return; }
                delivery.sendActionBarToAudience(target, spec);
            }
        } else if (channel.equals("bossbar") || channel.equals("bb")) {
            if (customText != null) {
                delivery.sendBossBarToAudience(target, adHocBossBar(customText));
            } else {
                BossBarPreset bbp = config.bossbars().presets().get(preset);
                if (bbp == null) { reply(source, "<red>No bossbar preset named '" + preset + "'.</red>"); return; }
                delivery.sendBossBarToAudience(target, bbp);
            }
        } else {
            // This return, and those in the missing-preset branches, skip the confirmation below,
            // so Sent to appears only after a delivery call.
            reply(source, "<red>Unknown channel '" + channel + "'.</red> <gray>Use chat, title, actionbar, or bossbar.</gray>");
            return;
        }
        reply(source, "<green>Sent to <white>" + target.name() + "</white>.</green>");
    }

    private void handlePreview(CommandSource source, String[] args) {
        // Permission comes before the player check here, the reverse of handleStudio, so a console
        // sender without SEND sees a denial rather than the player-only message.
        if (!source.hasPermission(Permissions.SEND)) { denied(source); return; }
        // The sender's own audience is the only recipient; nothing in this handler broadcasts.
        Audience player = source.asAudience().orElse(null);
        if (player == null) {
            reply(source, "<red>/bc preview can only be run by a player.</red>");
            return;
        }
        // Three words minimum: preview, the channel and one word of preset or text.
        if (args.length < 3) {
            reply(source, "<red>Usage:</red> <gray>/bc preview <chat|title|actionbar|bossbar|scene> <preset|\"custom text\"></gray>");
            return;
        }
        Config config = configSupplier.get();
        String channel = args[1].toLowerCase(Locale.ROOT);
        String[] rest  = Arrays.copyOfRange(args, 2, args.length);
        String customText = extractCustomText(rest);
        String preset     = customText == null ? rest[0] : null;

        if (channel.equals("chat")) {
            if (customText != null) {
                delivery.sendChatToAudience(player, adHocMessage(customText), config.chat().prefix(), config.chat().frames());
                return;
            }
            MessageSpec spec = config.chat().presets().get(preset);
            if (spec == null) { reply(source, "<red>No chat preset named '" + preset + "'.</red>"); return; }
            delivery.sendChatToAudience(player, spec, config.chat().prefix(), config.chat().frames());
        } else if (channel.equals("title")) {
            if (customText != null) {
                delivery.sendTitleToAudience(player, adHocTitle(customText, config));
                return;
            }
            TitleSpec spec = config.titles().presets().get(preset);
            if (spec == null) { reply(source, "<red>No title preset named '" + preset + "'.</red>"); return; }
            delivery.sendTitleToAudience(player, spec);
        } else if (channel.equals("actionbar") || channel.equals("ab")) {
            if (customText != null) {
                delivery.sendActionBarToAudience(player, adHocActionBar(customText));
                return;
            }
            ActionBarSpec spec = config.actionbars().presets().get(preset);
            if (spec == null) { reply(source, "<red>No actionbar preset named '" + preset + "'.</red>"); return; }
            delivery.sendActionBarToAudience(player, spec);
        } else if (channel.equals("bossbar") || channel.equals("bb")) {
            if (customText != null) {
                delivery.sendBossBarToAudience(player, adHocBossBar(customText));
                return;
            }
            BossBarPreset bbp = config.bossbars().presets().get(preset);
            if (bbp == null) { reply(source, "<red>No bossbar preset named '" + preset + "'.</red>"); return; }
            delivery.sendBossBarToAudience(player, bbp);
        } else if (channel.equals("scene")) {
            // No ad-hoc scene text — scenes are always looked up by name.
            Scene scene = config.scenes().get(preset);
            if (scene == null) { reply(source, "<red>No scene named '" + preset + "'.</red>"); return; }
            // Uses the play overload that takes an audience, with the previewing player, whereas
            // handleScene passes a null audience and an optional subject.
            sceneRunner.play(scene, config, player);
        } else {
            // Preview sends no success message, unlike to; the delivered output is itself the
            // feedback.
            reply(source, "<red>Unknown channel '" + channel + "'.</red> <gray>Use chat, title, actionbar, bossbar, or scene.</gray>");
        }
    }

    private void handleList(CommandSource source, String[] args) {
        if (!source.hasPermission(Permissions.SEND)) { denied(source); return; }
        Config config = configSupplier.get();
        // Only the optional second word matters and extra words are ignored; singular, plural and
        // the ab or bb forms select the same section.
        String filter = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : null;

        // With no filter every section is tried, but listSection drops empty ones, so a config
        // with no presets and no scenes produces no reply at all.
        if (filter == null) {
            listSection(source, "Chat",        config.chat().presets().keySet());
            listSection(source, "Titles",      config.titles().presets().keySet());
            listSection(source, "Action bars", config.actionbars().presets().keySet());
            listSection(source, "Boss bars",   config.bossbars().presets().keySet());
            listSection(source, "Scenes",      config.scenes().keySet());
            return;
        }
        switch (filter) {
            case "chat" -> listSection(source, "Chat", config.chat().presets().keySet());
            case "title", "titles" -> listSection(source, "Titles", config.titles().presets().keySet());
            case "actionbar", "actionbars", "ab" -> listSection(source, "Action bars", config.actionbars().presets().keySet());
            case "bossbar", "bossbars", "bb" -> listSection(source, "Boss bars", config.bossbars().presets().keySet());
            case "scene", "scenes" -> listSection(source, "Scenes", config.scenes().keySet());
            default        -> reply(source, "<red>Unknown channel '" + filter + "'.</red>");
        }
    }

    private void handleReload(CommandSource source) {
        if (!source.hasPermission(Permissions.ADMIN)) { denied(source); return; }
        // On success the report is a warning count plus each warning; on failure an error count
        // plus each error, and warnings of a failed result are not shown.
        ConfigLoader.LoadResult result = reloader.get();
        if (result.ok()) {
            reply(source, "<green>Config reloaded.</green> <gray>" + result.warnings().size() + " warning(s)</gray>");
            for (String w : result.warnings()) reply(source, "<yellow>warn:</yellow> <gray>" + w + "</gray>");
        } else {
            reply(source, "<red>Reload rejected — " + result.errors().size() + " error(s). Config unchanged.</red>");
            for (String e : result.errors()) reply(source, "<red>error:</red> <gray>" + e + "</gray>");
        }
    }

    private void handleValidate(CommandSource source) {
        if (!source.hasPermission(Permissions.ADMIN)) { denied(source); return; }
        // Unlike reload, warnings are printed after either outcome, so a failing config shows its
        // errors first and then its warnings.
        ConfigLoader.LoadResult result = validator.get();
        if (result.ok()) {
            reply(source, "<green>Config would reload cleanly.</green>"
                + " <gray>(" + result.warnings().size() + " warning(s), 0 error(s))</gray>");
        } else {
            reply(source, "<red>Config has " + result.errors().size() + " error(s) — reload would be rejected.</red>");
            for (String e : result.errors()) reply(source, "<red>error:</red> <gray>" + e + "</gray>");
        }
        for (String w : result.warnings()) reply(source, "<yellow>warn:</yellow> <gray>" + w + "</gray>");
        // The reload hint appears only for a fully clean result with zero warnings.
        if (result.ok() && result.warnings().isEmpty()) {
            reply(source, "<gray>Run <white>/bc reload</white> to apply.</gray>");
        }
    }

    private void handleStudio(CommandSource source) {
        // The player check runs before the permission check, so a console sender always gets the
        // player-only message, even without STUDIO.
        Audience player = source.asAudience().orElse(null);
        if (player == null) { reply(source, "<red>/bc studio can only be run by a player.</red>"); return; }
        if (!source.hasPermission(Permissions.STUDIO)) { denied(source); return; }
        // A null opener and an opener returning false lead to the same reply; when open succeeds
        // nothing is sent here.
        if (studioOpener == null || !studioOpener.open(player)) {
            reply(source, "<yellow>Studio GUI is not available on this platform.</yellow>");
        }
    }

    // ----- tab completion ---------------------------------------------

    public List<String> suggest(CommandSource source, String[] args) {
        // Read once per completion request and used by whichever branch matches the number of
        // words typed so far.
        Config config = configSupplier.get();
        // First word: send-side options are offered whatever the sender's permissions, while
        // reload and validate need ADMIN; the aliases ab, bb and gui are accepted by dispatch but
        // not suggested.
        if (args.length == 1) {
            List<String> out = new ArrayList<>();
            out.add("chat"); out.add("title"); out.add("actionbar"); out.add("bossbar");
            out.add("scene");
            out.add("preview"); out.add("to");
            out.add("list");   out.add("studio");
            if (source.hasPermission(Permissions.ADMIN)) {
                out.add("reload"); out.add("validate");
            }
            return filter(out, args[0]);
        }
        if (args.length == 2) {
            // The second word depends on the lowercased first word, and ab and bb resolve here
            // though they are not suggested first. list offers plural forms and preview singular
            // ones, each of which its handler accepts.
            String first = args[0].toLowerCase(Locale.ROOT);
            return switch (first) {
                case "chat"             -> filter(new ArrayList<>(config.chat().presets().keySet()), args[1]);
                case "title"            -> filter(new ArrayList<>(config.titles().presets().keySet()), args[1]);
                case "actionbar", "ab"  -> filter(new ArrayList<>(config.actionbars().presets().keySet()), args[1]);
                case "bossbar",   "bb"  -> filter(new ArrayList<>(config.bossbars().presets().keySet()), args[1]);
                case "scene"            -> filter(new ArrayList<>(config.scenes().keySet()), args[1]);
                case "list"             -> filter(Arrays.asList("chat", "titles", "actionbars", "bossbars", "scenes"), args[1]);
                case "preview"          -> filter(Arrays.asList("chat", "title", "actionbar", "bossbar", "scene"), args[1]);
                case "to"               -> filter(onlinePlayerNames(), args[1]);
                // Any other first word, including the admin commands and studio, has no further
                // arguments to complete.
                default                 -> List.of();
            };
        }
        // /bc preview <channel> <preset>
        if (args.length == 3 && args[0].equalsIgnoreCase("preview")) {
            // Lowercased so the same aliases handlePreview accepts also complete here.
            String channel = args[1].toLowerCase(Locale.ROOT);
            return switch (channel) {
                case "chat"             -> filter(new ArrayList<>(config.chat().presets().keySet()), args[2]);
                case "title"            -> filter(new ArrayList<>(config.titles().presets().keySet()), args[2]);
                case "actionbar", "ab"  -> filter(new ArrayList<>(config.actionbars().presets().keySet()), args[2]);
                case "bossbar",   "bb"  -> filter(new ArrayList<>(config.bossbars().presets().keySet()), args[2]);
                case "scene"            -> filter(new ArrayList<>(config.scenes().keySet()), args[2]);
                default                 -> List.of();
            };
        }
        // /bc scene <preset> <player>
        if (args.length == 3 && args[0].equalsIgnoreCase("scene")) {
            // Scene targets complete from online names, though handleScene also accepts names that
            // are not online.
            return filter(onlinePlayerNames(), args[2]);
        }
        // /bc to <player> <channel>
        if (args.length == 3 && args[0].equalsIgnoreCase("to")) {
            // Offers the four channels handleTargeted understands; scene is not among them.
            return filter(Arrays.asList("chat", "title", "actionbar", "bossbar"), args[2]);
        }
        // /bc to <player> <channel> <preset>
        if (args.length == 4 && args[0].equalsIgnoreCase("to")) {
            String channel = args[2].toLowerCase(Locale.ROOT);
            return switch (channel) {
                case "chat"             -> filter(new ArrayList<>(config.chat().presets().keySet()), args[3]);
                case "title"            -> filter(new ArrayList<>(config.titles().presets().keySet()), args[3]);
                case "actionbar", "ab"  -> filter(new ArrayList<>(config.actionbars().presets().keySet()), args[3]);
                case "bossbar",   "bb"  -> filter(new ArrayList<>(config.bossbars().presets().keySet()), args[3]);
                default                 -> List.of();
            };
        }
        // Deeper positions, such as further words of quoted text, get no suggestions.
        return List.of();
    }

    private List<String> onlinePlayerNames() {
        // Without a platform players cannot be enumerated, so to and scene targets complete to
        // nothing.
        if (platform == null) return List.of();
        List<String> names = new ArrayList<>();
        // Names arrive in the order forEachOnline visits them, in a list created fresh for each
        // call.
        platform.forEachOnline(a -> names.add(a.name()));
        return names;
    }

    private static List<String> filter(List<String> options, String prefix) {
        // A null or empty prefix returns the options list itself rather than a copy, so a list
        // from Arrays.asList reaches the caller unchanged.
        if (prefix == null || prefix.isEmpty()) return options;
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String s : options) {
            // Case-insensitive prefix match that keeps the original spelling and order: options
            // [chat, title] with prefix T give [title].
            if (s.toLowerCase(Locale.ROOT).startsWith(lower)) {
                out.add(s);
            }
        }
        return out;
    }

    private static String[] tail(String[] args) {
        // Drops the subcommand word; with only the subcommand the result is an empty array, which
        // handlers read as missing arguments, and [title, welcome] becomes [welcome].
        return args.length <= 1 ? new String[0]
            : Arrays.copyOfRange(args, 1, args.length);
    }

    private void listSection(CommandSource source, String heading, Set<String> names) {
        // Empty sections are skipped silently, so a filtered list of an empty channel sends
        // nothing.
        if (names.isEmpty()) return;
        // Names are joined in the set's iteration order, so the listing follows the order of the
        // config map's keys.
        reply(source, "<aqua>" + heading + ":</aqua> <gray>" + String.join(", ", names) + "</gray>");
    }

    private void showUsage(CommandSource source) {
        // The heading is always sent; each group of lines below appears only for senders holding
        // its permission.
        reply(source, "<aqua>Broadcast++</aqua>");
        if (source.hasPermission(Permissions.SEND)) {
            reply(source, "<gray>/bc chat|title|actionbar|bossbar <preset|\"custom text\"></gray>");
            reply(source, "<gray>/bc scene <preset></gray>");
            reply(source, "<gray>/bc to <player> <channel> <preset|\"custom text\"></gray>");
            reply(source, "<gray>/bc preview <type> <preset|\"custom text\"></gray>");
            reply(source, "<gray>/bc list [type]</gray>");
        }
        if (source.hasPermission(Permissions.STUDIO)) {
            reply(source, "<gray>/bc studio</gray>");
        }
        if (source.hasPermission(Permissions.ADMIN)) {
            reply(source, "<gray>/bc validate</gray> <dark_gray>— check config before reloading</dark_gray>");
            reply(source, "<gray>/bc reload</gray>");
        }
        // Without this notice a sender holding none of the three permissions would see only the
        // bare heading.
        if (!source.hasPermission(Permissions.SEND)
                && !source.hasPermission(Permissions.STUDIO)
                && !source.hasPermission(Permissions.ADMIN)) {
            reply(source, "<gray>You don't have permission to use any Broadcast++ commands.</gray>");
        }
    }

    private void denied(CommandSource source) {
        // One wording shared by every handler's permission check.
        reply(source, "<red>You don't have permission to use that.</red>");
    }

    private void reply(CommandSource source, String miniMessage) {
        // Every reply goes through the MiniMessage renderer, so any text joined into these
        // strings, including names the user typed, is rendered as markup along with the tags.
        source.sendMessage(MiniMessageAdapter.render(miniMessage));
    }
}
