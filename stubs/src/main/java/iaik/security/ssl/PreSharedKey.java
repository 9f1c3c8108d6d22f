// Stand-in for the TLS library's PreSharedKey (outside code that can't be had): the secret of a
// PSK cipher suite (RFC 4279) as a raw SecretKey.
package iaik.security.ssl;

import javax.crypto.SecretKey;

public class PreSharedKey implements SecretKey {

  private static final long serialVersionUID = 1L;

  private byte[] key;

  public PreSharedKey(byte[] key) {
    this.key = (byte[]) key.clone();
  }

  public String getAlgorithm() {
    return "PSK";
  }

  public String getFormat() {
    return "RAW";
  }

  public byte[] getEncoded() {
    return (byte[]) key.clone();
  }
}
