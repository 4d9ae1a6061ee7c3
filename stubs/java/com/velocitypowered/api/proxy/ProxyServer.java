// Stand-in for the Velocity API (Velocity is served by no registry here): only what Broadcast++ calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {

  Optional<Player> getPlayer(String username);

  Optional<Player> getPlayer(UUID uuid);

  Collection<Player> getAllPlayers();

  int getPlayerCount();

  CommandManager getCommandManager();

  EventManager getEventManager();

  Scheduler getScheduler();
}
