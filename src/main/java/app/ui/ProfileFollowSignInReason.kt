package app.ui

import java.io.Serializable

/** Why sign-in is asked: to follow the profile titled [profileTitle]. */
data class ProfileFollowSignInReason(val profileTitle: String?) : Serializable
