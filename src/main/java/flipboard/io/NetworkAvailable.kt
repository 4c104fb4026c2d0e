/*
 * Reports that a network is available and whether it is Wi-Fi.
 */
package flipboard.io

data class NetworkAvailable(val isWifi: Boolean) : SealedBase()
