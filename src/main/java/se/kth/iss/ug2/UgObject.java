/*
 * Represents one user or group entry with a kthid and its attributes wrapped as UgAttribute
 * objects. Constructors given an attribute map and a schema produce an object whose multival flags
 * come from the schema and which is not deleted. Constructors without attributes produce an object
 * that reports isDeleted, and setDeleted can mark any object later. Static helpers classify class
 * names and check the shape of a kthid.
 */
package se.kth.iss.ug2;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class UgObject {

    public final static String GROUP = "group";
    public final static String USER = "user";

    /**
     * Key under which a user's group names are stored; it is never looked up in the schema and is
     * always treated as multivalued.
     */
    public final static String USERGROUPPSEUDOATTRIBUTE = "groupnames";

    private final String kthid;
    private final String ugClass;
    private final Map<String, UgAttribute> ugAttributes = new HashMap<>();
    /**
     * The key value the object was looked up by, kept even when the object has no attributes.
     */
    private String lookupAttributeValue;
    private String password;
    /**
     * Backs isDeleted; false only for objects built from an attribute map until setDeleted is
     * called.
     */
    private boolean notQualifiedForPropagation = true;

    public UgObject(String ugClass, String kthid, Map<String, List<String>> attributes, Ug2Schema schema) throws Ug2Exception {
        this.ugClass = ugClass;
        this.kthid = kthid;
        this.notQualifiedForPropagation = false;
        for (Map.Entry<String, List<String>> entry : attributes.entrySet()) {
            if (!entry.getKey().equals(UgObject.USERGROUPPSEUDOATTRIBUTE)) {
                // schema.multival may throw Ug2Exception, which aborts construction.
                ugAttributes.put(entry.getKey(), new UgAttribute(entry.getKey(), entry.getValue(), schema.multival(ugClass, entry.getKey())));
            } else {
                ugAttributes.put(entry.getKey(), new UgAttribute(entry.getKey(), entry.getValue(), true));
            }
        }
    }

    public UgObject(String ugClass, String kthid, Map<String, List<String>> attributes, Ug2Schema schema, String lookupAttributeValue) throws Ug2Exception {
        this.ugClass = ugClass;
        this.kthid = kthid;
        this.lookupAttributeValue = lookupAttributeValue;
        this.notQualifiedForPropagation = false;
        for (Map.Entry<String, List<String>> entry : attributes.entrySet()) {
            if (!entry.getKey().equals(UgObject.USERGROUPPSEUDOATTRIBUTE)) {
                ugAttributes.put(entry.getKey(), new UgAttribute(entry.getKey(), entry.getValue(), schema.multival(ugClass, entry.getKey())));
            } else {
                ugAttributes.put(entry.getKey(), new UgAttribute(entry.getKey(), entry.getValue(), true));
            }
        }
    }

    /**
     * Starts as deleted, with no attributes and no lookup value.
     */
    public UgObject(String ugClass, String kthid) {
        this.ugClass = ugClass;
        this.notQualifiedForPropagation = true;
        this.kthid = kthid;
    }

    public UgObject(String ugClass, String kthid, String lookupAttributeValue) {
        this.ugClass = ugClass;
        this.kthid = kthid;
        this.notQualifiedForPropagation = true;
        this.lookupAttributeValue = lookupAttributeValue;
    }

    public String getLookupAttributeValue() {
        return lookupAttributeValue;
    }

    public UgAttribute getUgAttribute(String name) {
        return ugAttributes.get(name);
    }

    public String getKthid() {
        return kthid;
    }

    public String toString() {
        return "class: " + ugClass + " kthid: " + kthid + "  ugAttributes: " + ugAttributes;
    }

    public boolean hasAttribute(String name) {
        return ugAttributes.containsKey(name);
    }

    public boolean isDeleted() {
        return this.notQualifiedForPropagation;
    }

    public String getUgClass() {
        return ugClass;
    }

    /**
     * Order follows the backing HashMap, so it is not stable across objects.
     */
    public List<String> getMultiValueAttributes() {
        return ugAttributes.keySet().stream()
                .filter(a -> ugAttributes.get(a).isMultiVal())
                .collect(Collectors.toCollection(LinkedList::new));
    }

    public static boolean isGroup(String ugClass) {
        return ugClass.equals(GROUP);
    }

    public static boolean isUser(String ugClass) {
        return ugClass.equals(USER);
    }

    public boolean isGroup() {
        return isGroup(ugClass);
    }

    public boolean isUser() {
        return isUser(ugClass);
    }

    public void setPassword(String passwd) {
        this.password = passwd;
    }

    public String getPassword() {
        return this.password;
    }

    public boolean hasPassword() {
        return this.password != null;
    }

    public void setDeleted() {
        this.notQualifiedForPropagation = true;
    }

    public static boolean isValidKthid(String kthid, String ugClass) throws Ug2Exception {
        // The length test comes first, so a kthid of the wrong length returns false even for a
        // class that is neither user nor group. Example: an eight-character string starting with
        // u1 is valid for a user and invalid for a group, and the same string with any other class
        // throws.
        if (kthid.length() != 8) {
            return false;
        }
        if (UgObject.isUser(ugClass)) {
            return kthid.startsWith("u1");
        } else if (UgObject.isGroup(ugClass)) {
            return kthid.startsWith("u2");
        } else {
            throw new Ug2Exception("UG class is neither user nor group:" + ugClass);
        }
    }
}
