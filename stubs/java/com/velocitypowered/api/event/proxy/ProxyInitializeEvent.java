// Stand-in for the Velocity API (Velocity is served by no registry here): only what Broadcast++ calls.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
