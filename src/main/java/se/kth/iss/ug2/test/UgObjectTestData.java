/*
 * Builds UgObject fixtures for tests: groups and users are described as maps from attribute name
 * to a list of string values, then wrapped in a UgObject of kind "group" or "user" together with a
 * fresh TestSchema.createSchema(). Single-valued attributes are stored as one-element lists and
 * absent ones as empty lists. The createUserUgObject overloads chain down to the twelve-argument
 * version, which replaces null arguments with defaults before building the map, so the shorter
 * overloads and the createUgUserN presets only choose values.
 */
package se.kth.iss.ug2.test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import se.kth.iss.ug2.Ug2Exception;
import se.kth.iss.ug2.UgObject;

public class UgObjectTestData {

	/**
	 * UgObjects factories
	 */
	
	
	public static UgObject createGroup(String kthid, String ug1name, List<String> members) throws Ug2Exception {
	    if (members == null) {
            members = new LinkedList<String>();
        }
	    HashMap<String, List<String>> values = createValuesMap(kthid, ug1name, members, null);
		return new UgObject("group", kthid, values, TestSchema.createSchema());
	}

    /**
     * Every group map gets the same five keys. Null member lists become empty mutable LinkedLists,
     * and email_alias is always empty.
     */
    private static HashMap<String, List<String>> createValuesMap(String kthid, String ug1name,
            List<String> members, List<String> group_members) {
        // Create an example full object
	    if (members == null) {
	        members = new LinkedList<String>();
	    }
	    if (group_members == null) {
	        group_members = new LinkedList<String>();
	    }
		HashMap<String, List<String>> values = new HashMap<>();
		// Arrays.asList gives fixed-size lists, so these one-element attribute values cannot be
		// added to later.
		values.put("kthid", Arrays.asList(new String[]{kthid}));
		values.put("ug1name", Arrays.asList(new String[]{ug1name}));
		values.put("member", members);
        values.put("group_member", group_members);
        values.put("email_alias", Arrays.asList(new String[]{}));
        return values;
    }

	public static UgObject createGroup(String kthid, String ug1name, List<String> members, List<String> group_members) throws Ug2Exception {
	    HashMap<String, List<String>> values = createValuesMap(kthid, ug1name, members, group_members);
		return new UgObject("group", kthid, values, TestSchema.createSchema());
	}
	
	
	// ug1 users
	
	public static UgObject createUgUser1() throws Ug2Exception {
		// The first two preset users pass only personnummer "101010", so alias, email, forward,
		// groups and services fall back to the defaults of the longer overloads.
		return createUserUgObject("u1foobar", "Kalle", "Anka", "kalle", Arrays.asList(new String[]{"101010"}));
	}
	public static UgObject createUgUser2() throws Ug2Exception {
		return createUserUgObject("u1foobaz", "Nisse", "Tuta", "nisse", Arrays.asList(new String[]{"101010"}));
	}
	public static UgObject createUgUser3() throws Ug2Exception {
		// non-null email_adress, email_forward and email_alias
		return createUserUgObject("u1foobat", "Ture", "Teknolog", "ture", Arrays.asList(new String[]{"101010"}), Arrays.asList(new String[]{"turet"}),
				"turet@example.com", "turet@example.org", null, null);
	}
	
	public static UgObject createUgUser4() throws Ug2Exception {
		// non-null email_adress, email_forward and email_alias
		return createUserUgObject("u1foobas", "Ture", "Meterolog", "turem", Arrays.asList(new String[]{"101010"}), Arrays.asList(new String[]{"turemet", "turemt"}),
				"turem@example.com", "turet@example.org", null, null);
	}
	
	public static UgObject createUgUser5() throws Ug2Exception {
		// non-null email_adress, email_forward and email_alias
		return createUserUgObject("u1foobaq", "Jan", "Bananberg", "janb", Arrays.asList(new String[]{"101010"}), Arrays.asList(new String[]{"janbanan", "jbananberg"}),
				"janb@example.com", "janb@example.org", null, null);
	}
	
	/**
	 * Builds a user with caller-chosen names but the same fixed personnummer as the preset users.
	 */
	public static UgObject createUgUser(String kthid, String given, String family, String username) throws Ug2Exception {
		return createUserUgObject(kthid, given, family, username, Arrays.asList(new String[]{"101010"}));
	}
	
	
	
	// ug31 groups
	
