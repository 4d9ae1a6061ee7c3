package welrirex.libs.snakeyaml.inspector;

import welrirex.libs.snakeyaml.nodes.Tag;

/**
 * A helper to reject unexpected types.
 */
public interface TagInspector {

    /**
     * Validate the expected type. If <code>false</code> is returned then the
     * {@link Composer} assigns the type
     * {@link welrirex.libs.snakeyaml.resolver.Resolver#DEFAULT_SEQUENCE_TAG} or
     * {@link welrirex.libs.snakeyaml.resolver.Resolver#DEFAULT_MAPPING_TAG} or
     * {@link welrirex.libs.snakeyaml.resolver.Resolver#DEFAULT_SCALAR_TAG} to
     * <code>!!seq</code> or <code>!!map</code> or <code>!!str</code> respectively.
     * 
     * @param tag
     *            - the {@link welrirex.libs.snakeyaml.nodes.Node#tag} provided in the
     *            YAML document
     * @return <code>false</code> to reject the type.
     */
    boolean isGlobalTagAllowed(Tag tag);

}
