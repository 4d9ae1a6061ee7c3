// Stand-in for the Velocity API (Velocity is served by no registry here): only what Broadcast++ calls.
package com.velocitypowered.api.command;

public interface CommandManager {

  CommandMeta.Builder metaBuilder(String alias);

  void register(CommandMeta meta, SimpleCommand command);
}
