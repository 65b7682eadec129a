/*
 * Exercises the client operations against a MockUgClient filled from TestDirectory and rebuilt
 * before every test. Some tests build their own Ug2Client over a MockTransport or a
 * RecordingTransport instead. Those tests check session opening, the signed request and reply
 * exchange, and keepalive pings. Failures are checked by the status code carried in Ug2Exception,
 * through assertStatus.
 */
package se.kth.iss.ug2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import se.kth.iss.ug2.test.MockTransport;
import se.kth.iss.ug2.test.MockUgClient;
import se.kth.iss.ug2.test.TestSchema;

public class Ug2ClientTest {

    private Ug2Client client;

    @Before
    public void open() throws Ug2Exception {
        // A new client per test is needed because some tests end the session, and every later call
        // on that session fails.
        client = new MockUgClient(TestDirectory.objects(), TestDirectory.changeLog());
    }

    /**
     * Fails unless the call throws Ug2Exception, and compares only its status code, not the
     * message.
     */
    private static void assertStatus(String status, ThrowingRunnable call) {
        assertEquals(status, assertThrows(Ug2Exception.class, call).statusCode());
    }

    @Test
    public void opensSessionOverGivenTransport() throws Ug2Exception {
        // Constructing the client already opens the session: the mock accepts this password, and
        // the same constructor fails with AUTHFAIL for "wrong".
        Ug2Client own = new Ug2Client("sys", "", new MockTransport(TestDirectory.objects(), TestDirectory.changeLog()), "T");
        // The session id must differ from "unknown", which shows that opening the session produced
        // a real id.
        assertNotEquals("unknown", own.sessionId());
        own.ping("T");
        assertStatus("AUTHFAIL", () -> new Ug2Client("sys", "wrong", new MockTransport(TestDirectory.objects(), TestDirectory.changeLog()), "T"));
    }

    @Test
    public void refusesRepliesThatFailTheSignedExchange() throws Ug2Exception {
        // The tamper re-signs with the key from the same password the client uses, so the
        // signature stays valid.
        byte[] key = Ug2Client.stringToKey("");
        Ug2Client challenged = new Ug2Client("sys", "", new RecordingTransport((request, reply) -> {
            if ("ping".equals(request.readStringNoThrow("operation"))) {
                // Answering with the request's challenge plus two, then signing again, leaves only
                // the challenge check to refuse the reply with this exact message.
                reply.setChallenge(request.challenge() + 2);
                reply.addAuthenticator(key);
            }
        }), "T");
        assertEquals("Server failed client challenge.", assertThrows(Ug2Exception.class, () -> challenged.ping("T")).getMessage());

        Ug2Client oldServer = new Ug2Client("sys", "", new RecordingTransport((request, reply) -> {
            if ("ping".equals(request.readStringNoThrow("operation"))) {
                // A reply claiming protocol version 2.9 must be refused with INTERNALERROR.
                reply.addStringNoCheck("protocolVersion", "2.9");
            }
        }), "T");
        assertStatus("INTERNALERROR", () -> oldServer.ping("T"));

        // A server whose clock runs ahead, and later further ahead, asks for its time by a timeOffset.
        long[] ahead = {5000};
        // The server's simulated time is now plus the skew, and the offset is that time minus the
        // request's time. A skew of 5000 ms gives an offset of about 5000, which exceeds 1000, so
        // timeOffset is added. Skews within one second send nothing.
        Ug2Client skewed = new Ug2Client("sys", "", new RecordingTransport((request, reply) -> {
            long offset = System.currentTimeMillis() + ahead[0] - request.readLongNoThrow("time");
            if (Math.abs(offset) > 1000) {
                reply.addLongNoCheck("timeOffset", offset);
            }
        }), "T");
        // Raising the skew after the session opened gives the ping an offset of about 8000 ms
        // instead of 5000. The test only requires the ping to succeed despite the change.
        ahead[0] = 8000;
        skewed.ping("T");
    }

