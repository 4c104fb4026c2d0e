// Stand-in for the Helpshift support SDK's error codes of a failed request.
package exceptions;

public enum ErrorCode implements ExceptionType {
    USER_PRE_CONDITION_FAILED, USER_NOT_FOUND, NON_RETRIABLE, NO_CONNECTION
}
