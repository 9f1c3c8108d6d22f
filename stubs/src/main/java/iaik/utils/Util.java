// Stand-in for iaik.utils.Util of the IAIK-JCE library (outside code that can't be had): Base64
// and PEM encoding (RFC 7468: 64-column Base64 between BEGIN/END lines) and writing bytes to a
// file.
package iaik.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.util.encoders.Base64;

public class Util {

    private Util() {
    }

    /** Base64 in lines of 64 characters separated by '\n', no newline after the last one. */
    public static byte[] Base64Encode(byte[] data) {
        String b64 = new String(Base64.encode(data));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b64.length(); i += 64) {
            if (i > 0)
                sb.append('\n');
            sb.append(b64.substring(i, Math.min(i + 64, b64.length())));
        }
        return sb.toString().getBytes();
    }

    public static byte[] toPemArray(Certificate cert) throws CertificateEncodingException {
        return toPemArray(cert.getEncoded(), "CERTIFICATE");
    }

    /** E.g. type "CERTIFICATE REQUEST" gives "-----BEGIN CERTIFICATE REQUEST-----" ... */
    public static byte[] toPemArray(byte[] der, String type) {
        return ("-----BEGIN " + type + "-----\n" + new String(Base64Encode(der)) + "\n-----END " + type + "-----\n")
                .getBytes();
    }

    public static void saveToFile(byte[] data, String fileName) throws IOException {
        FileOutputStream out = new FileOutputStream(fileName);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
