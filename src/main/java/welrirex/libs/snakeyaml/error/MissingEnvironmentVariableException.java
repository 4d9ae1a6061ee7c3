package welrirex.libs.snakeyaml.error;

/**
 * Exception when a mandatory environment variable is missing
 */
public class MissingEnvironmentVariableException extends YAMLException {

    public MissingEnvironmentVariableException(String message) {
        super(message);
    }
}
