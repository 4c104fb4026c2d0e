// Stand-in for the Helpshift support SDK's user record: the ids and e-mail the support server knows the user by.
package users;

public class UserData {
    private final String userId;
    private final String deviceId;
    private final String email;

    public UserData(String userId, String deviceId, String email) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getEmail() {
        return email;
    }
}
