/*
 * Stateless singleton item whose load reads nothing and whose getSize returns the four-character
 * code 'NULL' packed by PacketRegistry.
 */
package unnamed;

final class NullHandler implements LoadableItem
{
    private static final int nullType;
    public static final NullHandler INSTANCE;

    static
    {
        nullType = PacketRegistry.fourCC('N', 'U', 'L', 'L');
        INSTANCE = new NullHandler();
    }

    public int getSize()
    {
        return NullHandler.nullType;
    }

    public void load(final DataReader dataReader)
    {
    }
}
