package unnamed;

/**
 * Integer field that rejects values above a maximum and falls back to the
 * last accepted value.
 */
public class IntegerField2 extends IntegerField {

	private int fallbackValue;

	private final int maxValue;

	/**
	 * @param initialValue the first value passed to the base field
	 * @param minValue the second value passed to the base field, also the
	 *            initial fallback value
	 * @param maxValue the largest accepted value
	 */
	public IntegerField2(int initialValue, int minValue, int maxValue) {
		super(initialValue, minValue);
		// Until valid text has been parsed, rejected input falls back to minValue.
		fallbackValue = minValue;
		this.maxValue = maxValue;
	}

	/**
	 * Parses the text; an empty text gives 0.
	 */
	void onShow() {
		final String string = input.getString().trim();
		if (string.length() == 0) {
			// Empty text sets both the value and the fallback to 0, even if 0 is below the
			// minimum.
			value = 0;
			fallbackValue = 0;
			return;
		}
		try {
			value = Integer.parseInt(string);
			// Only the maximum is checked here; a value below the minimum is accepted and becomes
			// the fallback.
			if (value > maxValue) {
				resetToFallback();
			} else {
				fallbackValue = value;
			}
		} catch (NumberFormatException e) {
			resetToFallback();
		}
	}

	private void resetToFallback() {
		value = fallbackValue;
		// The field's text is rewritten so what the user sees matches the value.
		input.setString(Integer.toString(value));
	}
}
