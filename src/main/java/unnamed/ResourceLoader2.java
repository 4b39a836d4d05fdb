/*
 * Caches resource blocks by index, as laid out by a RawSource. loadAll fills the blocks that are
 * not deferred, and openStream chains listed blocks into a ChainedStream. Subclasses supply how
 * names and blocks are read. The static helpers let other classes in the package read the cache
 * and release blocks.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;

public abstract class ResourceLoader2 {
    private final byte[][] cache;
    protected final RawSource layout;




    protected ResourceLoader2(RawSource layout) {
        this.layout = layout;
        // One slot per block in the layout. A slot stays null until a block is stored.
        cache = new byte[layout.getBlockCount()][];
    }

    /**
     * Despite its name, this only stores null for a block the layout marks as releasable, dropping
     * it from the cache.
     */
    private void loadBlock(byte index) {
       if(layout.isReleasable(index))
           storeBlock(index, null);
    }

    protected abstract byte[] readResource(String s);

    public abstract String[] getProtocols();

    public boolean supportsSeeking() {
        return false;
    }

    protected final void storeBlock(int index, byte data[]) {
        this.cache[index] = data;
    }

    /**
     * Deferred blocks are skipped and keep their current slot.
     */
    public void loadAll() throws IOException {
        int count = cache.length;
        for(int i = 0; i < count; i++)
            if(!layout.isDeferred(i))
                storeBlock(i, readResource(layout.getResourceName(i)));
    }

    /**
     * Returns the first protocol the media Manager supports. A host that reports none gets MP3,
     * the format the clips are stored in.
     */
    public String findSupportedProtocol() {
        String protocols[] = getProtocols();
        int count = protocols.length;
        for(int i = 0; i < count; i++)
            if(Manager.getSupportedProtocols(protocols[i]).length != 0)
                return protocols[i];

        return "audio/mpeg";
    }

    protected abstract byte[] readBlock(int i);


    /**
     * Blocks not in the cache (deferred or released) count as empty, as ChainedStream skips them.
     */
    private int totalLength(byte data[]) {
        // Each byte in data is used as a cache index, so only indices from 0 to 127 can be listed.
        int count = 0;
        int n = data.length;
        for(int i = 0; i < n; i++)
            if(cache[data[i]] != null)
                count += cache[data[i]].length;
        return count;
    }

    /**
     * The total cached length of the listed blocks is passed to readBlock. Its result goes to the
     * stream with the same index list.
     */
    public final InputStream openStream(byte data[]) {
        return new ChainedStream(this, readBlock(totalLength(data)), data);
    }

    static byte[][] getCache(ResourceLoader2 loader) {
        return loader.cache;
    }

    static void loadBlockFor(ResourceLoader2 loader, byte index) {
        loader.loadBlock(index);
    }
}
