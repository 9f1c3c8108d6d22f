// Stand-in for iaik.asn1.structures.RDN of the IAIK-JCE library (outside code that can't be had):
// one relative distinguished name of a Name.
package iaik.asn1.structures;

import javax.naming.ldap.Rdn;

public class RDN {

    private final Rdn rdn;

    RDN(Rdn rdn) {
        this.rdn = rdn;
    }

    /** E.g. "CN=SampleTest". */
    public String getRFC2253String() {
        return rdn.toString();
    }

    public String toString() {
        return getRFC2253String();
    }
}
