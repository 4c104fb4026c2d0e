/*
 * Loads profile data and resolves a user id to a profile id.
 */
package migration;

import java.util.List;

import data.ProfileData;

public interface ProfileLookup {

    void loadProfiles(List<ProfileData> profiles);

    String resolveProfileId(String uid);

}
