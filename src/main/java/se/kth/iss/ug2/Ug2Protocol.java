/*
 * Shared vocabulary of the message protocol: every constant is a case-sensitive String. They are
 * grouped so that a key constant such as OPERATION, STATUS, CODE or AUTHMETHOD sits above the
 * constants prefixed OP_, STATUS_, CODE_ or AM_. Because fields of an interface are implicitly
 * public static final, any class implementing Ug2Protocol sees these names unqualified, while
 * others write Ug2Protocol.X, as Ug2ObjectHandle does with STATUS_ILLEGALDATA when it rejects a
 * value. Several Java names differ from their values or share one value with another name, so
 * search by value as well as by name.
 */
package se.kth.iss.ug2;

public interface Ug2Protocol {

    /**
     * PROTOCOL_VERSION_TAG is a key, while the version number itself is split into the two
     * constants below.
     */
    public static final String PROTOCOL_VERSION_TAG = "protocolVersion";

    /**
     * Major and minor versions are strings, not ints, so comparing them as text misorders
     * multi-digit numbers: "10".compareTo("9") is negative; parse before comparing.
     */
    public static final String PROTOCOL_VERSION_MAJOR = "3";

    public static final String PROTOCOL_VERSION_MINOR = "9";

    /**
     * Key kept apart from the OP_ values below; those values are compared as exact Strings, so
     * "getData" and "getdata" differ under equals.
     */
    public static final String OPERATION = "operation";

