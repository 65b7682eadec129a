package se.kth.iss.ug2;

import java.util.Date;

/**
 * A Ug2TicketInformation describes a ticket. It should not be
 * confused with auth tickets.
 */
public class Ug2TicketInformation {
    private Ug2ObjectHandle subject;
    private Ug2ObjectHandle issuer;
    private Ug2ObjectHandle receiver;
    private final Date creationTime;
    private final String ticketId;

    /**
     * Create a Ug2TicketInformation with default values. This constructor
     * is not accessible from outside.
     */
    private Ug2TicketInformation() {
        // The private constructor sets a fresh creation time and no identifier, and leaves the
        // handles unset.
        this.creationTime = new Date();
        this.ticketId = null;
    }
    
    /**
     * Create a Ug2TicketInformation with given parameters.
     * This constructor is provided for implementations of backends.
     * 
     * @param subj the ticket subject
     * @param iss the ticket issuer
     * @param recv the ticket receiver
     * @param tid ticket identifier
     * @see #Ug2TicketInformation(Ug2TicketInformation)
     * @see #Ug2TicketInformation(Ug2ObjectHandle, Ug2ObjectHandle, Ug2ObjectHandle, String, long)
     */
    public Ug2TicketInformation(final Ug2ObjectHandle subj, final Ug2ObjectHandle iss, 
			Ug2ObjectHandle recv, String tid) {
        // The handles pass through the setters, so every constructor builds them the same way.
        this.setSubject(subj);
        this.setIssuer(iss);
        this.setReceiver(recv);
        this.ticketId = tid;
        this.creationTime = new Date();
    }
    
    /**
     * Create a Ug2TicketInformation with given parameters.
     * This constructor is provided for implementations of backends.
     * 
     * @param subj the ticket subject
     * @param iss the ticket issuer
     * @param recv the ticket receiver
     * @param tid ticket identifier
     * @param created creation time in milliseconds, as given by {@link #creationTime()}
     * @see #Ug2TicketInformation(Ug2TicketInformation)
     * @see #Ug2TicketInformation(Ug2ObjectHandle, Ug2ObjectHandle, Ug2ObjectHandle, String)
     */
    public Ug2TicketInformation(final Ug2ObjectHandle subj, final Ug2ObjectHandle iss, 
                final Ug2ObjectHandle recv, String tid, final long created) {
        this.setSubject(subj);
        this.setIssuer(iss);
        this.setReceiver(recv);
        this.ticketId = tid;
        // The created value is in milliseconds since the epoch, the same unit that
        // creationTime().getTime() yields.
        this.creationTime = new Date(created);
    }
    
    /**
     * Create a Ug2TicketInformation from an existing one. The
     * parameter may be null.
     * 
     * @param ti the Ug2TicketInformation to clone
     * @see #Ug2TicketInformation(Ug2ObjectHandle, Ug2ObjectHandle, Ug2ObjectHandle, String)
     * @see #Ug2TicketInformation(Ug2ObjectHandle, Ug2ObjectHandle, Ug2ObjectHandle, String, long)
     */
    public Ug2TicketInformation(Ug2TicketInformation ti) {
        if (ti == null) {
            // A null source gives epoch time 0 rather than the current time, which sets it apart
            // from a newly created ticket.
            this.creationTime = new Date(0);
            this.setSubject(null);
            this.setIssuer(null);
            this.setReceiver(null);
            this.ticketId = null;
        } else {
            // A new Date is built from the millisecond value, so the two tickets do not share a
            // Date.
            this.creationTime = new Date(ti.creationTime().getTime());
            this.setSubject((ti.subject()));
            this.setIssuer(ti.issuer());
            this.setReceiver(ti.receiver());
            this.ticketId = ti.id();
        }
    }
        
    /**
     * Sets the subject.
     * 
     * @param subj an object to set as subject
     * @see #subject()
     * @see #setIssuer(Ug2ObjectHandle)
     * @see #setReceiver(Ug2ObjectHandle)
     */
	private void setSubject(final Ug2ObjectHandle subj) {
		this.subject = new Ug2ObjectHandle(subj);
	}
	
	/**
	 * Sets the issuer.
	 * 
	 * @param iss an object to set as issuer
	 * @see #issuer()
	 * @see #setSubject(Ug2ObjectHandle)
	 * @see #setReceiver(Ug2ObjectHandle)
	 */
	private void setIssuer(final Ug2ObjectHandle iss) {
		this.issuer = new Ug2ObjectHandle(iss);
	}
	
	/**
	 * Sets the receiver.
	 * 
	 * @param recv an object to set as receiver
	 * @see #receiver()
	 * @see #setSubject(Ug2ObjectHandle)
	 * @see #setIssuer(Ug2ObjectHandle)
	 */
	private void setReceiver(final Ug2ObjectHandle recv) {
		this.receiver = new Ug2ObjectHandle(recv);
	}
	
	/**
	 * Retrieves a the subject of this ticket,
	 * i.e. what the ticket authorizes.
	 * 
	 * @return the ticket subject
	 * @see #issuer()
	 * @see #receiver()
	 */
	public Ug2ObjectHandle subject()	{
		return new Ug2ObjectHandle(subject);
	}
	
	/**
	 * Retrieves the issuer of this ticket,
	 * i.e. who granted the ticket.
	 * 
	 * @return the issuer of the ticket
	 * @see #subject()
	 * @see #receiver()
	 */
	public Ug2ObjectHandle issuer() {
	    return new Ug2ObjectHandle(issuer);
	}
	
	/**
	 * Retrieves the receiver of this ticket,
	 * i.e. who the ticket is granted to.
	 * 
	 * @return the receiver of the ticket
	 * @see #subject()
	 * @see #issuer()
	 */
	public Ug2ObjectHandle receiver() {
	    return new Ug2ObjectHandle(receiver);
	}
	
	/**
	 * Time of creation for this ticket.
	 * 
	 * @return date and time at which this ticket was created
	 */
	public Date creationTime() {
		// A fresh Date is returned, so callers changing it leave this ticket's time unaffected.
		return new Date(creationTime.getTime());
	}
	
    /**
     * The ticket identifier.
     * 
     * @return the ticket identifier, or null if none is set
     */
    public String id() {
	if (ticketId != null) {
	    return ticketId;
	}
	return null;
    }
        
    /**
     * Get a string with a ticket information.
     * This is intended only for display.
     * 
     * @return the information in human readable form
     */
    @Override
    public String toString() {
        // This relies on all three handles being non-null, which holds when the setters always
        // assign a new object.
        return ("Subject: " + subject.toString() + ", Issuer: " + 
                issuer.toString() + ", Receiver: " + 
                receiver.toString() + ", Creation time: " + 
                creationTime.toString());
    }
        
} // eof: public class Ug2TicketInformation