    @Test
    public void readsObjectData() throws Ug2Exception {
        // The multi-attribute form reports a status per object rather than throwing, so a missing
        // kthid can sit next to a found one.
        Ug2DataResult result = client.getData("user", "kthid", new String[]{"u1nobody", "u1foobar"},
                new String[]{"given_name", "alias"}, "T");
        assertArrayEquals(new String[]{"NOTFOUND", "OK"}, result.status());
        // A NOTFOUND row has null values, while a found user with no alias gets an empty array.
        assertNull(result.values(0, 0));
        assertArrayEquals(new String[]{"Kalle"}, result.values(1, 0));
        assertArrayEquals(new String[0], result.values(1, 1));

        // The single-attribute form returns one row per kthid, in request order.
        assertArrayEquals(new String[][]{{"nisse"}, {"kalle"}},
                client.getData("user", "kthid", new String[]{"u1foobaz", "u1foobar"}, "username", "T"));
        // Unlike the form above, this one throws NOTFOUND as soon as any kthid is missing.
        assertStatus("NOTFOUND", () -> client.getData("user", "kthid", new String[]{"u1foobar", "u1nobody"}, "username", "T"));

        // A user that does not exist still gets an entry in the list, and its values read back as
        // an empty list.
        List<Ug2User> users = client.getUsers(Arrays.asList("u1nobody", "u1foobar"), Arrays.asList("username", "given_name"), "T");
        assertEquals(Arrays.asList(), users.get(0).getValues("username"));
        assertEquals("kalle", users.get(1).getValue("username"));
        assertEquals("Kalle", users.get(1).getValue("given_name"));
        List<Ug2Group> groups = client.getGroups(Arrays.asList("u2nobody", "u2bbbbbb"), Arrays.asList("member"), "T");
        assertEquals(Arrays.asList(), groups.get(0).getValues("member"));
        assertEquals(Arrays.asList("u1foobaz", "u1qwerty"), groups.get(1).getValues("member"));
    }

    @Test
    public void writesAttributeValues() throws Ug2Exception {
        client.setData("user", "kthid", "u1foobar", "given_name", new String[]{"Karl"}, "T");
        // Values are indexed by object, then attribute, then value, so kalle gets the alias "ka"
        // and nisse gets "ni" and "ns".
        client.setData("user", "username", new String[]{"kalle", "nisse"}, new String[]{"alias"},
                new String[][][]{{{"ka"}}, {{"ni", "ns"}}}, "T");
        assertStatus("NOTFOUND", () -> client.setData("user", "kthid", "u1nobody", "given_name", new String[]{"X"}, "T"));
        // A lookup by personnummer "101010" must refuse the write with NOTUNIQUE rather than
        // choose an object.
        assertStatus("NOTUNIQUE", () -> client.setData("user", "personnummer", "101010", "given_name", new String[]{"X"}, "T"));
    }

    @Test
    public void looksUpObjects() throws Ug2Exception {
        // One array comes back per looked-up value, in order; an unmatched value yields an empty
        // array, not null.
        assertArrayEquals(new String[][]{{"app.pa.foo", "app.pa.bar"}, {}},
                client.findObjects("group", "member", new String[]{"u1qwerty", "u1nobody"}, "ug1name", "T"));
        assertArrayEquals(new String[]{"app"}, client.findObjects("group", "member", "u1single", "ug1name", "T"));
        // findObject returns the single match and null when nothing matches. It throws for
        // u1qwerty, whose lookup matches two groups.
        assertEquals("app", client.findObject("group", "member", "u1single", "ug1name", "T"));
        assertNull(client.findObject("group", "member", "u1foobar", "ug1name", "T"));
        assertThrows(Ug2Exception.class, () -> client.findObject("group", "member", "u1qwerty", "ug1name", "T"));

        // "%" acts as a wildcard: "app.%" matches u2bbbbbb's "app.pa" but not u2aaaaaa's plain
        // "app".
        assertArrayEquals(new String[]{"u2bbbbbb"}, client.objectsMatching("group", "ug1name", "app.%", "T"));
        assertEquals(Arrays.asList("u2aaaaaa", "u2bbbbbb"), client.groupsMatching("app%", "T"));
        assertArrayEquals(new String[]{"u2aaaaaa", "u2bbbbbb"}, client.allObjectsHaving("group", "kthid", "T"));
        assertEquals(Arrays.asList("u1foobar", "u1foobaz", "u1qwerty", "u1single"), client.allUsers("T"));
    }

