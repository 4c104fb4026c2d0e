/*
 * Model holding only the key from a Jira issue response.
 */
package flipboard.jira.model

import base.Subscription

class IssueResponse(val key: String) : Subscription()
