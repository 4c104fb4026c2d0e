/*
 * Plain holder pairing an option id and label resource with its action.
 */
package flipboard.gui

internal class MenuOption(val optionId: Int, val labelResId: Int, val optionAction: () -> Unit) {
}
