/*
 * Supplies the socket transport for CipherSuiteTest: the server listens on an SSLServerSocket, and
 * each client connects to it over loopback.
 */
package demo.cstest;

import demo.DemoUtil;

import iaik.security.ssl.SSLCommunication;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SSLServerSocket;
import iaik.security.ssl.SSLSocket;

import java.io.IOException;

/**
* Tests with sockets.
*/
public class CipherSuiteTestSocket extends CipherSuiteTest {

  String serverName = "127.0.0.1";
  int serverPort = 0;

  public CipherSuiteTestSocket() {
    super();
  }

  Object createServerObject (SSLServerContext context, int port) throws IOException {
    // Also kept in the inherited serverObject field, which close later receives.
    serverObject = new SSLServerSocket(port, context);
    return serverObject;
  }

  SSLCommunication accept (Object serverObject)
  throws IOException {
    SSLServerSocket serverSocket = (SSLServerSocket) serverObject;
    return (SSLSocket) (serverSocket.accept());
  }

  SSLCommunication connect (Object serverObject, SSLContext context)
  throws IOException {
    SSLServerSocket serverSocket = (SSLServerSocket) serverObject;
    // The port is read back from the server socket because the test creates it with port 0, the
    // default of serverPort.
    return new SSLSocket(serverName, serverSocket.getLocalPort(), context);
  }

  void close (Object serverObject) {
    SSLServerSocket serverSocket = (SSLServerSocket) serverObject;
    DemoUtil.close(serverSocket);
  }

}
