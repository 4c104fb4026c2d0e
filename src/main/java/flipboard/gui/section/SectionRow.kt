/*
 * Sealed base for section rows; type 0 marks actions, type 1 marks items.
 */
package flipboard.gui.section

sealed class SectionRow(val type: Int)
