package iaik.security.jsse.net;

import iaik.security.jsse.utils.Util;
import iaik.security.ssl.SSLTransport;
import iaik.security.ssl.Session;
import iaik.security.ssl.SessionID;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;

/**
 * A class for storing the session info. It wraps an
 * iaik.security.ssl.Session as a javax.net.ssl.SSLSession.
 *
 **/
public class SSLSessionWrapper implements SSLSession {

    /**
     * Initial maximum SSLV3 fragment size in bytes
     */
    private static final int MAX_DATA_V3 = 16384;

    
    /**
     * The SSLV3 fragment header length in bytes
     */
    private static final int SSL3_HEADER_LENGTH = 5;
    
    /**
     * Maximum SSLV3 record length in bytes
     */ 
    private static final int MAX_RECORD_V3 = 18713;

    /**
     * SSL session
     */
    private Session iaikSession_;

    /**
     * The remote peer's address.
     */
    private InetAddress remotePeer_;

    
    /**
     * The remote peer Id.
     */
    private String remotePeerId_;
    
    /**
     * The creating session manager of this session.
     */
    private JSSESessionManager jsseSessionManager_;

    /**
     * The binding info in a Hashtable
     */
    private Hashtable bindings_;

    
    /**
     * The session's last access time (in millis)
     */
    private long lastAccessedTime_;


    SSLSessionWrapper(Session iaikSession, 
                      JSSESessionManager jsseSSManager,
                      SSLTransport iaikSSLTransport)
    { 	
	iaikSession_ = iaikSession;
	jsseSessionManager_ = jsseSSManager;
	remotePeer_ = iaikSSLTransport.getRemoteInetAddress();
        // The peer id must be a String or null, otherwise the cast throws ClassCastException.
        remotePeerId_ = (String)iaikSSLTransport.getRemotePeerId();
	bindings_ = new Hashtable();
	// The access time starts at construction and changes only through setLastAccessTime.
	lastAccessedTime_ = System.currentTimeMillis();
    } 

    /**
     * Returns the cipher suite used in this SSL session.
     */
    public String getCipherSuite()
    {
	String result = null;
    	if (iaikSession_ != null) {
	    result = iaikSession_.getCipherSuite().getName();
    	}
    	return result;
    }


    /**
     * Returns the time when this session was created.
     */
    public long getCreationTime() {
	// -1 signals that no session is wrapped.
	long result = -1;
    	if (iaikSession_ != null) {
	    result = iaikSession_.getCreationTime();
    	}
	return result;
    }


    /**
     * Returns the unique ID of this session.
     */
    public byte[] getId()
    {
	// The ID is taken from the wrapped session's SessionID and is null without a session.
	byte[] result = null;
    	if (iaikSession_ != null) {
	    SessionID sessID =  (SessionID)iaikSession_.getID();
	    result = sessID.getID();
    	}
    	return result;
    }

    /**
     * Returns the last time when this session was accessed.
     */
    public long getLastAccessedTime() {
	return lastAccessedTime_;
    }
	

    /**
     * Returns the peer certificate chain of this SSL session.
     */
    public javax.security.cert.X509Certificate[] getPeerCertificateChain()
    {
	javax.security.cert.X509Certificate[] result = null;
	if (iaikSession_ != null) {
	    result = Util.convert(iaikSession_.getPeerCertificateChain());
    	}
	return result;
    }


    /**
     * Returns the peer host on which this session runs.
     */
    public String getPeerHost() {
	// This gives the textual IP address of the peer, not a resolved host name.
	return remotePeer_.getHostAddress();
    }

	
    /**
     * Returns the peer port of this session.
     */	
    public int getPeerPort() 
    {	
	// Reads the port as the text between the first and second colon of the peer id, so
	// "host:443:x" gives 443 and "host:443" also gives 443. It stays -1 when the id is null, has
	// no colon, or the part is not a decimal number.
	int remotePeerPort = -1; 
        if (remotePeerId_ != null) {
	    String rPeerId = remotePeerId_;
            int portIndex = rPeerId.indexOf(":");
	    if (portIndex != -1) {
	        rPeerId = rPeerId.substring(portIndex + 1);
	        if (rPeerId != null) {
	            portIndex = rPeerId.indexOf(":");
	            if (portIndex != -1) {
		        rPeerId = rPeerId.substring(0, portIndex);
		    }
		    if (rPeerId != null) { 
		        try {
                            // A non-numeric port part is swallowed so the method keeps returning
                            // -1 instead of throwing.
                            remotePeerPort = Integer.parseInt(rPeerId);
			}
			catch (NumberFormatException ex) {
			}
		    }
		}
            } 
        }  
	return remotePeerPort;	
    }
	
	
    /**
     * Returns the peerId of this session.
     */
    String getPeerId()
    {
        return remotePeerId_;
    }

	
    /**
     * Returns the session context, the session is created in. 
     *
     * @return The SSLSession context
     */
    public javax.net.ssl.SSLSessionContext getSessionContext()
    {
        // The creating session manager serves as the session context.
        return jsseSessionManager_;
    }


