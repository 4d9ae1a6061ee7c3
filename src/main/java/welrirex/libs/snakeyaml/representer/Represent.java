package welrirex.libs.snakeyaml.representer;

import welrirex.libs.snakeyaml.nodes.Node;

/**
 * Represent complex data types to a YAML Node.
 */
public interface Represent {

  Node representData(Object data);
}
