/*
 * Block cipher contract: init with a flag and parameters, then process and reset.
 */
package unnamed;

public interface BlockCipher
{
    void init(final boolean p0, final CipherParams p1);

    String getName();

    int getBlockSize();

    int process(final byte[] p0, final int p1, final byte[] p2, final int p3);

    void reset();
}
