/*
 * Carries an InterruptedException through code that only allows unchecked exceptions. rethrowCause
 * throws it again without a throws clause.
 */
package unnamed;

final class InterruptedWrapper extends RuntimeException {

    private final InterruptedException cause;

    public InterruptedWrapper(InterruptedException cause) {
        this.cause = cause;
    }

    public void rethrowCause() {
        try {
            throw cause;
        } catch(Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * The unchecked cast to T lets a checked exception be thrown from a method that declares none.
     */
    @SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
