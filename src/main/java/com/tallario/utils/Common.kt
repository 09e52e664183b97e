/*
 * Adds a debounced click listener to any View, sharing the last clicked view's hash code and click
 * time through the ViewClickDelay object.
 */
package com.tallario.utils

import android.view.View

// Ignores repeated clicks on the same view that come within ViewClickDelay.SPACE_TIME ms
fun View.delayClick(clickAction: () -> Unit) {
    this.setOnClickListener {
        // A click on a different view always runs at once and takes over the stored hash, so only
        // back-to-back clicks on one view are throttled.
        if (hashCode() != ViewClickDelay.hash) {
            ViewClickDelay.hash = hashCode()
            ViewClickDelay.lastClickTime = System.currentTimeMillis()
            clickAction()
        } else {
            if (System.currentTimeMillis() - ViewClickDelay.lastClickTime > ViewClickDelay.SPACE_TIME) {
                ViewClickDelay.lastClickTime = System.currentTimeMillis()
                clickAction()
            }
        }
    }
}
