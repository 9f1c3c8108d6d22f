// Stand-in for iaik.asn1.structures.Name of the IAIK-JCE library (outside code that can't be had):
// an X.500 distinguished name, held as the JDK's X500Principal.
package iaik.asn1.structures;

import java.security.Principal;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public class Name implements Principal {

    private final X500Principal principal;

    public Name(X500Principal principal) {
        this.principal = principal;
    }

    public X500Principal toX500Principal() {
        return principal;
    }

    /**
     * The relative distinguished names (RDN) in the order the RFC 2253 string writes them: the
     * most specific (e.g. CN) first.
     */
    public Enumeration elements() {
        List rdns;
        try {
            rdns = new LdapName(principal.getName()).getRdns();
        } catch (InvalidNameException e) {
            throw new IllegalStateException(e.getMessage());
        }
        Vector v = new Vector();
        for (int i = rdns.size() - 1; i >= 0; i--)
            v.add(new RDN((Rdn) rdns.get(i)));
        return v.elements();
    }

    /** The RFC 2253 string. */
    public String getName() {
        return principal.getName();
    }

    public boolean equals(Object o) {
        return (o instanceof Name) && principal.equals(((Name) o).principal);
    }

    public int hashCode() {
        return principal.hashCode();
    }

    public String toString() {
        return getName();
    }
}
