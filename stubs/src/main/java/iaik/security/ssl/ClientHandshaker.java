// Stand-in for the TLS library's client handshake (outside code that can't be had): the client
// side of the SSL 3.0/TLS 1.0/1.1 handshake, full or resuming a cached session, with each key
// exchange the server side handles and client authentication with certificate types 1-4. A
// highest version below SSL 3.0 ends at once with a fatal alert.
package iaik.security.ssl;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.interfaces.DHPrivateKey;

/**
 * handshake() builds the ClientHello, offering a cached session only if its version is in the
 * allowed range and its cipher suite is still enabled, then hands over to receiveServerHello,
 * which rejects a version, cipher suite or compression method the context did not offer and
 * decides whether the session is resumed. A resumed session or a NULL key exchange goes straight
 * to the Finished exchange, server first; a full handshake reads messages up to ServerHelloDone,
 * sends the client's messages, then its Finished before the server's. receiveServerMessages stores
 * the server chain, key exchange and certificate request in fields, and sendClientMessages reads
 * them afterwards to pick the server key, the client credentials and the key exchange class. Each
 * received message is added to the MD5 and SHA handshake hashes once it is parsed. fail and
 * unexpected both send a fatal alert before throwing SSLException, so every rejected step ends the
 * connection.
 */
class ClientHandshaker extends Handshaker {

  private X509Certificate[] serverChain;
  private ServerKeyExchange serverKeyExchange;
  private CertificateRequest certificateRequest;

  ClientHandshaker(SSLTransport transport) {
    super(transport);
  }

  void handshake() throws IOException {
    int[] allowed = context.getAllowedProtocolVersions();
    maxClientVersion = allowed[1];
    Session resume = null;
    SessionManager sm = context.getSessionManager();
    if (sm != null) {
      resume = sm.getSession(transport, null);
    }
    if ((resume != null) && ((resume.version < allowed[0]) || (resume.version > allowed[1])
        || !context.getEnabledCipherSuiteList().contains(resume.cipher_suite))) {
      resume = null;
    }
    ClientHello ch = new ClientHello(maxClientVersion, context.getRandomGenerator(),
      (resume == null) ? new SessionID(null) : resume.session_id,
      context.getEnabledCipherSuiteList(), context.getEnabledCompressionMethods());
    client_hello_random = ch.getHelloRandom();
    if (transport.state == 2) {
      outputRecord.setVersion(allowed[0]); // records of a new connection
    }
    if (maxClientVersion < 768) { // this engine has no SSL 2.0
      fail(70, "SSL 2.0 is not supported");
    }
    transport.debug("Sending client_hello handshake message, " + Utils.versionToString(maxClientVersion)
      + ((resume == null) ? "" : ", resuming session " + resume.session_id.toShortString()));
    addHandshakeMessage(ch);
    sendMessage(22);

    receiveServerHello(allowed, resume);
    if (resumeSession || key_exchange_algorithm.equals("NULL")) {
      receiveFinished();
      sendFinished();
    } else {
      receiveServerMessages();
      sendClientMessages();
      sendFinished();
      receiveFinished();
    }
  }

  /** This client starts no renegotiation, and does not answer a server's hello request. */
  void renegotiate(boolean client) throws IOException {
  }

  /** The type of the next handshake message, -1 for change_cipher_spec. */
  private int nextMessage() throws IOException {
    while (inputRecord.available() == 0) {
      int type = receiveSSLMessage();
      if (type == 20) {
        return -1;
      } else if (type != 22) {
        unexpected(SSLMessage.getMessageName(type));
      }
    }
    return inputRecord.readUInt8();
  }

  private void unexpected(String what) throws IOException {
    outputRecord.sendAlert(2, 10);
    throw new SSLException("Unexpected message: " + what, 2, 10, false);
  }

  private void fail(int alert, String msg) throws IOException {
    outputRecord.sendAlert(2, alert);
    throw new SSLException(msg, 2, alert, false);
  }

