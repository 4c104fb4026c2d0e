/*
 * Marker interface adding no members to AdImpressionTarget.
 */
package util.tag

import ads.AdImpressionTarget

interface Tagged : AdImpressionTarget