    /**
     * OP_ constants run mostly alphabetically by Java name; new ones should keep each value
     * distinct, since two names with one value could not be told apart by value.
     */
    public static final String OP_ACCUMULATE_GROUP_DATA = "accumulateGroupData";
    public static final String OP_ACCUMULATE_GROUPS = "accumulateGroups";
    public static final String OP_ACTIVATE_PROXY_SESSION = "activateProxySession";
    public static final String OP_ACTIVE_SESSIONS = "activeSessions";
    public static final String OP_ALL_OBJECTS_HAVING = "allObjectsHaving";
    public static final String OP_ALL_OBJECT_VALUES = "allObjectValues";
    public static final String OP_BLOCK_PERSONNUMMER = "blockPersonnummer";
    public static final String OP_CANDIDATE_USERS = "candidateUsers";
    public static final String OP_CHANGE_APP_DATA = "changeAppData";
    public static final String OP_CHANGE_DATA = "changeData";
    public static final String OP_CHANGE_OPERATOR_PASSWORD = "changeOperatorPassword";
    public static final String OP_CHANGE_PASSWORD = "changePassword";
    public static final String OP_CHANGE_USERNAME = "changeUsername";
    public static final String OP_CHECK_USERNAME = "checkUsername";
    public static final String OP_CREATE_ATTRIBUTE = "createAttribute";
    public static final String OP_CREATE_GROUP = "createGroup";
    public static final String OP_CREATE_SESSION = "createSession";
    public static final String OP_CREATE_PROXY_SESSION = "createProxySession";
    public static final String OP_CREATE_SSO_SESSION = "createSingleSignOnSession";
    public static final String OP_CREATE_SYSTEM = "createSystem";
    public static final String OP_CREATE_USER = "createUser";
    public static final String OP_CREATE_USER_SESSION = "createUserSession";
    public static final String OP_CURRENT_VERSION = "currentVersion";
    public static final String OP_DELETE_ATTRIBUTE = "deleteAttribute";
    public static final String OP_DELETE_GROUP = "deleteGroup";
    public static final String OP_DELETE_SYSTEM = "deleteSystem";
    public static final String OP_DELETE_USER = "deleteUser";
    public static final String OP_DESTROY_SESSIONS = "destroySessions";
    public static final String OP_DESTROY_SSO_SESSION = "destroySingleSignOnSession";
    public static final String OP_DESTROY_TICKETS = "destroyTickets";
    /**
     * Java name and value differ here: OP_DISABLE holds "addToBlacklist" and OP_ENABLE holds
     * "removeFromBlacklist", so a search for the value will not find the name.
     */
    public static final String OP_DISABLE = "addToBlacklist";
    public static final String OP_DISABLE_ROLE = "disableRole";
    public static final String OP_DUMP_TICKETS = "dumpTickets";
    public static final String OP_ENABLE = "removeFromBlacklist";
    public static final String OP_ENABLE_ROLE = "enableRole";
    public static final String OP_FIND_BAD_VALUES = "findBadValues";
    public static final String OP_FIND_OBJECTS = "findObjects";
    public static final String OP_FORBID_HANDLE = "forbidHandle";
    public static final String OP_FUZZY_FIND = "fuzzyFind";
    public static final String OP_GENERATE_OTP_LIST = "generateOtpList";
    public static final String OP_GENERATE_TICKET = "generateTicket";
    public static final String OP_GET_ACCESS_TYPES = "getAccessTypes";
    public static final String OP_GET_APP_DATA = "getAppData";
    public static final String OP_GET_BLACKLIST_LOG = "getBlacklistLog";
    public static final String OP_GET_BLOCKED_PERSONNUMMER = "getBlockedPersonnummer";
    public static final String OP_GET_CHANGE_LOG_ENTRIES = "getChangeLogEntries";
    public static final String OP_GET_DATA = "getData";
    public static final String OP_GET_DATA_INDIRECT = "getDataIndirect";
    public static final String OP_GET_FORBIDDEN_LOG = "getForbiddenLog";
    public static final String OP_GET_GROUP_ADMIN_PROFILE = "getGroupAdminProfile";
    public static final String OP_GET_REFERENCES = "getReferences";
    public static final String OP_GET_SCHEMA = "getSchema";
    public static final String OP_GET_SESSION_INFO = "getSessionInfo";
    public static final String OP_GET_TICKET_INFO = "getTicketInfo";
    /**
     * The two propagation entries break the alphabetical run between OP_GET_TICKET_INFO and
     * OP_MEMBERSHIP; order in an interface carries no meaning, only the values do.
     */
    public static final String OP_PROPAGATION_ACKNOWLEDGE_PASSWORD = "propagationAcknowledgePassword";
    public static final String OP_PROPAGATION_GET_PASSWORD = "propagationGetPassword";
    public static final String OP_MEMBERSHIP = "membership";
    public static final String OP_MERGE_USERS = "mergeUsers";
    public static final String OP_MODIFY_ATTRIBUTE = "modifyAttribute";
    public static final String OP_OBJECTS_MATCHING = "objectsMatching";
    public static final String OP_PING = "ping";
    public static final String OP_PRE_PING = "prePing";
    public static final String OP_RECONFIGURE = "reconfigure";
    public static final String OP_REMOVE_OPERATOR_PASSWORD = "removeOperatorPassword";
    public static final String OP_RENAME_GROUP = "renameGroup";
    public static final String OP_REVERT_TO_AUTONAME = "revertToAutoname";
    public static final String OP_SET_DATA = "setData";
    public static final String OP_SET_NEW_OPERATOR_PASSWORD = "setNewOperatorPassword";
    public static final String OP_SET_NEW_PASSWORD = "setNewPassword";
    public static final String OP_SUGGEST_USERNAMES = "suggestUsernames";
    public static final String OP_TERMINATE_SESSION = "terminateSession";
    public static final String OP_TEST_DATA = "testData";
    public static final String OP_UNBLOCK_PERSONNUMMER = "unblockPersonnummer";
    public static final String OP_UNFORBID_HANDLE = "unforbidHandle";
    public static final String OP_USERS_MATCHING_FULLNAME = "usersMatchingFullname";
    /**
     * Sits after the alphabetical run; its placement has no effect on its value.
     */
    public static final String OP_CREATE_IDCHECK_CODE = "createIdcheckCode";

    /**
     * Key paired with the upper-case STATUS_ values below, unlike the camelCase OP_ values.
     */
    public static final String STATUS = "status";

