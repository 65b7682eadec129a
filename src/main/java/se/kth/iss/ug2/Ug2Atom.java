package se.kth.iss.ug2;

import java.util.Comparator;

/**
 * Ordered by class, attribute, kthid and value in that order.
 */
public class Ug2Atom implements Comparable<Ug2Atom>
{
    private String ug2class;
    private String attribute;
    private String kthid;
    private String value;
    
    public Ug2Atom(String ug2class, String attribute, String kthid, String value)
    {
        this.ug2class = ug2class;
        this.attribute = attribute;
        this.kthid = kthid;
        this.value = value;
    }
    
    /**
     * The attribute part of this atom, for example in 'admin.gecos', this would return 'gecos'.
     * 
     * @return
     *          The attribute part of this atom
     */
    public String attribute()
    {
        return attribute;
    }
    
    /**
     * Return user id part of this atom. In case of attribute asserts where no user is involved, this may be null.
     *
     * @return
     *          Return user id part of this atom. In case of attribute asserts where no user is involved, this may be
     *          null.
     */
    public String kthid()
    {
        return kthid;
    }
    
    /**
     * The class part of this atom, for example in 'admin.gecos', this would return 'admin'.
     * 
     * @return
     *          The class part of this atom.
     */
    public String ug2class()
    {
        return ug2class;
    }
    
    /**
     * The value part of this atom. The <b>true</b> value in a Ug2 atom is the concatenation of
     * ug2class/attribute/kthid/value.
     * 
     * @return
     *          The value part of this atom.
     */
    public String value()
    {
        return value;
    }

    @Override
    public int compareTo(Ug2Atom that)
    {
        int cmp = ug2class.compareTo(that.ug2class);
        if(cmp != 0)
        {
            return cmp;
        }
        
        cmp = attribute.compareTo(that.attribute);
        if(cmp != 0)
        {
            return cmp;
        }
        
        // kthid() may return null; a null kthid sorts first.
        cmp = Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(kthid, that.kthid);
        if(cmp != 0)
        {
            return cmp;
        }
        
        return value.compareTo(that.value);
    }
}
