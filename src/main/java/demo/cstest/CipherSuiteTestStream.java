/*
 * Connects client and server in memory through two pipe pairs instead of sockets. The client
 * writes out1, which feeds the server's in1. The server writes out2, which feeds the client's in2.
 * The first side to call accept or connect creates the pipes, and the second side reuses them.
 * After both sides have taken theirs, the next call creates a fresh pair.
 */
package demo.cstest;

import demo.DemoUtil;
import demo.streamssl.StreamTransport;

import iaik.security.ssl.SSLCommunication;
import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SSLTransport;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
* Tests with streams.
*/
public class CipherSuiteTestStream extends CipherSuiteTest {

  /**
   * Serializes the server thread's accept and the client thread's connect, so cnt and the shared
   * pipe fields change one side at a time.
   */
  Object lock = new Object();
  int cnt;

  PipedInputStream in1;
  PipedInputStream in2;
  PipedOutputStream out1;
  PipedOutputStream out2;

  public CipherSuiteTestStream() {
    super();
  }

  Object createServerObject (SSLServerContext server, int serverPort) throws IOException {
    // In this mode the server context itself serves as the server object, and accept casts it
    // back.
    return server;
  }


  SSLCommunication accept (Object serverObject)
  throws IOException {
    synchronized (lock) {
      SSLServerContext serverContext = (SSLServerContext) serverObject;
      createStreams();
      // Each StreamTransport holds its own stream references, so later nulling in2 does not affect
      // this connection.
      SSLTransport serverTransport = new SSLTransport(
        new StreamTransport(in1, out2, serverContext, false));
      destroyStreams();
      return serverTransport;
    }
  }

  SSLCommunication connect (Object serverObject, SSLContext context)
  throws IOException {
    synchronized (lock) {
      createStreams();
      SSLTransport clientTransport = new SSLTransport(
        new StreamTransport(in2, out1, context, true));
      destroyStreams();
      return clientTransport;
    }
  }

  void close (Object serverObject) {
    // close the streams
    DemoUtil.close(in1);
    DemoUtil.close(out1);
    DemoUtil.close(out2);
  }

  // creates a new pair of pipes unless the current pair is still waiting for its second side
  private void createStreams()
  throws IOException {
    if (in2 != null) {
      return;
    }
    cnt = 0;
    in1 = new PipedInputStream();
    out1 = new PipedOutputStream(in1);
    in2 = new PipedInputStream();
    out2 = new PipedOutputStream(in2);
  }

  // once both client and server have taken their side, the next call creates new pipes
  private void destroyStreams () {
    // Example: accept creates the pipes and sets cnt to 1. connect reuses them and sets cnt to 2,
    // which clears in2.
    if (++cnt == 2) {
      in2 = null;
    }
  }
}