    public static final String STATUS_OK = "OK";
    public static final String STATUS_WARNING = "WARNING";
    public static final String STATUS_SERVERERROR = "INTERNALSERVERERROR";
    public static final String STATUS_AUTHFAIL = "AUTHFAIL";
    public static final String STATUS_FAIL = "FAIL";
    public static final String STATUS_NOTFOUND = "NOTFOUND";
    public static final String STATUS_NOTUNIQUE = "NOTUNIQUE";
    public static final String STATUS_EXISTS = "EXISTS";
    public static final String STATUS_NOTPERMITTED = "NOTPERMITTED";
    public static final String STATUS_ILLEGALDATA = "ILLEGALDATA";
    public static final String STATUS_BLACKLIST = "BLACKLIST";
    /**
     * Shares the upper-case form of the STATUS_ values but lacks the STATUS_ prefix, so a search
     * for STATUS_ misses it.
     */
    public static final String PASSWORDENTRYNOTFOUND = "PASSWORDENTRYNOTFOUND";

    /**
     * Key paired with the CODE_ values below, which, unlike the statuses, are camelCase.
     */
    public static final String CODE = "code";

    public static final String CODE_SESSIONTERM = "sessionTerminated";       // User session terminated.
    public static final String CODE_TIMEOUTSESSIONTERM = "sessionTimedOut";          // User session terminated due to timeout.
    public static final String CODE_INACTIVESESSIONTERM = "inactiveSessionTerminated";// User session terminated due to inactivity.
    public static final String CODE_INACTIVITY = "inactivityWarning";     // Session is becoming inactive (warning)

    /**
     * Case matters in these values: REQUESTID is "requestID" and CALLINGHOSTIPADDR is
     * "callingHostIPAddress", so a key spelled "requestId" would not match under String.equals.
     */
    public static final String CALLINGHOSTIPADDR = "callingHostIPAddress";
    public static final String REQUESTID = "requestID";
    public static final String FILLER = "filler";
    public static final String TIME = "time";
    public static final String TIME_OFFSET = "timeOffset";

    public static final String USER = "user";
    public static final String GROUP = "group";
    public static final String SYSTEM = "system";
    public static final String DETAILS = "details";

    /**
     * ROLE holds "role", the same string as ATTR_ROLE further down, so both names produce one key
     * value.
     */
    public static final String ROLE = "role";

    /**
     * {@code TRUE} or {@code FALSE} depending on if the login attempt was
     * successful.
     */
    public static final String AUTHENTICATED = "authenticated";
    /**
     * PASSWORD and AM_PASSWORD below both hold "password", so where these strings key a map they
     * land on one entry.
     */
    public static final String SSHA1HASH = "ssha1";
    public static final String CREDENTIALS = "credentials";
    public static final String PASSWORD = "password";
    public static final String NEWPASSWORD = "newPassword";
    /**
     * AUTHMETHOD is followed by the AM_ constants, whose values mix cases freely ("plain",
     * "OTP-List", "SSO"), so match them exactly.
     */
    public static final String AUTHMETHOD = "authMethod";
    public static final String AM_PLAIN = "plain";
    public static final String AM_OTPLIST = "OTP-List";
    public static final String AM_PASSWORD = "password";
    public static final String AM_SSO = "SSO";
    public static final String AM_CAS = "CAS";
    public static final String AM_IDCHECK_CODE = "idcheckCode";
    /**
     * Person name keys; NAME and TYPE start with a capital letter, unlike the lower-case keys
     * around them.
     */
    public static final String GIVENNAME = "givenName";
    public static final String FAMILYNAME = "familyName";
    public static final String USERNAME = "username";
    public static final String NAME = "Name";
    public static final String TYPE = "Type";
    public static final String FUZZY = "fuzzy";
    /**
     * Four parties follow one pattern, principal, subject, issuer and receiver, each with a base
     * key plus Name and Type variants, e.g. ISSUER, ISSUERNAME, ISSUERTYPE.
     */
    public static final String PRINCIPAL = "principal";
    public static final String PRINCIPALNAME = "principalName";
    public static final String PRINCIPALTYPE = "principalType";
    public static final String SUBJECT = "subject";
    public static final String SUBJECTNAME = "subjectName";
    public static final String SUBJECTTYPE = "subjectType";
    public static final String ISSUER = "issuer";
    public static final String ISSUERNAME = "issuerName";
    public static final String ISSUERTYPE = "issuerType";
    public static final String RECEIVER = "receiver";
    public static final String RECEIVERNAME = "receiverName";
    public static final String RECEIVERTYPE = "receiverType";
    public static final String DESTINATION_SESSION = "destinationSession";
    public static final String PRINCIPAL_FILTER = "principalFilter";

