/*
 * Checked exception whose no-argument form takes its message from string table entry 184.
 */
package unnamed;

public class AppException extends Exception {

    public AppException() {
        this( StringTable.getString( 184 ));
    }

    public AppException( final String reason ) {
        super(reason);
    }

}
