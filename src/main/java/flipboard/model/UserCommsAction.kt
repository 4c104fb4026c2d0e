/*
 * Pairs an action type with an optional value; URL and SEQUENCE need a value, while CUSTOM is
 * valid with or without one.
 */
package flipboard.model

data class UserCommsAction(val type: UserCommsActionType, val value: String?) {
    fun isValid(): Boolean {
        if ((type == UserCommsActionType.URL && value != null)
            || (type == UserCommsActionType.SEQUENCE && value != null)
            || type == UserCommsActionType.CUSTOM
               )
            return true
        else
            return false
    }
}
