// Stand-in for iaik.utils.RFC2253NameParserException of the IAIK-JCE library (outside code that
// can't be had): a distinguished name string could not be parsed.
package iaik.utils;

public class RFC2253NameParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public RFC2253NameParserException(String message) {
        super(message);
    }
}
