/*
 * FlaggedRequestBody subtype with no data, always constructed with flag true.
 */
package flipboard.service

class DefaultFlaggedRequestBody() : FlaggedRequestBody(true)
