/*
 * Round-trips each kind of message content by writing a Ug2Msg as text and parsing it back as
 * UTF-8, then compares the result with what went in. The round-trips cover plain strings and ints,
 * arrays and handles, log and profile records, session, ticket and schema records, and data
 * results. Other tests check that malformed text and exceeded limits are refused, and that
 * authenticators and encrypted session keys hold up.
 */
package se.kth.iss.ug2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

import org.junit.Test;

import se.kth.iss.ug2server.SessionKey;

public class Ug2MsgTest {

    /**
     * Parses from bytes with an explicit charset name, so non-ASCII text must survive the encoding
     * on both sides.
     */
    private static Ug2Msg parse(String text) throws Exception {
        return new Ug2Msg(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8.name());
    }

    /**
     * Writer and parser meet only through the text, so any asymmetry between them shows up as a
     * difference after this call.
     */
    private static Ug2Msg roundTrip(Ug2Msg msg) throws Exception {
        StringWriter out = new StringWriter();
        msg.write(out);
        return parse(out.toString());
    }

    @Test
    public void writesAndParsesMessages() throws Exception {
        Ug2Msg msg = Ug2Msg.makeEmptyMsg();
        // Space, "&", "=", "+", "/" and a non-ASCII letter all clash with the name=value&... text
        // form, so the writer has to escape them.
        msg.addString("text", "a b&c=d+e/ö");
        msg.addInt("count", 3);
        Ug2Msg back = roundTrip(msg);
        assertEquals(msg.toMap(), back.toMap());
        assertEquals(3, back.readIntMandatory("count"));

        // The three inputs differ from a single terminated line of name=value pairs by a missing
        // line end, a bare name and a second line; each must be rejected.
        for (String malformed : new String[]{"a=b", "a&b=c\n", "a=b\nc=d\n"}) {
            assertThrows(Ug2Exception.class, () -> parse(malformed));
        }

        Ug2Msg limited = Ug2Msg.makeEmptyMsg();
        // The finally block restores the defaults, so a failed assertion cannot leave the lowered
        // limits in place for later messages.
        try {
            // With a limit of two, the first string is accepted and the second is refused.
            limited.setMaxParams(2);
            limited.addString("one", "1");
            assertThrows(Ug2Exception.class, () -> limited.addString("two", "2"));
            limited.setMaxParams(0);
            limited.setMaxSize(40);
            // A 40-character value alone pushes the message past the 40-size limit.
            assertThrows(Ug2Exception.class, () -> limited.addString("big", "0123456789012345678901234567890123456789"));
        } finally {
            limited.setMaxParams(Ug2Msg.DEFAULT_MAX_PARAMS);
            limited.setMaxSize(Ug2Msg.DEFAULT_MAX_SIZE);
        }
    }

    @Test
    public void arraysRoundTrip() throws Exception {
        Ug2Msg msg = Ug2Msg.makeEmptyMsg();
        msg.addArray(new String[]{"a", "b"}, "small");
        // This four-element array with a null is not stored as large-0 and the following items. It
        // arrives as one large-data parameter, and both readers below restore the null in place.
        msg.addArray(new String[]{"x", null, "z", "w"}, "large");
        LinkedList<String> list = new LinkedList<>(Arrays.asList("l1", "l2", "l3"));
        msg.addLinkedList(list, "list");
        msg.addArray(new boolean[]{true, false}, "bools");
        msg.addArray(new long[]{1L, Long.MAX_VALUE}, "longs");
        // The fuzzy flag survives the round trip; toString joins class and kthid with "/", unlike
        // the colon form that handles are parsed from.
        msg.addObjectHandle(new Ug2ObjectHandle("user", "u1foobar", true), "handle");
        Ug2ObjectHandle[] handles = {new Ug2ObjectHandle("user", "u1foobar"), new Ug2ObjectHandle("group", "u2aaaaaa")};
        msg.addObjectHandleArray(handles, "handles");

        Ug2Msg back = roundTrip(msg);
        assertArrayEquals(new String[]{"a", "b"}, back.readArrayMandatory("small"));
        assertNull(back.readStringNoThrow("large-0"));
        assertNotNull(back.readStringNoThrow("large-data"));
        assertArrayEquals(new String[]{"x", null, "z", "w"}, back.readArrayMandatory("large"));
        assertEquals(Arrays.asList("x", null, "z", "w"), back.readList("large"));
        assertEquals(list, back.readList("list"));
        assertArrayEquals(new boolean[]{true, false}, back.readBoolArray("bools"));
        assertArrayEquals(new long[]{1L, Long.MAX_VALUE}, back.readLongArrayMandatory("longs"));
        Ug2ObjectHandle handle = back.readObjectHandleMandatory("handle");
        assertEquals("user/u1foobar", handle.toString());
        assertTrue(handle.fuzzy());
        // Handle arrays compare element by element with equals, so class, kthid and order must all
        // match.
        assertArrayEquals(handles, back.readObjectHandleArrayMandatory("handles"));
        // The NoThrow readers return null for a missing name instead of throwing.
        assertNull(back.readObjectHandleNoThrow("nohandle"));
        assertNull(back.readArrayNoThrow("noarray"));
    }

