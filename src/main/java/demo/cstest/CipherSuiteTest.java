package demo.cstest;

import demo.DemoUtil;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLCommunication;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SessionManager;
import iaik.security.ssl.Utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;

/**
* Tests all CipherSuites available.
* This test creates a client and a server thread that does a data exchange
* for all CipherSuites enabled by the SSLContext.
* The server does a data exchange using the client CipherSuite and sends the data received back.
* The client sends data then and afterwards receives it back again - both sides check
* if data is sent and received correctly.
*/
public abstract class CipherSuiteTest {

  public CipherSuiteTest() {
    DemoUtil.initDemos();
    random = new Random();
    // setting default session manager to null saves memory
    SessionManager.setDefault(null);
  }

  abstract Object createServerObject (SSLServerContext server, int serverPort)
  throws IOException;

  abstract SSLCommunication accept (Object serverObject)
  throws IOException;

  abstract SSLCommunication connect (Object serverObject, SSLContext context)
  throws IOException;

  abstract void close (Object serverObject);

  int serverPort = 0;
  Random random;
  boolean socketDebug = false;
  boolean appDebug = false;

  int totalErrors = 0;
  Object serverObject;

  /**
   * Each suite is run once per protocol version, with min and max pinned to the same version.
   * Failures add to both the per-call and the overall count.
   */
  public void testCipherSuites
    (CipherSuiteTestServer server, CipherSuiteTestClient client, CipherSuiteList cipherSuites) {

    int errorCount = 0;

    // SSL 3.0, TLS 1.0, TLS 1.1, 1 protocol version each
    int[][] allowedVersions = { { 0x300, 0x300 }, { 0x301, 0x301 }, { 0x302, 0x302 } };
    // Must stay index-aligned with allowedVersions; the PSK skip assumes index 0 is SSL 3.0.
    String[] versionNames = { "SSL 3.0", "TLS 1.0", "TLS 1.1" };

    Enumeration e = cipherSuites.elements();
    while (e.hasMoreElements()) {
      CipherSuite suite = (CipherSuite) e.nextElement();
      for (int j = 0; j < versionNames.length; j++) {
        if ((j == 0) && (suite.getKeyExchangeAlgorithm().endsWith("PSK"))) {
          // SSL 3.0 and PSK is not tested
          continue;
        }

        System.out.print(
          "Testing " + versionNames[j] + " CipherSuite \"" + suite + "\"  ");

        // Masking with 0x3fff gives 0..16383; adding 20480 gives 20480..36863 bytes per direction.
        int clientDataLength = (random.nextInt() & 0x3fff) + 20 * 1024;
        int serverDataLength = (random.nextInt() & 0x3fff) + 20 * 1024;
        byte[] testDataClient = new byte[clientDataLength];
        byte[] testDataServer = new byte[serverDataLength];

        random.nextBytes(testDataClient);
        random.nextBytes(testDataServer);

        // set client and server data
        client.setSend(testDataClient);
        server.setSendBack(testDataServer);

        // simulate connection attempt with one single CipherSuite
        client.simulate(suite, allowedVersions[j]);

        // The data is new random bytes each round, so a buffer left over from an earlier or failed
        // exchange will not match.
        if (Utils.equalsBlock(server.getReceived(), testDataClient) &&
            Utils.equalsBlock(client.getReceived(), testDataServer)) {
          // test ok
          System.out.println("o.k.");
        } else {
          // test failed
          System.out.println("not o.k.");
          totalErrors++;
          errorCount++;
        }
      }
    }
    System.out.println();
    if (errorCount == 0) {
      System.out.println("Successfully tested all CipherSuites!");
    } else {
      System.out.println("Test failed for " + errorCount + " CipherSuites!\n");
    }
    System.out.println();
  }