    /**
     * IDCHECK_CODE shares "idcheckCode" with AM_IDCHECK_CODE above; SERVICE_URL is spelled
     * "serviceURL" with a capital URL.
     */
    public static final String IDCHECK_CODE = "idcheckCode";
    public static final String ACTIVATION_CODE = "activationCode";
    public static final String SERVICE_URL = "serviceURL";
    public static final String SSO_TOKEN = "singleSignOnToken";

    /**
     * SESSIONID ends in lower-case "Id", while REQUESTID ends in "ID"; copy the value, not the
     * pattern.
     */
    public static final String SESSIONID = "sessionId";

    /**
     * The TICK_ names shorten the prefix in Java only; their values still begin "ticket", like
     * TICKETID and TICKETHANDLE.
     */
    public static final String TICKETID = "ticketId";
    public static final String TICKETHANDLE = "ticketHandle";
    public static final String TICK_SUBJECT = "ticketSubject";
    public static final String TICK_ISSUER = "ticketIssuer";
    public static final String TICK_RECEIVER = "ticketReceiver";
    public static final String TICK_CREATED = "ticketCreated";

    public static final String LENGTH = "length";
    public static final String DOMAIN = "domain";

    /**
     * Count keys; NUMOFLOOKUPS holds "numOfLookups", the same text as the numOfLookups parameter
     * of Ug2Message.addValues.
     */
    public static final String NUMOFLOOKUPS = "numOfLookups";
    public static final String NUMOFSECONDS = "numOfSeconds";

    /**
     * LASTACCESSED and LASTACTIVE are distinct values, "lastAccessedTime" and "lastActiveTime",
     * and must not be swapped.
     */
    public static final String CREATIONTIME = "creationTime";
    public static final String LASTACCESSED = "lastAccessedTime";
    public static final String LASTACTIVE = "lastActiveTime";
    public static final String CLIENTIP = "clientIp";
    public static final String SESSION = "session";

    public static final String APL = "apl";
    public static final String CPL = "cpl";
    public static final String ERL = "erl";

    /**
     * OPERATOR holds "operator", while the change-log counterpart further down is
     * CHANGE_LOG_OPERATOR, "logOperator".
     */
    public static final String OPERATOR = "operator";
    public static final String FACILITY = "facility";
    public static final String CRN = "crn";
    public static final String BIRTHDATE = "birthdate";
    public static final String PASSPORT = "passport";

    public static final String UG1NAME = "ug1name";
    public static final String KTHID = "kthid";
    /**
     * NAME_EN and NAME_SV differ from NAME above in both case and suffix: "name_en" versus "Name".
     */
    public static final String NAME_EN = "name_en";
    public static final String NAME_SV = "name_sv";
    public static final String INHERIT_RIGHTS = "inheritRights";

    public static final String FILENAME = "fileName";

    /**
     * NUMPASSWORDS holds "numOfPasswords", following the numOf pattern of NUMOFLOOKUPS and
     * NUMOFSECONDS.
     */
    public static final String NUMPASSWORDS = "numOfPasswords";
    public static final String RANK = "rank";
    public static final String WHO = "who";
    public static final String REASON = "reason";

    public static final String MESSAGE_DIGEST = "messageDigest";
    public static final String AUTHENTICATOR = "authenticator";

