/*
 * Answers client requests in memory instead of over a network: rpc reads the request's operation
 * name, hands it to a handler that reads request fields and writes reply fields, then stamps every
 * reply with an incremented challenge, the time, a digest and an authenticator. Handlers work on
 * the object list and change-log list handed to the constructor. createGroup appends to that
 * object list, so later lookups in the same instance see new groups. Group memberships are instead
 * read once, at construction, from each user's groupnames attribute, and session ids come from a
 * counter shared by all instances.
 */
package se.kth.iss.ug2.test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import se.kth.iss.ug2.Transport;
import se.kth.iss.ug2.Ug2ChangeLogEntry;
import se.kth.iss.ug2.Ug2Exception;
import se.kth.iss.ug2.Ug2Msg;
import se.kth.iss.ug2.Ug2ObjectHandle;
import se.kth.iss.ug2.Ug2SessionInformation;
import se.kth.iss.ug2.UgAttribute;
import se.kth.iss.ug2.UgObject;

public class MockTransport implements Transport {


    /**
     * Key passed to addAuthenticator on every reply that rpc returns.
     */
    private byte[] systemkey;
    /**
     * The caller's own list, not a copy: createGroup adds to it, so it must support add, and the
     * caller sees the new groups.
     */
    private List<UgObject> ugObjects;
    private List<Ug2ChangeLogEntry> changeLogEntries;
    /**
     * Maps a user's kthid to the value list of that user's groupnames attribute; filled only in
     * the constructor, so users added later never appear here.
     */
    private Map<String, List<String>> groupMemberships = new HashMap<>();

    /**
     * Both stay null when the public constructor is used; theOperator becomes a new group's
     * creator, and both appear in getSessionInfo replies.
     */
    private final String theOperator;
    private final String theFacility;

    /**
     * Static, so createSession numbers sessions 1, 2, 3 and so on across every instance in the JVM
     * rather than per transport.
     */
    static Long sessionId = 0L;

    public MockTransport(List<UgObject> ugObjects, List<Ug2ChangeLogEntry> changeLogEntries) throws Ug2Exception {
        this(ugObjects, changeLogEntries, null, null);
    }

    /**
     * Users without a groupnames attribute get no map entry, so findObjects later reports them as
     * NOTFOUND; non-user objects are skipped even if they carry groupnames.
     */
    MockTransport(List<UgObject> ugObjects, List<Ug2ChangeLogEntry> changeLogEntries, String theOperator, String theFacility) throws Ug2Exception {
        this.theOperator = theOperator;
        this.theFacility = theFacility;
        systemkey = MockUgClient.stringToKey("");
        this.ugObjects = ugObjects;
        this.changeLogEntries = changeLogEntries;
        ugObjects.stream().filter(object -> object.isUser()).forEach(object -> {
            if (object.hasAttribute("groupnames")) {
                List<String> values = object.getUgAttribute("groupnames").getValues();
                groupMemberships.put(object.getKthid(), values);
            }
        });
    }

    @Override
    public void close() {
    }

    /**
     * This enum contains all the known ug2 operations supported and handled by this mock client.
     * With this the operation can be fetched from the message and the corresponding function will be called in the
     * rpc method below.
     */
    public enum Operations {
        ping,
        prePing,
        terminateSession,
        changeData,
        setData,
        createGroup,
        createSession,
        getSchema,
        getData,
        allObjectsHaving,
        getChangeLogEntries,
        currentVersion,
        findObjects,
        objectsMatching,
        accumulateGroupData,
        membership,
        enableRole,
        getSessionInfo
    }

