/*
 * Record that holds the update check settings, with defaults for the project and the notify
 * permission.
 */
package welrirex.config.schema;

import welrirex.Permissions;

public record UpdateSettings(
        boolean enabled,
        String modrinthProject,
        String notifyPermission,
        boolean includePrereleases
) {

    public static final String DEFAULT_PROJECT = "broadcast++";
    public static final String DEFAULT_NOTIFY_PERMISSION = Permissions.ADMIN;

    public static final UpdateSettings DEFAULT = new UpdateSettings(
            true,
            DEFAULT_PROJECT,
            DEFAULT_NOTIFY_PERMISSION,
            false
    );

    /**
     * Replaces a null or blank project or permission with its default and trims any other value.
     * For example, "  my-project " is stored as "my-project", and "   " becomes DEFAULT_PROJECT.
     */
    public UpdateSettings {
        modrinthProject = (modrinthProject == null || modrinthProject.isBlank())
                ? DEFAULT_PROJECT : modrinthProject.trim();
        notifyPermission = (notifyPermission == null || notifyPermission.isBlank())
                ? DEFAULT_NOTIFY_PERMISSION : notifyPermission.trim();
    }
}
