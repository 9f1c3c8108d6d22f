// Stand-in for the TLS library's PSKCredential (outside code that can't be had): a PSK identity
// with its pre-shared key.
package iaik.security.ssl;

import java.io.UnsupportedEncodingException;

import javax.crypto.SecretKey;

public class PSKCredential {

  private byte[] identity;
  private SecretKey psk;

  /** The identity is sent as its UTF-8 bytes. */
  public PSKCredential(String identity, SecretKey psk) {
    try {
      this.identity = identity.getBytes("UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex.toString());
    }
    this.psk = psk;
  }

  public SecretKey getPSK() {
    return psk;
  }

  public byte[] getIdentity() {
    return (byte[]) identity.clone();
  }

  public String getIdentityString() {
    try {
      return new String(identity, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex.toString());
    }
  }
}
