package se.kth.iss.ug2;

import java.util.HashMap;

/**
 * <p>
 * A Ug2Schema is a collection of objects, represented by
 * {@link se.kth.iss.ug2.Ug2ClassInformation} objects. Each class is a collection
 * of {@link se.kth.iss.ug2.Ug2AttributeInformation} objects.
 * </p>
 * 
 * <p>
 * By calling {@code filter_schema()} on a {@code Ug2LDAPObject}, it is possible
 * to limit the metadata available for a specific {@code Ug2ObjectHandle}.
 * </p>
 * 
 * <p>
 * By calling {@code find_schema_class()}, a {@code Ug2ClassInformation} object
 * is returned, while {@code find_schema_attribute()} returns a
 * {@code Ug2AttributeInformation} object.
 * </p>
 * 
 * @see se.kth.iss.ug2.Ug2ClassInformation
 * @see se.kth.iss.ug2.Ug2AttributeInformation
 */
public class Ug2Schema {
    /** 
     * This private HashMap holds all the classes of the schema. It maps
     * class names to Ug2ClassInformation objects representing that class.
     * @see Ug2ClassInformation
     */
    private HashMap<String, Ug2ClassInformation> classes = 
	new HashMap<String, Ug2ClassInformation> ();
    
    /**
     * This constructor creates a Ug2Schema out of the provided list
     * of Ug2ClassInformation objects.
     * 
     * @param classArray an array of class descriptions to be added to this
     *                   schema
     * @see Ug2ClassInformation
     */
    public Ug2Schema(final Ug2ClassInformation... classArray) {
        // When two entries share a name, the later one replaces the earlier one in the map, so
        // only the last of them is kept.
        for (final Ug2ClassInformation classInfo : classArray) {
            this.classes.put(classInfo.name(), classInfo);
        }
    }

    /**
     * Empty constructor.
     */
    public Ug2Schema() {
    }
    
    /**
     * The classes of this schema.
     * 
     * @return all classes
     */
    public Ug2ClassInformation[] classes() {
        // The result is sized exactly to the map, so toArray fills it in place rather than
        // allocating a new array. The order follows HashMap iteration and is unspecified.
        Ug2ClassInformation[] classArray = 
            new Ug2ClassInformation[classes.size()];
        classes.values().toArray(classArray);
        return classArray;
    }
        
    /**
     * Look up an attribute in the schema.
     * 
     * @param  className the name of the class in which to look for an attribute
     * @param  attributeName the name of the attribute to look for
     * @return true if the attribute is present in the schema or false otherwise
     * @see Ug2ClassInformation
     * @see #getAttribute(String, String)
     */
    public boolean hasAttribute(final String className, 
				final String attributeName) {
	// An unknown class gives false here, while getAttribute throws. Use this method to test
	// without catching Ug2Exception.
	Ug2ClassInformation classInfo = classes.get(className);
	return classInfo != null && 
	    classInfo.hasAttribute(attributeName);		
    }
    
    /**
     * Gets an attribute of a certain class in the schema.
     * 
     * @param  className the name of an existing class
     * @param  attributeName the name of an existing attribute
     * @return the attribute definition if it exists
     * @throws Ug2Exception if the attribute does not exist
     * @see    #hasAttribute(String, String)
     * @see    Ug2AttributeInformation
     */
    public Ug2AttributeInformation getAttribute(final String className, 
    					final String attributeName)
	throws Ug2Exception {
    	
        // An unknown class fails here with a NOTFOUND Ug2Exception before the attribute lookup is
        // reached. Failure for an unknown attribute is left to Ug2ClassInformation.
        Ug2ClassInformation ci = getClassInformation(className);
        return ci.getAttributeInformation(attributeName);
    }

