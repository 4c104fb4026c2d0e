/*
 * States of a profile migration, as stored and reported by MigrationManager.
 */
package migration;

public enum MigrationState {
    NOT_STARTED,
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