    @Override
    public Ug2Msg rpc(Ug2Msg request) throws Ug2Exception {
        String operation = request.toMap().get("operation");

        Ug2Msg reply = Ug2Msg.makeEmptyMsg();

        // The operation name must equal an enum constant exactly, case included; otherwise
        // Operations.valueOf throws IllegalArgumentException before any reply field is set.
        switch (Operations.valueOf(operation)) {
            case ping:
            case terminateSession:
                reply.addString("status", "OK");
                break;
            case prePing:
                reply.addString("status", "OK");
                break;
            case createSession:
                // Incrementing before use means the first session id handed out is 1.
                MockTransport.sessionId++;
                reply.addStringNoCheck("sessionId", MockTransport.sessionId.toString());
                reply.addLongNoCheck("sessionKeyAgeMax", 36000L);
                reply.addString("status", "OK");
                break;
            case getSchema:
                reply.addSchema(TestSchema.createSchema());
                reply.addString("status", "OK");
                break;
            case getChangeLogEntries:
                // minVersion is inclusive: with entries at versions 3, 5 and 7, a minVersion of 5
                // returns the entries at 5 and 7. A missing or non-numeric minVersion makes
                // Long.parseLong throw NumberFormatException.
                reply.addChangeLogEntryArray(getChangeLogEntryArray(Long.parseLong(request.toMap().get("minVersion"))));
                reply.addString("status", "OK");
                break;
            case createGroup:
                reply.addString("status", "OK");
                createGroup(request, reply);
                break;
            case getData:
                getData(request, reply);
                reply.addString("status", "OK");
                break;
            case changeData:
            case setData:
                reply.addString("status", "OK");
                changeOrSetData(request, reply);
                break;
            case accumulateGroupData:
                accumulateGroupData(request, reply);
                reply.addString("status", "OK");
                break;
            case findObjects:
                findGroupMemberships(request, reply);
                reply.addString("status", "OK");
                break;
            case currentVersion:
                // Highest db version in the change log, or 0 when the log is empty.
                reply.addLong("version", getMaxVersion());
                reply.addString("status", "OK");
                break;
            case allObjectsHaving:
                getKthids(request, reply);
                reply.addString("status", "OK");
                break;
            case membership:
                // Always an empty group array, whatever the request asks for.
                reply.addArray(new String[]{}, "group");
                reply.addString("status", "OK");
                break;
            case objectsMatching:
                objectsMatching(request, reply);
                reply.addString("status", "OK");
                break;
            case enableRole:
                reply.addString("status", "OK");
                break;
            case getSessionInfo:
                addSessionInfo(reply);
                reply.addString("status", "OK");
                break;
            default:
                reply.addString("status", "INTERNALSERVERERROR");
        }

        // Runs after the switch so every reply, error statuses included, carries the request's
        // challenge plus one, the current time, a digest and an authenticator made with systemkey.
        reply.setChallenge(request.challenge() + 1);
        reply.setTime();
        reply.addMessageDigest();
        reply.addAuthenticator(systemkey);
        return reply;

    }

    /**
     * Reads only the first requested attribute (attribute-0) and concatenates its values over all
     * group objects in list order, keeping duplicates; groups lacking the attribute add nothing,
     * so the array may be empty.
     */
    private void accumulateGroupData(Ug2Msg request, Ug2Msg reply) throws Ug2Exception {
        String attribute = request.toMap().get("attribute-0");
        List<String> result = new LinkedList<String>();
        ugObjects.stream().filter(entry -> entry.getUgClass().equals("group")).forEach(entry -> {
            if (entry.hasAttribute(attribute)) {
                result.addAll(entry.getUgAttribute(attribute).getValues());
            }
        });
        reply.addArray(result.toArray(new String[result.size()]), "value-0");
    }

    private void objectsMatching(Ug2Msg request, Ug2Msg reply) throws Ug2Exception {
        String ugClass = request.toMap().get("class");
        String attribute = request.toMap().get("attribute");
        String value = request.toMap().get("value");

        // Keeps objects of the requested class whose attribute has at least one value matching the
        // pattern, and returns their kthids in list order.
        List<String> result = ugObjects.stream().filter(entry -> entry.getUgClass().equals(ugClass) &&
                attributeMatches(entry.getUgAttribute(attribute), value)).
                map(UgObject::getKthid).
                collect(Collectors.toCollection(LinkedList::new));
        reply.addArray(result.toArray(new String[result.size()]), "object");
    }

    /**
     * A value matches when it equals the pattern or, after each % becomes .*, matches it as a
     * whole regular expression: app% matches app and app.x but not xapp, and other regex
     * characters such as a dot keep their regex meaning. A null attribute never matches.
     */
    private boolean attributeMatches(UgAttribute attr, String pattern) {
        boolean matches = false;
        if (attr != null) {
            for (String value : attr.getValues()) {
                if (pattern.equals(value) ||
                        value.matches(pattern.replace("%", ".*"))) {
                    matches = true;
                }
            }
        }

        return matches;
    }

    /**
     * Linear scan, so the order of the change log does not matter.
     */
    private long getMaxVersion() {
        long result = 0;
        for (Ug2ChangeLogEntry e : changeLogEntries) {
            if (e.getDbVersion() > result) {
                result = e.getDbVersion();
            }
        }
        return result;
    }

    /**
     * Returns every kthid of the requested class, with no attribute filter.
     */
    private void getKthids(Ug2Msg request, Ug2Msg reply) throws Ug2Exception {
        String ugClass = request.toMap().get("class");
        List<String> result = ugObjects.stream().filter(entry -> entry.getUgClass().equals(ugClass)).
                map(UgObject::getKthid).collect(Collectors.toCollection(LinkedList::new));
        reply.addArray(result.toArray(new String[result.size()]), "object");
    }

