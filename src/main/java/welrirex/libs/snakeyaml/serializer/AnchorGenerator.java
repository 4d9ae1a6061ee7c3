package welrirex.libs.snakeyaml.serializer;

import welrirex.libs.snakeyaml.nodes.Node;

/**
 * Generate anchor names
 */
public interface AnchorGenerator {

    /**
     * Create anchor name
     */
    String nextAnchor(Node node);
  }
