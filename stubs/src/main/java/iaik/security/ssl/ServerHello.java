// Stand-in for the TLS library's ServerHello (outside code that can't be had): the server's
// choice of version, session, cipher suite and compression method.
package iaik.security.ssl;

import java.io.IOException;

class ServerHello extends HandshakeMessage {

  private int version;
  private byte[] random;
  private SessionID sessionID;
  private int cipherSuite;
  private int compressionMethod;
  private ExtensionList extensions;

  ServerHello(Session session, SSLContext context) {
    super(HANDSHAKE_SERVER_HELLO);
    version = session.version;
    random = ClientHello.createRandom(context.getRandomGenerator());
    sessionID = session.session_id;
    cipherSuite = session.cipher_suite.getID();
    compressionMethod = session.compression_method.getID();
  }

  ServerHello(InputRecord in) throws IOException {
    super(HANDSHAKE_SERVER_HELLO);
    readFrom(in);
  }

  void setExtensions(ExtensionList extensions) {
    this.extensions = extensions;
  }

  void readFrom(InputRecord in) throws IOException {
    InputRecord body = new InputRecord(in.readUInt24Array());
    version = body.readUInt16();
    random = new byte[32];
    body.readN(random);
    sessionID = new SessionID(body.readUInt8Array());
    cipherSuite = body.readUInt16();
    compressionMethod = body.readUInt8();
    if (body.available() > 0) {
      extensions = ExtensionList.read(body);
    }
  }

  void writeTo(OutputRecord out) throws IOException {
    ExtensionOutputRecord body = new ExtensionOutputRecord();
    body.writeUInt16(version);
    body.write(random);
    body.writeUInt8Array(sessionID.getID());
    body.writeUInt16(cipherSuite);
    body.writeUInt8(compressionMethod);
    if ((extensions != null) && extensions.hasExtensions()) {
      body.write(extensions.getEncoded());
    }
    out.writeUInt8(HANDSHAKE_SERVER_HELLO);
    out.writeUInt24Array(body.toByteArray());
  }

  int getVersion() {
    return version;
  }

  byte[] getHelloRandom() {
    return random;
  }

  SessionID getSessionID() {
    return sessionID;
  }

  int getCipherSuiteID() {
    return cipherSuite;
  }

  int getCompressionMethodID() {
    return compressionMethod;
  }
}
