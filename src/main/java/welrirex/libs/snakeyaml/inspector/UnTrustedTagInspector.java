package welrirex.libs.snakeyaml.inspector;

import welrirex.libs.snakeyaml.nodes.Tag;

/**
 * All types must be declared explicitly. The Implicit type can be resolved by
 * {@link welrirex.libs.snakeyaml.resolver.Resolver}
 */
public final class UnTrustedTagInspector implements TagInspector {

    @Override
    public boolean isGlobalTagAllowed(Tag tag) {
        return false;
    }
}
