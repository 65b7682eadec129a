/*
 * Drives MockTransport directly, building Ug2Msg requests and reading the status of each reply.
 * The transport keeps the very list of objects passed to it and adds new objects to that list, so
 * the tests can check its contents to see what each request changed.
 */
package se.kth.iss.ug2.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import se.kth.iss.ug2.TestDirectory;
import se.kth.iss.ug2.Ug2Exception;
import se.kth.iss.ug2.Ug2Msg;
import se.kth.iss.ug2.UgObject;

public class MockTransportTest {

    private List<UgObject> objects;
    private MockTransport transport;

    @Before
    public void open() throws Ug2Exception {
        objects = TestDirectory.objects();
        transport = new MockTransport(objects, TestDirectory.changeLog());
    }

    /**
     * nameValues alternates names and values; an odd count fails with an index error at the last
     * name.
     */
    private Ug2Msg request(String operation, String... nameValues) throws Ug2Exception {
        Ug2Msg request = Ug2Msg.makeEmptyMsg();
        request.addString("operation", operation);
        for (int i = 0; i < nameValues.length; i += 2) {
            request.addString(nameValues[i], nameValues[i + 1]);
        }
        return transport.rpc(request);
    }

    @Test
    public void createsGroupsUnderExistingParents() throws Ug2Exception {
        // The parent is found from the dotted name, so app.pa.new goes under app.pa, whose kthid
        // is u2bbbbbb.
        Ug2Msg reply = request("createGroup", "ug1name", "app.pa.new", "inheritRights", "false", "name_en", "New");
        assertEquals("OK", reply.readStringNoThrow("status"));
        String kthid = reply.readObjectHandleMandatory("principal").kthid();
        assertTrue(UgObject.isValidKthid(kthid, "group"));
        // A new object is appended at the end of the shared list.
        UgObject created = objects.get(objects.size() - 1);
        assertEquals(kthid, created.getKthid());
        assertEquals("u2bbbbbb", created.getUgAttribute("parent").getSingleValue());
        assertEquals("New", created.getUgAttribute("name_en").getSingleValue());

        int before = objects.size();
        // No group is named nosuch, so the request fails and the list size must stay the same.
        reply = request("createGroup", "ug1name", "nosuch.child", "inheritRights", "false");
        assertEquals("NOTFOUND", reply.readStringNoThrow("status"));
        assertEquals(before, objects.size());
    }

    @Test
    public void answersDataChangesAndSessionEnds() throws Ug2Exception {
        assertEquals("OK", request("changeData", "class", "user", "object-n", "1", "object-0", "u1foobar").readStringNoThrow("status"));
        assertEquals("NOTFOUND", request("changeData", "class", "user", "object-n", "1", "object-0", "u1nobody").readStringNoThrow("status"));
        // personnummer 101010 matches more than one object in the test directory, so it is
        // rejected as a key.
        assertEquals("NOTUNIQUE", request("setData", "class", "user", "keyAttribute", "personnummer",
                "object-n", "1", "object-0", "101010").readStringNoThrow("status"));
        assertEquals("OK", request("terminateSession").readStringNoThrow("status"));
    }
}
