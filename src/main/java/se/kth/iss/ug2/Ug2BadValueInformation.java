package se.kth.iss.ug2;

/**
 * Holds one rejected class, attribute, kthid and value together with the error message for it.
 */
public class Ug2BadValueInformation
{
    private String ug2class;
    private String attribute;
    private String kthid;
    private String value;
    private String message;

    /**
     * The message parameter is stored as message().
     */
    public Ug2BadValueInformation(String ug2class, String attribute, String kthid, String value, String messsage)
    {
        this.ug2class = ug2class;
        this.attribute = attribute;
        this.kthid = kthid;
        this.value = value;
        this.message = messsage;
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
     * The value part of this object.
     * 
     * @return
     *          The value part of this object.
     */
    public String value()
    {
        return value;
    }

    /**
     * The error message for the bad value.
     * 
     * @return
     *         The error message for the bad value.
     */
    public String message()
    {
        return message;
    }
}
