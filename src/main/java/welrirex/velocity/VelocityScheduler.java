package welrirex.velocity;

import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import welrirex.platform.Audience;
import welrirex.platform.CancellableTask;
import welrirex.platform.Scheduler;

import java.time.Duration;

/**
 * Velocity scheduler backed by the scheduler Velocity exposes via
 * {@link ProxyServer#getScheduler()}. Proxies have no main thread,
 * so {@link #runForAudience} runs synchronously on the caller's thread.
 */
public final class VelocityScheduler implements Scheduler {

    private final Object plugin;
    private final ProxyServer proxy;

    public VelocityScheduler(Object plugin, ProxyServer proxy) {
        this.plugin = plugin;
        this.proxy = proxy;
    }

    @Override
    public CancellableTask runLater(Runnable task, long ticks) {
        // The delay is converted from ticks to wall-clock milliseconds; Velocity has no tick loop.
        ScheduledTask t = proxy.getScheduler()
                .buildTask(plugin, task)
                .delay(Duration.ofMillis(ticksToMs(ticks)))
                .schedule();
        // The returned handle cancels the underlying Velocity task.
        return t::cancel;
    }

    @Override
    public CancellableTask runAtFixedRate(Runnable task, long initialTicks, long periodTicks) {
        ScheduledTask t = proxy.getScheduler()
                .buildTask(plugin, task)
                .delay(Duration.ofMillis(ticksToMs(initialTicks)))
                .repeat(Duration.ofMillis(ticksToMs(periodTicks)))
                .schedule();
        return t::cancel;
    }

    @Override
    public void runForAudience(Audience audience, Runnable task) {
        task.run();
    }

    @Override
    public void runForAudienceLater(Audience audience, Runnable task, long ticks) {
        // The audience is ignored: the task runs on a scheduler thread once the delay has passed,
        // even if the player has left by then.
        proxy.getScheduler().buildTask(plugin, task)
                .delay(Duration.ofMillis(ticksToMs(ticks)))
                .schedule();
    }

    /** Converts a 20 TPS tick count to a millisecond delay (1 tick == 50 ms), at least one tick. */
    private static long ticksToMs(long ticks) {
        // Values below 1 clamp to one tick. 0 becomes 50 ms and 20 becomes 1000 ms, so a period of
        // 0 repeats every 50 ms.
        long safe = ticks < 1 ? 1 : ticks;
        return safe * 50L;
    }
}
