/*
 * Search list loading row with no data, tagged with type code 6.
 */
package app.search

class LoadingItem : SearchListItem(6)
