package welrirex.libs.snakeyaml.external.com.google.gdata.util.common.base;

/**
 * An object that converts literal text into a format safe for inclusion in a particular context (such as an XML document). Typically (but not always), the inverse
 * process of "unescaping" the text is performed automatically by the relevant parser.
 * <p>
 * For example, an XML escaper would convert the literal string {@code "Foo<Bar>"} into {@code "Foo&lt;Bar&gt;"} to prevent {@code "<Bar>"} from being
 * interpreted as an XML tag.
 * <p>
 * All instances of this class are expected to be <i>pure</i> functions, i.e. the action of escaping text does not mutate the state of this escaper.
 */
public interface Escaper {
    /**
     * Returns the escaped form of a given literal string.
     *
     * @param string the literal string to be escaped.
     * @return the escaped form of {@code string}.
     * @throws NullPointerException if {@code string} is {@code null}.
     */
    String escape(String string);

    /**
     * Returns an {@link Appendable} (typically an {@link java.io.Writer}) and constructs an instance of {@link Appendable} that appends escaped output to
     * it. Every call to an {@code append} method on the returned {@link Appendable} must delegate to the given target {@code appendable}.
     *
     * @param appendable the appendable instance to wrap with an escaping one.
     * @return the {@link Appendable} instance wrapping the provided one; <em>not</em> {@code null}.
     */
    Appendable escape(Appendable appendable);
}
