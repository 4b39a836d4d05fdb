/*
 * A GPS coordinate extended with descriptive texts, a number and code, and three integers.
 * clearName resets the strings to empty and the integers to -1. Both stream pairs,
 * writeTo/readFrom and writeSimple/readName, append the same eight values after the parent's data,
 * and number travels as an int rather than text. Every setter notifies the listener, and equals
 * and hashCode cover these fields on top of the parent's.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RouteEntry extends GpsCoordinate
{
    private String              title;
    private int                 sequence;
    private String              subtitle;
    private int                 weight;
    private String              description;
    private int                 rating;
    private String              number;
    private String              code;

    public RouteEntry()
    {
        clearName();
    }

    public RouteEntry(String line)
    {
        super(line);
        // Resets the extra fields after the parent has parsed line.
        clearName();
    }

    public RouteEntry(GpsCoordinate route)
    {
        this();
        copyFrom(route);
    }

    public RouteEntry(GeoCoordinate gc)
    {
        this();
        setFromCoordinate(gc);
    }

    public void clearName()
    {
        super.clearName();
        this.title        = "";
        this.sequence     = -1;
        this.subtitle     = "";
        this.weight       = -1;
        this.description  = "";
        this.rating       = -1;
        this.number       = "";
        this.code         = "";
    }

    /**
     * Reads an optional leading minus and then the leading digits; any failure yields 0. Examples:
     * "-12ab" gives -12 and "12" gives 12. "abc", "", "+5", null and a digit run too large for int
     * all give 0.
     */
    private static int parseSignedInt(String s)
    {
        int neg = 1;
        int val = 0;
        
        try
        {
            if (s.startsWith("-"))
            {
                neg = -1;
                s   = s.substring(1);
            }

            int i;
            
            for (i = 0; i < s.length(); i++)
            {
                if (!Character.isDigit(s.charAt(i)))
                {
                    break;
                }
            }
            
            s = s.substring(0,i);
            val = Integer.parseInt(s);
        }
        catch (Exception e)
        {
        }
        
        return neg * val;
    }

    public DataOutputStream writeTo(DataOutputStream out, short version)
    throws IOException
    {
        super.writeTo(out, version);

        // Field order here must match readFrom: title, subtitle, description, number, code,
        // sequence, weight, rating.
        out.writeUTF(Record.orEmpty(getTitle()));
        out.writeUTF(Record.orEmpty(getSubtitle()));
        out.writeUTF(Record.orEmpty(getDescription()));
        // number is stored as its parsed value: "007" is written as 7 and reads back as "7", while
        // "0" or non-numeric text reads back as empty.
        out.writeInt(parseSignedInt(getNumber()));
        out.writeUTF(Record.orEmpty(getCode()));
        out.writeInt(getSequence());
        out.writeInt(getWeight());
        out.writeInt(getRating());
        
        return out;
    }

    protected void readFrom(DataInputStream in, short version)
    throws IOException
    {
        super.readFrom(in, version);

        this.title        = in.readUTF();
        this.subtitle     = in.readUTF();
        this.description  = in.readUTF();

        int iNum = in.readInt();
        // 0 becomes an empty number, the same value clearName sets.
        this.number = (iNum == 0) ? "" : Integer.toString(iNum);
        this.code   = in.readUTF();
        
        this.sequence     = in.readInt();
        this.weight       = in.readInt();
        this.rating       = in.readInt();
    }

    public String toString()
    {
        return super.toString();
    }

    public byte getType()
    {
        return typeCode();
    }

    public static byte typeCode()
    {
        // Type code 2 is what getType reports for this record kind.
        return 2;
    }

    public int hashCode()
    {
        // Each field is folded in with multiplier 37. number uses its parsed value, so "7" and
        // "007" hash alike, which stays consistent with equals.
        int hashv = super.hashCode();

        hashv = (hashv * 37) + Record.orEmpty(getSubtitle()).hashCode();
        hashv = (hashv * 37) + getWeight();
        hashv = (hashv * 37) + Record.orEmpty(getTitle()).hashCode();
        hashv = (hashv * 37) + getSequence();
        hashv = (hashv * 37) + Record.orEmpty(getDescription()).hashCode();
        hashv = (hashv * 37) + Record.orEmpty(getCode()).hashCode();
        hashv = (hashv * 37) + getRating();
        hashv = (hashv * 37) + parseSignedInt(getNumber());
        
        return hashv;
    }

    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        
        // Parent fields are compared first; the string fields below are compared null-safely.
        if (!super.equals(obj))
        {
            return false;
        }
        
        if (!(obj instanceof RouteEntry))
        {
            return false;
        }

        RouteEntry  pip = (RouteEntry) obj;

        return ((getTitle() == null) ? pip.getTitle() == null :
                getTitle().equals(pip.getTitle())) &&
               (getSequence() == pip.getSequence()) &&
               ((getSubtitle() == null) ? pip.getSubtitle() == null :
                getSubtitle().equals(pip.getSubtitle())) &&
               (getWeight() == pip.getWeight()) &&
               ((getDescription() == null) ? pip.getDescription() == null :
                getDescription().equals(pip.getDescription())) &&
               (getRating() == pip.getRating()) &&
               ((getNumber() == null) ? pip.getNumber() == null :
                getNumber().equals(pip.getNumber())) &&
               ((getCode()) == null ? pip.getCode() == null :
                (getCode()).equals(pip.getCode()));
    }

    public void setTitle(String title)
    {
        // Here and in every setter below, the listener is notified before the assignment, so
        // reading the entry at that point still gives the old value.
        this.notifyListener();
        this.title = title;
    }

    public String getTitle()
    {
        return this.title;
    }

    public void setSequence(int sequence)
    {
        this.notifyListener();
        this.sequence = sequence;
    }

    public int getSequence()
    {
        return this.sequence;
    }

    public void setSubtitle(String subtitle)
    {
        this.notifyListener();
        this.subtitle = subtitle;
    }

    public String getSubtitle()
    {
        return this.subtitle;
    }

    public void setWeight(int weight)
    {
        this.notifyListener();
        this.weight = weight;
    }

    public int getWeight()
    {
        return this.weight;
    }

    public void setDescription(String description)
    {
        this.notifyListener();
        this.description = description;
    }

    public String getDescription()
    {
        return this.description;
    }

    public void setRating(int rating)
    {
        this.notifyListener();
        this.rating = rating;
    }

    public int getRating()
    {
        return this.rating;
    }

    public void setNumber(String number)
    {
        this.notifyListener();
        this.number = number;
    }

    public String getNumber()
    {
        return this.number;
    }

    public void setCode(String code)
    {
        this.notifyListener();
        this.code = code;
    }

    public String getCode()
    {
        return this.code;
    }
    
    protected String getDefaultName()
    {
        // Starts with subtitle and adds ", description", then " / code" or, when code is empty, "
        // number"; without a description only the subtitle remains. Example: "Main St",
        // "Springfield", number "12" and empty code give "Main St, Springfield 12".
        StringBuffer b = new StringBuffer(this.subtitle);

        if ((this.description != null) && (this.description.length() != 0))
        {
            b.append(", ").append(this.description);

            if ((this.code == null) || this.code.equals(""))
            {
                if (this.number.length() > 0)
                {
                    b.append(' ').append(this.number);
                }
            }
            else
            {
                b.append(" / ").append(this.code);
            }
        }

        return b.toString();
    }

    public DataOutputStream writeSimple(DataOutputStream out)
    throws IOException
    {
        // Appends the same eight values in the same order as writeTo, and readName mirrors it.
        super.writeSimple(out);

        out.writeUTF(Record.orEmpty(getTitle()));
        out.writeUTF(Record.orEmpty(getSubtitle()));
        out.writeUTF(Record.orEmpty(getDescription()));
        out.writeInt(parseSignedInt(getNumber()));
        out.writeUTF(Record.orEmpty(getCode()));
        out.writeInt(getSequence());
        out.writeInt(getWeight());
        out.writeInt(getRating());
        
        return out;
    }

    public void readName(DataInputStream in)
    throws IOException
    {
        // Reads in writeSimple's order; the number rule matches readFrom.
        super.readName(in);

        this.title        = in.readUTF();
        this.subtitle     = in.readUTF();
        this.description  = in.readUTF();

        int iNum = in.readInt();
        this.number = (iNum == 0) ? "" : Integer.toString(iNum);
        this.code   = in.readUTF();
        
        this.sequence     = in.readInt();
        this.weight       = in.readInt();
        this.rating       = in.readInt();
    }    
}
