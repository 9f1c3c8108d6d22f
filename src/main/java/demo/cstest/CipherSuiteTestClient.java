/*
 * Runs the client side of one test connection. simulate limits the context to a single cipher
 * suite and, optionally, one protocol range, then connects through the owning CipherSuiteTest. It
 * handshakes, sends the array given to setSend with a length prefix, and stores the server's reply
 * for getReceived. setSend and setServerObject must be called before simulate.
 */
package demo.cstest;

import demo.DemoUtil;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLCommunication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CipherSuiteTestClient {

  SSLClientContext context;
  boolean socket_debug;
  boolean app_debug;
  CipherSuite[] cipher_suites;
  CipherSuiteTest cipherSuiteTest;
  byte[] received;
  byte[] sendData;
  Object serverObject;

  public CipherSuiteTestClient (boolean debug, boolean app_debug, CipherSuiteTest cst) {
    this.cipherSuiteTest = cst;
    this.socket_debug = debug;
    this.app_debug = app_debug;

    // Holds exactly one entry, which simulate overwrites on each call so the context offers only
    // the suite under test.
    cipher_suites = new CipherSuite[1];

    // create a SSLClientContext
    context = new SSLClientContext();
    // set the client certificates
    DemoUtil.setClientCertificates(context);
    // add trusted CA certificates
    context.addTrustedCertificate(DemoUtil.getRootCertificate());
    // set PSK credential
    context.setPSKCredential(DemoUtil.getPSKCredential());
  }

  public void setSend (byte[] arr) {
    this.sendData = arr;
  }

  public byte[] getReceived () {
    return received;
  }

  public void setServerObject (Object obj) {
    this.serverObject = obj;
  }

  private void debug (String msg) {
    if (app_debug) {
      System.out.println(msg);
    }
  }

  public void simulate (CipherSuite cipherSuite, int[] protocolVersions) {

    cipher_suites[0] = cipherSuite;
    context.setEnabledCipherSuites(cipher_suites);
    if (protocolVersions != null) {
      // The first and second entries are passed as the two version limits; CipherSuiteTest passes
      // equal values, e.g. {0x301, 0x301}, to pin a single version.
      context.setAllowedProtocolVersions(protocolVersions[0], protocolVersions[1]);
    }
    SSLCommunication socket = null;
    // connect to the server and start handshake
    try {
      debug("C: creating SSLSocket...");
      // Whether this is a socket or a stream transport depends on the CipherSuiteTest subclass, so
      // serverObject must come from that subclass's createServerObject.
      socket = cipherSuiteTest.connect(serverObject, context);
      if (socket_debug) {
          // set debug stream to standard output
          socket.setDebugStream(System.out);
      }

      socket.startHandshake();

      OutputStream os = socket.getOutputStream();
      InputStream is = socket.getInputStream();

      // now, data exchange
      // send sendData to the server
      debug("C: sending data...");
      CipherSuiteTest.sendData(os , sendData);
      os.flush();

      // receive data from server
      debug("C: reading data...");
      // Blocks until the server sends its sendBack data, framed as a 4-byte big-endian length
      // followed by the bytes.
      received = CipherSuiteTest.receiveData(is);
    } catch (IOException ex) {
      System.out.println("C: IOException: " + ex.getMessage());
      // The error is printed and not rethrown, so testCipherSuites decides pass or fail by
      // comparing getReceived with the server's data.
      return;
    } finally {
      debug("C: closing socket...");
      // Runs on both success and failure, so each simulated connection is closed before the next
      // suite is tried.
      DemoUtil.closec(socket);
    }
  }
}
