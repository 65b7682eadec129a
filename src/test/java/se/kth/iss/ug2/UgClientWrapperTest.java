/*
 * Tests the UG2 directory wrapper in two ways. One wrapper answers from the in-memory test
 * directory and change log, so the tests can check the objects, versions and group trees it
 * returns. The other wrapper sends its calls through a RecordingTransport, so the tests can count
 * the requests per operation and inspect the values each request sent. A new pair of wrappers is
 * built before each test, so request counts and session state start fresh every time.
 */
package se.kth.iss.ug2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import se.kth.iss.ug2.test.TestingUgClientWrapper;
import se.kth.iss.ug2.test.UgObjectTestData;

public class UgClientWrapperTest {

    /**
     * Answers from TestDirectory's objects and change log, whose current version is 12.
     */
    private UgWrapper wrapper;
    /**
     * Keeps every request sent through recorded, so tests can count requests per operation and
     * read their fields.
     */
    private RecordingTransport transport;
    private UgWrapper recorded;

    @Before
    public void open() throws Ug2Exception {
        wrapper = new TestingUgClientWrapper(TestDirectory.objects(), TestDirectory.changeLog());
        transport = new RecordingTransport();
        recorded = new UgClientWrapper(new Ug2Client("sys", "", transport, "T"), "W");
    }

    /**
     * Returns a mutable HashSet, so comparisons ignore order and getChangedKthids can add to the
     * sets it is given.
     */
    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * The keys choose which classes getChangedKthids reports, and each empty set is filled in
     * place with the changed kthids of that class.
     */
    private static Map<String, Set<String>> classes(String... ug2classes) {
        Map<String, Set<String>> result = new HashMap<>();
        for (String ug2class : ug2classes) {
            result.put(ug2class, new HashSet<>());
        }
        return result;
    }

    @Test
    public void iteratesObjectsWithAttributes() throws Ug2Exception {
        // Results come back in request order, and the unknown kthid is not skipped but returned as
        // a deleted object that still carries its kthid.
        Iterator<UgObject> objects = wrapper.getData("user", "kthid", Arrays.asList("u1nobody", "u1qwerty"),
                set("username", UgObject.USERGROUPPSEUDOATTRIBUTE)).iterator();
        UgObject missing = objects.next();
        assertTrue(missing.isDeleted());
        assertEquals("u1nobody", missing.getKthid());
        UgObject malle = objects.next();
        assertFalse(malle.isDeleted());
        assertEquals("malle", malle.getUgAttribute("username").getSingleValue());
        assertEquals(Arrays.asList("app.pa.foo", "app.pa.bar"), malle.getUgAttribute(UgObject.USERGROUPPSEUDOATTRIBUTE).getValues());
        assertFalse(objects.hasNext());

        // Looking up by username keeps that username as the lookup value, while the kthid is read
        // from the object itself.
        UgObject nisse = wrapper.getData("user", "username", new String[]{"nisse"}, set("kthid")).iterator().next();
        assertEquals("u1foobaz", nisse.getKthid());
        assertEquals("nisse", nisse.getLookupAttributeValue());
        assertEquals(Arrays.asList("Kalle"), wrapper.getAttribute("user", "kthid", "u1foobar", "given_name").getValues());
        assertEquals("u1qwerty", wrapper.getData("user", "kthid", "u1qwerty", set("username")).getKthid());
        assertEquals("101010", wrapper.getPnr("u1foobar"));
    }

    @Test
    public void fetchesKeysAThousandAtATime() throws Ug2Exception {
        List<UgObject> users = new ArrayList<>();
        List<String> kthids = new ArrayList<>();
        // 1001 keys are one more than a full batch of a thousand, so a second getData request is
        // needed for the last key.
        for (int i = 0; i < 1001; i++) {
            // Zero-padding keeps every kthid eight characters long, u1000000 through u1001000.
            kthids.add(String.format("u1%06d", i));
            users.add(UgObjectTestData.createUgUser(kthids.get(i), "Given", "Family", "user" + i));
        }
        List<String> got = new ArrayList<>();
        // The in-memory wrapper must keep request order across the batch boundary, so got must
        // equal kthids exactly.
        for (UgObject user : new TestingUgClientWrapper(users, new ArrayList<>()).getData("user", "kthid", kthids, set("username"))) {
            got.add(user.getKthid());
        }
        assertEquals(kthids, got);

        // The empty forEach drains the iterator, which forces every batch to be fetched: 1000 keys
        // plus 1 key gives two requests.
        recorded.getData("user", "kthid", kthids, set("username")).forEach(user -> { });
        assertEquals(2, transport.count("getData"));
    }

    @Test
    public void findsChangedKthidsSinceAVersion() throws Ug2Exception {
        Map<String, Set<String>> changed = classes("user", "group");
        // The return value is the latest version, 12, and the maps now hold the objects changed
        // after version 9.
        assertEquals(12, wrapper.getChangedKthids(9, changed));
        assertEquals(set("u1foobar"), changed.get("user"));
        assertEquals(set("u2aaaaaa", "u2bbbbbb"), changed.get("group"));
        // Asking from the current version finds no later changes, which is signalled by -1.
        assertEquals(-1, wrapper.getChangedKthids(12, classes("user")));

        // With this flag on, a membership change to a group is reported as a change of the member
        // user, u1qwerty, from version 10 on.
        wrapper.setGetUsersOnMembershipChanges(true);
        Map<String, Set<String>> members = classes("user");
        assertEquals(12, wrapper.getChangedKthids(10, members));
        assertEquals(set("u1qwerty"), members.get("user"));

        Map<String, Set<String>> watched = classes("user", "group");
        Map<String, Set<String>> watchedAttributes = new HashMap<>();
        watchedAttributes.put("group", set("member"));
        // An empty attribute set filters out every change of that class, so u1foobar is not
        // reported here although it changed after version 9.
        watchedAttributes.put("user", set());
        assertEquals(12, wrapper.getChangedKthids(9, watched, watchedAttributes));
        assertEquals(set(), watched.get("user"));
        assertEquals(set("u2aaaaaa", "u2bbbbbb"), watched.get("group"));
    }

