/*
 * Search list footer row with no data, tagged with type code 8.
 */
package app.search

class FooterItem : SearchListItem(8)
