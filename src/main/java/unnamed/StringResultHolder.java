/*
 * findChild gets the item through the inherited put into a one-slot buffer shared by all calls.
 */
package unnamed;

class StringResultHolder extends CompositeSequence implements LabelSource {
    private final String[] buffer = new String[1];

    StringResultHolder() {
    }

    public String findChild(final int sel) {
        put(sel, buffer);
        return buffer[0];
    }

}