    /**
     * Gets metadata for a certain class in the schema.
     * 
     * @param className the name to look for in the schema
     * @return the class definition if it exists
     * @throws Ug2Exception if no such class exists
     * @see    #hasClass(String)
     * @see    Ug2ClassInformation
     */
    public Ug2ClassInformation getClassInformation(final String className)
	throws Ug2Exception{
    	
	// A class stored under a null value would also be reported as missing, because get cannot tell
	// the two cases apart.
	Ug2ClassInformation classInformation = classes.get(className);
	if (classInformation == null) {
	    // The "NOTFOUND" code lets callers tell a missing class apart from other Ug2Exception
	    // causes.
	    throw new Ug2Exception("No such class in schema: " + className, 
	    		"NOTFOUND");
	}
	return classInformation;
    }
    
    /**
     * Are there metadata available for a certain class?
     * 
     * @param className the name to look for in the schema
     * @return true if there is metadata available or false otherwise
     * @see    Ug2ClassInformation
     * @see    #getClassInformation(String)
     */
    public boolean hasClass(String className) {
        // This checks only the class name, so it can be true even when the class has no
        // attributes.
        return classes.containsKey(className);
    }
    
    /**
     * Gets an array of class names this schema contains.
     * 
     * @return an array of class names
     */
    public String[] getClassNames() {
        // As in classes(), the array is sized to the map and the order is unspecified.
        String[] result = new String[classes.size()];
        classes.keySet().toArray(result);
        return result;
    }
    
    /**
     * Gets an array of attribute names for a certain class.
     * 
     * @param ug2class the name of a class
     * @return the names of the attributes of this object
     * @throws Ug2Exception if no schema is available for the object
     * @see    Ug2ClassInformation
     * @see    #getAttribute(String, String)
     */
    public String[] getAttributeNames(final String ug2class) 
	throws Ug2Exception {
    	
        // This throws for an unknown class instead of returning an empty array.
        Ug2ClassInformation ci = getClassInformation(ug2class);
        return ci.getAttributeNames();
    }

    /**
     * Gets the English name for an attribute of a certain class.
     * An EN name for an attribute is used for example in GUI.
     * 
     * @param   ug2class the name of a class
     * @param   attribute the name of an attribute of the above class
     * @return  the name of the attribute in question (EN)
     * @throws  Ug2Exception if no schema is available for the object
     * @see     #getAttribute(String, String)
     * @see     Ug2AttributeInformation
     */
    public String label_en(final String ug2class, 
    		final String attribute)
	throws Ug2Exception {
        // Like all the per-attribute accessors below, this throws through getAttribute for an
        // unknown class.
        return getAttribute(ug2class, attribute).label_en();
    } 

    /**
     * Gets the Swedish name for an attribute of a certain class.
     * An SV name for an attribute is used for example in GUI.
     * 
     * @param   ug2class the name of a class
     * @param   attribute the name of an attribute of the above class
     * @return  the name of the attribute in question (SV)
     * @throws Ug2Exception if no schema is available for the object
     * @see    #getAttribute(String, String)
     * @see    Ug2AttributeInformation
     */
    public String label_sv(final String ug2class, final String attribute)
	throws Ug2Exception {
        return getAttribute(ug2class, attribute).label_sv();
    } 

    /**
     * Gets the description for an attribute of a certain class.
     * The description is intended to explain in human readable words
     * the content and purpose of the attribute in question.
     * 
     * @param  ug2class the name of a class
     * @param  attribute the name of an attribute of the above class
     * @return the description of the attribute in question
     * @throws Ug2Exception if no schema is available for the object
     * @see    #getAttribute(String, String)
     * @see    Ug2AttributeInformation
     */
    public String description(final String ug2class, final String attribute)
	throws Ug2Exception {
        return getAttribute(ug2class, attribute).description();
    } 

    /**
     * Check if a object attribute has unique values.
     * An attribute is unique if no two objects of the same class
     * can have the same value.
     * 
     * @param   ug2class the name of a class
     * @param   attribute the name of an attribute of the above class
     * @return  true if the attribute in question is unique or false otherwise
     * @throws Ug2Exception if no schema is available for the object
     * @see    #getAttribute(String, String)
     * @see    Ug2AttributeInformation
     */
    public boolean uniq(final String ug2class, final String attribute)
    	throws Ug2Exception {
        return getAttribute(ug2class, attribute).uniq();
    } 

