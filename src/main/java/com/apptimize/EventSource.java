/*
 * Declares one method that sets the MessageHandler for this source.
 */
package com.apptimize;

/** Another source of dashboard messages that a SyncController can be attached to. */
interface EventSource {
    void setHandler(MessageHandler handler);
}
