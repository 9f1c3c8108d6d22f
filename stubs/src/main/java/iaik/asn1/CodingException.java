// Stand-in for iaik.asn1.CodingException of the IAIK-JCE library (outside code that can't be
// had): an ASN.1 value could not be encoded or decoded.
package iaik.asn1;

public class CodingException extends Exception {

    private static final long serialVersionUID = 1L;

    public CodingException(String message) {
        super(message);
    }
}
