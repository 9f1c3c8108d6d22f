// Stand-in for the TLS library's Session (outside code that can't be had): the state of a TLS
// session (version, suite, master secret, peer certificates) that a later connection may resume.
package iaik.security.ssl;

import java.security.cert.X509Certificate;
import java.util.Random;

public class Session {

  SessionID session_id;
  int version;
  long creation_time;
  CipherSuite cipher_suite;
  CompressionMethod compression_method;
  String psk_identity;
  X509Certificate[] peer_certificate;
  byte[] master_secret;
  private boolean valid = true;
  private ExtensionList extensions;

  Session() {
    creation_time = System.currentTimeMillis();
    session_id = new SessionID(null);
  }

  Session(int version) {
    this();
    this.version = version;
  }

  /** A new session with a random 32 byte id. */
  Session(Random random, int version) {
    this(version);
    byte[] id = new byte[32];
    random.nextBytes(id);
    session_id = new SessionID(id);
  }

  /** A session the peer named by this id. */
  Session(SessionID id, int version) {
    this(version);
    session_id = id;
  }

  /** Whether the session may still be resumed at time (ms) within resumePeriod (ms). */
  boolean isCurrent(long resumePeriod, long time) {
    if (time - creation_time > resumePeriod) {
      invalidate();
    }
    return valid;
  }

  public void invalidate() {
    valid = false;
  }

  public boolean isValid() {
    return valid;
  }

  public CipherSuite getCipherSuite() {
    return cipher_suite;
  }

  public CompressionMethod getCompressionMethod() {
    return compression_method;
  }

  byte[] getMasterSecret() {
    return master_secret;
  }

  SessionID getSessionID() {
    return session_id;
  }

  /** The SessionID of this session. */
  public Object getID() {
    return session_id;
  }

  public long getCreationTime() {
    return creation_time;
  }

  public X509Certificate[] getPeerCertificateChain() {
    return peer_certificate;
  }

  public int getVersion() {
    return version;
  }

  void setExtensionData(ExtensionList extensions) {
    this.extensions = extensions;
  }

  /** The negotiated maximum fragment length; 0 as no max_fragment_length extension is made. */
  int getMaxFragmentLength() {
    return 0;
  }

  public boolean equals(Object obj) {
    return (obj instanceof Session) && session_id.equals(((Session) obj).session_id)
      && !session_id.isEmpty();
  }

  public int hashCode() {
    return session_id.hashCode();
  }

  public String toString() {
    return "Session " + session_id.toShortString() + ": " + Utils.versionToString(version) + ", "
      + cipher_suite + ", " + compression_method + (valid ? "" : " (invalid)");
  }
}
