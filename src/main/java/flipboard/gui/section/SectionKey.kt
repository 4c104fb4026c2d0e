/*
 * Pairs a section ID with a timestamp and holds no other logic.
 */
package flipboard.gui.section

class SectionKey (val sectionId: String, val timestamp: Long) {

}
