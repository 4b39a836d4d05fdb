package unnamed;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Menu entry allowing a numeric value to be entered by the user.
 */
public class IntegerField extends MenuEntry2
{
	/** The TextField on which the user is expected to type. */
	protected TextField input;
	/** The initial value, restored on reset. */
	private final int maxLength;
	/** The entered value. */
	protected int value;
	/** Maximum size for the {@link TextField}. */
	private int constraints;

	/**
	 * Creates a new field whose label is looked up in the string table.
	 *
	 * @param resourceString the string table key of the label.
	 * @param maxLength the initial value.
	 */
	public IntegerField(int resourceString, int maxLength)
	{
		this(StringTable.getString(resourceString), maxLength);
	}

	/**
	 * Creates a new field.
	 *
	 * @param label  the field label.
	 * @param maxLength the initial value.
	 */
	public IntegerField(String label, int maxLength)
	{
		super(label);
		this.maxLength = maxLength;
		value = maxLength;
		this.constraints = 9;
	}

	void onShow()
	{
		// Reads the typed text back into value; empty or unparsable text becomes 0.
		String textstr = input.getString().trim();
		try
		{
			value = textstr.equals("") ? 0 : Integer.parseInt(textstr);
		}
		catch (NumberFormatException nfe)
		{
			value = 0;
		}
	}

	Item createItem()
	{
		// A value of 0 is shown as an empty field, matching how onShow turns empty text into 0.
		input = new TextField(key, value == 0 ? "" : Integer.toString(value), constraints, TextField.NUMERIC);
		return input;
	}

	void onHide()
	{
		// Hiding resets the value to the initial value, so an entry is kept only until the next
		// onHide.
		value = maxLength;
	}

	public int getValue()
	{
		return value;
	}
}
