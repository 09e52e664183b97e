/*
 * Holds the shared state that delayClick uses to throttle repeated clicks.
 */
package com.tallario.utils

object ViewClickDelay {
    var hash = 0
    var lastClickTime: Long = 0
    var SPACE_TIME: Long = 1000
}
