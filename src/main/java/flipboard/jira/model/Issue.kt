package flipboard.jira.model

import base.Subscription

/**
 * An issue in a Jira ReST API response.
 *
 * @property fields The data for the issue.
 */
class Issue(val fields: IssueFields) : Subscription()
