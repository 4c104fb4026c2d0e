// Stand-in for the Helpshift support SDK's profile id of a user id, as a profile list holds it.
package data;

public class ProfileData {
    public final String uid;
    public final String profileId;

    public ProfileData(String uid, String profileId) {
        this.uid = uid;
        this.profileId = profileId;
    }
}
