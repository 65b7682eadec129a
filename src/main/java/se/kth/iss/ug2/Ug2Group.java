package se.kth.iss.ug2;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Ug2Group implements Comparable<Ug2Group> {

    private final String kthid;
    private final Map<String, List<String>> attributes = new HashMap<>();

    public Ug2Group(String kthid) {
        this.kthid = kthid;
    }

    /**
     * Copies only the outer map; the inner lists are the stored ones.
     */
    public Map<String, List<String>> getAttributes() {
        return ImmutableMap.copyOf(attributes);
    }

    /**
     * Returns null for an unknown attribute, and the returned list is the stored one.
     */
    public List<String> getValues(String attribute) {
        return attributes.get(attribute);
    }

    public String getValue(String attribute) {
        String value = null;
        List<String> values = getValues(attribute);
        if (values != null && !values.isEmpty()) {
            value = values.get(0);
        }
        return value;
    }

    /**
     * The caller's lists are stored as they are, unlike in addAttribute.
     */
    public void setAttributes(Map<String, List<String>> attributes) {
        this.attributes.clear();
        this.attributes.putAll(attributes);
    }

    public void addAttribute(String key, List<String> values) {
        attributes.put(key, new ArrayList<>(values)); // Copy so the caller's list is not stored as the inner list
    }

    public void addEmptyAttribute(String key) {
        attributes.put(key, new ArrayList<>());
    }

    public String getKthid() {
        return kthid;
    }

    @Override
    public int compareTo(Ug2Group o) {
        // Descending order by kthid
        return o.getKthid().compareTo(kthid);
    }

    @Override
    public int hashCode() {
        // No equals override, so equality stays identity; the hash covers the kthid alone, so it
        // stays the same when values are added.
        return Objects.hash(kthid);
    }
}
