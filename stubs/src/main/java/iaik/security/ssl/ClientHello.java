// Stand-in for the TLS library's ClientHello (outside code that can't be had): the client's first
// handshake message, in SSL 3.0/TLS format or in the SSL 2.0 compatible format (RFC 2246 E.1).
package iaik.security.ssl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;

class ClientHello extends HandshakeMessage {

  private int version;
  private byte[] random;
  private SessionID sessionID;
  private CipherSuiteList cipherSuites = new CipherSuiteList();
  private CompressionMethod[] compressionMethods;
  private ExtensionList extensions;
  private SSLContext context;

  /** Client side. */
  ClientHello(int version, Random rnd, SessionID sessionID, CipherSuiteList cipherSuites,
    CompressionMethod[] compressionMethods) {
    super(HANDSHAKE_CLIENT_HELLO);
    this.version = version;
    this.random = createRandom(rnd);
    this.sessionID = sessionID;
    this.cipherSuites = cipherSuites;
    this.compressionMethods = compressionMethods;
  }

  /**
   * Server side: reads the hello (format 768) or the SSL 2.0 hello record (format 2). Suites this
   * engine does not know are left out; compression methods are those of the context.
   */
  ClientHello(InputRecord ir, int format, SSLServerContext context, SSLTransport transport,
    ExtensionList localExtensions) throws IOException {
    super(HANDSHAKE_CLIENT_HELLO);
    this.context = context;
    if (format != 2) {
      readFrom(ir);
      return;
    }
    if (ir.available() < 9) {
      decodeError(transport);
    }
    ir.readUInt8(); // message type 1
    version = ir.readUInt16();
    byte[] specs = new byte[ir.readUInt16()];
    byte[] id = new byte[ir.readUInt16()];
    byte[] challenge = new byte[ir.readUInt16()];
    if (specs.length + id.length + challenge.length > ir.available()) {
      decodeError(transport);
    }
    ir.readN(specs);
    ir.readN(id);
    ir.readN(challenge);
    for (int i = 0; i + 2 < specs.length; i += 3) {
      if (specs[i] == 0) {
        addSuite(((specs[i + 1] & 0xFF) << 8) | (specs[i + 2] & 0xFF));
      }
    }
    sessionID = new SessionID(id);
    // the challenge, right-aligned and zero-padded, is the client random
    random = new byte[32];
    int n = Math.min(32, challenge.length);
    System.arraycopy(challenge, challenge.length - n, random, 32 - n, n);
    setCompressionMethods(new byte[1]);
  }

  /** A length that goes past the SSL 2.0 hello record: fatal decode_error. */
  private static void decodeError(SSLTransport transport) throws IOException {
    transport.getOutputRecord().sendAlert(2, 50);
    throw new SSLException("SSL 2.0 client hello longer than its record", 2, 50, false);
  }

  /** 4 bytes of time (seconds) and 28 random bytes. */
  static byte[] createRandom(Random rnd) {
    byte[] r = new byte[32];
    rnd.nextBytes(r);
    long t = System.currentTimeMillis() / 1000;
    for (int i = 0; i < 4; i++) {
      r[i] = (byte) (t >> (24 - 8 * i));
    }
    return r;
  }

  private void addSuite(int id) {
    CipherSuite cs = CipherSuite.getByID(id);
    if (cs != null) {
      cipherSuites.add(cs);
    }
  }

  private void setCompressionMethods(byte[] ids) {
    CompressionMethod[] enabled = context.getEnabledCompressionMethods();
    compressionMethods = new CompressionMethod[ids.length];
    for (int i = 0; i < ids.length; i++) {
      compressionMethods[i] = new NullCompression("unknown", ids[i] & 0xFF);
      for (int j = 0; j < enabled.length; j++) {
        if (enabled[j].getID() == (ids[i] & 0xFF)) {
          compressionMethods[i] = enabled[j];
        }
      }
    }
  }

  void readFrom(InputRecord in) throws IOException {
    InputRecord body = new InputRecord(in.readUInt24Array());
    version = body.readUInt16();
    random = new byte[32];
    body.readN(random);
    sessionID = new SessionID(body.readUInt8Array());
    byte[] suites = body.readUInt16Array();
    for (int i = 0; i + 1 < suites.length; i += 2) {
      addSuite(((suites[i] & 0xFF) << 8) | (suites[i + 1] & 0xFF));
    }
    setCompressionMethods(body.readUInt8Array());
    if (body.available() > 0) {
      extensions = ExtensionList.read(body);
    }
  }

  void writeTo(OutputRecord out) throws IOException {
    ExtensionOutputRecord body = new ExtensionOutputRecord();
    body.writeUInt16(version);
    body.write(random);
    body.writeUInt8Array(sessionID.getID());
    body.writeUInt16(2 * cipherSuites.size());
    for (Enumeration e = cipherSuites.elements(); e.hasMoreElements();) {
      body.writeUInt16(((CipherSuite) e.nextElement()).getID());
    }
    body.writeUInt8(compressionMethods.length);
    for (int i = 0; i < compressionMethods.length; i++) {
      body.writeUInt8(compressionMethods[i].getID());
    }
    out.writeUInt8(HANDSHAKE_CLIENT_HELLO);
    out.writeUInt24Array(body.toByteArray());
  }

  int getVersion() {
    return version;
  }

  CipherSuiteList getCipherSuites() {
    return cipherSuites;
  }

  CompressionMethod[] getCompressionMethods() {
    return compressionMethods;
  }

  SessionID getSessionID() {
    return sessionID;
  }

  ExtensionList getExtensions() {
    return extensions;
  }

  byte[] getHelloRandom() {
    return random;
  }
}
