/*
 * Search list row with no data, tagged with type code 10.
 */
package app.search

class EmptyItem : SearchListItem(10)
