// Stand-in for iaik.x509.X509ExtensionException of the IAIK-JCE library (outside code that can't
// be had): a certificate extension could not be added, encoded or decoded.
package iaik.x509;

public class X509ExtensionException extends Exception {

    private static final long serialVersionUID = 1L;

    public X509ExtensionException(String message) {
        super(message);
    }
}
