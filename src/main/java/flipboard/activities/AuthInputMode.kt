/*
 * Each constant bundles the string resources for one auth input screen's header, subheader and
 * button text, plus a flag that says whether the password character limit applies.
 */
package flipboard.activities

import resources.R

internal enum class AuthInputMode(
        val headerTextResId: Int,
        val subheaderTextResId: Int,
        val buttonTextResId: Int,
        val enforcePasswordCharacterLimit: Boolean) {

    INPUT_EMAIL(R.string.auth_connect_to_flipboard,
            R.string.auth_connect_to_existing_account,
            R.string.auth_continue,
            false),
    INPUT_EMAIL_LOGIN_ONLY(R.string.login_header,
            R.string.login_subheader,
            R.string.auth_continue,
            false),
    INPUT_PASSWORD_LOGIN(R.string.login_header,
            R.string.login_subheader,
            R.string.login_header,
            false),
    INPUT_PASSWORD_SIGNUP(R.string.create_password,
            R.string.password_strength,
            R.string.create_password,
    true)
}