    /**
     * Keeps change-log entries with a db version at or above the given one, in the list's original
     * order.
     */
    private Ug2ChangeLogEntry[] getChangeLogEntryArray(long version) {
        LinkedList<Ug2ChangeLogEntry> result = new LinkedList<>();
        changeLogEntries.stream().filter(entry -> entry.getDbVersion() >= version).
                forEach(result::addLast);
        return result.toArray(new Ug2ChangeLogEntry[result.size()]);
    }

    /**
     * Creates the group below the parent named by dropping the last dotted segment of ug1name; for
     * example, a.b.c goes under a.b and a name without a dot goes under ROOT, which must itself
     * exist as a group.
     */
    private void createGroup(Ug2Msg request, Ug2Msg reply) throws Ug2Exception {
        String ug1name = request.readStringMandatory("ug1name");
        String nameSv = request.readStringNoThrow("name_sv");
        String nameEn = request.readStringNoThrow("name_en");
        boolean inheritRights = request.readBool("inheritRights");

        String parentUg1name = findParentUg1name(ug1name);
        // The parent is matched through attributeMatches, so a % in the derived parent name acts
        // as a wildcard and the first matching group wins.
        UgObject parent = findObject("group", "ug1name", parentUg1name);

        if (parent == null) {
            handleNotFoundError(reply, "No parent group found for requested new group " + ug1name);
            return;
        } else {
            String parentKthid = parent.getKthid();
            String kthid = generateKthid("group");
            Map<String, List<String>> attributes = new HashMap<>();
            attributes.put("kthid", Arrays.asList(kthid));
            attributes.put("ug1name", Arrays.asList(ug1name));
            attributes.put("parent", Arrays.asList(parentKthid));
            // creator is recorded only when an operator was given to the constructor.
            if (theOperator != null) {
                attributes.put("creator", Arrays.asList(theOperator));
            }

            // Copies the parent's editor, admin, setpwd and watcher value lists as they are;
            // rights the parent lacks are left out.
            if (inheritRights) {
                for (String attr : Arrays.asList("editor", "admin", "setpwd", "watcher")) {
                    UgAttribute value = parent.getUgAttribute(attr);
                    if (value != null) {
                        attributes.put(attr, value.getValues());
                    }
                }
            }

            // Empty or missing names are left out rather than stored as empty values.
            if (nameSv != null && !nameSv.isEmpty()) {
                attributes.put("name_sv", Arrays.asList(nameSv));
            }
            if (nameEn != null && !nameEn.isEmpty()) {
                attributes.put("name_en", Arrays.asList(nameEn));
            }

            // The kthid is unique within the group class, because generateKthid retries until no
            // group uses it.
            UgObject newGroup = new UgObject("group", kthid, attributes, TestSchema.createSchema());

            // Adds to the caller's list, so later getData, objectsMatching and findObject calls in
            // this instance see the new group.
            ugObjects.add(newGroup);

            reply.addObjectHandle(new Ug2ObjectHandle("group", kthid), "principal");
        }
    }

    private void handleNotFoundError(Ug2Msg m, String msgdetails) {
        m.addStringNoCheck("status", "NOTFOUND");
        m.addStringNoCheck("details", msgdetails);
    }

    private void handleNotUniqueError(Ug2Msg m, String msgdetails) {
        m.addStringNoCheck("status", "NOTUNIQUE");
        m.addStringNoCheck("details", msgdetails);
    }

    /**
     * Returns the first object of the class whose key attribute matches value via
     * attributeMatches, so % wildcards apply and later matches are ignored; a kthid key instead
     * compares kthids for equality.
     */
    private UgObject findObject(String ugClass, String key, String value) {
        if ("kthid".equals(key)) return findObjectByKthid(ugClass, value);

        for (UgObject entry : ugObjects) {
            if (entry.getUgClass().equals(ugClass) &&
                    attributeMatches(entry.getUgAttribute(key), value)) return entry;
        }

        return null;
    }

    private UgObject findObjectByKthid(String ugClass, String value) {
        for (UgObject entry : ugObjects) {
            if (entry.getUgClass().equals(ugClass) && entry.getKthid().equals(value)) return entry;
        }

        return null;
    }


    /**
     * Worked: a.b.c gives a.b, a single segment such as top gives ROOT, and null gives null.
     */
    private static String findParentUg1name(String ug1name) {

        if (ug1name == null) return null;

        int pos = ug1name.lastIndexOf('.');
        if (pos == -1) return "ROOT";
        else return ug1name.substring(0, pos);

    }

