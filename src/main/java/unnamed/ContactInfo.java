/*
 * Asks the user for a name, email and phone number in one form and returns them as a keys row and
 * a values row.
 */
package unnamed;

public abstract class ContactInfo
{
    public static String[][] getContactFields()
    {
        final TextInputItem lastNameItem = new TextInputItem(3, "", 150);
        final TextInputItem emailItem = new TextInputItem(2, "", 150, 1);
        final TextInputItem phoneItem = new TextInputItem(4, "", 150, 3);
        final LabelItem labelItem = new LabelItem(1);
        // A show() result of -1 ends the dialog without data, so callers must handle a null
        // return.
        if (new ItemForm(677, new MenuEntry2[]{lastNameItem, emailItem, phoneItem, labelItem}).show() == -1)
        {
            return (String[][])null;
        }
        final String lastName = lastNameItem.getText();
        final String email = emailItem.getText();
        final String phone = phoneItem.getText();
        final String[] keys = {"lastName", "email", "phoneNumber"};
        final String[] values = {lastName, email, phone};
        return new String[][]{keys, values};
    }
}
