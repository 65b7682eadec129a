/*
 * Builds the schema that the mock transport returns for getSchema and attaches to each group it
 * creates: one user class and one group class, each with a fixed list of attributes. Each call
 * makes a new schema object, so callers never share one instance. Every attribute is made by one
 * helper in which only the name and a multi-value flag vary.
 */
package se.kth.iss.ug2.test;

import se.kth.iss.ug2.Ug2AttributeInformation;
import se.kth.iss.ug2.Ug2ClassInformation;
import se.kth.iss.ug2.Ug2Schema;

public class TestSchema {

    public static Ug2Schema createSchema() {
        // The boolean marks multi-valued attributes; here alias, services, the two search
        // attributes and affiliation are multi-valued, and every other user attribute is
        // single-valued.
        Ug2AttributeInformation[] userAttributes = {
                createAttributeInformation("kthid", false),
                createAttributeInformation("alias", true),
                createAttributeInformation("services", true),
                createAttributeInformation("personnummer_search", true),
                createAttributeInformation("kthid_search", true),
                createAttributeInformation("personnummer", false),
                createAttributeInformation("family_name", false),
                createAttributeInformation("email_forward", false),
                createAttributeInformation("primary_email", false),
                createAttributeInformation("given_name", false),
                createAttributeInformation("autoname", false),
                createAttributeInformation("phone", false),
                createAttributeInformation("phone_hr", false),
                createAttributeInformation("email_address", false),
                createAttributeInformation("primary_email", false),
                createAttributeInformation("username", false),
                createAttributeInformation("title_sv", false),
                createAttributeInformation("title_en", false),
                createAttributeInformation("address_spar", false),
                createAttributeInformation("address_ladok", false),
                createAttributeInformation("affiliation", true),
                createAttributeInformation("primary_affiliation", false)
        };

        Ug2ClassInformation userClass = new Ug2ClassInformation("user", userAttributes);

        // Among group attributes, only member and group_member are multi-valued.
        Ug2AttributeInformation[] groupAttributes = {
                createAttributeInformation("kthid", false),
                createAttributeInformation("ug1name", false),
                createAttributeInformation("email_alias", false),
                createAttributeInformation("name_sv", false),
                createAttributeInformation("name_en", false),
                createAttributeInformation("member", true),
                createAttributeInformation("group_member", true),
                createAttributeInformation("parent", false)};

        Ug2ClassInformation groupClass = new Ug2ClassInformation("group", groupAttributes);

        Ug2ClassInformation[] classes = {userClass, groupClass};

        return new Ug2Schema(classes);
    }

    /**
     * Only the attribute name and the multi-value flag vary; every other constructor argument is a
     * fixed constant, identical for all attributes.
     */
    private static Ug2AttributeInformation createAttributeInformation(String attributeName, boolean multival) {
        return new Ug2AttributeInformation("user", attributeName, null, null,
                null, true, multival, true, null, null, null, null, null, true, true, false, false, false);
    }
}
