/*
 * An empty class whose instances carry no state; the forwarder's package-level constructor takes
 * one.
 */
package com.apptimize;

class AccessTag {
    AccessTag() {
    }
}
