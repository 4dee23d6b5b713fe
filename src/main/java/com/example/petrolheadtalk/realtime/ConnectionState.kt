/*
 * Closed set of connection states; only Error carries data, a message string.
 */
package com.example.petrolheadtalk.realtime

sealed class ConnectionState {
    object Disconnected : ConnectionState()
    object Connecting   : ConnectionState()
    object Connected    : ConnectionState()
    data class Error(val message: String) : ConnectionState()
}
