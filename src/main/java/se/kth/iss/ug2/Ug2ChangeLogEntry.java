/*
 * Carries one change-log row as plain state with no checks: each setter stores its argument as
 * given, and until set, the long fields hold zero and the String fields hold null. In the shown
 * tests, TestDirectory.entry fills all thirteen fields. Ug2Msg writes an array of these rows and
 * reads it back, and Ug2Client.getChangeLogEntries returns them to callers.
 */
package se.kth.iss.ug2;

/**
 * Mutable bean holding one row of the change log: the database version and time of a change, the
 * changed object, attribute and value, and who made it in which session, request and transaction.
 */
public class Ug2ChangeLogEntry {

    /**
     * Row ordering key; TestDirectory derives time, request and transactionId from it, so version
     * 11 yields time 11000, request "request-11" and transaction 111.
     */
    private long dbVersion;
    private long time;
    private String ug2class;
    private String kthid;
    private String attribute;
    private String value;
    private String operation;
    private String operator;
    private String facility;
    /**
     * Kept as text, unlike the numeric transaction fields; the test rows all use "7".
     */
    private String session;
    private String request;
    /**
     * Together with transactionItem this places the change inside a transaction; the test rows use
     * 100 plus the version here and item 1.
     */
    private long transactionId;
    private long transactionItem;

    public long getDbVersion() { return dbVersion; }
    public void setDbVersion(long dbVersion) { this.dbVersion = dbVersion; }

    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }

    public String getUg2class() { return ug2class; }
    public void setUg2class(String ug2class) { this.ug2class = ug2class; }

    public String getKthid() { return kthid; }
    public void setKthid(String kthid) { this.kthid = kthid; }

    public String getAttribute() { return attribute; }
    public void setAttribute(String attribute) { this.attribute = attribute; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }

    public String getOperator() { return operator; }
    public void setOperator(String operator) { this.operator = operator; }

    public String getFacility() { return facility; }
    public void setFacility(String facility) { this.facility = facility; }

    public String getSession() { return session; }
    public void setSession(String session) { this.session = session; }

    public String getRequest() { return request; }
    public void setRequest(String request) { this.request = request; }

    public long getTransactionId() { return transactionId; }
    public void setTransactionId(long transactionId) { this.transactionId = transactionId; }

    public long getTransactionItem() { return transactionItem; }
    public void setTransactionItem(long transactionItem) { this.transactionItem = transactionItem; }

}
