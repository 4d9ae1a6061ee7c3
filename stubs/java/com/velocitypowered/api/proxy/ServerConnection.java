// Stand-in for the Velocity API (Velocity is served by no registry here): only what Broadcast++ calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.ServerInfo;

public interface ServerConnection {

  ServerInfo getServerInfo();
}
