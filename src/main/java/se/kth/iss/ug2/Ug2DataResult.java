package se.kth.iss.ug2;

/**
 * Container class for data retrieved from Ug2Server. Data corresponds to all attributes requested
 * from all objects searched. One object might have multiple attribute values. Hence three indexes
 * are used to identify data when using method values(), first index corresponds to object, second
 * to attribute and third one addresses multiple values.
 */
public class Ug2DataResult
{
    /**
     * All arrays are returned as they are, not copied, so callers can change this result's state.
     */
    private final String[] objects;
    private final String[] attributes;
    private final String[] status;
    private String[][][] values;
    /**
     * When true, values is laid out as [attribute][object][value] instead of
     * [object][attribute][value].
     */
    private boolean swappedIndices;

    protected Ug2DataResult(String[] objects, String[] attributes, String[] status, String[][][] values, boolean swappedIndices)
    {
        this.attributes = attributes;
        this.objects = objects;
        this.status = status;
        this.values = values;
        this.swappedIndices = swappedIndices;
    }
    protected Ug2DataResult(String[] objects, String[] attributes, String[] status, String[][][] values)
    {
        this(objects, attributes, status, values, false);
    }

    /**
     * Get status for given object, error code and sub code.
     * 
     * Valid error codes: NOTPERMITTED - Not allowed OPTIONAL - Data not found, it is optional.
     * BADVALUE - Bad Id NOTFOUND - Given object not in Ug2
     * 
     * Sub codes are: COMPUTE - Data exist but is not yet computed NOACCESS - Don't have enough privileges.
     * NOPROPERTY - Attribute does not exist
     *
     * @param objectIndex
     *            index of object to retrieve status for, valid index from 0 to nObjects()-1.
     */
    public String status(int objectIndex)
    {
        return status[objectIndex];
    }

    /**
     * Get status string array.
     * The order of the status elements is the same as that of the object array.
     */
    public String[] status()
    {
        return this.status;
    }
    
    /**
     * Get the list of values for a specified object index and an attribute index.
     * Some attributes might have many values.
     *
     * @param objectIndex
     *            object index, valid values are integers between 0 and nObjects()-1.
     * @param attributeIndex
     *            index of attribute, attribute names can be obtained using attributes() method.
     */
    public String[] values(int objectIndex, int attributeIndex)
    {
        // Callers always pass object first; the flag picks the storage order.
        return swappedIndices
                ? this.values[attributeIndex][objectIndex]
                : this.values[objectIndex][attributeIndex];
    }

    /**
     * Get one value for a specified object- and attribute index.
     * Some attributes might have many values, then the first value will be given.
     *
     * @param objectIndex
     *            object index.
     * @param attributeIndex
     *            valid values are integers between 0 and nAttributes()-1.
     */
    public String value(int objectIndex, int attributeIndex)
    {
        String[] values = this.values(objectIndex, attributeIndex);
        // Returns null when the object has no value for the attribute.
        if(values.length == 0)
        {
            return null;
        }
        return values[0];
    }

    /**
     * Get number of objects in data.
     */
    public int nObjects()
    {
        return this.objects.length;
    }

    /**
     * Get number of values in data for a specified object index and an attribute index.
     *
     * @param objectIndex
     *            object index, valid values are integers between 0 and nObjects()-1.
     * @param attributeIndex
     *            index of attribute, valid values are integers between 0 and nAttributes()-1.
     */
    public int nValues(int objectIndex, int attributeIndex)
    {
        return swappedIndices
                ? this.values[attributeIndex][objectIndex].length
                : this.values[objectIndex][attributeIndex].length;
    }

    /**
     * Get number of attributes included in data.
     */
    public int nAttributes()
    {
        return this.attributes.length;
    }

    /**
     * Get all the objects (users) included in data.
     */
    public String[] objects()
    {
        return this.objects;
    }

    /**
     * Get the object id for the specified object index (index is between 0 and nObjects()-1)
     */
    public String object(int objectIndex) { return this.objects[objectIndex]; }

    /**
     * Get all the (top-level) attribute names.
     */
    public String[] attributes()
    {
        return this.attributes;
    }

    /**
     * Get name of an attribute specified by the attribute index
     */
    public String attribute(int attributeIndex) { return this.attributes[attributeIndex]; }

    /**
     * Get the values array
     */
    public String[][][] values()
    {
        // Transposes the storage once to object-major order and keeps it, so later calls return
        // the same array. For 2 objects and 3 attributes, a 3×2 array becomes 2×3.
        if (swappedIndices)
        {
            String[][][] newValues = new String[this.objects.length][][];
            for(int iObj=0; iObj<this.objects.length; iObj++)
            {
                newValues[iObj] = new String[this.attributes.length][];
                for(int iAttr=0; iAttr<this.attributes.length; iAttr++)
                {
                    newValues[iObj][iAttr] = this.values[iAttr][iObj];
                }
            }
            this.values = newValues;
            this.swappedIndices = false;
        }
        return this.values;
    }
}
