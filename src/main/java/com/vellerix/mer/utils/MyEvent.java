/*
 * Holds short string keys naming print and team events.
 */
package com.vellerix.mer.utils;

public interface MyEvent {
    String EVENT_PRINT = "EP";

    String EVENT_TEAM = "J";
}
