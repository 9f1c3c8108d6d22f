// Stand-in for the TLS library's SSLTransport (outside code that can't be had): a TLS connection
// over an SSLTransportSpi: runs the handshake, then carries application data in records.
package iaik.security.ssl;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.security.cert.X509Certificate;

public class SSLTransport implements SSLCommunication {

  private SSLTransportSpi spi;
  private SSLContext context;
  boolean client;
  /**
   * 0 = new, 2 = initial handshake, 3 = application data, 4 = renegotiation, 5 = closing,
   * 6 = closed.
   */
  int state;
  CipherSuiteList peerSupportedCipherSuites;
  CompressionMethod[] peer_supported_compression_methods;
  String psk_identity;
  X509Certificate[] peer_certificate;
  Handshaker handshaker;
  private InputRecord inputRecord;
  private OutputRecord outputRecord;
  private PrintStream debugStream;
  private ExtensionList peerExtensions;
  private ExtensionList activeExtensions;
  private InputStream in = new AppInputStream();
  private OutputStream out = new AppOutputStream();

  public SSLTransport(SSLTransportSpi spi) {
    this.spi = spi;
    this.context = spi.context;
    this.client = spi.useClientMode;
  }

  public SSLContext getContext() {
    return context;
  }

  /** The session of the last handshake, null before one. */
  public Session getSession() {
    return (handshaker == null) ? null : handshaker.session;
  }

  public void setDebugStream(OutputStream out) {
    debugStream = ((out == null) || (out instanceof PrintStream)) ? (PrintStream) out
      : new PrintStream(out, true);
  }

  void debug(String msg) {
    PrintStream ps = debugStream;
    if (ps != null) {
      ps.println("ssl_debug(" + (client ? "client" : "server") + "): " + msg);
    }
  }

  /** Runs the handshake unless it is already done. */
  public synchronized void startHandshake() throws IOException {
    if (state != 0) {
      return;
    }
    outputRecord = new OutputRecord(this, OutputRecord.MAX_RECORD_V3, OutputRecord.MAX_DATA_V3);
    inputRecord = new InputRecord(this, OutputRecord.MAX_RECORD_V3 + 5, false);
    inputRecord.setData(new byte[0]); // no record read yet
    handshaker = client ? (Handshaker) new ClientHandshaker(this) : new ServerHandshaker(this);
    runHandshake(false);
  }

  private void runHandshake(boolean renegotiation) throws IOException {
    try {
      if (renegotiation) {
        handshaker.renegotiate(true);
      } else {
        handshaker.doHandshake();
      }
      debug("Handshake done: " + handshaker.session);
    } catch (IOException ex) {
      abort(ex);
      throw ex;
    } catch (RuntimeException ex) {
      SSLException sx = new SSLException("Handshake failed: " + ex, 2, 80, false);
      abort(sx);
      throw sx;
    }
  }

  /** After an error: sends a fatal alert unless one went already, and closes the connection. */
  private void abort(IOException ex) {
    debug("Handshake failed: " + ex);
    if (handshaker.session != null) {
      handshaker.session.invalidate();
    }
    if (state < 5) {
      int desc = (ex instanceof SSLException) ? ((SSLException) ex).getAlertDescription() : -1;
      try {
        outputRecord.sendAlert(2, (desc >= 0) ? desc : 80);
      } catch (IOException e) {
        // the peer is gone
      }
    }
    shutdown(false, false);
  }

  /**
   * Handles the alert in the current record: a fatal one throws, close_notify closes the
   * connection and returns true, a warning returns false.
   */
  boolean receiveAlert() throws IOException {
    AlertMessage alert = new AlertMessage(inputRecord);
    debug("Received " + alert);
    if (alert.description == 0) {
      shutdown(true, false);
      return true;
    }
    if (alert.level == 2) {
      if (handshaker.session != null) {
        handshaker.session.invalidate();
      }
      shutdown(true, false);
      throw new SSLException("Received " + alert, alert.level, alert.description, true);
    }
    return false;
  }

