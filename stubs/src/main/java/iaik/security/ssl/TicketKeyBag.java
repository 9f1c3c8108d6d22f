// Stand-in for the TLS library's TicketKeyBag (outside code that can't be had): the keys a server
// protects its session tickets with, in the layout RFC 5077 section 4 recommends: key name (16),
// IV (16), AES-CBC encrypted session state, HMAC-SHA1 over the three.
package iaik.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class TicketKeyBag {

  byte[] keyName = new byte[16];
  private byte[] aesKey = new byte[16];
  private byte[] macKey = new byte[20];

  /** New random keys. */
  TicketKeyBag(SecureRandom random) {
    random.nextBytes(keyName);
    random.nextBytes(aesKey);
    random.nextBytes(macKey);
  }

  /** Encrypts version, cipher suite, compression, master secret and creation time. */
  static byte[] encrypt(Session session, TicketKeyBag keys) throws Exception {
    ByteArrayOutputStream state = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(state);
    out.writeShort(session.version);
    out.writeShort(session.cipher_suite.getID());
    out.writeByte(session.compression_method.getID());
    out.write(session.master_secret);
    out.writeLong(session.creation_time);
    byte[] iv = new byte[16];
    new SecureRandom().nextBytes(iv);
    SecurityProvider sp = SecurityProvider.getSecurityProvider();
    byte[] enc = sp.getCipher("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE,
      new SecretKeySpec(keys.aesKey, "AES"), new IvParameterSpec(iv), null).doFinal(state.toByteArray());
    ByteArrayOutputStream ticket = new ByteArrayOutputStream();
    ticket.write(keys.keyName);
    ticket.write(iv);
    ticket.write(enc);
    ticket.write(sp.getMac("HmacSHA1", keys.macKey).doFinal(ticket.toByteArray()));
    return ticket.toByteArray();
  }

  /** The session in the ticket; IOException if it is not one of this server's tickets. */
  static Session decrypt(byte[] ticket, SSLServerContext context, SessionID sessionID)
    throws IOException {
    try {
      byte[] name = new byte[16];
      System.arraycopy(ticket, 0, name, 0, 16);
      TicketKeyBag keys = context.getTicketKeys(name);
      SecurityProvider sp = SecurityProvider.getSecurityProvider();
      Mac mac = sp.getMac("HmacSHA1", keys.macKey);
      mac.update(ticket, 0, ticket.length - 20);
      if (!Utils.equalsBlock(mac.doFinal(), 0, ticket, ticket.length - 20, 20)) {
        throw new IOException("bad ticket MAC");
      }
      byte[] state = sp.getCipher("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE,
        new SecretKeySpec(keys.aesKey, "AES"), new IvParameterSpec(ticket, 16, 16), null)
        .doFinal(ticket, 32, ticket.length - 52);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
      TicketSession session = new TicketSession(sessionID, in.readShort());
      session.cipher_suite = CipherSuite.getByID(in.readShort());
      int cm = in.readByte();
      CompressionMethod[] methods = context.getEnabledCompressionMethods();
      for (int i = 0; i < methods.length; i++) {
        if (methods[i].getID() == cm) {
          session.compression_method = methods[i];
        }
      }
      session.master_secret = new byte[48];
      in.readFully(session.master_secret);
      session.creation_time = in.readLong();
      session.setTicket(ticket);
      return session;
    } catch (IOException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new IOException("Cannot decrypt session ticket: " + ex);
    }
  }
}
