/*
 * Base for named selector constants that carry a name and a display label, set exactly once. They
 * are set either by the two-argument constructor or by a subclass calling initialize after the
 * no-argument one. Equality, hashing, getLabel and toString throw until then. The static lookups
 * scan an Enumeration of members and throw NoSuchElementException when none matches.
 */
package vue.type;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class 
SelectorEnumeration
{	
	/**
	 * Checked by each method that calls checkInitialization, and it blocks a second initialize.
	 */
	private transient boolean initialized;
    private String label;
	private String name;

    protected
    SelectorEnumeration() {}

    protected
    SelectorEnumeration(String name,
                        String label) {
        this.initialize(name, label);
    }

    public void
	checkInitialization() {
		if(!this.initialized)
			throw new IllegalStateException("Not initialized.");
	}

    public final boolean
    equals(Object obj) {
        checkInitialization();
        // Equality is identity from Object, so two members with the same name and label are still
        // distinct.
        return super.equals(obj);
    }

    public final String
    getLabel() {
        checkInitialization();
        return this.label;
    }

    public final int
    hashCode() {
        checkInitialization();
        return super.hashCode();
    }

    protected final void
    initialize(String name,
               String label) {
        if(initialized)
            throw new IllegalStateException("Already initialized.");
        this.name = name;
        this.label = label;
        this.initialized = true;
    }

    protected static <T extends SelectorEnumeration> T
    selectorFromLabel(Enumeration<T> members,
                      String target)
        throws NoSuchElementException
    {
		while (members.hasMoreElements()) {
			T m = members.nextElement();
            // The label match is exact and case-sensitive, unlike selectorFromString, and the
            // first matching member is returned.
            if (((SelectorEnumeration) m).label.equals(target))
                return m;
        }
		throw new NoSuchElementException("Undefined selector: \"" + target + "\"");
    }

	protected static <T extends SelectorEnumeration> T
	selectorFromString(Enumeration<T> members,
					   String target)
		throws NoSuchElementException
	{
		while (members.hasMoreElements()) {
			T m = members.nextElement();
			// toString returns the name, so this matches names while ignoring case.
			if (m.toString().equalsIgnoreCase(target))
				return m;
		}
		throw new NoSuchElementException("Undefined selector: \"" + target + "\"");
	}

    public final String
    toString() {
        this.checkInitialization();
        return this.name;
    }

	public String getName() {
		return name;
	}


}
