package welrirex.platform;

/** A cancellable token returned by {@link Scheduler#runLater} / {@link Scheduler#runAtFixedRate}. */
public interface CancellableTask {

  /** A task that does nothing. */
  CancellableTask NOOP = () -> {};

  /** Cancel the task. */
  void cancel();
}
