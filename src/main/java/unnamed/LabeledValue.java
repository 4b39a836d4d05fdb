/*
 * Immutable pair of a name and an optional value. The int constructor takes its name from
 * StringTable.
 */
package unnamed;

/**
 * Encapsulates a named value (string name + generic value object).
 */
public class LabeledValue {
    private final String name;
    private final Object value;

    public LabeledValue(String name) {
        this(name, null);
    }

    public LabeledValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public LabeledValue(int messageIndex) {
        this(StringTable.getString(messageIndex), null);
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
