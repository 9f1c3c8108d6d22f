// Stand-in for the TLS library's Handshaker (outside code that can't be had): what the client and
// server handshakes share: the handshake hashes, SSL 3.0 and TLS 1.0/1.1 key derivation
// (RFC 6101 6.1/6.2.2, RFC 2246 5/6.3, RFC 4346), record ciphers and MACs, Finished and
// CertificateVerify hashes, signatures, reading records, and the trust check.
package iaik.security.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

abstract class Handshaker {

  SSLTransport transport;
  SSLContext context;
  Session session;
  InputRecord inputRecord;
  OutputRecord outputRecord;
  /** 1 hello, 2 key exchange, 3 ticket pending, 4 ready for change_cipher_spec, 5 after it. */
  int handshakeState;
  /** 1 none, 2 requested, 3 certificate received, 4 done, 5 failed. */
  int clientAuthenticationState = 1;
  boolean resumeSession;
  CipherSuite cipher_suite;
  String key_exchange_algorithm;
  CompressionMethod compression_method;
  byte[] client_hello_random;
  byte[] server_hello_random;
  byte[] master_secret;
  Cipher read_cipher;
  Cipher write_cipher;
  MAC read_MAC;
  MAC write_MAC;
  boolean sendServerKeyExchange;
  int maxClientVersion;
  int activeVersion;
  /** The extensions this side offers; none are configured in this engine. */
  ExtensionList local_extensions;
  MessageDigest md5Hash;
  MessageDigest shaHash;
  /** A trust decider taking the place of the chain verifier; none is configured. */
  Object trust_decider;

  Handshaker(SSLTransport transport) {
    this.transport = transport;
    context = transport.getContext();
    inputRecord = transport.getInputRecord();
    outputRecord = transport.getOutputRecord();
    try {
      md5Hash = SecurityProvider.getSecurityProvider().getMessageDigest("MD5");
      shaHash = SecurityProvider.getSecurityProvider().getMessageDigest("SHA-1");
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException("No MD5 or SHA-1: " + ex);
    }
    inputRecord.setHashEngines(md5Hash, shaHash);
    outputRecord.setHashEngines(md5Hash, shaHash);
  }

  abstract void handshake() throws IOException;

  abstract void renegotiate(boolean client) throws IOException;

  /** Runs a (new) handshake; a full one leaves its session in the session manager. */
  void doHandshake() throws IOException {
    md5Hash.reset();
    shaHash.reset();
    handshakeState = 1;
    transport.state = (transport.state == 3) ? 4 : 2;
    handshake();
    SessionManager sm = context.getSessionManager();
    if (!resumeSession && (sm != null)) {
      sm.cacheSession(transport, session);
    }
    transport.state = 3;
  }

  void setVersion(int version) {
    activeVersion = version;
    outputRecord.setVersion(version);
  }

  /** Sends the buffered messages; handshake messages go into the hashes first. */
  void sendMessage(int contentType) throws IOException {
    if (contentType == 22) {
      outputRecord.updateHashes(md5Hash, shaHash);
    }
    outputRecord.sendMessage(contentType);
  }

  void addHandshakeMessage(HandshakeMessage msg) throws IOException {
    msg.writeTo(outputRecord);
  }

  /**
   * Reads the next record (handshake 22, change_cipher_spec 20 or an SSL 2.0 hello 257). Warning
   * alerts are skipped; a change_cipher_spec switches the read side to the new keys
   * (handshakeState 5).
   */
  int receiveSSLMessage() throws IOException {
    while (true) {
      int type = inputRecord.readSSLMessage();
      if (type == 21) {
        if (transport.receiveAlert()) {
          throw new SSLException("Connection closed by peer during handshake");
        }
        continue;
      }
      if (type == 20) {
        if ((inputRecord.read() != 1) || (cipher_suite == null)) {
          outputRecord.sendAlert(2, 10);
          throw new SSLException("Unexpected change_cipher_spec message", 2, 10, false);
        }
        inputRecord.changeCipherSpec(read_cipher, read_MAC, cipher_suite.getCipherType(),
          compression_method);
        handshakeState = 5;
      }
      return type;
    }
  }

  /** Throws SSLCertificateException if the context's chain verifier does not trust the chain. */
  void checkIsTrusted(X509Certificate[] chain, int certType, Object x, Object y)
    throws IOException {
    ChainVerifier verifier = context.getChainVerifier();
    if ((verifier != null) && !verifier.verifyChain(chain, transport)) {
      throw new SSLCertificateException((chain == null) ? "Peer sent no certificate"
        : "Certificate chain not trusted: " + chain[0].getSubjectDN());
    }
  }

  void generateMasterSecret(byte[] preMasterSecret) throws IOException {
    byte[] randoms = concat(client_hello_random, server_hello_random);
    master_secret = (activeVersion == 0x0300) ? ssl3Expand(preMasterSecret, randoms, 48)
      : prf(preMasterSecret, "master secret", randoms, 48);
    session.master_secret = master_secret;
  }

