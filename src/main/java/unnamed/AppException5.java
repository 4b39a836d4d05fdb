package unnamed;

/**
 * Unchecked exception with an optional message; an interrupted wait ends in it.
 */
public class AppException5 extends RuntimeException {

    public AppException5() {
        super();
    }

    public AppException5(String message) {
        super(message);
    }
    
}
