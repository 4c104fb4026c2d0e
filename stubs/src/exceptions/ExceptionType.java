// Stand-in for the Helpshift support SDK's kind of a failed request.
package exceptions;

public interface ExceptionType {
}
