package demo.cstest;

import demo.DemoUtil;

import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLCommunication;
import iaik.security.ssl.SSLServerContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.spec.DHParameterSpec;

/**
 * Runs an accept loop on its own thread, serving one connection per round. Received data is read
 * by the test thread after the client returns.
 */
public class CipherSuiteTestServer implements Runnable {

  SSLServerContext serverContext;
  boolean socket_debug;
  boolean app_debug;
  byte[] received;
  byte[] sendBack;

  boolean active = true;
  CipherSuiteTest cipherSuiteTest;

  Object serverObject;

  public CipherSuiteTestServer (int port, boolean debug, boolean app_debug, CipherSuiteTest cst)
  throws IOException {

    this.cipherSuiteTest = cst;
    this.socket_debug = debug;
    this.app_debug = app_debug;

    // create a SSLServerContext
    serverContext = new SSLServerContext();
    // set the server certificates
    DemoUtil.setServerCertificates(serverContext);

    // add also DH parameters
    DHParameterSpec spec = DemoUtil.getDHParametersFromCertificates();
    // DH parameters are optional. The same spec is registered for both 512 and 1024 bit temporary
    // keys.
    if (spec != null) {
      // add 512 bit parameters
      serverContext.addTemporaryParameter(spec, 512);
      // add 1024 bit parameters
      serverContext.addTemporaryParameter(spec, 1024);
    }

    // add trusted CA certificates
    serverContext.addTrustedCertificate(DemoUtil.getRootCertificate());
    // set PSK credential
    serverContext.setPSKCredential(DemoUtil.getPSKCredential());

    // and a server object (socket or stream based) on the specified port
    // use the SSLServerContext
    // all other parameters remain default, i.e. it will not
    // request the client certificate

    // create the CipherSuiteList (type 3) enabled by the server
    CipherSuiteList list = new CipherSuiteList(3);
    // The list must be set before updateCipherSuites is called.
    serverContext.setEnabledCipherSuiteList(list);
    // must call this method to establish CipherSuiteList
    serverContext.updateCipherSuites();

    // The server object is created last, once the context is fully configured. The subclass
    // decides whether it is a socket or the context itself.
    serverObject = cst.createServerObject(serverContext, port);
  }

  public Object getServerObject () {
    return serverObject;
  }


  /**
   * Null turns client certificate requests off; otherwise the given types become the allowed
   * certificate types.
   */
  public void setClientAuthentication (int[] types) {
    if (types == null) {
      serverContext.setRequestClientCertificate(false);
    } else {
      serverContext.setRequestClientCertificate(true);
      serverContext.setAllowedCertificateTypes(types);
    }
  }

  public CipherSuiteList getEnabledCipherSuites () {
    return serverContext.getEnabledCipherSuiteList();
  }

  public void setSendBack (byte[] arr) {
    this.sendBack = arr;
  }

  public byte[] getReceived () {
    return received;
  }

  /**
   * The flag is cleared before closing, so the IOException caused by the close is not printed by
   * the loop.
   */
  public void setActive (boolean active) {
    this.active = active;
    if (!active) {
      cipherSuiteTest.close(serverObject);
    }
  }

  private void debug (String msg) {
    if (app_debug) {
      System.out.println(msg);
    }
  }

  public void run () {

    // active is checked only between connections; a blocked accept leaves only through an
    // exception.
    while (active) {
      SSLCommunication socket = null;
      try {
        debug("S: waiting for connection...");
        // wait for connection attempts
        socket = cipherSuiteTest.accept(serverObject);
        debug("S: connection accepted...");
        if (socket_debug) {
          // set debug stream to standard output
          socket.setDebugStream(System.out);
        }

        socket.startHandshake();
        debug("S: handshake finished...");

        OutputStream os = socket.getOutputStream();
        InputStream is = socket.getInputStream();

        // now, data exchange
        // receive sendData from the client
        debug("S: receiving data...");
        received = CipherSuiteTest.receiveData(is);

        // send back data
        debug("S: sending data...");
        CipherSuiteTest.sendData(os, sendBack);
        os.flush();

      } catch (IOException ex) {
        if (active) {
          System.out.println("S: IOException: " + ex.getMessage());
        } // else ignore this exception
      } finally {
          // close the connection
          debug("S: closing socket...");
          DemoUtil.closec(socket);
          socket = null;
      }
    }
  }
}
