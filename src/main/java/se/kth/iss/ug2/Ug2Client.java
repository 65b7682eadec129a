/*
 * Talks to a remote directory service by exchanging signed request and reply messages over a
 * pluggable transport; an HTTP transport can be built from a properties configuration. A session
 * starts with a prePing that learns the server session id, followed by a createSession call that
 * returns a numeric session id. Every later operation builds a message and passes it to doIt,
 * which adds session data, time, digest and authenticator, retries on server corrections, checks
 * protocol version, status and authenticator, and may adopt a new session key. Requests are signed
 * with a session key while it is young enough, otherwise with a key derived from the password. A
 * process-wide instance and a shared keep-alive scheduler live in static state.
 */
package se.kth.iss.ug2;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ug2Client {

    /**
     * Session state NOT_STARTED
     */
    public static final byte NOT_STARTED = -1;
    /**
     * Session state NORMAL
     */
    public static final byte NORMAL = 0;
    /**
     * Session state TERMINATED
     */
    public static final byte TERMINATED = 1;
    /**
     * A single daemon scheduler thread is shared by all clients and handed to
     * KeepAlive.startKeepAlive. Being a daemon, it does not keep the JVM running on its own.
     */
    private static final ScheduledExecutorService keepAliveService = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true).build());
    /**
     * Guards the lazy creation of the shared keepAlive, so two clients starting at the same moment
     * create only one.
     */
    private static final Object keepAliveLock = new Object();

    private static final Logger log = LoggerFactory.getLogger(Ug2Client.class);
    /**
     * Placeholder put into log text when the operation, the request id or the reply status is
     * absent.
     */
    private static final String MISSING = "<missing>";
    /**
     * Process-wide instance handed out by getInstance; it is replaced when a reuse ping fails.
     */
    private static Ug2Client theInstance;
    /**
     * Shared by all clients. The first startKeepAlivePinging creates it with that client's
     * interval and max unused time; later clients only register with it.
     */
    private static KeepAlive keepAlive = null;
    /**
     * Static, so every configuration-based construction overwrites it for all clients. It is 60
     * until init reads the property, whose default there is 300.
     */
    private static long maxUnusedTime = 60;
    private final Properties configuration = new Properties();
    /**
     * Holds one of the byte constants NOT_STARTED, NORMAL or TERMINATED; doIt refuses to send once
     * it is TERMINATED.
     */
    private final AtomicInteger state = new AtomicInteger(NOT_STARTED);
    private Transport channel;
    /**
     * Send time of the latest request that got through doIt's retry loop. It is EPOCH before the
     * first one, and sendKeepAlive restores it so pings do not count as use.
     */
    private Instant lastAccessed = Instant.EPOCH;
    /**
     * Server session id taken from a reply's serverSession field; while it is null, doIt runs a
     * prePing before the real call.
     */
    private String serverSessionId = null;
    private String requestIdBase;
    private Long sessionId;
    private String system;
    /**
     * Key derived from the password by stringToKey; used whenever no usable session key exists.
     */
    private byte[] systemKey;
    /**
     * The three underscored fields form one key record. They are read and written together under
     * the instance lock, so a key is never paired with another key's version or creation time.
     */
    private byte[] _sessionKey;
    private long _sessionKeyCreationTime;
    private long _sessionKeyVersion;
    /**
     * Maximum session key age reported by the server, compared against a millisecond age. It is 0
     * until a reply sets it, which makes doIt sign with the system key until then.
     */
    private long sessionKeyAgeMax;
    /**
     * Running average of server time corrections; each request starts from this adjustment.
     */
    private long serverTimeAdjust = 0;
    /**
     * Seconds between keep-alive pings; init starts no pinging when this is 0 or less.
     */
    private long keepAliveInterval = 30;

    /**
     * A version of -1 makes any non-negative version from a later reply win doIt's version
     * comparison.
     */
    private void clearSession() {
        /*
    	 * If set to null, can't use this instance of Ug2Client any longer
    	 */
        sessionId = null;
        _sessionKey = null;
        _sessionKeyVersion = -1;
    }

    /**
     * Resets the key state, then runs the full prePing and createSession handshake; ugPrefix
     * becomes the request id of those calls.
     */
    private void createCleanSession(String system, String password, Transport channel, String ugPrefix) throws Ug2Exception {
        clearSession();
        createSession(system, password, ugPrefix, channel);

        log.debug("New Ug2Client created. Session id: " + sessionId());
    }

    /**
     * Tries, in order, a readable file, a class-relative resource, a system class loader resource,
     * and finally a ResourceBundle under the name as given. Example: "ugclient3" is looked up as
     * file or resource "ugclient3.properties", and only if those fail as bundle "ugclient3".
     */
    private void loadConfiguration(String configurationName) throws Ug2Exception {
        String originalConfigurationName = configurationName;
        // The suffix is added only when absent, so "x.properties" is not doubled.
        if (!configurationName.endsWith(".properties")) {
            configurationName += ".properties";
        }

        InputStream inputStream;
        File configurationFile = new File(configurationName);
        if (configurationFile.canRead()) {
            try {
                inputStream = new FileInputStream(configurationName);
            } catch (FileNotFoundException ex) {
                throw new Ug2Exception("Configuration file " + configurationName + " not found", ex);
            }
        } else {
            // Class.getResourceAsStream resolves a name without a leading slash relative to this
            // class's package, so the system class loader is tried next for the classpath root.
            inputStream = this.getClass().getResourceAsStream(configurationName);
            if (inputStream == null) {
                inputStream = ClassLoader.getSystemClassLoader().getResourceAsStream(configurationName);
            }

            if (inputStream == null) {
                // Fall back to a resource bundle
                ResourceBundle conf = ResourceBundle.getBundle(originalConfigurationName);
                for (String key : Collections.list(conf.getKeys())) {
                    String value = conf.getString(key);
                    configuration.setProperty(key, value);
                }
                // The bundle values are already copied, so the stream loading below is skipped.
                return;
            }
        }

        try {
            configuration.load(inputStream);
        } catch (IOException ex) {
            throw new Ug2Exception("Can't load configuration properties from resource " + configurationName, ex);
        } finally {
            // Closing in finally releases the stream whether or not load succeeded; a close
            // failure is only logged.
            try {
                inputStream.close();
            } catch (Exception err) {
                log.warn("Failed to close config inputstream " + configurationName + ": " + err);
            }
        }

    }

    /**
     * Builds the HTTP transport and session from the loaded configuration, so loadConfiguration
     * must run first. Missing numeric properties fall back to a 600 second socket timeout, a 30
     * second keep-alive and a 300 second max unused time. Non-numeric values make Integer.parseInt
     * throw NumberFormatException.
     */
    private void init(String ugPrefix) throws Ug2Exception {
        String url = configuration.getProperty("ugclient3.serverURL");
        URL serverURL;
        try {
            serverURL = new URL(url);
        } catch (MalformedURLException ignored) {
            throw new Ug2Exception("Bad server URL: " + url, "CONFIGERROR");
        }
        String system = configuration.getProperty("ugclient3.system");
        String password = configuration.getProperty("ugclient3.password");
        int socketTimeOutInSeconds = Integer.parseInt(configuration.getProperty("ugclient3.socketTimeOutInSeconds", "600"));
        keepAliveInterval = Integer.parseInt(configuration.getProperty("ugclient3.sessionKeepAliveIntervalInSeconds", "30"));
        maxUnusedTime = Integer.parseInt(configuration.getProperty("ugclient3.clientMaxUnusedTimeInSeconds", "300"));
        // The interval is capped at the unused limit: with an interval of 400 and a limit of 300,
        // the interval becomes 300.
        if (keepAliveInterval > maxUnusedTime) {
            log.warn("Keep alive interval " + keepAliveInterval + " is greater than max unused time " + maxUnusedTime + ", setting keep alive interval = max unused time");
            keepAliveInterval = maxUnusedTime;
        }

        // One timeout value, in seconds, serves connect, write and read.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(socketTimeOutInSeconds, TimeUnit.SECONDS);
        client.setWriteTimeout(socketTimeOutInSeconds, TimeUnit.SECONDS);
        client.setReadTimeout(socketTimeOutInSeconds, TimeUnit.SECONDS);
        HttpTransport channel = new HttpTransport(serverURL, client);

        // The session is created before pinging starts, so keep-alive pings always have a session
        // id to carry.
        createCleanSession(system, password, channel, ugPrefix);

        if (keepAliveInterval > 0) {
            startKeepAlivePinging();
        }
    }

    /**
     * Uses the given transport as is and starts no keep-alive pinging; the caller may call
     * startKeepAlivePinging.
     */
    public Ug2Client(String system, String password, Transport channel, String ugPrefix) throws Ug2Exception {
        createCleanSession(system, password, channel, ugPrefix);
    }

    /**
     * Configuration must be loaded before init, which reads it.
     */
    public Ug2Client(String configurationName, String ugPrefix) throws Ug2Exception {
        loadConfiguration(configurationName);
        init(ugPrefix);
    }

    /**
     * Synchronized on the class, so concurrent callers share one instance. The configuration name
     * matters only when a new instance is built; a live instance is returned whatever name is
     * passed.
     */
    public static synchronized Ug2Client getInstance(String configurationName) throws Ug2Exception {

        if (configurationName == null) {
            configurationName = "ugclient3";
        }

        if (theInstance == null) {
            theInstance = new Ug2Client(configurationName, "INIT");
        } else {

            try {
                // A test ping checks that the cached session still works; any Ug2Exception leads
                // to a new instance.
                theInstance.ping("TEST");
            } catch (Ug2Exception ex) {
                log.warn("Failed to reuse Ug2Client instance", ex);
                // The old client is deregistered and marked TERMINATED before it is replaced, so
                // it refuses any further requests.
                theInstance.stopKeepAlivePinging();
                theInstance.setState(TERMINATED);
                theInstance = new Ug2Client(configurationName, "RECONNECT");
            }

        }

        return theInstance;
    }

    public static Ug2Client getInstance() throws Ug2Exception {
        return getInstance(null);
    }

    /**
     * Sends one query and returns the verified reply. It throws Ug2Exception for a terminated
     * session, a transport failure, exhausted time, key-age or server-session corrections, a
     * protocol mismatch, any status other than OK, or a failed authenticator or challenge check.
     * Every public operation goes through it, and prePing calls back into it.
     */
    private Ug2Msg doIt(Ug2Msg query) throws Ug2Exception {
        // Gives the query this client's request id base when the query has none of its own.
        setDefaultRequestIdBaseIfBaseMissing(query);

        /*
		 * Retrieve logging and required info from query.
		 */
        String logPrefix = "ReqId: " + query.getId() + ": ";
        StringBuilder logBuf = new StringBuilder();
        String op = query.readStringMandatory("operation");
        String requestId = query.readStringMandatory("requestID");
        if (op == null) {
            op = MISSING;
        }
        // A prePing is sent before any session exists, so it skips the session id and the nested
        // prePing below.
        boolean prePing = op.equals("prePing");
        if (requestId == null) {
            requestId = MISSING;
        }

        logBuf.append(logPrefix).append(" . Operation to send: ").append(op).append(". Thread: ").append(Thread.currentThread().getName());
        log.debug(logPrefix + logBuf.toString());

        // Only TERMINATED is refused; NOT_STARTED passes, so the prePing and createSession of the
        // handshake can be sent.
        if (state.get() == TERMINATED) {
            throw new Ug2Exception("Session terminated (" + sessionId() + ")", "TERMINATED");
        }
        /*
		 * Add session id to query (needed by server if session key is not sent for
		 * authentication purposes).
		 */
        if (!prePing && !op.equals("createSession")) {
            // sessionId must already be set here. createSession is exempt because it is the call
            // that obtains it.
            query.addStringNoCheck("sessionId", sessionId.toString());
        }

        /*
		 * Prepare query for sending by adding server session id, if any 
		 */
        if (serverSessionId == null && !prePing) {
            // The first real call learns the server session id through a nested prePing that
            // carries no credentials.
            prePing(null, null, requestId);
        }
        if (serverSessionId != null) {
            query.addString("serverSession", serverSessionId);
        }

        /*
		 * Add a compressed session key to the query (if available) and record the
		 * key version.
		 */
        byte[] sessionKey;
        long sessionKeyVersion;
        long sessionKeyCreationTime;
        // Takes a snapshot of key, version and time under the same lock that writes them.
        synchronized (this) { // only to make sure we only read the ones matching together
            sessionKey = _sessionKey;
            sessionKeyVersion = _sessionKeyVersion;
            sessionKeyCreationTime = _sessionKeyCreationTime;
        }

        long sessionKeyAge = System.currentTimeMillis() - sessionKeyCreationTime;
        byte[] key;
        // The session key is used only while younger than a third of sessionKeyAgeMax. With a max
        // of 90000, a key aged 30000 or more falls back to the system key, which also clears the
        // stored key. While the max is still 0, every age is at least 0, so the system key is
        // used.
        if (sessionKey == null || sessionKeyAge >= sessionKeyAgeMax / 3) {
            revertToSystemKey();
            key = systemKey;
        } else {
            key = sessionKey;
            // The version tells the server which session key signed the request.
            query.addLong("sessionKeyVersion", sessionKeyVersion);
        }

        /*
		 * Send the query. If the query fails because of time mismatch or key age,
		 * possibly repeat query a limited number of times with corrections.
		 */
        long reqTime, respTime;
        Ug2Msg reply;

        try {

            int nTimeFailures = 0;
            // Local copy of the adjustment, refined within this call; the shared average is
            // updated separately.
            long timeAdjust = serverTimeAdjust;
            int nAgeFailures = 0;

            int nServerSessionFailures = 0;

            boolean timeFailure, ageFailure, serverSessionFailure;

            // Each pass stamps time, digest and authenticator again, because the corrections below
            // may change the adjustment, the key or the fields. The loop ends on a pass with no
            // correction, or when a correction reaches its limit.
            for (;;) {

                timeFailure = false;
                ageFailure = false;
                serverSessionFailure = false;

                query.addTime(timeAdjust);
                query.addMessageDigest();
                query.addAuthenticator(key);

                reqTime = (new Date()).getTime();
                reply = channel.rpc(query);
                respTime = (new Date()).getTime();

                // channel.rpc failures arrive as Ug2Exception in the catch below; a null reply is
                // turned into one here.
                if (reply == null) {
                    throw new Ug2Exception("Ug2Channel object unexpectedly returned null.");
                }

                // A timeOffset in the reply means the server rejected the request time; this code
                // treats -1 as absent.
                long timeOffset = reply.readLongNoThrow("timeOffset");
                if (timeOffset != -1) {
                    // The global average receives the full corrected adjustment, not the damped
                    // local one.
                    updateServerTimeAdjustment(timeAdjust + timeOffset);
                    // This simplifies to timeAdjust + timeOffset/(n+1), which damps later
                    // corrections. From 0 with offset 1000, the first pass gives 1000; an offset
                    // of 200 on the second pass gives (1000+1000+200)/2 = 1100.
                    timeAdjust = (nTimeFailures * timeAdjust + timeAdjust + timeOffset) / (nTimeFailures + 1);
                    log.info(logPrefix + "Offset " + timeOffset + ", changing local adjustment to " + timeAdjust);
                    timeFailure = true;
                    nTimeFailures++;
                }

                // A sessionKeyAgeMax in the reply always records the server's limit. For any
                // operation other than createSession it also counts as a refused key, so the
                // request is signed again with the system key and names the system.
                long keyAgeMax = reply.readLongNoThrow("sessionKeyAgeMax");
                if (keyAgeMax != -1) {
                    sessionKeyAgeMax = keyAgeMax;

                    if (!op.equals("createSession")) {
                        ageFailure = true;
                        nAgeFailures++;
                        query.addString("system", system);
                        revertToSystemKey(); // instead of setting to null or making it complex for tracking
                        key = systemKey;
                        // Removing the version tells the server that no session key signed the
                        // request.
                        query.remove("sessionKeyVersion");
                    }
                }

                // A serverSession in the reply replaces the stored id, and the request is sent
                // again under it, signed with the system key.
                String serverSession = reply.readStringNoThrow("serverSession");
                if (serverSession != null) {
                    serverSessionId = serverSession;
                    serverSessionFailure = true;
                    nServerSessionFailures++;
                    query.addString("serverSession", serverSessionId);
                    query.addString("system", system);
                    revertToSystemKey(); // instead of setting to null or making it complex for tracking
                    key = systemKey;
                    query.remove("sessionKeyVersion");
                }

                boolean retry = false;

                // Each failure type is counted against its own limit. The eighth time failure
                // leaves nTimeFailures at 8, which is not below 8, so there is no retry; age
                // failures allow one retry and server-session failures three.
                if (timeFailure && nTimeFailures < 8) {
                    retry = true;
                }
                if (ageFailure && nAgeFailures < 2) {
                    retry = true;
                }
                // This is an assignment rather than an or. For a prePing, a server-session change
                // therefore ends the loop even if a time retry was set, since learning that id is
                // what a prePing is for.
                if (serverSessionFailure && nServerSessionFailures < 4) {
                    retry = !prePing;
                }

                if (!retry) {
                    break;
                }

            }

            // Flags still set here belong to the final pass, meaning a correction reached its
            // limit.
            if (timeFailure) {
                throw new Ug2Exception(
                    "Failed to meet servers time demands (system time wrong?)",
                    "CONNECTIONERROR");
            }

            if (ageFailure) {
                throw new Ug2Exception(
                    "Server claims session key is too old, even when using system key " + "(should not happen)",
                    "CONNECTIONERROR");

            }

            // For a prePing, a new server session id is the expected outcome, not an error.
            if (serverSessionFailure && !prePing) {
                throw new Ug2Exception(
                    "Too many server session changes (server session ID reject even after " + nServerSessionFailures + " retries)", "CONNECTIONERROR");
            }

        } catch (Ug2Exception e) {

            logBuf.setLength(0);
            logBuf.append(". Operation: ").append(op);
            logBuf.append(". Ug2Exception caught. Status: ").append(e.statusCode()).append(". Msg: ").append(e.getMessage());
            logBuf.append(". Thread: ").append(Thread.currentThread().getName());

            // Transport and server errors are logged as warnings, lost sessions and connection
            // errors as errors, everything else at debug. The exception is then rethrown
            // unchanged.
            if ("RPCFAILED".equals(e.statusCode()) || "SERVERERROR".equals(e.statusCode())) {

                log.warn(logPrefix + logBuf.toString());

            } else if ("SESSIONLOST".equals(e.statusCode()) || "CONNECTIONERROR".equals(e.statusCode())) {

                log.error(logPrefix + logBuf.toString());

            } else {

                log.debug(logPrefix + logBuf.toString());

            }

            throw e;

        }

        if (respTime == 0) {
            respTime = (new Date()).getTime(); // Just to allow zero time responses (improbable)!
        }

        // Set last update time of object
        logBuf.setLength(0);
        logBuf.append(". Operation: ").append(op);
        logBuf.append(". Duration: ");
        logBuf.append((respTime - reqTime) / 1000D).append(" seconds.");

        // The send time, not the reply time, is recorded as the last access.
        lastAccessed = Instant.ofEpochMilli(reqTime);

        /*
		 * Check protocol version.
		 */
        String protocolVersion = reply.readStringNoThrow("protocolVersion");
        if (protocolVersion == null) {
            throw new Ug2Exception("No protocol version supplied from server "
                + "(perhaps server is pre major version 3)",
                "INTERNALERROR");
        }

        // Splits into at most two parts: "3.2" gives ["3","2"], "3.2.1" gives ["3","2.1"], and "3"
        // gives one part and is rejected.
        String[] protocolVersionParts = protocolVersion.split("\\.", 2);
        if (protocolVersionParts.length != 2) {
            throw new Ug2Exception("Bad protocol version format received from server: "
                + protocolVersion,
                "INTERNALERROR");
        }

        String protocolVersionMajor = protocolVersionParts[0];
        // Only the major part must match Ug2Protocol's; any minor version is accepted.
        if (!protocolVersionMajor.equals(Ug2Protocol.PROTOCOL_VERSION_MAJOR)) {
            throw new Ug2Exception("Server has another major protocol ("
                + protocolVersionMajor
                + ") version than client ("
                + Ug2Protocol.PROTOCOL_VERSION_MAJOR
                + ")",
                "INTERNALERROR");
        }

        /*
		 * Handle status code. messages + exceptions & logging magic
		 */
        String status = reply.readStringNoThrow("status");
        if (status == null) {
            status = MISSING;
        }
        logBuf.append(" Status: ").append(status);

        // Every status except OK throws after logging. That includes WARNING, whose exception also
        // carries the reply's code field. Details, when present, are added to both message and
        // log.
        switch (status) {
            case "OK":
                break;
            case "NOTPERMITTED":
                String details = reply.readStringNoThrow("details");
                logBuf.append(". Msg: ");
                Ug2Exception e;
                logBuf.append("Operation not permitted. ");
                if (details != null) {
                    logBuf.append(" Server message: ").append(details);
                    e = new Ug2Exception("Operation not permitted: " + details, status);
                } else {
                    e = new Ug2Exception("Operation not permitted.", status);
                }
                log.warn(logPrefix + logBuf.toString());
                throw e;
            case "NOTFOUND":
                details = reply.readStringNoThrow("details");
                logBuf.append(". Msg: ");
                if (details != null) {
                    logBuf.append("Object not found.");
                    logBuf.append(" Server message: ").append(details);
                    e = new Ug2Exception("Object not found: " + details, status);
                } else {
                    logBuf.append("Object not found.");
                    e = new Ug2Exception("Object not found.", status);
                }
                log.warn(logPrefix + logBuf.toString());
                throw e;
            case "NOTUNIQUE":
                details = reply.readStringNoThrow("details");
                logBuf.append(". Msg: ");
                if (details != null) {
                    logBuf.append("Object specification is not unique.");
                    logBuf.append(" Server message: ").append(details);
                    e = new Ug2Exception("Object specification is not unique: " + details, status);
                } else {
                    logBuf.append("Object specification is not unique.");
                    e = new Ug2Exception("Object specification is not unique", status);
                }
                log.warn(logPrefix + logBuf.toString());
                throw e;
            case "EXISTS":
                details = reply.readStringNoThrow("details");
                logBuf.append(". Msg: ");
                if (details != null) {
                    logBuf.append("Object already exists.");
                    logBuf.append(" Server message: ").append(details);
                    e = new Ug2Exception("Object already exists: " + details, status);
                } else {
                    logBuf.append("Object already exists.");
                    e = new Ug2Exception("Object already exists.", status);
                }
                log.warn(logPrefix + logBuf.toString());
                throw e;
            case "AUTHFAIL":
                details = reply.readStringNoThrow("details");
                logBuf.append(". Msg: ");
                if (details != null) {
                    logBuf.append("Authentication failed.");
                    logBuf.append(" Server message: ").append(details);
                    e = new Ug2Exception("Authentication failed: " + details, status);
                } else {
                    logBuf.append("Authentication failed.");
                    e = new Ug2Exception("Authentication failed.", status);
                }
                log.warn(logPrefix + logBuf.toString());
                throw e;
            case "INTERNALSERVERERROR":
                details = reply.readStringNoThrow("details");
                logBuf.append(". Msg: ");
                if (details != null) {
                    logBuf.append("Internal server error.");
                    logBuf.append(" Server message: ").append(details);
                    e = new Ug2Exception("Internal server error: " + details, status);
                } else {
                    logBuf.append("Internal server error.");
                    e = new Ug2Exception("Internal server error.", status);
                }
                log.warn(logPrefix + logBuf.toString());
                throw e;
            case "FAIL":
                details = reply.readStringNoThrow("details");
                logBuf.append(". Msg: ");
                if (details != null) {
                    logBuf.append("Operation failed.");
                    logBuf.append(" Server message: ").append(details);
                    e = new Ug2Exception("Operation failed: " + details, status);
                } else {
                    logBuf.append("Operation failed.");
                    e = new Ug2Exception("Operation failed.", status);
                }
                log.warn(logPrefix + logBuf.toString());
                throw e;
            case "WARNING":
                logBuf.append(". Msg: ");
                logBuf.append("Operation OK but server warning issued.");
                e = new Ug2Exception("Operation OK but server warning issued.", status, reply.readStringNoThrow("code"));
                log.warn(logPrefix + logBuf.toString());
                throw e;
            case "ILLEGALDATA":
                details = reply.readStringNoThrow("details");
                logBuf.append(". Msg: ");
                if (details != null) {
                    logBuf.append("Data provided in the rpc call was incorrect.");
                    logBuf.append(" Server message: ").append(details);
                    e = new Ug2Exception("Illegal data: " + details, status);
                } else {
                    logBuf.append("Data provided in the rpc call was incorrect.");
                    e = new Ug2Exception("Illegal data.", status);
                }
                log.warn(logPrefix + logBuf.toString());
                throw e;
            default:
                details = reply.readStringNoThrow("details");
                logBuf.append(". Msg: ");
                if (details != null) {
                    logBuf.append("Unknown status code received from server.");
                    logBuf.append(" Server message: ").append(details);
                    e = new Ug2Exception("Unknown status code received from server: " + details, status);
                } else {
                    logBuf.append("Unknown status code received from server.");
                    e = new Ug2Exception("Unknown status code received from server.", status);
                }
                log.warn(logPrefix + logBuf.toString());
                throw e;
        }

        log.debug(logPrefix + logBuf.toString());

        /*
		 * Check authenticator
		 */
        reply.checkAuthenticator(key);
        // The server must answer the query's challenge plus one: a challenge of 41 needs a reply
        // challenge of 42.
        if (query.challenge() + 1 != reply.challenge()) {
            throw new Ug2Exception("Server failed client challenge.");
        }

        // The new key is read using the key that signed this request.
        byte[] newSessionKey = reply.readSessionKey(key);
        if (newSessionKey != null) {
            long newSessionKeyVersion = reply.readLongNoThrow("sessionKeyVersion");
            synchronized (this) {
                // Only a higher version replaces the stored key, so a late reply from a concurrent
                // call cannot bring back an older key. After revertToSystemKey the version is -1,
                // so any non-negative version wins.
                if (newSessionKeyVersion > _sessionKeyVersion) {
                    _sessionKey = newSessionKey;
                    _sessionKeyVersion = newSessionKeyVersion;
                    _sessionKeyCreationTime = System.currentTimeMillis();
                }
            }
        }

        return reply;
    }

    /**
     * Fills in a base only when the query lacks one and this client has one set.
     */
    private void setDefaultRequestIdBaseIfBaseMissing(Ug2Msg query) {
        if (query.getRequestIdBase() == null && getRequestIdBase() != null) {
            query.setRequestId(getRequestIdBase(), query.getId());
        }
    }

    /**
     * Registers this client with the shared KeepAlive, creating and scheduling it on first use;
     * later clients reuse its interval and limit.
     */
    public void startKeepAlivePinging() {
        synchronized (keepAliveLock) {
            if (keepAlive == null) {
                keepAlive = new KeepAlive(keepAliveInterval, maxUnusedTime);
                keepAlive.startKeepAlive(keepAliveService);
            }
        }
        keepAlive.addClient(this);
    }

    /**
     * Removes only this client; the shared KeepAlive and its schedule stay in place.
     */
    public void stopKeepAlivePinging() {
        if (keepAlive != null) {
            keepAlive.removeClient(this);
        }
    }

    /**
     * Wraps one object and one attribute into the array form, with values[0][0] holding the value
     * list for that pair.
     */
    public void setData(String className,
        String attributeName,
        String attributeValue,
        String setAttributeName,
        String[] setAttributeValues,
        String requestId) throws Ug2Exception {

        String[] objects = new String[1];
        String[] attributes = new String[1];
        String[][][] values = new String[1][1][];

        objects[0] = attributeValue;
        attributes[0] = setAttributeName;
        values[0][0] = setAttributeValues;

        setData(className, attributeName, objects, attributes, values, requestId);
    }

    /**
     * Value lists are sent under "value-<object>-<attribute>", so object 1, attribute 2 goes under
     * "value-1-2". A null outer array sends no values; the inner arrays must be non-null because
     * their lengths are read.
     */
    public void setData(String className,
        String attributeName,
        String[] attributeValues,
        String[] setAttributeNames,
        String[][][] setAttributeValues,
        String requestId) throws Ug2Exception {

        Ug2Msg query = new Ug2Msg("setData", requestId);
        query.addString("class", className);
        query.addString("keyAttribute", attributeName);
        query.addArray(attributeValues, "object");

        query.addArray(setAttributeNames, "attribute");

        if (setAttributeValues != null) {
            for (int obj = 0; obj < setAttributeValues.length; obj++) {
                for (int attr = 0; attr < setAttributeValues[obj].length; attr++) {
                    query.addArray(setAttributeValues[obj][attr], "value-" + obj + "-" + attr);
                }
            }
        }

        doIt(query);

    }

    /**
     * Reads attribute values for several objects. The result is indexed
     * [attribute][object][value], with null for objects whose status is not OK.
     */
    public Ug2DataResult getData(String className,
        String attributeName,
        String[] attributeValues,
        String[] gotAttributeNames,
        String requestId) throws Ug2Exception {

        Ug2Msg query = new Ug2Msg("getData", requestId);
        query.addString("class", className);
        query.addString("keyAttribute", attributeName);
        query.addArray(attributeValues, "object");

        query.addArray(gotAttributeNames, "attribute");

        Ug2Msg result = doIt(query);

        String[] objectStatus = result.readArrayMandatory("objectStatus");

        String[][][] values = new String[gotAttributeNames.length][][];

        for (int iAttr = 0; iAttr < gotAttributeNames.length; iAttr++) {
            values[iAttr] = new String[attributeValues.length][];
            // Each attribute's data result is a stream holding, for every OK object in order, an
            // int count followed by that many modified UTF-8 strings; non-OK objects have no
            // entry. Statuses OK, NOTFOUND, OK with stream 1,"a",0 give {"a"}, null, {}.
            ByteArrayInputStream bais = new ByteArrayInputStream(result.readDataResult(iAttr));
            DataInputStream dis = new DataInputStream(bais);
            for (int iObj = 0; iObj < attributeValues.length; iObj++) {
                // objectStatus needs one entry per lookup value, in the same order as
                // attributeValues.
                if (objectStatus[iObj].equals("OK")) {
                    try {
                        int nValues = dis.readInt();
                        values[iAttr][iObj] = new String[nValues];
                        for (int iVal = 0; iVal < nValues; iVal++) {
                            values[iAttr][iObj][iVal] = dis.readUTF();
                        }
                    } catch (IOException e) {
                        throw new Ug2Exception("Failed to read compressed data result", e);
                    }
                } else {
                    values[iAttr][iObj] = null;
                }
            }
        }

        return new Ug2DataResult(attributeValues, gotAttributeNames, objectStatus, values, true);
    }

    /**
     * Single-attribute form that throws on the first object whose status is not OK, using that
     * status as the code.
     */
    public String[][] getData(String className,
        String keyAttributeName,
        String[] objectLookupValues,
        String getAttributeName,
        String requestId) throws Ug2Exception {

        Ug2DataResult res = getData(className, keyAttributeName, objectLookupValues, new String[]{getAttributeName}, requestId);
        int n = objectLookupValues.length;
        String[][] result = new String[n][];
        for (int i = 0; i < n; i++) {
            if (!res.status(i).equals("OK")) {
                throw new Ug2Exception("Can't retrieve data for " + className + "/"
                    + keyAttributeName + "=" + objectLookupValues[i], res.status(i));
            }
            result[i] = res.values(i, 0);
        }
        return result;
    }

    /**
     * Row i holds the returnAttribute values of objects matching lookup value i, read from keys
     * "object-0", "object-1" and so on. A negative count makes it return null.
     */
    public String[][] findObjects(String className,
        String attributeName,
        String[] attributeValues,
        String returnAttribute,
        String requestId) throws Ug2Exception {

        Ug2Msg query = new Ug2Msg("findObjects", requestId);
        query.addString("class", className);
        query.addString("lookupAttribute", attributeName);
        query.addString("keyAttribute", returnAttribute);
        query.addArray(attributeValues, "lookupValue");
        Ug2Msg result = doIt(query);

        String[][] retval = null;
        StringBuilder objArrTag = (new StringBuilder("object").append("-"));
        int tagLen = objArrTag.length();

        int numObjArr = result.readIntMandatory("numOfLookupValues");
        if (numObjArr < 0) {
            return retval;
        }
        retval = new String[numObjArr][];
        for (int i = 0; i < numObjArr; i++) {
            // The builder is cut back to "object-" after each key: length 7 grows to "object-12"
            // and returns to "object-".
            objArrTag.append(i);
            retval[i] = result.readArrayMandatory(objArrTag.toString());
            objArrTag.setLength(tagLen);
        }
        return retval;
    }

    /**
     * Returns the matches for the single lookup value.
     */
    public String[] findObjects(String className,
        String attributeName,
        String attributeValue,
        String returnAttribute,
        String requestId) throws Ug2Exception {

        String[][] result = findObjects(className, attributeName, new String[]{attributeValue}, returnAttribute, requestId);

        return result[0];
    }

    /**
     * Returns null for no match and the only value for one match; it throws when more than one
     * object matches.
     */
    public String findObject(String className,
        String attributeName,
        String attributeValue,
        String returnAttribute,
        String requestId) throws Ug2Exception {

        String[][] result = findObjects(className, attributeName, new String[]{attributeValue}, returnAttribute, requestId);
        if (result[0].length == 0) {
            return null;
        }
        if (result[0].length != 1) {
            throw new Ug2Exception("The lookup value is not unique, there are "
                + result[0].length + " " + className
                + "objects with the value \"" + attributeValue
                + "\" for attribute " + attributeName);
        }
        return result[0][0];
    }

    /**
     * Fixed to class group and attribute ug1name; the matches come back as a list.
     */
    public List<String> groupsMatching(String key, String requestId) throws Ug2Exception {

        Ug2Msg query = new Ug2Msg("objectsMatching", requestId);
        query.addString("class", "group");
        query.addString("attribute", "ug1name");
        query.addString("value", key);
        Ug2Msg result = doIt(query);

        return result.readList("object");
    }

    public String[] objectsMatching(String className, String attributeName, String key, String requestId) throws Ug2Exception {

        Ug2Msg query = new Ug2Msg("objectsMatching", requestId);
        query.addString("class", className);
        query.addString("attribute", attributeName);
        query.addString("value", key);
        Ug2Msg result = doIt(query);

        return result.readArrayMandatory("object");
    }

    public Ug2Schema getSchema(String requestId) throws Ug2Exception {

        Ug2Msg query = new Ug2Msg("getSchema", requestId);
        Ug2Msg result = doIt(query);
        return result.readSchema();
    }

    /**
     * Success means only that doIt returned; the reply content is not kept.
     */
    public void ping(String pingId) throws Ug2Exception {
        Ug2Msg query = new Ug2Msg("ping", pingId);
        doIt(query).toMap();
    }

    /**
     * Run by the keep-alive. Any Throwable is caught here and stops pinging for this client.
     */
    void sendKeepAlive() {
        Instant used = lastAccessed;
        try {
            ping("KeepAlive-" + sessionId);
            // A keep-alive ping is no use of the client, so it does not keep the client from being forgotten.
            lastAccessed = used;
        } catch (Throwable e) {
            log.warn("Keep-alive ping failed for " + sessionId + ", will stop pinging", e);
            stopKeepAlivePinging();
        }
    }

    /**
     * Sends the prePing that learns the server session id. If the server answers NOTFOUND with a
     * message ending "No system key, provide system password!", and both system and password are
     * given, the same query is sent again with the password. Otherwise the exception is rethrown.
     */
    public void prePing(String system, String password, String requestId) throws Ug2Exception {
        Ug2Msg query = Ug2Msg.makeEmptyMsg();
        query.addStringNoCheck("operation", "prePing");
        // The suffix marks the request id, so "INIT" becomes "INIT_prePing".
        query.addStringNoCheck("requestID", requestId + "_prePing");
        if (system != null) {
            query.addStringNoCheck("system", system);
        }

        try {
            doIt(query);
        } catch (Ug2Exception e) {
            String code = e.statusCode();
            if (code != null && code.equals("NOTFOUND")) {
                String msg = e.getMessage();
                if (msg != null && msg.endsWith("No system key, provide system password!")) {
                    // doIt's nested prePing passes no credentials, so there the missing system key
                    // surfaces as this NOTFOUND exception.
                    if (system == null || password == null) { // This will happen without system set
                        throw e;
                    }
                    query.addStringNoCheck("password", password);
                    doIt(query);
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    public long currentVersion(String requestId) throws Ug2Exception {
        Ug2Msg query = new Ug2Msg("currentVersion", requestId);
        Ug2Msg result = doIt(query);
        return result.readLongMandatory("version");

    }

    /**
     * Acts only on a NORMAL session. Whatever the request's outcome, pinging stops and the state
     * becomes TERMINATED, so the client refuses later calls.
     */
    public void terminateSession(String requestId) {
        if (state.get() == NORMAL) {
            log.info("Terminating session " + sessionId);
            Ug2Msg query = new Ug2Msg("terminateSession", requestId);
            try {
                doIt(query);
            } catch (Throwable e) {
                log.warn("Ug2Client: terminateSession (): "
                    + "ReqId: " + query.getId() + ". "
                    + "SessId: " + sessionId() + ". "
                    + "Caught " + e.getClass().getName() + " during termination.", e);
            }
            stopKeepAlivePinging();
            state.set(TERMINATED);
        }
    }

    /**
     * Returns every object of the class that has the attribute.
     */
    public String[] allObjectsHaving(String className, String attributeName, String requestId) throws Ug2Exception {
        Ug2Msg query = new Ug2Msg("allObjectsHaving", requestId);
        query.addString("class", className);
        query.addString("attribute", attributeName);
        Ug2Msg result = doIt(query);
        return result.readArrayMandatory("object");
    }

    /**
     * The same call fixed to class user and attribute kthid, returned as a list.
     */
    public List<String> allUsers(String requestId) throws Ug2Exception {
        Ug2Msg query = new Ug2Msg("allObjectsHaving", requestId);
        query.addString("class", "user");
        query.addString("attribute", "kthid");
        Ug2Msg result = doIt(query);
        return result.readList("object");
    }

    /**
     * Row i holds the values of attribute i, read from reply key "value-" + i.
     */
    public String[][] accumulateGroupData(String aGroup, String[] anAttList,
        boolean excludeDirect, String requestId) throws Ug2Exception {
        Ug2Msg query = new Ug2Msg("accumulateGroupData", requestId);
        query.addString("kthid", aGroup);
        query.addArray(anAttList, "attribute");
        query.addBool("excludeDirect", excludeDirect);
        Ug2Msg result = doIt(query);
        String[][] res = new String[anAttList.length][];
        for (int i = 0; i < anAttList.length; ++i) {
            res[i] = result.readArrayMandatory("value-" + i);
        }
        return res;
    }

    /**
     * Single-attribute form with excludeDirect false.
     */
    public String[] accumulateGroupData(String aGroup, String anAtt, String requestId) throws Ug2Exception {
        return (accumulateGroupData(aGroup,
            new String[]{anAtt},
            false, requestId)[0]);
    }

    /**
     * dir_mem and ind_mem are sent as excludeDirect and excludeIndirect; the reply's "group" array
     * is returned.
     */
    public String[] membership(String ug2class, String kthId, boolean dir_mem, boolean ind_mem, String requestId) throws Ug2Exception {
        Ug2Msg query = new Ug2Msg("membership", requestId);
        query.addString("class", ug2class);
        query.addString("kthid", kthId);
        query.addBool("excludeDirect", dir_mem);
        query.addBool("excludeIndirect", ind_mem);
        Ug2Msg result = doIt(query);
        return result.readArrayMandatory("group");
    }

    public Ug2ChangeLogEntry[] getChangeLogEntries(long length,
        long minVersion,
        long maxVersion,
        long minTime,
        long maxTime,
        String logClass,
        String logKthid,
        String logAttribute,
        String logValue,
        String logOperator,
        String logFacility,
        String logSession,
        String logRequest, String requestId) throws Ug2Exception {
        // Every filter is sent as given, each string through addString.
        Ug2Msg query = new Ug2Msg("getChangeLogEntries", requestId);
        query.addLong("length", length);
        query.addLong("minVersion", minVersion);
        query.addLong("maxVersion", maxVersion);
        query.addLong("minTime", minTime);
        query.addLong("maxTime", maxTime);
        query.addString("logClass", logClass);
        query.addString("logKthid", logKthid);
        query.addString("logAttribute", logAttribute);
        query.addString("logValue", logValue);
        query.addString("logOperator", logOperator);
        query.addString("logFacility", logFacility);
        query.addString("logSession", logSession);
        query.addString("logRequest", logRequest);

        Ug2Msg result = doIt(query);
        return result.readChangeLogEntryArray("value");
    }

    /**
     * Sets the state without checking the transition; getInstance uses it to mark a replaced
     * client TERMINATED.
     */
    public void setState(byte s) {
        state.set(s);
    }

    /**
     * Requires non-null system and password. The transport and system key are set before the
     * prePing because doIt uses both. The prePing carries the credentials so the password can be
     * supplied if the server reports no system key; then createSession returns the numeric session
     * id and the state becomes NORMAL.
     */
    private void createSession(String system, String password, String requestId, Transport channel) throws Ug2Exception {
        String logPrefix = "Ug2Client: createSession (): ";
        if (system == null) {
            throw new Ug2Exception(logPrefix + "No system principal name supplied.");
        }
        if (password == null) {
            throw new Ug2Exception(logPrefix + "No system principal credentials supplied.");
        }

        this.channel = channel;
        _sessionKey = null;
        systemKey = stringToKey(password);
        this.system = system;
        prePing(system, password, requestId);
        Ug2Msg query = new Ug2Msg("createSession", requestId);
        query.addString("system", system);
        // In doIt, createSession gets no sessionId field, and a sessionKeyAgeMax in its reply is
        // not treated as an age failure.
        Ug2Msg result = doIt(query);

        sessionId = result.readLongMandatory("sessionId");
        state.set(NORMAL);
    }

    /**
     * The key is the 16-byte MD5 digest of the password's UTF-8 bytes, so the same password always
     * gives the same key.
     */
    public static byte[] stringToKey(String password) throws Ug2Exception {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(password.getBytes(StandardCharsets.UTF_8));
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new Ug2Exception("Failed to generate message digest (MD5)", e);
        }
    }

    /**
     * Text form for logs; it reads "unknown" before a session exists or after clearSession.
     */
    public String sessionId() {
        return sessionId == null ? "unknown" : sessionId.toString();
    }

    /**
     * Clears the session key record under the instance lock, so doIt's snapshot never sees half of
     * it; -1 for version and time marks no key.
     */
    private synchronized void revertToSystemKey() {
        _sessionKey = null;
        _sessionKeyVersion = -1;
        _sessionKeyCreationTime = -1;
    }

    /**
     * Ring buffer state: taN counts filled slots up to taMax, and taNext is the slot written next.
     */
    private int taN = 0;
    private final static int taMax = 16;
    private final long[] taData = new long[taMax];
    private int taNext = 0;

    // Keeps a running average of the last taMax server time offsets
    private synchronized void updateServerTimeAdjustment(long timeOffset) {
        // Once the buffer is full, the oldest entry is overwritten. After entries 100, 200 and 300
        // the average is 200; the 17th entry replaces slot 0, and the mean stays over 16 entries.
        // The division truncates.
        taData[taNext] = timeOffset;
        taNext = (taNext + 1) % taMax;
        if (taN < taMax) {
            taN++;
        }
        long sum = 0;
        for (int i = 0; i < taN; i++) {
            sum += taData[i];
        }
        serverTimeAdjust = sum / taN;
        log.info("Offset " + timeOffset + " received, changing global adjustment to " + serverTimeAdjust);
    }

    public String getRequestIdBase() {
        return requestIdBase;
    }

    /**
     * doIt gives this base to queries that have none of their own.
     */
    public void setRequestIdBase(String requestId) {
        requestIdBase = requestId;
    }

    /**
     * Fetches user attributes by kthid and returns one Ug2User per requested id, in input order.
     * Data result i belongs to the i-th attribute. Within it, each OK user takes an int count and
     * that many UTF strings; non-OK users get an empty attribute instead.
     */
    public List<Ug2User> getUsers(List<String> userKTHIds, List<String> attributes, String requestId) throws Ug2Exception {
        Ug2Msg query = new Ug2Msg("getData", requestId);
        query.addString("class", "user");
        query.addString("keyAttribute", "kthid"); // use kthid instead of uid
        query.addArray(userKTHIds.toArray(new String[userKTHIds.size()]), "object");
        query.addArray(attributes.toArray(new String[attributes.size()]), "attribute");

        Ug2Msg result = doIt(query);

        String[] objectStatus = result.readArrayMandatory("objectStatus");
        List<Ug2User> users = new ArrayList<>(userKTHIds.size());
        // Users are built in the order of userKTHIds, which matches the index j used for
        // objectStatus.
        users.addAll(userKTHIds.stream().map(Ug2User::new).collect(Collectors.toList()));

        int i = 0;

        for (String attributeName : attributes) {

            ByteArrayInputStream bais = new ByteArrayInputStream(result.readDataResult(i));
            DataInputStream dis = new DataInputStream(bais);

            for (int j = 0; j < userKTHIds.size(); j++) {

                if (objectStatus[j].equals("OK")) {
                    try {
                        int nValues = dis.readInt();
                        List<String> values = new ArrayList<>(nValues);
                        for (int k = 0; k < nValues; k++) {
                            values.add(dis.readUTF());
                        }

                        users.get(j).addAttribute(attributeName, values);

                    } catch (IOException e) {
                        throw new Ug2Exception("Failed to read compressed data result", e);
                    }
                } else {

                    users.get(j).addEmptyAttribute(attributeName);
                }
            }

            i++;
        }

        return users;
    }

    /**
     * Same decoding as getUsers, but for class group, producing Ug2Group objects.
     */
    public List<Ug2Group> getGroups(List<String> groupKTHIds, List<String> attributes, String requestId) throws Ug2Exception {
        Ug2Msg query = new Ug2Msg("getData", requestId);
        query.addString("class", "group");
        query.addString("keyAttribute", "kthid"); // use kthid instead of uid
        query.addArray(groupKTHIds.toArray(new String[groupKTHIds.size()]), "object");
        query.addArray(attributes.toArray(new String[attributes.size()]), "attribute");

        Ug2Msg result = doIt(query);

        String[] objectStatus = result.readArrayMandatory("objectStatus");
        List<Ug2Group> groups = new ArrayList<>(groupKTHIds.size());
        groups.addAll(groupKTHIds.stream().map(Ug2Group::new).collect(Collectors.toList()));

        int i = 0;

        for (String attributeName : attributes) {

            ByteArrayInputStream bais = new ByteArrayInputStream(result.readDataResult(i));
            DataInputStream dis = new DataInputStream(bais);

            for (int j = 0; j < groupKTHIds.size(); j++) {

                if (objectStatus[j].equals("OK")) {
                    try {
                        int nValues = dis.readInt();
                        List<String> values = new ArrayList<>(nValues);
                        for (int k = 0; k < nValues; k++) {
                            values.add(dis.readUTF());
                        }

                        groups.get(j).addAttribute(attributeName, values);

                    } catch (IOException e) {
                        throw new Ug2Exception("Failed to read compressed data result", e);
                    }
                } else {

                    groups.get(j).addEmptyAttribute(attributeName);
                }
            }

            i++;
        }

        return groups;
    }

    /**
     * Send time of the last request other than keep-alive pings; EPOCH if there was none.
     */
    public Instant getLastAccessed() {
        return lastAccessed;
    }

    /**
     * Unlike terminateSession, it sets TERMINATED only when the request succeeds and leaves
     * keep-alive registration unchanged. A failure is logged, not thrown.
     */
    public void closeSession(String requestId) {
        if (state.get() == NORMAL) {
            Ug2Msg query = new Ug2Msg("terminateSession", requestId);
            try {
                doIt(query);
                state.set(TERMINATED);
            } catch (Throwable e) {
                log.warn("Failed to terminate session " + sessionId() + ", request " + query.getId() + " failed", e);
            }
        }
    }
}
