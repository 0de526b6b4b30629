package com.apptimize;

/** The states of the dashboard link's socket (SocketConnection). */
enum State {
    CLOSED, PENDING, CONNECTING, OPEN
}
