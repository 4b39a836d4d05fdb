/*
 * Contract for objects that hand out a MenuEntry snapshot and accept an integer level.
 */
package unnamed;

public interface Callback {
    MenuEntry getSnapshot();

    void setLevel(int level);
}
