// Stand-in for the Velocity API (Velocity is served by no registry here): only what Broadcast++ calls.
package com.velocitypowered.api.scheduler;

import java.time.Duration;

public interface Scheduler {

  TaskBuilder buildTask(Object plugin, Runnable runnable);

  interface TaskBuilder {

    TaskBuilder delay(Duration delay);

    TaskBuilder repeat(Duration interval);

    ScheduledTask schedule();
  }
}
