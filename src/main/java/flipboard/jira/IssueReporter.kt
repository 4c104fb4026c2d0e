package flipboard.jira

import flipboard.json.JsonUtils
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Files issue reports to the issue tracker, at the address kept in the global preferences (the
 * default one unless set).
 */
class IssueReporter {
    val client: JiraApi by lazy {
        val baseUrl = GlobalPrefs.getGlobalSharedPrefs().getString("pref_key_issue_tracker_base_url", null) ?: "https://issues.example/"
        Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(FlipboardManager.instance.networkMonitor.httpClient)
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(JsonUtils.mapper))
            .build()
            .create(JiraApi::class.java)
    }
}
