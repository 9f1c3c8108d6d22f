package iaik.security.ssl;

/**
 * This subclass of Session keeps a Session ticket.
 *
 * @see Session
 */
class TicketSession extends Session {

  // Instance Variables

  /**
   * The Session ticket.
   */
  private byte[] ticket_;

  /**
   * The ticket lifetime in milliseconds; 0 or less if none is set.
   */
  private long ticketLifetime_;


  // Constructors

  /**
   * Create new instance of this class.
   *
   * @param version the protocol version of this session
   */
  TicketSession(int version) {
    super(version);
  }

  /**
   * Create new instance of this class for the given session ID.
   * @param sessionID the ID of the session
   * @param version the protocol version of this session
   */
  TicketSession(SessionID sessionID, int version) {
    this.session_id = sessionID;
    this.version = version;
  }


  // Instance Methods

  /**
   * Set the session ticket.
   *
   * @param ticket the session ticket.
   */
  void setTicket(byte[] ticket) {
    this.ticket_ = ticket;
  }

  /**
   * Get the session ticket.
   *
   * @return the session ticket.
   */
  byte[] getTicket() {
    return ticket_;
  }

  /**
   * Set the ticket lifetime. If both values are positive, the smaller one is used;
   * otherwise the lifetime hint is used if positive, else the lifetime.
   *
   * @param lifetime a ticket lifetime in seconds.
   * @param lifetimeHint a ticket lifetime hint in seconds.
   */
  void setTicketLifetime(int lifetime, int lifetimeHint) {
    // The 1000L factor makes the multiplication long, so large second counts cannot overflow int;
    // for example, 7200 becomes 7,200,000 ms.
    long ltime = lifetime * 1000L;
    long ltimeHint = lifetimeHint * 1000L;
    // Zero or negative means unset. If both are unset, the stored value stays at 0 or below, and
    // isCurrent falls back to resumePeriod. For example, lifetime 3600 with hint 600 stores
    // 600,000 ms.
    if (ltimeHint <= 0 || ltime <= 0) {
      this.ticketLifetime_ = ltimeHint > 0 ? ltimeHint : ltime;
    } else {
      this.ticketLifetime_ = Math.min(ltimeHint, ltime);
    }
  }

  /**
   * Get the ticket lifetime.
   *
   * @return the ticket lifetime in seconds.
   */
  int getTicketLifetime() {
    // Truncates toward zero, and an unset value is returned as 0 or negative.
    return (int) (this.ticketLifetime_ / 1000);
  }

  /**
   * This method checks if this session is still current.
   * A session is not current if the ticket lifetime (or, if no ticket lifetime
   * is set, the resumePeriod) has been exceeded; in that case it is invalidated.
   *
   * @param resumePeriod the maximum time in milliseconds between creation of a session and
   *                     a resumption attempt.
   * @param time         the current time.
   * @return true if this session is still current, false otherwise.
   */
  boolean isCurrent(long resumePeriod, long time) {
    boolean valid = true;
    // A set ticket lifetime replaces resumePeriod even when it is longer.
    long resumeP = this.ticketLifetime_ > 0 ? this.ticketLifetime_ : resumePeriod;
    if ((time - this.creation_time) > resumeP) {
      // this session is not acceptable anymore
      invalidate();
      valid = false;
    }
    return valid;
  }

}
