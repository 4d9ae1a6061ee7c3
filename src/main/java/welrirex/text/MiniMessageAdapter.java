/*
 * Turns MiniMessage markup into Adventure components through one shared parser, optionally with
 * online, server and player placeholders, and turns components back into plain text. Null or empty
 * input gives an empty component or an empty string and never reaches the parser.
 */
package welrirex.text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Renders MiniMessage strings. Unknown tags stay literal text.
 */
public final class MiniMessageAdapter {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private MiniMessageAdapter() {}

    public static Component render(String text) {
        if (text == null || text.isEmpty()) return Component.empty();
        return MINI.deserialize(text);
    }

    /**
     * Renders with the {@code <player>}, {@code <online>} and {@code <server>}
     * placeholders. A null {@code playerName} leaves {@code <player>} as written.
     */
    public static Component renderFor(String text, String playerName, int online, String serverName) {
        if (text == null || text.isEmpty()) return Component.empty();
        // The values go in as unparsed placeholders, so any markup inside a player or server name
        // shows as literal text. For example, "<player> on <server> (<online>)" with "Alex", 3 and
        // a null server renders as "Alex on  (3)".
        TagResolver.Builder resolvers = TagResolver.builder()
                .resolver(Placeholder.unparsed("online", String.valueOf(online)))
                .resolver(Placeholder.unparsed("server", serverName == null ? "" : serverName));
        if (playerName != null) {
            resolvers.resolver(Placeholder.unparsed("player", playerName));
        }
        return MINI.deserialize(text, resolvers.build());
    }

    public static String toPlainText(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }
}
