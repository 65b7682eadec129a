/*
 * Holds one application data entry, a value under a tag for a system and user; the constructor
 * sets all four fields and only the same-named accessors read them.
 */
package se.kth.iss.ug2;

public class Ug2AppData
{
    private String system;
    private String user;
    private String tag;
    private String value;
    
    public Ug2AppData(String system, String user, String tag, String value)
    {
        this.system = system;
        this.user = user;
        this.tag = tag;
        this.value = value;
    }
    
    public String system()
    {
        return system;
    }
    
    public String user()
    {
        return user;
    }
    
    public String tag()
    {
        return tag;
    }
    
    public String value()
    {
        return value;
    }
}
