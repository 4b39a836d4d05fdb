/*
 * Pairs an integer code with an argument array. The array is stored as given.
 */
package unnamed;

final class IndexedArgs {

    public final Object args[];
    public final int code;

    public IndexedArgs(int code, Object args[]) {
        this.args = args;
        this.code = code;
    }
}
