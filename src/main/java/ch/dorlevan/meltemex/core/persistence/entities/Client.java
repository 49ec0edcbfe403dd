/*
 * Stores a client's state as an Entity row keyed by the string user_id: install id, counters for
 * sessions, packets and db ids, two service URLs, a timezone offset, an operator flag and a
 * registration status. Most columns are plain boxed accessors over Entity's get and set. Status is
 * the exception: it is stored as an Integer code, and setStatus and getStatus translate between
 * that code and the Status enum.
 */
package ch.dorlevan.meltemex.core.persistence.entities;

import ch.dorlevan.persistence.Column;
import ch.dorlevan.persistence.Entity;

public class Client extends Entity {

  /**
   * Persisted through the codes 1 to 4, not through ordinal or name, so reordering or renaming
   * these constants leaves stored rows readable; a new constant must be added to both switches
   * below.
   */
  public enum Status {
    PendingRegister, Registered, Blacklisted, Removed;
  }

  public static final int INSTALL_MODE_ID_KEY = 1;
  public static final int USER_ID_KEY = 0;

  /**
   * user_id is the id column; of all the sentinels only INSTALL_ID is public.
   */
  @Column(id = true, name = "user_id", type = Column.Type.String)
  private static final Object USER_ID = new Object();

  @Column(name = "install_id", type = Column.Type.String)
  public static final Object INSTALL_ID = new Object();

  @Column(name = "next_session_id", type = Column.Type.Integer)
  private static final Object NEXT_SESSION_ID = new Object();

  @Column(name = "next_packet_id", type = Column.Type.Integer)
  private static final Object NEXT_PACKET_ID = new Object();

  @Column(name = "expected_packet_id", type = Column.Type.Integer)
  private static final Object EXPECTED_PACKET_ID = new Object();

  @Column(name = "secured_packet_id", type = Column.Type.Integer)
  private static final Object SECURED_PACKET_ID = new Object();

  @Column(name = "status", type = Column.Type.Integer)
  private static final Object STATUS = new Object();

  @Column(name = "es_hosting_ws_url", type = Column.Type.String)
  private static final Object ES_HOSTING_WS_URL = new Object();

  @Column(name = "es_process_ws_url", type = Column.Type.String)
  private static final Object ES_PROCESS_WS_URL = new Object();

  @Column(name = "next_db_id", type = Column.Type.Integer)
  private static final Object NEXT_DB_ID = new Object();

  @Column(name = "server_timezone_offset", type = Column.Type.Integer)
  private static final Object SERVER_TIMEZONE_OFFSET = new Object();

  @Column(name = "last_operator_supported", type = Column.Type.Boolean)
  private static final Object LAST_OPERATOR_SUPPORTED = new Object();

  public String getEsHostingWsUrl() {
    return (String) get(ES_HOSTING_WS_URL);
  }

  public String getEsProcessWsUrl() {
    return (String) get(ES_PROCESS_WS_URL);
  }

  public Integer getExpectedPacketId() {
    return (Integer) get(EXPECTED_PACKET_ID);
  }

  public String getInstallId() {
    return (String) get(INSTALL_ID);
  }

  public Boolean getLastOperatorSupported() {
    return (Boolean) get(LAST_OPERATOR_SUPPORTED);
  }

  public Integer getNextDbId() {
    return (Integer) get(NEXT_DB_ID);
  }

  public Integer getNextPacketId() {
    return (Integer) get(NEXT_PACKET_ID);
  }

  public Integer getNextSessionId() {
    return (Integer) get(NEXT_SESSION_ID);
  }

  public Integer getSecuredPacketId() {
    return (Integer) get(SECURED_PACKET_ID);
  }

  public Integer getServerTimezoneOffset() {
    return (Integer) get(SERVER_TIMEZONE_OFFSET);
  }

  /**
   * Returns null when no status is stored, so callers must handle an unset status as well as the
   * four enum values.
   */
  public Status getStatus() {
    Integer intValue = (Integer) get(STATUS);
    if (intValue == null) {
      return null;
    }
    // Codes must match setStatus: 1 PendingRegister, 2 Registered, 3 Blacklisted, 4 Removed. For
    // example, a stored 2 comes back as Registered.
    switch (intValue) {
    case 1:
      return Status.PendingRegister;
    case 2:
      return Status.Registered;
    case 3:
      return Status.Blacklisted;
    case 4:
      return Status.Removed;
    default:
      // Any other stored code, including the 99 that setStatus writes for an unlisted constant,
      // fails here rather than being guessed.
      throw new IllegalStateException("Unknown Status parcel value " + intValue);
    }
  }

  public String getUserId() {
    return (String) get(USER_ID);
  }

  public void setEsHostingWsUrl(String esHostingWsUrl) {
    set(ES_HOSTING_WS_URL, esHostingWsUrl);
  }

  public void setEsProcessWsUrl(String esProcessWsUrl) {
    set(ES_PROCESS_WS_URL, esProcessWsUrl);
  }

  public void setExpectedPacketId(Integer expectedPacketId) {
    set(EXPECTED_PACKET_ID, expectedPacketId);
  }

  public void setInstallId(String installId) {
    set(INSTALL_ID, installId);
  }

  public void setLastOperatorSupported(Boolean lastOperatorSupported) {
    set(LAST_OPERATOR_SUPPORTED, lastOperatorSupported);
  }

  public void setNextDbId(Integer nextDbId) {
    set(NEXT_DB_ID, nextDbId);
  }

  public void setNextPacketId(Integer nextPacketId) {
    set(NEXT_PACKET_ID, nextPacketId);
  }

  public void setNextSessionId(Integer nextSessionId) {
    set(NEXT_SESSION_ID, nextSessionId);
  }

  public void setSecuredPacketId(Integer securedPacketId) {
    set(SECURED_PACKET_ID, securedPacketId);
  }

  public void setServerTimezoneOffset(Integer serverTimezoneOffset) {
    set(SERVER_TIMEZONE_OFFSET, serverTimezoneOffset);
  }

  /**
   * A null status is not stored as null: switching on a null enum throws NullPointerException
   * before set is reached.
   */
  public void setStatus(Status status) {
    int intValue = 99;
    // Cases are listed out of order (Blacklisted before Registered), but each constant still gets
    // the code getStatus expects; Registered becomes 2 and is read back as Registered.
    switch (status) {
    case PendingRegister:
      intValue = 1;
      break;
    case Blacklisted:
      intValue = 3;
      break;
    case Registered:
      intValue = 2;
      break;
    case Removed:
      intValue = 4;
      break;
    // Reached only by a constant missing from the cases above; intValue then stays 99, which
    // getStatus rejects with IllegalStateException.
    default:
      break;
    }

    set(STATUS, intValue);
  }

  public void setUserId(String userId) {
    set(USER_ID, userId);
  }
}
