package errors;

/**
 * The account bootstrap's failure as reported to the crash service, with the bootstrap's state in
 * its message.
 */
public final class AccountBootstrapException extends Exception {
    public AccountBootstrapException(String message, Throwable cause) {
        super(message, cause);
    }
}
