/*
 * Exposes the Velocity proxy to the shared code as a Platform: it owns the VelocityScheduler built
 * for the plugin, wraps live players in a fresh VelocityAudience on each call, and reports which
 * features a proxy supports. Iteration and lookups by UUID or name skip players whose connection
 * is no longer active.
 */
package welrirex.velocity;

import com.velocitypowered.api.proxy.InboundConnection;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import welrirex.platform.Audience;
import welrirex.platform.Platform;
import welrirex.platform.Scheduler;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

public final class VelocityPlatform implements Platform {

    private final ProxyServer proxy;
    private final Path dataDirectory;
    private final Logger logger;
    private final VelocityScheduler scheduler;

    public VelocityPlatform(Object plugin, ProxyServer proxy, Path dataDirectory, Logger logger) {
        this.proxy = proxy;
        this.dataDirectory = dataDirectory;
        this.logger = logger;
        this.scheduler = new VelocityScheduler(plugin, proxy);
    }

    @Override public Scheduler scheduler() { return scheduler; }

    /**
     * Takes the proxy's count directly, without the isActive filter that forEachOnline and the
     * audience lookups apply.
     */
    @Override
    public int onlinePlayerCount() {
        return proxy.getPlayerCount();
    }

    @Override
    public void forEachOnline(Consumer<Audience> action) {
        for (Player p : proxy.getAllPlayers()) {
            // Skip players whose connection is no longer active.
            if (p != null && p.isActive()) action.accept(new VelocityAudience(p));
        }
    }

    @Override
    public Optional<Audience> audience(UUID uuid) {
        return proxy.getPlayer(uuid)
                .filter(InboundConnection::isActive)
                .map(VelocityAudience::new);
    }

    @Override
    public Optional<Audience> audienceByName(String name) {
        // Null or empty names return empty before any proxy lookup.
        if (name == null || name.isEmpty()) return Optional.empty();
        return proxy.getPlayer(name)
                .filter(InboundConnection::isActive)
                .map(VelocityAudience::new);
    }

    @Override public Path dataDirectory() { return dataDirectory; }

    @Override public Logger logger() { return logger; }

    /**
     * worldName on VelocityAudience is always empty while serverName gives the current backend, so
     * only server filters are supported.
     */
    @Override public boolean supportsWorldFilter() { return false; }

    @Override public boolean supportsServerFilter() { return true; }

    @Override public boolean supportsInventoryGui() { return false; }

    @Override public String displayName() { return "Velocity"; }
}