  private void receiveServerHello(int[] allowed, Session resume) throws IOException {
    int type = nextMessage();
    if (type != HandshakeMessage.HANDSHAKE_SERVER_HELLO) {
      unexpected("handshake message " + type + " instead of server_hello");
    }
    ServerHello sh = new ServerHello(inputRecord);
    int version = sh.getVersion();
    setVersion(version); // also for the alert
    if ((version < allowed[0]) || (version > allowed[1])) {
      fail(70, "Server selected " + Utils.versionToString(version) + ", not enabled");
    }
    inputRecord.setVersion(version);
    server_hello_random = sh.getHelloRandom();
    cipher_suite = CipherSuite.getByID(sh.getCipherSuiteID());
    if ((cipher_suite == null) || !context.getEnabledCipherSuiteList().contains(cipher_suite)) {
      fail(47, "Server selected a cipher suite not offered: " + Utils.toString(sh.getCipherSuiteID()));
    }
    CompressionMethod[] cms = context.getEnabledCompressionMethods();
    for (int i = 0; i < cms.length; i++) {
      if (cms[i].getID() == sh.getCompressionMethodID()) {
        compression_method = cms[i];
      }
    }
    if (compression_method == null) {
      fail(47, "Server selected a compression method not offered");
    }
    key_exchange_algorithm = cipher_suite.getKeyExchangeAlgorithm();
    transport.debug("Server selected " + Utils.versionToString(version) + ", " + cipher_suite);
    if ((resume != null) && resume.session_id.equals(sh.getSessionID())) {
      if (!cipher_suite.equals(resume.cipher_suite) || (version != resume.version)) {
        fail(47, "Server resumed session with other parameters");
      }
      transport.debug("Resuming session " + resume.session_id.toShortString());
      session = resume;
      resumeSession = true;
      master_secret = session.master_secret;
      transport.peer_certificate = session.peer_certificate;
      generateKeys();
    } else {
      session = new Session(sh.getSessionID(), version);
      session.cipher_suite = cipher_suite;
      session.compression_method = compression_method;
    }
    inputRecord.updateHashes(md5Hash, shaHash);
  }

  /** Certificate, ServerKeyExchange and CertificateRequest up to ServerHelloDone. */
  private void receiveServerMessages() throws IOException {
    String kx = key_exchange_algorithm;
    handshakeState = 2;
    while (true) {
      int type = nextMessage();
      if (type == HandshakeMessage.HANDSHAKE_CERTIFICATE) {
        serverChain = new SSLCertificate(inputRecord).getCertificateChain();
        transport.debug("Received server certificate: " + ((serverChain.length == 0) ? "none"
          : serverChain[0].getSubjectDN().toString()));
        try {
          checkIsTrusted(serverChain, -1, null, null);
        } catch (SSLCertificateException ex) {
          fail(42, ex.getMessage());
        }
        session.peer_certificate = serverChain;
        transport.peer_certificate = serverChain;
      } else if (type == HandshakeMessage.HANDSHAKE_SERVER_KEY_EXCHANGE) {
        if (kx.endsWith("PSK")) {
          serverKeyExchange = new ServerPSKKeyExchange(inputRecord, kx.equals("DHE_PSK"));
        } else if (kx.startsWith("RSA")) {
          serverKeyExchange = new ServerRSAKeyExchange(inputRecord, client_hello_random,
            server_hello_random);
        } else {
          serverKeyExchange = new ServerDHEKeyExchange(inputRecord, client_hello_random,
            server_hello_random);
        }
        boolean signed = !kx.endsWith("PSK") && !kx.startsWith("DH_anon");
        if (signed && ((serverChain == null) || (serverChain.length == 0)
            || !serverKeyExchange.verifySignature(serverChain[0].getPublicKey()))) {
          fail(51, "Bad signature of server_key_exchange");
        }
      } else if (type == HandshakeMessage.HANDSHAKE_CERTIFICATE_REQUEST) {
        certificateRequest = new CertificateRequest(inputRecord);
        transport.debug("Received certificate_request");
      } else if (type == HandshakeMessage.HANDSHAKE_SERVER_HELLO_DONE) {
        new ServerHelloDone().readFrom(inputRecord);
        inputRecord.updateHashes(md5Hash, shaHash);
        return;
      } else {
        unexpected("handshake message " + type);
      }
      inputRecord.updateHashes(md5Hash, shaHash);
    }
  }

