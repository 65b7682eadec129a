/*
 * Describes a class by name with its attribute definitions held in a HashMap keyed by attribute
 * name, so adding a name that already exists replaces the earlier definition. Attributes arrive
 * through the constructor's varargs or either addAttribute method and are looked up through
 * hasAttribute or getAttributeInformation. attributes(), getAttributeNames() and toString() follow
 * HashMap iteration order, which is unspecified.
 */
package se.kth.iss.ug2;

import java.util.HashMap;

public class Ug2ClassInformation
{
    private final String name;
    private HashMap<String, Ug2AttributeInformation> attributes;
    
    public Ug2ClassInformation(String name, Ug2AttributeInformation... attributeArray)
    {
        this.name = name;
        
        attributes = new HashMap<String, Ug2AttributeInformation>();
        for(Ug2AttributeInformation attr : attributeArray)
        {
            attributes.put(attr.name(), attr);
        }
    }
    
    public Ug2ClassInformation(String name)
    {
        this.name = name;
        attributes = new HashMap<String, Ug2AttributeInformation>();
    }

    public String name()
    {
        return name;
    }
    
    public Ug2AttributeInformation[] attributes()
    {
        // A new array is built on each call, but the attribute objects in it are the ones stored
        // in the map, so changing them changes this class.
        Ug2AttributeInformation[] attributeArray = new Ug2AttributeInformation[attributes.size()];
        attributes.values().toArray(attributeArray);
        return attributeArray;
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append(this.name).append('\n');
        for(Ug2AttributeInformation attr: this.attributes.values())
        {
            buf.append("- ").append(attr.toString()).append('\n');
        }
        return buf.toString();
    }

    String[] getAttributeNames()
    {
        String[] attributeNames = new String[attributes.size()];
        attributes.keySet().toArray(attributeNames);
        return attributeNames;
    }

    public boolean hasAttribute(String attributeName)
    {
        return attributes.containsKey(attributeName);
    }

    /**
     * Get an attribute description for a given attribute
     * 
     * @param attributeName
     *            The attribute name to get the description for
     * 
     * @return The attribute description for the given attribute
     * @throws Ug2Exception 
     *             if no such attribute is defined for the given class
     */
    Ug2AttributeInformation getAttributeInformation(String attributeName) throws Ug2Exception
    {
        Ug2AttributeInformation ai = attributes.get(attributeName);
        if(ai == null)
        {
            // For class admin and attribute gecos the message ends in admin/gecos, and the status
            // is NOTFOUND.
            throw new Ug2Exception("No such attribute exists for the given class: " + this.name + '/' + attributeName, "NOTFOUND");
        }
        return ai;
    }
    
    public Ug2AttributeInformation addAttribute(String attributeName, String label_en, String label_sv)
    {
        // The new attribute gets this class's name and all defaults and is returned, so the caller
        // can chain makeUniq and similar calls on the stored object.
        Ug2AttributeInformation attribute = new Ug2AttributeInformation(this.name, attributeName, label_en, label_sv);
        attributes.put(attributeName, attribute);
        return attribute;
    }
    
    public void addAttribute(Ug2AttributeInformation attribute)
    {
        // Keyed by attribute.name(); the attribute's own ug2class is not compared with this
        // class's name.
        attributes.put(attribute.name(), attribute);
    }
    
}
