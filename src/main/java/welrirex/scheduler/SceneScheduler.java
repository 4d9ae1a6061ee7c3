package welrirex.scheduler;

import welrirex.config.schema.Config;
import welrirex.config.schema.Scene;
import welrirex.config.schema.SceneTrigger;
import welrirex.delivery.SceneRunner;
import welrirex.platform.CancellableTask;
import welrirex.platform.Scheduler;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Owns the platform-task handles backing every active scene. Lifecycle is
 * driven by {@link #apply(Config)}: a config edit tears down every
 * previously-scheduled task and registers fresh ones from the new scene
 * table.
 *
 * <p>Daily tasks reschedule themselves after each run and capture the
 * generation they were created under. {@link #apply} bumps the generation;
 * a daily task whose captured generation no longer matches stops instead of
 * running or rescheduling.
 */
public final class SceneScheduler {

  private final Scheduler scheduler;
  private final SceneRunner sceneRunner;
  private final Supplier<Config> configSupplier;
  private final List<CancellableTask> tasks = new ArrayList<>();
  private volatile int generation;

  public SceneScheduler(Scheduler scheduler, SceneRunner sceneRunner, Supplier<Config> configSupplier) {
    this.scheduler = scheduler;
    this.sceneRunner = sceneRunner;
    this.configSupplier = configSupplier;
  }

  /** Cancel every active task and register a fresh schedule for the given config. */
  public synchronized void apply(Config config) {
    cancelAll();
    // cancelAll has already bumped the generation. Bumping again keeps every daily task from the
    // earlier schedule stale.
    generation++;
    // This runs even for a null config, before the early return.
    sceneRunner.pruneCycleCursors(config);
    if (config == null) {
      return;
    }

    // Every-scenes are counted first so each one can be given its share of the interval as an
    // offset.
    int everyIndex = 0;
    int everyTotal = 0;
    for (Scene s : config.scenes().values()) {
      if (s.trigger() instanceof SceneTrigger.Every) {
        everyTotal++;
      }
    }

    for (Map.Entry<String, Scene> entry : config.scenes().entrySet()) {
      Scene scene = entry.getValue();
      SceneTrigger trigger = scene.trigger();
      if (trigger instanceof SceneTrigger.Every every) {
        scheduleEvery(scene, every.intervalTicks(), everyIndex, everyTotal);
        everyIndex++;
      } else if (trigger instanceof SceneTrigger.DailyAt daily) {
        // The current generation is captured at schedule time. The daily job stops once apply or
        // cancelAll changes it.
        scheduleDaily(scene, daily.hour(), daily.minute(), daily.zone(), generation);
      }
    }
  }

  /** Cancel every active task without registering a replacement set. */
  public synchronized void cancelAll() {
    generation++;
    for (CancellableTask t : tasks) {
      if (t != null) {
        t.cancel();
      }
    }
    tasks.clear();
  }

  private void scheduleEvery(Scene scene, long intervalTicks, int index, int total) {
    if (intervalTicks <= 0) {
      return;
    }
    // A tiny offset per scene keeps two scenes with the same interval from
    // landing on the exact same tick. Use the order each scene came in the
    // map so the spacing is deterministic.
    long initialDelay;
    if (total > 1) {
      // With interval 100 and 3 scenes, the slice is 33 and the delays are 33, 66 and 99. An
      // interval below the scene count gives slice 0, so every scene starts at tick 1.
      long slice = intervalTicks / total;
      initialDelay = Math.max(1L, slice * (index + 1));
    } else {
      initialDelay = intervalTicks;
    }
    CancellableTask task = scheduler.runAtFixedRate(() -> tickScene(scene), initialDelay, intervalTicks);
    tasks.add(task);
  }

  private void scheduleDaily(Scene scene, int hour, int minute, ZoneId zone, int capturedGen) {
    long delayTicks = ticksUntilNext(hour, minute, zone);
    Runnable job = new Runnable() {
      @Override
      public void run() {
        // The check runs both before and after tickScene, because apply may run while the scene is
        // playing.
        if (capturedGen != generation) return;
        tickScene(scene);
        if (capturedGen != generation) return;
        long nextDelay = ticksUntilNext(hour, minute, zone);
        CancellableTask next = scheduler.runLater(this, nextDelay);
        // The check and the add happen under the same lock as cancelAll. Otherwise a task added
        // just after the list is cleared would keep running.
        synchronized (SceneScheduler.this) {
          if (capturedGen != generation) {
            next.cancel();
          } else {
            tasks.add(next);
          }
        }
      }
    };
    CancellableTask first = scheduler.runLater(job, delayTicks);
    tasks.add(first);
  }

  private void tickScene(Scene scene) {
    // The config is read at tick time, not taken from the one the task was scheduled from. A null
    // config skips the run.
    Config cfg = configSupplier.get();
    if (cfg == null) {
      return;
    }
    sceneRunner.play(scene, cfg);
  }

  /** Ticks (20 per second, at least 1) until the next occurrence of hour:minute in the zone. */
  static long ticksUntilNext(int hour, int minute, ZoneId zone) {
    ZonedDateTime now = ZonedDateTime.now(zone);
    ZonedDateTime target = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0);
    // A target equal to now also moves to the next day, so the task never fires twice in one
    // minute.
    if (!target.isAfter(now)) {
      target = target.plusDays(1);
    }
    long nanos = Duration.between(now, target).toNanos();
    // Nanoseconds are rounded up to whole 50 ms ticks. For example, 1.01 s gives 21 ticks.
    return Math.max(1L, (nanos + 49_999_999L) / 50_000_000L);
  }
}