  /** Certificate (if requested), ClientKeyExchange and CertificateVerify. */
  private void sendClientMessages() throws IOException {
    String kx = key_exchange_algorithm;
    PublicKey serverKey = (serverKeyExchange != null) ? serverKeyExchange.getPublicKey()
      : ((serverChain != null) && (serverChain.length > 0)) ? serverChain[0].getPublicKey() : null;
    KeyAndCert credentials = null;
    int certType = 0;
    if (certificateRequest != null) {
      KeyAndCert[] kc = ((SSLClientContext) context).getClientCredentials(
        certificateRequest.getAuthorities(), certificateRequest.getTypes(), serverKey);
      X509Certificate[] chain = new X509Certificate[0];
      if ((kc != null) && (kc.length > 0)) {
        credentials = kc[0];
        chain = credentials.getCertificateChain();
        certType = Utils.getCertificateType(chain[0]);
      }
      transport.debug("Sending certificate: " + ((chain.length == 0) ? "none"
        : Utils.certTypeToString(certType) + " " + chain[0].getSubjectDN()));
      addHandshakeMessage(new SSLCertificate(chain));
    }
    byte[] hint = (serverKeyExchange instanceof ServerPSKKeyExchange)
      ? ((ServerPSKKeyExchange) serverKeyExchange).getIdentityHint() : null;
    if ((serverKey == null) && !kx.equals("PSK")) {
      fail(10, "Server sent no key for the key exchange");
    }
    ClientKeyExchange cke;
    byte[] preMasterSecret;
    if (kx.equals("PSK")) {
      ClientPSKKeyExchange psk = new ClientPSKKeyExchange(cipher_suite, context, transport, hint);
      preMasterSecret = psk.generate();
      cke = psk;
    } else if (kx.equals("DHE_PSK")) {
      ClientDHEPSKKeyExchange dhe = new ClientDHEPSKKeyExchange(cipher_suite, context, transport, hint);
      preMasterSecret = dhe.generate(serverKey);
      cke = dhe;
    } else if (kx.equals("RSA_PSK")) {
      ClientRSAPSKKeyExchange rsa = new ClientRSAPSKKeyExchange(cipher_suite, activeVersion,
        maxClientVersion, context, transport, hint);
      preMasterSecret = rsa.generate(serverChain[0].getPublicKey());
      cke = rsa;
    } else if (kx.startsWith("RSA")) {
      ClientRSAKeyExchange rsa = new ClientRSAKeyExchange(activeVersion, maxClientVersion,
        (SSLClientContext) context);
      preMasterSecret = rsa.generate(serverKey);
      cke = rsa;
    } else {
      ClientDHKeyExchange dh = new ClientDHKeyExchange(context.getRandomGenerator());
      if ((certType == 3) || (certType == 4)) {
        // the public value is the one in the client's DH certificate
        dh.setClientPrivateValue(((DHPrivateKey) credentials.getPrivateKey()).getX());
      }
      preMasterSecret = dh.generate(serverKey);
      cke = dh;
    }
    transport.debug("Sending client_key_exchange handshake message...");
    addHandshakeMessage(cke);
    generateMasterSecret(preMasterSecret);
    generateKeys();
    if ((certType == 1) || (certType == 2)) {
      transport.debug("Sending certificate_verify handshake message...");
      outputRecord.updateHashes(md5Hash, shaHash);
      addHandshakeMessage(new CertificateVerify(credentials.getPrivateKey(), this));
    }
    sendMessage(22);
  }

  private void sendFinished() throws IOException {
    transport.debug("Sending change_cipher_spec and finished messages...");
    outputRecord.writeUInt8(1);
    sendMessage(20);
    outputRecord.changeCipherSpec(write_cipher, write_MAC, cipher_suite.getCipherType(),
      compression_method);
    addHandshakeMessage(new Finished(getHandshakeHash((byte) 2)));
    sendMessage(22);
  }

  private void receiveFinished() throws IOException {
    if (nextMessage() != -1) {
      unexpected("handshake message instead of change_cipher_spec");
    }
    if (nextMessage() != HandshakeMessage.HANDSHAKE_FINISHED) {
      unexpected("handshake message instead of finished");
    }
    Finished f = new Finished(inputRecord);
    if (!f.verifyHash(getHandshakeHash((byte) 1))) {
      fail(51, "Bad hash in Finished message.");
    }
    inputRecord.updateHashes(md5Hash, shaHash);
    transport.debug("Received valid finished message.");
  }
}
