package unnamed;

public interface LabelSource extends Indexable {
    /**
     * Gives the label for the child at the given index.
     */
    String findChild(int index);
}
