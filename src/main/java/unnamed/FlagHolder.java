/*
 * CipherParams implementation that carries one boolean flag, set by the constructor and read
 * through isEnabled.
 */
package unnamed;

public class FlagHolder implements CipherParams {
     boolean enabled;
    
    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
}
