package welrirex.delivery;

import welrirex.config.schema.BossBarPreset;
import welrirex.config.schema.Config;
import welrirex.config.schema.Scene;
import welrirex.config.schema.SceneStep;
import welrirex.model.ActionBarSpec;
import welrirex.model.MessageSpec;
import welrirex.model.TitleSpec;
import welrirex.platform.Audience;
import welrirex.platform.Platform;
import welrirex.platform.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Fires scene steps at their configured delays.
 */
public final class SceneRunner {

    private final Scheduler scheduler;
    private final DeliveryService delivery;
    private final Platform platform;

    /** Per-scene cursor for {@code cycle=true} non-random scenes. */
    private final ConcurrentHashMap<String, Integer> cycleIndexByName = new ConcurrentHashMap<>();

    public SceneRunner(Scheduler scheduler, DeliveryService delivery) {
        this(scheduler, delivery, null);
    }

    public SceneRunner(Scheduler scheduler, DeliveryService delivery, Platform platform) {
        this.scheduler = scheduler;
        this.delivery = delivery;
        this.platform = platform;
    }

    public boolean play(Scene scene, Config config) {
        return play(scene, config, null, null);
    }

    public boolean play(Scene scene, Config config, Audience target) {
        return play(scene, config, target, null);
    }

    public boolean play(Scene scene, Config config, Audience target, DeliveryService.Subject subject) {
        if (scene == null || config == null) return false;

        // The player-count gate applies only when a Platform was supplied; the two-argument
        // constructor skips it.
        if (platform != null) {
            int n = platform.onlinePlayerCount();
            // Both bounds are inclusive: minPlayers 5 with 5 online still plays.
            if (scene.minPlayers() != null && n < scene.minPlayers()) return false;
            if (scene.maxPlayers() != null && n > scene.maxPlayers()) return false;
        }

        if (scene.cycle()) {
            playOneStep(scene, config, target, subject);
        } else {
            playTimeline(scene, config, target, subject);
        }
        // True means the gates passed, even if no step resolved to anything.
        return true;
    }

    /** Fires every step relative to scene trigger time. */
    private void playTimeline(Scene scene, Config config, Audience target, DeliveryService.Subject subject) {
        String chatPrefix = config.chat().prefix();
        boolean chatFrames = config.chat().frames();
        for (SceneStep step : scene.steps()) {
            dispatchStep(step, scene, chatPrefix, chatFrames, config, target, subject);
        }
    }

    /** Fires exactly one step; advance cursor (round-robin) or RNG pick. */
    private void playOneStep(Scene scene, Config config, Audience target, DeliveryService.Subject subject) {
        List<SceneStep> steps = scene.steps();
        if (steps.isEmpty()) return;
        int idx;
        if (scene.random()) {
            // Random picks leave the cycle cursor untouched.
            idx = ThreadLocalRandom.current().nextInt(steps.size());
        } else {
            String key = findName(scene, config);
            final int[] held = new int[]{0};
            // compute is atomic per key, so concurrent plays of one scene each take a distinct
            // position; the array carries the pre-increment value out of the lambda.
            cycleIndexByName.compute(key, (k, cur) -> {
                int c = cur == null ? 0 : cur;
                held[0] = c;
                // Stores the next position, wrapping: with 3 steps the cursor goes 0, 1, 2, 0.
                return (c + 1) % steps.size();
            });
            // The stored cursor can be past the end when a scene keeps its name across a reload
            // but loses steps, so the modulo keeps the index in range; with 4 stored and 3 steps
            // the step at index 1 fires.
            idx = held[0] % steps.size();
        }
        dispatchStep(steps.get(idx), scene, config.chat().prefix(),
                config.chat().frames(), config, target, subject);
    }

    /** Resolves the registry key for a Scene by identity, with a synthetic key if it is not registered. */
    private static String findName(Scene scene, Config config) {
        for (Map.Entry<String, Scene> e : config.scenes().entrySet()) {
            // Matches by reference, not equals, so an equal but distinct Scene instance falls
            // through to the fallback key.
            if (e.getValue() == scene) return e.getKey();
        }
        // A scene absent from the registry keeps its cursor only until the next pruneCycleCursors
        // call, since this key is never among the config's scene names.
        return "_unknown_scene_" + System.identityHashCode(scene);
    }

    /** Prune cursors for reloaded scenes. */
    public void pruneCycleCursors(Config config) {
        if (config == null) { cycleIndexByName.clear(); return; }
        // Removing from the key-set view drops those cursors; names that survive keep their
        // position even if their step list changed.
        cycleIndexByName.keySet().retainAll(config.scenes().keySet());
    }

    private void dispatchStep(SceneStep step, Scene scene, String chatPrefix, boolean chatFrames,
                              Config config, Audience target, DeliveryService.Subject subject) {
        // Steps are resolved now, so a reload before the task runs does not change what is sent.
        MessageSpec chatSpec = resolveChat(step, scene, config);
        TitleSpec titleSpec = resolveTitle(step, scene, config);
        ActionBarSpec actionBarSpec = resolveActionBar(step, scene, config);
        BossBarPreset bossBarPreset = resolveBossBar(step, scene, config);

        // A delay of zero or less still waits one tick, so even the first step fires after play
        // has returned.
        long delayTicks = Math.max(1L, step.atTicks());
        scheduler.runLater(() -> {
            // A given target takes priority, and subject is then ignored.
            if (target != null) {
                if (chatSpec != null) delivery.sendChatToAudience(target, chatSpec, chatPrefix, chatFrames);
                if (titleSpec != null) delivery.sendTitleToAudience(target, titleSpec);
                if (actionBarSpec != null) delivery.sendActionBarToAudience(target, actionBarSpec);
                if (bossBarPreset != null) delivery.sendBossBarToAudience(target, bossBarPreset);
            } else {
                if (chatSpec != null) delivery.broadcastChat(chatSpec, chatPrefix, chatFrames, subject);
                if (titleSpec != null) delivery.broadcastTitle(titleSpec, subject);
                if (actionBarSpec != null) delivery.broadcastActionBar(actionBarSpec, subject);
                if (bossBarPreset != null) delivery.broadcastBossBar(bossBarPreset, subject);
            }
        }, delayTicks);
    }

