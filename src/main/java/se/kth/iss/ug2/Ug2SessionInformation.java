package se.kth.iss.ug2;

import java.util.Date;
import java.util.Vector;

/**
 *  A Ug2SessionInformation contains metadata regarding an
 *  open session.
 */
public class Ug2SessionInformation {
    private final String operator;
    private final String facility;
    private final Long sessionId;
    private final Date lastActiveOperation;
    private final Date creationTime;
    private final Date lastAccessed;
    private final String[] enabledRoles;
    
    /**
     * Create a new Ug2SessionInformation object. This is provided
     * for implementations of backends.
     * 
     * @param id the session identifier
     * @param username the user named by the session
     * @param system the system named by the session
     * @param timeCreated the time of session creation
     * @param timeAccessed the time of last access
     * @param timeActive the time of last operation
     * @param roles the roles currently enabled
     */
    public Ug2SessionInformation(final String id, final String username, final String system,
							final Date timeCreated, final Date timeAccessed, final Date timeActive,
							final String[] roles) {
	// This throws NumberFormatException when id is not a decimal long, for example "abc" or a
	// number above 9223372036854775807.
	this(Long.valueOf(Long.parseLong(id)), username, system, timeCreated, timeAccessed, timeActive, roles);
    }

    /**
     * Create a new Ug2SessionInformation object. This is provided
     * for implementations of backends.
     * 
     * @param id the session identifier
     * @param usr the user named by the session
     * @param sys the system named by the session
     * @param timeCreated the time of session creation
     * @param timeAccessed the time of last access
     * @param timeActive the time of last operation
     * @param roles the roles currently enabled
     */
    public Ug2SessionInformation(final Long id, final String usr, final String sys,
							final Date timeCreated, final Date timeAccessed, final Date timeActive,
							final String[] roles) {
    	// Stored values are used as given. Later toString and time accessors require the Date and
    	// role arguments to be non-null.
    	this.sessionId = id;
    	this.operator = usr;
    	this.facility = sys;
    	this.creationTime = timeCreated;
    	this.lastAccessed = timeAccessed;
    	this.lastActiveOperation = timeActive;
    	this.enabledRoles = roles;
    }
    
   	/**
    	* This static method fakes an APL from the given user and
    	* system names; null names are left out.
    	*
    	* @param usr the user object
    	* @param sys the system object
    	* @return a fake access path list
    	*/
	public static Ug2ObjectHandle[] fakeApl(final String usr, final String sys) {
        // A user handle always comes before a system handle, and a null name is skipped, so the
        // array has 0, 1 or 2 entries.
        final Vector<Ug2ObjectHandle> apl = new Vector<Ug2ObjectHandle>();
        if (usr != null) {
		    apl.add(new Ug2ObjectHandle("user", usr));
		}
	    	if (sys != null) {
		    apl.add(new Ug2ObjectHandle("system", sys));
		}
		final Ug2ObjectHandle[] fakeApl = new Ug2ObjectHandle[apl.size()];
		apl.toArray(fakeApl);
		return fakeApl;
	}
	
    /**
     * Get the APL for the session. This will contain the
     * usr and sys object handles but **will not** be
     * complete.
     *
     * @return The APL (Access Path List) for this session (partial)
     */
    public Ug2ObjectHandle[] apl() {
		// The list is rebuilt on every call from the operator and facility names.
		return fakeApl(this.operator, this.facility);
    }
    
    /**
     * Get the CPL for the session.
     *
     * @return The CPL (Collection Path List) for this session (empty)
     */
    public Ug2ObjectHandle[] cpl() {
		// A new empty array is returned each time, never null.
		return new Ug2ObjectHandle[0];
    }
    
    /**
     * Get the currently enabled roles.
     *
     * @return roles The currently enabled roles
     */
    public String[] enabledRoles() {
    	return enabledRoles;
    }
    
    /**
     * Get the name part of the current operator object.
     * This may be null if no operator is set.
     *
     * @return The current operator name
     */
    public String operator() {
    	return operator;
    }

    /**
     * Get the session facility.
     *
     * @return The current session facility
     */
    public String facility() {
    	return facility;
    }
    
    /**
     * Get the client IP addresses.
     *
     * @return The client IP address(es) associated with this session (empty)
     */
    public String[] clientIps() {
		return new String[0];
    }
    
    /**
     * Retrieve the session id.
     *
     * @return The session id
     * @see    #getSessionId()
     */
    public String id() {
    	// This throws NullPointerException if the session was built with a null Long id.
    	return sessionId.toString();
    }
    
    /**
     * Retrieve the session id.
     *
     * @return The session id
     * @see    #getSessionId()
     */
    public String sessionId() {
	return sessionId.toString();
    }
    
    /**
     * Retrieve the session id.
     *
     * @return The session id
     * @see    #sessionId()
     * @see    #id()
     */
    public Long getSessionId() {
	return sessionId;
    }
    
    /**
     * Retrieve the time the session was created.
     *
     * @return 	The time the session was created, in milliseconds since
     *      	January 1, 1970 GMT
     */
    public long created() {
	// This throws if timeCreated was null. The same holds for the other two time accessors.
	return creationTime.getTime();
    }
    
    /**
     * Retrieve the time the session was last accessed.
     *
     * @return 	The time the session was last accessed, in milliseconds since
     *      	January 1, 1970 GMT
     */
    public long lastAccessed() {
	return lastAccessed.getTime();
    }
    
    /**
     * Retrieve the time the session last was used in an operation.
     *
     * @return 	The time the session was last used in an operation, in milliseconds since
     *      	January 1, 1970 GMT
     */
    public long lastActiveOperation() {
	return lastActiveOperation.getTime();
    }
    
    /**
     * Display a SessionInformation in human readable form.
     *
     * @return A String representation of this SessionInformation object
     * @see   #toString(String)
     */
    @Override
    public String toString() {
	return toString("\n");
    }

    /**
     * Display a SessionInformation in human readable form.
     * 
     * @param lineBreakSequence the sequence to be inserted at line breaks
     * 
     * @return A String representation of this SessionInformation object
     * @see   #toString()
     */
    public String toString(String lineBreakSequence) {
	StringBuilder buf = new StringBuilder(256);
    // A null separator falls back to a newline, so toString() and toString(null) give the same
    // text.
    if (lineBreakSequence == null) {
    	lineBreakSequence = "\n";
    }
	buf.append("SessionId:     ").append(sessionId).append(lineBreakSequence);
	buf.append("Created:       ").append(creationTime.toString()).append(lineBreakSequence);
	buf.append("Last accessed: ").append(lastAccessed.toString()).append(lineBreakSequence);
	buf.append("Last active:   ").append(lastActiveOperation.toString()).append(lineBreakSequence);
	buf.append("Operator:      ").append(operator==null ? "Not set" : operator).append(lineBreakSequence);
	buf.append("Facility:      ").append(facility==null ? "Not set" : facility).append(lineBreakSequence);
	buf.append("Enabled roles: ");
	// Each role is followed by one space, so the line ends with a trailing space before the
	// separator. A null roles array makes this loop throw.
	for (String enabledRole : enabledRoles) {
	    buf.append(enabledRole).append(" ");
	}
    buf.append(lineBreakSequence);
	return buf.toString();
    }
	
} // eof: public class Ug2SessionInformation
