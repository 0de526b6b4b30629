/*
 * Names the event database a store keeps; PRIMARY is the only value.
 */
package com.apptimize;

/**
 * Which event database a store is.
 */
enum StoreType {
    PRIMARY
}
