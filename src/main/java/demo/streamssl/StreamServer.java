/*
 * Serves a single request over an SSLTransport. It reads one line, parses it as an int and answers
 * "<i> squared is <i*i>", then closes the transport; for example 12 gives "12 squared is 144". run
 * prints any exception, including the NumberFormatException from a missing or non-numeric line.
 */
package demo.streamssl;

import iaik.security.ssl.SSLTransport;
import iaik.security.ssl.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

public class StreamServer implements Runnable {

    private SSLTransport transport;

    StreamServer(SSLTransport transport) {
        this.transport = transport;
    }

    public void run()
    {
        try {
            handleRequest();
        } catch (Exception ex) {
            System.err.println("An exception occurred in StreamServer:");
            ex.printStackTrace(System.err);
        }
    }

    void handleRequest() throws IOException {

        BufferedReader reader =
            Utils.getASCIIReader(transport.getInputStream());
        PrintWriter writer =
            Utils.getASCIIWriter(transport.getOutputStream());

        String line = reader.readLine();
        int i = Integer.parseInt(line);
        writer.println(i + " squared is " + (i * i));
        writer.flush();
        transport.close();
    }

}
