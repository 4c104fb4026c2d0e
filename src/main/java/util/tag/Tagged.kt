package util.tag

/**
 * Marker interface that adds no members beyond AdImpressionTarget.
 */
interface Tagged : AdImpressionTarget
