package welrirex.libs.snakeyaml.introspector;

public enum BeanAccess {
    DEFAULT, // default: use getter and setter
    FIELD, // private or public fields; values are set directly, no getter required
    PROPERTY // use getter and setter only (will ignore fields)
}