    @Test
    public void logsAndProfilesRoundTrip() throws Exception {
        Ug2Msg msg = Ug2Msg.makeEmptyMsg();
        // No name is given here, and the array is read back under "log".
        msg.addChangeLogEntryArray(TestDirectory.changeLog().toArray(new Ug2ChangeLogEntry[0]));
        msg.addBadValueInformationArray(new Ug2BadValueInformation[]{
            new Ug2BadValueInformation("user", "username", "u1foobar", "Kalle!", "bad characters")}, "bad");
        msg.addAppDataArray(new Ug2AppData[]{new Ug2AppData("sys", "u1foobar", "tag", "value")}, "app");
        msg.addOperationLog(new Ug2OperationLogEntry[]{new Ug2OperationLogEntry(5L, "block", "admin", "u1foobar", "why")}, "oplog");
        Ug2AccessType accessType = new Ug2AccessType();
        accessType.setName("read");
        accessType.setCanHaveClass(true);
        accessType.setMustHaveKthid(true);
        msg.addAccessTypeArray(new Ug2AccessType[]{accessType}, "access");
        Ug2GroupAdminProfile profile = new Ug2GroupAdminProfile();
        profile.setCreator("c");
        profile.setAdmin("a1", "a2", "a3");
        // Calling setEditor with no arguments yields an empty editor list, which reads back as an
        // empty array, not null.
        profile.setEditor();
        msg.addGroupAdminProfile(profile);

        Ug2Msg back = roundTrip(msg);
        Ug2ChangeLogEntry[] entries = back.readChangeLogEntryArray("log");
        assertEquals(3, entries.length);
        assertEquals(12, entries[2].getDbVersion());
        assertEquals("u2aaaaaa", entries[2].getKthid());
        assertEquals("request-12", entries[2].getRequest());
        assertEquals(112, entries[2].getTransactionId());
        Ug2BadValueInformation bad = back.readBadValueInformationArray("bad")[0];
        assertEquals(Arrays.asList("user", "username", "u1foobar", "Kalle!", "bad characters"),
                Arrays.asList(bad.ug2class(), bad.attribute(), bad.kthid(), bad.value(), bad.message()));
        Ug2AppData app = back.readAppDataArray("app")[0];
        assertEquals(Arrays.asList("sys", "u1foobar", "tag", "value"), Arrays.asList(app.system(), app.user(), app.tag(), app.value()));
        Ug2OperationLogEntry op = back.readOperationLog("oplog")[0];
        assertEquals(5L, op.time());
        assertEquals(Arrays.asList("block", "admin", "u1foobar", "why"), Arrays.asList(op.operation(), op.operator(), op.who(), op.reason()));
        Ug2AccessType access = back.readAccessTypeArray("access")[0];
        assertEquals("read", access.getName());
        // Only canHaveClass and mustHaveKthid were set, so the four flags left alone read back as
        // false.
        assertEquals(Arrays.asList(true, false, false, false, false, true),
                Arrays.asList(access.getCanHaveClass(), access.getMustHaveClass(), access.getCanHaveAttribute(),
                        access.getMustHaveAttribute(), access.getCanHaveKthid(), access.getMustHaveKthid()));
        Ug2GroupAdminProfile readProfile = back.readGroupAdminProfile("profile");
        assertArrayEquals(new String[]{"c"}, readProfile.getCreator());
        assertArrayEquals(new String[]{"a1", "a2", "a3"}, readProfile.getAdmin());
        assertArrayEquals(new String[0], readProfile.getEditor());

        // Atoms written this way are read back under "atoms", keeping their order.
        Ug2Msg atoms = Ug2Msg.makeEmptyMsg();
        atoms.addAtomArray(new Ug2Atom("user", "alias", "u1foobar", "ka"), new Ug2Atom("group", "member", "u2aaaaaa", "u1foobar"));
        Ug2Atom[] readAtoms = roundTrip(atoms).readAtomArray("atoms");
        assertEquals(Arrays.asList("group", "member", "u2aaaaaa", "u1foobar"),
                Arrays.asList(readAtoms[1].ug2class(), readAtoms[1].attribute(), readAtoms[1].kthid(), readAtoms[1].value()));
    }

