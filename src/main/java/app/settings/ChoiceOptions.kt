/*
 * Holds the three fixed labels that the test dialogs use as choice items.
 */
package app.settings

internal object ChoiceOptions {
    private val OPTIONS = arrayOf("one", "two", "three")

    val options: Array<String>
        get() = OPTIONS
}
