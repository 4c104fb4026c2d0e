package flipboard.app

/**
 * The user's US (CCPA) privacy choice, read from the IAB US privacy string that [ConsentManager] keeps.
 */
class UsPrivacyData(val usPrivacyString: String) {
    enum class Entry {
        acceptedAll,
        rejectedAll
    }

    /** The third character of the string says whether the user opted out of the sale of their data. */
    val entry: Entry
        get() = if (usPrivacyString.getOrNull(2) == 'Y') Entry.rejectedAll else Entry.acceptedAll
}