  /**
   * Rounds run in order on one server and one client. The suite list is narrowed between rounds,
   * and later rounds use the reduced list.
   */
  public synchronized void start () throws IOException {

    try {
      CipherSuiteTestServer server =
      new CipherSuiteTestServer(serverPort, socketDebug, appDebug, this);
      new Thread(server, "SSL Server").start();
      // create the client with settings taken from server
      CipherSuiteTestClient client =
      new CipherSuiteTestClient(socketDebug, appDebug, this);
      client.setServerObject(server.getServerObject());
      // test all CipherSuites enabled by the SSLServerContext
      // get CipherSuiteList enabled by the server
      CipherSuiteList cipher_suites = server.getEnabledCipherSuites();
      System.out.println(
        "Testing " + cipher_suites.size() + " CipherSuites without client authentication...\n");
      // without client authentication
      testCipherSuites(server, client, cipher_suites);
      // Anonymous DH servers may not request a client certificate, so these suites are dropped
      // before the client-authentication rounds.
      cipher_suites.remove(CipherSuite.CS_DH_ANON);
      cipher_suites.remove(CipherSuite.CS_DH_ANON_EXPORT);

      // with RSA client authentication (certificate type 1)
      server.setClientAuthentication(new int[] { 1 });
      System.out.println(
        "Testing " + cipher_suites.size() + " CipherSuites with RSA client authentication...\n");
      testCipherSuites(server, client, cipher_suites);

      // with DSA client authentication (certificate type 2)
      server.setClientAuthentication(new int[] { 2 });
      System.out.println(
        "Testing " + cipher_suites.size() + " CipherSuites with DSA client authentication...\n");
      testCipherSuites(server, client, cipher_suites);

      // Fixed DH client certificates need a DH key exchange, so plain RSA key exchange suites are
      // dropped before types 3 and 4.
      cipher_suites.remove(CipherSuite.CS_RSA);
      cipher_suites.remove(CipherSuite.CS_RSA_WITH_NULL);
      cipher_suites.remove(CipherSuite.CS_RSA_EXPORT);
      cipher_suites.remove(CipherSuite.CS_RSA_EXPORT1024);

      // with DH_RSA client authentication (certificate type 3)
      server.setClientAuthentication(new int[] { 3 });
      System.out.println(
        "Testing " + cipher_suites.size() + " CipherSuites with DH_RSA client authentication...\n");
      testCipherSuites(server, client, cipher_suites);

      // with DH_DSS client authentication (certificate type 4)
      server.setClientAuthentication(new int[] { 4 });
      System.out.println(
        "Testing " + cipher_suites.size() + " CipherSuites with DH_DSS client authentication...\n");
      testCipherSuites(server, client, cipher_suites);

      // Stops the server loop and closes its server object.
      server.setActive(false);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      // Any exception aborts the remaining rounds and counts as one error.
      totalErrors++;
    }

    if (totalErrors == 0) {
      System.out.println("All tests ok!");
    } else {
      System.out.println("There were errors, test failed!");
    }
    System.out.println();
  }

  public static void main(String[] args) {

    try {
      boolean useStream = false;
      // With no argument, the socket variant is used.
      if (args.length > 0) {
        String arg = args[0].toLowerCase();
        if (arg.equals("socket")) {
          useStream = false;
        } else if (arg.equals("stream")) {
          useStream = true;
        } else {
          System.err.println("Invalid argument, use either 'stream' or 'socket'!");
          System.exit(1);
        }
      }

      CipherSuiteTest test;
      if (useStream) {
        test = new CipherSuiteTestStream();
      } else {
        test = new CipherSuiteTestSocket();
      }

      long time = System.currentTimeMillis();
      test.start();
      time = System.currentTimeMillis() - time;
      System.out.println("Elapsed time: " + (time / 1000.) + " seconds.");

    } catch (Throwable e) {
      System.err.println("Unexpected error:");
      e.printStackTrace(System.err);
    }
    DemoUtil.waitKey();
    // Exiting also ends the server thread, which otherwise keeps the JVM alive.
    System.exit(0);
  }

  ////////////////////////////////////////////////////////////////
  /// send/receive methods for sending data to server / client ///
  ////////////////////////////////////////////////////////////////


  private static void writeInt (OutputStream out, int n) throws IOException {
	  // Big-endian length prefix, e.g. 20500 = 0x5014 is written as 00 00 50 14.
	  byte[] b = new byte[4];
    for (int i = 3; i >= 0; i--) {
      b[i] = (byte) n;
      n >>>= 8;
    }
    out.write(b);
  }

  private static int readInt (InputStream in) throws IOException {
    int n = 0;
    for (int i = 0; i < 4; i++) {
      n <<= 8;
      // The mask keeps each byte from sign-extending into the higher bits.
      n |= in.read() & 0xff;
    }
    return n;
  }

  static void sendData (OutputStream out, byte[] data) throws IOException {
    // first write data length
    writeInt(out, data.length);
    out.write(data);
  }

  static byte[] receiveData (InputStream in) throws IOException {
    int n = readInt(in), k;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buffer = new byte[2048];
    // A zero length skips the loop and yields an empty array. Each side sends one message and then
    // waits, so no bytes past n are expected here.
    while (n > 0) {
      k = in.read(buffer);
      if (k == -1) {
        throw new EOFException("EOF reading test data!");
      }
      baos.write(buffer, 0, k);
      n -= k;
    }

    return baos.toByteArray();
  }
}
