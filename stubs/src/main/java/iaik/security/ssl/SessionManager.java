// Stand-in for the TLS library's SessionManager (outside code that can't be had): the cache of
// resumable sessions, by session id on a server and by peer (host:port) on a client.
package iaik.security.ssl;

import java.util.Hashtable;

public class SessionManager {

  private static SessionManager defaultManager = new SessionManager();

  private Hashtable sessions = new Hashtable();
  /** How long a session may be resumed: 24 hours. */
  private long resumePeriod = 24L * 3600 * 1000;

  /** The manager new contexts use; null: they cache no sessions. */
  public static synchronized void setDefault(SessionManager manager) {
    defaultManager = manager;
  }

  static synchronized SessionManager getDefault() {
    return defaultManager;
  }

  /**
   * The cached session the server knows by this id, or for a client (id null) the one of the
   * peer of the transport; null if none is current.
   */
  synchronized Session getSession(SSLTransport transport, SessionID id) {
    Object key = (id != null) ? (Object) id : transport.getRemotePeerId();
    Session s = (key == null) ? null : (Session) sessions.get(key);
    if ((s != null) && !(s.isValid() && s.isCurrent(resumePeriod, System.currentTimeMillis()))) {
      sessions.remove(key);
      s = null;
    }
    return s;
  }

  synchronized void cacheSession(SSLTransport transport, Session session) {
    Object key = transport.client ? transport.getRemotePeerId() : (Object) session.getSessionID();
    if ((key != null) && !session.getSessionID().isEmpty()) {
      sessions.put(key, session);
    }
  }
}
