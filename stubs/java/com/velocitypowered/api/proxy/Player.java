// Stand-in for the Velocity API (Velocity is served by no registry here): only what Broadcast++ calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.util.Optional;
import java.util.UUID;

public interface Player extends CommandSource, InboundConnection {

  String getUsername();

  UUID getUniqueId();

  Optional<ServerConnection> getCurrentServer();
}
