package app.common

import java.util.Locale

/** String formatting with the user's locale. */
object StringUtils {

    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.getDefault(), format, *args)

    /** Fills the template's placeholder (a %s) with [value]. */
    @JvmStatic
    fun formatTemplate(template: String, value: Any?): String = format(template, value)

    /** Fills a format's name placeholder (a %s) with [name]. */
    @JvmStatic
    fun formatWithName(format: String, name: String?): String = format(format, name)
}
