// Stand-in for the TLS library's SSLException (outside code that can't be had): an I/O error of
// the TLS engine that carries the alert (level, description) sent or received with it.
package iaik.security.ssl;

import java.io.IOException;

/**
 * An error of the TLS engine. Level and description are -1 when no alert belongs to it.
 */
public class SSLException extends IOException {

  private static final long serialVersionUID = 1L;

  private int alertLevel = -1;
  private int alertDescription = -1;
  private boolean received;

  public SSLException(String msg) {
    super(msg);
  }

  /**
   * @param received true if the alert came from the peer, false if it was sent to it
   */
  public SSLException(String msg, int alertLevel, int alertDescription, boolean received) {
    super(msg);
    setAlertType(alertLevel, alertDescription, received);
  }

  public void setAlertType(int alertLevel, int alertDescription, boolean received) {
    this.alertLevel = alertLevel;
    this.alertDescription = alertDescription;
    this.received = received;
  }

  public int getAlertLevel() {
    return alertLevel;
  }

  public int getAlertDescription() {
    return alertDescription;
  }

  /** Whether the alert was received from the peer. */
  public boolean isAlertReceived() {
    return received;
  }
}
