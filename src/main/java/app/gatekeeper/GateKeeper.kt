/*
 * Value type whose equality and hash both use name and value, so equal pairs match in sets and as
 * map keys.
 */
package app.gatekeeper

/**
 * A Gatekeeper is simple key-value pair.
 */
internal class GateKeeper(val name: String, val value: Boolean) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GateKeeper) return false
        if (name != other.name) return false
        return value == other.value
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        // Folds the flag in as 1 or 0; for a name hash h, true gives 31*h + 1.
        result = 31 * result + if (value) 1 else 0
        return result
    }

    override fun toString(): String {
        return "GateKeeper(name=$name, value=$value)"
    }
}