    @Test
    public void sessionsTicketsAndSchemasRoundTrip() throws Exception {
        Ug2SessionInformation session = new Ug2SessionInformation("5", "op", "fac", new Date(1000), new Date(2000), new Date(3000), new String[]{"role"});
        Ug2Msg msg = Ug2Msg.makeEmptyMsg();
        msg.addSessionInfoNoCheck(session);
        // The second record uses a numeric id 6L and null operator and facility; the id reads back
        // as "6" and the nulls stay null.
        msg.addSessionInfoArrayNoCheck(session, new Ug2SessionInformation(6L, null, null, new Date(4000), new Date(5000), new Date(6000), new String[0]));
        Ug2ObjectHandle user = new Ug2ObjectHandle("user", "u1foobar");
        Ug2ObjectHandle system = new Ug2ObjectHandle("system", "u3system");
        msg.addTicketInfoNoCheck(new Ug2TicketInformation(user, system, user, "t1", 7000));
        msg.addSchema(Ug2Schema.referenceSchema());

        Ug2Msg back = roundTrip(msg);
        Ug2SessionInformation single = back.readSessionInfo();
        assertEquals(Arrays.asList("5", "op", "fac"), Arrays.asList(single.id(), single.operator(), single.facility()));
        // Dates go in as Date objects and come back as millisecond longs.
        assertEquals(Arrays.asList(1000L, 2000L, 3000L), Arrays.asList(single.created(), single.lastAccessed(), single.lastActiveOperation()));
        assertArrayEquals(new String[]{"role"}, single.enabledRoles());
        Ug2SessionInformation[] array = back.readSessionInfoArray();
        assertEquals(2, array.length);
        assertEquals("6", array[1].id());
        assertNull(array[1].operator());
        assertEquals(6000L, array[1].lastActiveOperation());
        Ug2TicketInformation ticket = back.readTicketInfo();
        assertEquals(Arrays.asList("t1", user, system, user), Arrays.asList(ticket.id(), ticket.subject(), ticket.issuer(), ticket.receiver()));
        assertEquals(7000L, ticket.creationTime().getTime());
        Ug2Schema schema = back.readSchema();
        assertEquals("^[a-z0-9]+$", schema.domainChars("system", "kthid"));
        assertEquals(Long.valueOf(2), schema.domainMin("system", "kthid"));
        // The Swedish label is compared with the reference schema itself rather than a literal, so
        // only its faithful transfer is tested.
        assertEquals(Ug2Schema.referenceSchema().label_sv("group", "ug_last_changed"), schema.label_sv("group", "ug_last_changed"));

        Ug2Msg tickets = Ug2Msg.makeEmptyMsg();
        tickets.addTicketInfoArrayNoCheck(new Ug2TicketInformation(user, system, user, "t1", 7000),
                new Ug2TicketInformation(system, user, system, "t2", 8000));
        Ug2TicketInformation[] readTickets = roundTrip(tickets).readTicketInfoArray();
        assertEquals(Arrays.asList("t2", system, user, system), Arrays.asList(readTickets[1].id(), readTickets[1].subject(),
                readTickets[1].issuer(), readTickets[1].receiver()));
        assertEquals(8000L, readTickets[1].creationTime().getTime());
    }

