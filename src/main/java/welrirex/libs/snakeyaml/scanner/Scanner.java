package welrirex.libs.snakeyaml.scanner;

import welrirex.libs.snakeyaml.tokens.Token;

/**
 * This interface represents an input stream of {@link Token}s.
 *
 */
public interface Scanner {

  /**
   * Check if the next token is one of the given types.
   * 
   */
  public boolean checkToken(Token.ID... choices);

  /**
   * Return the next token, but do not delete it from the stream.
   * 
   */
  public Token peekToken();

  /**
   * Return the next token, and remove it from the stream.
   * 
   */
  public Token getToken();

  /**
   * Sets indent to zero. As scanner relies on relative values, it does not work
   * fine for multiple documents.
   */
  public void resetDocumentIndex();
}