    /**
     * Check if a object attribute is allowed to have more than one value.
     * 
     * @param   ug2class the name of a class
     * @param   attribute the name of an attribute of the above class
     * @return  true if the attribute in question is allowed to have more
     *          than one value or false otherwise
     * @throws Ug2Exception if no schema is available for the object
     * @see    #getAttribute(String, String)
     * @see    Ug2AttributeInformation
     */
    public boolean multival(final String ug2class, final String attribute)
	throws Ug2Exception {
        return getAttribute(ug2class, attribute).multival();
    } 

    /**
     * Check the not-null (mandatory) flag of an object attribute.
     * 
     * @param   ug2class the name of a class
     * @param   attribute the name of an attribute of the above class
     * @return  the not-null flag of the attribute in question
     * @throws Ug2Exception if no schema is available for the object
     * @see    #getAttribute(String, String)
     * @see    Ug2AttributeInformation
     */
    public boolean notnull(final String ug2class, final String attribute)
	throws Ug2Exception {
        return getAttribute(ug2class, attribute).notnull();
    } 

    /**
     * Gets the primary domain of a certain object attribute.
     * 
     * @param   ug2class the name of a class
     * @param   attribute the name of an attribute of the above class
     * @return  the primary domain of the attribute in question
     * @throws Ug2Exception if no schema is available for the object
     * @see    #getAttribute(String, String)
     * @see    #domainChars(String, String)
     * @see    #domainClass(String, String)
     * @see    #domainMin(String, String)
     * @see    #domainMax(String, String)
     * @see    Ug2AttributeInformation
     */
    public String domain(final String ug2class, final String attribute)
	throws Ug2Exception {
        return getAttribute(ug2class, attribute).domain();
    }
    
    /**
     * Gets the domain characters (e.g. a regular expression) of a certain
     * object attribute.
     * 
     * @param   ug2class the name of a class
     * @param   attribute the name of an attribute of the above class
     * @return  the domain characters of the attribute in question
     * @throws Ug2Exception if no schema is available for the object
     * @see    #getAttribute(String, String)
     * @see    #domain(String, String)
     * @see    #domainClass(String, String)
     * @see    #domainMin(String, String)
     * @see    #domainMax(String, String)
     * @see    Ug2AttributeInformation
     */
    public String domainChars(final String ug2class, final String attribute)
	throws Ug2Exception {
        return getAttribute(ug2class, attribute).domainChars();
    } 

    /**
     * Gets the domain class of a certain object attribute.
     * 
     * @param   ug2class the name of a class
     * @param   attribute the name of an attribute of the above class
     * @return  the domain class of the attribute in question
     * @throws Ug2Exception if no schema is available for the object
     * @see    #getAttribute(String, String)
     * @see    #domain(String, String)
     * @see    #domainChars(String, String)
     * @see    #domainMin(String, String)
     * @see    #domainMax(String, String)
     * @see    Ug2ClassInformation
     * @see    Ug2AttributeInformation
     */
    public String domainClass(final String ug2class, final String attribute)
	throws Ug2Exception {
        return getAttribute(ug2class, attribute).domainClass();
    } 

    /**
     * <p>
     * Gets the minimal number of entries of a certain attribute. The
     * actual interpretation of the values depends on the primary domain
     * of the attribute in question.
     * </p>
     * <p>
     * For certain domains, such as {@code "integer"}, the returned value
     * specifies a minimal value. For other domains, such as
     * {@code "regexp"}, the returned value specifies the minimal length
     * of the attribute value.
     * </p>
     * 
     * @param   ug2class the name of a class
     * @param   attribute the name of an attribute of the above class
     * @return the minimal number of entries
     * @throws Ug2Exception if no schema is available for the object
     * @see #getAttribute(String, String)
     * @see #domain(String, String)
     * @see Ug2ClassInformation
     * @see Ug2AttributeInformation
     */
    public Long domainMin(final String ug2class, final String attribute)
	throws Ug2Exception {
        // This returns a boxed Long, so it may be null when no minimum was set. Unboxing it into a
        // long would then throw.
        return getAttribute(ug2class, attribute).domainMin();
    }