    @Test
    public void dataResultsAndLookupValuesRoundTrip() throws Exception {
        Ug2Msg msg = Ug2Msg.makeEmptyMsg();
        // The data result is a stream of, for each non-null kthid, an int count followed by that
        // many UTF strings. The null kthid's "skipped" is left out, so the stream holds 2, v1, v2,
        // then 0 for u1foobaz's empty set, then ends.
        msg.addValues(new String[]{"u1foobar", null, "u1foobaz"}, 1, new String[][]{{"v1", "v2"}, {"skipped"}, {}});
        // Lookup values are carried as a count plus one array per object, named object-0 and
        // onward; an empty row still reads back as an empty array.
        msg.addLookupValues(new String[][]{{"app"}, {}});
        Ug2Msg back = roundTrip(msg);
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(back.readDataResult(1)));
        assertEquals(2, data.readInt());
        assertEquals("v1", data.readUTF());
        assertEquals("v2", data.readUTF());
        assertEquals(0, data.readInt());
        assertEquals(-1, data.read());
        assertEquals(2, back.readIntMandatory("numOfLookupValues"));
        assertArrayEquals(new String[]{"app"}, back.readArrayMandatory("object-0"));
        assertArrayEquals(new String[0], back.readArrayMandatory("object-1"));
    }

    @Test
    public void authenticatesMessagesAndCarriesSessionKeys() throws Exception {
        byte[] key = Ug2Client.stringToKey("secret");
        Ug2Msg msg = Ug2Msg.makeEmptyMsg();
        msg.addString("operation", "ping");
        msg.setChallenge(42);
        msg.setTime();
        msg.addMessageDigest();
        // The authenticator goes on after the challenge, time and digest. Replacing messageDigest
        // further down then breaks the check, so the authenticator depends on the digest.
        msg.addAuthenticator(key);
        Ug2Msg back = roundTrip(msg);
        back.checkAuthenticator(key);
        assertEquals(42, back.challenge());
        // Checking with a key from another string fails with AUTHFAIL.
        assertEquals("AUTHFAIL", assertThrows(Ug2Exception.class,
                () -> back.checkAuthenticator(Ug2Client.stringToKey("other"))).statusCode());
        back.addStringNoCheck("messageDigest", "AAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        assertThrows(Ug2Exception.class, () -> back.checkAuthenticator(key));

        byte[] sessionKey = Ug2Client.stringToKey("session");
        Ug2Msg keyed = Ug2Msg.makeEmptyMsg();
        // A message without a session key gives null rather than an exception.
        assertNull(keyed.readSessionKey(key));
        // The session key travels under the given key and comes back unchanged only when read with
        // that same key.
        keyed.addSessionKey(sessionKey, key);
        assertArrayEquals(sessionKey, roundTrip(keyed).readSessionKey(key));

        SessionKey current = new SessionKey(Ug2Client.stringToKey("current"), 7, Instant.now());
        SessionKey previous = new SessionKey(sessionKey, 6, Instant.now());
        Ug2Msg renewed = Ug2Msg.makeEmptyMsg();
        // A renewed key is sent under the previous key, so a holder of version 6 recovers version
        // 7, and the version number travels alongside.
        renewed.addSessionKey(current, previous);
        Ug2Msg renewedBack = roundTrip(renewed);
        assertArrayEquals(current.getKey(), renewedBack.readSessionKey(previous.getKey()));
        assertEquals(7, renewedBack.readLongMandatory("sessionKeyVersion"));
    }
}
