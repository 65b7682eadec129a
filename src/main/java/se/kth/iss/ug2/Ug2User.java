package se.kth.iss.ug2;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * User in UG2. Attributes may hold several values; all values
 * are stored.
 */
public class Ug2User implements Comparable<Ug2User> {
  private final String kthid;

  // Attributes have the potential to be multi-valued
  private final Map<String, List<String>> attributes = new HashMap<>();

  public Ug2User(String kthid) {
    this.kthid = kthid;
  }

  /**
   * Return all attributes
   * @return an immutable copy of the attributes
   */
  public Map<String, List<String>> getAttributes() {
    // This is a snapshot. The lists inside it are the user's own, so changes to them show through.
    return ImmutableMap.copyOf(this.attributes);
  }

  public List<String> getValues(final String attribute) {
    // This returns the live list, or null when the attribute is absent. It does not return an
    // empty list in that case.
    return this.attributes.get(attribute);
  }

  /**
   * Returns the first value of a UG attribute.
   * @param attribute the attribute name
   * @return the first value, or null if the attribute is missing or empty
   */
  public String getValue(final String attribute) {
    String value = null;
    final List<String> values = getValues(attribute);
    // An attribute added through addEmptyAttribute yields null here, just like a missing one.
    if (values != null && !values.isEmpty()) {
      value = values.get(0);
    }

    return value;
  }

  public void setAttributes(final Map<String, List<String>> attributes) {
    // Existing entries are discarded first, and the given lists are stored as they are.
    this.attributes.clear();
    this.attributes.putAll(attributes);
  }

  public void addAttribute(final String key, final List<String> values) {
    // The values are copied into a new list, so later changes to the argument do not affect this
    // user. A null list throws.
    this.attributes.put(key, new ArrayList<>(values));
  }

  public void addEmptyAttribute(final String key) {
    this.attributes.put(key, new ArrayList<>());
  }

  public String getKthid() {
    return kthid;
  }

  @Override
  public int compareTo(Ug2User o) {
    // The arguments are swapped, so sorting orders users by kthid in descending order, for example
    // "b" before "a".
    return o.getKthid().compareTo(this.kthid);
  }

  @Override
  public int hashCode() {
    // The hash covers the kthid alone, so it stays the same when values are added.
    return Objects.hash(kthid);
  }
}
