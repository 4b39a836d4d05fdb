package unnamed;

/**
 * Marker for everything handed to a cipher's init: keys, IVs, public keys and random sources.
 */
public interface CipherParams {
}
