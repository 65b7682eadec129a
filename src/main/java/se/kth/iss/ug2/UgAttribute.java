/*
 * Holds the string values of one named attribute and whether the schema treats it as multivalued.
 * Equality compares only the set of values, so order, duplicates, the name and the multival flag
 * are ignored, and hashCode hashes that same set.
 */
package se.kth.iss.ug2;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UgAttribute {
	private final List<String> values;
	private final boolean multival;
	private final String attributeName;
	
	public UgAttribute(String attributeName, List<String> values, boolean multival) {
		this.multival = multival;
		this.values = values;
		this.attributeName = attributeName;
	}
	
	public List<String> getValues() {
		return Collections.unmodifiableList(values);
	}
	public boolean isMultiVal() {
		return multival;
	}
	/**
	 * Throws for multivalued attributes even when they hold one value; an empty value list gives
	 * null rather than an error.
	 */
	public String getSingleValue() throws Ug2Exception {
		if (multival) {
			throw new Ug2Exception("Attempted to get single value from multivalue attribute: " + attributeName);
		}
		if (values.isEmpty()) {
			return null;
		} else {
			return values.get(0);
		}
	}

	public String toString() {
		return "multival: " + multival + " values:" + values;
	}
	
	public boolean valueEquals(UgAttribute other) {
		// Disregard duplicates and ordering for multivalued attributes.
		Set<String> myvalues = new HashSet<>(this.getValues());
		Set<String> othervalues = new HashSet<>(other.getValues());
		
		return myvalues.equals(othervalues);
	}
	
	@Override
	public boolean equals(Object other) {
		return (other instanceof UgAttribute) && valueEquals((UgAttribute) other);
	}

	@Override
	public int hashCode() {
		// Must agree with equals, which compares the values as a set.
		return new HashSet<>(values).hashCode();
	}
}