    /**
     * <p>
     * Gets the maximal number of entries of a certain attribute. The
     * actual interpretation of the values depends on the primary domain
     * of the attribute in question.
     * </p>
     * <p>
     * For certain domains, such as {@code "integer"}, the returned value
     * specifies a maximal value. For other domains, such as
     * {@code "regexp"}, the returned value specifies the maximal length
     * of the attribute value.
     * </p>
     * 
     * @param   ug2class the name of a class
     * @param   attribute the name of an attribute of the above class
     * @return the maximal number of entries
     * @throws Ug2Exception if no schema is available for the object
     * @see #getAttribute(String, String)
     * @see #domain(String, String)
     * @see Ug2ClassInformation
     * @see Ug2AttributeInformation
     */
    public Long domainMax(final String ug2class, final String attribute)
	throws Ug2Exception {
        // This is boxed like domainMin, so check for null before unboxing.
        return getAttribute(ug2class, attribute).domainMax();
    }

    /**
     * Identifies an attribute as being set automatically.
     * 
     * @param   ug2class the name of a class
     * @param   attribute the name of an attribute of the above class
     * @return  true if the attribute in question is automatically created
     * @throws Ug2Exception if no schema is available for the object
     * @see #getAttribute(String, String)
     * @see Ug2ClassInformation
     * @see Ug2AttributeInformation
     */
    public boolean autoCreate(String ug2class, String attribute)
	throws Ug2Exception {
        return getAttribute(ug2class, attribute).autoCreate();
    } 

    /**
     * Identifies an attribute as being allowed to be automatically
     * deleted.
     * 
     * @param   ug2class the name of a class 
     * @param   attribute the name of an attribute of the above class
     * @return  true if the attribute in question can be deleted or false otherwise
     * @throws Ug2Exception if no schema is available for the object
     * @see #getAttribute(String, String)
     * @see Ug2ClassInformation
     * @see Ug2AttributeInformation
     */
    public boolean autoDelete(String ug2class, String attribute)
	throws Ug2Exception {
        return getAttribute(ug2class, attribute).autoDelete();
    } 

    /**
     * Checks if an attribute is marked as special.
     *   
     * @param   ug2class the name of a class 
     * @param   attribute the name of an attribute of the above class
     * @return  true if the attribute in question is marked as special
     * @throws Ug2Exception if no schema is available for the object
     * @see #getAttribute(String, String)
     * @see Ug2ClassInformation
     * @see Ug2AttributeInformation
     */
    public boolean special(String ug2class, String attribute)
	throws Ug2Exception {
        return getAttribute(ug2class, attribute).special();
    } 

    /**
     * Checks if an attribute is a pseudo-attribute, i.e. not stored as an
     * LDAP attribute but meant to be used by the client library.
     *   
     * @param   ug2class the name of a class 
     * @param   attribute the name of an attribute of the above class
     * @return  true if the attribute in question is marked as pseudo
     * @throws Ug2Exception if no schema is available for the object
     * @see #getAttribute(String, String)
     * @see Ug2ClassInformation
     * @see Ug2AttributeInformation
     */
    public boolean pseudo(String ug2class, String attribute)
	throws Ug2Exception {
        return getAttribute(ug2class, attribute).pseudo();
    } 

    /**
     * <p> Checks if an attribute signifies case-insensitive search.
     * </p>
     *   
     * @param   ug2class the name of a class 
     * @param   attribute the name of an attribute of the above class
     * @return  true if the attribute in question is case insensitive, or false otherwise
     * @throws Ug2Exception if no schema is available for the object
     * @see #getAttribute(String, String)
     * @see Ug2ClassInformation
     * @see Ug2AttributeInformation
     */
    public boolean caseInsensitive(String ug2class, String attribute) throws Ug2Exception {
        return getAttribute(ug2class, attribute).caseInsensitive();
    } 
    
