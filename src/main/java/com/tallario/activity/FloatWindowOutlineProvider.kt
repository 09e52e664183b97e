/*
 * Clips a view to a rounded rectangle with a 20-pixel corner radius.
 */
package com.tallario.activity

import android.graphics.Outline
import android.graphics.Rect
import android.view.View
import android.view.ViewOutlineProvider

class FloatWindowOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View?, outline: Outline?) {
        val cornerRadius = 20f
        val rect = Rect()
        view?.getGlobalVisibleRect(rect)
        // The global rect is in screen coordinates, so only its width and height are kept, placed
        // at the origin.
        val selfRect = Rect(0,0,rect.right-rect.left,rect.bottom-rect.top)
        outline?.setRoundRect(selfRect, cornerRadius)
    }
}