    /**
     * Returns the Object value which is bound with the given name to this SSL
     * session.
     *
     * @param name
     *            The name of the value.
     * @return The Object value.
     */
    public Object getValue(String name) {
        return bindings_.get(name);
    }


    /**
     * Returns the names of all value objects bound to this SSL session.
     */
    public String[] getValueNames() {
        // The array is sized before enumerating. Names come back in Hashtable's unspecified key
        // order.
        String[] names = new String[bindings_.size()];
        Enumeration e = bindings_.keys();
        if (e !=  null) {
	    int i = 0;
	    while (e.hasMoreElements()) {
                names[i] = (String) e.nextElement();
  	        i++;
  	    }
        }
        return names;
    }


    /**
     * Makes this session invalid.
     *
     */
    public void invalidate() {
	// Only the wrapped session is invalidated, so isValid reports its state afterwards.
	if (iaikSession_ != null) {
            iaikSession_.invalidate();
    	}
    }


    /**
     * Binds the passed value under the passed name to this session. If the
     * value object implements javax.net.ssl.SSLSessionBindingListener a
     * SSLSessionBindingEvent is fired .
     *
     * @param name
     *            The name of the value.
     * @param value
     *            The value object.
     */
    public void putValue(String name, Object value) {
        // Hashtable rejects a null name or value with a NullPointerException. An existing value
        // under the same name is replaced and receives valueUnbound; the new value receives valueBound.
        Object oldValue = bindings_.put(name, value);
        if (oldValue instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) oldValue).valueUnbound(
                    new SSLSessionBindingEvent(this, name));
        }
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueBound(
                    new SSLSessionBindingEvent(this, name));
        }
    }


    /**
     * Removes the value identified by the given name of this session. If the
     * value object implements javax.net.ssl.SSLSessionBindingListener a
     * SSLSessionBindingEvent is fired .
     *
     * @param name
     *            The name of the value.
     */
    public void removeValue(String name) {
        // An unbound event fires only when a value was actually bound under the name.
        Object value = bindings_.remove(name);
        if (value != null && value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueUnbound(
                new SSLSessionBindingEvent(this, name));
        }
    }

    
    /**
     * Compare session and object
     */
    public boolean equals(Object o)
    {
        Session sess;
        
       	// A wrapper equals another wrapper, or a bare Session, whose wrapped session is equal.
       	// This requires iaikSession_ to be non-null.
       	if (o instanceof SSLSessionWrapper) {
	    sess = ((SSLSessionWrapper)o).getSession();
            return iaikSession_.equals(sess); 
	} 

	if ( o instanceof Session) {
	    sess = (Session)o;
	    return iaikSession_.equals(sess);
	}
	
        return false;
     }

    /**
     * Returns the hash code of the wrapped session.
     */
    public int hashCode()
    {
        return (iaikSession_ != null) ? iaikSession_.hashCode() : 0;
    }
     
    /**
     * Returns the session
     */
    Session getSession() {
   	return iaikSession_;
    }

    /**
     * See javax.net.ssl.SSLSession.
     */	
    public int getApplicationBufferSize() {
	// This is a fixed size for every session and does not depend on the negotiated parameters.
	return MAX_DATA_V3;	
    }
    
    /**
     * See javax.net.ssl.SSLSession.
     */
    public int getPacketBufferSize() {
	// This returns the fixed maximum record length, not the 16384-byte data limit.
	return MAX_RECORD_V3;
    }

    /**
     * See javax.net.ssl.SSLSession.
     */
    public java.security.cert.Certificate[] getLocalCertificates() {
	return new java.security.cert.Certificate[0];
    }

    /**
     * See javax.net.ssl.SSLSession.
     */
     public java.security.Principal getLocalPrincipal() {
         return null;
     }
   
    /**
     * See javax.net.ssl.SSLSession.
     */
    public java.security.Principal getPeerPrincipal() {
	return null;
    }

    /**
     * See javax.net.ssl.SSLSession.
     */
    public java.security.cert.Certificate[] getPeerCertificates() {    
	return iaikSession_.getPeerCertificateChain();
    }

    /**
    * See javax.net.ssl.SSLSession.
    */
    public String getProtocol() {
        // "NONE" is reported when no session is wrapped.
        return  (iaikSession_ != null) ?
                   Util.toProtocol(iaikSession_.getVersion()) : "NONE";
    }
      
    /**
     * Is this SSLSession in valid state?
     */
    public boolean isValid() {

       	return (iaikSession_ != null) ? iaikSession_.isValid() : false;
    }

    /**
     * Replacing the session keeps the bindings, peer data and access time of this wrapper.
     */
    void setSession(Session session) {
        iaikSession_ = session;
    }

    void setLastAccessTime(long accessTime) {
        lastAccessedTime_ = accessTime;
    }	

    public String toString() {
        return (iaikSession_ != null) ? iaikSession_.toString() : null;
    }
}