    /**
     * SERVER_ID does not match its value, which is "serverSession".
     */
    public static final String SESSION_KEY = "sessionKey";
    public static final String SESSION_KEY_AGE_MAX = "sessionKeyAgeMax";
    public static final String SESSION_KEY_VERSION = "sessionKeyVersion";
    public static final String SERVER_ID = "serverSession";

    /**
     * KEY holds "keyAttribute", not "key", and NUMLOOKUPVALS differs from NUMOFLOOKUPS above
     * ("numOfLookupValues" versus "numOfLookups").
     */
    public static final String CLASS = "class";
    public static final String OBJECT = "object";
    public static final String OBJECTSTATUS = "objectStatus";
    public static final String LOOKUPATTR = "lookupAttribute";
    public static final String LOOKUPVALUE = "lookupValue";
    public static final String NUMLOOKUPVALS = "numOfLookupValues";
    public static final String KEY = "keyAttribute";

    public static final String REFATTR = "indirectAttribute";

    /**
     * Change verbs in two pairs: ADD with REMOVE and GRANT with REVOKE.
     */
    public static final String ADD = "add";
    public static final String REMOVE = "remove";
    public static final String GRANT = "grant";
    public static final String REVOKE = "revoke";
    public static final String ATTRIBUTE = "attribute";
    public static final String VALUE = "value";
    public static final String FORCE = "force";
    public static final String MESSAGE = "message";

    public static final String PARENT = "parent";

    public static final String KTHID_DELETE = "kthidDelete";
    public static final String KTHID_KEEP = "kthidKeep";
    public static final String TAG = "tag";
    public static final String EXCLUDE_DIRECT = "excludeDirect";
    public static final String EXCLUDE_INDIRECT = "excludeIndirect";

    /**
     * Boolean text is lower case, matching what String.valueOf(boolean) produces;
     * Boolean.parseBoolean accepts it and ignores case.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    /**
     * Names of specific attributes, prefixed ATTR_ but written in snake_case, unlike the camelCase
     * ATTR_ schema keys that follow.
     */
    public static final String ATTR_AGREEMENT_ITA = "agreement_ita";
    public static final String ATTR_AGREEMENT_DATE_SIGNED = "agreement_date_signed";

    /**
     * Schema keys describing one attribute; every value begins "attribute", e.g. ATTR_MULTI is
     * "attributeMultiVal" and ATTR_NOT_NULL is "attributeNotNull".
     */
    public static final String ATTR_CLASS = "attributeClass";
    public static final String ATTR_NAME = "attributeName";
    public static final String ATTR_DESCRIPTION = "attributeDescription";
    public static final String ATTR_LABEL_EN = "attributeLabel_en";
    public static final String ATTR_LABEL_SV = "attributeLabel_sv";
    public static final String ATTR_UNIQ = "attributeUniq";
    public static final String ATTR_MULTI = "attributeMultiVal";
    public static final String ATTR_NOT_NULL = "attributeNotNull";
    public static final String ATTR_DOMAIN = "attributeDomain";
    public static final String ATTR_DOMAIN_CLASS = "attributeDomainClass";
    public static final String ATTR_DOMAIN_CHARS = "attributeDomainChars";
    public static final String ATTR_DOMAIN_MIN = "attributeDomainMin";
    public static final String ATTR_DOMAIN_MAX = "attributeDomainMax";
    public static final String ATTR_AUTO_CREATE = "attributeAutoCreate";
    public static final String ATTR_AUTO_DELETE = "attributeAutoDelete";
    public static final String ATTR_SPECIAL = "attributeSpecial";
    public static final String ATTR_PSEUDO = "attributePseudo";
    public static final String ATTR_CASE_INSENSITIVE = "attributeCaseInsensitive";

    /**
     * ATTR_ROLE and ATTR_PERSONNUMMER reuse the values of ROLE and IDCHECK_LEVEL_PERSONNUMMER.
     */
    public static final String ATTR_AUTO_ROLE = "autorole";
    public static final String ATTR_EMAIL_NAME = "email_name";
    public static final String ATTR_KTHID_SEARCH = "kthid_search";
    public static final String ATTR_ORCID = "orcid";
    public static final String ATTR_ORCID_CLAIMED = "orcid_claimed";
    public static final String ATTR_PERSONNUMMER = "personnummer";
    public static final String ATTR_ROLE = "role";
    public static final String ATTR_ROOM = "room";

