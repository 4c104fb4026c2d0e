package flipboard.model;

import java.util.List;
import java.util.Map;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The signed-in user as sign-in and user-info answers describe them; some answers wrap it in
 * userInfo, which get() unwraps.
 */
public class UserInfo extends FlipboardBaseResponse {
    /** Why a sign-in failed, when it did. */
    public static class LoginDetails {
        public int error;
    }

    public UserInfo userInfo;
    public String userid;
    public boolean hasToc;
    public boolean privateProfile;
    public List<UserService> myServices;
    public List<Magazine> magazines;
    public UserStatistics userState;
    public UserState.State state;
    public Map<String, Object> experiments;
    public LoginDetails loginDetails;

    public UserInfo get() {
        return userInfo != null ? userInfo : this;
    }

    /** No user in it: neither accounts nor state. */
    public boolean empty() {
        return (myServices == null || myServices.isEmpty()) && state == null;
    }
}
