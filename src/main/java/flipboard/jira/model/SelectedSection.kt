/*
 * Gson model bundling a section's table-of-contents data (JSON key "toc_data"), metadata, optional
 * sidebar groups and feed items.
 */
package flipboard.jira.model

import base.Subscription
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.service.Section
import com.google.gson.annotations.SerializedName

data class SelectedSection(
    @field:SerializedName("toc_data") val tocSection: TocSection,
    val meta: Section.Meta,
    val sidebar: List<SidebarGroup>?,
    val items: List<FeedItem>,
) : Subscription()