  /** Derives the keys from master_secret and makes the record ciphers and MACs of both sides. */
  void generateKeys() throws IOException {
    String mac = cipher_suite.getMacAlgorithm();
    int macLen = mac.equals("MD5") ? 16 : mac.equals("SHA") ? 20 : 0;
    int keyLen = cipher_suite.getKeyLength();
    int ivLen = cipher_suite.getBlockSize();
    byte[] cr = client_hello_random;
    byte[] sr = server_hello_random;
    byte[] block = (activeVersion == 0x0300)
      ? ssl3Expand(master_secret, concat(sr, cr), 2 * (macLen + keyLen + ivLen))
      : prf(master_secret, "key expansion", concat(sr, cr), 2 * (macLen + keyLen + ivLen));
    byte[][] k = new byte[6][];
    int[] lengths = { macLen, macLen, keyLen, keyLen, ivLen, ivLen };
    for (int i = 0, off = 0; i < 6; off += lengths[i++]) {
      k[i] = Arrays.copyOfRange(block, off, off + lengths[i]);
    }
    if (cipher_suite.isExportable()) {
      int ek = cipher_suite.getExpandedKeyLength();
      if (activeVersion == 0x0300) {
        k[2] = Arrays.copyOf(digest("MD5", new byte[][] { k[2], cr, sr }), ek);
        k[3] = Arrays.copyOf(digest("MD5", new byte[][] { k[3], sr, cr }), ek);
        k[4] = Arrays.copyOf(digest("MD5", new byte[][] { cr, sr }), ivLen);
        k[5] = Arrays.copyOf(digest("MD5", new byte[][] { sr, cr }), ivLen);
      } else {
        k[2] = prf(k[2], "client write key", concat(cr, sr), ek);
        k[3] = prf(k[3], "server write key", concat(cr, sr), ek);
        byte[] iv = prf(new byte[0], "IV block", concat(cr, sr), 2 * ivLen);
        k[4] = Arrays.copyOf(iv, ivLen);
        k[5] = Arrays.copyOfRange(iv, ivLen, 2 * ivLen);
      }
    }
    int w = transport.client ? 0 : 1;
    write_MAC = createMAC(k[w]);
    read_MAC = createMAC(k[1 - w]);
    write_cipher = createCipher(Cipher.ENCRYPT_MODE, k[2 + w], k[4 + w]);
    read_cipher = createCipher(Cipher.DECRYPT_MODE, k[3 - w], k[5 - w]);
  }

  private MAC createMAC(byte[] secret) throws IOException {
    String alg = cipher_suite.getMacAlgorithm();
    if (secret.length == 0) {
      return null;
    }
    try {
      SecurityProvider sp = SecurityProvider.getSecurityProvider();
      if (activeVersion > 0x0300) {
        return new MAC(sp.getMac(alg.equals("MD5") ? "HmacMD5" : "HmacSHA1", secret));
      }
      int padLen = alg.equals("MD5") ? 48 : 40;
      MAC mac = new MAC(sp.getMessageDigest(alg.equals("MD5") ? "MD5" : "SHA-1"),
        pad(0x36, padLen), pad(0x5c, padLen));
      mac.init(secret);
      return mac;
    } catch (GeneralSecurityException ex) {
      throw new SSLException("Cannot create MAC: " + ex, 2, 80, false);
    }
  }

  /** A stream cipher, or a block cipher in CBC mode without padding (the records pad). */
  private Cipher createCipher(int mode, byte[] key, byte[] iv) throws IOException {
    String alg = cipher_suite.getCipherAlgorithm();
    if (alg == null) {
      return null;
    }
    try {
      Key k = new SecretKeySpec(key, alg);
      return (iv.length == 0)
        ? SecurityProvider.getSecurityProvider().getCipher(alg, mode, k, null, null)
        : SecurityProvider.getSecurityProvider().getCipher(alg + "/CBC/NoPadding", mode, k,
          new IvParameterSpec(iv), null);
    } catch (GeneralSecurityException ex) {
      throw new SSLException("Cannot create cipher " + alg + ": " + ex, 2, 80, false);
    }
  }

  /** The Finished data of the server (sender 1) or the client (2) over the messages so far. */
  byte[] getHandshakeHash(byte sender) throws IOException {
    MessageDigest md5 = cloneDigest(md5Hash);
    MessageDigest sha = cloneDigest(shaHash);
    if (activeVersion == 0x0300) {
      byte[] s = ((sender == 1) ? "SRVR" : "CLNT").getBytes("US-ASCII");
      return concat(ssl3Hash(md5, s, 48), ssl3Hash(sha, s, 40));
    }
    return prf(master_secret, (sender == 1) ? "server finished" : "client finished",
      concat(md5.digest(), sha.digest()), 12);
  }

  /** MD5 and SHA-1 of the messages so far, as a CertificateVerify signs them. */
  byte[] getCertificateVerifyHash() throws IOException {
    MessageDigest md5 = cloneDigest(md5Hash);
    MessageDigest sha = cloneDigest(shaHash);
    if (activeVersion == 0x0300) {
      return concat(ssl3Hash(md5, new byte[0], 48), ssl3Hash(sha, new byte[0], 40));
    }
    return concat(md5.digest(), sha.digest());
  }

