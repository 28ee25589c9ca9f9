/*
 * Connection states: only CONNECTED allows sending, and CONNECTING holds off new connection
 * attempts.
 */
package com.zaldania.matatu;

public enum NetworkState {
    CONNECTED,
    CONNECTING,
    CLOSING,
    CLOSED
}
