package experiments

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Features that are switched on remotely; each is off until the remote config turns it on.
 */
object Features {

    /** Whether users may be offered the prompt to opt in to the NGL layout. */
    @JvmStatic
    fun isOptInAllowed(): Boolean = FirebaseRemoteConfig.getInstance().getString("ngl_opt_in_allowed") == "true"
}
