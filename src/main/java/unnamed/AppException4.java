/*
 * Checked exception with an optional message and no state of its own.
 */
package unnamed;

public class AppException4
	extends Exception
{

	public AppException4()
	{
	}

	public AppException4(String s)
	{
		super(s);
	}
}
