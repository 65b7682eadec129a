package se.kth.iss.ug2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Static helpers only; not meant to be instantiated.
 */
public class Ug2Arrays {
    
    private Ug2Arrays() {}
    
    /**
     * Test if a string exists in an array.
     *
     * @param a Not null string array to check.
     * @param s string to look for.
     * @return {@code true} if s was found in a, otherwise {@code false}.
     * @throws IllegalArgumentException when {@code a} is null.
     */
    public static boolean contains(String[] a, String s) {
        if (a == null) {
            throw new IllegalArgumentException("Array can't be null");
        }
        return Arrays.asList(a).contains(s);
    }
    
    /**
     * Return a sorted de-duplicated difference (like SQL <code>A except B</code>) between two arrays of Strings.
     *
     * @param a Not a null String array.
     * @param b Not a null String array.
     * @return a new String array sorted and de-duplicates from an operation where b is removed from a.
     * @throws NullPointerException if either {@code a} or {@code b} are null.
     */
    public static String[] sortedDistinctDiff(String[] a, String... b) {
        // Shortcut when comparing to empty list
        if (b.length == 0) {
            return sortUnique(a);
        }
        
        // Shortcut when comparing to single element lists
        if (a.length == 1) {
            if (b.length == 1) {
                if (Objects.equals(a[0], b[0])) {
                    return new String[0];
                } else {
                    return a;
                }
            } else {
                for (String v : b) {
                    if (Objects.equals(a[0], v)) {
                        return new String[0];
                    }
                }
                return a;
            }
        }
        
        // Main case. 
        List<String> ab = new ArrayList<>();
        // O(n·m) scan using Objects.equals, so null elements are allowed here, unlike in the
        // TreeSet-based methods.
        for (String az : a) {
            if (!ab.contains(az)) {
                boolean contains = false;
                for (String bz : b) {
                    if (Objects.equals(az, bz)) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    ab.add(az);
                }
            }
        }
        
        // Natural order throws NullPointerException if a null survived the filter. For example, a
        // {"c","a","c","b"} with b {"b"} gives {"a","c"}.
        ab.sort(Comparator.naturalOrder());
        return ab.toArray(new String[ab.size()]);
    }  
    
    /**
     * De-duplicate and sort elements in a string array.
     *
     * @param a A not null String array.
     * @return a new String array sorted and de-duplicated from its original content.
     * @throws NullPointerException if {@code a} is null.
     */
    public static String[] sortUnique(String... a) {
        // TreeSet sorts and removes duplicates; a null element throws NullPointerException.
        Set<String> s = new TreeSet<>(Arrays.asList(a));
        return s.toArray(new String[s.size()]);
    }
    
    /**
     * Return a sorted de-duplicated intersection (like SQL <code>A intersect B</code>) between two arrays of Strings.
     *
     * @param a Not a null String array.
     * @param b Not a null String array.
     * @return a new String array sorted and de-duplicated, holding only the elements found in both a and b.
     * @throws NullPointerException if either {@code a} or {@code b} are null.
     */
    public static String[] sortedDistinctIntersection(String[] a, String... b) {
        Set<String> sa = new TreeSet<>(Arrays.asList(a));
        // For example, a {"x","y","y"} with b {"y","z"} gives {"y"}.
        sa.retainAll(Arrays.asList(b));
        return sa.toArray(new String[sa.size()]);
    }
    
    /**
     * Return a sorted de-duplicated union (like SQL <code>A union B</code>) between two arrays of Strings.
     *
     * @param a Not a null String array.
     * @param b Not a null String array.
     * @return a new String array sorted and de-duplicates from an operation where b is added to a.
     * @throws NullPointerException if either {@code a} or {@code b} are null.
     */
    public static String[] sortedDistinctUnion(String[] a, String... b) {
        Set<String> s = new TreeSet<>(Arrays.asList(a));
        s.addAll(Arrays.asList(b));
        return s.toArray(new String[s.size()]);
    }
    
    /**
     * Order and duplicates are ignored: {"a","a","b"} equals {"b","a"}.
     */
    public static boolean setEquals(String[] a, String... b) {
        Set<String> sa = new HashSet<>(Arrays.asList(a));
        Set<String> sb = new HashSet<>(Arrays.asList(b));
        return sa.equals(sb);
    }
    
    public static String[] caseInsensitiveDistinctDiff(String[] a, String... b){
        // Keeps the first spelling of values that differ only in case, so {"A","a"} keeps just
        // "A".
        Set<String> as = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);  // Sorted map because comparator specified
        as.addAll(Arrays.asList(a));
        List<String> bl = Arrays.asList(b);
        // Compare each way case-insensitively, regardless of which collection is larger
        as.removeIf(az -> bl.stream().anyMatch(az::equalsIgnoreCase));
        return as.toArray(new String[as.size()]);
    }
}