  /** SSL 3.0: hash(master + pad2 + hash(messages + sender + master + pad1)). */
  private byte[] ssl3Hash(MessageDigest md, byte[] sender, int padLen) {
    byte[] master = (master_secret == null) ? new byte[0] : master_secret;
    md.update(sender);
    md.update(master);
    md.update(pad(0x36, padLen));
    byte[] inner = md.digest();
    md.update(master);
    md.update(pad(0x5c, padLen));
    md.update(inner);
    return md.digest();
  }

  /** MD5 and SHA-1 (36 bytes) of the parts, as the signatures of SSL 3.0/TLS 1.0/1.1 use. */
  static byte[] md5sha(byte[][] parts) throws IOException {
    return concat(digest("MD5", parts), digest("SHA-1", parts));
  }

  /** Signs MD5 and SHA-1 with an RSA key, SHA-1 alone with a DSA key. */
  static byte[] sign(PrivateKey key, byte[] md5sha) throws IOException {
    try {
      boolean rsa = key.getAlgorithm().equals("RSA");
      Signature s = SecurityProvider.getSecurityProvider().getSignature(rsa ? "NONEwithRSA"
        : "NONEwithDSA");
      s.initSign(key);
      s.update(md5sha, rsa ? 0 : 16, rsa ? 36 : 20);
      return s.sign();
    } catch (GeneralSecurityException ex) {
      throw new SSLException("Cannot sign: " + ex, 2, 80, false);
    }
  }

  static boolean verify(PublicKey key, byte[] md5sha, byte[] signature) {
    try {
      boolean rsa = key.getAlgorithm().equals("RSA");
      Signature s = SecurityProvider.getSecurityProvider().getSignature(rsa ? "NONEwithRSA"
        : "NONEwithDSA");
      s.initVerify(key);
      s.update(md5sha, rsa ? 0 : 16, rsa ? 36 : 20);
      return s.verify(signature);
    } catch (GeneralSecurityException ex) {
      return false;
    }
  }

  /** TLS PRF: P_MD5 over the first half of the secret XOR P_SHA1 over the second. */
  static byte[] prf(byte[] secret, String label, byte[] seed, int len) throws IOException {
    secret = (secret == null) ? new byte[0] : secret;
    int half = (secret.length + 1) / 2;
    byte[] s = concat(label.getBytes("US-ASCII"), seed);
    byte[] out = pHash("HmacMD5", Arrays.copyOf(secret, half), s, len);
    byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length),
      s, len);
    for (int i = 0; i < len; i++) {
      out[i] ^= sha[i];
    }
    return out;
  }

  private static byte[] pHash(String alg, byte[] secret, byte[] seed, int len) throws IOException {
    try {
      // HMAC pads its key with zeros, so an empty secret is the same as one zero byte
      Mac mac = SecurityProvider.getSecurityProvider().getMac(alg,
        (secret.length == 0) ? new byte[1] : secret);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] a = seed;
      while (out.size() < len) {
        a = mac.doFinal(a);
        mac.update(a);
        out.write(mac.doFinal(seed));
      }
      return Arrays.copyOf(out.toByteArray(), len);
    } catch (GeneralSecurityException ex) {
      throw new SSLException("PRF failed: " + ex, 2, 80, false);
    }
  }

  /** SSL 3.0: MD5(secret + SHA("A" + secret + seed)) + MD5(secret + SHA("BB" + ...)) + ... */
  private static byte[] ssl3Expand(byte[] secret, byte[] seed, int len) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 1; out.size() < len; i++) {
      byte[] label = new byte[i];
      Arrays.fill(label, (byte) ('A' + i - 1));
      out.write(digest("MD5", new byte[][] { secret, digest("SHA-1",
        new byte[][] { label, secret, seed }) }));
    }
    return Arrays.copyOf(out.toByteArray(), len);
  }

  static byte[] digest(String alg, byte[][] parts) throws IOException {
    try {
      MessageDigest md = SecurityProvider.getSecurityProvider().getMessageDigest(alg);
      for (int i = 0; i < parts.length; i++) {
        md.update(parts[i]);
      }
      return md.digest();
    } catch (GeneralSecurityException ex) {
      throw new SSLException("No " + alg + ": " + ex, 2, 80, false);
    }
  }

  private static MessageDigest cloneDigest(MessageDigest md) throws IOException {
    try {
      return (MessageDigest) md.clone();
    } catch (CloneNotSupportedException ex) {
      throw new SSLException("Cannot copy handshake hash: " + ex, 2, 80, false);
    }
  }

  static byte[] concat(byte[] a, byte[] b) {
    byte[] c = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }

  private static byte[] pad(int value, int len) {
    byte[] p = new byte[len];
    Arrays.fill(p, (byte) value);
    return p;
  }
}
