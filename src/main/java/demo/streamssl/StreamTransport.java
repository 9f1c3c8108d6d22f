/*
 * Adapts any pair of byte streams to the SSL layer as an SSLTransportSpi. The given context and
 * client or server mode go to the superclass. The engine methods return the stored streams
 * unchanged, and engineClose closes both. StreamMain wraps one instance per side, joined by pipes.
 */
package demo.streamssl;

import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLTransportSpi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * StreamTransport
 *
 * Transport that can be used with arbitrary input and output streams.
 */

public class StreamTransport extends SSLTransportSpi {

    private InputStream in;
    private OutputStream out;
    private SSLContext context;
    private boolean useClientMode;

    public StreamTransport(InputStream in, OutputStream out,
                           SSLContext context, boolean useClientMode)
    {
        super(context, useClientMode);
        this.in = in;
        this.out = out;
    }

    protected InputStream engineGetInputStream() throws IOException {
        return in;
    }

    protected OutputStream engineGetOutputStream() throws IOException {
        return out;
    }

    protected void engineClose() throws IOException {
        in.close();
        out.close();
    }

}
