/*
 * Declares an empty marker interface; it has no members to implement.
 */
package app.feed.holders

interface ItemMarker
