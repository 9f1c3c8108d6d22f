package demo.sslserverinfo;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLException;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.Session;
import iaik.security.ssl.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * SSLServerInfo
 *
 * Connects to an SSL/TLS server with the client of the TLS engine and reports the protocol
 * versions and cipher suites the server accepts and the certificate chain it sends: as HTML for
 * the front ends (InfoServer, SSLServerInfoServlet), as text on the command line.
 *
 *   SSLServerInfo <host> <port>      report on host:port to standard output
 *   SSLServerInfo -server <port>     serve the request form and /info?hostname=&port= pages
 */
public class SSLServerInfo {

    /** The versions the engine speaks, newest first. */
    private static final int[] VERSIONS = { 0x0302, 0x0301, 0x0300 };

    /** Milliseconds a probe waits for the server. */
    private static final int TIMEOUT = 10000;

    private String hostname;
    private int port;
    private PrintWriter out;
    /** The menu page's URL; null: text output. */
    private String baseURL;
    /** The first certificate chain a probe's server sent. */
    private X509Certificate[] chain;

    public SSLServerInfo(String hostname, int port, OutputStream out, String baseURL) {
        this(hostname, port, Utils.getASCIIWriter(out), baseURL);
    }

    public SSLServerInfo(String hostname, int port, Writer out, String baseURL) {
        this.hostname = hostname;
        this.port = port;
        this.out = (out instanceof PrintWriter) ? (PrintWriter) out : new PrintWriter(out);
        this.baseURL = baseURL;
    }

    /** The suites the engine implements but those that need a pre-shared key. */
    private static CipherSuite[] offeredSuites() {
        SSLClientContext context = new SSLClientContext();
        context.setEnabledCipherSuiteList(new CipherSuiteList(CipherSuiteList.L_IMPLEMENTED));
        context.updateCipherSuites();
        return context.getEnabledCipherSuiteList().toArray();
    }

    /** Probes the server and writes the report. */
    public void showInfo() throws IOException {
        String title = "SSL/TLS server " + hostname + ":" + port;
        if (baseURL != null) {
            out.println("<HTML><HEAD><TITLE>" + escape(title) + "</TITLE></HEAD><BODY>");
            out.println("<H1>" + escape(title) + "</H1>");
        } else {
            out.println(title);
        }
        try {
            showInfo0();
        } catch (IOException ex) {
            line("Cannot connect: " + ex);
        }
        if (baseURL != null) {
            out.println("<HR><A HREF=\"" + escape(baseURL) + "\">Another server</A>");
            writeInfoMessage(out);
            out.println("</BODY></HTML>");
        }
        out.flush();
    }

    /**
     * One handshake at this version offering these suites: its session, or null and the reason in
     * error[0]; an IOException if no connection to the server can be made.
     */
    private Session probe(int version, CipherSuite[] suites, String[] error) throws IOException {
        SSLClientContext context = new SSLClientContext();
        context.setAllowedProtocolVersions(version, version);
        context.setEnabledCipherSuites(suites);
        SSLSocket socket = new SSLSocket(hostname, port, context);
        try {
            socket.setSoTimeout(TIMEOUT);
            socket.startHandshake();
            Session session = socket.getSession();
            X509Certificate[] peer = session.getPeerCertificateChain();
            if ((chain == null) && (peer != null) && (peer.length > 0)) {
                chain = peer;
            }
            return session;
        } catch (IOException ex) {
            // a server may refuse with an alert, or just close the connection
            error[0] = (ex instanceof SSLException) ? ex.getMessage() : ex.toString();
            return null;
        } finally {
            socket.close();
        }
    }

    private void showInfo0() throws IOException {
        CipherSuite[] suites = offeredSuites();
        String[] error = new String[1];
        int highest = 0;
        heading("Protocol versions");
        for (int i = 0; i < VERSIONS.length; i++) {
            Session session = probe(VERSIONS[i], suites, error);
            if (session != null) {
                line(Utils.versionToString(VERSIONS[i]) + ": supported");
                highest = (highest == 0) ? VERSIONS[i] : highest;
            } else {
                line(Utils.versionToString(VERSIONS[i]) + ": not supported (" + error[0] + ")");
            }
        }
        if (highest == 0) {
            return;
        }

        // each suite the server chooses is left out of the next offer, until it finds none
        heading("Cipher suites (" + Utils.versionToString(highest) + ", in the order the server chooses them)");
        Vector offer = new Vector();
        for (int i = 0; i < suites.length; i++) {
            offer.addElement(suites[i]);
        }
        while (!offer.isEmpty()) {
            CipherSuite[] list = new CipherSuite[offer.size()];
            offer.copyInto(list);
            Session session = probe(highest, list, error);
            if (session == null) {
                break;
            }
            line(session.getCipherSuite().getName());
            offer.removeElement(session.getCipherSuite());
        }

        heading("Certificate chain");
        if (chain == null) {
            line("none (no key exchange the server chose used one)");
            return;
        }
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            line("[" + i + "] Subject: " + cert.getSubjectX500Principal());
            line("    Issuer: " + cert.getIssuerX500Principal());
            line("    Valid: " + cert.getNotBefore() + " to " + cert.getNotAfter());
            line("    Key: " + cert.getPublicKey().getAlgorithm() + " " + Utils.getKeyLength(cert)
                 + " bits, signed with " + cert.getSigAlgName());
        }
    }

    private void heading(String text) {
        if (baseURL != null) {
            out.println("<H2>" + escape(text) + "</H2>");
        } else {
            out.println();
            out.println(text + ":");
        }
    }

    private void line(String text) {
        if (baseURL != null) {
            out.println(escape(text) + "<BR>");
        } else {
            out.println("  " + text);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The note on what the report shows, below the request form and each report. */
    public static void writeInfoMessage(PrintWriter writer) {
        writer.println("<P>SSLServerInfo connects to the server with the client of the TLS engine "
                       + "(SSL 3.0, TLS 1.0 and TLS 1.1; no TLS 1.2 or later) and lists the protocol "
                       + "versions and cipher suites the server accepts, and the certificate chain it "
                       + "sends. A server that needs TLS 1.2 or later shows no supported version.</P>");
    }

    public static void exit(int code) {
        System.exit(code);
    }

    private static void usage() {
        System.err.println("Usage: SSLServerInfo <host> <port>");
        System.err.println("       SSLServerInfo -server <port>");
        exit(1);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            usage();
        }
        int port = -1;
        try {
            port = Integer.parseInt(args[1]);
        } catch (NumberFormatException ex) {
            usage();
        }
        if (args[0].equals("-server")) {
            InfoServer server = new InfoServer(port);
            System.out.println("SSLServerInfo server on port " + server.getLocalPort()
                               + ": http://localhost:" + server.getLocalPort() + "/");
            server.run();
        } else {
            new SSLServerInfo(args[0], port, System.out, null).showInfo();
        }
    }
}
