/*
 * Lets a FrameLayout be dragged by touch while staying inside the screen. onMeasure caches the
 * view's own size and the screen size from ScreenUtil, and onTouchEvent uses these to clamp each
 * move. A move past a small threshold lays the view out at the new offset. Lifting the finger
 * stores that spot as margins in new layout params. isDrag tells callers whether the last gesture
 * moved the view.
 */
package com.tallario.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.tallario.utils.ScreenUtil
import kotlin.math.abs

class DragFrameLayout : FrameLayout {
    private var downX = 0f
    private var downY = 0f
    private var mWidth = 0
    private var mHeight = 0
    private var screenWidth = 0
    private var screenHeight = 0
    var isDrag = false

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        mWidth = measuredWidth
        mHeight = measuredHeight
        screenWidth = ScreenUtil.getScreenWidth(context)
        screenHeight = ScreenUtil.getScreenHeight(context)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            return false
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // This is reset on each touch-down, so it describes only the current gesture.
                isDrag = false
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                // The layout() calls made during the move are overwritten by the parent's next
                // layout pass, so the final spot is kept as margins.
                val layoutParams = LayoutParams(mWidth, mHeight)
                layoutParams.setMargins(left, top, 0, 0)
                setLayoutParams(layoutParams)
                isPressed = false
            }
            MotionEvent.ACTION_CANCEL -> isPressed = false
            MotionEvent.ACTION_MOVE -> {
                // event.x is relative to the view, which moves with the finger, so this is the
                // movement since the last layout. For example, with left 100 and offsetX 15,
                // newLeft becomes 115.
                val offsetX = event.x - downX
                val offsetY = event.y - downY
                // Moves of 10 px or less on both axes are treated as jitter and leave the view in
                // place.
                if (abs(offsetX) > 10f || abs(offsetY) > 10f) {
                    isDrag = true
                    var newLeft = (left + offsetX).toInt()
                    var newRight = newLeft + mWidth
                    var newTop = (top + offsetY).toInt()
                    var newBottom = newTop + mHeight
                    // Keep the view inside the screen bounds
                    if (newLeft < 0) {
                        newRight = mWidth
                        newLeft = 0
                    } else if (newRight > screenWidth) {
                        newLeft = screenWidth - mWidth
                        newRight = screenWidth
                    }
                    if (newTop < 0) {
                        newTop = 0
                        newBottom = newTop + mHeight
                    } else if (newBottom > screenHeight) {
                        newBottom = screenHeight
                        newTop = newBottom - mHeight
                    }
                    layout(newLeft, newTop, newRight, newBottom)
                }
            }
        }
        // Returning true consumes every event, so the view keeps receiving the later move and up
        // events.
        return true
    }
}
