/* Stand-in for LiveKit's Android client (not served): a video view; tracks here carry no media, so it draws none. */
package io.livekit.android.renderer

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

open class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SurfaceView(context, attrs) {

    fun setMirror(mirror: Boolean) {
        scaleX = if (mirror) -1f else 1f
    }
}
