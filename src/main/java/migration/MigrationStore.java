/*
 * Stores profile records by user id with their migration state; completion is recorded through
 * markCompleted.
 */
package migration;

import java.util.List;

import profiles.ProfileRecord;

public interface MigrationStore {

    ProfileRecord findProfile(String uid);

    void saveProfiles(List<ProfileRecord> profiles);

    boolean setState(String uid, MigrationState state);

    void markCompleted(String uid);

}
