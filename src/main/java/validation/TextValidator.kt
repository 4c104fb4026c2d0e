package validation

import edittext.EditTextListener

/**
 * Judges the text of an edit field (override validate); [errorMessage] is what the field shows
 * when the text is refused.
 */
abstract class TextValidator(var errorMessage: String) : EditTextListener
