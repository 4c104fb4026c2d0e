package app.push

import android.content.Context

/**
 * App received a data push message from FCM.
 */
class DataMessage(
    context: Context,
    private val data: Map<String, String>
) : PushMessage()
