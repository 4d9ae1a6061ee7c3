// Stand-in for the Velocity API (Velocity is served by no registry here): only what Broadcast++ calls.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand {

  void execute(Invocation invocation);

  default List<String> suggest(Invocation invocation) {
    return List.of();
  }

  default boolean hasPermission(Invocation invocation) {
    return true;
  }

  interface Invocation {

    CommandSource source();

    String alias();

    String[] arguments();
  }
}
