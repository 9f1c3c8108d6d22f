/*
 * Serves one HTTP/1.0 request on a raw socket. run and handleRequest log the client, delegate to
 * handleRequest0 and then close the socket. handleRequest0 reads the request line and skips the
 * headers. It answers "/" with the menu form, and "/info?hostname=...&port=..." with the
 * SSLServerInfo report written straight to the socket stream. Anything else gets a page linking
 * back to "/". isValidPort and showMenuPage are static so that the servlet in this package can
 * reuse them.
 */
package demo.sslserverinfo;

import iaik.security.ssl.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * InfoRequestHandler
 *
 * This class handles a HTTP Info request from a client.
 */

public class InfoRequestHandler implements Runnable {

    /**
     * Connection owned by this handler; handleRequest closes it at the end, so one instance serves
     * exactly one request.
     */
    private Socket socket;

    public InfoRequestHandler(Socket socket) {
        this.socket = socket;
    }

    public void run() {
        handleRequest();
    }

    public void handleRequest() {
        try {
            System.out.print("Request from " + socket.getInetAddress() +
                                   "...");
            handleRequest0();
            System.out.println("Done.");
        } catch (IOException ex) {
            System.err.println();
            System.err.println("IOException in handleRequest:");
            ex.printStackTrace(System.err);
        }
        // Runs after both success and an IOException so the connection is released; a failure
        // while closing is ignored because nothing more can be sent.
        try {
            socket.close();
        } catch (IOException ex) { }
    }

    /**
     * Uses its own ASCII reader and auto-flushing writer on the socket streams. Status and header
     * lines go out before any body. If the client sends no request line at all, the method returns
     * without writing anything.
     */
    public void handleRequest0() throws IOException {

        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        BufferedReader reader = Utils.getASCIIReader(in);
        PrintWriter writer = Utils.getASCIIWriter(out, true);

        String line = reader.readLine();
        // client closed the connection without sending a request line
        if (line == null) {
            return;
        }
        StringTokenizer token = new StringTokenizer(line, " ");
        // The request line needs exactly three space-separated tokens (method, path, protocol);
        // "GET / HTTP/1.0" passes, while a bare "GET /" gets the 501 response.
        if (token.countTokens() != 3) {
            writer.println("HTTP/1.0 501 Invalid Request");
            writer.println();
            writer.println("Invalid Request.");
            return;
        }

        // Consumes header lines up to the blank line that ends them, or end of stream, before any
        // answer is written; the header contents are not used.
        do {
            line = reader.readLine();
        } while (line != null && line.length() != 0);

        token.nextToken(); // method
        String path = token.nextToken(); // path
        token.nextToken(); // protocol

        if (path.equals("/")) {
            writer.println("HTTP/1.0 200 OK");
            writer.println("Content-type: text/html");
            writer.println();
            showMenuPage(writer);
            writer.flush();
        } else if (path.startsWith("/info?")) {
            // Query parsing is positional: the query must start with hostname= followed later by
            // &port=. For example "/info?hostname=abc&port=443" yields host "abc" and port text
            // "443"; parameters in another order end in the error page.
            path = path.substring("/info?".length());
            String idHostname = "hostname=";
            String idPort = "&port=";
            if (!path.startsWith(idHostname)) {
                showError(writer);
                return;
            }
            path = path.substring(idHostname.length());
            int index = path.indexOf(idPort);
            // index is -1 when &port= is missing, and requiring at least 3 also rejects hostnames
            // shorter than three characters, e.g. "ab&port=443" gives index 2.
            if (index < 3) {
                showError(writer);
                return;
            }
            String hostname = path.substring(0, index);
            path = path.substring(index + idPort.length());
            int port;
            try {
                // The rest of the query must be a bare decimal number; "443&x=1" throws here and
                // leads to the error page.
                port = Integer.parseInt(path);
            } catch (NumberFormatException ex) {
                showError(writer);
                return;
            }
            if (!isValidPort(port)) {
                showError(writer);
                return;
            }
            // Status and headers are written through writer, which flushes on println, before
            // SSLServerInfo writes the body to the raw stream out, so they reach the client first.
            writer.println("HTTP/1.0 200 OK");
            writer.println("Content-type: text/html");
            writer.println("Pragma: no-cache");
            writer.println("Cache-Control: no-cache");
            writer.println();
            // The base path "/" is given here, while the servlet passes its own absolute URL in
            // this position.
            SSLServerInfo info = new SSLServerInfo(hostname, port, out,
                                                         "/");
            info.showInfo();
        } else {
            showError(writer);
        }
    }