    /**
     * Create a Ug2Schema to be used as a reference.
     *   
     * @return the reference schema for this system
     * @see #getAttribute(String, String)
     * @see Ug2ClassInformation
     * @see Ug2AttributeInformation
     */
    public static Ug2Schema referenceSchema() {
        // Classes are created on demand by addAttribute, so the order of the calls below decides
        // only the order within each class, not which classes exist.
        Ug2Schema schema = new Ug2Schema();
        
        // handle
        schema.addAttribute("handle", "kthid", "KTH-ID", "KTH-ID")
            .makeUniq().makeMandatory().setDomain("handle")
            .makeSpecial();

        // system
        schema.addAttribute("system", "kthid", "KTH-ID", "KTH-ID")
            .makeUniq().makeMandatory()
            .setDomain("regexp").setDomainChars("^[a-z0-9]+$").setMin(2L)
            .makeSpecial();

        // Every addAttribute call returns the new attribute, so the chained make/set calls
        // configure that same entry.
        schema.addAttribute("system", "description", "Description", "Beskrivning");
        // For "system", ssha_hash is mandatory and special, and only the one-time-password hash is
        // multivalued.
        schema.addAttribute("system", "ssha_hash", "Password hash", "Hash av lösenord")
            .makeMandatory()
            .makeSpecial();
        schema.addAttribute("system", "otp_ssha_hash", "One time password hash", "Hash av engångslösenord")
            .makeMultival()
            .makeSpecial();
        schema.addAttribute("system", "cas_proxy_url", "CAS proxy ticket URL", "CAS proxy ticket URL");

        // user
        schema.addAttribute("user", "kthid", "KTH-ID", "KTH-ID")
            .makeUniq().makeMandatory().setDomain("uname")
            .makeSpecial();    
        // Mandatory means an object of this class is expected to carry a value. Special marks
        // attributes handled apart from the ordinary ones.
        schema.addAttribute("user", "ssha_hash", "Password hash", "Hash av lösenord")
            .makeMandatory()
            .makeSpecial();    
        schema.addAttribute("user", "operator_ssha_hash", "Operator password hash", "Hash av operatörslösenord")
            .makeSpecial();    
        schema.addAttribute("user", "password", "Password", "Lösenord")
            .makeMandatory()
            .makeSpecial();    
        schema.addAttribute("user", "birthdate", "Date of birth", "Födelsedatum")
            .setDomain("birthdate");
        // A regexp domain with min 8 bounds the length. For example, "0812345678" matches
        // "^0\\d+$" and has 10 characters, so it is accepted, while "0812" is too short.
        schema.addAttribute("user", "phone_hr", "Phone number (HR+)", "Telefonnummer (HR+)")
            .setDomain("regexp").setDomainChars("^0\\d+$").setMin(8L);
        schema.addAttribute("user", "fax", "Fax number (HR+)", "Faxnummer (HR+)");
        schema.addAttribute("user", "address_ladok", "Temporary address (Ladok)", "Tillfällig adress (Ladok)");
        schema.addAttribute("user", "address_spar", "Official address (Spar/Ladok)", "Folkbokföringsadress (Spar/Ladok)");
        schema.addAttribute("user", "phone_ladok", "Phone number (Ladok)", "Telefonnummer Ladok)");
        schema.addAttribute("user", "sms_ladok", "SMS (Ladok)", "SMS (Ladok)");
        schema.addAttribute("user", "visiting_address", "Visiting address (HR+)", "Besöksadress (HR+)");
        schema.addAttribute("user", "anm_telekatalog_hr", "Note for phone directory (HR+)", "Anmärkning i telekatalog (HR+)");

        schema.addAttribute("user", "lang", "Language", "Språk");

        schema.addAttribute("user", "primary_email", "Primary email address", "Primär e-postadress")
            .makeUniq().makeSpecial();
        schema.addAttribute("user", "email_address", "Email address (HR+)", "E-postadress (HR+)");
        schema.addAttribute("user", "email_forward", "Email forwarding address", "Eftersändingsadress (e-post)");
        schema.addAttribute("user", "email_quota", "Email storage quota [MB]", "Lagringsutrymme (e-post) [MB]")
            .setDomain("integer");
        schema.addAttribute("user", "email_verifier", "Email verifier", "Verifikationkod (e-post)");

        // Given and family names are the only plain, non-special attributes that are mandatory for
        // a user.
        schema.addAttribute("user", "family_name", "Family name", "Efternamn").makeMandatory();    
        schema.addAttribute("user", "given_name", "Given name", "Förnamn").makeMandatory();    
        // This has the same pattern and length rule as phone_hr, but allows several values.
        schema.addAttribute("user", "phone", "Phone number (HVD)", "Telefonnummer (HVD)")
            .makeMultival()
            .setDomain("regexp").setDomainChars("^0\\d+$").setMin(8L);
        schema.addAttribute("user", "email_address_old", " Old email addresses", "Gamla e-postadresser")
            .makeMultival();
        schema.addAttribute("user", "handle_old", "Old usernames", "Gamla användarnamn")
            .makeMultival();
        schema.addAttribute("user", "publish", "Publishing consent", "Publicering medgiven")
            .makeMultival();
        schema.addAttribute("user", "title_en", "Title in english (HR+)", "Titel på engelska (HR+)")
            .makeMultival();
        schema.addAttribute("user", "title_sv", "Title in swedish (HR+)", "Titel på svenska (HR+)")
            .makeMultival();

        // The handle_* attributes take their values from the "handle" class and are marked auto,
        // which sets both autoCreate and autoDelete only if makeAuto does so.
        schema.addAttribute("user", "handle_forbidden", "Forbidden usernames", "Förbjudna användarnamn")
            .makeMultival().setDomainClass("handle")
            .makeAuto().makeSpecial();
        schema.addAttribute("user", "handle_pre", "Preallocated usernames", "Förallokerade användarnamn")
            .makeMultival().setDomainClass("handle")
            .makeAuto().makeSpecial();
        schema.addAttribute("user", "handle_want", "Wanted usernames", "Önskat användarnamn")
            .makeMultival().setDomainClass("handle")
            .makeAuto().makeSpecial();

        schema.addAttribute("user", "uid", "Unix UID", "Unix UID")
            .makeUniq().setDomain("integer");
        // The personnummer domain reads min as a length or as a value depending on the domain.
        // Here it is 25, versus 5 for the search aliases.
        schema.addAttribute("user", "personnummer", "Personnummer", "Personnummer")
            .makeUniq().setDomain("personnummer").setMin(25L)
            .makeSpecial();
        // Values are unique even though there may be many of them, so no two users can share any
        // alias.
        schema.addAttribute("user", "personnummer_search", "Personnummer aliases", "Alternativa personnummer")
            .makeUniq().makeMultival().setDomain("personnummer").setMin(5L)
            .makeSpecial();
        // This is the only attribute that is unique, multivalued and mandatory at once. Its domain
        // class points back to "user".
        schema.addAttribute("user", "kthid_search", "KTH-ID aliases", "Alternativa KTH-ID")
            .makeUniq().makeMultival().makeMandatory().setDomain("uname").setDomainClass("user")
            .makeSpecial();
        
        schema.addAttribute("user", "autoname", "Original username", "Ursprungligt användarnamn")
        .makeUniq().makeMandatory().setDomain("username")
        .makeSpecial();

        // username and alias both draw from the "handle" class and are unique, so one handle
        // cannot serve as two users' names.
        schema.addAttribute("user", "username", "Username", "Användarnamn")
            .makeUniq().makeMandatory().setDomainClass("handle")
            .makeAuto().makeSpecial();
        schema.addAttribute("user", "alias", "Aliases", "Alias")
        .makeUniq().makeMultival().setDomainClass("handle")
        .makeAuto().makeSpecial();

        schema.addAttribute("user", "passport", "Passport number", "Passnummer")
            .makeUniq().makeMultival();
        schema.addAttribute("user", "otp_ssha_hash", "One time password hash", "Hash av engångslösenord")
        .makeMultival()
        .makeSpecial();
        schema.addAttribute("user", "affiliation", "Affiliations", "Anknytning (till KTH)")
        .makeMultival();
        schema.addAttribute("user", "primary_affiliation", "Primary affiliation", "Huvudanknytning (till KTH)") ;
        schema.addAttribute("user", "tags", "Tags", "Tags")
            .makeMultival()
            .setDomain("regexp").setDomainChars("^[a-z][a-z0-9.]*$");

        schema.addAttribute("user", "services", "Services", "Tjänster")
            .makeMultival().setDomain("selection"); 
        schema.addAttribute("user", "disk_quota", "Disk storage quota [MB]", "Lagringsutrymme (disk) [MB]")
            .setDomain("integer");

        schema.addAttribute("user", "funka_rights", "Funka student rights", "Funka studenträttigheter")
            .makeMultival().setDomain("regexp").setDomainChars("^[a-z][a-z0-9]*$");    

        // Pseudo attributes are not stored in LDAP. The three ug_* entries are repeated the same
        // way for "group".
        schema.addAttribute("user", "ug_version", "Version", "Version")
            .makeSpecial().makePseudo();    
        schema.addAttribute("user", "ug_attribute_version", "Attribute versions", "Attribut-versioner")
            .makeMultival().makeSpecial().makePseudo();    
        schema.addAttribute("user", "ug_last_changed", "Last changed", "Senast ändrad")
            .makeMultival().makeSpecial().makePseudo();    

        // group
        schema.addAttribute("group", "kthid", "KTH-ID", "KTH-ID")
            .makeUniq().makeMandatory()
            .setDomain("uname")
            .makeSpecial();
        // Case-insensitive means that names differing only in letter case are treated as the same
        // name in searches.
        schema.addAttribute("group", "ug1name", "Name", "Namn")
            .makeUniq().makeMandatory()
            .setDomain("ug1name")
            .makeSpecial()
            .makeCaseInsensitive();
        // parent, member and group_member all refer to other objects through their domain class
        // rather than through a value pattern.
        schema.addAttribute("group", "parent", "Parent", "Förälder")
            .setDomainClass("group")
            .makeSpecial();
        schema.addAttribute("group", "member", "Member (user)", "Medlem (användare)")
            .makeMultival()
            .setDomainClass("user");
        schema.addAttribute("group", "system_member", "Member (system)", "Medlem (system)")
            .makeMultival()
            .setDomainClass("system");
        schema.addAttribute("group", "group_member", "Member (group)", "Medlem (grupp)")
            .makeMultival()
            .setDomainClass("group");
        // Security levels are integers of 0 or more. No maximum is set.
        schema.addAttribute("group", "security_level", "Security level", "Säkerhetsnivå")
            .setDomain("integer")
            .setMin(0L);
        schema.addAttribute("group", "creator", "Owner", "Ägare")
            .setDomainClass("user");
        schema.addAttribute("group", "name_sv", "Description in swedish", "Beskrivning på svenska");
        schema.addAttribute("group", "name_en", "Description in english", "Beskrivning på engelska");
        schema.addAttribute("group", "type", "Group type", "Grupptyp")
            .setDomain("selection");

        schema.addAttribute("group", "enhet_uf", "UF unit (HR+)", "Enhet inom UF (HR+)");
        schema.addAttribute("group", "fax", "Fax number", "Faxnummer");
        schema.addAttribute("group", "acronym", "Acronym", "Förkortning");
        schema.addAttribute("group", "address", "Address", "Adress")
            .makeMultival();
        // note that \x21-\x7E => !-~
        schema.addAttribute("group", "email_member", "Member (email)", "Medlem (e-post)")
            .makeMultival()
            .setDomain("regexp").setDomainChars("^[\\x21-\\x7E]+@[\\x21-\\x7E]+$")
            .makeCaseInsensitive();
        schema.addAttribute("group", "phone", "Phone number", "Telefonnummer")
            .makeMultival();
        schema.addAttribute("group", "website", "Web site", "Webbsajt")
            .makeMultival();
        schema.addAttribute("group", "handle_reserved", "Reserved username", "Reserverat användarnamn")
            .makeMultival().setDomainClass("handle")
            .makeAuto().makeSpecial();
        schema.addAttribute("group", "email_name", "Email canonical name", "Unikt e-postnamn")
        .makeUniq()
        .setDomain("uname").setDomainClass("group")
        .makeSpecial();

        // email_alias is unique across groups, while email_name is a single unique value.
        schema.addAttribute("group", "email_alias", "Email alias", "E-postalias")
            .makeUniq()
            .makeMultival().setDomainClass("handle")
            .makeAuto().makeSpecial();
        // The "object" domain is used for these permission-style lists, which are not tied to one
        // domain class.
        schema.addAttribute("group", "editor", "Editor", "Redaktör")
            .makeMultival()
            .setDomain("object");
        schema.addAttribute("group", "watcher", "Watcher", "Watcher")
            .makeMultival()
            .setDomain("object");
        schema.addAttribute("group", "admin", "Administrator", "Administratör")
            .makeMultival()
            .setDomain("object");
        schema.addAttribute("group", "role", "Role system", "Rollsystem")
            .makeMultival()
            .setDomainClass("system");
        schema.addAttribute("group", "auth_level", "Authentication level", "Authenticeringsnivå");
        schema.addAttribute("group", "autorole", "Automatically enabled role", "Automatiskt påslagen roll")
            .makeMultival()
            .setDomainClass("system");
        schema.addAttribute("group", "setpwd", "Password setter", "Lösenordstilldelare")
            .makeMultival()
            .setDomain("object");
        schema.addAttribute("group", "access", "Access rights", "Rättigheter")
            .makeMultival().setDomain("access")
            .makeSpecial();    

        schema.addAttribute("group", "ug_version", "Version", "Version")
            .makeSpecial().makePseudo();    
        schema.addAttribute("group", "ug_attribute_version", "Attribute versions", "Attribut-versioner")
            .makeMultival().makeSpecial().makePseudo();    
        schema.addAttribute("group", "ug_last_changed", "Last changed", "Senast ändrad")
            .makeMultival().makeSpecial().makePseudo();    

        return schema;
    }

