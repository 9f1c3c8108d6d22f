/*
 * Runs a TLS handshake and one exchange between a client and a server inside one process, with no
 * socket. Two pipes connect the StreamTransport of each side crosswise. The server side runs
 * StreamServer on its own thread, while the main thread acts as client, sends a random number and
 * prints the squared reply. Any error is printed, and then DemoUtil.waitKey is called.
 */
package demo.streamssl;

import demo.DemoUtil;

import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SSLTransport;
import iaik.security.ssl.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;

public class StreamMain {

    private static void client(SSLTransport transport) throws IOException {

	transport.setDebugStream(System.out);

        BufferedReader reader =
            Utils.getASCIIReader(transport.getInputStream());
        PrintWriter writer =
            Utils.getASCIIWriter(transport.getOutputStream());

        // Masking with 0x7fff keeps i between 0 and 32767, so the server's i * i, at most
        // 1073676289, still fits in an int.
        int i = transport.getContext().getRandomGenerator().nextInt() & 0x7fff;
        System.out.println("Sending " + i + "...");
        writer.println(i);
        writer.flush();
        String response = reader.readLine();
        System.out.println("Server responded: " + response);
        transport.close();
    }

    private static void main0(String[] args) throws Exception {

        DemoUtil.initDemos();

        // Client writes travel through out1 to the server's in1, and server writes travel through
        // out2 to the client's in2.
        PipedInputStream in1 = new PipedInputStream();
        PipedOutputStream out1 = new PipedOutputStream(in1);
        PipedInputStream in2 = new PipedInputStream();
        PipedOutputStream out2 = new PipedOutputStream(in2);

        SSLClientContext clientContext = new SSLClientContext();

        SSLServerContext serverContext = new SSLServerContext();
        DemoUtil.setServerCertificates(serverContext);
        serverContext.updateCipherSuites();

        SSLTransport serverTransport =
            new SSLTransport(new StreamTransport(in1, out2,
                                                 serverContext, false));

        SSLTransport clientTransport =
            new SSLTransport(new StreamTransport(in2, out1,
                                                 clientContext, true));

        StreamServer server = new StreamServer(serverTransport);
        // Server and client must run on different threads: both block on the piped streams during
        // the handshake, so a single thread would wait forever.
        new Thread(server).start();
        client(clientTransport);
    }

    public static void main(String[] args)
    {
        try {
            main0(args);
        } catch (Throwable ex) {
            System.err.println("Unexpected Error:");
            ex.printStackTrace(System.err);
        }

        DemoUtil.waitKey();

    }

}
