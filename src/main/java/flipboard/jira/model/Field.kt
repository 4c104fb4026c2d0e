package flipboard.jira.model

import base.Subscription

/**
 * A field type in a Jira ReST API response that only returns the key identifying the field.
 *
 * @property id The key identifying the field.
 */
class Field(val id: String) : Subscription()
