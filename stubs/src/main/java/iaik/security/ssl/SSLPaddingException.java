// Stand-in for the TLS library's SSLPaddingException (outside code that can't be had): a bad
// block cipher padding, with the estimated length of the unpadded data.
package iaik.security.ssl;

class SSLPaddingException extends SSLException {

  private static final long serialVersionUID = 1L;

  private int length;

  SSLPaddingException(String msg, int estimatedLength) {
    super(msg);
    length = estimatedLength;
  }

  int getLength() {
    return length;
  }
}
