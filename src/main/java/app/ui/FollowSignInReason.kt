package app.ui

import java.io.Serializable

/** Why sign-in is asked: to follow the section titled [sectionTitle]. */
data class FollowSignInReason(val sectionTitle: String?) : Serializable
