/*
 * Immutable log record of one operation, holding its time, operation, operator, who and reason
 * exactly as passed to the constructor, with no checks; arrays of these are what
 * Ug2Message.addOperationLog accepts.
 */
package se.kth.iss.ug2;

public class Ug2OperationLogEntry {

    private final long time;
    private final String operation;
    private final String operator;
    private final String who;
    private final String reason;

    public Ug2OperationLogEntry(long time, String operation, String operator, String who, String reason) {
        this.time = time;
        this.operation = operation;
        this.operator = operator;
        this.who = who;
        this.reason = reason;
    }

    public long time() {
        return time;
    }

    public String operation() {
        return operation;
    }

    public String operator() {
        return operator;
    }

    public String who() {
        return who;
    }

    public String reason() {
        return reason;
    }
}
