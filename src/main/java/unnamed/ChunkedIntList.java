/*
 * Stores a growable sequence of ints in fixed-size chunks, so growing allocates new chunks and
 * copies only the chunk table, never the stored values. add grows the table through ensureCapacity
 * before writing. get, set and swap turn an index into a chunk number by division and an offset by
 * remainder, and do not check it against size. clear drops every chunk, so the next add allocates
 * again.
 */
package unnamed;

public final class ChunkedIntList {
    private int[][] chunks;
    private final int chunkSize;
    private int size;

    /**
     * chunkSize must be positive, because every index calculation divides by it.
     */
    public ChunkedIntList(int chunkSize) {
        this.chunkSize = chunkSize;
        this.size = 0;
    }

    public ChunkedIntList() {
        this(100);
    }

    public void add(int value) {
        int index = this.size;
        this.ensureCapacity(index);
        ++this.size;
        this.set(index, value);
    }

    public void set(int index, int value) {
        int chunkIndex = index / this.chunkSize;
        int innerIndex = index % this.chunkSize;
        this.chunks[chunkIndex][innerIndex] = value;
    }

    public int get(int index) {
        int chunkIndex = index / this.chunkSize;
        int innerIndex = index % this.chunkSize;
        return this.chunks[chunkIndex][innerIndex];
    }

    public void swap(int index1, int index2) {
        int inner1 = index1 % this.chunkSize;
        int inner2 = index2 % this.chunkSize;
        int[] chunk1 = this.chunks[index1 / this.chunkSize];
        int[] chunk2 = this.chunks[index2 / this.chunkSize];
        int temp = chunk1[inner1];
        chunk1[inner1] = chunk2[inner2];
        chunk2[inner2] = temp;
    }

    private void ensureCapacity(int index) {
        // Example with chunkSize 100: index 250 needs 1 + 250 / 100 = 3 chunks. Existing chunk
        // arrays are moved into the larger table unchanged, and only the new slots get fresh
        // arrays.
        int requiredChunks = 1 + index / this.chunkSize;
        if(this.chunks == null || this.chunks.length < requiredChunks) {
            int[][] newChunks = new int[requiredChunks][];
            if(this.chunks != null) {
                System.arraycopy(this.chunks, 0, newChunks, 0, this.chunks.length);
            }

            for(int i = this.chunks == null?0:this.chunks.length; i < newChunks.length; ++i) {
                newChunks[i] = new int[this.chunkSize];
            }

            this.chunks = newChunks;
        }

    }

    public int size() {
        return this.size;
    }

    public void clear() {
        this.chunks = (int[][])null;
        this.size = 0;
    }

    public int[] toArray() {
        int[] result = new int[this.size];
        // Example with size 250 and chunkSize 100: chunks 0 and 1 are copied whole, then the
        // remaining 50 values come from chunk 2. A chunk that exists but is only partly used is
        // never read past size.
        int fullChunks = this.size / this.chunkSize;

        for(int i = 0; i < fullChunks; ++i) {
            System.arraycopy(this.chunks[i], 0, result, i * this.chunkSize, this.chunkSize);
        }

        int remaining = this.size % this.chunkSize;
        if(remaining > 0) {
            System.arraycopy(this.chunks[fullChunks], 0, result, fullChunks * this.chunkSize, remaining);
        }

        return result;
    }
}
