/*
 * Lists the auth flow steps, each with an index from 0 to 3 and a usageName string.
 */
package flipboard.activities

internal enum class AuthStep(val index: Int, val usageName: String) {
    BUTTONS(0, "connect"),
    EMAIL_INPUT(1, "enter_credential"),
    DETAILS_INPUT(2, "create_profile"),
    LOGIN_LINK_CHECK_EMAIL(3, "login_link")
}
