/*
 * Abstract base holding a type, a label and a table of named attributes, with read-only accessors
 * and value equality over all three.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class Attributed implements StreamReader
{
	String type = "";
	String label = "";
	Hashtable attributes = new Hashtable();

	public String getLabel()
	{
		return label;
	}

	public String getType()
	{
		return type;
	}

	public int getAttributeCount()
	{
		return attributes.size();
	}

	public Enumeration getAttributeNames()
	{
		return attributes.keys();
	}

	public Object getAttribute(String name)
	{
		return attributes.get(name);
	}

	/**
	 * Equality ignores the concrete subclass: any two Attributed objects with equal type, label
	 * and attribute maps match.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Attributed))
			return false;
		Attributed other=(Attributed)obj;
		return type.equals(other.type) && 
			   label.equals(other.label) && 
			   FormatUtil.mapsEqual(other.attributes, attributes);
	}

}
