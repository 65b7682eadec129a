/*
 * Checked exception for the library that carries an optional status code and sub code beside the
 * message and cause, with the public constants as the status strings. Each constructor sets some
 * of cause, status and sub code and leaves the rest null. toString joins the class name, status,
 * substatus, message and the cause's own toString on one line.
 */
package se.kth.iss.ug2;

public class Ug2Exception extends Exception
{
    public static final String CONFIGFILENOTFOUND = "CONFIGNOTFOUND";
    /**
     * Holds the same string as CONFIGERROR, so a status compared against either constant matches
     * both.
     */
    public static final String CONFIGFILEERROR = "CONFIGERROR";
    public static final String CONFIGERROR = "CONFIGERROR";
    public static final String CONNECTIONERROR = "CONNECTIONERROR";
    public static final String TERMINATED = "TERMINATED";
    public static final String INTERNALERROR = "INTERNALERROR";
    public static final String SESSIONTERM = "SESSIONTERMINATED";
    public static final String SESSIONLOST = "SESSIONLOST";
    public static final String RPCFAILED = "RPCFAILED";
    public static final String NOTPERMITTED = "NOTPERMITTED";
    public static final String SERVERERROR = "SERVERERROR";
    public static final String PASSWORDENTRYNOTFOUND = "PASSWORDENTRYNOTFOUND";

    private String statusCode = null;
    private String statusSubCode = null;

    public Ug2Exception(String msg)
    {
        super(msg);
    }

    public Ug2Exception(String message, Exception ex)
    {
        super(message, ex);
    }

    public Ug2Exception(Throwable e, String msg, String statusCode)
    {
        super(msg, e);
        this.statusCode = statusCode;

    }

    public Ug2Exception(String msg, String statusCode, String statusSubCode)
    {
        super(msg);
        this.statusCode = statusCode;
        this.statusSubCode = statusSubCode;
    }

    public Ug2Exception(Ug2Exception e, String msg)
    {
        super(msg);
        // The cause is attached with initCause because super(msg) sets none; only the status code
        // is copied from the wrapped exception, not its sub code.
        super.initCause(e);
        this.statusCode = e.statusCode();
    }

    public Ug2Exception(String msg, String statusCode)
    {
        super(msg);
        this.statusCode = statusCode;
    }

    public String statusCode()
    {
        return this.statusCode;
    }
    
    public String subStatus()
    {
        return this.statusSubCode;
    }

    @Override
    public String toString()
    {
        StringBuilder message = new StringBuilder(this.getClass().getName());
        message.append(": ");
        // With status RPCFAILED, no sub code and message x, the result is the class name followed
        // by ": status=RPCFAILED: x".
        if(this.statusCode != null)
        {
            message.append("status=");
            message.append(this.statusCode);
        }
        if(this.statusSubCode != null)
        {
            message.append(", substatus=");
            message.append(this.statusSubCode);
        }
        message.append(": ");
        message.append(getLocalizedMessage());
        Throwable cause = this.getCause();
        if(cause != null)
        {
            message.append(": Triggered by: ");
            message.append(cause.toString());
        }
        return message.toString();
    }
}