  /**
   * Reads the next record after the handshake; false at the end of the connection. A server takes
   * a handshake record for a client's renegotiation, a client ignores a hello request.
   */
  private boolean readRecord() throws IOException {
    int type;
    try {
      type = inputRecord.readSSLMessage();
    } catch (EOFException ex) {
      shutdown(true, false);
      return false;
    }
    if (type == 21) {
      return !receiveAlert();
    } else if ((type == 22) && !client) {
      runHandshake(true);
    } else if (type == 22) {
      inputRecord.skip(inputRecord.available());
    } else if (type != 23) {
      outputRecord.sendAlert(2, 10);
      throw new SSLException("Unexpected message: " + SSLMessage.getMessageName(type), 2, 10, false);
    }
    return true;
  }

  public InputStream getInputStream() throws IOException {
    return in;
  }

  public OutputStream getOutputStream() throws IOException {
    return out;
  }

  /** Sends close_notify and closes the channel. */
  public void close() throws IOException {
    if (state == 3) {
      state = 5;
      try {
        synchronized (outputRecord) {
          outputRecord.flush();
          outputRecord.sendAlert(1, 0);
        }
      } catch (IOException ex) {
        // the peer has closed already
      }
    }
    shutdown(false, false);
  }

  /** Closes the channel (peerClosed: the peer ended the connection). */
  void shutdown(boolean peerClosed, boolean x) {
    if (state != 6) {
      state = 6;
      debug(peerClosed ? "Connection closed by peer." : "Connection closed.");
      try {
        spi.engineClose();
      } catch (IOException ex) {
        // closed already
      }
    }
  }

  InputStream getSocketInputStream() throws IOException {
    return spi.engineGetInputStream();
  }

  OutputStream getSocketOutputStream() throws IOException {
    return spi.engineGetOutputStream();
  }

  InputRecord getInputRecord() {
    return inputRecord;
  }

  OutputRecord getOutputRecord() {
    return outputRecord;
  }

  /** The peer's address, null for streams. */
  public InetAddress getRemoteInetAddress() {
    return (spi.socket == null) ? null : spi.socket.getInetAddress();
  }

  /** "host:port" of the peer, null for streams. */
  public Object getRemotePeerId() {
    return (spi.socket == null) ? null
      : spi.socket.getInetAddress().getHostAddress() + ":" + spi.socket.getPort();
  }

  ExtensionList getActiveExtensions(boolean x) {
    return activeExtensions;
  }

  void setActiveExtensions(ExtensionList extensions) {
    activeExtensions = extensions;
  }

  void setPeerExtensions(ExtensionList extensions) {
    peerExtensions = extensions;
  }

  private class AppInputStream extends InputStream {

    public int read() throws IOException {
      byte[] b = new byte[1];
      return (read(b, 0, 1) < 0) ? -1 : b[0] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      startHandshake();
      synchronized (this) {
        while (len > 0) {
          if (state >= 5) {
            return -1;
          } else if (inputRecord.available() > 0) {
            return inputRecord.read(b, off, len);
          } else if (!readRecord()) {
            return -1;
          }
        }
        return 0;
      }
    }

    public int available() {
      return ((state == 3) && (inputRecord != null)) ? inputRecord.available() : 0;
    }

    public void close() throws IOException {
      SSLTransport.this.close();
    }
  }

  private class AppOutputStream extends OutputStream {

    public void write(int b) throws IOException {
      write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
      startHandshake();
      synchronized (outputRecord) {
        if (state != 3) {
          throw new SSLException("Connection closed");
        }
        outputRecord.write(b, off, len);
      }
    }

    public void flush() throws IOException {
      if (state == 3) {
        synchronized (outputRecord) {
          outputRecord.flush();
        }
      }
    }

    public void close() throws IOException {
      SSLTransport.this.close();
    }
  }
}
