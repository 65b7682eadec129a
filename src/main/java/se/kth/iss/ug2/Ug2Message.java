/*
 * Declares the message contract: named string values are added and read back, with typed helpers
 * for ints, longs, booleans, object handles, arrays and domain records. Reads come in pairs:
 * Mandatory variants declare Ug2Exception and NoThrow variants don't. Adders split the same way,
 * into checked variants that declare Ug2Exception and NoCheck variants that don't. createReplyMsg
 * supplies the message that a reply is built on.
 */
package se.kth.iss.ug2;

import java.util.List;

import se.kth.iss.ug2server.SessionKey;

public interface Ug2Message {

    public Ug2Message createReplyMsg();

    public void addString(String name, String value) throws Ug2Exception;

    public void addStringNoCheck(String name, String value);

    public String readStringMandatory(String name) throws Ug2Exception;

    public String readStringNoThrow(String name);

    public int readIntNoThrow(String name);

    public int readIntMandatory(String name) throws Ug2Exception;

    public long readLongNoThrow(String name);

    /**
     * Returns a boxed Long, unlike the primitive long of readLongNoThrow, so its result type
     * allows null.
     */
    public Long getLong(String name);

    public String[] readArrayMandatory(String name) throws Ug2Exception;

    public List<String> readList(String name) throws Ug2Exception;

    public String[] readArrayNoThrow(String name);

    public Ug2ObjectHandle readObjectHandleNoThrow(String name);

    public Ug2ObjectHandle readObjectHandleMandatory(String name) throws Ug2Exception;

    public boolean readBool(String name) throws Ug2Exception;

    /**
     * Ticket and session info adders exist only as NoCheck variants, each with a single-item form
     * and a varargs form.
     */
    public void addTicketInfoArrayNoCheck(Ug2TicketInformation... ticketInfo);

    public void addTicketInfoNoCheck(Ug2TicketInformation ticketInfo);

    public void addInt(String name, int value) throws Ug2Exception;

    public void addLongNoCheck(String name, long value);

    public void addObjectHandle(Ug2ObjectHandle objh, String name) throws Ug2Exception;

    public void addArray(String[] values, String baseName) throws Ug2Exception;

    public void addArrayNoCheck(String[] values, String baseName);

    public void addArray(boolean[] values, String baseName) throws Ug2Exception;

    public void addChangeLogEntryArray(Ug2ChangeLogEntry... values) throws Ug2Exception;

    public void addAtomArray(Ug2Atom... atoms) throws Ug2Exception;

    public void addBadValueInformationArray(Ug2BadValueInformation[] bvi, String baseName) throws Ug2Exception;

    /**
     * Takes the whole Ug2GroupAdminProfile, whose getters throw NullPointerException until all
     * three lists are set.
     */
    public void addGroupAdminProfile(Ug2GroupAdminProfile gap) throws Ug2Exception;

    public Ug2AppData[] readAppDataArray(String name) throws Ug2Exception;

    public void addAppDataArray(Ug2AppData[] appData, String name) throws Ug2Exception;

    public void addOperationLog(Ug2OperationLogEntry[] operationLog, String name) throws Ug2Exception;

    public void addAccessTypeArray(Ug2AccessType[] accessTypes, String name) throws Ug2Exception;

    public void addSessionInfoNoCheck(Ug2SessionInformation sessionInfo);

    public void addSessionInfoArrayNoCheck(Ug2SessionInformation... sessionInfo);

    public void addSchema(Ug2Schema schema) throws Ug2Exception;

    public void addValues(String[] attributes, int numOfLookups, String[][] values) throws Ug2Exception;

    public void addLookupValues(String[][] values) throws Ug2Exception;

    /**
     * Takes the current and the new session key together and, unlike most adders here, declares no
     * Ug2Exception.
     */
    public void addSessionKey(SessionKey sessionKey, SessionKey newSessionKey);
}
