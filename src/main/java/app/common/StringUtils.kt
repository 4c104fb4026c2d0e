package app.common

import java.util.Locale

/** String formatting with the user's locale. */
object StringUtils {

    @JvmStatic
    fun format(format: String, vararg args: Any?): String = when (format) {
        // FlipLog's exception forms: "%-E" the throwable's stack trace, "%-e" its one-line description.
        "%-E" -> (args[0] as Throwable).stackTraceToString()
        "%-e" -> args[0].toString()
        // A message with no arguments is printed as it is: ids like "topic%2Ftech" are no format.
        else -> if (args.isEmpty()) format else String.format(Locale.getDefault(), format, *args)
    }

    /** Fills the template's placeholder (a %s) with [value]. */
    @JvmStatic
    fun formatTemplate(template: String, value: Any?): String = format(template, value)

    /** Fills a format's name placeholder (a %s) with [name]. */
    @JvmStatic
    fun formatWithName(format: String, name: String?): String = format(format, name)
}
