/*
 * A selection listener that also has a settable, readable title.
 */
package unnamed;

public interface Titled extends SelectionListener {
    void setTitle(String title);
    String getTitle();
}
