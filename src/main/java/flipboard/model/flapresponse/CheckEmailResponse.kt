/*
 * Email check result: valid defaults to false, and errorcode can be compared with the two known
 * codes below.
 */
package flipboard.model.flapresponse

import base.Subscription

class CheckEmailResponse internal constructor(val valid: Boolean = false, val errorcode: Int) : Subscription() {

    companion object {
        const val ERRORCODE_INVALID_EMAIL_ADDRESS = 3108
        const val ERRORCODE_ACCOUNT_ALREADY_EXISTS = 3109
    }
}
