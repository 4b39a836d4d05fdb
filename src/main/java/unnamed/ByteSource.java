/*
 * Hands out bytes one at a time from a buffer and cycles back to its start. The buffer is either
 * given directly or built from a seed string followed by whichever of four platform properties are
 * defined.
 */
package unnamed;

public class ByteSource
{
    private byte[]      data;
    private int         pos;

    public ByteSource(byte[] prng)
    {
        this.data = prng;
        this.pos  = 0;
    }

    public ByteSource(String seed)
    {
        String[]        iProps  =
        {
            "microedition.platform",
            "microedition.encoding",
            "microedition.configuration",
            "microedition.profiles",
        };

        StringBuffer    sb  = new StringBuffer(seed);

        for (int i = 0; i < iProps.length; i++)
        {
            String  ip  =
                System.getProperty(iProps[i]);

            if (ip != null)
            {
                sb.append(ip);
            }
        }

        this.data = sb.toString().getBytes();
        this.pos  = 0;
    }

    public byte nextByte()
    {
        // Wraps to index 0 once past the end; an empty buffer still throws
        // ArrayIndexOutOfBoundsException.
        pos = (pos >= data.length) ? 0 : pos;
        return data[pos++];
    }
}
