// Stand-in for iaik.utils.RFC2253NameParser of the IAIK-JCE library (outside code that can't be
// had): parses a distinguished name string such as "CN=a,O=b" into a Name. Like the JDK's
// X500Principal, which does the parsing, it also takes ';' between the RDNs (RFC 2253, 4), and
// it reads "E" as the e-mail address (PKCS#9), which token.DSToken puts into request subjects.
package iaik.utils;

import iaik.asn1.structures.Name;

import java.util.Collections;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public class RFC2253NameParser {

    private static final Map<String, String> KEYWORDS = Collections.singletonMap("E", "1.2.840.113549.1.9.1");

    private final String name;

    public RFC2253NameParser(String name) {
        this.name = name;
    }

    public Name parse() throws RFC2253NameParserException {
        try {
            return new Name(new X500Principal(name, KEYWORDS));
        } catch (RuntimeException e) {
            throw new RFC2253NameParserException("Cannot parse the name '" + name + "': " + e.getMessage());
        }
    }
}
