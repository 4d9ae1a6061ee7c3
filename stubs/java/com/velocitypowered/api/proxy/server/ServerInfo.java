// Stand-in for the Velocity API (Velocity is served by no registry here): only what Broadcast++ calls.
package com.velocitypowered.api.proxy.server;

public final class ServerInfo {

  private final String name;

  public ServerInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
