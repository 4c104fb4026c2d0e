package flipboard.activities

/** The names of a section's layout densities, as the section menu shows them. */
object SettingsDensityActivity {
    /** [density] as the menu shows it ([short]: the form beside the "Layout density" label); none set is the default. */
    @JvmStatic
    fun getDensityName(density: String?, short: Boolean): String = density?.takeIf { it.isNotBlank() } ?: "default"
}
