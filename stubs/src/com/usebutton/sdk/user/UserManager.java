// Stand-in for the Button SDK's user holder (com.usebutton.sdk.user.UserManager): keeps the identifier.
package com.usebutton.sdk.user;

public class UserManager {
    private String identifier;

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