	public static UgObject createGroupUgObject(String kthid, String name, String parent, List<String> member) throws Ug2Exception {
        // Unlike createGroup, the member list is stored exactly as passed, with no empty-list
        // substitution. Parent is always wrapped as a one-element list.
        HashMap<String, List<String>> values = new HashMap<>();
        values.put("kthid", Arrays.asList(new String[]{kthid}));
        values.put("ug1name", Arrays.asList(new String[]{name}));
        values.put("name_sv", Arrays.asList(new String[]{}));
        values.put("name_en", Arrays.asList(new String[]{}));
        values.put("member", member);
        values.put("parent", Arrays.asList(new String[]{parent}));
        
        return new UgObject("group", kthid, values, TestSchema.createSchema());
	}

	// ug31 users
	
	public static UgObject createUserUgObject(String kthid, String given, String fam, String user, List<String> personnummer) throws Ug2Exception {
		// Passing null for email, forward, kthid_search and groups lets the longer overload apply
		// its defaults.
		List<String> alias = Arrays.asList(new String[]{});
		return createUserUgObject(kthid, given, fam, user, personnummer, alias, null, null, null, null);
	}

    public static UgObject createUserUgObject(String kthid, String given, String fam, String user, List<String> personnummer,  
            List<String> alias, String email, String forward, List<String> kthid_search,
              List<String> groups) throws Ug2Exception {
        // Primary affiliation defaults to the empty string and services to null, which later
        // becomes an empty list.
        return createUserUgObject(kthid, given, fam, user, personnummer, alias, email, forward, kthid_search, groups, "", null);
    }
	public static UgObject createUserUgObject(String kthid, String given, String fam, String user, List<String> personnummer,  
	                                          List<String> alias, String email, String forward, List<String> kthid_search,
	                                          List<String> groups, String primaryAffiliation, List<String> services) throws Ug2Exception {
	    // A null kthid_search becomes a list holding only the kthid, e.g. ["u1foobar"]. An empty
	    // list passed in is kept as it is.
	    if (kthid_search == null) {
	        kthid_search = new LinkedList<>();
	        kthid_search.add(kthid);
	    }
	    if (groups == null) {
	        groups = new LinkedList<>();
	    }
	    if (alias == null) {
	        alias = new LinkedList<>();
	    }
        if (personnummer == null) {
            personnummer = new LinkedList<>();
            personnummer.add("");
        }
        if(services == null) {
        	services = new LinkedList<>();
        }
        
		HashMap<String, List<String>> values = new HashMap<>();
		values.put("kthid", Arrays.asList(new String[]{kthid}));
		values.put("given_name", Arrays.asList(new String[]{given}));
		values.put("family_name", Arrays.asList(new String[]{fam}));
		values.put("username", Arrays.asList(new String[]{user}));
		// Stores the first number as personnummer and the whole list as personnummer_search. Given
		// ["101010"], both hold ["101010"], and the first is a subList view of the same list.
		values.put("personnummer", personnummer.subList(0, 1));
		values.put("personnummer_search", personnummer);
		values.put("autoname", Arrays.asList(new String[]{}));	
		
		// A null forward or email gives an empty list rather than a list containing null.
		values.put("email_forward", forward == null ? new LinkedList<>() : Arrays.asList(new String[]{forward}));
		values.put("phone_hr", Arrays.asList(new String[]{}));
		values.put("email_address", email == null ? new LinkedList<>() : Arrays.asList(new String[]{email}));
		
		// kthid_search
		values.put("kthid_search", kthid_search);
		// alias
        values.put("alias", alias);
        values.put("services", services);
        // Primary affiliation is always a one-element list, even when it holds the default "".
        values.put("primary_affiliation", Arrays.asList(new String[]{primaryAffiliation}));
		// groups
        values.put("groupnames", groups);
		return new UgObject("user", kthid, values, TestSchema.createSchema());
	}
	
	/**
	 * The tenth argument fills groups, so groupnames becomes ["app.pa.foo", "app.pa.bar"] while
	 * services stays empty. The empty kthid_search is not null, so it stays empty instead of
	 * defaulting to the kthid.
	 */
	public static UgObject createUgUser6() throws Ug2Exception {
		return createUserUgObject("u1qwerty", "Malle", "Medlem", "malle", Arrays.asList(new String[]{"101010"}),
				new LinkedList<>(), "malle@example.com", "malle@example.org", new LinkedList<>(), Arrays.asList("app.pa.foo", "app.pa.bar"));
	}
	
	
}
