/*
 * Immutable reference to one object, pairing a class with a kthid plus a fuzzy flag. The text form
 * is class:kthid, written by toUg2Value and parsed by the String constructor, which always leaves
 * fuzzy false. equals, hashCode and compareTo use only class and kthid, so two handles that differ
 * only in fuzzy count as equal.
 */
package se.kth.iss.ug2;

public class Ug2ObjectHandle implements Comparable<Ug2ObjectHandle> {
    private final String kthid;
    private final String ug2class;
    private final boolean fuzzy;

    public Ug2ObjectHandle(Ug2ObjectHandle ref) {
        this.ug2class = ref.ug2class();
        this.kthid = ref.kthid();
        this.fuzzy = ref.fuzzy();
    }

    public Ug2ObjectHandle(String ug2class, String kthid) {
        this.kthid = kthid;
        this.ug2class = ug2class;
        this.fuzzy = false;
    }

    public Ug2ObjectHandle(String ug2class, String kthid, boolean fuzzy) {
        this.kthid = kthid;
        this.ug2class = ug2class;
        this.fuzzy = fuzzy;
    }
    
    public Ug2ObjectHandle(String value) throws Ug2Exception {
        // Limit 2 splits on the first colon only: "user:a:b" gives class "user" and kthid "a:b",
        // while "user" with no colon gives one part and is rejected.
        String[] valueParts = value.split(":", 2);

        if (valueParts.length != 2) {
            throw new Ug2Exception("Value is not an object reference: " + value, Ug2Protocol.STATUS_ILLEGALDATA);
        }

        this.ug2class = valueParts[0];
        this.kthid = valueParts[1];
        this.fuzzy = false;
    }

    public String kthid() {
        return this.kthid;
    }

    public String ug2class() {
        return ug2class;
    }

    public boolean fuzzy() {
        return this.fuzzy;
    }

    public String toUg2Value() {
        return ug2class + ":" + kthid;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Ug2ObjectHandle)) {
            return false;
        }

        Ug2ObjectHandle cmp = (Ug2ObjectHandle) o;
        return ug2class.equals(cmp.ug2class()) && kthid.equals(cmp.kthid());
    }

    @Override
    public int hashCode() {
        return (ug2class.hashCode() ^ kthid.hashCode());
    }

    @Override
    public int compareTo(Ug2ObjectHandle o) {
        // Orders by kthid first and uses class only to break ties, so (group, a) sorts before
        // (user, b).
        int retval = kthid.compareTo(o.kthid());
        if (retval == 0) {
            retval = ug2class.compareTo(o.ug2class());
        }
        return retval;
    }

    @Override
    public String toString() {
        return ug2class + "/" + kthid;
    }
}
