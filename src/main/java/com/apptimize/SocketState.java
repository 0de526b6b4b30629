/*
 * A plain enum with no fields; SocketConnection moves through it in declared order.
 */
package com.apptimize;

/** The states of the dashboard link's socket (SocketConnection). */
enum SocketState {
    CLOSED, PENDING, CONNECTING, OPEN
}
