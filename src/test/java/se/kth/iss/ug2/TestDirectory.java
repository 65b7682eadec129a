/*
 * Builds the test data from fresh lists on every call, so a test can change what it gets without
 * affecting another. Group u2aaaaaa is built with u2bbbbbb as a further argument, which
 * Ug2ClientTest reads back as its group_member. Change-log rows come from entry, which fills every
 * field from five arguments and fixed values.
 */
package se.kth.iss.ug2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.kth.iss.ug2.test.UgObjectTestData;

/**
 * The directory the tests read: four users, two groups and three change-log rows.
 */
public class TestDirectory {

    public static List<UgObject> objects() throws Ug2Exception {
        List<UgObject> objects = new ArrayList<>();
        objects.add(UgObjectTestData.createUgUser1());
        objects.add(UgObjectTestData.createUgUser2());
        objects.add(UgObjectTestData.createUgUser6());
        // The nulls leave those attributes unset; Ug2ClientTest expects lookups of the groups for
        // this user to find the single name "app".
        objects.add(UgObjectTestData.createUserUgObject("u1single", "Sara", "Ensam", "sara", Arrays.asList("202020"),
                null, null, null, null, Arrays.asList("app")));
        objects.add(UgObjectTestData.createGroup("u2aaaaaa", "app", Arrays.asList("u1foobar"), Arrays.asList("u2bbbbbb")));
        objects.add(UgObjectTestData.createGroup("u2bbbbbb", "app.pa", Arrays.asList("u1foobaz", "u1qwerty")));
        return objects;
    }

    /**
     * A new ArrayList is returned on each call; the rows run in ascending version order from 10 to
     * 12.
     */
    public static List<Ug2ChangeLogEntry> changeLog() {
        return new ArrayList<>(Arrays.asList(
                entry(10, "user", "u1foobar", "given_name", "Kalle"),
                entry(11, "group", "u2bbbbbb", "member", "u1qwerty"),
                entry(12, "group", "u2aaaaaa", "ug1name", "app")));
    }

    /**
     * Only the five arguments vary; every other field is fixed or derived from the version.
     * Ug2ClientTest and Ug2MsgTest assert these derived values.
     */
    public static Ug2ChangeLogEntry entry(long version, String ug2class, String kthid, String attribute, String value) {
        Ug2ChangeLogEntry entry = new Ug2ChangeLogEntry();
        entry.setDbVersion(version);
        entry.setTime(1000 * version);
        entry.setUg2class(ug2class);
        entry.setKthid(kthid);
        entry.setAttribute(attribute);
        entry.setValue(value);
        entry.setOperation("add");
        entry.setOperator("operator");
        entry.setFacility("facility");
        entry.setSession("7");
        entry.setRequest("request-" + version);
        entry.setTransactionId(100 + version);
        entry.setTransactionItem(1);
        return entry;
    }
}
