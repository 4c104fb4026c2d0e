// Stand-in for the Helpshift support SDK's stored profile of a user waiting for migration.
package profiles;

import migration.MigrationState;

public class ProfileRecord {
    public final String uid;
    public final String profileId;
    public MigrationState migrationState;

    public ProfileRecord(String uid, String profileId, MigrationState migrationState) {
        this.uid = uid;
        this.profileId = profileId;
        this.migrationState = migrationState;
    }
}
