// Stand-in for the session context of the IAIK JSSE layer (outside code that can't be had): the
// session cache of the TLS engine contexts of one JSSE SSLContext (client or server side), so a
// connection resumes only sessions of its own SSLContext, and those sessions as JSSE SSLSessions
// (SSLSessionWrapper), known by their ids; timeout and cache size as JSSE describes them.
package iaik.security.jsse.net;

import iaik.security.ssl.SSLTransport;
import iaik.security.ssl.Session;
import iaik.security.ssl.SessionID;
import iaik.security.ssl.SessionManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

public class JSSESessionManager extends SessionManager implements SSLSessionContext {

  /** IDs to SSLSessionWrapper. */
  private Hashtable sessions_ = new Hashtable();
  /** Seconds, 0: no limit. */
  private int timeout_ = 86400;
  /** 0: no limit. */
  private int cacheSize_ = 0;

  /**
   * The wrapper of the session a handshake on this transport gave, made at its first handshake;
   * a session without id (or none) gets a wrapper of its own that is not kept.
   */
  synchronized SSLSessionWrapper getSessionWrapper(Session session, SSLTransport transport) {
    byte[] id = (session == null) ? new byte[0] : ((SessionID) session.getID()).getID();
    if (id.length == 0) {
      return new SSLSessionWrapper(session, this, transport);
    }
    IDs key = new IDs(id);
    SSLSessionWrapper wrapper = (SSLSessionWrapper) sessions_.get(key);
    if (wrapper == null) {
      wrapper = new SSLSessionWrapper(session, this, transport);
      sessions_.put(key, wrapper);
      removeOldest();
    } else {
      if (wrapper.getSession() != session) {
        wrapper.setSession(session);
      }
      wrapper.setLastAccessTime(System.currentTimeMillis());
    }
    return wrapper;
  }

  /** Whether a handshake has given this session before. */
  synchronized boolean contains(Session session) {
    return (session != null) && (sessions_.get(new IDs(((SessionID) session.getID()).getID())) != null);
  }

  /** Drops invalid and timed out sessions. */
  private void expire() {
    long now = System.currentTimeMillis();
    for (Enumeration e = sessions_.keys(); e.hasMoreElements();) {
      Object key = e.nextElement();
      SSLSessionWrapper wrapper = (SSLSessionWrapper) sessions_.get(key);
      if (!wrapper.isValid()
          || ((timeout_ > 0) && (now - wrapper.getCreationTime() > timeout_ * 1000L))) {
        wrapper.invalidate();
        sessions_.remove(key);
      }
    }
  }

  /** Drops the least recently used sessions above the cache size. */
  private void removeOldest() {
    expire();
    while ((cacheSize_ > 0) && (sessions_.size() > cacheSize_)) {
      Object oldest = null;
      long time = Long.MAX_VALUE;
      for (Enumeration e = sessions_.keys(); e.hasMoreElements();) {
        Object key = e.nextElement();
        long t = ((SSLSessionWrapper) sessions_.get(key)).getLastAccessedTime();
        if (t < time) {
          time = t;
          oldest = key;
        }
      }
      ((SSLSessionWrapper) sessions_.remove(oldest)).invalidate();
    }
  }

  public synchronized SSLSession getSession(byte[] sessionId) {
    expire();
    return (SSLSession) sessions_.get(new IDs(sessionId));
  }

  public synchronized Enumeration getIds() {
    expire();
    Vector ids = new Vector();
    for (Enumeration e = sessions_.keys(); e.hasMoreElements();) {
      ids.addElement(((IDs) e.nextElement()).getID());
    }
    return ids.elements();
  }

  public synchronized void setSessionTimeout(int seconds) {
    if (seconds < 0) {
      throw new IllegalArgumentException("Negative timeout: " + seconds);
    }
    timeout_ = seconds;
    expire();
  }

  public int getSessionTimeout() {
    return timeout_;
  }

  public synchronized void setSessionCacheSize(int size) {
    if (size < 0) {
      throw new IllegalArgumentException("Negative cache size: " + size);
    }
    cacheSize_ = size;
    removeOldest();
  }

  public int getSessionCacheSize() {
    return cacheSize_;
  }
}
