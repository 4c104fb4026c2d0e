// Stand-in for the Helpshift support SDK's install error (thrown when the SDK can't be installed).
package exceptions;

public class InstallException extends Exception {
    public InstallException(String message) {
        super(message);
    }
}