    /**
     * Accepts 80, 443 and every port from 1024 to 65535 except 6000; for example 8443 passes,
     * while 22, 6000, 70000 and -1 fail.
     */
    static boolean isValidPort(int port) {
        if (((port <= 0xffff) && (port >= 1024) && (port != 6000))
            || (port == 443) || (port == 80))
        {
            return true;
        }
        return false;
    }

    /**
     * Writes only the HTML body, so callers must send status and headers first. The form submits
     * by GET to the relative path info, with hostname before port. That produces the
     * "/info?hostname=...&port=..." order that handleRequest0 parses positionally.
     */
    static void showMenuPage(PrintWriter writer) {
        writer.println(
            "<HTML><HEAD><TITLE>IAIK SSLServerInfo Request Form</TITLE></HEAD><BODY>"
        );
        writer.println(
            "<H1>IAIK SSLServerInfo Request Form</H1>"
        );
        writer.println(
            "Please enter the hostname or IP address and portnumber of "
          + "the SSL/TLS server");
        writer.println(
            "you would like to know about or choose one from the list below.");
        writer.println("<FORM method=\"GET\" action=\"info\">");
        writer.println(" Hostname <INPUT size=\"30\" name=\"hostname\">");
        writer.println(" port <INPUT size=\"4\" name=\"port\" value=\"443\">");
        writer.println("<INPUT type=\"submit\">");
        writer.println("</FORM>");
        writer.println("<H2>A few popular servers:</H2><UL>");
        writer.println("<LI><A HREF=\"info?hostname=jce.vendor.example&port=443\">Demo Vendor Java Security</A>");
        writer.println("<LI><A HREF=\"info?hostname=www.vendor.example&port=443\">Demo Vendor Home Server</A>");
        writer.println("<LI><A HREF=\"info?hostname=www.openssl.org&port=443\">OpenSSL Home Server</A>");
        writer.println("<LI><A HREF=\"info?hostname=www.fortify.net&port=443\">Fortify Home Server</A>");
        writer.println("<LI><A HREF=\"info?hostname=www.microsoft.com&port=443\">Microsoft</A>");
        writer.println("<LI><A HREF=\"info?hostname=www.mozilla.org&port=443\">Mozilla</A>");
        writer.println("<LI><A HREF=\"info?hostname=www.rsa.com&port=443\">RSA Data Security</A>");
        writer.println("<LI><A HREF=\"info?hostname=www.verisign.com&port=443\">Verisign</A>");
        writer.println("<LI><A HREF=\"info?hostname=www.thawte.com&port=443\">Thawte</A>");
        writer.println("<LI><A HREF=\"info?hostname=www.a-trust.at&port=443\">A-Trust</A>");
        writer.println("<LI><A HREF=\"info?hostname=www.belsign.be&port=443\">Belsign</A>");
        writer.println("<LI><A HREF=\"info?hostname=www.amazon.com&port=443\">Amazon.com</A>");
        writer.println("<LI><A HREF=\"info?hostname=scgi.ebay.com&port=443\">Ebay.com</A>");
        writer.println("<LI><A HREF=\"info?hostname=www.ietf.org&port=443\">IETF</A>");
        writer.println("</UL><HR>");
        // The explanatory text below the server list comes from SSLServerInfo.
        SSLServerInfo.writeInfoMessage(writer);
        writer.println("</BODY></HTML>");
    }

    /**
     * Used for every malformed or rejected request: it answers 200 with a page linking to "/"
     * rather than with an HTTP error status.
     */
    private void showError(PrintWriter writer) {
        writer.println("HTTP/1.0 200 OK");
        writer.println("Content-type: text/html");
        writer.println("Pragma: no-cache");
        writer.println();
        writer.println(
            "<HTML><HEAD><TITLE>Redirect Page</TITLE></HEAD><BODY>"
        );
        writer.println("Follow <A HREF=\"/\">this link</A>!");
        writer.println("</BODY></HTML>");
    }
}
