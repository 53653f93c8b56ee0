/*
 * Package-private list of reasons a spot check can be aborted.
 */
package com.fentaza.ember.hdk.message;

enum ResponseSpotCheckAbortType {
    TIMEOUT,
    SENSOR_DISCONNECTED
}
