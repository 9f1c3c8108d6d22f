package iaik.security.ssl;

import java.io.IOException;

/**
 * Instances of the ExtensionType class represent the type of an SSL- or TLS-specific handshake extension, consisting
 * of a numeric id and an optional human readable name.
 */
public class ExtensionType implements Cloneable {
  /**
   * The internal id of this ExtensionType.
   */
  private int type_;

  /**
   * The human readable name of this ExtensionType.
   */
  private String name_;

  /**
   * The minimum supported extension type for this implementation.
   */
  private static final int MIN_TYPE = 0;

  /**
   * The maximum supported extension type for this implementation.
   */
  private static final int MAX_TYPE = 65535;

  /**
   * Instantiate an extension with the given id and human readable name.
   *
   * @param type id of the extension
   * @param name name of the extension
   */
  public ExtensionType(final int type, final String name) {
    // The range 0 to 65535 is what fits the two-byte id that writeTo emits.
    if ((type < ExtensionType.MIN_TYPE) || (type > ExtensionType.MAX_TYPE)) {
      throw new IllegalArgumentException("ExtensionType " + type + " out of range. Must be between " + ExtensionType.MIN_TYPE + " and " +
          ExtensionType.MAX_TYPE + "!");
    }
    this.type_ = type;
    this.name_ = name;
  }

  /**
   * Instantiate an extension by parsing the given record.
   *
   * @param ir the input record to read from
   * @throws java.io.IOException the input record could not be parsed any further
   */
  ExtensionType(final InputRecord ir) throws IOException {
    // name_ stays null here and is filled in by getName on first use.
    this.readFrom(ir);
  }

  //###################################################  GETTERS  ################################################### //

  /**
   * Returns type of the extension.
   *
   * @return id of the extension
   */
  public int getType() {
    return this.type_;
  }

  /**
   * Returns the name of the extension.
   *
   * @return name of the extension
   */
  public String getName() {
    // The derived name is cached on first call. A later readFrom that changes the id does not
    // refresh it.
    if (this.name_ == null) {
      switch (this.type_) {
        // Only ids 10 and 11 get a name; every other id becomes "unknown".
        case 10: {
          this.name_ = "elliptic_curves";
          break;
        }
        case 11: {
          this.name_ = "ec_point_formats";
          break;
        }
        default: {
          this.name_ = "unknown";
        }
      }
    }
    return this.name_;
  }

  //###################################################  OBJECT METHODS  ###################################################

  /**
   * Compares this extension to the specified object. The result is true if and only if the argument is not null and is
   * an ExtensionType object encoding the same <b>type</b>.
   *
   * @param obj the object to compare with this ExtensionType
   * @return true if the objects are the same and false otherwise
   */
  public boolean equals(final Object obj) {
    boolean equal = false;
    if (this == obj) {
      equal = true;
    } else if (obj instanceof ExtensionType) {
      ExtensionType other = (ExtensionType)obj;
      // The name is ignored, so the same id with different names compares equal.
      equal = this.type_ == other.type_;
    }
    return equal;
  }

  /**
   *
   * @return the hash code value for this object
   */
  public int hashCode() {
    // the type should be unique
    return this.type_;
  }

  /**
   * Creates and returns a copy of this object.
   *
   * @return a copy of this object.
   */
  public Object clone() {
    try {
      ExtensionType clone = (ExtensionType)(super.clone());
      // super.clone already copied both fields, and the String is shared.
      clone.type_ = this.type_;
      if (this.name_ != null) {
        clone.name_ = this.name_;
      }
      return clone;
    } catch (CloneNotSupportedException e) {
      // Not reachable in practice, because this class implements Cloneable.
      return null;
    }
  }

  /**
   * Returns a String-representation of this extension, which can be written directly to an output destination if desired.
   *
   * @return a String-representation of this extension
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    // getName may set name_ as a side effect.
    buf.append(this.getName());
    buf.append(" (");
    buf.append(this.type_);
    buf.append(")");
    return buf.toString();
  }

  //#################################################  PACKAGE-PRIVATE  #################################################

  /**
   * Initializes the extension assuming that the next value written on the input record is the id.
   *
   * @param ir the input record to read from
   * @throws java.io.IOException the input record cannot be parsed any further
   */
  void readFrom(final InputRecord ir) throws IOException {
    // name_ is not reset, so a name cached earlier stays with the new id.
    this.type_ = ir.readUInt16();
  }

  /**
   * Writes this instance to the given output record.
   *
   * @param or the output record to write to
   * @throws java.io.IOException if writing fails
   */
  void writeTo(final ExtensionOutputRecord or) throws IOException {
    // Only the id is encoded; the name is never written.
    or.writeUInt16(this.type_);
  }
}