    @Test
    public void queriesGroups() throws Ug2Exception {
        // Members of the subgroup are included: u1foobar from u2aaaaaa plus u1foobaz and u1qwerty
        // from u2bbbbbb.
        assertArrayEquals(new String[][]{{"u1foobar", "u1foobaz", "u1qwerty"}},
                client.accumulateGroupData("u2aaaaaa", new String[]{"member"}, false, "T"));
        assertArrayEquals(new String[]{"u2bbbbbb"}, client.accumulateGroupData("u2aaaaaa", "group_member", "T"));
        assertArrayEquals(new String[0], client.membership("user", "u1qwerty", true, false, "T"));
    }

    @Test
    public void readsTheSchema() throws Ug2Exception {
        Ug2Schema schema = client.getSchema("T");
        Ug2Schema sent = TestSchema.createSchema();
        // Class and attribute names are compared as sets, so their order in the schema read back
        // does not matter.
        assertEquals(new HashSet<>(Arrays.asList(sent.getClassNames())), new HashSet<>(Arrays.asList(schema.getClassNames())));
        for (String ug2class : sent.getClassNames()) {
            assertEquals(new HashSet<>(Arrays.asList(sent.getAttributeNames(ug2class))),
                    new HashSet<>(Arrays.asList(schema.getAttributeNames(ug2class))));
        }
        assertTrue(schema.multival("group", "member"));
        assertFalse(schema.multival("group", "ug1name"));
        assertEquals("alias", schema.getAttribute("user", "alias").name());
        // An unknown class or attribute raises NOTFOUND instead of returning null or false.
        assertStatus("NOTFOUND", () -> schema.getAttribute("nosuch", "kthid"));
        assertStatus("NOTFOUND", () -> schema.multival("user", "nosuch"));

        // The reference schema is built inside the client library without any session.
        Ug2Schema reference = Ug2Schema.referenceSchema();
        assertTrue(reference.hasAttribute("system", "kthid"));
        assertTrue(reference.uniq("system", "kthid"));
        assertFalse(reference.hasClass("nosuch"));
    }

    @Test
    public void readsTheChangeLog() throws Ug2Exception {
        // With 11 as the second argument, only rows 11 and 12 come back, in version order.
        Ug2ChangeLogEntry[] entries = client.getChangeLogEntries(1000, 11, -1, -1, -1,
                null, null, null, null, null, null, null, null, "T");
        assertEquals(2, entries.length);
        Ug2ChangeLogEntry entry = entries[0];
        assertEquals(11, entry.getDbVersion());
        assertEquals(11000, entry.getTime());
        assertEquals(Arrays.asList("group", "u2bbbbbb", "member", "u1qwerty", "add", "operator", "facility", "7", "request-11"),
                Arrays.asList(entry.getUg2class(), entry.getKthid(), entry.getAttribute(), entry.getValue(), entry.getOperation(),
                        entry.getOperator(), entry.getFacility(), entry.getSession(), entry.getRequest()));
        assertEquals(111, entry.getTransactionId());
        assertEquals(1, entry.getTransactionItem());
        assertEquals(12, entries[1].getDbVersion());
        // The current version equals the last logged row, version 12.
        assertEquals(12, client.currentVersion("T"));
    }

    @Test
    public void keepsRecentlyUsedSessionsAlive() throws Exception {
        RecordingTransport transport = new RecordingTransport();
        Ug2Client used = new Ug2Client("sys", "", transport, "T");
        // Across two rounds about 1.2 s apart, the first round pings the client once and the
        // second adds no ping, so the count stays at one.
        KeepAlive keepAlive = new KeepAlive(30, 2);
        keepAlive.addClient(used);
        Thread.sleep(1200);
        keepAlive.keepalive();
        assertEquals(1, transport.count("ping"));
        Thread.sleep(1200);
        keepAlive.keepalive();
        assertEquals(1, transport.count("ping"));

        // Stopping keepalive ends the sessions of the clients it holds, so a later ping fails with
        // TERMINATED.
        keepAlive.stopKeepAlive();
        assertStatus("TERMINATED", () -> used.ping("T"));
    }

    @Test
    public void endedSessionsRefuseCalls() throws Ug2Exception {
        // Both terminateSession and closeSession leave the client refusing every later call with
        // TERMINATED.
        client.terminateSession("T");
        assertStatus("TERMINATED", () -> client.ping("T"));

        Ug2Client closed = new MockUgClient(TestDirectory.objects(), TestDirectory.changeLog());
        closed.closeSession("T");
        assertStatus("TERMINATED", () -> closed.currentVersion("T"));
    }
}
