package unnamed;

/**
 * Checked exception with an optional message.
 */
public class AppException5 extends Exception {

    public AppException5() {
        super();
    }

    public AppException5(String message) {
        super(message);
    }
    
}
