// Stand-in for iaik.asn1.ObjectID of the IAIK-JCE library (outside code that can't be had): an
// ASN.1 object identifier in dotted form with a readable name. Equal when the dotted forms are.
package iaik.asn1;

public class ObjectID {

    private final String id;

    private final String name;

    public ObjectID(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        return (o instanceof ObjectID) && id.equals(((ObjectID) o).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return name;
    }
}
