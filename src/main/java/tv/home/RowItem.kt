/*
 * Base for row models, carrying the row type each row renders as.
 */
package tv.home

import flipboard.tv.ContentAdapter

internal abstract class RowItem(val viewType:ContentAdapter.Companion.RowType)
