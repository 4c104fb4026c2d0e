package app.ui;

import android.app.Activity;

/** How a visit to the sign-in screen ended: the activity result code it gave. */
public class LoginResult {
    private final int resultCode;

    public LoginResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    /** The user is signed in at the end. */
    public boolean isSuccessful() {
        return resultCode == Activity.RESULT_OK;
    }

    public boolean isSuccess() {
        return isSuccessful();
    }

    public boolean isLoggedIn() {
        return isSuccessful();
    }

    public boolean ok() {
        return isSuccessful();
    }
}
