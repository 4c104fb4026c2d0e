package flipboard.model

/**
 * One accepted PIN in the config's "pins" list, kept as the SHA-1 hex of the PIN.
 */
class ConfigPin {
    var pin: String? = null
}
