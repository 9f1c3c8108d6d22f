// Stand-in for the remote DSServlet (a server that can't be had): the HTTP end of the remote
// mediations of com.evvador.dstk.http.client, on the loopback interface only. It takes the
// multipart/form-data POSTs that DSRemoteManager sends to /DSServlet and performs each command
// for real on this machine's key stores by handing on to the toolkit's local message mediations
// of the requested format (cms and pkcs7: DSCMSMessageFactory, cades-base: DSCAdESMessageFactory,
// smime: DSSMIMEFactory, pgp: DSPGPMessageFactory). The answer is 200 with the result (base64 for encoding=base64, else the
// bytes), or 500 with an HTML error page as DSErrorPage reads it: facility|reason code, facility
// name, message. Configuration (dstk.ini, CDB, password database) is found the toolkit's usual
// way, e.g. ./dstk.ini of the working folder; a store password sent empty is looked up there.
//
//   java -cp "$CP" dsservlet.DSServletStandIn PORT
//
// PORT 0 picks a free port; the first line printed names the port in use.
package dsservlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import com.evvador.dstk.DSErrorCodeException;
import com.evvador.dstk.DSErrorDescription;
import com.evvador.dstk.DSFacility;
import com.evvador.dstk.DSGenericException;
import com.evvador.dstk.DSJCEProvider;
import com.evvador.dstk.DSReasonCode;
import com.evvador.dstk.datamanager.DSCAdESMessageFactory;
import com.evvador.dstk.datamanager.DSCMSMessageFactory;
import com.evvador.dstk.datamanager.DSDataManager;
import com.evvador.dstk.datamanager.DSDataManagerFactory;
import com.evvador.dstk.datamanager.DSPGPMessageFactory;
import com.evvador.dstk.datamanager.DSSMIMEFactory;
import com.evvador.dstk.datamanager.DSSigner;
import com.evvador.dstk.datamanager.DSSignerInfo;
import com.evvador.dstk.esb.DSMessageMediation;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DSServletStandIn implements HttpHandler {

    static final Map<String, String> OIDS = new HashMap<String, String>();
    static {
        String[] names = { "md5", "1.2.840.113549.2.5", "sha1", "1.3.14.3.2.26", "sha256", "2.16.840.1.101.3.4.2.1",
                "sha384", "2.16.840.1.101.3.4.2.2", "sha512", "2.16.840.1.101.3.4.2.3", "aes128",
                "2.16.840.1.101.3.4.1.2", "aes192", "2.16.840.1.101.3.4.1.22", "aes256", "2.16.840.1.101.3.4.1.42",
                "rc2", "1.2.840.113549.3.2", "des", "1.3.14.3.2.7", "3des", "1.2.840.113549.3.7" };
        for (int i = 0; i < names.length; i += 2)
            OIDS.put(names[i], names[i + 1]);
    }

    public static void main(String[] args) throws Exception {
        DSJCEProvider.init();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(args[0])), 0);
        server.createContext("/DSServlet", new DSServletStandIn());
        server.start();
        System.out.println("DSServlet stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            Map<String, byte[]> form = parse(exchange);
            body = perform(form);
            if ("base64".equals(field(form, "encoding", false)))
                body = Base64.getMimeEncoder().encode(body);
        } catch (Throwable e) {
            status = 500;
            body = errorPage(e).getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/octet-stream" : "text/html");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The form fields, by name: the multipart body is read by JavaMail. */
    static Map<String, byte[]> parse(HttpExchange exchange) throws Exception {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;)
            body.write(buf, 0, n);
        MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(body.toByteArray(),
                exchange.getRequestHeaders().getFirst("Content-Type")));
        Map<String, byte[]> form = new HashMap<String, byte[]>();
        for (int i = 0; i < multipart.getCount(); i++) {
            Part part = multipart.getBodyPart(i);
            String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            InputStream data = part.getInputStream();
            for (int n; (n = data.read(buf)) > 0;)
                value.write(buf, 0, n);
            form.put(name, value.toByteArray());
        }
        return form;
    }

    static String field(Map<String, byte[]> form, String name, boolean required) throws DSGenericException {
        byte[] value = form.get(name);
        if (value == null && required)
            throw refused("Missing field " + name);
        return value == null ? null : new String(value);
    }

    static DSGenericException refused(String message) {
        return new DSGenericException(DSFacility.F_HTTP, DSReasonCode.ERR_ILLEGALARGUMENT, message);
    }

    /** Runs the command of the form with the local mediation of its format; returns the result. */
    static byte[] perform(Map<String, byte[]> form) throws Exception {
        String cmd = field(form, "cmd", true);
        String format = field(form, "format", true);
        DSDataManagerFactory factory;
        if (format.equals("cms") || format.equals("pkcs7"))
            factory = new DSCMSMessageFactory(new Properties());
        else if (format.equals("cades-base"))
            factory = new DSCAdESMessageFactory(new Properties());
        else if (format.equals("smime"))
            factory = new DSSMIMEFactory(new Properties());
        else if (format.equals("pgp"))
            factory = new DSPGPMessageFactory(new Properties());
        else
            throw refused("Unsupported format " + format);

        String hash = field(form, "hashingalgorithm", false);
        String cipher = field(form, "encryptionAlgorithm", false);
        if (hash != null)
            factory.putAttribute("dstkSignDigestAlgorithm", OIDS.get(hash));
        if (cipher != null)
            factory.putAttribute("dstkSymmetricCipherAlgorithm", OIDS.get(cipher));
        factory.putAttribute("dstkSignAttached", String.valueOf(!"detached".equals(field(form, "signtype", false))));
        // the first key store opens envelopes and holds the secret keys of a symmetric envelope
        String store = field(form, "keystorepath1", false);
        if (store != null && store.length() > 0) {
            factory.putAttribute("dstkMyTokenName", store);
            factory.putAttribute("dstkMyTokenType", storeType(store, format));
            String password = field(form, "keystorepassword1", false);
            if (password.length() > 0)
                factory.putAttribute("dstkMyTokenPassword", password);
        }
        boolean secretRecipients = form.containsKey("keystorepath1") && !form.containsKey("keystorealias1");
        for (int i = 1; form.containsKey("recipient" + i); i++) {
            String recipient = field(form, "recipient" + i, true);
            factory.putAttribute("dstkEnvelopeRecipient", secretRecipients ? "key(" + recipient + ")" : recipient);
        }

        int action;
        boolean protectedInput = false;
        if (cmd.equals("sign") || cmd.equals("signenvelope"))
            action = cmd.equals("sign") ? 1 : 5;
        else if (cmd.equals("envelope"))
            action = 3;
        else {
            protectedInput = true;
            if (cmd.equals("opensigned") || cmd.equals("verifysigned"))
                action = 2;
            else if (cmd.equals("openenvelope"))
                action = 4;
            else if (cmd.equals("opensignenvelope"))
                action = 9;
            else
                throw refused("Unknown command " + cmd);
        }
        DSMessageMediation mediation = (DSMessageMediation) factory.getInstance();
        mediation.setActionId(action);
        if (action == 1 || action == 5)
            ((DSDataManager) mediation).setSignerKeyStore(signers(form, format));

        byte[] data = form.containsKey("message") ? form.get("message") : form.get("file");
        if (data == null)
            throw refused("Missing field file");
        Object result;
        if (form.containsKey("filesignature")) {
            // detached signature: the client sends it first, then the content; OpenPGP takes them
            // the other way round
            Object[] in = { input(decode(data), format), form.get("filesignature") };
            result = mediation.exec(format.equals("pgp") ? new Object[] { in[1], in[0] } : in);
        } else
            result = mediation.exec(protectedInput ? input(decode(data), format) : data);

        if (cmd.equals("verifysigned")) {
            DSSignerInfo[] signers = ((DSDataManager) mediation).getSignerInfo();
            if (signers == null || signers.length == 0)
                throw new DSGenericException(DSFacility.F_HTTP, DSReasonCode.ERR_VER_SIGN, "No signature");
            for (int i = 0; i < signers.length; i++) {
                if (!signers[i].getStatus())
                    throw new DSGenericException(DSFacility.F_HTTP, DSReasonCode.ERR_VER_SIGN,
                            "Signature not verified: " + signers[i].getSubject());
            }
        }
        return bytes(result);
    }

    /** Signers 1..n of the form: alias, store path and password (empty: the password database). */
    static DSSigner[] signers(Map<String, byte[]> form, String format) throws Exception {
        List<DSSigner> signers = new ArrayList<DSSigner>();
        for (int i = 1; form.containsKey("keystorepath" + i); i++) {
            String path = field(form, "keystorepath" + i, true);
            String password = field(form, "keystorepassword" + i, true);
            password = password.length() == 0 ? null : password;
            signers.add(new DSSigner(field(form, "keystorealias" + i, true), password, storeType(path, format), path,
                    password, OIDS.get(field(form, "hashingalgorithm", true)), DSJCEProvider.getProviderName()));
        }
        return signers.toArray(new DSSigner[0]);
    }

    /** Key store type: PGP (a secret key ring) for pgp, else by the file's magic number: JKS, JCEKS, PKCS12. */
    static String storeType(String path, String format) throws IOException {
        if (format.equals("pgp"))
            return "PGP";
        DataInputStream in = new DataInputStream(new FileInputStream(path));
        try {
            int magic = in.readInt();
            return magic == 0xFEEDFEED ? "JKS" : magic == 0xCECECECE ? "JCEKS" : "PKCS12";
        } catch (IOException e) {
            return "JKS";
        } finally {
            in.close();
        }
    }

    /** Signed or enveloped data as sent: PEM or base64 text is decoded, binary kept. */
    static byte[] decode(byte[] data) {
        String text = new String(data).trim();
        if (text.startsWith("-----BEGIN"))
            text = text.replaceAll("-----[^-]*-----", "");
        if (text.length() > 0 && text.matches("[A-Za-z0-9+/=\\s]+"))
            return Base64.getMimeDecoder().decode(text);
        return data;
    }

    /** Input of an open: S/MIME mediations take the MIME entity (a multipart/signed one as MimeMultipart). */
    static Object input(byte[] data, String format) throws Exception {
        if (!format.equals("smime"))
            return data;
        MimeBodyPart part = new MimeBodyPart(new ByteArrayInputStream(data));
        return part.isMimeType("multipart/*") ? part.getContent() : part;
    }

    /** The bytes of a mediation result: bytes, text or a MIME part (written with its headers). */
    static byte[] bytes(Object result) throws Exception {
        if (result == null) // a detached signature verified: no content
            return new byte[0];
        if (result instanceof byte[])
            return (byte[]) result;
        if (result instanceof String)
            return ((String) result).getBytes();
        if (result instanceof Multipart) {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setContent((Multipart) result);
            message.saveChanges();
            result = message;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((Part) result).writeTo(out);
        return out.toByteArray();
    }

    /** Error page: code = facility | reason (decimal), the facility's description, the message. */
    static String errorPage(Throwable e) {
        int facility = DSFacility.F_HTTP, reason = DSReasonCode.ERR_HTTPCLIENT;
        if (e instanceof DSErrorCodeException) {
            facility = ((DSErrorCodeException) e).getFacilityCode();
            reason = ((DSErrorCodeException) e).getReasonCode();
        }
        String message = e.getMessage() == null || e.getMessage().length() == 0 ? e.toString() : e.getMessage();
        return "<html><head><title>DSTK Error</title></head><body><table><tr><td>" + (facility | reason)
                + "</td><td>" + escape(DSErrorDescription.getBriefDescription(facility, reason)) + "</td><td>"
                + escape(message) + "</td></tr></table></body></html>";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
