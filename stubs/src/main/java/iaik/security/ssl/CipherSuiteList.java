// Stand-in for the TLS library's CipherSuiteList (outside code that can't be had): an ordered,
// changeable list of cipher suites.
package iaik.security.ssl;

import java.util.Enumeration;
import java.util.Vector;

public class CipherSuiteList {

  /** Type of the list of the suites enabled by default. */
  public static final int L_DEFAULT = 1;
  /** Type of the list of every suite this engine implements. */
  public static final int L_IMPLEMENTED = 3;

  private Vector suites = new Vector();

  public CipherSuiteList() {
  }

  /**
   * L_IMPLEMENTED: every suite; L_DEFAULT: those that authenticate the server, encrypt with full
   * strength and need no pre-shared key; other types: empty.
   */
  public CipherSuiteList(int type) {
    for (int i = 0; i < CipherSuite.ALL.size(); i++) {
      CipherSuite cs = (CipherSuite) CipherSuite.ALL.elementAt(i);
      String kx = cs.getKeyExchangeAlgorithm();
      if ((type == L_IMPLEMENTED) || ((type == L_DEFAULT) && (cs.getCipherAlgorithm() != null)
          && !cs.isExportable() && !kx.startsWith("DH_anon") && !kx.endsWith("PSK"))) {
        suites.addElement(cs);
      }
    }
  }

  public CipherSuiteList(CipherSuite[] list) {
    add(list);
  }

  public void add(CipherSuite cs) {
    if (!suites.contains(cs)) {
      suites.addElement(cs);
    }
  }

  public void add(CipherSuite[] list) {
    for (int i = 0; i < list.length; i++) {
      add(list[i]);
    }
  }

  public void remove(CipherSuite cs) {
    suites.removeElement(cs);
  }

  public void remove(CipherSuite[] list) {
    for (int i = 0; i < list.length; i++) {
      remove(list[i]);
    }
  }

  public boolean contains(CipherSuite cs) {
    return suites.contains(cs);
  }

  public int size() {
    return suites.size();
  }

  public Object elementAt(int index) {
    return suites.elementAt(index);
  }

  public Enumeration elements() {
    return suites.elements();
  }

  public CipherSuite[] toArray() {
    CipherSuite[] a = new CipherSuite[suites.size()];
    suites.copyInto(a);
    return a;
  }

  public String toString() {
    return suites.toString();
  }
}
