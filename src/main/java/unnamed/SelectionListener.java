/*
 * Callback pair reporting that the item at an index was selected or deselected.
 */
package unnamed;

public interface SelectionListener {
    void onItemSelected(int index);

    void onItemDeselected(int index);
}
