package app.logging;

/**
 * Logging levels to determine what sort of messages to print.
 */
public enum LogLevel {
    /**
     * No logging whatsoever.
     */
    OFF(0),

    /**
     * Only log fatal errors.
     */
    FATAL(1),

    /**
     * Log fatal errors and nonfatal errors.
     */
    ERROR(2),

    /**
     * Log fatal errors, nonfatal errors, and activity that indicates a problem.
     */
    WARN(3),

    /**
     * Log literally everything.
     */
    DEBUG(4);

    /**
     * Numeric order runs from OFF at 0 to DEBUG at 4, so a higher value means more output.
     */
    int value = 0;

    LogLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
