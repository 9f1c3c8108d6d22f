// Stand-in for a time-stamp authority (an outside server that can't be had): an RFC 3161 TSA on
// the loopback interface that DSTSP can call. One port serves both of the ways DSTSP talks:
// the TCP socket protocol (4-byte length, 1-byte flag 0 = tsaMsg, DER request; answered with
// flag 5 = finalMsgRep) and HTTP (POST of application/timestamp-query, 200 with the DER reply).
// Each request is answered by BouncyCastle's TimeStampResponseGenerator with the key and
// certificate chain of the given key store: nonce and imprint echoed, the requested policy when
// it is the one served (else a rejection), the ESS signing-certificate attribute, and the
// certificates when the request asks for them.
//
//   java -cp "$CP" tsa.TsaStandIn PORT KEYSTORE PASSWORD POLICY_OID
//
// PORT 0 picks a free port; the first line printed names the port in use.
package tsa;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TsaStandIn {

    private final PrivateKey key;
    private final X509Certificate[] chain;
    private final String policy;
    private BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());

    public TsaStandIn(String keyStore, String password, String policy) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(keyStore);
        try {
            ks.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        String alias = null;
        for (Enumeration<String> e = ks.aliases(); alias == null && e.hasMoreElements();) {
            String a = e.nextElement();
            if (ks.isKeyEntry(a))
                alias = a;
        }
        if (alias == null)
            throw new IOException("no key entry in " + keyStore);
        key = (PrivateKey) ks.getKey(alias, password.toCharArray());
        chain = Arrays.asList(ks.getCertificateChain(alias)).toArray(new X509Certificate[0]);
        this.policy = policy;
    }

    /** The DER TimeStampResp for a DER TimeStampReq. */
    public synchronized byte[] answer(byte[] request) throws Exception {
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(key, chain[0], TSPAlgorithms.SHA256, policy);
        tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Arrays.asList(chain)), "BC"));
        TimeStampResponseGenerator replies = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED,
                Collections.singleton(policy));
        serial = serial.add(BigInteger.ONE);
        return replies.generate(new TimeStampRequest(request), serial, new Date(), "BC").getEncoded();
    }

    private void serve(Socket s) throws Exception {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            byte[] head = new byte[4];
            in.readFully(head);
            if ("POST".equals(new String(head, "US-ASCII"))) {
                int length = -1;
                for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                    if (line.toLowerCase().startsWith("content-length:"))
                        length = Integer.parseInt(line.substring(15).trim());
                }
                byte[] request = new byte[length];
                in.readFully(request);
                byte[] reply = answer(request);
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/timestamp-reply\r\nContent-Length: "
                        + reply.length + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                out.write(reply);
            } else {
                int length = new DataInputStream(new ByteArrayInputStream(head)).readInt() - 1;
                if (in.read() != 0 || length < 0 || length > 1 << 20)
                    return; // only tsaMsg requests are served
                byte[] request = new byte[length];
                in.readFully(request);
                byte[] reply = answer(request);
                ByteArrayOutputStream msg = new ByteArrayOutputStream();
                new DataOutputStream(msg).writeInt(reply.length + 1);
                msg.write(5);
                msg.write(reply);
                out.write(msg.toByteArray());
            }
            out.flush();
        } finally {
            s.close();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0)
                throw new IOException("end of stream in HTTP header");
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: java tsa.TsaStandIn PORT KEYSTORE PASSWORD POLICY_OID");
            System.exit(1);
        }
        Security.addProvider(new BouncyCastleProvider());
        final TsaStandIn tsa = new TsaStandIn(args[1], args[2], args[3]);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("TSA stand-in listening on " + server.getInetAddress().getHostAddress() + ":"
                + server.getLocalPort() + " (tcp:// and http://), policy " + args[3]);
        System.out.flush();
        while (true) {
            final Socket s = server.accept();
            new Thread() {
                public void run() {
                    try {
                        tsa.serve(s);
                    } catch (Exception e) {
                        System.err.println("TSA stand-in: " + e);
                    }
                }
            }.start();
        }
    }
}
