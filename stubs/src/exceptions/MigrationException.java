// Stand-in for the Helpshift support SDK's failed request error.
package exceptions;

public class MigrationException extends RuntimeException {
    public final ExceptionType exceptionType;

    public MigrationException(ExceptionType exceptionType, String reason) {
        super(reason);
        this.exceptionType = exceptionType;
    }

    public String getReason() {
        return getMessage();
    }
}
