// Stand-in for the Velocity API (Velocity is served by no registry here): only what Broadcast++ calls.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

public final class ServerPostConnectEvent {

  private final Player player;

  public ServerPostConnectEvent(Player player) {
    this.player = player;
  }

  public Player getPlayer() {
    return player;
  }
}
