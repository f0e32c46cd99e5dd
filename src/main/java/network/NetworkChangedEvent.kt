/*
 * Event payload: whether on Wi-Fi and whether any network exists.
 */
package network

data class NetworkChangedEvent(val isWifi: Boolean, val hasNet: Boolean)
