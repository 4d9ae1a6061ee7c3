package welrirex.libs.snakeyaml.serializer;

import welrirex.libs.snakeyaml.error.YAMLException;

/**
 * Serialization error (in distinction from a representation problem).
 */
public class SerializerException extends YAMLException {

  private static final long serialVersionUID = 2632638197498912433L;

  public SerializerException(String message) {
    super(message);
  }
}
