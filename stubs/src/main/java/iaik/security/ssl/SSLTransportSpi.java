// Stand-in for the TLS library's SSLTransportSpi (outside code that can't be had): the channel a
// TLS connection runs over (a socket or any pair of streams), given by a subclass.
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class SSLTransportSpi {

  SSLContext context;
  boolean useClientMode;
  /** The socket of an SSLSocket (or of a socket layered over), null for streams. */
  protected Socket socket;

  protected SSLTransportSpi(SSLContext context, boolean useClientMode) {
    this.context = context;
    this.useClientMode = useClientMode;
  }

  protected abstract InputStream engineGetInputStream() throws IOException;

  protected abstract OutputStream engineGetOutputStream() throws IOException;

  protected abstract void engineClose() throws IOException;
}