    /*
         * Generates a new random ug2 kthid for the given ug2 class.
         * Makes a few attempts in case of collision with an already used kthid.
         */
    public String generateKthid(String ug2class) throws Ug2Exception {

        String prefix = null;
        String kthid = null;

        // Prefixes: user gives u1, group u2, directory u3; any other class leaves prefix null and
        // throws.
        switch (ug2class) {
            case "user":
                prefix = "u1";
                break;
            case "group":
                prefix = "u2";
                break;
            case "directory":
                prefix = "u3";
                break;
        }

        if (prefix == null)
            throw new Ug2Exception("Unknown class to generate kthid for: " + ug2class);


        Random rand = new Random();

        boolean found = false;
        int retries = 0;
        while (!found && retries < 100) {
            retries++;

            // Six base-36 digits are taken least significant first; Math.abs turns the negative
            // remainders of a negative number into valid indexes, so -100 and 100 give the same
            // id. Worked for a group with 100: 100 % 36 is 28, giving s; 100 / 36 is 2, giving 2;
            // then four zeros, so the id is u2s20000.
            int number = rand.nextInt();
            StringBuilder buf = new StringBuilder(prefix);
            for (int i = 0; i < 6; ++i) {
                int residual = Math.abs(number % 36);
                number /= 36;
                buf.append(kthidChars[residual]);
            }
            if (number != 0) throw new Ug2Exception("Error while base-36 encoding the kthid.");
            kthid = buf.toString();
            // Collisions are checked only against objects of the same class.
            if (findObjectByKthid(ug2class, kthid) == null) found = true;
        }
        // Fails only when none of the attempts found a free kthid.
        if (!found)
            throw new Ug2Exception("Unable to generate new unique kthid (too many retries, all either busy or deleted)");
        return kthid;
    }

    /**
     * Indexes 0 to 9 give digits and 10 to 35 give lowercase letters a to z.
     */
    private final static char[] kthidChars = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();

    /**
     * class is mandatory; the rest of the request is read by the overload below.
     */
    private void getData(Ug2Msg request, Ug2Msg reply) throws Ug2Exception {
        String ug2class = request.readStringMandatory("class");
        getData(request, reply, ug2class);
    }

    /**
     * Thrown by findUniqueUgObject when two or more objects match a non-kthid key; callers turn it
     * into a NOTUNIQUE status.
     */
    private static class NotUniqueException extends Exception {
    }

