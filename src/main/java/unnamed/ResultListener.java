package unnamed;

/**
 * Listener that receives an indexed record result.
 */
public interface ResultListener extends Listener2, Indexable {

    void onResult(int i, BoolRecord boolRecord);
}
