// Stand-in for the Helpshift support SDK's logger.
package logging;

public class Logger {
}
