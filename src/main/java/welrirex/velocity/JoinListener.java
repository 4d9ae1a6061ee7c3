package welrirex.velocity;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.proxy.Player;

import welrirex.config.schema.Config;
import welrirex.config.schema.Scene;
import welrirex.config.schema.SceneTrigger;
import welrirex.delivery.SceneRunner;
import welrirex.update.UpdateChecker;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

/**
 * Dispatches on-join scenes to players on Velocity. Join scenes fire on the first
 * {@link ServerPostConnectEvent} of a session; {@code greeted} dedupes the
 * subsequent events that fire as the player moves between backends in the same
 * session, and is cleared on disconnect.
 */
public final class JoinListener {

    /**
     * Held as a supplier so each join reads the config current at that moment, including one
     * swapped in by a reload.
     */
    private final Supplier<Config> config;
    private final SceneRunner sceneRunner;
    private final UpdateChecker updateChecker;
    private final Set<UUID> greeted = ConcurrentHashMap.newKeySet();

    public JoinListener(Supplier<Config> config,
                        SceneRunner sceneRunner,
                        UpdateChecker updateChecker) {
        this.config = config;
        this.sceneRunner = sceneRunner;
        this.updateChecker = updateChecker;
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // Clearing the id on disconnect lets the next session be greeted again; without it a
        // player would be greeted only once per proxy run.
        greeted.remove(event.getPlayer().getUniqueId());
    }

    @Subscribe
    public void onServerPostConnect(ServerPostConnectEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Adding to the concurrent key set is atomic, so two post-connect events racing for the
        // same player still greet only once.
        if (!greeted.add(id)) return; // only greet once per session

        Config cfg = config.get();
        if (cfg == null) return;
        VelocityAudience audience = new VelocityAudience(event.getPlayer());

        // Every scene with an OnJoin trigger is played, in the map's iteration order; other
        // triggers are skipped.
        for (Scene scene : cfg.scenes().values()) {
            if (!(scene.trigger() instanceof SceneTrigger.OnJoin)) continue;
            sceneRunner.play(scene, cfg, audience);
        }

        notifyUpdate(event.getPlayer());
    }

    private void notifyUpdate(Player player) {
        // An empty status means there is nothing to announce. A null or blank permission sends the
        // notice to every player.
        if (updateChecker == null || updateChecker.status().isEmpty()) return;
        String perm = updateChecker.notifyPermission();
        if (perm != null && !perm.isBlank() && !player.hasPermission(perm)) return;
        for (Component line : updateChecker.chatComponents()) {
            player.sendMessage(line);
        }
    }
}
