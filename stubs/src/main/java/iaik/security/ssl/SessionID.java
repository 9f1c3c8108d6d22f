// Stand-in for the TLS library's SessionID (outside code that can't be had): the id of a TLS
// session (0 to 32 bytes).
package iaik.security.ssl;

public class SessionID {

  private byte[] id;

  SessionID(byte[] id) {
    this.id = (id == null) ? new byte[0] : id;
  }

  public byte[] getID() {
    return (byte[]) id.clone();
  }

  boolean isEmpty() {
    return id.length == 0;
  }

  /** The first bytes in hex, enough to tell sessions apart in debug output. */
  String toShortString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < Math.min(8, id.length); i++) {
      sb.append(Integer.toHexString((id[i] & 0xFF) | 0x100).substring(1));
    }
    return (id.length > 8) ? sb + "..." : sb.toString();
  }

  public boolean equals(Object obj) {
    return (obj instanceof SessionID) && Utils.equalsBlock(id, ((SessionID) obj).id);
  }

  public int hashCode() {
    int h = 0;
    for (int i = 0; i < id.length; i++) {
      h = 31 * h + id[i];
    }
    return h;
  }

  public String toString() {
    return toShortString();
  }
}
