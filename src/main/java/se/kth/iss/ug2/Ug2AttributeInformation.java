package se.kth.iss.ug2;

/**
 * Schema description of one attribute of a class; the make and set methods return this so calls
 * can be chained.
 */
public class Ug2AttributeInformation
{
    private final String ug2class;
    private final String name;
    private final String label_en;
    private final String label_sv;
    private String description;
    private boolean uniq; // unique or not
    private boolean multival; // single or multivalued
    private boolean notnull; // optional or mandatory
    private String domain; // forced domain; 'class' for class name
    private String domainClass; // specific class, used with domain='class' ONLY
    private String domainChars; // only these chars are allowed
    private Long domainMax; // allowed intervals, if any
    private Long domainMin; // allowed intervals, if any
    private boolean autoCreate; // admin.ug2fi attribute will create a corresponding TRAWL attribute with the same name
                                // as alias as well as a new class-less group using the same name
    private boolean autoDelete; // admin.ug2fi attribute will delete corresponding TRAWL attribute / group on deletion.
                                // The group will only be deleted if it doesn't contain THE mandatory attribute
    private boolean special;

    private boolean pseudo;
    private boolean caseInsensitive;

    public Ug2AttributeInformation(String ug2class, String name, String label_en, String label_sv,
            String description, boolean uniq, boolean multival, boolean notnull, String domain, String domainClass,
            String domainChars, Long domainMin, Long domainMax, boolean autoCreate, boolean autoDelete, boolean special,
            boolean pseudo, boolean caseInsensitive)
    {
        this.ug2class= ug2class;
        this.name = name;
        this.label_en = label_en;
        this.label_sv = label_sv;
        this.description = description;
        this.uniq = uniq;
        this.multival = multival;
        this.notnull = notnull;
        this.domain = domain;
        this.domainClass = domainClass;
        this.domainChars = domainChars;
        this.domainMin = domainMin;
        this.domainMax = domainMax;
        this.autoCreate = autoCreate;
        this.autoDelete = autoDelete;
        this.special = special;
        this.pseudo = pseudo;
        this.caseInsensitive = caseInsensitive;
    }

    /**
     * Only the names and labels are set; every flag is false and every domain field is null.
     */
    public Ug2AttributeInformation(String ug2class, String name, String label_en, String label_sv)
    {
        this.ug2class= ug2class;
        this.name = name;
        this.label_en = label_en;
        this.label_sv = label_sv;
        this.description = null;
        this.uniq = false;
        this.multival = false;
        this.notnull = false;
        this.domain = null;
        this.domainClass = null;
        this.domainChars = null;
        this.domainMin = null;
        this.domainMax = null;
        this.autoCreate = false;
        this.autoDelete = false;
        this.special = false;
        this.pseudo = false;
        this.caseInsensitive = false;
    }
    
    public String ug2class()
    {
        return ug2class;
    }

    /**
     * @return name
     */
    public String name()
    {
        return name;
    }
    
    public String label_en()
    {
        return label_en;
    }
    
    public String label_sv()
    {
        return label_sv;
    }

    /**
     * @return description
     */
    public String description()
    {
        return description;
    }

    /**
     * @return uniq
     */
    public boolean uniq()
    {
        return uniq;
    }
    
    /**
     * @return multival
     */
    public boolean multival()
    {
        return multival;
    }
    
    /**
     * @return notnull
     */
    public boolean notnull()
    {
        return notnull;
    }

    /**
     * @return notnull
     */
    public boolean isMandatory()
    {
        // Same value as notnull().
        return notnull;
    }

    /**
     * @return domain
     */
    public String domain()
    {
        return domain;
    }

    /**
     * @return domainChars
     */
    public String domainChars()
    {
        return domainChars;
    }

    /**
     * @return domainClass
     */
    public String domainClass()
    {
        return domainClass;
    }

    /**
     * @return domainMin
     */
    public Long domainMin()
    {
        return domainMin;
    }

    /**
     * @return domainMax
     */
    public Long domainMax()
    {
        return domainMax;
    }

    /**
     * @return autoCreate
     */
    public boolean autoCreate()
    {
        return autoCreate;
    }

    /**
     * @return autoDelete
     */
    public boolean autoDelete()
    {
        return autoDelete;
    }

    /**
     * @return special
     */
    public boolean special()
    {
        return special;
    }

    /**
     * @return pseudo
     */
    public boolean pseudo()
    {
        return pseudo;
    }