    /**
     * Builds one byte block per requested attribute, each holding, for every object that resolved,
     * a value count followed by the values, plus a parallel objectStatus array with OK, NOTFOUND
     * or NOTUNIQUE for each requested key.
     */
    private void getData(Ug2Msg request, Ug2Msg reply, String ug2class) throws Ug2Exception {
        String keyAttr = request.readStringNoThrow("keyAttribute");
        String[] objects = request.readArrayMandatory("object");
        String[] attributes = request.readArrayMandatory("attribute");

        List<UgObject> result = new LinkedList<>();
        List<String> objectStatus = new LinkedList<>();


        for (String key : objects) {
            try {
                UgObject object = findUniqueUgObject(ug2class, keyAttr, key);

                // A null is still added so that positions in result line up with objectStatus.
                objectStatus.add(object != null ? "OK" : "NOTFOUND");
                result.add(object);
            } catch (NotUniqueException ignored) {
                objectStatus.add("NOTUNIQUE");
                result.add(null);
            }
        }

        for (int attrIndex = 0; attrIndex < attributes.length; attrIndex++) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (UgObject ugObject : result) {
                // Unresolved objects write nothing, so a reader needs objectStatus to know which
                // records a block holds: for keys a (OK) and b (NOTFOUND), where a's attribute
                // holds v1 and v2, the block holds the int 2 followed by v1 and v2.
                if (ugObject != null) {
                    UgAttribute attribute = ugObject.getUgAttribute(attributes[attrIndex]);
                    if (attribute != null) {
                        List<String> values = attribute.getValues();
                        writeListToDos(dos, values);

                    } else {
                        // A found object without the attribute still writes a zero count, keeping
                        // exactly one record per resolved object.
                        writeListToDos(dos, Collections.emptyList());

                    }
                }
            }
            closeDos(dos);
            // The block index matches the attribute's position in the request.
            reply.addDataResult(attrIndex, baos.toByteArray());
        }
        reply.addArray(objectStatus.toArray(new String[objectStatus.size()]), "objectStatus");
    }

    /**
     * A kthid key returns the first object of the class with that kthid, with no uniqueness check;
     * any other key scans all objects of the class for an exact value match, without wildcards,
     * and throws on the second hit. Returns null when nothing matches.
     */
    private UgObject findUniqueUgObject(String ug2class, String keyAttr, String key) throws NotUniqueException {
        if ("kthid".equals(keyAttr)) {
            return findObjectByKthid(ug2class, key);
        } else {
            UgObject object = null;
            for (UgObject ugObject : ugObjects) {
                if (ugObject.getUgClass().equals(ug2class)) {
                    UgAttribute attribute = ugObject.getUgAttribute(keyAttr);
                    if (attribute != null
                            && attribute.getValues().contains(key)) {
                        if (object != null) {
                            throw new NotUniqueException();
                        } else {
                            object = ugObject;
                        }
                    }
                }
            }
            return object;
        }
    }

    /**
     * Defaults the key attribute to kthid and resolves each referenced object in request order; at
     * the first reference that is ambiguous or missing, it writes NOTUNIQUE or NOTFOUND with
     * details naming that reference and returns, leaving later references unchecked.
     */
    private void changeOrSetData(Ug2Msg request, Ug2Msg reply) throws Ug2Exception {
        String ug2class = request.readStringMandatory("class");
        String[] objects = request.readArrayMandatory("object");
        String keyAttribute = request.readStringNoThrow("keyAttribute");

        if (keyAttribute == null) {
            keyAttribute = "kthid";
        }

        String[] objKthids = new String[objects.length];
        for (int iObj = 0; iObj < objKthids.length; iObj++) {
            UgObject obj;
            try {
                obj = findUniqueUgObject(ug2class, keyAttribute, objects[iObj]);
            } catch (NotUniqueException ignored) {
                handleNotUniqueError(reply, "Object reference not unique:  " + objects[iObj]);
                return;
            }
            if (obj == null) {
                handleNotFoundError(reply, "Object not found:  " + objects[iObj]);
                return;
            }

            objKthids[iObj] = obj.getKthid();
        }
    }

    /**
     * For each lookup value, in order, adds the user's group names under object-0, object-1 and so
     * on. When the kthid has no entry in groupMemberships, it adds an empty list and status
     * NOTFOUND instead.
     */
    private void findGroupMemberships(Ug2Msg request, Ug2Msg reply) throws Ug2Exception {
        String[] objects = request.readArrayMandatory("lookupValue");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        List<String> objectStatus = new LinkedList<>();
        int i = 0;
        for (String kthid : objects) {
            if (groupMemberships.containsKey(kthid)) {
                reply.addLinkedList(new LinkedList<>(getGroupMemberships().get(kthid)), "object-" + i);
                objectStatus.add("OK");
            } else {
                reply.addLinkedList(new LinkedList<>(), "object-" + i);
                objectStatus.add("NOTFOUND");
            }
            i++;
        }

        closeDos(dos);
        reply.addDataResult(0, baos.toByteArray());
        reply.addArray(objects, "object");
        reply.addArray(objectStatus.toArray(new String[objectStatus.size()]), "objectStatus");
        // numOfLookupValues equals the number of entries in the object and objectStatus arrays.
        reply.addInt("numOfLookupValues", objects.length);
    }

    /**
     * Flushes, then closes; an IOException surfaces as Ug2Exception.
     */
    private void closeDos(DataOutputStream dos) throws Ug2Exception {
        try {
            dos.flush();
            dos.close();
        } catch (IOException e) {
            throw new Ug2Exception("Failed to compress result data", e);
        }
    }

    /**
     * Record format: a four-byte count, then each value in DataOutputStream's modified UTF-8 with
     * its two-byte length prefix. A value encoding to more than 65535 bytes makes writeUTF throw,
     * and that surfaces as Ug2Exception.
     */
    private void writeListToDos(DataOutputStream dos, Collection<String> values) throws Ug2Exception {
        try {
            dos.writeInt(values.size());
            for (String value : values) {
                dos.writeUTF(value);
            }
        } catch (IOException e) {
            throw new Ug2Exception("Failed to compress result data", e);
        }
    }

    /**
     * All three date fields get the same current instant; operator and facility are the ones given
     * to the constructor, and the string array is empty.
     */
    private void addSessionInfo(Ug2Msg reply) {
        Date now = new Date();
        reply.addSessionInfoNoCheck(new Ug2SessionInformation("x", theOperator, theFacility, now, now, now, new String[0]));
    }

    @Override
    public String server() {
        // The in-memory transport has no server, so it returns null.
        return null;
    }

    /**
     * Read-only view of the map; the value lists inside are the ones taken from the user objects
     * at construction.
     */
    public Map<String, List<String>> getGroupMemberships() {
        return Collections.unmodifiableMap(groupMemberships);
    }

}
