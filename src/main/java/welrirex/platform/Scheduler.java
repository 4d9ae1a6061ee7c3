package welrirex.platform;

/**
 * Platform-agnostic task scheduler. Delays and periods are in ticks.
 */
public interface Scheduler {

  /**
   * Delays are in ticks. SceneScheduler always passes at least 1.
   */
  CancellableTask runLater(Runnable task, long delayTicks);

  /**
   * Both the initial delay and the period are in ticks.
   */
  CancellableTask runAtFixedRate(Runnable task, long initialDelayTicks, long periodTicks);

  /** Run the task in the context of the given audience. */
  void runForAudience(Audience audience, Runnable task);

  /**
   * Like {@link #runForAudience(Audience, Runnable)} but defers the task by
   * {@code delayTicks}.
   */
  void runForAudienceLater(Audience audience, Runnable task, long delayTicks);
}
