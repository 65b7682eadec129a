/*
 * Declares the directory operations the program relies on: batched and single lookups returning
 * UgObject or UgAttribute, typed user and group fetches, group pattern and membership queries,
 * change-log polling by version, and writes of attribute values. It extends AutoCloseable, so
 * implementations can be closed by try-with-resources.
 */
package se.kth.iss.ug2;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface UgWrapper extends AutoCloseable {

    Iterable<UgObject> getData(String ugClass, String keyAttribute, List<String> keys, Set<String> attributes);
    Iterable<UgObject> getData(String ugClass, String keyAttribute, String[] keys, Set<String> attributes);
    UgObject getData(String ugClass, String keyAttribute, String key, Set<String> attributeNames);
    UgAttribute getAttribute(String ugClass, String keyAttribute, String key, String attributeName);

    long currentVersion() throws Ug2Exception;

    String[] getAllKthids(String ugClass) throws Ug2Exception;

    Set<String> getAllUserMembers(Collection<String> groupNamePatterns) throws Ug2Exception;
    Set<String> getAllGroups(Collection<String> groupNamePatterns) throws Ug2Exception;

    /**
     * Fills the sets already present in result with kthids changed after version and returns the
     * newest version seen, or -1 when nothing changed, as UgClientWrapper does.
     */
    long getChangedKthids(long version, Map<String, Set<String>> result) throws Ug2Exception;

    void checkConnection() throws Ug2Exception;

    void reconnect() throws Ug2Exception;

    void setData(String className, String key,
                 String object, String attribute, String value) throws Ug2Exception;

    void setData(String className, String key, String object, String attribute, Collection<String> values) throws Ug2Exception;

    void terminateSession();

    Ug2Client getUgclient();

    Set<String> getMembers(Collection<String> groups) throws Ug2Exception;

    /**
     * Controls whether group member changes also report the member under "user" in
     * getChangedKthids.
     */
    void setGetUsersOnMembershipChanges(boolean getUsersOnMembershipChanges);

    Set<String> getAllIndirectMemberships(UgObject user) throws Ug2Exception;

    long getChangedKthids(long version, Map<String, Set<String>> result, Map<String, Set<String>> watchedAttributeMap) throws Ug2Exception;

    List<Ug2Group> getGroupsMatching(Collection<String> patterns, List<String> attributes) throws Ug2Exception;

    List<Ug2User> getUserData(List<String> subList, List<String> attributes) throws Ug2Exception;

    Ug2User getUserData(String kthid, List<String> attributes) throws Ug2Exception;

    String getPnr(String kthid) throws Ug2Exception;

    List<Ug2Group> getGroupData(List<String> subList, List<String> attributes) throws Ug2Exception;

    /**
     * Sets the chunk size used for batched group data requests.
     */
    void setPartitionSize(int size);

    List<Ug2User> getUsers() throws Ug2Exception;

    List<String> getAllUsers() throws Ug2Exception;
}
