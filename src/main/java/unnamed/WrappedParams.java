/*
 * Pairs a KeyedRandom with wrapped cipher parameters; the random source is created on the first
 * request, so callers always get the same non-null instance.
 */
package unnamed;

public class WrappedParams implements CipherParams {

    private KeyedRandom cipherParams;
    private CipherParams wrapped;

    public KeyedRandom getCipherParams() {
        if (this.cipherParams == null) {
            this.cipherParams = new KeyedRandom();
        }
        return this.cipherParams;
    }

    public CipherParams getWrapped() {
        return this.wrapped;
    }
}
