/*
 * Holds the permission node strings the plugin checks, as shared constants.
 */
package welrirex;

public final class Permissions {
  public static final String SEND = "broadcastplusplus.send";
  public static final String STUDIO = "broadcastplusplus.studio";
  public static final String ADMIN = "broadcastplusplus.admin";

  private Permissions() {}
}
