/*
 * Puts the UgWrapper calls onto a Ug2Client session identified by requestId. Batched reads go
 * through a lazy iterator that turns result rows into UgObjects, and most other calls pass
 * straight to the client. The schema loaded by reconnect is kept and handed to each UgObject so
 * its attributes know whether they are multivalued; a constructor that does not connect leaves
 * both client and schema null. Change tracking reads the change log after a version and fills
 * caller-supplied sets per class, optionally adding users whose group membership changed.
 */
package se.kth.iss.ug2;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UgClientWrapper implements UgWrapper {

    protected Ug2Client ugclient;
    protected Ug2Schema schema;
    protected final String requestId;

    /**
     * When true, a member change on a group also puts the member value into the "user" set during
     * change tracking, provided the caller asked for that class.
     */
    private boolean getUsersOnMembershipChanges = false;
    /**
     * Chunk size for group data requests in getGroupsMatching; must stay positive because Guava's
     * Lists.partition rejects zero or less.
     */
    private final AtomicInteger partitionSize = new AtomicInteger(500);

    private static final Logger log = LoggerFactory.getLogger(UgClientWrapper.class);

    /**
     * Ends the server session first, then drops the client, so any later call on this wrapper
     * fails with a NullPointerException.
     */
    @Override
    public void close() throws Exception {
        ugclient.terminateSession(requestId);
        ugclient = null;
    }

    /**
     * Walks the key list lazily in batches of 1000. Each batch costs one getData call, plus one
     * findObjects call for users when the groupnames pseudo attribute is requested, and the
     * resulting objects are queued in prefetch and handed out one at a time.
     */
    public class Entryiterator implements Iterator<UgObject> {

        final String ugClass;
        private final Logger log = LoggerFactory.getLogger(Entryiterator.class);
        private boolean fetchUserMemberships = false;
        final String keyAttribute;
        final List<String> keys;
        final List<String> attributeNames;
        int pos;

        final List<UgObject> prefetch;

        public Entryiterator(String ugClass, String keyAttribute, List<String> keys, Set<String> attributes) {
            this.ugClass = ugClass;
            this.keyAttribute = keyAttribute;
            this.keys = keys;

            // Copied so the groupnames pseudo attribute can be removed from the names sent to the
            // server; each remaining name's position is the column index read in createUgObject.
            this.attributeNames = new LinkedList<>(attributes);

            if (UgObject.isUser(ugClass) && attributes.contains(UgObject.USERGROUPPSEUDOATTRIBUTE)) {
                this.attributeNames.remove(UgObject.USERGROUPPSEUDOATTRIBUTE);
                this.fetchUserMemberships = true;
            }
            this.pos = 0;

            this.prefetch = new LinkedList<>();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasNext() {
            return (prefetch.size() > 0) || (pos < keys.size());
        }

        @Override
        public UgObject next() {
            if (prefetch.size() > 0) {
                return prefetch.remove(0);
            }
            try {
                // Example: with 2500 keys the batches cover 0 to 1000, 1000 to 2000 and 2000 to
                // 2500.
                int nextpos = Math.min(pos + 1000, keys.size());
                List<String> keyBatch = keys.subList(pos, nextpos);

                String[] sublist = keyBatch.toArray(new String[keyBatch.size()]);

                log.debug("getting ug data");
                Ug2DataResult dataresult = ugclient.getData(ugClass, keyAttribute, sublist, this.attributeNames.toArray(new String[this.attributeNames.size()]), requestId);
                String[][] groups = null;
                if (UgObject.isUser(ugClass)&&fetchUserMemberships) {
                    // Group names for every key of the batch come back in one call and are later
                    // picked out by the same row index as the data result.
                    groups = ugclient.findObjects("group", "member", sublist, "ug1name", requestId);
                }
                log.debug("getting ug data, done");

                for (int i = 0; i < sublist.length; i++) {
                    UgObject ugObject = createUgObject(dataresult, i, sublist[i], groups);
                    prefetch.add(ugObject);
                }
                // Advanced only after the batch is queued, so when getData or findObjects fails
                // pos is unchanged and a later next asks for the same batch again.
                pos = nextpos;

                return prefetch.remove(0);
            } catch (Ug2Exception e) {
                // Iterator.next cannot throw the checked Ug2Exception, so it is attached as the
                // cause of an unchecked NoSuchElementException.
                NoSuchElementException e2 = new NoSuchElementException("getData failed:");
                e2.initCause(e);
                throw e2;
            }
        }

        /**
         * Builds one UgObject from one row of the batch. If any requested attribute has no value
         * array for the row, it returns an object without attributes that reports isDeleted,
         * keeping the key as lookup value and, when looking up by kthid, also as its kthid.
         */
        private UgObject createUgObject(Ug2DataResult dataresult, int row, String key, String[][] groups) throws Ug2Exception {
            HashMap<String, List<String>> attributes = new HashMap<>();
            // When the lookup key is a kthid it is also stored as the kthid attribute, so the
            // object gets a kthid even if kthid was not requested.
            if (this.keyAttribute.equals("kthid")) {
                attributes.put(this.keyAttribute, Arrays.asList(key));
            }
            for (int i = 0; i < attributeNames.size(); i++) {
                if (dataresult.values(row, i) == null) {
                    if (this.keyAttribute.equals("kthid")) {
                        return new UgObject(ugClass, key, key);
                    } else {
                        return new UgObject(ugClass, null, key);
                    }
                }
                List<String> attr = Arrays.asList(dataresult.values(row, i));
                attributes.put(attributeNames.get(i), attr);
            }
            if (groups != null) {
                attributes.put(UgObject.USERGROUPPSEUDOATTRIBUTE, Arrays.asList(groups[row]));
            }
            // Otherwise the kthid comes from a fetched kthid attribute; when looking up by another
            // attribute without requesting kthid it stays null.
            String kthid;
            if (attributes.containsKey("kthid")) {
                kthid = attributes.get("kthid").get(0);
            } else {
                kthid = null;
            }
            return new UgObject(ugClass, kthid, attributes, schema, key);
        }
    }

    /**
     * Each call to iterator returns the same instance, so only the first loop over an Entrylist
     * sees the objects and later loops see what is left.
     */
    public class Entrylist implements Iterable<UgObject> {

        final Iterator<UgObject> iterator;

        public Entrylist(Iterator<UgObject> iterator) {
            this.iterator = iterator;
        }

        @Override
        public Iterator<UgObject> iterator() {
            return iterator;
        }
    }

    public UgClientWrapper(boolean connect, String requestId) throws Ug2Exception {
        this.requestId = requestId;
        if (connect) {
            ugclient = Ug2Client.getInstance();
            reconnect();
        }
    }

    public UgClientWrapper(Ug2Client client, String requestId) throws Ug2Exception {
        this.requestId = requestId;
        ugclient = client;
        reconnect();
    }

    @Override
    public void checkConnection() throws Ug2Exception {
        try {
            ugclient.ping(requestId);
        } catch (Exception e) {
            log.info("Ping failed in checkConnection, reconnecting.", e);
            reconnect();
        }
    }

    /**
     * Only reloads the schema over the current client; it does not replace the client object.
     */
    @Override
    public void reconnect() throws Ug2Exception {
        schema = ugclient.getSchema(requestId);
    }

    /**
     * Returns at once; no server call happens until the first next on the iterator.
     */
    @Override
    public Iterable<UgObject> getData(String ugClass, String keyAttribute, List<String> keys, Set<String> attributeNames) {
        Iterator<UgObject> iterator = new Entryiterator(ugClass, keyAttribute, keys, attributeNames);
        return new Entrylist(iterator);
    }

    @Override
    public List<Ug2User> getUserData(List<String> kthids, List<String> attributeNames) throws Ug2Exception {
        return ugclient.getUsers(kthids, attributeNames, requestId);
    }

    @Override
    public Ug2User getUserData(String kthid, List<String> attributeNames) throws Ug2Exception {
        List<Ug2User> users = ugclient.getUsers(Collections.singletonList(kthid), attributeNames, requestId);
        return users.isEmpty() ? null : users.get(0);
    }

    @Override
    public String getPnr(String kthid) throws Ug2Exception {
        String pnr = null;
        UgAttribute attribute = getAttribute("user", "kthid", kthid, "personnummer");
        if (attribute != null) {
            pnr = attribute.getSingleValue();
        }
        return pnr;
    }

    @Override
    public List<Ug2Group> getGroupData(List<String> kthids, List<String> attributeNames) throws Ug2Exception {
        return ugclient.getGroups(kthids, attributeNames, requestId);
    }

    @Override
    public Iterable<UgObject> getData(String ugClass, String keyAttribute, String[] keys, Set<String> attributeNames) {
        return getData(ugClass, keyAttribute, Arrays.asList(keys), attributeNames);
    }

    @Override
    public UgAttribute getAttribute(String ugClass, String keyAttribute, String key, String attributeName) {
        // Null when the object has no such attribute, which holds for every object built without
        // attributes.
        return getData(ugClass, keyAttribute, key, Sets.newHashSet(attributeName)).getUgAttribute(attributeName);
    }

    @Override
    public UgObject getData(String ugClass, String keyAttribute, String key, Set<String> attributeNames) {
        // Fetches a batch of one key and takes its only object; a failed fetch surfaces as
        // NoSuchElementException.
        return getData(ugClass, keyAttribute, Arrays.asList(key), attributeNames).iterator().next();
    }

    @Override
    public long currentVersion() throws Ug2Exception {
        return ugclient.currentVersion(requestId);
    }

    @Override
    public String[] getAllKthids(String ugClass) throws Ug2Exception {
        return ugclient.allObjectsHaving(ugClass, "kthid", requestId);
    }

    private Ug2ChangeLogEntry[] getChangeLogEntries(long version) throws Ug2Exception {
        return ugclient.getChangeLogEntries(1000, version + 1, -1L, -1L, -1L, null, null, null, null, null, null, null, null, requestId);
    }

    private boolean isGroupMembershipChangeLogEntry(Ug2ChangeLogEntry entry) {
        return UgObject.isGroup(entry.getUg2class()) && entry.getAttribute().equals("member");
    }

    private boolean shouldGetUsersOnMembershipChanges(Map<String, Set<String>> result) {
        return getUsersOnMembershipChanges && result.containsKey("user");
    }

    private boolean classHasWatchedAttributes(String ugClass, Map<String, Set<String>> watchedAttributeMap) {
        if (watchedAttributeMap == null) {
            return false;
        }
        Set<String> attributes = watchedAttributeMap.get(ugClass);
        return attributes != null && !attributes.isEmpty();
    }

    /**
     * Only classes already present as keys in result are collected, so the caller picks classes by
     * putting a set under each. Example: with result holding only "user" and the membership flag
     * on, a member change on a group adds the entry's value to the "user" set while the group
     * kthid itself is skipped.
     */
    private void getChangedKthid(Ug2ChangeLogEntry entry, Map<String, Set<String>> result) {
        // the entry is watched if the class of the entry is requested
        if (result.containsKey(entry.getUg2class())) {
            result.get(entry.getUg2class()).add(entry.getKthid());
        }

        // if a group membership has changed then the corresponding user should be added
        if (isGroupMembershipChangeLogEntry(entry) && shouldGetUsersOnMembershipChanges(result)) {
            result.get("user").add(entry.getValue());
        }
    }

    /**
     * Like the two-argument form, but a class contributes only if watchedAttributeMap lists at
     * least one attribute for it, and membership-driven users also need watched user attributes.
     * The entry's own attribute is not checked against the watched names.
     */
    private void getChangedKthid(Ug2ChangeLogEntry entry, Map<String, Set<String>> result, Map<String, Set<String>> watchedAttributeMap) {
        // the entry is watched if the class of the entry is requested and the class has at least one watched attribute
        if (result.containsKey(entry.getUg2class()) && classHasWatchedAttributes(entry.getUg2class(), watchedAttributeMap)) {
            result.get(entry.getUg2class()).add(entry.getKthid());
        }

        // if a group membership has changed then the corresponding user should be added if there are watched user attributes
        if (isGroupMembershipChangeLogEntry(entry) && shouldGetUsersOnMembershipChanges(result)
                && classHasWatchedAttributes("user", watchedAttributeMap)) {
            result.get("user").add(entry.getValue());
        }
    }

    @Override
    public long getChangedKthids(long version, Map<String, Set<String>> result) throws Ug2Exception {
        return getChangedKthids(version, result, null);
    }

    /**
     * Adds to result in place and returns the database version of the last entry returned, the
     * newest since the entries come in ascending version order, or -1 when there are no new
     * entries.
     */
    @Override
    public long getChangedKthids(long version, Map<String, Set<String>> result, Map<String, Set<String>> watchedAttributeMap) throws Ug2Exception {
        log.debug("get changelog entries after version " + version);
        Ug2ChangeLogEntry[] res = getChangeLogEntries(version);
        log.debug("res length " + res.length);
        for (Ug2ChangeLogEntry entry : res) {
            // A null watchedAttributeMap selects the unfiltered rules, so the two-argument
            // overload is this call with null.
            if (watchedAttributeMap != null) {
                getChangedKthid(entry, result, watchedAttributeMap);
            } else {
                getChangedKthid(entry, result);
            }
        }
        // Example: entries at versions 101, 102 and 105 after version 100 give 105 for the next
        // call. Passing -1 back would ask for entries from version 0 on.
        if (res.length > 0) {
            return res[res.length - 1].getDbVersion();
        } else {
            return -1;
        }
    }

    @Override
    public void setGetUsersOnMembershipChanges(boolean getUsersOnMembershipChanges) {
        this.getUsersOnMembershipChanges = getUsersOnMembershipChanges;
    }

    @Override
    public void setData(String className, String key, String object, String attribute, String value) throws Ug2Exception {
        // A null value becomes an empty array, which sends no values for the attribute.
        String[] array;
        if (value == null) {
            array = new String[0];
        } else {
            array = new String[1];
            array[0] = value;
        }
        ugclient.setData(className, key, object, attribute, array, requestId);
    }

    @Override
    public void setData(String className, String key, String object, String attribute, Collection<String> values) throws Ug2Exception {
        ugclient.setData(className, key, object, attribute, values.toArray(new String[values.size()]), requestId);
    }

    @Override
    public void terminateSession() {
        ugclient.terminateSession(requestId);
    }

    @Override
    public Ug2Client getUgclient() {
        return ugclient;
    }

    @Override
    public Set<String> getMembers(Collection<String> groups) throws Ug2Exception {
        // Reads the member attribute of each group by kthid and flattens all rows into one set, so
        // a user in several groups appears once.
        String[] groupsArray = groups.toArray(new String[groups.size()]);
        Set<String> members = new HashSet<>();
        String[][] user_members = ugclient.getData("group", "kthid", groupsArray, "member", requestId);
        for (String[] user_members_entry : user_members) {
            members.addAll(Arrays.asList(user_members_entry));
        }
        return members;
    }

    @Override
    public Set<String> getAllGroups(Collection<String> groupNamePatterns) throws Ug2Exception {
        Set<String> result = new HashSet<>();
        for (String groupName : groupNamePatterns) {
            String[] groups = ugclient.objectsMatching("group", "ug1name", groupName, requestId);
            result.addAll(Arrays.asList(groups));
        }
        Set<String> memberGroups = new HashSet<>();
        for (String groupKthid : result) {
            String[] groupmembers = ugclient.accumulateGroupData(groupKthid, "group_member", requestId);
            memberGroups.addAll(Arrays.asList(groupmembers));
        }
        result.addAll(memberGroups);
        return result;
    }

    @Override
    public Set<String> getAllUserMembers(Collection<String> groupNamePatterns) throws Ug2Exception {
        Set<String> groups = getAllGroups(groupNamePatterns);
        return getMembers(groups);
    }

    @Override
    public Set<String> getAllIndirectMemberships(UgObject user) throws Ug2Exception {
        String[] groupKthids = ugclient.membership(user.getUgClass(), user.getKthid(), true, false, this.requestId);
        String[][] ug1names = ugclient.getData("group", "kthid", groupKthids, "ug1name", requestId);
        Set<String> result = new HashSet<>();
        for (String[] ug1name : ug1names) {
            // Groups whose ug1name row is missing or holds other than exactly one value are left
            // out.
            if (ug1name != null && ug1name.length == 1) {
                result.add(ug1name[0]);
            }
        }
        return result;
    }

    @Override
    public List<Ug2Group> getGroupsMatching(Collection<String> patterns, List<String> attributes) throws Ug2Exception {
        List<Ug2Group> matchingGroups = new ArrayList<>();
        if (patterns == null) {
            return matchingGroups;
        }
        Set<String> matchingKthids = new HashSet<>();

        for (String pattern : patterns) {
            List<String> groups = getGroupsMatching(pattern);
            matchingKthids.addAll(groups);
        }

        // The set drops groups matched by several patterns, and the list order follows the set,
        // not the patterns. Example: 1200 kthids with the default size 500 take three getGroups
        // calls of 500, 500 and 200.
        List<String> list = new ArrayList<>(matchingKthids);
        List<List<String>> parts = Lists.partition(list, partitionSize.get());

        for (List<String> part : parts) {
            matchingGroups.addAll(getGroupData(part, attributes));
        }

        return matchingGroups;
    }

    private List<String> getGroupsMatching(String pattern) throws Ug2Exception {
        return ugclient.groupsMatching(pattern, requestId);
    }

    @Override
    public List<String> getAllUsers() throws Ug2Exception {
        return ugclient.allUsers(requestId);
    }

    @Override
    public void setPartitionSize(int partitionSize) {
        this.partitionSize.set(partitionSize);
    }

    @Override
    public List<Ug2User> getUsers() throws Ug2Exception {
        List<String> kthids = getAllUsers();
        // Each Ug2User is built from its kthid alone; this method makes no further client call for
        // attributes.
        return kthids.stream().map(Ug2User::new).collect(Collectors.toList());
    }
}