    private static MessageSpec resolveChat(SceneStep step, Scene scene, Config config) {
        MessageSpec preset = step.chatRef() == null ? null : config.chat().presets().get(step.chatRef());
        // An unset or unknown reference leaves this channel out of the step.
        if (preset == null) return null;
        return new MessageSpec(
                preset.lines(),
                preset.tooltip(),
                preset.icon(),
                merge(preset.permission(), scene.permission()),
                mergeList(preset.worlds(), scene.worlds()),
                mergeList(preset.servers(), scene.servers()),
                preset.sound(),
                preset.volume(),
                preset.pitch(),
                mergeMin(preset.minPlayers(), scene.minPlayers()),
                mergeMax(preset.maxPlayers(), scene.maxPlayers()),
                preset.usePrefix(),
                preset.framesOverride());
    }

    private static TitleSpec resolveTitle(SceneStep step, Scene scene, Config config) {
        TitleSpec preset = step.titleRef() == null ? null : config.titles().presets().get(step.titleRef());
        if (preset == null) return null;
        return new TitleSpec(
                preset.title(),
                preset.subtitle(),
                preset.fadeIn(),
                preset.stay(),
                preset.fadeOut(),
                merge(preset.permission(), scene.permission()),
                mergeList(preset.worlds(), scene.worlds()),
                mergeList(preset.servers(), scene.servers()),
                preset.sound(),
                preset.volume(),
                preset.pitch(),
                mergeMin(preset.minPlayers(), scene.minPlayers()),
                mergeMax(preset.maxPlayers(), scene.maxPlayers()));
    }

    private static ActionBarSpec resolveActionBar(SceneStep step, Scene scene, Config config) {
        ActionBarSpec preset = step.actionBarRef() == null ? null : config.actionbars().presets().get(step.actionBarRef());
        if (preset == null) return null;
        return new ActionBarSpec(
                preset.text(),
                merge(preset.permission(), scene.permission()),
                mergeList(preset.worlds(), scene.worlds()),
                mergeList(preset.servers(), scene.servers()),
                preset.sound(),
                preset.volume(),
                preset.pitch(),
                mergeMin(preset.minPlayers(), scene.minPlayers()),
                mergeMax(preset.maxPlayers(), scene.maxPlayers()));
    }

    private static BossBarPreset resolveBossBar(SceneStep step, Scene scene, Config config) {
        BossBarPreset preset = step.bossBarRef() == null ? null : config.bossbars().presets().get(step.bossBarRef());
        if (preset == null) return null;
        return new BossBarPreset(
                preset.text(),
                preset.color(),
                preset.overlay(),
                preset.progressFrom(),
                preset.progressTo(),
                preset.animated(),
                preset.durationTicks(),
                merge(preset.permission(), scene.permission()),
                mergeList(preset.worlds(), scene.worlds()),
                mergeList(preset.servers(), scene.servers()),
                preset.sound(),
                preset.volume(),
                preset.pitch(),
                mergeMin(preset.minPlayers(), scene.minPlayers()),
                mergeMax(preset.maxPlayers(), scene.maxPlayers()));
    }

    // ---- field-override helpers ----

    /** Preset value wins when non-empty; else scene. */
    private static String merge(String presetVal, String sceneVal) {
        // An empty string counts as unset.
        return (presetVal == null || presetVal.isEmpty()) ? sceneVal : presetVal;
    }

    /** Intersects both lists when both are non-empty, else copies the non-empty one; null when neither is set. */
    private static List<String> mergeList(List<String> presetVal, List<String> sceneVal) {
        boolean pE = presetVal == null || presetVal.isEmpty();
        boolean sE = sceneVal == null || sceneVal.isEmpty();
        if (!pE && !sE) {
            // Both set: intersect so neither can widen the other.
            List<String> intersection = new ArrayList<>(presetVal);
            intersection.retainAll(sceneVal);
            // Intersection empty → sentinel so filter blocks everything.
            return intersection.isEmpty() ? List.of("__no_intersection__") : intersection;
        }
        // Returns a copy, so callers never hold the preset's or the scene's own list.
        if (!pE) return new ArrayList<>(presetVal);
        if (!sE) return new ArrayList<>(sceneVal);
        return null;
    }

    /** Stricter (larger) wins when both present. */
    private static Integer mergeMin(Integer presetVal, Integer sceneVal) {
        if (presetVal == null) return sceneVal;
        if (sceneVal == null) return presetVal;
        // Preset 3 and scene 5 give 5.
        return Math.max(presetVal, sceneVal);
    }

    /** Stricter (smaller) wins when both present. */
    private static Integer mergeMax(Integer presetVal, Integer sceneVal) {
        if (presetVal == null) return sceneVal;
        if (sceneVal == null) return presetVal;
        // Preset 20 and scene 10 give 10.
        return Math.min(presetVal, sceneVal);
    }
}
