package welrirex.libs.snakeyaml.nodes;

public enum NodeId {
    scalar, sequence, mapping, anchor
};
