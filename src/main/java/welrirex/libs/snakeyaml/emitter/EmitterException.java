package welrirex.libs.snakeyaml.emitter;

import welrirex.libs.snakeyaml.error.YAMLException;

/**
 * Exception thrown by the {@link Emitter} in case of any troubles.
 */
public class EmitterException extends YAMLException {
    private static final long serialVersionUID = -8280070025452995908L;

    public EmitterException(String msg) {
        super(msg);
    }
}