    @Test
    public void expandsGroups() throws Ug2Exception {
        // The expansion includes the named group app itself as well as its subgroups.
        assertEquals(set("u2aaaaaa", "u2bbbbbb"), wrapper.getAllGroups(Arrays.asList("app")));
        // Members of every subgroup are collected, not only the direct members of app.
        assertEquals(set("u1foobar", "u1foobaz", "u1qwerty"), wrapper.getAllUserMembers(Arrays.asList("app")));
        assertEquals(set("u1foobaz", "u1qwerty"), wrapper.getMembers(Arrays.asList("u2bbbbbb")));
        assertEquals(set(), wrapper.getAllIndirectMemberships(wrapper.getData("user", "kthid", "u1qwerty", set("username"))));
        // A null pattern list yields an empty list rather than an exception.
        assertEquals(Collections.emptyList(), wrapper.getGroupsMatching(null, Arrays.asList("ug1name")));

        // With a partition size of 1, each of the two patterns goes in its own getData request.
        recorded.setPartitionSize(1);
        List<Ug2Group> groups = recorded.getGroupsMatching(Arrays.asList("app%", "app.%"), Arrays.asList("ug1name"));
        assertEquals(set("app", "app.pa"), groups.stream().map(g -> g.getValue("ug1name")).collect(Collectors.toSet()));
        assertEquals(2, transport.count("getData"));
    }

    @Test
    public void readsUsersAndGroups() throws Ug2Exception {
        List<Ug2User> users = wrapper.getUserData(Arrays.asList("u1foobar", "u1foobaz"), Arrays.asList("username"));
        // Users come back in the order of the kthids asked for.
        assertEquals(Arrays.asList("kalle", "nisse"), users.stream().map(u -> u.getValue("username")).collect(Collectors.toList()));
        assertEquals("Malle", wrapper.getUserData("u1qwerty", Arrays.asList("given_name")).getValue("given_name"));
        // A requested attribute that the user lacks reads as an empty list, not null.
        assertEquals(Collections.emptyList(), wrapper.getUserData("u1foobar", Arrays.asList("email_address")).getValues("email_address"));
        assertEquals("app.pa", wrapper.getGroupData(Arrays.asList("u2bbbbbb"), Arrays.asList("ug1name")).get(0).getValue("ug1name"));
        assertEquals(Arrays.asList("u1foobar", "u1foobaz", "u1qwerty", "u1single"), wrapper.getAllUsers());
        List<Ug2User> bare = wrapper.getUsers();
        assertEquals("u1single", bare.get(3).getKthid());
        assertTrue(bare.get(3).getAttributes().isEmpty());
        assertArrayEquals(new String[]{"u2aaaaaa", "u2bbbbbb"}, wrapper.getAllKthids("group"));
        // Matches the version returned by getChangedKthids above.
        assertEquals(12, wrapper.currentVersion());
    }

    @Test
    public void writesValuesThroughTheWrapper() throws Ug2Exception {
        recorded.setData("user", "kthid", "u1foobar", "alias", "kalle2");
        // A null value is sent as an empty array, which clears the attribute.
        recorded.setData("user", "kthid", "u1foobar", "alias", (String) null);
        recorded.setData("user", "kthid", "u1foobar", "alias", Arrays.asList("k1", "k2"));
        assertEquals(3, transport.count("setData"));
        // Only setData requests are kept, so sent.get(0), get(1) and get(2) line up with the three
        // calls above.
        List<Ug2Msg> sent = transport.requests.stream().filter(r -> "setData".equals(r.readStringNoThrow("operation")))
                .collect(Collectors.toList());
        assertArrayEquals(new String[]{"kalle2"}, sent.get(0).readArrayMandatory("value-0-0"));
        assertArrayEquals(new String[0], sent.get(1).readArrayMandatory("value-0-0"));
        assertArrayEquals(new String[]{"k1", "k2"}, sent.get(2).readArrayMandatory("value-0-0"));
        assertEquals("NOTFOUND", assertThrows(Ug2Exception.class,
                () -> wrapper.setData("user", "kthid", "u1nobody", "alias", "x")).statusCode());
    }

    @Test
    public void checksAndEndsTheConnection() throws Exception {
        recorded.checkConnection();
        recorded.terminateSession();
        // Once the session has been terminated, a further check fails with TERMINATED.
        assertEquals("TERMINATED", assertThrows(Ug2Exception.class, () -> recorded.checkConnection()).statusCode());
        assertEquals(1, transport.count("terminateSession"));

        // Closing the in-memory wrapper drops its client, so getUgclient afterwards returns null.
        wrapper.close();
        assertNull(wrapper.getUgclient());
    }
}