    /**
     * Add a new attribute to this schema.
     *   
     * @param   className name for the class
     * @param   attributeName name for the attribute
     * @param   label_en English label for the attribute
     * @param   label_sv Swedish label for the attribute
     * @return  the Ug2AttributeInformation added to this schema
     * @see #getAttribute(String, String)
     * @see Ug2ClassInformation
     * @see Ug2AttributeInformation
     */
    public Ug2AttributeInformation addAttribute(final String className, final String attributeName, 
    					    final String label_en, final String label_sv) {
        // Adding to an unknown class creates that class, so a misspelled class name silently
        // starts a new class.
        Ug2ClassInformation classInfo = getOrCreateClass(className);
        return classInfo.addAttribute(attributeName, label_en, label_sv);
    }
    
    /**
     * Add a new attribute to this schema.
     *   
     * @param attribute the attribute metadata to be added to this schema
     * @see #getAttribute(String, String)
     * @see Ug2ClassInformation
     * @see Ug2AttributeInformation
     */
    public void addAttribute(final Ug2AttributeInformation attribute) {
        // The class is taken from the attribute itself, so its ug2class() must be set before this
        // call.
        final Ug2ClassInformation classInfo = getOrCreateClass(attribute.ug2class());
        classInfo.addAttribute(attribute);
    }

    /**
     * Gets a class information with a certain name. If no class with that
     * name is present, it will first be created (and added to the schema).
     * 
     * @param className the name of the wanted class
     * @return an existing or just created class
     * @see Ug2ClassInformation
     */
    private Ug2ClassInformation getOrCreateClass(String className) {
	// This is the only place that creates classes lazily. Lookups elsewhere never create a class.
	Ug2ClassInformation classInfo = classes.get(className);
        if (classInfo == null) {
            classInfo = new Ug2ClassInformation(className);
            classes.put(className, classInfo);
        }
        return classInfo;
    }

    /**
     * Creates an String representation of this object, built from the
     * String representations of all its classes.
     * 
     * @return String version of this object
     */
    @Override
    public String toString() {
	StringBuilder buf = new StringBuilder();
        // The output order follows the HashMap and is not stable across different contents.
        for (Ug2ClassInformation classInfo : classes.values()) {
	    	buf.append(classInfo.toString());
        }
        return buf.toString();
    }

    
} // eof: public class Ug2Schema
