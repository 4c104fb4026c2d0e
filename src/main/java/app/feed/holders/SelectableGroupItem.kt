/*
 * Marks selectable items that can sit in a group; it adds no members.
 */
package app.feed.holders

interface SelectableGroupItem : Selectable