    /**
     * ACCESS is followed by keys for holder, target and granter, each split into a class and a
     * kthid like an Ug2ObjectHandle, plus ACCESS_TYPE.
     */
    public static final String ACCESS = "access";

    public static final String ACCESS_HOLDER_CLASS = "accessHolderClass";
    public static final String ACCESS_HOLDER_KTHID = "accessHolderKthid";
    public static final String ACCESS_TARGET_CLASS = "accessTargetClass";
    public static final String ACCESS_TARGET_KTHID = "accessTargetKthid";
    public static final String ACCESS_TYPE = "accessType";
    public static final String ACCESS_GRANTER_CLASS = "accessGranterClass";
    public static final String ACCESS_GRANTER_KTHID = "accessGranterKthid";
    public static final String ACCESS_INHERITABLE = "inheritable";
    public static final String ACCESS_INCLUDE_INDIRECT = "includeIndirect";
    public static final String ACCESS_EXCLUDE_OBJECT_RIGHTS = "includeObjectRights";

    /**
     * Range bounds come in MIN_/MAX_ pairs for version and time; VERSION alone names a single
     * version.
     */
    public static final String VERSION = "version";
    public static final String MIN_VERSION = "minVersion";
    public static final String MAX_VERSION = "maxVersion";
    public static final String MIN_TIME = "minTime";
    public static final String MAX_TIME = "maxTime";

    /**
     * Every change-log value starts with "log", e.g. CHANGE_LOG_VERSION is "logVersion", so these
     * never collide with VERSION or TIME.
     */
    public static final String CHANGE_LOG_VERSION = "logVersion";
    public static final String CHANGE_LOG_TIME = "logTime";
    public static final String CHANGE_LOG_CLASS = "logClass";
    public static final String CHANGE_LOG_KTHID = "logKthid";
    public static final String CHANGE_LOG_ATTRIBUTE = "logAttribute";
    public static final String CHANGE_LOG_VALUE = "logValue";
    public static final String CHANGE_LOG_OPERATOR = "logOperator";
    public static final String CHANGE_LOG_OPERATION = "logOperation";
    public static final String CHANGE_LOG_FACILITY = "logFacility";
    public static final String CHANGE_LOG_SESSION = "logSession";
    public static final String CHANGE_LOG_REQUEST = "logRequest";
    public static final String CHANGE_LOG_TRANSACTION = "logTransaction";
    public static final String CHANGE_LOG_TRANSACTION_ITEM = "logTransactionItem";

    /**
     * Filter keys in can/must pairs over class, attribute and kthid.
     */
    public static final String CAN_HAVE_CLASS = "canHaveClass";
    public static final String MUST_HAVE_CLASS = "mustHaveClass";
    public static final String CAN_HAVE_ATTRIBUTE = "canHaveAttribute";
    public static final String MUST_HAVE_ATTRIBUTE = "mustHaveAttribute";
    public static final String CAN_HAVE_KTHID = "canHaveKthid";
    public static final String MUST_HAVE_KTHID = "mustHaveKthid";
    /**
     * The values "creator", "admin" and "editor" match the three lists held by
     * Ug2GroupAdminProfile, which Ug2Message.addGroupAdminProfile takes.
     */
    public static final String CREATOR = "creator";
    public static final String ADMIN = "admin";
    public static final String EDITOR = "editor";

    /**
     * IDCHECK_LEVEL is followed by its two level constants; "personnummer" here equals the value
     * of ATTR_PERSONNUMMER.
     */
    public static final String INACTIVITY_WATCH = "inactivityWatch";
    public static final String IDCHECK_LEVEL = "idcheckLevel";
    public static final String IDCHECK_LEVEL_WEAK = "weak";
    public static final String IDCHECK_LEVEL_PERSONNUMMER = "personnummer";

}
