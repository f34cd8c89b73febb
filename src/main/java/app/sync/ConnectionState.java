/*
 * The three states of a connection: connected, closed, or failed with an error.
 */
package app.sync;

public enum ConnectionState {
    CONNECTED,
    CLOSED,
    ERROR
}
