package welrirex.libs.snakeyaml.constructor;

import welrirex.libs.snakeyaml.nodes.Node;

/**
 * User may provide a construct to deal with own tags.
 */
public interface Construct {
    /**
     * Construct a Java instance with all the properties injected when it is possible.
     */
    public Object construct(Node node);

    /**
     * Injects remaining properties when there is a cycle so the Java instance was not fully constructed on the first step
     */
    public void construct2ndStep(Node node, Object object);
}