    /**
     * @return caseInsensitive
     */
    public boolean caseInsensitive()
    {
        return caseInsensitive;
    }

    /**
     * Add a human-readable decription to this attribute. Nothing but for documentation
     *
     * @param description
     */
    public Ug2AttributeInformation addDescription(String description)
    {
        this.description = description;
        return this;
    }

    /**
     * Sets this attribute so it only accepts unique values (for the given class). In other words, given one [name] in
     * Ug2, there should be exactly one value of this attribute type.
     */
    public Ug2AttributeInformation makeUniq()
    {
        this.uniq = true;
        return this;
    }

    /**
     * Sets this attribute to accept multiple values, unless {@link #makeUniq()} has been called.
     */
    public Ug2AttributeInformation makeMultival()
    {
        this.multival = true;
        return this;
    }

    /**
     * Sets this attribute to be a mandatory attribute for the group class. In other words, a group of this class will
     * always have at least one value of this type.
     */
    public Ug2AttributeInformation makeMandatory()
    {
        this.notnull = true;
        return this;
    }

    /**
     * Set the domain of this attribute, ie what types of values will be accepted. This is a way to set a value
     * constraint on the attribute. If domain is not ''class'', domainClass must be null.
     */
    public Ug2AttributeInformation setDomain(String domain)
    {
        this.domain = domain;
        return this;
    }

    /**
     * Define what characters are valid.
     */
    public Ug2AttributeInformation setDomainChars(String domainChars)
    {
        this.domainChars = domainChars;
        return this;
    }

    /**
     * Define what class this attribute asserts. Sets domain to ''class'' if no domain has been set.
     */
    public Ug2AttributeInformation setDomainClass(String domainClass)
    {
        // An existing domain is kept, so a domain set earlier stays even if it is not "class".
        if(domain == null)
        {
            domain = "class";
        }
        this.domainClass = domainClass;
        return this;
    }

    /**
     * Set a minimum value, if domain is not ''string''.
     */
    public Ug2AttributeInformation setMin(Long domainMin)
    {
        this.domainMin = domainMin;
        return this;
    }

    /**
     * Set a maximum value, if domain is not ''string''.
     */
    public Ug2AttributeInformation setMax(Long domainMax)
    {
        this.domainMax = domainMax;
        return this;
    }

    /*
     * Sets both autoCreate and autoDelete.
     */
    public Ug2AttributeInformation makeAuto()
    {
        this.autoCreate = true;
        this.autoDelete = true;
        return this;
    }

    public Ug2AttributeInformation makeSpecial()
    {
        this.special = true;
        return this;
    }

    public Ug2AttributeInformation makePseudo()
    {
        this.pseudo = true;
        return this;
    }

    /**
     * Returns void, unlike the other modifiers, so it cannot be chained.
     */
    public void makeCaseInsensitive()
    {
        this.caseInsensitive = true;
    }

    @Override
    public String toString()
    {
        // For example: "mail (uniq=true, multival=false, notnull=false, domain=class)" followed by
        // the description in quotes when it is non-empty.
        StringBuilder buf = new StringBuilder(this.name + " (");
        buf.append("uniq=").append(this.uniq);
        buf.append(", multival=").append(this.multival);
        buf.append(", notnull=").append(this.notnull);

        if(this.domain != null)
        {
            buf.append(", domain=").append(this.domain);
        }
        if(this.domainClass != null)
        {
            buf.append(", domainClass=").append(this.domainClass);
        }
        if(this.domainChars != null)
        {
            buf.append(", domainChars=").append(this.domainChars);
        }
        if(this.domainMin != null)
        {
            buf.append(", domainMin=").append(this.domainMin);
        }
        if(this.domainMax != null)
        {
            buf.append(", domainMax=").append(this.domainMax);
        }
        if(this.autoCreate)
        {
            buf.append(", autoCreate");
        }
        if(this.autoDelete)
        {
            buf.append(", autoDelete");
        }
        if(this.special)
        {
            buf.append(", special");
        }
        if(this.pseudo)
        {
            buf.append(", pseudo");
        }
        if(this.caseInsensitive)
        {
            buf.append(", caseInsensitive");
        }
        buf.append(")");
        
        if((this.description != null) && (this.description.length() > 0))
        {
            buf.append(" \"").append(this.description).append("\"");
        }
        return buf.toString();
    }
}
