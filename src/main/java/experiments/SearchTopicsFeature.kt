package experiments

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/** Whether home offers the hint to search for more topics; off until the remote config turns it on. */
object SearchTopicsFeature {
    val isEnabled: Boolean
        get() = FirebaseRemoteConfig.getInstance().getString("search_topics_enabled") == "true"
}
