// Stand-in for the Velocity API (Velocity is served by no registry here): only what Broadcast++ calls.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {

  boolean hasPermission(String permission);
}
