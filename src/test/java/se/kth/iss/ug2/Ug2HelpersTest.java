/*
 * Checks small helpers outside the message layer: set operations on string arrays, merging of
 * group admin rights, parsing and validation rules for handles, kthids and attributes, ordering of
 * atoms, and session key age. Each test is independent and builds its own values.
 */
package se.kth.iss.ug2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.Arrays;

import org.junit.Test;

import se.kth.iss.ug2server.SessionKey;

public class Ug2HelpersTest {

    @Test
    public void arraySetOperations() {
        assertTrue(Ug2Arrays.contains(new String[]{"a", "b"}, "b"));
        assertThrows(IllegalArgumentException.class, () -> Ug2Arrays.contains(null, "b"));
        // Removes "b", then sorts and drops duplicates: {c, a, c, b} minus b gives {a, c}. With
        // nothing to remove, it only sorts and deduplicates.
        assertArrayEquals(new String[]{"a", "c"}, Ug2Arrays.sortedDistinctDiff(new String[]{"c", "a", "c", "b"}, "b"));
        assertArrayEquals(new String[]{"a", "c"}, Ug2Arrays.sortedDistinctDiff(new String[]{"c", "a", "c"}));
        assertArrayEquals(new String[0], Ug2Arrays.sortedDistinctDiff(new String[]{"a"}, "b", "a"));
        assertArrayEquals(new String[]{"a"}, Ug2Arrays.sortedDistinctDiff(new String[]{"a"}, "b"));
        assertArrayEquals(new String[]{"a", "b"}, Ug2Arrays.sortUnique("b", "a", "b"));
        assertArrayEquals(new String[]{"y"}, Ug2Arrays.sortedDistinctIntersection(new String[]{"x", "y", "y"}, "y", "z"));
        assertArrayEquals(new String[]{"x", "y", "z"}, Ug2Arrays.sortedDistinctUnion(new String[]{"y", "x"}, "z", "x"));
        // Set equality ignores duplicates and order but not case, as the next line shows.
        assertTrue(Ug2Arrays.setEquals(new String[]{"a", "a", "b"}, "b", "a"));
        assertFalse(Ug2Arrays.setEquals(new String[]{"a"}, "A"));
        // Case-insensitive removal of "a" drops both "A" and "a", leaving "B".
        assertArrayEquals(new String[]{"B"}, Ug2Arrays.caseInsensitiveDistinctDiff(new String[]{"A", "a", "B"}, "a"));
    }

    @Test
    public void groupAdminRights() {
        Ug2GroupAdminProfile profile = new Ug2GroupAdminProfile();
        profile.setCreator("carl");
        profile.setAdmin("anna", "carl");
        profile.setEditor("erik");
        // Admin rights merge the creator with the admins, so the repeated carl appears once.
        // Editor rights add the editors to those names.
        assertArrayEquals(new String[]{"anna", "carl"}, profile.getAdminRight());
        assertArrayEquals(new String[]{"anna", "carl", "erik"}, profile.getEditorRight());
    }

    @Test
    public void valueClassRules() throws Ug2Exception {
        // Only the first colon splits the handle, so the kthid keeps "u1a:b"; a value with no
        // colon fails with ILLEGALDATA.
        Ug2ObjectHandle handle = new Ug2ObjectHandle("user:u1a:b");
        assertEquals(Arrays.asList("user", "u1a:b"), Arrays.asList(handle.ug2class(), handle.kthid()));
        assertEquals("user:u1a:b", handle.toUg2Value());
        assertEquals(Ug2Protocol.STATUS_ILLEGALDATA, assertThrows(Ug2Exception.class, () -> new Ug2ObjectHandle("u1foobar")).statusCode());

        // A user kthid starts with u1 and a group kthid with u2, and both need eight characters,
        // so seven-character "u1fooba" fails. For class system the check throws rather than
        // returning false.
        assertTrue(UgObject.isValidKthid("u1foobar", "user"));
        assertFalse(UgObject.isValidKthid("u2foobar", "user"));
        assertTrue(UgObject.isValidKthid("u2foobar", "group"));
        assertFalse(UgObject.isValidKthid("u1fooba", "user"));
        assertThrows(Ug2Exception.class, () -> UgObject.isValidKthid("u3foobar", "system"));

        // A multivalued attribute refuses getSingleValue even with one value. A single-valued one
        // returns its first value, or null when empty.
        assertThrows(Ug2Exception.class, () -> new UgAttribute("alias", Arrays.asList("a"), true).getSingleValue());
        assertEquals("a", new UgAttribute("username", Arrays.asList("a", "b"), false).getSingleValue());
        assertNull(new UgAttribute("username", Arrays.asList(), false).getSingleValue());

        // Atoms that agree in every other field sort by value, so "a" comes first.
        Ug2Atom[] atoms = {new Ug2Atom("group", "name_en", null, "b"), new Ug2Atom("group", "name_en", null, "a")};
        Arrays.sort(atoms);
        assertEquals("a", atoms[0].value());

        assertFalse(new SessionKey(new byte[16], 1, Instant.now()).expired());
        // A key older than SESSION_KEY_AGE_MAX seconds counts as expired. A six-second-old key
        // already counts as old, while a new one does not.
        assertTrue(new SessionKey(new byte[16], 1, Instant.now().minusSeconds(SessionKey.SESSION_KEY_AGE_MAX + 1)).expired());
        assertFalse(new SessionKey(new byte[16], 1, Instant.now()).isOld());
        assertTrue(new SessionKey(new byte[16], 1, Instant.now().minusSeconds(6)).isOld());
    }
}
